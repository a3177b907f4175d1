package com.bralara.hive;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bralara.common.PbRuntime;
import com.bralara.common.network.PbDataConnectionManager;
import com.bralara.common.os.PbHandler;
import com.bralara.common.os.PbPlatformManager;
import com.bralara.hive.data.RealmUserModel;

import io.realm.Realm;

/**
 * Base for the hive sub-managers. Every accessor delegates to the shared PbHiveManager, so a
 * sub-manager keeps no state of its own beyond these two fields.
 */
@SuppressWarnings("unused")
abstract class PbHiveSubManager {

    protected final PbHiveManager mHiveManager;
    protected final PbPlatformManager mPlatformManager;

    protected PbHiveSubManager(@NonNull PbHiveManager hiveManager) {
        // Throws IllegalArgumentException on null, so mHiveManager is never null after
        // construction.
        mHiveManager = PbRuntime.throwIllegalArgumentExceptionIfNull(hiveManager, "hiveManager");

        // Just for convenience
        mPlatformManager = mHiveManager.getPlatformManager();
    }

    @NonNull
    protected PbHiveManager getHiveManager() {
        return mHiveManager;
    }

    public boolean getIsForegrounded() {
        return mHiveManager.getIsForegrounded();
    }

    @NonNull
    protected Context getApplicationContext() {
        return mHiveManager.getApplicationContext();
    }

    /**
     * Asks the hive manager on every call, unlike mPlatformManager, which is read once in the
     * constructor.
     */
    public PbPlatformManager getPlatformManager() {
        return mHiveManager.getPlatformManager();
    }


    /**
     * Strings are resolved through the platform manager rather than a Context.
     */
    public String getString(int resId) {
        return getPlatformManager().getString(resId);
    }

    public String getString(int resId, Object... formatArgs) {
        return getPlatformManager().getString(resId, formatArgs);

    }

    public String getQuantityString(int resId, int quantity, Object... formatArgs) {
        return getPlatformManager().getQuantityString(resId, quantity, formatArgs);
    }

    @NonNull
    public PbHiveManager.HiveManagerConfiguration getHiveManagerConfiguration() {
        return mHiveManager.getConfiguration();
    }

    @NonNull
    protected PbHandler getHandlerMain() {
        return mHiveManager.getHandlerMain();
    }

    @NonNull
    protected PbDataConnectionManager getDataConnectionManager() {
        return mHiveManager.getDataConnectionManager();
    }

    @NonNull
    protected PbHiveHttpManager getHttpManager() {
        return mHiveManager.getHttpManager();
    }

    @NonNull
    protected PbHiveCloudPushNotificationManager getCloudPushNotificationManager() {
        return mHiveManager.getCloudPushNotificationManager();
    }

    @NonNull
    protected Uri getServerBaseUri() {
        return getHttpManager().getServerBaseUri();
    }

    @NonNull
    protected PbHiveAuthManager getAuthManager() {
        return mHiveManager.getAuthManager();
    }

    @NonNull
    protected PbHiveActionManager getActionManager() {
        return mHiveManager.getActionManager();
    }

    /**
     * Each call yields a new instance that the caller must close. Callers in this package close it
     * in a finally block.
     */
    @NonNull
    protected Realm getNewRealmInstance() {
        return mHiveManager.getNewRealmInstance();
    }

    /**
     * Called when {@code signedInUser} just signed in
     *
     * @param realm        an open {@link Realm} instance
     * @param signedInUser the user that was just signed in
     */
    void onIsAuthenticatedAndSignedIn(@NonNull Realm realm, @NonNull RealmUserModel signedInUser) {
        // NOP
    }

    /**
     * Called when {@code signedOutUser} just signed out
     *
     * @param realm         an open {@link Realm} instance
     * @param signedOutUser the user that was just signed out
     */
    void onSignedOut(@NonNull Realm realm, @NonNull RealmUserModel signedOutUser) {
        // NOP
    }

    @NonNull
    protected PbHiveUserManager getUserManager() {
        return mHiveManager.getUserManager();
    }

    @NonNull
    protected PbHiveDeviceManager getDeviceManager() {
        return mHiveManager.getDeviceManager();
    }

    @NonNull
    public PbHiveLocationManager getLocationManager() {
        return mHiveManager.getLocationManager();
    }

    public Location getLastKnownLocation() {
        return mHiveManager.getLastKnownLocation();
    }

    /**
     * This method is a convenience wrapper for {@link #getLastAuthenticatedAndSignedInUser(Realm)}
     *
     * @return {@code mostRecentlyAuthenticatedAndSignedInUser} Most recently authenticated and
     * signed in user in the application
     */
    @Nullable
    @SuppressWarnings("unused")
    public RealmUserModel getLastAuthenticatedAndSignedInUser() {
        // A null Realm means the caller has no open instance to share.
        return getLastAuthenticatedAndSignedInUser(null);
    }

    /**
     * Returns the most recently authenticated and signed in user in the application
     *
     * @param realm share a realm instance caller to avoid creating another unnecessarily
     * @return {@code mostRecentlyAuthenticatedAndSignedInUser} Most recently authenticated and
     * signed in user in the application
     */
    @Nullable
    @SuppressWarnings("WeakerAccess")
    public RealmUserModel getLastAuthenticatedAndSignedInUser(Realm realm) {
        return mHiveManager.getLastAuthenticatedAndSignedInUser(realm);
    }

    public boolean isUserMetric() {
        // A null Realm means no shared instance is offered.
        return isUserMetric(null);
    }

    public boolean isUserMetric(Realm realm) {
        return mHiveManager.isUserMetric(realm);
    }

    public boolean isUserActionFeedbackEnabled() {
        // A null Realm means no shared instance is offered.
        return isUserActionFeedbackEnabled(null);
    }

    public boolean isUserActionFeedbackEnabled(Realm realm) {
        return mHiveManager.isUserActionFeedbackEnabled(realm);
    }
}
