/*
 * Runs as the follow-up of the alert characteristic write and disconnects the buzzer, reached
 * through the connect runnable that created it, which ends the connect, write and disconnect
 * cycle.
 */
package com.bralara.bluetooth.devices;

import com.bralara.common.logging.PbLog;

final class PbBleDeviceBuzzer2AlertDisconnectRunnable implements Runnable {
    private PbBleDeviceBuzzer2AlertConnectRunnable owner;

    PbBleDeviceBuzzer2AlertDisconnectRunnable(PbBleDeviceBuzzer2AlertConnectRunnable owner ) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        PbLog.v(PbBleDeviceBuzzer2.LOG_TAG, owner.buzzer.mMacAddressStringPretty + " " + owner.buzzer.mHashtag + " requestAlertLevel: +runAfterSuccess.run()");
        owner.buzzer.disconnect();
        PbLog.v(PbBleDeviceBuzzer2.LOG_TAG,  owner.buzzer.mMacAddressStringPretty + " " + owner.buzzer.mHashtag + " requestAlertLevel: -runAfterSuccess.run()");
    }
}
