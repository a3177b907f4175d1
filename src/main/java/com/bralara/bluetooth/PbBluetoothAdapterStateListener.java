/*
 * Turns the platform's adapter state broadcast into simple enabled or disabled calls on the
 * attached callbacks. The receiver is registered when the first callback attaches and unregistered
 * when the last one detaches, so attach and detach calls must pair up; PbBleScanner attaches its
 * callbacks in start() and detaches them in stop().
 */
package com.bralara.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.bralara.common.PbListenerManager;

/**
 * Tells its callbacks when the Bluetooth adapter turns on or off. It listens to the adapter's
 * state broadcast only while a callback is attached.
 */
public class PbBluetoothAdapterStateListener {

    public interface PbBluetoothAdapterStateCallbacks {
        void onBluetoothAdapterEnabledChanged(boolean isEnabled);
    }

    private final Context mContext;
    private final PbListenerManager<PbBluetoothAdapterStateCallbacks> mListenerManager;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // Transitional states such as turning on or turning off are skipped, and so is a
            // broadcast without the extra, which reads as ERROR, so callbacks only hear settled
            // states.
            if (state != BluetoothAdapter.STATE_ON && state != BluetoothAdapter.STATE_OFF) {
                return;
            }
            // Every attached callback hears the change; unlike GattHandler's listener chain, a
            // callback here cannot stop the loop.
            for (PbBluetoothAdapterStateCallbacks callbacks : mListenerManager.beginTraversing()) {
                callbacks.onBluetoothAdapterEnabledChanged(state == BluetoothAdapter.STATE_ON);
            }
            mListenerManager.endTraversing();
        }
    };

    public PbBluetoothAdapterStateListener(Context context) {
        mContext = context;
        mListenerManager = new PbListenerManager<>(this);
    }

    public void attach(PbBluetoothAdapterStateCallbacks callbacks) {
        // A successful attach that leaves exactly one callback means this is the first one, so the
        // receiver is registered only once however many callbacks follow.
        if (mListenerManager.attach(callbacks) && mListenerManager.size() == 1) {
            final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // From API 33 a runtime receiver must declare whether it is exported; system
            // broadcasts such as this one still reach a receiver that is not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mReceiver, filter);
            }
        }
    }

    public void detach(PbBluetoothAdapterStateCallbacks callbacks) {
        // Unregisters only when this detach actually removed a callback and none remain, which
        // keeps registration and unregistration paired.
        if (mListenerManager.detach(callbacks) && mListenerManager.size() == 0) {
            mContext.unregisterReceiver(mReceiver);
        }
    }
}
