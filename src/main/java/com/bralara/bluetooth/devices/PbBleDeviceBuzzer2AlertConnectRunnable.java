/*
 * Runs once the alert connection is up, writing the chosen alert bytes to
 * BRALARA_FINDER_CHARACTERISTIC1 under the buzzer's service with a write that expects a response.
 * It passes PbBleDeviceBuzzer2AlertDisconnectRunnable as the follow-up, so the link is dropped
 * after the write.
 */
package com.bralara.bluetooth.devices;

import com.bralara.bluetooth.gatt.GattHandler;
import com.bralara.common.bluetooth.PbGattUuids;
import com.bralara.common.logging.PbLog;

final class PbBleDeviceBuzzer2AlertConnectRunnable implements Runnable {
    /**
     * Left package-visible so the disconnect runnable can reach the device through its owner.
     */
    final PbBleDeviceBuzzer2 buzzer;
    private byte[] alertData;

    PbBleDeviceBuzzer2AlertConnectRunnable(PbBleDeviceBuzzer2 buzzer, byte[] alertLevelData) {
        this.buzzer = buzzer;
        this.alertData = alertLevelData;
    }

    @Override
    public final void run() { 
        PbLog.v(PbBleDeviceBuzzer2.LOG_TAG, buzzer.mMacAddressStringPretty + " " + buzzer.mHashtag + " requestAlertLevel: +runAfterConnect.run()");

        // The disconnect runnable is handed to the write as its follow-up, which ends the
        // connection only through that path when the write is accepted.
        if (!buzzer.mGattHandler.characteristicWrite(buzzer.getServiceUuid().getUuid(), PbGattUuids.BRALARA_FINDER_CHARACTERISTIC1.getUuid(), alertData, GattHandler.CharacteristicWriteType.DefaultWithResponse, new PbBleDeviceBuzzer2AlertDisconnectRunnable(this))) {
            // Writing characteristic was not requested for some reason;
            // Immediately disconnect
            buzzer.disconnect();
        }
        
        PbLog.v(PbBleDeviceBuzzer2.LOG_TAG, buzzer.mMacAddressStringPretty + " " + buzzer.mHashtag + " requestAlertLevel: -runAfterConnect.run()");
    }
}
