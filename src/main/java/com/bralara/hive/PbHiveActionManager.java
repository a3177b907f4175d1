package com.bralara.hive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.view.Gravity;

import com.bralara.actions.Action;
import com.bralara.actions.Action.ActionTriggerResult;
import com.bralara.actions.ActionFactory;
import com.bralara.actions.TriggerTypes;
import com.bralara.actions.camera.TakePictureAction;
import com.bralara.actions.sms.SendTextAction;
import com.bralara.common.PbListenerManager;
import com.bralara.common.app.PbPermiso;
import com.bralara.common.bluetooth.PbBluetoothUtils;
import com.bralara.common.collections.ArrayUtils;
import com.bralara.common.collections.PbLongSparseArray;
import com.bralara.common.location.PbLocationUtils;
import com.bralara.common.logging.PbLog;
import com.bralara.common.notification.PbNotification;
import com.bralara.common.notification.PbNotificationActionListener;
import com.bralara.common.notification.PbNotificationBuilder;
import com.bralara.common.notification.PbNotificationManager;
import com.bralara.common.os.PbPlatformManager;
import com.bralara.common.os.PbPlatformUtils;
import com.bralara.common.permissions.PbPermissionUtils;
import com.bralara.common.util.PbStringUtils;
import com.bralara.hive.data.RealmDeviceModel;
import com.bralara.hive.data.RealmUserModel;

import io.realm.Realm;

import java.util.Iterator;

/**
 * Triggers the action configured per device and trigger type. It keeps ongoing, running results
 * keyed by MAC address long and trigger type, and mirrors results in notifications whose id comes
 * from ActionFactory.getRequestCode.
 */
public class PbHiveActionManager extends PbHiveSubManager {
    private static final String TAG = PbLog.TAG(PbHiveActionManager.class);

    /** Intent Extra used to pass the Device's Name to an Action. */
    static final String EXTRA_ACTION_DEVICE_NAME = "EXTRA_ACTION_DEVICE_NAME";

    /**
     * Intent Action used from a notification to stop action trigger results whose action has {@link Action#isOngoing() isOngoing} == true.
     */
    private static final String NOTIFICATION_ACTION_DEVICE_TRIGGER_STOP = "NOTIFICATION_ACTION_DEVICE_TRIGGER_STOP";

    private final ActionManagerCallbacks mActionManagerCallbacks;
    private final PbListenerManager<ActionManagerTriggerCallbacks> mActionManagerTriggerCallbacks;
    private final Action.ActionTriggerCallbacks mActionTriggerCallbacks;
    private final ActionNotificationManager mActionNotificationManager;

    /**
     * Map that holds all *ongoing* (i.e., {@link Action#isOngoing() isOngoing} == true) and *running* (i.e., {@link ActionTriggerResult#isRunning() isRunning} == true) {@link
     * ActionTriggerResult}s mapped by {@link com.bralara.common.bluetooth.PbBluetoothUtils#macAddressStringToLong(String) device MAC address Long} and then by {@link
     * com.bralara.actions.TriggerTypes trigger type}.
     */
    private final PbLongSparseArray<SparseArray<ActionTriggerResult>> mDeviceTriggerTypeOngoingRunningActionTriggerResults;

    private final ActionFactory mActionFactory;

    PbHiveActionManager(@NonNull PbHiveManager hiveManager, @NonNull ActionFactory actionFactory, @NonNull ActionManagerCallbacks actionManagerCallbacks) {
        super(hiveManager);

        mActionFactory = actionFactory;
        mActionManagerCallbacks = actionManagerCallbacks;
        mActionManagerTriggerCallbacks = new PbListenerManager<>(this);
        mActionNotificationManager = new ActionNotificationManager(mPlatformManager);
        mDeviceTriggerTypeOngoingRunningActionTriggerResults = new PbLongSparseArray<>();

        // Instantiate Action Trigger Callbacks
        mActionTriggerCallbacks = new Action.ActionTriggerCallbacks() {
            @Override
            public
            @NonNull
            Context getContext() {
                // Actions are always given the application context, never an activity.
                return getApplicationContext();
            }

            @Override
            public
            @NonNull
            ActionTriggerResult onActionTriggerResult(@NonNull ActionTriggerResult actionTriggerResult) {
                // Results the action reports are routed through the same toast, vibration and
                // notification handling as results built here.
                return PbHiveActionManager.this.onActionTriggerResult(actionTriggerResult);
            }

            @Override
            public void onActionTriggerEnded(@NonNull ActionTriggerResult actionTriggerResult) {
                PbHiveActionManager.this.onActionTriggerEnded(actionTriggerResult);
            }

            @Override
            public void saveInstanceState(@NonNull String id, @NonNull Bundle savedInstanceState) {
            }
        };
    }

    @NonNull
    public ActionFactory getActionFactory() {
        return mActionFactory;
    }

    @Override
    void onSignedOut(@NonNull Realm realm, @NonNull RealmUserModel userModel) {
        PbLog.i(TAG, "+onSignedOut(...)");

        // The base sign-out runs first. Ongoing and running results are canceled after it, using
        // the same Realm.
        super.onSignedOut(realm, userModel);

        // Cancel any ongoing/running actions.
        cancelOngoingAndRunningActionTriggerResults(realm);

        PbLog.i(TAG, "-onSignedOut(...)");
    }

    /**
     * Attaches the specified {@link ActionManagerTriggerCallbacks}.
     *
     * @param callbacks Callbacks.
     */
    public void attach(@NonNull ActionManagerTriggerCallbacks callbacks) {
        mActionManagerTriggerCallbacks.attach(callbacks);
        // onResume runs on every attach, while detach calls onPause only once the last listener is
        // gone.
        mPlatformManager.onResume();
    }

    /**
     * Detaches the specified {@link ActionManagerTriggerCallbacks}.
     *
     * @param callbacks Callbacks.
     */
    public void detach(@NonNull ActionManagerTriggerCallbacks callbacks) {
        mActionManagerTriggerCallbacks.detach(callbacks);

        // If no more callbacks register, PbPlatformManager.onPause()
        if (mActionManagerTriggerCallbacks.isEmpty()) {
            mPlatformManager.onPause();
        }
    }

    /**
     * Triggers an {@link Action} for the specified {@link RealmDeviceModel Realm device model} and {@link com.bralara.actions.TriggerTypes trigger type}.
     * <p>
     * <b>WARNING: This method will do nothing if a trigger has been canceled and reminders have not yet elapsed</b>
     * </p>
     *
     * @param realm               Realm Realm
     * @param deviceModel         DeviceModel model.
     * @param triggerType         Trigger type.
     * @param isNewActionTrigger True new/different action trigger, false for ongoing action trigger: which indicates the trigger execute immediately or subsequent trigger executions of an
     *                            ongoing action trigger, respectively.
     * @return {@link ActionTriggerResult} of the trigger, or {@code null} if there is none.
     */
    public ActionTriggerResult triggerAction(@NonNull Realm realm, @NonNull RealmDeviceModel deviceModel, int triggerType, boolean isNewActionTrigger) {
        return triggerAction(realm, deviceModel, triggerType, null, isNewActionTrigger);
    }

    /**
     * Triggers an {@link Action} for the specified {@link RealmDeviceModel Realm device model}, {@link com.bralara.actions.TriggerTypes trigger type}, and optional action
     * {@link Bundle extras}.
     * <p>
     * <b>WARNING: This method will do nothing if a trigger has been canceled and reminders have not yet elapsed</b>
     * </p>
     *
     * @param realm               Realm Realm
     * @param deviceModel         DeviceModel model.
     * @param triggerType         Trigger type.
     * @param actionExtras        Optional action extras.
     * @param isNewActionTrigger True new/different action trigger, false for ongoing action trigger: which indicates the trigger execute immediately or subsequent trigger executions of an
     *                            ongoing action trigger, respectively.
     * @return {@link ActionTriggerResult} of the trigger, or {@code null} if there is none.
     */
    public ActionTriggerResult triggerAction(@NonNull Realm realm, @NonNull RealmDeviceModel deviceModel, int triggerType, Bundle actionExtras, boolean isNewActionTrigger) {
        //Check if actionExtras are null, instaiate a new extras
        if (actionExtras == null) {
            // A non-null caller bundle is modified in place. The default extras below overwrite
            // any caller values under the same keys.
            actionExtras = new Bundle();
        }
        //Grab mac address from device model and convert it into long
        final long deviceMacAddressLong = PbBluetoothUtils.macAddressStringToLong(deviceModel.getMacAddress());
        //Grab model number from device mode
        final int deviceModelNumber = deviceModel.getModelNumber();
        //Grab model name from device model
        final String deviceName = deviceModel.getName();
        // Add the default extras for the specified arguments
        actionExtras.putAll(Action.getDefaultExtras(deviceMacAddressLong, deviceModelNumber, triggerType, getLastKnownLocation()));
        //Add the device name to the extras
        actionExtras.putString(EXTRA_ACTION_DEVICE_NAME, deviceName);
        //this should call the method just beneath (triggerAction)
        return triggerAction(realm, actionExtras, isNewActionTrigger);
    }

    /**
     * Triggers an {@link Action} with the specified action {@link Bundle extras}.
     * <p>
     * <b>WARNING: This method will do nothing if a trigger has been canceled and reminders have not yet elapsed</b>
     * </p>
     *
     * @param actionExtras        Non-{@code null} action extras.
     * @param isNewActionTrigger True new/different action trigger, false for ongoing action trigger: which indicates the trigger execute immediately or subsequent trigger executions of an
     *                            ongoing action trigger, respectively.
     * @return {@link ActionTriggerResult} of the trigger, or {@code null} if there is none.
     */
    ActionTriggerResult triggerAction(@NonNull Bundle actionExtras, boolean isNewActionTrigger) {
        // This opens its own Realm, closed even if triggering throws. It is used by callers that
        // hold no Realm, such as the ETA callbacks.
        final Realm realm = getNewRealmInstance();
        try {
            return triggerAction(realm, actionExtras, isNewActionTrigger);
        } finally {
            realm.close();
        }
    }

    /**
     * Gets the {@link Action} that could be triggered for the specified {@link com.bralara.actions.TriggerTypes trigger type} and {@code deviceMacAddressLong}.
     *
     * @param deviceMacAddressLong the device mac address long
     * @param triggerType          The trigger type.
     * @return {@link Action} that could be triggered for the specified {@code triggerType};otherwise; {@code null} if the saved trigger action is be disabled.
     */
    private Action getDeviceTriggerAction(long deviceMacAddressLong, int triggerType) {
        Action action = mActionFactory.getDeviceTriggerAction(deviceMacAddressLong, triggerType);
        // A disabled action is treated the same as having no action for this trigger.
        if (action != null && !action.isEnabled()) {
            action = null;
        }
        return action;
    }

    /**
     * Triggers an {@link Action} for the device and {@link com.bralara.actions.TriggerTypes trigger type} given in the action {@link Bundle extras}.
     * <p>
     * <b>WARNING: This method will do nothing if a trigger has been canceled and reminders have not yet elapsed</b>
     * </p>
     *
     * @param realm               Realm Realm
     * @param actionExtras        Non-{@code null} action extras.
     * @param isNewActionTrigger True new/different action trigger, false for ongoing action trigger: which indicates the trigger execute immediately or subsequent trigger executions of an
     *                            ongoing action trigger, respectively.
     * @return {@link ActionTriggerResult} of the trigger, or {@code null} if there is none.
     */
    private ActionTriggerResult triggerAction(@NonNull Realm realm, @NonNull Bundle actionExtras, boolean isNewActionTrigger) {
        // Diagnostics
        PbLog.v(TAG, "triggerAction(extras=" + PbPlatformUtils.toString(actionExtras) + ")");

        // Validate the extras
        Action.validateExtras(actionExtras);

        // Get device mac address and trigger type keys (from extras bundle)
        final long deviceMacAddressLong = actionExtras.getLong("Action.EXTRA_DEVICE_ID", -1);
        // getInt returns 0 when the key is absent. The device id defaults to -1 here.
        // validateExtras has already run on this bundle.
        final int triggerType = actionExtras.getInt("Action.EXTRA_TRIGGER_TYPE");

        // Cancel any existing notification for the triggering device and trigger type
        final int notificationRequestCode = ActionFactory.getRequestCode(deviceMacAddressLong, triggerType);
        // The notification is removed before any check. A trigger that is ignored afterwards still
        // clears the old notification for this device and trigger type.
        mActionNotificationManager.remove(notificationRequestCode);

        // Get device mac address string
        final String deviceMacAddressString = PbBluetoothUtils.macAddressLongToString(deviceMacAddressLong);
        // Get the device model from the device mac address
        final RealmDeviceModel deviceModel = getDeviceManager().getDeviceModel(realm, deviceMacAddressString, null);
        // Validate device model not null; find my phone (trigger 8) rings the phone itself, device id 0.
        if (deviceModel == null && triggerType != TriggerTypes.FindMyPhone) {
            PbLog.w(TAG, "triggerAction: deviceModel == null; ignoring");
            return null;
        }
        // Trigger type 7: lost and found
        if (triggerType == TriggerTypes.LostDeviceFound) {
            if (isNewActionTrigger) {
                // Ensure caller has provided a successful found location and that the lost and
                // found reminder period has elapsed (i.e., "snooze" period has elapsed).
                final Location foundLocation = actionExtras.getParcelable("foundLocation");
                if (foundLocation == null) {
                    // A new lost-and-found trigger without a 'foundLocation' is a caller error and
                    // throws, rather than being ignored like the other checks.
                    throw new IllegalArgumentException("extras must contain non-null Location 'foundLocation'");
                }
                // The found location is saved before the reminder check. It is recorded even when
                // the trigger is then ignored because the reminder has not elapsed, and also when
                // no action turns out to be enabled.
                deviceModel.setLastLocationFound(realm, foundLocation);
                if (!deviceModel.isLastLostAndFoundLocationReminderElapsed()) {
                    PbLog.w(TAG, "triggerAction: reminder not elapsed; ignoring");
                    return null;
                }
            } else {
                // An ongoing lost-and-found trigger resets the reminder every time. This happens
                // before the action lookup, so it applies even when no action is enabled.
                deviceModel.resetLastLostAndFoundLocationReminder(realm);
            }
        }
        Action action = null;// Get Action (i.e., the internal implementation of the device trigger type)
        action = getDeviceTriggerAction(deviceMacAddressLong, triggerType);
        if (action == null) {
            PbLog.i(TAG, "triggerAction: No action enabled for device " + PbStringUtils.quote(deviceMacAddressString) + " triggerType=" + TriggerTypes.toString(triggerType));
            return null;
        }
        ActionTriggerResult actionTriggerResult = null;

        //Check if we're inflating or of we're not triggering from an ongoing action action
        if (isNewActionTrigger) {
            // Perform any action extras inflation now (a new Action potentially started by user input or change in location or at application launch)
            actionTriggerResult = inflateExtras(action, actionExtras);
            // Check for existing action trigger result (typically indicating that an 'inflation' operation has been 'started')
            if (actionTriggerResult != null) {
                // A non-null result from inflation means triggering was deferred or replaced. It
                // is returned as is, so the action and the listener callbacks below are skipped.
                return actionTriggerResult;
            }
        } else {
            // This is triggering an action from an ongoing trigger
            // Check for at least a previous action trigger result
            actionTriggerResult = getDeviceTriggerTypeOngoingRunningActionTriggerResult(deviceMacAddressLong, triggerType);
            // The previous result's extras are merged over the caller's below. For keys present in
            // both, the values from the running result win.
            PbLog.e(TAG, "triggerAction: actionTriggerResult=" + actionTriggerResult);
            // Fail if there is no previous/existing trigger result
            if (actionTriggerResult == null) {
                PbLog.w(TAG, "triggerAction: actionTriggerResult == null; ignoring");
                return null;
            }
            // Validate that the action is ongoing (i.e., it supports on-going/ repeatable triggering)
            if (!action.isOngoing()) {
                PbLog.w(TAG, "triggerAction: action.isOngoing() == false; ignoring");
                return null;
            }
            // Validate that the trigger result is still running
            if (!actionTriggerResult.isRunning()) {
                PbLog.w(TAG, "triggerAction: actionTriggerResult.isOngoing() == false; ignoring");
                return null;
            }

            // Incorporate any 'modifiable' (from user input) extras on the previous ActionTriggerResult into the passed in extras
            actionExtras.putAll(actionTriggerResult.getExtras());
        }

        // Handle if UI is attached.

        final boolean uiIsAttached = getIsForegrounded();
        // This is true only when this method builds the result itself for denied permissions. Such
        // a result never passed through the action, so it is handed to onActionTriggerResult at
        // the end.
        final boolean notifyActionTriggerResult;
        // If the activity is attached/foregrounded
        if (uiIsAttached) {
            PbLog.i(TAG, "triggerAction: UI *IS* attached");
            // Give an opportunity for UI overrides
            // this still happens because some actions have UI
            boolean triggeringOverridden = false;
            //Get ActionManagerTriggerCallbacks and iterate over them
            for (final ActionManagerTriggerCallbacks callbacks : mActionManagerTriggerCallbacks.beginTraversing()) {
                //If an action trigger is overridden by the UI
                triggeringOverridden = callbacks.onActionTriggering(realm, deviceModel, triggerType, action, actionExtras);
                // The first listener that returns true consumes the trigger. Later listeners are
                // not asked, and the action itself is not triggered.
                if (triggeringOverridden) {
                    break;
                }
            }
            // Paired with beginTraversing, and also reached after an early break.
            mActionManagerTriggerCallbacks.endTraversing();
            // If not using UI overrides
            if (!triggeringOverridden) {
                // If a listener overrides the trigger, actionTriggerResult keeps its earlier
                // value: null for a new trigger, or the previous running result for an ongoing
                // one. That value is then what listeners receive and what is returned.
                actionTriggerResult = action.triggerWithPermissionsCheck(mActionTriggerCallbacks, actionExtras);
            }
            notifyActionTriggerResult = false;
        } else {
            // Handle if UI is not attached.
            PbLog.i(TAG, "triggerAction: UI *IS NOT* attached");
            final Context context = getApplicationContext();
            // Without a foreground UI, permissions are checked here. If any is missing, the action
            // is not triggered and a result listing the denied permissions is built instead.
            final PbPermiso.ResultSet permissionResultSet = PbPermiso.checkPermissions(context, action.getTriggerPermissions());
            if (permissionResultSet.areAllPermissionsGranted()) {
                //Grab trigger result
                actionTriggerResult = action.triggerWithoutPermissionsCheck(mActionTriggerCallbacks, actionExtras);
                notifyActionTriggerResult = false;
            } else {
                // Get actual set of denied permissions.
                final String[] deniedPermissions = permissionResultSet.getUngrantedPermissions();
                final boolean success = ArrayUtils.isNullOrEmpty(deniedPermissions);
                // Get the text describing what each denied permission is required for
                final int length = deniedPermissions.length;
                // Holds one required-for text per denied permission, at the same index, as
                // getPermissionsMessage expects.
                final String[] permissionsRequiredToText = new String[length];
                for (int index = 0; index < length; ++index) {
                    permissionsRequiredToText[index] = action.getTriggerPermissionRequiredToText(deniedPermissions[index]);
                }
                // Get message summary of denied permissions
                final String deniedPermissionsSummary = PbPermiso.getPermissionsMessage(context, deniedPermissions, permissionsRequiredToText);
                // Create ActionTriggerResult and call back to Activity to display
                actionTriggerResult = new ActionTriggerResult(action, actionExtras, deniedPermissions, success, deniedPermissionsSummary);
                notifyActionTriggerResult = true;
            }
        }

        PbLog.i(TAG, "triggerAction: actionTriggerResult=" + actionTriggerResult);

        if (actionTriggerResult != null) {
            // Notify all UI live action trigger callbacks of the ActionTriggerResult
            for (final ActionManagerTriggerCallbacks callbacks : mActionManagerTriggerCallbacks.beginTraversing()) {
                // Delivery stops at the first listener that consumes the result.
                if (callbacks.onActionTriggerResult(realm, deviceModel, triggerType, actionTriggerResult, isNewActionTrigger)) {
                    break;
                }
            }
            mActionManagerTriggerCallbacks.endTraversing();
            // Should Notify API Action Trigger Result
            if (notifyActionTriggerResult) {
                this.onActionTriggerResult(actionTriggerResult);
            }
        }
        return actionTriggerResult;
    }

    /**
     * Inflates the specified {@code extras} for the specified {@link Action}.
     *
     * @param action Action.
     * @param extras Non-{@code null} extras.
     * @return Optional {@link ActionTriggerResult} to immediately return to caller; or if {@code null} is returned, then it is assumed to continue action triggering.
     */
    private ActionTriggerResult inflateExtras(Action action, Bundle extras) {
        final long deviceMacAddressLong = extras.getLong("Action.EXTRA_DEVICE_ID", -1);
        final int triggerType = extras.getInt("Action.EXTRA_TRIGGER_TYPE");
        final int modelNumber = extras.getInt("Action.EXTRA_DEVICE_MODEL_NUMBER", -1);
        final Location deviceLocation = getLastKnownLocation();

        // Default extras are rebuilt with the current last known location, replacing values
        // already set for these keys. This also happens on the re-trigger after an ETA request. A
        // missing model number is passed as -1.
        extras.putAll(Action.getDefaultExtras(deviceMacAddressLong, modelNumber, triggerType, deviceLocation));

        String actionIdentifier = action.getId();
        // A switch on a String throws NullPointerException if getId returns null. Each cast below
        // relies on the id matching the action's class.
        switch (actionIdentifier) {
            case "SoundAlarmAction": {
                // Headset state is captured when triggered, not when the action later runs.
                extras.putBoolean("EXTRA_IS_HEADSET_CONNECTED", getHiveManager().isHeadsetConnected());
                break;
            }

            case "SendTextAction": {
                //Grab the ETA destination
                String etaDestination = ((SendTextAction) action).getTextETALocation();
                //If there is an etaDestination, actual deviceLocation(where user is), and the extras do not already contain driving directions info
                if (etaDestination != null && deviceLocation != null && !extras.containsKey("SendTextAction.EXTRA_DRIVING_DIRECTIONS_INFO")) {
                    // Get the device location us long/lat csv format
                    final String deviceLocationLatLongString = PbLocationUtils.toLatLongString(deviceLocation);
                    // Add metric value
                    final long requestedTimeMillis = System.currentTimeMillis();
                    // The request time and unit are stored before the request is sent, so the
                    // re-triggered action sees the values the ETA was requested with.
                    final boolean metric = isUserMetric();
                    extras.putLong("SendTextAction.EXTRA_ETA_REQUEST_TIME_MILLIS", requestedTimeMillis);
                    extras.putBoolean("SendTextAction.EXTRA_ETA_METRIC", metric);
                    //Create new deviceLocation callback
                    PbLocationUtils.DrivingDirectionsETACallback callback = new PbLocationUtils.DrivingDirectionsETACallback() {
                        // Runs after this method has returned. It writes into the same extras
                        // bundle and re-enters triggerAction(extras, true), which opens its own
                        // Realm. The driving-directions key added here makes that second pass skip
                        // the ETA branch and go on to the action.
                        @Override
                        public void onSuccess(PbLocationUtils.DrivingDirectionsInfo drivingDirectionsInfo) {
                            // Add driving directions info to extras
                            extras.putParcelable("SendTextAction.EXTRA_DRIVING_DIRECTIONS_INFO", drivingDirectionsInfo);
                            // Immediately re-trigger text message action now that we have driving directions data.
                            final ActionTriggerResult actionTriggerResult = triggerAction(extras, true);
                            PbLog.w(TAG, "onSuccess: result=" + actionTriggerResult);
                        }

                        @Override
                        public void onFailure() {
                            // On failure the key is stored with a null value. Bundle.containsKey
                            // still reports a null-valued key, so the re-trigger skips the ETA
                            // request and runs the action without directions. Without this put, a
                            // failing lookup would be requested again on every pass.
                            extras.putParcelable("SendTextAction.EXTRA_DRIVING_DIRECTIONS_INFO", null);
                            // Immediately re-trigger text message action without driving directions data.
                            final ActionTriggerResult actionTriggerResult = triggerAction(extras, true);
                            PbLog.w(TAG, "onFailure: result=" + actionTriggerResult);
                        }
                    };
                    //Pass all parameters into the PbLocationUtils DrivingDirections
                    PbLocationUtils.getDrivingDirectionsETA(deviceLocationLatLongString, etaDestination, metric, callback);
                    Context context = getApplicationContext();
                    String displayMessage = context.getString(R.string.action_send_text_requesting_eta_to_destination, etaDestination);
                    // A non-null return ends this trigger before the action runs. The interim
                    // result goes straight to onActionTriggerResult so the requesting message is
                    // shown. The listener callbacks in triggerAction are not told about it.
                    return onActionTriggerResult(new ActionTriggerResult(action, extras, null, true, displayMessage));
                }
                break;
            }

            case "TakePictureAction": {
                final String macAddressString = PbBluetoothUtils.macAddressLongToString(deviceMacAddressLong);
                final boolean takeImmediately = ((TakePictureAction) action).getTakePictureImmediately();
                // The camera intent is built for this device and handed to the action through the
                // extras.
                extras.putParcelable("Action.EXTRA_INTENT", mActionManagerCallbacks.getCameraIntent(macAddressString, takeImmediately));
                break;
            }
        }

        //If no result returned, assume the action will be performed
        return null;
    }

    /**
     * Gets a short string summary for the permissions denied of a trigger.
     *
     * @param permissions Non-{@code null} permissions denied.
     * @return Summary text of all denied permissions that are required.
     */
    private String getShortPermissionDeniedText(@NonNull String[] permissions) {
        // Get permission denied summary text: null, single, or multiple permissions.
        String deniedDescription = null;
        // Examples: 0 denied gives null; 1 denied uses plural quantity 1 with that permission's
        // group label as argument; 3 denied uses quantity 3 with the number 3 as argument.
        final int quantity = permissions.length;
        // Is no permission required?
        if (quantity == 0) {
            deniedDescription = null;
        } else if (quantity == 1) {
            // Get permission group label
            final String permissionGroupLabel = PbPermissionUtils.getPermissionGroupLabel(getApplicationContext(), permissions[0]);
            // Get the denied text naming the single permission group
            deniedDescription = mPlatformManager.getQuantityString(R.plurals.permissions_denied, quantity, permissionGroupLabel);
        } else {
            deniedDescription = mPlatformManager.getQuantityString(R.plurals.permissions_denied, quantity, quantity);
        }
        return deniedDescription;
    }

    /**
     * Handles the specified {@link ActionTriggerResult}.
     *
     * @param actionTriggerResult Non-{@code null} {@link ActionTriggerResult}.
     * @return {@link ActionTriggerResult}.
     */
    private ActionTriggerResult onActionTriggerResult(@NonNull ActionTriggerResult actionTriggerResult) {
        // The toast and vibration depend on the user feedback setting. The notification update at
        // the end always runs.
        final Context context = getApplicationContext();
        // Notify user of 'ActionTriggerResult' toast notification?
        if (isUserActionFeedbackEnabled()) {
            final String triggerResultDescription = actionTriggerResult.getMessage();
            // Is a toast-able message required?
            if (!PbStringUtils.isNullOrEmpty(triggerResultDescription)) {
                final Bundle extras = actionTriggerResult.getExtras();
                final int triggerType = extras.getInt("Action.EXTRA_TRIGGER_TYPE");
                final String applicationName = context.getString(R.string.app_name);
                final String deviceName = extras.getString(EXTRA_ACTION_DEVICE_NAME);
                final String triggerTypeString = TriggerTypes.toString(context, triggerType);

                final String[] permissionsDenied = actionTriggerResult.getPermissionsDenied();
                // When permissions were denied, the short permission summary replaces the result's
                // message. A toast is still shown only if the result's message is non-empty.
                final String description = !ArrayUtils.isNullOrEmpty(permissionsDenied) ?
                        getShortPermissionDeniedText(permissionsDenied) : triggerResultDescription;
                // Display toast notification with the visual result of the trigger action
                final String message = context.getString(R.string.string1_colon_string2_linefeed_string3_colon_string4, applicationName, deviceName, triggerTypeString, description);
                mPlatformManager.showToastLong(message, false, Gravity.START);
            }

            if (actionTriggerResult.isSuccess()) {
                // Test if the Action is 'vibrating', since then the Action notifies the User itself.
                if (!actionTriggerResult.getAction().isVibrating()) {
                    // An action that vibrates on its own is not given a second, success vibration
                    // here.
                    mPlatformManager.vibrateSuccess();
                }
            } else {
                // Every unsuccessful result vibrates as an error, including denied-permission
                // results.
                mPlatformManager.vibrateError(false);
            }
        }

        // Update notification for the ActionTriggerResult
        updateActionDeviceTriggerResultNotification(actionTriggerResult);
        return actionTriggerResult;
    }

    /**
     * Handles the specified {@link ActionTriggerResult} when its action trigger has ended.
     *
     * @param actionTriggerResult Non-{@code null} {@link ActionTriggerResult}.
     */
    private void onActionTriggerEnded(@NonNull ActionTriggerResult actionTriggerResult) {
        // A Realm is opened for this callback and closed in finally, even if a listener throws.
        final Realm realm = getNewRealmInstance();
        try {
            final Bundle extras = actionTriggerResult.getExtras();
            final long deviceMacAddressLong = extras.getLong("Action.EXTRA_DEVICE_ID", -1);
            final int triggerType = extras.getInt("Action.EXTRA_TRIGGER_TYPE");
            final String deviceMacAddressString = PbBluetoothUtils.macAddressLongToString(deviceMacAddressLong);
            final RealmDeviceModel deviceModel = getDeviceManager().getDeviceModel(realm, deviceMacAddressString, null);
            // Notify callbacks
            for (final ActionManagerTriggerCallbacks callbacks : mActionManagerTriggerCallbacks.beginTraversing()) {
                if (callbacks.onActionTriggerEnded(realm, deviceModel, triggerType, actionTriggerResult)) {
                    break;
                }
            }
            mActionManagerTriggerCallbacks.endTraversing();
            // The notification is updated only after every listener has had the chance to consume
            // the end.
            updateActionDeviceTriggerResultNotification(actionTriggerResult);
        } finally {
            realm.close();
        }
    }

    //----------------------------------------------------------------------------------------------
    // Notifications
    //----------------------------------------------------------------------------------------------

    private static Intent addActionDeviceTriggerCategory(@NonNull Intent intent, long deviceMacAddressLong, int triggerType) {
        // PendingIntents are matched with Intent.filterEquals, which ignores extras. The category
        // per device and trigger type keeps intents for different pairs distinct even though they
        // share the action string and target class.
        return (intent.addCategory(ActionFactory.getCategory(deviceMacAddressLong, triggerType)));
    }

    /**
     * Makes an action device trigger stop {@link Intent} for a foreground UI (i.e., activity/fragment) to cancel existing {@link ActionTriggerResult}s that is
     * {@link ActionTriggerResult#isRunning() running} and {@link ActionTriggerResult#getAction() action} {@link Action#isOngoing()}.
     *
     * @param context                   Non-{@code null} android.content.Context}.
     * @param actionTriggerResultExtras Non-{@code null} {@link ActionTriggerResult#getExtras() ActionTriggerResult extras}.
     * @param deviceMacAddressLong      Non-{@code null} device MAC address.
     * @param triggerType               Trigger type.
     * @return Non-{@code null} foreground action device trigger stop {@link Intent}.
     */
    private Intent makeActionDeviceTriggerStopForegroundIntent(@NonNull Context context, @NonNull Bundle actionTriggerResultExtras, long deviceMacAddressLong, int triggerType) {
        // CLEAR_TASK takes effect only together with NEW_TASK. The main activity opens in a fresh
        // task, with the stop action and the result extras.
        final Intent intent = new Intent(context, mPlatformManager.getClassActivityMain())
                .setAction(NOTIFICATION_ACTION_DEVICE_TRIGGER_STOP)
                // Start the main activity in a new task, clearing any existing task.
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtras(actionTriggerResultExtras);
        return addActionDeviceTriggerCategory(intent, deviceMacAddressLong, triggerType);
    }

    /**
     * Makes an action device trigger stop {@link Intent} for the background {@link PbNotificationActionListener} to cancel existing {@link ActionTriggerResult}s that is
     * {@link ActionTriggerResult#isRunning() running} and {@link ActionTriggerResult#getAction() action} {@link Action#isOngoing()}.
     *
     * @param context                   Non-{@code null} android.content.Context}.
     * @param actionTriggerResultExtras Non-{@code null} {@link ActionTriggerResult#getExtras() ActionTriggerResult extras}.
     * @param deviceMacAddressLong      Non-{@code null} device MAC address.
     * @param triggerType               Trigger type.
     * @return Non-{@code null} background action device trigger stop {@link Intent}.
     */
    private Intent makeActionDeviceTriggerStopBackgroundIntent(@NonNull Context context, @NonNull Bundle actionTriggerResultExtras, long deviceMacAddressLong, int triggerType) {
        // This intent is sent to PbNotificationActionListener by the swipe-away delete intent and
        // by the dismiss button.
        final Intent intent = new Intent(context, PbNotificationActionListener.class).setAction(NOTIFICATION_ACTION_DEVICE_TRIGGER_STOP);
        intent.putExtras(actionTriggerResultExtras);
        return addActionDeviceTriggerCategory(intent, deviceMacAddressLong, triggerType);
    }

    /**
     * Shows or updates an appropriate system notification for the specified {@link ActionTriggerResult}.
     * <p>
     * If an ongoing {@link Action} ({@link Action#isOngoing() isOngoing} == true) is {@link ActionTriggerResult#isRunning() running}, the result is kept as an
     * ongoing running result and the notification is shown; if it is not running, the result is removed and the notification is only shown when
     * {@link ActionTriggerResult#isUnsolicited() isUnsolicited} == true. Results of non-ongoing actions and results with denied permissions are always shown;
     * only the latter get no stop actions.
     * </p>
     *
     * @param actionTriggerResult Non-{@code null} ActionTriggerResult.
     * @see PbHiveActionManager#makeActionDeviceTriggerStopForegroundIntent(Context, Bundle, long, int)
     */
    private void updateActionDeviceTriggerResultNotification(@NonNull ActionTriggerResult actionTriggerResult) {
        final Bundle actionTriggerResultExtras = actionTriggerResult.getExtras();
        final long deviceMacAddressLong = actionTriggerResultExtras.getLong("Action.EXTRA_DEVICE_ID");
        final int triggerType = actionTriggerResultExtras.getInt("Action.EXTRA_TRIGGER_TYPE");
        final Action action = actionTriggerResult.getAction();
        //    Get permissions denied
        final String[] permissionsDenied = actionTriggerResult.getPermissionsDenied();
        final boolean showNotification;
        // Determine should show notification.
        final boolean updateOngoingActionTriggerResult;
        final boolean cancelable;
        final String description;
        // Do no permission required, therefore no ongoing notification?
        if (ArrayUtils.isNullOrEmpty(permissionsDenied)) {
            final boolean actionIsOngoing = action.isOngoing();
            final boolean actionTriggerResultIsRunning = actionTriggerResult.isRunning();
            if (actionIsOngoing) {
                if (actionTriggerResultIsRunning) {
                    showNotification = true;
                    // Action is ongoing and is running
                    updateOngoingActionTriggerResult = true;
                    // An ongoing running result is stored below and gets stop actions.
                    cancelable = true;
                } else {
                    // ActionTriggerResult is no longer ongoing and therefore not running in the
                    // background... Don't show notification unless the result was from an
                    // 'unsolicited' ActionTriggerResult.
                    showNotification = actionTriggerResult.isUnsolicited();
                    updateOngoingActionTriggerResult = false;
                    // A finished ongoing result is still cancelable if it is shown because it was
                    // unsolicited.
                    cancelable = true;
                }
            } else {
                // Non-ongoing actions are always shown.
                showNotification = true;
                updateOngoingActionTriggerResult = false;
                cancelable = true;
            }
            description = actionTriggerResult.getMessage();
        } else {
            // Permissions are denied
            description = getShortPermissionDeniedText(permissionsDenied);
            updateOngoingActionTriggerResult = false;
            // A denied-permission result gets no delete intent and no dismiss button, so removing
            // it does not reach PbNotificationActionListener.
            cancelable = false;
            showNotification = true;
        }

        // Get sparse array of existing ongoing & running action trigger results for Bluetooth device
        SparseArray<ActionTriggerResult> deviceTriggerTypeOngoingRunningActionTriggerResults = mDeviceTriggerTypeOngoingRunningActionTriggerResults.get(deviceMacAddressLong);
        // Ensure data structure is populated for specified mac address and triggerType
        if (updateOngoingActionTriggerResult) {
            // The per-device array is created only when there is something to store.
            if (deviceTriggerTypeOngoingRunningActionTriggerResults == null) {
                deviceTriggerTypeOngoingRunningActionTriggerResults = new SparseArray<>();
                mDeviceTriggerTypeOngoingRunningActionTriggerResults.put(deviceMacAddressLong, deviceTriggerTypeOngoingRunningActionTriggerResults);
            }
            // Only one result is kept per device and trigger type; a newer one replaces the older.
            deviceTriggerTypeOngoingRunningActionTriggerResults.put(triggerType, actionTriggerResult);
        } else if (deviceTriggerTypeOngoingRunningActionTriggerResults != null) {
            // Removal can leave an empty per-device array in the map. Lookups then find no result,
            // the same as when the array is missing.
            deviceTriggerTypeOngoingRunningActionTriggerResults.remove(triggerType);
        }

        if (showNotification) {
            final PbNotification notification = createNotification(actionTriggerResult, action.getIconResourceId(), description, cancelable);
            mActionNotificationManager.show(notification);
        }
    }

    private PbNotification createNotification(ActionTriggerResult actionTriggerResult, @DrawableRes int iconResourceId, String description, boolean cancelable) {
        final Bundle actionTriggerResultExtras = actionTriggerResult.getExtras();
        // Get notification notification request action code based off the passed in action trigger result data.
        final long deviceMacAddressLong = actionTriggerResultExtras.getLong("Action.EXTRA_DEVICE_ID");
        final int triggerType = actionTriggerResultExtras.getInt("Action.EXTRA_TRIGGER_TYPE");
        final String deviceName = actionTriggerResultExtras.getString(EXTRA_ACTION_DEVICE_NAME);
        // This one code is used as the notification id and as the request code of every
        // PendingIntent below. It is also written into the result's own extras, which is where
        // onNotificationAction reads it back to remove the notification.
        final int notificationRequestCode = ActionFactory.getRequestCode(deviceMacAddressLong, triggerType);
        PbLog.v(TAG, "updateActionDeviceTriggerResultNotification: notificationRequestCode=" + notificationRequestCode);

        //Add the notificationRequestCode the actionTriggerResultExtras
        actionTriggerResultExtras.putInt("notificationRequestCode", notificationRequestCode);
        final Context context = getApplicationContext();
        String notificationText = TriggerTypes.toString(context, triggerType);
        final Intent notificationIntent = makeActionDeviceTriggerStopForegroundIntent(context, actionTriggerResultExtras, deviceMacAddressLong, triggerType);

        final String notificationTitle = context.getString(R.string.string1_colon_string2, context.getString(R.string.app_name), deviceName);
        if (!PbStringUtils.isNullOrEmpty(description)) {
            notificationText = context.getString(R.string.string1_colon_string2, notificationText, description);
        }
        PbLog.v(TAG, "updateActionDeviceTriggerResultNotification: notificationContentText=" + PbStringUtils.quote(notificationText));
        final PbNotificationBuilder builder = new PbNotificationBuilder(context, "notification_channel_pb_hive_manager")
                .setSmallIcon(iconResourceId)
                .setContentTitle(notificationTitle)
                .setAutoCancel(true)
                .setContentText(notificationText)
                .setContentIntentActivity(notificationRequestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (cancelable) {
            final Intent cancelNotificationIntent = makeActionDeviceTriggerStopBackgroundIntent(context, actionTriggerResultExtras, deviceMacAddressLong, triggerType);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
            // the delete intent and the dismiss button always carry the latest result extras.
            builder.setDeleteIntentBroadcast(notificationRequestCode, cancelNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                    .addActionBroadcast(R.drawable.ic_clear_black_18dp, R.string.dismiss, notificationRequestCode, cancelNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return new PbNotification(notificationRequestCode, builder);
    }

    /**
     * Can be invoked from BroadcastReceiver that has received an notification intent initiated from a user selecting an notification action. .
     *
     * @param realm                  Realm Realm.
     * @param notificationIntent Non-{@code null} notification intent.
     */
    Action.ActionTriggerResult onNotificationAction(Realm realm, @NonNull Intent notificationIntent) {
        try {
            PbLog.v(TAG, "+onNotificationAction(notificationIntent=" + PbPlatformUtils.toString(notificationIntent) + ")");
            //Get the action from the notification intent
            final String action = notificationIntent.getAction();
            if (action == null) {
                return null;
            }
            // The action string is mapped to an id. Any action other than the stop action stays -1
            // and falls through to return null.
            int actionId = -1;
            switch (action) {
                case NOTIFICATION_ACTION_DEVICE_TRIGGER_STOP:
                    actionId = 0;
                    break;
            }
            switch (actionId) {
                case 0: {
                    final Bundle actionTriggerResultExtras = notificationIntent.getExtras();
                    // This was written into the extras by createNotification. getInt returns 0 if
                    // it is absent.
                    final int notificationRequestCode = actionTriggerResultExtras.getInt("notificationRequestCode");
                    final long deviceMacAddressLong = actionTriggerResultExtras.getLong("Action.EXTRA_DEVICE_ID");
                    final int triggerType = actionTriggerResultExtras.getInt("Action.EXTRA_TRIGGER_TYPE");

                    // Cancel the corresponding ongoing/running notification.
                    mActionNotificationManager.remove(notificationRequestCode);

                    // Special handling for lost and found trigger type (7) resets the location reminder.
                    if (triggerType == TriggerTypes.LostDeviceFound) {
                        // Reset last location reminder, thereby enabling reminder to be triggered immediately.
                        final String deviceMacAddressString = PbBluetoothUtils.macAddressLongToString(deviceMacAddressLong);
                        final RealmDeviceModel deviceModel = getDeviceManager().getDeviceModel(realm, deviceMacAddressString, null);
                        if (deviceModel != null) {
                            // Resetting the reminder lets the lost-and-found trigger fire again
                            // right away.
                            deviceModel.resetLastLostAndFoundLocationReminder(realm);
                        }
                    }
                    // Use the notification extras to cancel the ongoing action trigger.
                    return cancelOngoingAndRunningActionTriggerResult(realm, getDeviceTriggerTypeOngoingRunningActionTriggerResult(deviceMacAddressLong, triggerType));
                }
            }
            return null;
        } finally {
            PbLog.v(TAG, "-onNotificationAction(notificationIntent=" + PbPlatformUtils.toString(notificationIntent) + ")");
        }
    }

    //----------------------------------------------------------------------------------------------
    // Ongoing Action & ActionTriggerResult Methods
    //----------------------------------------------------------------------------------------------

    /**
     * Gets the sparse array of the specified {@code deviceMacAddressLong} Bluetooth device mapped by the {@link com.bralara.actions.TriggerTypes trigger type} that
     * are <i>{@link Action#isOngoing() on-going}</i> and <i>{@link ActionTriggerResult#isRunning() running}</i>.
     *
     * @param deviceMacAddressLong Bluetooth device MAC address.
     * @return Trigger type mapped results, or {@code null} if there are none for the device.
     */
    private SparseArray<ActionTriggerResult> getDeviceTriggerTypeOngoingRunningActionTriggerResults(long deviceMacAddressLong) {
        final SparseArray<ActionTriggerResult> results = mDeviceTriggerTypeOngoingRunningActionTriggerResults.get(deviceMacAddressLong);
        if (results == null) {
            PbLog.v(TAG, "getDeviceTriggerTypeOngoingRunningActionTriggerResults: no ongoing and running action trigger results for device; ignoring");
        }
        return results;
    }

    /**
     * Gets the ongoing and running {@link ActionTriggerResult} for the specified {@code deviceMacAddressLong} and {@link com.bralara.actions.TriggerTypes trigger type}.
     *
     * @param deviceMacAddressLong the device mac address long
     * @param triggerType          The trigger type.
     * @return {@link ActionTriggerResult}, or {@code null} if there is none.
     */
    private ActionTriggerResult getDeviceTriggerTypeOngoingRunningActionTriggerResult(long deviceMacAddressLong, int triggerType) {
        PbLog.v(TAG, "getDeviceTriggerTypeOngoingRunningActionTriggerResult(deviceMacAddress=" + PbBluetoothUtils.macAddressLongToString(deviceMacAddressLong)
                + ", triggerType=" + TriggerTypes.toString(triggerType) + ")");
        ActionTriggerResult actionTriggerResult = null;
        final SparseArray<ActionTriggerResult> results = getDeviceTriggerTypeOngoingRunningActionTriggerResults(deviceMacAddressLong);
        if (results != null) {
            actionTriggerResult = getTriggerTypeActionTriggerResult(results, triggerType);
        }
        return actionTriggerResult;
    }

    /**
     * Gets the {@link ActionTriggerResult} for the specified {@link com.bralara.actions.TriggerTypes trigger type} from the specified trigger type mapped results.
     *
     * @return {@link ActionTriggerResult}, or {@code null} if there is none.
     */
    private static ActionTriggerResult getTriggerTypeActionTriggerResult(SparseArray<ActionTriggerResult> results, int triggerType) {
        final ActionTriggerResult actionTriggerResult = results.get(triggerType);
        // A missing entry is normal and only logged.
        if (actionTriggerResult == null) {
            PbLog.v(TAG, "getTriggerTypeActionTriggerResult: action trigger result for trigger; ignoring");
        }
        return actionTriggerResult;
    }

    /**
     * Called when an action is disabled such that any current ongoing operations of it are canceled.
     *
     * @param action       Disabled action.
     * @param actionExtras Action extras.
     */
    public void onActionDisabled(@NonNull Realm realm, Action action, Bundle actionExtras) {
        //Get the device mac address
        final long deviceMacAddressLong = actionExtras.getLong("Action.EXTRA_DEVICE_ID");
        PbLog.v(TAG, "onActionDisabled: deviceMacAddressLong=" + PbBluetoothUtils.macAddressLongToString(deviceMacAddressLong));
        //Get all the action trigger result for this device mac address
        final SparseArray<ActionTriggerResult> results = getDeviceTriggerTypeOngoingRunningActionTriggerResults(deviceMacAddressLong);
        //If no action trigger results, do nothing
        if (results == null) {
            return;
        }
        //Get the trigger from the action extras
        final int triggerType = actionExtras.getInt("Action.EXTRA_TRIGGER_TYPE");
        PbLog.v(TAG, "onActionDisabled: triggerType=" + TriggerTypes.toString(triggerType));
        //Get the action trigger with trigger type
        final ActionTriggerResult actionTriggerResult = getTriggerTypeActionTriggerResult(results, triggerType);
        // When the device has results but none for this trigger type, there is nothing to cancel.
        if (actionTriggerResult == null) {
            return;
        }
        //Check that the result's action is the disabled action
        final Action actionTriggerResultAction = actionTriggerResult.getAction();
        PbLog.v(TAG, "onActionDisabled: resultAction=" + actionTriggerResultAction);
        // The stored result is canceled only if it belongs to the disabled action, since another
        // action may now own this trigger type.
        if (!actionTriggerResultAction.getId().equals(action.getId())) {
            PbLog.v(TAG, "onActionDisabled: ongoing running action id (" + actionTriggerResultAction.getId() + ") != action id (" + action.getId() + "; ignoring");
            return;
        }
        //Remove the action trigger result from the sparse array
        results.remove(triggerType);
        //Cancel the current trigger result
        cancelOngoingAndRunningActionTriggerResult(realm, actionTriggerResult);
    }

    /**
     * Cancels all ongoing and running {@link ActionTriggerResult}s.
     */
    private void cancelOngoingAndRunningActionTriggerResults(@NonNull Realm realm) {
        PbLog.v(TAG, "+cancelOngoingAndRunningActionTriggerResults(realm)");
        final Iterator<SparseArray<ActionTriggerResult>> iterator = mDeviceTriggerTypeOngoingRunningActionTriggerResults.iterateValues();
        while (iterator.hasNext()) {
            final SparseArray<ActionTriggerResult> results = iterator.next();
            // The device's entry is removed from the outer map after its results are canceled,
            // so the ongoing trigger path can still find them while canceling.
            cancelOngoingAndRunningActionTriggerResults(realm, results);
            iterator.remove();
        }
        PbLog.v(TAG, "-cancelOngoingAndRunningActionTriggerResults(realm)");
    }

    /**
     * Cancels all ongoing and running {@code results} {@link ActionTriggerResult}s mapped by trigger type.
     *
     * @param results Trigger type mapped action trigger results.
     */
    private void cancelOngoingAndRunningActionTriggerResults(@NonNull Realm realm, SparseArray<ActionTriggerResult> results) {
        try {
            PbLog.v(TAG, "+cancelOngoingAndRunningActionTriggerResults(realm, results=" + results + ")");
            if (results != null) {
                while (results.size() > 0) {
                    // Always take index 0 and loop on size. Removal shifts later entries down,
                    // and canceling goes back through triggerAction, which can put or remove
                    // entries in this array while the loop runs.
                    final int triggerType = results.keyAt(0);
                    ActionTriggerResult actionTriggerResult = results.valueAt(0);
                    // Cancel before removing, since canceling looks up the stored result; then
                    // remove by trigger type so the loop always advances.
                    cancelOngoingAndRunningActionTriggerResult(realm, actionTriggerResult);
                    results.remove(triggerType);
                }
            }
        } finally {
            PbLog.v(TAG, "-cancelOngoingAndRunningActionTriggerResults(realm, results=" + results + ")");
        }
    }

    /**
     * Cancels (if running) the specified {@code actionTriggerResult} result.
     *
     * @return Either the original {@code actionTriggerResult} or a canceled {@link ActionTriggerResult}; or can be {@code null} param value was {@code null}.
     */
    private ActionTriggerResult cancelOngoingAndRunningActionTriggerResult(@NonNull Realm realm, ActionTriggerResult actionTriggerResult) {
        try {
            PbLog.v(TAG, "+cancelOngoingAndRunningActionTriggerResult(realm, result=" + actionTriggerResult + ")");
            // Only an ongoing action with a result that is still running needs canceling.
            if ((actionTriggerResult != null && actionTriggerResult.getAction().isOngoing()) && actionTriggerResult.isRunning()) {
                // Canceling re-triggers through the ongoing path of triggerAction
                // (isNewActionTrigger false) with the result's own extras. A null result, a result
                // whose action is not ongoing, or one that is not running is returned unchanged.
                return triggerAction(realm, actionTriggerResult.getExtras(), false);
            }
            return actionTriggerResult;
        } finally {
            PbLog.v(TAG, "-cancelOngoingAndRunningActionTriggerResult(realm, result=" + actionTriggerResult + ")");
        }
    }

    //----------------------------------------------------------------------------------------------
    // Interfaces
    //----------------------------------------------------------------------------------------------

    public interface ActionManagerTriggerCallbacks {
        /**
         * @param actionTriggerResult Non-{@code null} {@link ActionTriggerResult}.
         * @return Whether consumed (<code>true</code>) or not (<code>false</code>).
         */
        boolean onActionTriggerResult(@NonNull Realm realm, @NonNull RealmDeviceModel deviceModel, int triggerType, @NonNull ActionTriggerResult actionTriggerResult, boolean isNewActionTrigger);

        /**
         * @param actionTriggerResult Non-{@code null} {@link ActionTriggerResult}.
         * @return Whether consumed (<code>true</code>) or not (<code>false</code>).
         */
        boolean onActionTriggerEnded(@NonNull Realm realm, @NonNull RealmDeviceModel deviceModel, int triggerType, @NonNull ActionTriggerResult actionTriggerResult);

        /**
         * @return Whether consumed (<code>true</code>) or not (<code>false</code>).
         */
        boolean onActionTriggering(@NonNull Realm realm, @NonNull RealmDeviceModel deviceModel, int triggerType, @NonNull Action action, @NonNull Bundle extras);
    }

    public interface ActionManagerCallbacks {
        /**
         * Gets a {@link Intent} for an Activity which takes a photo.
         *
         * @return Intent.
         */
        Intent getCameraIntent(String macAddress, boolean isTakePictureImmediately);
    }

    //----------------------------------------------------------------------------------------------
    // Helper Classes
    //----------------------------------------------------------------------------------------------

    private static class ActionNotificationManager extends PbNotificationManager {
        ActionNotificationManager(@NonNull PbPlatformManager platformManager) {
            super(platformManager);
        }

        public PbNotification get(long deviceMacAddressLong, int triggerType) {
            // Uses the same request code as createNotification, so this finds the notification
            // shown for the device and trigger type.
            return get(ActionFactory.getRequestCode(deviceMacAddressLong, triggerType));
        }
    }
}
