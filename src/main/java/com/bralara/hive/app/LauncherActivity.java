package com.bralara.hive.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.bralara.common.PbRuntime;
import com.bralara.common.logging.PbLog;
import com.bralara.common.os.PbPlatformUtils;
import com.bralara.hive.HiveApplication;
import com.bralara.hive.PbHiveAuthManager;
import com.bralara.hive.PbHiveManager;
import com.bralara.hive.data.RealmUserModel;

/**
 * {@link LauncherActivity} is an activity that is responsible for determine initial intent destination,
 * usually between {@link HomeActivity} and {@link SignInActivity}.
 */
public class LauncherActivity extends Activity {
  private static final String TAG = PbLog.TAG(LauncherActivity.class);

  public static Intent getLauncherActivityIntent(@NonNull Context context) {
    return new Intent(PbRuntime.getContext(context), LauncherActivity.class);
  }

  public static void startLauncherActivityAndFinish(@NonNull Activity activity) {
    startActivityAndFinish(activity, getLauncherActivityIntent(activity));
  }

  /**
   * Convenience method that starts the given intent and then {@link Activity#finish()}es
   * the current {@link Activity}.
   */
  public static void startActivityAndFinish(@NonNull Activity activity, @NonNull Intent intent) {
    // The log line runs before the null checks, so null arguments are still logged before the
    // exception is thrown.
    PbLog.v(TAG, "startActivityAndFinish(activity=" + activity + ", intent=" + intent + ")");
    PbRuntime.throwIllegalArgumentExceptionIfNull(activity, "activity");
    PbRuntime.throwIllegalArgumentExceptionIfNull(intent, "intent");
    // The target is started before this activity finishes, so the task never runs without a
    // visible activity.
    activity.startActivity(intent);
    activity.finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intentDefaultTarget;
    Intent intentIn = getIntent();

    PbLog.v(TAG, "onCreate: intentIn=" + PbPlatformUtils.toString(intentIn));

    // Check if this is one of our Verify Intents; handle it with the Sign In Activity.
    intentDefaultTarget = SignInActivity.createActionVerifyCodeIntent(this, intentIn);
    if (intentDefaultTarget != null) {
      PbLog.i(TAG, "onCreate: Deep-link handled");
    } else {
      // If we didn't find a Deep Link intent that we can handle, then we handle it ourselves:
      // Sign in the last user and proceed to either the Home Activity or the Sign In Activity.
      PbHiveManager hiveManager = ((HiveApplication)getApplication()).getHiveManager();
      PbHiveAuthManager authManager = hiveManager.getAuthManager();
      RealmUserModel targetUserModel = authManager.getLastAuthenticatedAndSignedInUser();
      PbLog.v(TAG, "onCreate: lastAuthenticatedAndSignedInUser=" + targetUserModel);

      Class<? extends Activity> targetActivity;
      // Any sign-in failure routes to the Sign In screen, including when no user was ever signed
      // in.
      if (authManager.signIn(targetUserModel)) {
        PbLog.i(TAG, "onCreate: lastAuthenticatedAndSignedInUser successfully signed in");
        targetActivity = HomeActivity.class;
      } else {
        PbLog.w(TAG, "onCreate: lastAuthenticatedAndSignedInUser failed to signed in");
        targetActivity = SignInActivity.class;
      }

      // Copying the incoming intent keeps its action, data and extras, and only the target class
      // changes.
      intentDefaultTarget = new Intent(intentIn);
      intentDefaultTarget.setClass(this, targetActivity);
    }
    startActivityAndFinish(this, intentDefaultTarget);
  }

}
