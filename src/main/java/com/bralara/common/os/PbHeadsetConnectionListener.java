/*
 * Exposes one headset-connected query on top of PbPlatformReceiver. The callbacks it registers all
 * do nothing, so a caller learns of a change only by polling isHeadsetConnected.
 */
package com.bralara.common.os;

import android.content.Context;

/**
 * Tracks whether a wired headset is plugged in, through {@link PbPlatformReceiver}'s headset broadcast.
 */
public class PbHeadsetConnectionListener extends PbPlatformReceiver {

    public PbHeadsetConnectionListener(Context context) {
        super(context, new PbPlatformReceiverCallbacks() {
            @Override
            public void onScreenOn() {
            }

            @Override
            public void onScreenOff() {
            }

            @Override
            public void onHeadsetInserted() {
            }

            @Override
            public void onHeadsetRemoved() {
            }
        });
    }

    /**
     * Reads the inserted flag that the superclass keeps; nothing in this class updates it.
     */
    public boolean isHeadsetConnected() {
        return getIsHeadsetInserted();
    }
}
