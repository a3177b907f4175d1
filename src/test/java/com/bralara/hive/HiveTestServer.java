package com.bralara.hive;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bralara.stubs.HiveStandInServer;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Shared set-up of the tests that start the app: one stand-in REST server for the test JVM, with the
 * bralara.server property pointing the app at it. HiveApplication.onCreate reads the property, so
 * call {@link #start()} before the Application is created (in @BeforeClass).
 */
public final class HiveTestServer {
    private static HiveStandInServer sServer;

    private HiveTestServer() {
    }

    public static synchronized HiveStandInServer start() throws IOException {
        if (sServer == null) {
            sServer = new HiveStandInServer(0).start();
        }
        // Set on every start: another test may have pointed the property elsewhere or cleared it.
        System.setProperty("bralara.server", sServer.getBaseUrl());
        return sServer;
    }

    /** Runs the main looper, where the app's HTTP answers arrive, until the condition holds (at most 10 s). */
    public static void await(Callable<Boolean> condition) throws Exception {
        final long timeEndMillis = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > timeEndMillis) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
