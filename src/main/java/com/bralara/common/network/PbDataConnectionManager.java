/*
 * Watches the device's active network and reports whether data can flow. getConnectionState and
 * getDataConnectionInfo ask ConnectivityManager again on each call. attach adds a callback and, on
 * its first call, records the current connected state and registers a receiver for connectivity
 * broadcasts. Each broadcast reads the state again; only when connected-or-not differs from the
 * recorded value does it store the new value and call every attached callback with the current
 * network info.
 */
package com.bralara.common.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bralara.common.PbListenerManager;
import com.bralara.common.logging.PbLog;

/**
 * Reports the state of the data connection (the active network), and tells attached callbacks when it connects and
 * disconnects.
 */
@SuppressWarnings("deprecation")
public class PbDataConnectionManager {

    private static final String TAG = PbLog.TAG(PbDataConnectionManager.class);

    public enum ConnectionState {
        OK,
        Connecting,
        Disconnected
    }

    private final Context mApplicationContext;
    private final ConnectivityManager mConnectivityManager;
    private final PbListenerManager<PbDataConnectionListener.PbDataConnectionCallbacks> mCallbacks =
            new PbListenerManager<PbDataConnectionListener.PbDataConnectionCallbacks>(this);

    private boolean mIsReceiverRegistered;
    /**
     * Connected state as last recorded; read and written under this object's lock. A broadcast
     * whose state matches it calls no callbacks.
     */
    private boolean mIsConnected;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onConnectivityChanged();
        }
    };

    public PbDataConnectionManager(Context context) {
        mApplicationContext = context.getApplicationContext();
        mConnectivityManager = (ConnectivityManager) mApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public ConnectionState getConnectionState() {
        final NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return ConnectionState.OK;
        }
        // A network that is connecting gives Connecting; no active network, or one that is neither
        // connected nor connecting, gives Disconnected.
        return (info != null && info.isConnectedOrConnecting()) ? ConnectionState.Connecting : ConnectionState.Disconnected;
    }

    /**
     * The active network; when there is none, an info that speaks as "no network". Never null.
     */
    public PbDataConnectionListener.PbDataConnectionInfo getDataConnectionInfo() {
        final NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return (info == null) ? new PbDataConnectionListener.PbDataConnectionInfo(-1, "NONE")
                : new PbDataConnectionListener.PbDataConnectionInfo(info.getType(), info.getTypeName());
    }

    /**
     * The first attach starts listening to connectivity broadcasts.
     */
    public void attach(PbDataConnectionListener.PbDataConnectionCallbacks callbacks) {
        mCallbacks.attach(callbacks);
        synchronized (this) {
            if (!mIsReceiverRegistered) {
                // Recorded before registering, so a first broadcast that only repeats the current
                // state is compared with the real state and reports nothing.
                mIsConnected = (getConnectionState() == ConnectionState.OK);
                mApplicationContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                mIsReceiverRegistered = true;
            }
        }
    }

    private void onConnectivityChanged() {
        // The state is read outside the lock; only the compare-and-store is synchronized, and the
        // callbacks run after the lock is released.
        final boolean isConnected = (getConnectionState() == ConnectionState.OK);
        synchronized (this) {
            if (isConnected == mIsConnected) {
                return;
            }
            mIsConnected = isConnected;
        }
        // When no network is active, the callbacks get the info with type -1, which speaks as "no
        // network".
        final PbDataConnectionListener.PbDataConnectionInfo info = getDataConnectionInfo();
        PbLog.i(TAG, "onConnectivityChanged: isConnected=" + isConnected + ", info=" + info);
        for (PbDataConnectionListener.PbDataConnectionCallbacks callbacks : mCallbacks.beginTraversing()) {
            if (isConnected) {
                callbacks.onDataConnected(info);
            } else {
                callbacks.onDataDisconnected(info);
            }
        }
        mCallbacks.endTraversing();
    }
}
