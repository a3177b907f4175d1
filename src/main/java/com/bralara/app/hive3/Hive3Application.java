/*
 * Configures the launcher application by installing multidex support once the base context is
 * attached, and by handing the base class fixed answers: the supported device model numbers, a
 * static push notification configuration and the app id.
 */
package com.bralara.app.hive3;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.bralara.hive.PbHiveCloudPushNotificationManager;
import com.bralara.hive.app.HiveLauncherApplication;

public class Hive3Application extends HiveLauncherApplication {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext so that the base context exists before
        // MultiDex.install uses this application as its context.
        MultiDex.install(this);
    }


    private static final int[] SUPPORTED_DEVICE_MODELS = { 0x05, 0x00, 0x01 };


    @Override
    @SuppressWarnings("NullableProblems")
    public int[] getSupportedDeviceModelNumbers() {
        // Returns the same static array on every call, so a caller that changes its elements
        // changes it for all later callers.
        return SUPPORTED_DEVICE_MODELS;
    }


    /**
     * Built once per process and shared by every getter call; it enables push notifications and
     * reports one voice assistant as supported and the other as not.
     */
    private static final PbHiveCloudPushNotificationManager.PbHiveCloudPushNotificationManagerConfiguration sCloudPushNotificationManagerConfiguration = new PbHiveCloudPushNotificationManager.PbHiveCloudPushNotificationManagerConfiguration() {
        @Override
        public boolean isEnabled() {
            return true;
        }


        @Override
        public boolean isAmazonAlexaSupported() {
            return true;
        }


        @Override
        public boolean isGoogleHomeSupported() {
            return false;
        }
    };


    @Override
    public PbHiveCloudPushNotificationManager.PbHiveCloudPushNotificationManagerConfiguration getCloudPushNotificationManagerConfiguration() {
        return sCloudPushNotificationManagerConfiguration;
    }


    @Override
    public String getAppId() {
        return "YOUR_APP_ID";
    }
}
