/*
 * Creates each device's GattHandler lazily on first request, then returns the cached one. Both
 * methods lock the handler map itself, so they can be called from different threads.
 */
package com.bralara.bluetooth.gatt;

import android.content.Context;
import android.os.Looper;
import android.util.LongSparseArray;

/**
 * Hands out one GattHandler per device MAC address. Every handler reports on the given looper.
 */
public class GattManager {

    private final Context mContext;
    private final Looper mLooper;
    /**
     * Entries are never removed, so close() leaves cached handlers in place.
     */
    private final LongSparseArray<GattHandler> mGattHandlers = new LongSparseArray<>();

    public GattManager(Context context, Looper looper) {
        mContext = context;
        mLooper = looper;
    }

    public GattHandler getGattHandler(long macAddress) {
        synchronized (mGattHandlers) {
            GattHandler gattHandler = mGattHandlers.get(macAddress);
            if (gattHandler == null) {
                // Creating and storing under the lock means two threads asking for the same
                // address share one handler.
                gattHandler = new GattHandler(mContext, macAddress, mLooper);
                mGattHandlers.put(macAddress, gattHandler);
            }
            return gattHandler;
        }
    }

    /**
     * Disconnects every handler. They stay usable.
     */
    public void close() {
        synchronized (mGattHandlers) {
            for (int i = 0; i < mGattHandlers.size(); i++) {
                mGattHandlers.valueAt(i).disconnect();
            }
        }
    }
}
