/*
 * Sets up the app-wide Hive stack when the process starts and supplies the fixed configuration the
 * hive manager and action manager read back from it. onCreate builds the objects in dependency
 * order: preferences, then the platform manager that uses them, then an action factory, then the
 * hive manager that takes this object as its configuration and callbacks. The three fields are
 * null until onCreate runs, so the getters and debug toggles only work afterwards. onTerminate
 * signs out before dropping the hive manager and then shuts the platform manager down.
 */
package com.bralara.hive;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.MediaStore;

import com.crashlytics.android.Crashlytics;
import com.bralara.actions.ActionFactory;
import com.bralara.common.app.IPbCommonApplication;
import com.bralara.common.content.PbCommonPreferences;
import com.bralara.common.logging.PbLog;
import com.bralara.common.os.PbPlatformManager;
import com.bralara.common.util.PbStringUtils;

import io.fabric.sdk.android.Fabric;

public abstract class HiveApplication extends Application implements PbHiveManager.HiveManagerConfiguration, IPbCommonApplication, PbHiveActionManager.ActionManagerCallbacks {
	private static final String TAG = PbLog.TAG(HiveApplication.class);

	/**
	 * getSupportedDeviceModelNumbers returns this array itself rather than a copy, so every caller
	 * shares this one instance.
	 */
	private static final int[] SUPPORTED_DEVICE_MODELS = new int[] { 5 };

	/**
	 * Static and stateless, so every application instance hands out the same configuration, with
	 * all three features reported as off.
	 */
	private static final PbHiveCloudPushNotificationManager.PbHiveCloudPushNotificationManagerConfiguration sCloudPushNotificationManagerConfiguration = new PbHiveCloudPushNotificationManager.PbHiveCloudPushNotificationManagerConfiguration() {

		@Override
		public boolean isAmazonAlexaSupported() {
			return false;
		}

		@Override
		public boolean isEnabled() {
			return false;
		}

		@Override
		public boolean isGoogleHomeSupported() {
			return false;
		}
	};

	/**
	 * The three fields below are set in onCreate; mHiveManager is set back to null in onTerminate.
	 */
	private PbCommonPreferences mCommonPreferences;
	private PbHiveManager mHiveManager;
	private PbPlatformManager mPlatformManager;

	public HiveApplication() {
	}

	@Override
	public boolean getAutoResumeBluetoothScanning() {
		return true;
	}

	@Override
	public boolean getAutoStartBluetoothScanning() {
		return true;
	}

	@Override
	public boolean getAutoStartLocationTracking() {
		return true;
	}

	/**
	 * Subclasses choose the main activity; onCreate passes it to the platform manager before the
	 * hive manager is built.
	 */
	protected abstract Class<? extends Activity> getClassActivityMain();

	@Override
	public PbCommonPreferences getCommonPreferences() {
		return mCommonPreferences;
	}

	@Override
	public PbHiveCloudPushNotificationManager.PbHiveCloudPushNotificationManagerConfiguration getCloudPushNotificationManagerConfiguration() {
		return sCloudPushNotificationManagerConfiguration;
	}

	public boolean getDebugEnabled() {
		// Uses the platform manager directly, so this must not be called before onCreate has
		// created it.
		return mPlatformManager.getDebugEnabled();
	}

	public PbHiveManager getHiveManager() {
		return mHiveManager;
	}

	@Override
	public int getMapType() {
		return 1;
	}

	@Override
	public PbPlatformManager getPlatformManager() {
		return mPlatformManager;
	}

	@Override
	public int getRealmLogLevel() {
		return 8;
	}

	@Override
	public boolean getRealmReset() {
		return false;
	}

	@Override
	public boolean getRealmResetIfMigrationNeeded() {
		return false;
	}

	protected Thread.UncaughtExceptionHandler getUncaughtExceptionHandler() {
		return Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public int[] getSupportedDeviceModelNumbers() {
		return SUPPORTED_DEVICE_MODELS;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		PbLog.v(TAG, "+onConfigurationChanged(newConfig=" + newConfig + ")");
		super.onConfigurationChanged(newConfig);
		PbLog.v(TAG, "-onConfigurationChanged(newConfig=" + newConfig + ")");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Fabric.with(new Fabric.Builder(this).kits(new Crashlytics()).debuggable(true).build());
		// Install global handler to deal with uncaught exceptions
		Thread.setDefaultUncaughtExceptionHandler(getUncaughtExceptionHandler());
		// Preferences come first because the platform manager constructor takes them, and the
		// debug-speak check below reads them.
		mCommonPreferences = new PbCommonPreferences(this);
		mPlatformManager = new PbPlatformManager(this, mCommonPreferences);
		final Class<? extends Activity> classActivityMain = getClassActivityMain();
		mPlatformManager.setClassActivityMain(classActivityMain);
		PbLog.v(TAG, "+onCreate()");
		if (mCommonPreferences.getDebugSpeakEnabled()) {
			PbLog.s(TAG, "on Create");
		}

		final ActionFactory actionFactory = new ActionFactory(mPlatformManager);

		// This object is passed twice, as manager configuration and as action callbacks.
		// The system property bralara.server, when set, points the REST server at another address.
		final String server = System.getProperty("bralara.server");
		// The overload taking a Uri is used only when the property is present; otherwise the hive
		// manager's own default server applies.
		mHiveManager = (server != null) ? new PbHiveManager(mPlatformManager, actionFactory, this, this, Uri.parse(server)) : new PbHiveManager(mPlatformManager, actionFactory, this, this);

		PbLog.v(TAG, "-onCreate()");
	}

	@Override
	public void onLowMemory() {
		PbLog.v(TAG, "+onLowMemory()");
		super.onLowMemory();
		PbLog.v(TAG, "-onLowMemory()");
	}

	@Override
	public void onTerminate() {
		PbLog.v(TAG, "+onTerminate()");
		if (mCommonPreferences.getDebugSpeakEnabled()) {
			PbLog.s(TAG, "on Terminate");
		}
		super.onTerminate();
		// Signing out must happen while mHiveManager is still set, because signOut does nothing
		// once the field is null.
		signOut();
		mHiveManager = null;
		if (mPlatformManager != null) {
			mPlatformManager.onTerminate();
		}
		PbLog.v(TAG, "-onTerminate()");
	}

	public void setDebugEnabled(boolean value) {
		mPlatformManager.setDebugEnabled(value);
	}

	public void signOut() {
		// Asks the service to sign out only when a signed-in user is known; for example, with no
		// manager, or a manager whose last signed-in user is null, this passes false.
		signOut((mHiveManager != null) && (mHiveManager.getLastAuthenticatedAndSignedInUser() != null));
	}

	public void signOut(boolean invokeService) {
		// When the manager is missing, before onCreate or after onTerminate, the call is silently
		// skipped.
		if (mHiveManager != null) {
			mHiveManager.signOut(invokeService);
		}
	}

	@Override
	public Intent getCameraIntent(String macAddress, boolean isTakePictureImmediately) {
		// The try/finally makes sure the exit log line is written even if building the intent
		// throws.
		try {
			PbLog.v(TAG, "+getCameraIntent(macAddress=" + PbStringUtils.quote(macAddress) + ", immediate=" + isTakePictureImmediately + ")");
			// The MAC address is only logged and is not put into the intent; the boolean becomes
			// the quick-capture extra.
			return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra("android.intent.extra.quickCapture", isTakePictureImmediately);
		} finally {
			PbLog.v(TAG, "-getCameraIntent(macAddress=" + PbStringUtils.quote(macAddress) + ", immediate=" + isTakePictureImmediately + ")");
		}
	}

}
