/*
 * Drives a signed-in user's tag through the app's background jobs under Robolectric. Each test
 * starts with one device already on the server and synced into Realm. It then feeds in a push
 * intent, an advertisement from StandInBleTag, a location or an adapter broadcast, and advances
 * the main looper's clock so timers fire. Results are read back from the tag's recorded alert
 * writes, the media players the app created, notifications keyed by ActionFactory request codes,
 * the Realm device record and the scan batches the server received. The helpers rely on mTag, mMac
 * and the signed-in user, so setUp must have run first.
 */
package com.bralara.hive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.bralara.actions.ActionFactory;
import com.bralara.actions.sound.SoundAlarmAction;
import com.bralara.bluetooth.devices.PbBleDevice;
import com.bralara.common.bluetooth.PbBluetoothUtils;
import com.bralara.stubs.StandInBleTag;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What a signed-in user's tag does, with the app as Android starts it, the stand-in server, the
 * stand-in tag and locations set on the platform location manager: cloud pushes, button and
 * left-behind actions, location tracking with scan-data upload, and the Bluetooth adapter going
 * off and on.
 */
@RunWith(RobolectricTestRunner.class)
public class PbHiveTagJobsTest extends HiveUserTestBase {
    /**
     * Every MediaPlayer the app creates in a test, added by the create listener set in setUp.
     * ringing() scans this list, so a player is found even if the app no longer holds a reference
     * to it.
     */
    private final List<MediaPlayer> mPlayers = new ArrayList<>();
    private StandInBleTag mTag;

    public PbHiveTagJobsTest() {
        // The MAC pattern ends in a %02X slot, which String.format fills with two uppercase hex
        // digits; for example, 10 gives 0E:0E:11:22:33:0A.
        super("tags", "0E:0E:11:22:33:%02X");
    }

    /** Signs in a user who owns a Finder, with every permission the jobs need and the adapter on. */
    @Before
    public void setUp() throws Exception {
        // READ_EXTERNAL_STORAGE is passed on top of the scanning setup; the sound tests also use
        // the media store and the external storage state set just below.
        enableScanning(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Every media source reports a 60000 ms duration and a 0 ms preparation delay. A player
        // the app prepares and starts therefore reaches STARTED at once and stays there for a
        // minute of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
        // External storage reports as mounted, so any storage-state check the media code makes
        // passes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(PhoneMediaStore.class, "media");
        // The Finder tag with this test's MAC. Tests drive its advertising and read back the GATT
        // alert writes it received.
        mTag = StandInBleTag.finder(mApplication, mMac);
        // The device is registered on the server under the user's email with the name Keys before
        // sign-in, so the sign-in sync brings it into Realm.
        sServer.addDevice(mEmail, mMac, 5, "Keys");
        // Blocks until the synced device record exists, so every test can rely on device(realm)
        // being non-null.
        signInAndWaitFor(() -> inRealm(realm -> device(realm) != null));
    }

    /** The phone's media store: keeps the sounds the app adds (its alarm jingle) and lists them by title. */
    public static class PhoneMediaStore extends ContentProvider {
        /**
         * Inserted titles in insertion order. A title's row id is its 1-based index, so the first
         * insert gets id 1.
         */
        private final List<String> mTitles = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            final MatrixCursor cursor = new MatrixCursor(projection);
            for (int id = 1; id <= mTitles.size(); id++) {
                final Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    // Each projected column is filled by its name: _id gets the row id, a
                    // double-quoted literal column gets the literal without its quotes (as SQL
                    // returns a constant), and any other column gets the title. For example,
                    // projection {_id, title, "x"} over titles [Jingle] gives the row {1, Jingle,
                    // x}.
                    row[i] = projection[i].equals("_id") ? (Object) id : projection[i].startsWith("\"") ? projection[i].replace("\"", "") : mTitles.get(id - 1);
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only the "title" value is kept; any other values are dropped, and a missing title is
            // stored as null.
            mTitles.add(values.getAsString("title"));
            // The id appended to the URI is the new list size, which is the same id query gives
            // this title's row.
            return ContentUris.withAppendedId(uri, mTitles.size());
        }

        /**
         * Returning true tells the framework the provider loaded.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        /**
         * Nothing is ever removed or changed, so row ids stay stable for the whole test.
         */
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    /** A push on the user's topic, as Firebase hands it to the app's messaging service. */
    private void push(String... data) {
        // The push is addressed to the user's cloud topic as stored in Realm. The assertion first
        // checks that the app subscribed to it, comparing after removing any /topics/ prefix.
        final String topic = inRealm(realm -> user(realm).getCloudUserIdTopic());
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains(topic.replace("/topics/", "")));
        final Intent intent = new Intent().putExtra("from", topic);
        // data is read as key, value pairs: push("action", "buzz", "tag", "keys") sets action=buzz
        // and tag=keys. An odd count throws on the last key.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        // Creates the messaging service with the intent, delivers it through onStartCommand with
        // startId 1, then runs what it posted to the main looper without advancing time.
        Robolectric.buildService(PbHiveCloudPushNotificationManager.PbHiveCloudPushNotificationService.class, intent).create().startCommand(0, 1);
        idleFor(0);
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock by millis and runs every task due by then; 0 runs only
        // the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the scanner's worker thread and the main looper run until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 400 times. Each step advances the looper 250 ms and sleeps 5 ms of real time
        // so the worker thread can run, giving at most 100 s of looper time. The final assertion
        // fails if the condition still does not hold.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            idleFor(250);
            Thread.sleep(5);
        }
        assertTrue(condition.call());
    }

    private void seeTag() throws Exception {
        // false sends a plain advertisement; the button test calls advertise(true) after the tag
        // is seen to press its button.
        mTag.advertise(false);
        // Returns once the device manager has recorded a scan of mMac.
        waitFor(() -> mHiveManager.getDeviceManager().getScannedDevice(mMac) != null);
    }

    private boolean ringing() {
        for (MediaPlayer player : mPlayers) {
            // A player counts only while it is in STARTED; a stopped, paused or released player
            // does not.
            if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
                return true;
            }
        }
        return false;
    }

    private Notification actionNotification(String mac, int triggerType) {
        // Notifications are found by ActionFactory's request code for a device id and trigger
        // type. A null mac means device id 0, as for the find-my-phone push. The tests use trigger
        // 1 for the button, 3 for left behind, 7 for found and 8 for find my phone.
        final long deviceId = (mac == null) ? 0 : PbBluetoothUtils.macAddressStringToLong(mac);
        return notification(ActionFactory.getRequestCode(deviceId, triggerType));
    }

    @Test
    public void buzzPushBeepsTheTagWithThatVoiceTagOverGatt_notAnother() {
        // The device's voice tag is Keys while the pushes below name "wallet" and then "keys". So
        // "keys" has to match despite the case difference, and "wallet" must not.
        inRealm(realm -> device(realm).setDeviceTag(realm, "Keys"));
        push("action", "buzz", "source", "Amazon", "tag", "wallet", "mac_address", mMac);
        // The wallet push names a voice tag this device lacks, so the tag receives no write.
        assertTrue(mTag.getAlertWrites().isEmpty());
        push("action", "buzz", "source", "Amazon", "tag", "keys", "mac_address", mMac);
        assertEquals(1, mTag.getAlertWrites().size());
        // Exactly one alert write reached the tag, with these two bytes.
        assertArrayEquals(new byte[] { (byte) 0x80, 0x01 }, mTag.getAlertWrites().get(0));
        // The connection is not left open after the write.
        assertFalse(mTag.isConnected());
    }

    @Test
    public void foundPushRaisesLostTagFoundWithItsNotification() {
        // A found push carrying coordinates and a location time; it must post the trigger-7
        // notification for this tag.
        push("action", "found", "tag", "found", "mac_address", mMac, "latitude", "48.85", "longitude", "2.35", "location_time", "1700000000000");
        assertNotNull(actionNotification(mMac, 7));
        // The push's latitude is stored as the device's last found location, compared within 1e-9.
        assertEquals(48.85, inRealm(realm -> device(realm).getLastLocationFound().getLatitude()), 1e-9);
    }

    @Test
    public void findMyPhonePushRingsThePhone() {
        // There is no action key here; the "phone" tag alone rings the phone, and the notification
        // is not tied to any device.
        push("source", "Amazon", "tag", "phone");
        assertTrue(ringing());
        assertNotNull(actionNotification(null, 8));
    }

    @Test
    public void buttonPressRingsWithANotificationWhoseDismissStopsIt() throws Exception {
        seeTag();
        // After the tag is seen, advertise(true) presses its button. Ringing starts
        // asynchronously, so it is polled.
        mTag.advertise(true);
        waitFor(this::ringing);
        final Notification notification = actionNotification(mMac, 1);
        // The first action on the button notification is the dismiss. Sending its PendingIntent
        // and running the looper must leave no player started.
        notification.actions[0].actionIntent.send();
        idleFor(0);
        assertFalse(ringing());
    }

    @Test
    public void leftBehindTagFiresItsAction() throws Exception {
        final ActionFactory actionFactory = mHiveManager.getActionManager().getActionFactory();
        // A sound alarm is assigned to trigger type 3 for this tag before the tag is seen.
        actionFactory.setAction(PbBluetoothUtils.macAddressStringToLong(mMac), 3, new SoundAlarmAction(((HiveApplication) mApplication).getPlatformManager()), true);
        seeTag();
        // With no further advertising, advancing 10 s past the device's scan timeout makes the tag
        // count as left behind, which fires trigger 3.
        idleFor(PbBleDevice.DEVICE_SCAN_TIMEOUT_MILLIS + 10_000);
        assertTrue(ringing());
        assertNotNull(actionNotification(mMac, 3));
    }

    @Test
    public void recordsTheLocationOfEachTagSeenAndUploadsTheScanDataEveryMinute() throws Exception {
        seeTag();
        // A location arriving after the tag is seen is stored as that tag's last scanned location.
        setLocation(51.5, -0.12);
        idleFor(0);
        assertEquals(51.5, inRealm(realm -> device(realm).getLastLocationScanned().getLatitude()), 1e-9);

        // A minute of looper time lets the upload run. The server receives batches keyed by MAC,
        // each holding an array of scans.
        idleFor(60_000);
        // HiveTestServer.await polls until some received batch contains this tag's MAC.
        HiveTestServer.await(() -> sServer.scanBatches().stream().anyMatch(batch -> batch.has(mMac)));
        final JsonObject batch = sServer.scanBatches().stream().filter(b -> b.has(mMac)).findFirst().get();
        // The first scan in this MAC's array must carry the latitude and longitude set above.
        final JsonObject scan = batch.getAsJsonArray(mMac).get(0).getAsJsonObject();
        assertEquals(51.5, scan.get("latitude").getAsDouble(), 1e-9);
        assertEquals(-0.12, scan.get("longitude").getAsDouble(), 1e-9);
    }

    /** The app turns the adapter off or on, and Android tells of the new state. */
    private void switchAdapter(PbHiveBluetoothManager bluetoothManager, boolean on) {
        // The broadcast carries STATE_ON or STATE_OFF to match on, and idleFor(0) delivers it to
        // receivers on the main looper.
        bluetoothManager.bluetoothAdapterEnable(on);
        mApplication.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        idleFor(0);
    }

    @Test
    public void adapterOffPausesScanningAndOnResumesIt_evenWhenScanningStartsWhileOff() throws Exception {
        final PbHiveBluetoothManager bluetoothManager = mHiveManager.getDeviceManager().getBluetoothManager();
        // The ongoing notification's text follows the scanner: "scanning" while the adapter is on,
        // "waiting for Bluetooth" while it is off.
        assertEquals(mApplication.getString(R.string.scanning), ongoingText());
        switchAdapter(bluetoothManager, false);
        assertEquals(mApplication.getString(R.string.waiting_for_bluetooth), ongoingText());
        // Started while the adapter is off, scanning waits for it.
        bluetoothManager.scanningStop();
        bluetoothManager.scanningStart();
        assertEquals(mApplication.getString(R.string.waiting_for_bluetooth), ongoingText());
        mTag.advertise(false);
        // Two seconds of looper time with the tag advertising, and still no scan recorded, shows
        // scanning is really paused.
        idleFor(2000);
        assertNull(bluetoothManager.getScannedDevice(mMac));

        // Turning the adapter on resumes the scan that was requested while it was off, so the tag
        // is seen without another scanningStart.
        switchAdapter(bluetoothManager, true);
        assertEquals(mApplication.getString(R.string.scanning), ongoingText());
        seeTag();
    }
}
