/*
 * Supplies the application context, the debug flag, the SDK version and the BLE scan settings that
 * PbBluetoothManager reads through its own forwarding methods.
 */
package com.bralara.bluetooth;

import android.content.Context;

/**
 * The callback methods used by the {@link PbBluetoothManager}.
 * 
 */
public interface PbBluetoothManagerCallbacks {
	public Context getApplicationContext();

	public boolean getDebugScanSoundsEnabled();

	public int getBleSdkVersion();
	
	public int getBleScanDurationMillis();
	public int getBleScanPauseMillis();
	public int getBleScanMode();
	public int getBleScanRssiMin();
}
