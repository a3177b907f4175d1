package com.bralara.hive;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.bralara.common.notification.PbNotificationService;
import com.bralara.hive.data.RealmDeviceModel;
import com.bralara.hive.data.RealmUserModel;
import com.bralara.stubs.HiveStandInServer;

import io.realm.Realm;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.function.Function;

/**
 * Shared set-up of the tests of the app as Android starts it, against the stand-in server. The server lives as long as
 * the test JVM, so each test has a user and a tag of its own, named after the test class.
 */
public abstract class HiveUserTestBase {
    private static int sCount;
    protected static HiveStandInServer sServer;

    protected final Application mApplication = RuntimeEnvironment.getApplication();
    private final String mEmailPrefix;
    private final String mMacFormat;
    protected PbHiveManager mHiveManager;
    protected String mEmail;
    protected String mMac;

    /** Each test's user is emailPrefix + a number + "@example.com", its tag's MAC address the macFormat of that number. */
    protected HiveUserTestBase(String emailPrefix, String macFormat) {
        mEmailPrefix = emailPrefix;
        mMacFormat = macFormat;
    }

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = HiveTestServer.start();
    }

    @Before
    public void nameTheUserAndTag() {
        mHiveManager = ((HiveApplication) mApplication).getHiveManager();
        mEmail = mEmailPrefix + (++sCount) + "@example.com";
        mMac = String.format(mMacFormat, sCount);
    }

    protected <T> T inRealm(Function<Realm, T> read) {
        final Realm realm = mHiveManager.getNewRealmInstance();
        try {
            return read.apply(realm);
        } finally {
            realm.close();
        }
    }

    protected RealmUserModel user(Realm realm) {
        return mHiveManager.getLastAuthenticatedAndSignedInUser(realm);
    }

    protected RealmDeviceModel device(Realm realm) {
        return mHiveManager.getDeviceManager().getDeviceModel(realm, mMac, null);
    }

    /** Grants the permissions scanning starts with (and location tracking with it), and these others; turns the adapter on. */
    protected void enableScanning(String... otherPermissions) {
        shadowOf(mApplication).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(mApplication).grantPermissions(otherPermissions);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Callbacks the test does not listen to. */
    private static <T> T ignoring(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> null));
    }

    /** Signs the user in with the code the server "emailed", then waits for the push topic sent and the condition. */
    protected void signInAndWaitFor(Callable<Boolean> condition) throws Exception {
        final PbHiveAuthManager auth = mHiveManager.getAuthManager();
        auth.requestUserVerificationCode(mEmail, ignoring(PbHiveAuthManager.RequestUserVerificationCodeCallbacks.class));
        HiveTestServer.await(() -> sServer.codeFor(mEmail) != null);
        auth.requestVerifyUserVerificationCode(mEmail, sServer.codeFor(mEmail), ignoring(PbHiveAuthManager.RequestVerifyUserVerificationCodeCallbacks.class));
        HiveTestServer.await(() -> sServer.user(mEmail).has("gcm_to") && condition.call());
    }

    /** A network location fix, as the platform location manager hands it on. */
    protected void setLocation(double latitude, double longitude) {
        final Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) mApplication.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    protected Notification notification(int id) {
        return shadowOf((NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The text of the ongoing scanning notification, as the foreground service last showed it. */
    protected String ongoingText() {
        Intent service = null;
        for (Intent next; (next = shadowOf(mApplication).getNextStartedService()) != null; ) {
            service = next;
        }
        Robolectric.buildService(PbNotificationService.class, service).create().startCommand(0, 1);
        return shadowOf(notification(PbHiveBluetoothManager.Notifications.ONGOING)).getContentText().toString();
    }
}
