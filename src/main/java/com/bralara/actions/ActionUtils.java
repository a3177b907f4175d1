/*
 * Static helpers that start picker activities (contact, ringtone, place) for an action through its
 * ActionUiCallbacks. Each helper reads the action's callbacks and returns without doing anything
 * when none are attached. Every launch goes through startActivityForResult, which saves the
 * action's instance state under its id before starting the activity. The request codes come from
 * the callbacks, so the host can route each result back.
 */
package com.bralara.actions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.bralara.common.logging.PbLog;
import com.bralara.common.util.PbUtils;

/**
 * Utility methods that may be useful for building actions
 */
public class ActionUtils {
  private static final String TAG = PbLog.TAG("ActionUtils");

  /**
   * Prevent construction
   */
  private ActionUtils() {
  }

  /**
   * Start an activity for result from an action, saving the action's instance state first
   */
  public static void startActivityForResult(@NonNull Action action, @NonNull Intent intent, int requestCode) {
    // A null callbacks reference means the action has no UI attached; nothing is saved or started
    // in that case.
    final Action.ActionUiCallbacks actionListener = action.mActionUiCallbacks;
    if (actionListener == null) return;
    // Saving must happen before the launch, while the action's current UI state is still
    // available; it is keyed by the action id.
    actionListener.saveInstanceState(action.getId(), null);
    actionListener.startActivityForResult(intent, requestCode);
  }

  /**
   * Start the select contact activity
   */
  public static void startSelectContactActivityForResult(@NonNull Action action) {
    final Action.ActionUiCallbacks actionListener = action.mActionUiCallbacks;
    if (actionListener == null) return;
    final Intent intent = PbUtils.getSelectContactIntent();
    // Going through startActivityForResult rather than the callbacks directly keeps the state save
    // in the path.
    startActivityForResult(action, intent, actionListener.getSelectContactRequestCode());
  }

  /**
   * Start the select ringtone activity
   */
  public static void startSelectRingtoneActivityForResult(@NonNull Action action, Uri selectedUri) {
    final Action.ActionUiCallbacks actionListener = action.mActionUiCallbacks;
    if (actionListener == null) return;
    // The activity from the callbacks and the current selection are both handed to the intent
    // builder.
    final Intent intent = PbUtils.getSelectRingtoneIntent(actionListener.getActivity(), selectedUri);
    startActivityForResult(action, intent, actionListener.getSelectRingtoneRequestCode());
  }

  /**
   * Start the place picker activity
   */
  public static void startPlacePickerActivityForResult(@NonNull Action action) {
    final Action.ActionUiCallbacks actionListener = action.mActionUiCallbacks;
    if (actionListener == null) return;
    Intent intent = null;
    // If Play services is missing or needs repair the exception is swallowed, the intent stays
    // null, and no picker is started.
    try {
      Activity activity = actionListener.getActivity();
      intent = new PlacePicker.IntentBuilder().build(activity);
    } catch (GooglePlayServicesRepairableException|GooglePlayServicesNotAvailableException e) {
    }
    if (intent != null) {
      startActivityForResult(action, intent, actionListener.getPlacePickerRequestCode());
    }
  }
}
