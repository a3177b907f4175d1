/*
 * Holds one received advertisement as fixed values: the device, its parsed record, the signal
 * strength and the receive time. PbBleScanner's scan callback reads these getters and reports a
 * device only when getScanRecord is not null.
 */
package com.bralara.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * One advertisement as a scanner received it.
 */
public final class PbBleScanResult {

    private final BluetoothDevice mDevice;
    private final PbBleScanRecord mScanRecord;
    private final int mRssi;
    private final long mTimestampNanos;

    /**
     * Stores the arguments exactly as given and checks none of them, so scanRecord may be null and
     * is passed on as null.
     */
    public PbBleScanResult(BluetoothDevice device, PbBleScanRecord scanRecord, int rssi, long timestampNanos) {
        mDevice = device;
        mScanRecord = scanRecord;
        mRssi = rssi;
        mTimestampNanos = timestampNanos;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * @return null when the advertisement could not be parsed
     */
    public PbBleScanRecord getScanRecord() {
        return mScanRecord;
    }

    public int getRssi() {
        return mRssi;
    }

    public long getTimestampNanos() {
        return mTimestampNanos;
    }
}
