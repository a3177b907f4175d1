/*
 * Checks that PbLocationClient refuses to start while the location permissions are missing, then
 * starts once they are granted. It passes a simulated GPS fix both to the listener and to
 * getLastKnownLocation. The listener is a method reference that appends to the received list. The
 * main looper is drained after the fix is simulated, so any posted delivery has run before the
 * asserts.
 */
package com.bralara.common.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PbLocationClientTest {

    @Test
    public void startedAtLevelReportsPlatformLocationOnceGranted() {
        Application app = RuntimeEnvironment.getApplication();
        PbLocationClient client = new PbLocationClient(app);
        List<Location> received = new ArrayList<>();

        // Ungranted permissions block the start and are returned.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                client.startLocationUpdates(PbLocationClient.LocationLevel.HighAccuracy, received::add));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A null return means the start went ahead, with no permission left to ask for.
        assertNull(client.startLocationUpdates(PbLocationClient.LocationLevel.HighAccuracy, received::add));
        // The fix gets a time of 1000 ms, and then GPS as its provider in place of the one
        // newLocation assigns.
        Location fix = PbLocationUtils.newLocation(47.6220926, -122.1809301, 1000L);
        fix.setProvider(LocationManager.GPS_PROVIDER);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        // A delta of 0 means the coordinates must arrive exactly, without rounding.
        assertEquals(47.6220926, received.get(0).getLatitude(), 0d);
        assertEquals(-122.1809301, received.get(0).getLongitude(), 0d);
        // assertSame rather than assertEquals: the client keeps the very object it passed to the
        // listener as its last known location.
        assertSame(received.get(0), client.getLastKnownLocation());
    }
}
