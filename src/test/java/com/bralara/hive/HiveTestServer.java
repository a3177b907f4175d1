package com.bralara.hive;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Looper;

import com.bralara.stubs.HiveStandInServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Shared set-up of the tests that start the app: one stand-in REST server for the test JVM, with the
 * bralara.server property pointing the app at it. HiveApplication.onCreate reads the property, so
 * call {@link #start()} before the Application is created (in @BeforeClass). Also the platform's
 * permissions that the tests of permission requests need.
 */
public final class HiveTestServer {
    private static HiveStandInServer sServer;

    private HiveTestServer() {
    }

    public static synchronized HiveStandInServer start() throws IOException {
        if (sServer == null) {
            sServer = new HiveStandInServer(0).start();
        }
        // Each Robolectric sandbox (one per SDK and graphics mode) has its own copy of this class, hence its own server:
        // the property, one per JVM, is pointed at this sandbox's server each time a test class starts (a test in between, such as
        // PbLocationUtilsTest, may also clear it).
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

    /** Makes a platform permission and its group, with the label permission texts name it by, known to the package manager. */
    public static void addPermission(String permissionName, String groupName, String groupLabel) {
        final PermissionGroupInfo group = new PermissionGroupInfo();
        group.name = groupName;
        group.nonLocalizedLabel = groupLabel;
        final PermissionInfo permission = new PermissionInfo();
        permission.name = permissionName;
        permission.group = groupName;
        final ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addPermissionGroupInfo(group);
        packageManager.addPermissionInfo(permission);
    }
}
