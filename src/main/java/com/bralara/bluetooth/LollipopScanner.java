/*
 * Scans for BLE advertisements through the API 21 BluetoothLeScanner, using a configured scan
 * mode. start() stops any earlier scan, fetches the adapter's LE scanner, builds ScanSettings and
 * starts an unfiltered scan. The fetched scanner is kept in leScanner, and a non-null value there
 * is what tells stop() there is a scan to end. Single and batched results are both turned into
 * PbBleScanResult objects that carry the platform timestamp and are forwarded to the shared
 * callbacks; scan failures are only logged.
 */
package com.bralara.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.bralara.common.bluetooth.PbBluetoothUtils;
import com.bralara.common.logging.PbLog;

import java.util.List;

@TargetApi(21)
class LollipopScanner extends AbstractScanner {

	// -------------------------------------------------------------------------------------------
	// Constants (private)
	// -------------------------------------------------------------------------------------------
	private static final String tag = PbLog.TAG(LollipopScanner.class);

	// -------------------------------------------------------------------------------------------
	// Variables (private, final)
	// -------------------------------------------------------------------------------------------
	private final int scanMode;
	private final BluetoothAdapter bluetoothAdapter;
	/**
	 * Set by each start() and cleared by stop(). It stays set even when startScan throws, so a
	 * later stop() still calls stopScan on it.
	 */
	private BluetoothLeScanner leScanner;

	// -------------------------------------------------------------------------------------------
	// Variables (private, helpers)
	// -------------------------------------------------------------------------------------------
	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public final void onScanResult(int callbackType, ScanResult result) {
			BluetoothDevice bluetoothDevice = result.getDevice();
			ScanRecord scanRecord = result.getScanRecord();
			// A result may come without a scan record, and then null is passed on instead of being
			// parsed.
			PbBleScanRecord pbBleScanRecord = scanRecord != null ? PbBleScanRecord.parseFromBytes(scanRecord.getBytes()) : null;
			int rssi = result.getRssi();
			// Uses the timestamp the platform attached to the result, not the time it was
			// delivered here.
			long timestampNanos = result.getTimestampNanos();

			PbBleScanResult scanResult = new PbBleScanResult(bluetoothDevice, pbBleScanRecord, rssi, timestampNanos);
			callbacks.onScanResult(scanResult);
		}

		@Override
		public final void onBatchScanResults(List<ScanResult> results) {
			for (ScanResult scanResult : results) {
				// Each batched result goes through the single-result path and is tagged as
				// CALLBACK_TYPE_ALL_MATCHES.
				onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult);
			}
		}

		@Override
		public final void onScanFailed(int errorCode) {
			// Nothing reaches callbacks on failure, and leScanner stays set until stop().
			PbLog.e(tag, "onScanFailed(errorCode=" + PbBluetoothUtils.scanCallbackErrorToString(errorCode) + ")");
		}
	};

    // -------------------------------------------------------------------------------------------
    // Constructors (instantiation)
    // -------------------------------------------------------------------------------------------



	LollipopScanner(BluetoothAdapter bluetoothAdapter, int scanMode, ScanCallbacks callbacks) {
		super(callbacks);

		this.bluetoothAdapter = bluetoothAdapter;
		this.scanMode = scanMode;
	}

	// -------------------------------------------------------------------------------------------
	// AbstractScanner
	// -------------------------------------------------------------------------------------------


	@Override
	public final void stop() {
		if (leScanner != null) {
			// System Call
			PbLog.v(tag, "stop: +mBluetoothLeScanner.stopScan(...)");
			try {
				leScanner.stopScan(scanCallback);
			} catch (Exception e) {
				PbLog.w(tag, "stop: mBluetoothLeScanner.stopScan(...)", e);
			}
			PbLog.v(tag, "stop: -mBluetoothLeScanner.stopScan(...)");

			// Cleared even when stopScan threw, so repeated stop() calls do nothing.
			leScanner = null;
		}
	}

	@Override
	public final boolean start() {
		super.start();

		boolean success = false;

		// Fetched again on every start. When this is null, no scan is started and start() returns
		// false.
		leScanner = bluetoothAdapter.getBluetoothLeScanner();

		if (leScanner != null) {
			ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();

			PbLog.v(tag, "start: mScanMode=" + PbBleScanner.scanModeToString(scanMode, false));

			// -1 leaves the platform's default scan mode in place
			if (scanMode != -1) {
				scanSettingsBuilder.setScanMode(scanMode);
			}

			ScanSettings scanSettings = scanSettingsBuilder.build();

			// System Call
			PbLog.v(tag, "start: +mBluetoothLeScanner.startScan(...)");
			try {
				//noinspection MissingPermission
				leScanner.startScan(null, scanSettings, scanCallback);
				success = true;
			} catch (Exception e) {
				PbLog.w(tag, "start: mBluetoothLeScanner.startScan(...)", e);
			}
			PbLog.v(tag, "start: -mBluetoothLeScanner.startScan(...)");
		}

		return success;
	}
}
