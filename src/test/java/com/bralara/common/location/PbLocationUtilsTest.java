/*
 * Tests how PbLocationUtils builds Location objects, formats coordinates in decimal and in
 * degrees, minutes and seconds, and requests a driving ETA from a locally started server. The eta
 * helper turns the asynchronous callback into a return value by polling a one-element array while
 * draining the main looper.
 */
package com.bralara.common.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.bralara.stubs.HiveStandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PbLocationUtilsTest {

    @Test
    public void newLocationAndLatLongStrings() {
        Location l = PbLocationUtils.newLocation("47.6220926", "-122.1809301", "1000");
        assertEquals(PbLocationUtils.DEFAULT_PROVIDER, l.getProvider());
        assertEquals(1000L, l.getTime());
        // The two-argument overload leaves the time at 0.
        assertEquals(0L, PbLocationUtils.newLocation(1d, 2d).getTime());

        // The decimal form keeps five fractional digits: 47.6220926 becomes 47.62209, and
        // -122.1809301 becomes -122.18093.
        assertEquals("47.62209,-122.18093", PbLocationUtils.toLatLongString(l));
        // The conversion works like this: 0.6220926 degrees times 60 is 37.3256 minutes, and
        // 0.3256 times 60 is 19.53 seconds, giving 47°37'19.53"N. Likewise 0.1809301 times 60 is
        // 10.8558 minutes, and 0.8558 times 60 is 51.35 seconds. The minus sign becomes W.
        assertEquals("47\u00b037'19.53\"N,122\u00b010'51.35\"W", PbLocationUtils.toLatLongString(l, true));
        // A negative latitude maps to S and a positive longitude to E. Since 0.5 and 0.25 degrees
        // are exactly 30 and 15 minutes, the seconds show as 0.00.
        assertEquals("33\u00b030'0.00\"S,151\u00b015'0.00\"E", PbLocationUtils.toLatLongString(-33.5, 151.25, true));
        // The cast selects the Location overload; a null location gives null rather than an
        // exception.
        assertNull(PbLocationUtils.toLatLongString((Location) null));
    }

    @Test
    public void drivingDirectionsEtaFromServer() throws Exception {
        // Starts the server and points the server system property at its base URL. The finally
        // block clears the property and stops the server, so later tests do not see either.
        HiveStandInServer server = new HiveStandInServer(0).start();
        System.setProperty("bralara.server", server.getBaseUrl());
        try {
            Object[] ok = eta("47.6220926,-122.1809301", "47.6062,-122.3321");
            PbLocationUtils.DrivingDirectionsInfo info = (PbLocationUtils.DrivingDirectionsInfo) ok[0];
            assertEquals("47.6220926,-122.1809301", info.mAddressOrigin);
            // The route between the two coordinate pairs must exceed 10000 metres, its distance
            // text must be in km, and its duration must be positive.
            assertTrue(info.mDistanceMeters > 10000 && info.mDistanceText.endsWith(" km") && info.mDurationSeconds > 0);
            // An element the server cannot route ends in onFailure.
            assertEquals(Boolean.FALSE, eta("here", "there")[0]);
        } finally {
            System.clearProperty("bralara.server");
            server.stop();
        }
    }

    /** Runs the request; the answer: the DrivingDirectionsInfo, or FALSE for onFailure. */
    private static Object[] eta(String from, String to) throws InterruptedException {
        Object[] result = new Object[1];
        PbLocationUtils.getDrivingDirectionsETA(from, to, true, new PbLocationUtils.DrivingDirectionsETACallback() {
            @Override public void onFailure() { result[0] = Boolean.FALSE; }
            @Override public void onSuccess(PbLocationUtils.DrivingDirectionsInfo info) { result[0] = info; }
        });
        // Polls for at most 500 times 10 ms, about 5 seconds, draining the main looper each time
        // so a callback posted there can run. A null entry after that means neither callback
        // fired.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }
}
