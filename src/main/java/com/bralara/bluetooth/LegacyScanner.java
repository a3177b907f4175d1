/*
 * Scans for BLE advertisements through the API 18 startLeScan/stopLeScan calls on
 * BluetoothAdapter. start() first stops any earlier scan through the base class, then registers
 * the single scanCallback and stores the platform's boolean result in scanning. stop() calls
 * stopLeScan only while that flag is set. Each advertisement that reaches scanCallback is parsed
 * into a PbBleScanRecord, given a receive time and passed to the shared callbacks as a
 * PbBleScanResult.
 */
package com.bralara.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.bralara.common.logging.PbLog;

@TargetApi(18)
class LegacyScanner extends AbstractScanner {

    // -------------------------------------------------------------------------------------------
    // Constants (private)
    // -------------------------------------------------------------------------------------------

    private static final String tag = PbLog.TAG(LegacyScanner.class);

    // -------------------------------------------------------------------------------------------
    // Variables (private, mutable state)
    // -------------------------------------------------------------------------------------------

    private final BluetoothAdapter bluetoothAdapter;
    /**
     * True only after startLeScan returned true. It stays false when startLeScan returns false or
     * throws, because super.start() has already cleared it through stop().
     */
    private boolean scanning;

    // -------------------------------------------------------------------------------------------
    // Variables (private, helpers)
    // -------------------------------------------------------------------------------------------

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public final void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] _scanRecord) {
            PbBleScanRecord pbBleScanRecord = PbBleScanRecord.parseFromBytes(_scanRecord);
            // The legacy callback carries no timestamp, so the arrival time is read here from the
            // monotonic System.nanoTime() clock.
            long timestampNanos = System.nanoTime();

            PbBleScanResult scanResult = new PbBleScanResult(bluetoothDevice, pbBleScanRecord, rssi, timestampNanos);
            callbacks.onScanResult(scanResult);
        }
    };

    // -------------------------------------------------------------------------------------------
    // Constructors (instantiation)
    // -------------------------------------------------------------------------------------------



    LegacyScanner(BluetoothAdapter bluetoothAdapter, ScanCallbacks callbacks) {
        super(callbacks);

        this.bluetoothAdapter = bluetoothAdapter;
    }

    // -------------------------------------------------------------------------------------------
    // AbstractScanner
    // -------------------------------------------------------------------------------------------


    @Override
    public final void stop() {
        if (scanning) {
            // The flag is cleared before the platform call, so a stopLeScan that throws still
            // leaves the scanner marked as stopped and a second stop() does nothing.
            scanning = false;

            // System Call
            PbLog.v(tag, "stop: +mBluetoothAdapter.stopLeScan(...)");
            try {
                bluetoothAdapter.stopLeScan(scanCallback);
            } catch (Exception e) {
                PbLog.w(tag, "stop: mBluetoothAdapter.stopLeScan(...)", e);
            }
            PbLog.v(tag, "stop: -mBluetoothAdapter.stopLeScan(...)");
        }
    }





    @Override
    public final boolean start() {
        // Unregisters scanCallback from any earlier scan and resets scanning to false before the
        // new start; the base return value is ignored.
        super.start();

        // System Call
        PbLog.v(tag, "start: +mBluetoothAdapter.startLeScan(...)");
        try {
            // If startLeScan throws, scanning keeps the false value set by stop(), so start()
            // reports failure.
            scanning = bluetoothAdapter.startLeScan(scanCallback);
        } catch (Exception e) {
            PbLog.w(tag, "start: mBluetoothAdapter.startLeScan(...)", e);
        }
        PbLog.v(tag, "start: -mBluetoothAdapter.startLeScan(...)");

        return scanning;
    }
}
