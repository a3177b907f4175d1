/*
 * Receives each BLE scan result after a scanner implementation has converted it.
 */
package com.bralara.bluetooth;

interface ScanCallbacks {

	void onScanResult(PbBleScanResult scanResult);
}
