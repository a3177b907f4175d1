/*
 * Wires together the hive layer's managers and its local Realm database. The main constructor
 * builds preferences, data-connection, push, auth, HTTP, Realm, action, user, device and location
 * managers in a fixed order, then starts authentication, whose success runs a permissions check
 * with no activity. Each sub-manager is handed this object, which exposes the others and shared
 * resources through getters. Realm access uses either one long-lived main instance or fresh
 * instances from getNewRealmInstance that the caller must close. Activity lifecycle and
 * permission-result calls are forwarded to the permission helpers, and sign-in and sign-out fan
 * out to the sub-managers in a set order.
 */
package com.bralara.hive;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.bralara.actions.Action;
import com.bralara.actions.ActionFactory;
import com.bralara.common.PbRuntime;
import com.bralara.common.app.GenericPromptSingleButtonDialogFragment;
import com.bralara.common.app.PbPermiso;
import com.bralara.common.logging.PbLog;
import com.bralara.common.network.PbDataConnectionListener;
import com.bralara.common.network.PbDataConnectionManager;
import com.bralara.common.notification.PbNotification;
import com.bralara.common.notification.PbNotificationActionListener;
import com.bralara.common.os.PbHandler;
import com.bralara.common.os.PbHeadsetConnectionListener;
import com.bralara.common.os.PbPlatformManager;
import com.bralara.common.permissions.PbDangerousPermissionsManager;
import com.bralara.common.util.PbMetricUtils;
import com.bralara.hive.data.RealmDeviceModel;
import com.bralara.hive.data.RealmHiveManagerModel;
import com.bralara.hive.data.RealmUserModel;
import com.bralara.hive.realm.RealmUtils;
import com.bralara.hive.resolver.ResolveInfo;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmModel;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import okhttp3.OkHttpClient;

public class PbHiveManager {
    /**
     * Channel registered by the constructor on Android O and later, with low importance.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "notification_channel_pb_hive_manager";

    private static final String TAG = PbLog.TAG(PbHiveManager.class);
    private final Context mApplicationContext;
    private final PbPlatformManager mPlatformManager;
    private final HiveManagerConfiguration mConfiguration;
    private final PbHiveManagerPreferences mPreferences;
    private final PbHandler mHandlerMain;
    private final PbDataConnectionManager mDataConnectionManager;
    private final PbHiveCloudPushNotificationManager mCloudPushNotificationManager;
    private final PbHiveAuthManager mAuthManager;
    private final RealmConfiguration mRealmConfiguration;
    /**
     * Realm opened once during construction and kept open until finalize; used on the main thread
     * for sign-in handling.
     */
    private final Realm mRealmMainInstance;
    private final PbHiveActionManager mActionManager;
    private final PbHiveUserManager mUserManager;
    private final PbHiveDeviceManager mDeviceManager;
    private final PbHiveLocationManager mLocationManager;
    private final PbHiveHttpManager mHttpManager;
    private final PbHeadsetConnectionListener mHeadsetConnectionListener;
    /**
     * Set once every required permission is granted; from then on attemptPermissionsCheck returns
     * true at once without checking again.
     */
    private boolean mPermissionsChecked;
    /**
     * True while a check or a system permission request is in flight, so overlapping calls return
     * false instead of starting a second request; cleared on success, on denial, and when no
     * activity is available.
     */
    private boolean mPermissionsChecking;
    /**
     * Tag of the rationale dialog from the latest check, used by onRationaleDialogClosed to route
     * that dialog's close event.
     */
    private String mPermissionsCheckRationaleDialogFragmentTag;
    /**
     * Wall-clock time of the last data disconnection, or -1 when no disconnection is pending;
     * onMobileDataConnected resets it to -1.
     */
    private long mTimeDataDisconnectedMs = -1;
    private long mTimeScreenOffMs = -1;

    //*****************************************************************************************************************
    // Public Constructor API:
    //*****************************************************************************************************************

    public PbHiveManager(@NonNull PbPlatformManager platformManager, @NonNull ActionFactory actionFactory, @NonNull PbHiveActionManager.ActionManagerCallbacks actionManagerCallbacks, @NonNull HiveManagerConfiguration configuration, Uri serverBaseUri, OkHttpClient.Builder httpClientBuilderBase, Looper looper) {
        // Only the first four arguments are required; serverBaseUri may stay null, while null
        // httpClientBuilderBase and looper are replaced with the HTTP manager's default builder
        // and the main looper.
        PbLog.v(TAG, "+PbHiveManager(...)");
        PbRuntime.throwIllegalArgumentExceptionIfNull(platformManager, "platformManager");
        PbRuntime.throwIllegalArgumentExceptionIfNull(actionFactory, "actionFactory");
        PbRuntime.throwIllegalArgumentExceptionIfNull(actionManagerCallbacks, "actionManagerCallbacks");
        PbRuntime.throwIllegalArgumentExceptionIfNull(configuration, "configuration");
        Context applicationContext = platformManager.getApplicationContext();
        if (httpClientBuilderBase == null) {
            httpClientBuilderBase = PbHiveHttpManager.getDefaultHttpClientBuilder(applicationContext);
        }
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        mApplicationContext = applicationContext;
        mPlatformManager = platformManager;
        mConfiguration = configuration;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PbNotification.createNotificationChannel(mApplicationContext, NOTIFICATION_CHANNEL_ID, "Bralara Notification Channel", NotificationManager.IMPORTANCE_LOW, "Bralara background notifications");
        }
        // Preferences must exist before initializeRealm, which reads and writes the stored schema
        // version.
        mPreferences = new PbHiveManagerPreferences(mApplicationContext);
        // Static setting, so the last constructed manager's configuration applies to every device
        // model check.
        RealmDeviceModel.setSupportedDeviceModelNumbers(configuration.getSupportedDeviceModelNumbers());
        mHandlerMain = new PbHandler(looper, null);
        mDataConnectionManager = new PbDataConnectionManager(mApplicationContext);
        PbLog.i(TAG, "PbHiveManager: mDataConnectionManager=" + mDataConnectionManager);
        mCloudPushNotificationManager = new PbHiveCloudPushNotificationManager(this, looper);
        // The callbacks forward to this class's private handlers; onAuthenticationReset currently
        // does nothing.
        mAuthManager = new PbHiveAuthManager(this, new PbHiveAuthManager.PbHiveAuthManagerCallbacks() {
            @Override
            public void onAuthenticationReset() {
                PbHiveManager.this.onAuthenticationReset();
            }

            @Override
            public void onIsAuthenticatedAndSignedIn(@NonNull RealmUserModel userModel, PbHiveDeviceManager.DevicesQueryCallbacks devicesQueryCallbacks) {
                PbHiveManager.this.onIsAuthenticatedAndSignedIn(userModel, devicesQueryCallbacks);
            }
        });
        String appId = configuration.getAppId();
        // Created before initializeRealm, which passes this manager's HTTP client into the Realm
        // configuration; swapping these two steps would dereference a null field.
        mHttpManager = new PbHiveHttpManager(mApplicationContext, appId, serverBaseUri, httpClientBuilderBase, mDataConnectionManager, mAuthManager);
        RealmInitializationInfo info = initializeRealm();
        mRealmConfiguration = info.mRealmConfiguration;
        mRealmMainInstance = info.mRealm;
        // The action manager is built after the Realm fields are set, so it can open Realm
        // instances through this object.
        mActionManager = new PbHiveActionManager(this, actionFactory, actionManagerCallbacks);
        mDataConnectionManager.attach(new PbDataConnectionListener.PbDataConnectionCallbacks() {
            @Override
            public void onDataConnected(PbDataConnectionListener.PbDataConnectionInfo dataConnectionInfo) {
                PbHiveManager.this.onMobileDataConnected(dataConnectionInfo);
            }

            @Override
            public void onDataDisconnected(PbDataConnectionListener.PbDataConnectionInfo dataConnectionInfo) {
                PbHiveManager.this.onMobileDataDisconnected(dataConnectionInfo);
            }
        });
        mUserManager = new PbHiveUserManager(this);
        mDeviceManager = new PbHiveDeviceManager(this);
        mLocationManager = new PbHiveLocationManager(this);
        mHeadsetConnectionListener = new PbHeadsetConnectionListener(mApplicationContext);
        mHeadsetConnectionListener.start();
        // The listener returns false even after forwarding, so the action trigger result from
        // onNotificationAction is dropped here.
        PbNotificationActionListener.attach(new PbNotificationActionListener.PbNotificationActionListenerCallbacks() {
            @Override
            public boolean onNotificationAction(@NonNull Intent intent) {
                PbHiveManager.this.onNotificationAction(intent);
                return false;
            }
        });
        // Called last so that the location and device managers used by the permissions check in
        // the success callback are already assigned; an initialization error is only logged.
        mAuthManager.initialize(new PbHiveAuthManager.OnInitializationCallbacks() {
            @Override
            public void onInitializationSuccess(@NonNull Realm realm, @NonNull RealmUserModel userModel) {
                attemptHeadlessPermissionsCheck();
            }

            @Override
            public void onInitializationError(@NonNull Realm realm, @NonNull RealmUserModel userModel, PbDataConnectionManager.ConnectionState dataConnectionState, PbDataConnectionListener.PbDataConnectionInfo dataConnectionInfo, int errorCode, String errorMessage) {
                PbLog.w(TAG, "PbHiveManager mAuthManager.initialize onDeviceQueryError:  ...");
            }
        });
        PbLog.v(TAG, "-PbHiveManager(...)");
    }

    public PbHiveManager(@NonNull PbPlatformManager platformManager, @NonNull ActionFactory actionFactory, @NonNull PbHiveActionManager.ActionManagerCallbacks actionManagerCallbacks, @NonNull HiveManagerConfiguration configuration, Uri serverBaseUri, OkHttpClient.Builder httpClientBuilderBase) {
        // Each shorter overload passes null for the trailing argument, which the main constructor
        // replaces with its default.
        this(platformManager, actionFactory, actionManagerCallbacks, configuration, serverBaseUri, httpClientBuilderBase, null);
    }

    public PbHiveManager(@NonNull PbPlatformManager platformManager, @NonNull ActionFactory actionFactory, @NonNull PbHiveActionManager.ActionManagerCallbacks actionManagerCallbacks, @NonNull HiveManagerConfiguration configuration, Uri serverBaseUri) {
        this(platformManager, actionFactory, actionManagerCallbacks, configuration, serverBaseUri, null);
    }

    public PbHiveManager(@NonNull PbPlatformManager platformManager, @NonNull ActionFactory actionFactory, @NonNull PbHiveActionManager.ActionManagerCallbacks actionManagerCallbacks, @NonNull HiveManagerConfiguration configuration) {
        this(platformManager, actionFactory, actionManagerCallbacks, configuration, null);
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes only the main instance; instances from getNewRealmInstance remain the caller's to
        // close.
        RealmUtils.close(mRealmMainInstance, true);
        super.finalize();
    }

    //*****************************************************************************************************************
    // Debug:
    //*****************************************************************************************************************

    public boolean getDebugEnabled() {
        return mPlatformManager.getDebugEnabled();
    }

    public boolean setDebugEnabled(boolean debugEnabled) {
        return mPlatformManager.setDebugEnabled(debugEnabled);
    }

    //*****************************************************************************************************************
    // Client Configuration:
    //*****************************************************************************************************************

    @NonNull
    public HiveManagerConfiguration getConfiguration() {
        return mConfiguration;
    }

    //*****************************************************************************************************************
    // Realm Initialization:
    //*****************************************************************************************************************

    private RealmInitializationInfo initializeRealm() {
        // Schema version PbHiveRealmMigration.VERSION (38) is passed as current, with the version
        // stored after the last successful open as previous. On first launch the previous value is
        // Long.MAX_VALUE; after this method it is 38.
        RealmConfiguration realmConfiguration = RealmUtils.getConfiguration(mApplicationContext, false, mConfiguration.getRealmReset(), mConfiguration.getRealmResetIfMigrationNeeded(), mConfiguration.getRealmLogLevel(), new PbHiveRealmSchema(), PbHiveRealmMigration.VERSION, mPreferences.getPreviouslyInitializedRealmSchemaVersion(), new PbHiveRealmMigration(), PbHiveManager.class, mHttpManager.getHttpClient());
        // Opening the Realm here runs any migration or reset; only after it succeeds is the new
        // schema version saved, so a failed open leaves the old version stored for the next
        // launch.
        Realm realm = RealmUtils.getInstance(realmConfiguration);
        mPreferences.setPreviouslyInitializedRealmSchemaVersion(PbHiveRealmMigration.VERSION);
        // Bundled so the constructor can assign both final Realm fields from a single call.
        return new RealmInitializationInfo(realmConfiguration, realm);
    }

    //*****************************************************************************************************************
    // Permissions/Resources Management:
    //*****************************************************************************************************************

    public PbDangerousPermissionsManager.PbDangerousPermissionsInfo[] checkPermissions() {
        PbLog.v(TAG, "#PERMISSIONS checkPermissions()");
        List<PbDangerousPermissionsManager.PbDangerousPermissionsInfo> permissionsQueries = new LinkedList<>();

        // Location permissions come first and are optional, since the location manager may return
        // null.
        PbDangerousPermissionsManager.PbDangerousPermissionsInfo[] permissions = mLocationManager.getRequiredPermissions();
        if (permissions != null) {
            Collections.addAll(permissionsQueries, permissions);
        }

        permissionsQueries.add(new PbDangerousPermissionsManager.PbDangerousPermissionsInfo("scan for your devices", Manifest.permission.ACCESS_FINE_LOCATION));
        permissionsQueries.add(new PbDangerousPermissionsManager.PbDangerousPermissionsInfo("read/play custom ringtones", Manifest.permission.WRITE_EXTERNAL_STORAGE));
        PbDangerousPermissionsManager.PbDangerousPermissionsInfo[] permissionsQueryArr = permissionsQueries.toArray(new PbDangerousPermissionsManager.PbDangerousPermissionsInfo[permissionsQueries.size()]);
        PbDangerousPermissionsManager.PbDangerousPermissionsInfo[] permissionsDenied = PbDangerousPermissionsManager.checkPermissions(mApplicationContext, permissionsQueryArr);
        PbLog.v(TAG, "#PERMISSIONS checkPermissions: permissionsDenied=" + Arrays.toString(permissionsDenied));
        return permissionsDenied;
    }

    /**
     * Runs during startup with no activity: it can mark permissions as checked when everything is
     * already granted, but it cannot prompt the user.
     */
    private void attemptHeadlessPermissionsCheck() {
        attemptPermissionsCheck(null, null, 0, null);
    }

    /**
     * Returns true when permissions were already checked or are all granted, false when a check is
     * in progress or a prompt is needed but activity is null, and otherwise whatever
     * requestPermissions returns; the result callback then reports the user's choice.
     */
    public boolean attemptPermissionsCheck(FragmentActivity activity, String permissionsCheckRationaleDialogFragmentTag, int requestCode, PbDangerousPermissionsManager.PbDangerousPermissionsRequestResultCallback callback) {
        try {
            PbLog.v(TAG, "#PERMISSIONS +attemptPermissionsCheck(..., callback=" + callback + ")");
            if (mPermissionsChecked) {
                PbLog.v(TAG, "#PERMISSIONS attemptPermissionsCheck: mPermissionsChecked == true; ignoring");
                return true;
            }
            if (mPermissionsChecking) {
                PbLog.v(TAG, "#PERMISSIONS attemptPermissionsCheck: mPermissionsChecking == true; ignoring");
                return false;
            }
            mPermissionsChecking = true;
            mPermissionsCheckRationaleDialogFragmentTag = permissionsCheckRationaleDialogFragmentTag;
            PbDangerousPermissionsManager.PbDangerousPermissionsInfo[] permissionsDenied = checkPermissions();
            if (permissionsDenied == null) {
                onAttemptPermissionsCheckSuccess();
                return true;
            }
            PbLog.w(TAG, "#PERMISSIONS attemptPermissionsCheck: permissionsDenied=" + Arrays.toString(permissionsDenied));
            if (activity == null) {
                PbLog.w(TAG, "#PERMISSIONS attemptPermissionsCheck: activity == null; ignoring");
                // Clearing the flag lets a later call that has an activity show the prompt, for
                // example after the headless startup check.
                mPermissionsChecking = false;
                return false;
            }
            // The wrapping callback updates this manager's flags before notifying the caller's
            // callback, so the caller sees a consistent state.
            return PbDangerousPermissionsManager.requestPermissions(activity, permissionsCheckRationaleDialogFragmentTag, requestCode, new PbDangerousPermissionsManager.PbDangerousPermissionsRequest(permissionsDenied, new PbDangerousPermissionsManager.PbDangerousPermissionsRequestResultCallback() {
                @Override
                public void onAllRequiredPermissionsGranted(PbDangerousPermissionsManager.PbDangerousPermissionsInfo[] permissions) {
                    PbLog.v(TAG, "#PERMISSIONS onAllRequiredPermissionsGranted(...)");
                    onAttemptPermissionsCheckSuccess();
                    if (callback != null) {
                        callback.onAllRequiredPermissionsGranted(permissions);
                    }
                }

                @Override
                public void onAnyRequiredPermissionDenied(boolean deniedWithNeverAskAgain, PbDangerousPermissionsManager.PbDangerousPermissionsInfo[] permissionsDenied) {
                    PbLog.w(TAG, "#PERMISSIONS onAnyRequiredPermissionDenied(...)");
                    onAttemptPermissionsCheckAnyRequiredPermissionDenied();
                    if (callback != null) {
                        callback.onAnyRequiredPermissionDenied(deniedWithNeverAskAgain, permissionsDenied);
                    }
                }
            }));
        } finally {
            PbLog.v(TAG, "#PERMISSIONS -attemptPermissionsCheck(..., callback=" + callback + ")");
        }
    }

    /**
     * Marks the check done and hands the signed-in user, which may be null, to the device manager
     * so it can start work that needs these permissions.
     */
    private void onAttemptPermissionsCheckSuccess() {
        PbLog.i(TAG, "#PERMISSIONS onAttemptPermissionsCheckSuccess()");
        mPermissionsChecked = true;
        mPermissionsChecking = false;
        RealmUserModel userAc = getLastAuthenticatedAndSignedInUser();
        mDeviceManager.onAttemptPermissionsCheckSuccess(userAc);
    }

    private void onAttemptPermissionsCheckAnyRequiredPermissionDenied() {
        PbLog.i(TAG, "#PERMISSIONS onAttemptPermissionsCheckAnyRequiredPermissionDenied()");
        // mPermissionsChecked stays false, so the next attemptPermissionsCheck tries again.
        mPermissionsChecking = false;
    }

    //*****************************************************************************************************************
    // Application/Activity Lifecycle Management:
    //*****************************************************************************************************************

    public boolean getIsForegrounded() {
        // Counts as foregrounded when either permission helper currently holds an activity.
        return PbPermiso.getInstance().getActivity() != null || PbDangerousPermissionsManager.hasActivity();
    }

    public void onResume(FragmentActivity fragmentActivity) {
        // Both helpers are updated before getIsForegrounded is read, so the device manager
        // receives the state for the activity being resumed.
        PbPermiso.getInstance().onResume(fragmentActivity);
        PbDangerousPermissionsManager.onResume(fragmentActivity);
        mDeviceManager.setIsForegrounded(getIsForegrounded());
    }

    /**
     * Offers the result to PbPermiso first and then to the dangerous-permissions helper; returns
     * true as soon as one consumes it, false if neither does.
     */
    public boolean onRequestPermissionsResult(@NonNull FragmentActivity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (PbPermiso.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults)) {
            return true;
        }
        if (PbDangerousPermissionsManager.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)) {
            return true;
        }
        return false;
    }

    public boolean onRationaleDialogClosed(@NonNull FragmentActivity fragmentActivity, @NonNull GenericPromptSingleButtonDialogFragment dialog) {
        String tag = dialog.getTag();
        // The fixed tag belongs to PbPermiso dialogs; any other tag is handed to the
        // dangerous-permissions helper only if it matches the tag stored by the latest
        // attemptPermissionsCheck.
        switch (tag) {
            case "FRAGMENT_DIALOG_PERMISSIONS_RATIONALE":
                return PbPermiso.getInstance().onRationaleDialogClosed(dialog);
            default:
                if (tag.equals(mPermissionsCheckRationaleDialogFragmentTag)) {
                    return PbDangerousPermissionsManager.onRationaleDialogClosed(fragmentActivity, dialog);
                }
                return false;
        }
    }

    public void onPause(FragmentActivity fragmentActivity) {
        PbPermiso.getInstance().onPause(fragmentActivity);
        PbDangerousPermissionsManager.onPause(fragmentActivity);
        // Same order as onResume: detach the activity from the helpers first, then report the new
        // foreground state.
        mDeviceManager.setIsForegrounded(getIsForegrounded());
    }

    //*****************************************************************************************************************
    // Utility / Convenience Methods:
    //*****************************************************************************************************************

    @NonNull
    public Context getApplicationContext() {
        return mApplicationContext;
    }

    public PbPlatformManager getPlatformManager() {
        return mPlatformManager;
    }

    public String getString(int id) {
        return mPlatformManager.getString(id);
    }

    public String getString(int id, Object... formatArgs) {
        return mPlatformManager.getString(id, formatArgs);
    }

    public String getQuantityString(int id, int quantity, Object... formatArgs) {
        return mPlatformManager.getQuantityString(id, quantity, formatArgs);
    }

    @NonNull
    public PbHiveActionManager getActionManager() {
        return mActionManager;
    }

    public boolean isHeadsetConnected() {
        return mHeadsetConnectionListener.isHeadsetConnected();
    }

    @NonNull
    public PbHandler getHandlerMain() {
        return mHandlerMain;
    }

    public PbDataConnectionManager getDataConnectionManager() {
        return mDataConnectionManager;
    }

    @NonNull
    public PbHiveHttpManager getHttpManager() {
        return mHttpManager;
    }

    @NonNull
    public PbHiveCloudPushNotificationManager getCloudPushNotificationManager() {
        return mCloudPushNotificationManager;
    }

    @NonNull
    public Realm getNewRealmInstance() {
        // Every time we open the Realm, we get a new (version of the) Realm data snapshot;
        // callers have to close these instances when they're done through Realm#close().
        //
        // Do NOT call RealmUtils.getInstance(...) here; that was already done once in initializeRealm().

        Realm realm = Realm.getInstance(mRealmConfiguration);

        return realm;
    }

    @NonNull
    public PbHiveAuthManager getAuthManager() {
        return mAuthManager;
    }

    @NonNull
    public PbHiveUserManager getUserManager() {
        return mUserManager;
    }

    @NonNull
    public PbHiveDeviceManager getDeviceManager() {
        return mDeviceManager;
    }

    @NonNull
    public PbHiveLocationManager getLocationManager() {
        return mLocationManager;
    }

    public Location getLastKnownLocation() {
        return mLocationManager.getLastKnownLocation();
    }

    public RealmUserModel getLastAuthenticatedAndSignedInUser() {
        return getLastAuthenticatedAndSignedInUser(null);
    }

    /**
     * With a null realm it opens a temporary instance, recurses once with it, and closes it in
     * finally; with a realm it reads the last signed-in user from that realm, which may be null.
     */
    public RealmUserModel getLastAuthenticatedAndSignedInUser(Realm realm) {
        RealmUserModel userModel;
        if (realm == null) {
            realm = getNewRealmInstance();
            try {
                userModel = getLastAuthenticatedAndSignedInUser(realm);
            } finally {
                realm.close();
            }
        } else {
            userModel = RealmHiveManagerModel.getLastSignedInUser(realm);
        }
        return userModel;
    }

    public boolean isUserMetric(Realm realm) {
        RealmUserModel userModel = getLastAuthenticatedAndSignedInUser(realm);
        // With no signed-in user the unit system falls back to PbMetricUtils.isMetric().
        return userModel != null ? userModel.isMetric() : PbMetricUtils.isMetric();
    }

    public boolean isUserActionFeedbackEnabled(Realm realm) {
        RealmUserModel userModel = getLastAuthenticatedAndSignedInUser(realm);
        // Action feedback defaults to enabled when no user is signed in.
        return userModel != null ? userModel.isActionFeedbackEnabled() : true;
    }

    //*****************************************************************************************************************
    // Network Event Handling:
    //*****************************************************************************************************************

    private void onMobileDataConnected(PbDataConnectionListener.PbDataConnectionInfo dataConnectionInfo) {
        PbLog.i(TAG, "onMobileDataConnected(dataConnectionInfo=" + dataConnectionInfo + ")");
        if (mTimeDataDisconnectedMs != -1) {
            long timeCurrentMs = System.currentTimeMillis();
            long timeDisconnectedMs = mTimeDataDisconnectedMs;
            mTimeDataDisconnectedMs = -1;
        }
    }

    /**
     * Only records the time; onMobileDataConnected checks it against the -1 sentinel.
     */
    private void onMobileDataDisconnected(PbDataConnectionListener.PbDataConnectionInfo dataConnectionInfo) {
        PbLog.i(TAG, "onMobileDataDisconnected(dataConnectionInfo=" + dataConnectionInfo + ")");
        mTimeDataDisconnectedMs = System.currentTimeMillis();
    }

    //*****************************************************************************************************************
    // User Account & Authentication Data Management:
    //*****************************************************************************************************************

    public void signOut(boolean keepSignedInUser) {
        Realm realm = getNewRealmInstance();
        try {
            RealmUserModel userModel = getLastAuthenticatedAndSignedInUser(realm);
            if (userModel == null) {
                return;
            }

            mCloudPushNotificationManager.onSignedOut(realm, userModel);

            mActionManager.onSignedOut(realm, userModel);

            mDeviceManager.onSignedOut(realm, userModel);

            mLocationManager.stopLocationUpdates();

            userModel.signOut(realm, keepSignedInUser);

            if (!keepSignedInUser) {
                RealmHiveManagerModel.setLastSignedInUser(realm, null);
            }
        } finally {
            realm.close();
        }
    }

    @MainThread
    private void onIsAuthenticatedAndSignedIn(@NonNull RealmUserModel userModel, PbHiveDeviceManager.DevicesQueryCallbacks devicesQueryCallbacks) {
        PbLog.i(TAG, "onIsAuthenticatedAndSignedIn(userAs=" + userModel + ", callbacks=" + devicesQueryCallbacks + ")");

        mDeviceManager.onIsAuthenticatedAndSignedIn(mRealmMainInstance, userModel);
        mUserManager.onIsAuthenticatedAndSignedIn(mRealmMainInstance, userModel, devicesQueryCallbacks);
        mCloudPushNotificationManager.onIsAuthenticatedAndSignedIn(mRealmMainInstance, userModel);
    }

    /**
     * Opens a short-lived Realm for the action manager and closes it even if handling throws;
     * returns null if the action manager produces no result.
     */
    public Action.ActionTriggerResult onNotificationAction(Intent intent) {
        Action.ActionTriggerResult actionTriggerResult = null;

        Realm realm = getNewRealmInstance();
        try {
            actionTriggerResult = mActionManager.onNotificationAction(realm, intent);
        } finally {
            realm.close();
        }

        return actionTriggerResult;
    }

    //*****************************************************************************************************************
    // Object Conflict Handling:
    //*****************************************************************************************************************

    @MainThread
    public void resolveConflicts(@NonNull ResolveInfo<? extends RealmModel> resolveInfo) {
    }

    //*****************************************************************************************************************
    // Lifecycle Handling:
    //*****************************************************************************************************************

    private void onAuthenticationReset() {
    }

    /**
     * Pairs the configuration with the Realm opened from it so initializeRealm can return both.
     */
    private static class RealmInitializationInfo {
        private final RealmConfiguration mRealmConfiguration;
        private final Realm mRealm;

        private RealmInitializationInfo(RealmConfiguration realmConfiguration, Realm realm) {
            mRealmConfiguration = realmConfiguration;
            mRealm = realm;
        }
    }

    /**
     * Supplied by the host app; this class reads the app id, supported device model numbers, Realm
     * reset flags and Realm log level, and the remaining getters are not read here.
     */
    public interface HiveManagerConfiguration {
        public String getAppId();

        public int getMapType();

        public int getRealmLogLevel();

        public boolean getAutoStartBluetoothScanning();

        public boolean getAutoResumeBluetoothScanning();

        public boolean getAutoStartLocationTracking();

        public int[] getSupportedDeviceModelNumbers();

        public boolean getRealmReset();

        public boolean getRealmResetIfMigrationNeeded();

        public PbHiveCloudPushNotificationManager.PbHiveCloudPushNotificationManagerConfiguration getCloudPushNotificationManagerConfiguration();
    }
}
