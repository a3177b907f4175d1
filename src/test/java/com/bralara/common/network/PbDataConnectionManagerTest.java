/*
 * Checks, under Robolectric, that the connection manager reports its current state and tells
 * attached callbacks about changes that arrive as connectivity broadcasts. The test swaps the
 * shadow ConnectivityManager's active network and sends the platform's connectivity-change
 * broadcast. It then idles the main looper so the receivers run before the state and the recorded
 * callback events are checked.
 */
package com.bralara.common.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@SuppressWarnings("deprecation")
public class PbDataConnectionManagerTest {

    @Test
    public void reportsStateAndConnectDisconnectChanges() {
        final Application context = RuntimeEnvironment.getApplication();
        final ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        final PbDataConnectionManager manager = new PbDataConnectionManager(context);
        // Each callback is recorded as "kind:spoken text", so one list checks the order of the
        // callbacks and how each one describes the network.
        final List<String> events = new ArrayList<>();
        manager.attach(new PbDataConnectionListener.PbDataConnectionCallbacks() {
            @Override
            public void onDataConnected(PbDataConnectionListener.PbDataConnectionInfo info) {
                events.add("connected:" + info.toSpeech(context));
            }

            @Override
            public void onDataDisconnected(PbDataConnectionListener.PbDataConnectionInfo info) {
                events.add("disconnected:" + info.toSpeech(context));
            }
        });
        // Nothing has been changed yet, so this reads the state of Robolectric's default active
        // network.
        assertEquals(PbDataConnectionManager.ConnectionState.OK, manager.getConnectionState());

        // A null active network is the case the manager speaks of as "no network".
        shadowOf(connectivity).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The same broadcast is sent twice with the same state, and the event list below holds one
        // "disconnected", so a repeated state raises no second callback.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper; without idling, the receivers would not
        // have run by the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PbDataConnectionManager.ConnectionState.Disconnected, manager.getConnectionState());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly two events, in this order: the duplicate broadcast added nothing, and the Wi-Fi
        // network is spoken of as "Wi-Fi".
        assertEquals(Arrays.asList("disconnected:no network", "connected:Wi-Fi"), events);
    }
}
