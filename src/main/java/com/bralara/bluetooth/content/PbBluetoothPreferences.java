/*
 * Typed getters and setters for BLE settings kept through PbPreferences. A debug-sound flag lives
 * in the user file; the BLE SDK version, scan duration and pause, scan mode and minimum RSSI live
 * in the app file. Each getter passes PbPreferences a default for its key.
 */
package com.bralara.bluetooth.content;

import android.content.Context;
import android.os.Build;

import com.bralara.common.content.PbPreferences;
import com.bralara.common.os.PbPlatformUtils;

public class PbBluetoothPreferences extends PbPreferences {

	public static final int DEFAULT_SCAN_DURATION_MILLIS = 3100;
	public static final int DEFAULT_SCAN_PAUSE_MILLIS = 3100;

	/**
	 * RSSI_MIN_VALUE also serves as the default that getBleScanRssiMin() passes.
	 */
	public static final int RSSI_MIN_VALUE = -120;
	public static final int RSSI_MAX_VALUE = -10;

	public PbBluetoothPreferences(Context context) {
		super(context);
	}

	public boolean getDebugScanSoundsEnabled() {
		return getBoolean("pref_file_user", "pref_user_debug_scan_sounds_enabled", false);
	}

	public void setDebugScanSoundsEnabled(boolean enabled) {
		setBoolean("pref_file_user", "pref_user_debug_scan_sounds_enabled", enabled);
	}

	/**
	 * Default for getBleSdkVersion(). It is the running platform's SDK level, except 18 for the
	 * single device name in the switch, which is matched after lowercasing.
	 */
	public static int getDeviceDefaultBleSdkVersion() {
		String deviceName = PbPlatformUtils.getDeviceName().toLowerCase();
		boolean is18 = false;
		switch (deviceName) {
			case "oneplus - a0001":
				is18 = true;
				break;
			default:
				break;
		}
		int defaultApiVersion = is18 ? 18 : Build.VERSION.SDK_INT;
		return defaultApiVersion;
	}

	public int getBleSdkVersion() {
		return getInt("pref_file_app", "pref_app_ble_sdk_version", getDeviceDefaultBleSdkVersion());
	}

	public void setBleSdkVersion(int value) {
		// Rejects levels above the running platform's: for example, 23 throws on a device at 21,
		// while 18 is stored.
		if (value > Build.VERSION.SDK_INT ) {
			throw new IllegalArgumentException("value must not be > Build.VERSION.SDK_INT");
		}

		setInt("pref_file_app", "pref_app_ble_sdk_version", value);
	}

	public int getBleScanDurationMillis() {
		return getInt("pref_file_app", "pref_app_ble_scan_duration_millis", DEFAULT_SCAN_DURATION_MILLIS);
	}

	public void setBleScanDurationMillis(int value) {
		setInt("pref_file_app", "pref_app_ble_scan_duration_millis", value);
	}

	public int getBleScanPauseMillis() {
		return getInt("pref_file_app", "pref_app_ble_scan_pause_millis", DEFAULT_SCAN_PAUSE_MILLIS);
	}

	public void setBleScanPauseMillis(int value) {
		setInt("pref_file_app", "pref_app_ble_scan_pause_millis", value);
	}

	public int getBleScanMode() {
		return getInt("pref_file_app", "pref_app_ble_sdk_21_scan_mode", 2);
	}

	public void setBleScanMode(int value) {
		setInt("pref_file_app", "pref_app_ble_sdk_21_scan_mode", value);
	}

	public int getBleScanRssiMin() {
		return getInt("pref_file_app", "pref_app_ble_scan_rssi_min", RSSI_MIN_VALUE);
	}

	public void setBleScanRssiMin(int value) {
		setInt("pref_file_app", "pref_app_ble_scan_rssi_min", value);
	}
}
