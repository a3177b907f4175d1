package com.bralara.bluetooth;

/**
 * The callback methods used by the scan options dialog fragment.
 */
public interface ScanningOptionsDialogFragmentCallbacks {
	/**
	 * Every argument except rssiMin is -1 when its option was hidden or left unspecified.
	 */
	public void onScanOptions(int scanDurationMillis, int scanPauseMillis, int sdkVersion, int scanMode, int rssiMin);
}
