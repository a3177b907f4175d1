/*
 * Wraps an Android application context with shared platform services: debug preferences with
 * change listeners, vibration patterns, toasts, notifications, audio and media players, and spoken
 * debug messages. The constructor checks its arguments, pushes the stored debug flag through
 * setDebugEnabled, and starts a PbPlatformReceiver. That receiver's anonymous callbacks write the
 * screenOffTime and headsetInserted fields that the rest of the manager reads. Only onResume and
 * onPause change the resumed flag, so the owner must forward those lifecycle calls for the toast
 * filters to work. The data-connection callbacks turn connection events into speech and vibration
 * when the matching debug preferences are on.
 */
package com.bralara.common.os;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.support.annotation.NonNull;

import com.bralara.common.PbListenerManager;
import com.bralara.common.R;
import com.bralara.common.content.PbCommonPreferences;
import com.bralara.common.logging.PbLog;
import com.bralara.common.media.PbMediaPlayer;
import com.bralara.common.network.PbDataConnectionListener;
import com.bralara.common.network.PbDataConnectionManager;
import com.bralara.common.notification.PbNotification;
import com.bralara.common.notification.PbNotificationService;
import com.bralara.common.util.PbStringUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.acra.util.Installation;

@SuppressWarnings("unused")
public class PbPlatformManager {

	public static interface DebugEnabledChangeListener {

		public void onDebugEnabledChanged(boolean debugEnabled);

	}

	private static final String logTag = PbLog.TAG(PbPlatformManager.class);

	private final Context applicationContext;

	private final PbListenerManager<DebugEnabledChangeListener> debugEnabledListenerManager;

	private final Vibrator vibrator;

	private AudioManager audioManager;

	private final PbPlatformReceiver platformReceiver;

	private final PbDataConnectionManager dataConnectionManager;

	private boolean resumed;

	private final PbCommonPreferences commonPreferences;

	/**
	 * Wall-clock time of the last screen-off broadcast in milliseconds, or -1 when no screen-off
	 * is pending. onScreenOn reads it and then resets it to -1.
	 */
	private long screenOffTime = -1;

	/**
	 * Only the receiver callbacks update this, so it reads false until the first headset broadcast
	 * arrives.
	 */
	private boolean headsetInserted;

	/**
	 * Vibrator patterns alternate off and on durations in milliseconds, starting with an initial
	 * delay. These all start at once with a 0 ms delay, so touch is one 10 ms pulse, trying is 75
	 * ms and success is 250 ms.
	 */
	private static long[] touchVibratePattern = new long[] { 0, 10 };
	private static long[] tryingVibratePattern = new long[] { 0, 75 };
	private static long[] successVibratePattern = new long[] { 0, 250 };
	/**
	 * Two 250 ms pulses 100 ms apart, followed by 400 ms of silence. When looped from index 0,
	 * that silence separates the repetitions.
	 */
	private static long[] errorVibratePattern = new long[] { 0, 250, 100, 250, 400 };

	private Class<? extends Activity> classActivityMain;

	public PbPlatformManager(Context applicationContext) {
		this(applicationContext, new PbCommonPreferences(applicationContext));
	}

	public PbPlatformManager(Context applicationContext, PbCommonPreferences commonPreferences) {
		super();
		// Captured so the anonymous callbacks below can reach the manager's getters.
		final PbPlatformManager manager = this;
		if (applicationContext == null)
			throw new IllegalArgumentException("applicationContext must not be null");
		if (commonPreferences == null)
			throw new IllegalArgumentException("commonPreferences must not be null");
		this.applicationContext = applicationContext;
		this.commonPreferences = commonPreferences;
		// Must exist before the next line, because setDebugEnabled traverses this listener
		// manager.
		this.debugEnabledListenerManager = new PbListenerManager<DebugEnabledChangeListener>(this);
		// Writes the stored debug value back through setDebugEnabled, so the first sync takes the
		// same preference-and-notify path as later changes.
		setDebugEnabled(getDebugEnabled());
		this.dataConnectionManager = new PbDataConnectionManager(applicationContext);
		this.vibrator = (Vibrator) this.applicationContext.getSystemService(Context.VIBRATOR_SERVICE);
		// The callbacks run for each broadcast delivered after start below. They share
		// screenOffTime and headsetInserted with the rest of the manager.
		this.platformReceiver = new PbPlatformReceiver(applicationContext,
				new PbPlatformReceiver.PbPlatformReceiverCallbacks() {

					@Override
					public void onScreenOn() {
						PbLog.d(logTag, "onScreenOn");
						String screenOffDuration = "Screen On";
						// Example: the screen goes off at 1,000,000 ms and on at 1,090,000 ms, so
						// 90,000 ms is formatted. Resetting to -1 afterwards makes a second
						// screen-on with no screen-off in between report only Screen On.
						if (screenOffTime != -1) {
							long duration = System.currentTimeMillis() - screenOffTime;
							screenOffDuration = "Screen On; Screen Was Off For "
									+ PbStringUtils.getTimeDurationString(manager.getApplicationContext(), duration,
											TimeUnit.MILLISECONDS);
							screenOffTime = -1;
						}
						if (manager.getCommonPreferences().getDebugSpeakEnabled())
							PbLog.s(logTag, screenOffDuration);
					}

					@Override
					public void onScreenOff() {
						PbLog.d(logTag, "onScreenOff");
						screenOffTime = System.currentTimeMillis();
						if (manager.getCommonPreferences().getDebugSpeakEnabled())
							PbLog.s(logTag, "Screen Off");
					}

					@Override
					public void onHeadsetInserted() {
						PbLog.d(logTag, "onHeadsetInserted");
						headsetInserted = true;
						if (manager.getCommonPreferences().getDebugSpeakEnabled())
							PbLog.s(logTag, "Headset Inserted");
					}

					@Override
					public void onHeadsetRemoved() {
						PbLog.d(logTag, "onHeadsetRemoved");
						headsetInserted = false;
						if (manager.getCommonPreferences().getDebugSpeakEnabled())
							PbLog.s(logTag, "Headset Removed");
					}

				});
		// Registers for screen and headset broadcasts. The headset-plug broadcast is sticky, so
		// registration normally delivers the current headset state right away.
		this.platformReceiver.start();
	}

	public Class<? extends Activity> getClassActivityMain() {
		return classActivityMain;
	}

	public void setClassActivityMain(Class<? extends Activity> classActivityMain) {
		this.classActivityMain = classActivityMain;
	}

	@NonNull
	public Context getApplicationContext() {
		return applicationContext;
	}

	@NonNull
	public PbCommonPreferences getCommonPreferences() {
		return commonPreferences;
	}

	/**
	 * Reads the preferences on every call, so it reflects the latest value stored in
	 * PbCommonPreferences.
	 */
	public boolean getDebugEnabled() {
		return commonPreferences.getDebugEnabled();
	}

	public void attach(DebugEnabledChangeListener listener) {
		this.debugEnabledListenerManager.attach(listener);
	}

	public void detach(DebugEnabledChangeListener listener) {
		this.debugEnabledListenerManager.detach(listener);
	}

	/**
	 * When the preference write reports false, this returns false and notifies no one. Otherwise
	 * each attached listener receives the new value between beginTraversing and endTraversing, and
	 * this returns true.
	 */
	public boolean setDebugEnabled(boolean debugEnabled) {
		if (!commonPreferences.setDebugEnabled(debugEnabled))
			return false;
		for (DebugEnabledChangeListener l : debugEnabledListenerManager.beginTraversing())
			l.onDebugEnabledChanged(debugEnabled);
		debugEnabledListenerManager.endTraversing();
		return true;
	}

	public String getString(int resId) {
		return applicationContext.getString(resId);
	}

	public String getString(int resId, Object... formatArgs) {
		return applicationContext.getString(resId, formatArgs);
	}

	public String getQuantityString(int resId, int quantity, Object... formatArgs) {
		return applicationContext.getResources().getQuantityString(resId, quantity, formatArgs);
	}

	public String getPackageName() {
		return PbPlatformUtils.getPackageName(applicationContext);
	}

	/**
	 * Builds an ordered map of app and device details, with each value quoted by PbStringUtils.
	 * The Build identity fields, the default locale and the orientation are only logged, not
	 * returned.
	 */
	public static Map<String, String> getPlatformInfo(@NonNull Context context,
			LinkedHashMap<String, String> extraPlatformEntries) {
		if (extraPlatformEntries == null)
			extraPlatformEntries = new LinkedHashMap<String, String>();
		Configuration config = context.getResources().getConfiguration();
		String packageNameString = PbStringUtils.quote(PbPlatformUtils.getPackageName(context));
		String appNameString = PbStringUtils.quote(context.getString(R.string.app_name));
		String versionNameString = PbStringUtils.quote(PbPlatformUtils.getVersionName(context, "0.0.0.1"));
		String versionCodeString = PbStringUtils.quote(Integer.toString(PbPlatformUtils.getVersionCode(context, 1)));
		String osVersionString = PbStringUtils.quote(PbPlatformUtils.getOsVersion());
		String deviceNameString = PbStringUtils.quote(PbPlatformUtils.getDeviceName());
		String localeString = PbStringUtils.quote(config.locale);
		String deviceIdString = PbStringUtils.quote(PbPlatformUtils.getDeviceId(context));
		String deviceSerialString = PbStringUtils.quote(Build.SERIAL);
		String installSerialString = PbStringUtils.quote(Installation.id(context));

		String idString = Build.ID;
		PbLog.d(logTag, "getPlatformInfo:            id=" + PbStringUtils.quote(idString));

		String displayString = Build.DISPLAY;
		PbLog.d(logTag, "getPlatformInfo:       display=" + PbStringUtils.quote(displayString));

		String productString = Build.PRODUCT;
		PbLog.d(logTag, "getPlatformInfo:       product=" + PbStringUtils.quote(productString));

		String deviceString = Build.DEVICE;
		PbLog.d(logTag, "getPlatformInfo:        device=" + PbStringUtils.quote(deviceString));

		String boardString = Build.BOARD;
		PbLog.d(logTag, "getPlatformInfo:         board=" + PbStringUtils.quote(boardString));

		String brandString = Build.BRAND;
		PbLog.d(logTag, "getPlatformInfo:         brand=" + PbStringUtils.quote(brandString));

		String hardwareString = Build.HARDWARE;
		PbLog.d(logTag, "getPlatformInfo:      hardware=" + PbStringUtils.quote(hardwareString));

		String localeDefaultString = Locale.getDefault().toString();
		PbLog.d(logTag, "getPlatformInfo: localeDefault=" + PbStringUtils.quote(localeDefaultString));

		String orientationString = PbPlatformUtils.orientationToString(context.getResources().getConfiguration().orientation);
		PbLog.d(logTag, "getPlatformInfo: orientation=" + orientationString);

		// Insertion order here fixes the line order in getPlatformInfoString.
		Map<String, String> platformEntries = new LinkedHashMap<String, String>();
		platformEntries.put("Package", packageNameString);
		platformEntries.put("Name", appNameString);
		platformEntries.put("Version", versionNameString + " (Build " + versionCodeString + ")");
		platformEntries.put("OS", osVersionString);
		platformEntries.put("Device", deviceNameString);
		platformEntries.put("Locale", localeString);
		platformEntries.put("DeviceId", deviceIdString + " (Serial " + deviceSerialString + ")");
		platformEntries.put("InstallId", installSerialString);
		// Extras come last. An extra whose key matches a built-in one, such as Version, replaces
		// that value but keeps its earlier position, because LinkedHashMap keeps order on
		// re-insertion.
		platformEntries.putAll(extraPlatformEntries);
		return platformEntries;
	}

	/**
	 * Formats the map as one line per entry, with keys right-aligned so the colons line up.
	 */
	public static String getPlatformInfoString(Context context, LinkedHashMap<String, String> extraPlatformEntries) {
		Map<String, String> map = getPlatformInfo(context, extraPlatformEntries);
		// The first pass finds the longest key. With only the built-in keys that is InstallId, at
		// 9 characters.
		int maxLength = 0;
		for (String key : map.keySet()) {
			int keyLength = key.length();
			if (keyLength > maxLength)
				maxLength = keyLength;
		}
		StringBuilder platformInfo = new StringBuilder();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			StringBuilder padding = new StringBuilder();
			// Example: with maxLength 9, key OS gets 7 spaces of padding. With the leading space,
			// the line has 8 spaces before OS: and its value.
			for (int i = 0; i < maxLength - key.length(); ++i)
				padding.append(' ');
			platformInfo.append(' ').append(padding);
			platformInfo.append(key).append(": ").append(value);
			platformInfo.append(PbStringUtils.LINEFEED);
		}
		return platformInfo.toString();
	}

	public PbDataConnectionManager getDataConnectionManager() {
		return dataConnectionManager;
	}

	public AudioManager getAudioManager() {
		// The AudioManager is obtained lazily via PbMediaPlayer.
		if (audioManager == null) {
			this.audioManager = PbMediaPlayer.getAudioManager(applicationContext);
		}
		// Cached only once non-null, so a null from PbMediaPlayer leads to another lookup on the
		// next call.
		return audioManager;
	}

	public boolean getIsHeadsetInserted() {
		return headsetInserted;
	}

	public PbMediaPlayer createMediaPlayer() {
		return new PbMediaPlayer(applicationContext);
	}

	/**
	 * Each toast overload shows its message unless onlyWhenPaused is true while resumed is set.
	 * Because resumed starts false, toasts also show before the first onResume.
	 */
	public void showToastLong(String message, boolean onlyWhenPaused) {
		if (!onlyWhenPaused || !resumed)
			PbPlatformUtils.toastLong(applicationContext, message);
	}

	public void showToastLong(String message, boolean onlyWhenPaused, int minimumChars) {
		if (!onlyWhenPaused || !resumed)
			PbPlatformUtils.toastLong(applicationContext, message, minimumChars);
	}

	public void showToastLong(int messageResId, boolean onlyWhenPaused) {
		if (!onlyWhenPaused || !resumed)
			PbPlatformUtils.toastLong(applicationContext, messageResId);
	}

	public void showToastLong(int messageResId, boolean onlyWhenPaused, int minimumChars) {
		if (!onlyWhenPaused || !resumed)
			PbPlatformUtils.toastLong(applicationContext, messageResId, minimumChars);
	}

	public void showToastShort(String message, boolean onlyWhenPaused) {
		if (!onlyWhenPaused || !resumed)
			PbPlatformUtils.toastShort(applicationContext, message);
	}

	public void showToastShort(String message, boolean onlyWhenPaused, int minimumChars) {
		if (!onlyWhenPaused || !resumed)
			PbPlatformUtils.toastShort(applicationContext, message, minimumChars);
	}

	public void showToastShort(int messageResId, boolean onlyWhenPaused) {
		if (!onlyWhenPaused || !resumed)
			PbPlatformUtils.toastShort(applicationContext, messageResId);
	}

	public void showToastShort(int messageResId, boolean onlyWhenPaused, int minimumChars) {
		if (!onlyWhenPaused || !resumed)
			PbPlatformUtils.toastShort(applicationContext, messageResId, minimumChars);
	}

	/**
	 * False for a null notification; otherwise the result of the notification's own show.
	 */
	public boolean showNotification(PbNotification notification) {
		return notification != null && notification.show(applicationContext);
	}

	/**
	 * Tests only the FLAG_ONGOING_EVENT bit, so any other flags set alongside it do not affect the
	 * result.
	 */
	public static boolean isOngoing(Notification notification) {
		return notification != null && (notification.flags & Notification.FLAG_ONGOING_EVENT) == Notification.FLAG_ONGOING_EVENT;
	}

	/**
	 * Ongoing notifications go through PbNotificationService.startForeground, and all others are
	 * posted directly with notify. Returns true for any non-null notification.
	 */
	public boolean showNotification(int notificationId, Notification notification) {
		if (notification == null)
			return false;
		if (isOngoing(notification)) {
			PbNotificationService.startForeground(applicationContext, notificationId, notification);
		} else {
			PbNotification.getNotificationManager(applicationContext).notify(notificationId, notification);
		}
		return true;
	}

	public boolean cancelNotification(PbNotification notification) {
		return notification != null && notification.cancel(applicationContext);
	}

	public void cancelNotification(int notificationId) {
		PbNotification.getNotificationManager(applicationContext).cancel(notificationId);
	}

	public void vibrateCancel() {
		vibrator.cancel();
	}

	public void vibrateTouch() {
		vibrateTouch(false);
	}

	/**
	 * cancelFirst stops any running pattern, such as a looping error pattern, before this one
	 * starts.
	 */
	public void vibrateTouch(boolean cancelFirst) {
		if (cancelFirst)
			vibrateCancel();
		vibrator.vibrate(touchVibratePattern, -1);
	}

	public void vibrateTrying() {
		vibrateTrying(false);
	}

	public void vibrateTrying(boolean cancelFirst) {
		if (cancelFirst)
			vibrateCancel();
		vibrator.vibrate(tryingVibratePattern, -1);
	}

	public void vibrateSuccess() {
		vibrateSuccess(false);
	}

	public void vibrateSuccess(boolean cancelFirst) {
		if (cancelFirst)
			vibrateCancel();
		vibrator.vibrate(successVibratePattern, -1);
	}

	public void vibrateError(boolean loop) {
		vibrateError(loop, false);
	}

	public void vibrateError(boolean loop, boolean cancelFirst) {
		if (cancelFirst)
			vibrateCancel();
		// Repeat index 0 loops the error pattern from its start until vibrateCancel is called; -1
		// plays it once.
		vibrator.vibrate(errorVibratePattern, loop ? 0 : -1);
	}

	/**
	 * The showToast methods read resumed, so callers forward their activity lifecycle here and in
	 * onPause.
	 */
	public void onResume() {
		resumed = true;
	}

	public void onPause() {
		resumed = false;
	}

	/**
	 * Stops the shared PbTextToSpeech used by debugSpeak and debugSpeakReachability.
	 */
	public void onTerminate() {
		PbTextToSpeech.stop();
	}

	/**
	 * dataConnectionInfo is dereferenced, so unlike in onDisconnected it must not be null. Speech
	 * depends on the reachability speech preference and vibration on the debug flag, so either can
	 * happen without the other.
	 */
	public void onConnecting(PbDataConnectionListener.PbDataConnectionInfo dataConnectionInfo) {
		debugSpeakReachability("Connecting over " + dataConnectionInfo.toSpeech(applicationContext));
		if (getDebugEnabled())
			vibrateTrying();
	}

	public void onReconnecting(PbDataConnectionListener.PbDataConnectionInfo dataConnectionInfo) {
		debugSpeakReachability("Ree-connecting over " + dataConnectionInfo.toSpeech(applicationContext));
		if (getDebugEnabled())
			vibrateTrying();
	}

	public void onConnected(PbDataConnectionListener.PbDataConnectionInfo dataConnectionInfo) {
		debugSpeakReachability("Connected over " + dataConnectionInfo.toSpeech(applicationContext));
		if (getDebugEnabled())
			vibrateSuccess();
	}

	/**
	 * Builds the spoken reason from whichever parts are present. Example: info plus the message
	 * timeout gives Disconnected from the info's speech text, then due to timeout. With both null
	 * or empty nothing is spoken, but the error pattern still plays once when debug is enabled.
	 */
	public void onDisconnected(PbDataConnectionListener.PbDataConnectionInfo dataConnectionInfo, String message) {
		String disconnectedOverRadioAndOrWifi = "";
		if (dataConnectionInfo != null)
			disconnectedOverRadioAndOrWifi = "from " + dataConnectionInfo.toSpeech(applicationContext);
		if (!PbStringUtils.isNullOrEmpty(message))
			disconnectedOverRadioAndOrWifi += " due to " + message;
		if (!PbStringUtils.isNullOrEmpty(disconnectedOverRadioAndOrWifi))
			debugSpeakReachability("Disconnected " + disconnectedOverRadioAndOrWifi);
		if (getDebugEnabled())
			vibrateError(false);
	}

	/**
	 * Gated by the general debug speak preference; debugSpeakReachability is gated by its own
	 * separate preference.
	 */
	public void debugSpeak(String text) {
		if (commonPreferences.getDebugSpeakEnabled())
			PbTextToSpeech.speak(text, false);
	}

	public void debugSpeakReachability(String text) {
		if (commonPreferences.getDebugSpeakReachabilityEnabled())
			PbTextToSpeech.speak(text, false);
	}
}
