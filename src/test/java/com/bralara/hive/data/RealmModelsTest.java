/*
 * Checks the Realm-backed user and device models: lookup and creation by key, merging a server
 * answer, queueing local edits for upload, change reporting and schema migration. setUp opens an
 * in-memory Realm at schema version 38 for each test and tearDown closes it, which discards the
 * in-memory data, so every test starts with an empty store and local ids counting from 1. tearDown
 * also resets the static set of supported device models to 5, since one test narrows it and
 * storeRemoteDevice always stores model 5. Writes go through storeRemoteDevice or through the
 * models' own setters, which the tests call outside any open transaction.
 */
package com.bralara.hive.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.bralara.hive.realm.RealmLocation;
import com.bralara.hive.realm.RealmModelChangeListener;
import com.bralara.hive.realm.RealmUtils;
import com.bralara.hive.realm.RealmUtils.RealmModelType;
import com.bralara.hive.resolver.ConflictInfo;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RealmModelsTest {
    /**
     * Device key used throughout; the listener test expects a device's local id to equal it, so
     * its events read as "added AA:BB:CC:DD:EE:01".
     */
    private static final String MAC = "AA:BB:CC:DD:EE:01";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private Realm mRealm;

    @Before
    public void setUp() {
        // In memory, version 38 and no migration, so no file is left behind and nothing needs
        // upgrading.
        mRealm = RealmUtils.getInstance(configuration("models.realm", true, 38, null));
    }

    @After
    public void tearDown() {
        mRealm.close();
        // The supported model numbers are static state that outlives a test; without this reset,
        // the narrowed set from userOwnsDevice_queriedByOwnerAndBySharedUser would hide the
        // model-5 devices that later tests store.
        RealmDeviceModel.setSupportedDeviceModelNumbers(5);
    }

    /** As PbHiveManager builds its configuration. */
    private RealmConfiguration configuration(String name, boolean inMemory, long version, RealmMigration migration) {
        // Only the file name, the in-memory flag, the schema version and the migration vary
        // between callers; every other argument stays fixed.
        return RealmUtils.getConfiguration(mContext, inMemory, false, false, 0, null, version, -1, migration, name, null);
    }

    /** As PbHiveDeviceManager stores a device the server answered with (claim and device query). */
    private RealmDeviceModel storeRemoteDevice(RealmUserModel user, String mac, Integer id, String name) {
        // The server answer: id becomes the remote SQL id, isLost 1 is read as lost, and the tag
        // "keys" is what getDeviceModelByTag later finds.
        final BralaraRestApi.RemoteDevice remoteDevice = new BralaraRestApi.RemoteDevice();
        remoteDevice.id = id;
        remoteDevice.macAddress = mac;
        remoteDevice.modelNumber = 5;
        remoteDevice.deviceName = name;
        remoteDevice.deviceTag = "keys";
        remoteDevice.isLost = 1;
        // One transaction covers both the lookup, which with Managed may create the device, and
        // the merge, which writes its fields.
        mRealm.beginTransaction();
        // With Managed the lookup returns the existing device for this user and MAC or creates
        // one; a second call for the same MAC gives back the same object, as
        // remoteAnswer_fillsOnlyUnsetFields_andLocalEditsStayQueued checks.
        final RealmDeviceModel device = RealmDeviceModel.getDeviceModelByMacAddress(mRealm, user, mac, RealmModelType.Managed);
        // A fresh ConflictInfo per call collects the fields where the answer and the local values
        // differ; it is dropped here, so callers see only the merged device.
        device.updateFromRemoteSql(mRealm, mContext, user, remoteDevice, new ConflictInfo(user));
        mRealm.commitTransaction();
        return device;
    }

    @Test
    public void userOwnsDevice_queriedByOwnerAndBySharedUser() {
        final RealmUserModel owner = RealmUserModel.getUserByRemoteSqlId(mRealm, "42", RealmModelType.Managed);
        final RealmUserModel friend = RealmUserModel.getUserByRemoteSqlId(mRealm, "43", RealmModelType.Managed);
        // Local ids are handed out in creation order from 1, which holds only because setUp starts
        // from an empty store.
        assertEquals(Arrays.asList(1L, 2L), Arrays.asList(owner.getLocalId(), friend.getLocalId()));
        // With a null type the lookup only finds: "42" returns the same user object, and the
        // unknown "44" gives null instead of a new user.
        assertSame(owner, RealmUserModel.getUserByRemoteSqlId(mRealm, "42", null));
        assertNull(RealmUserModel.getUserByRemoteSqlId(mRealm, "44", null));

        final RealmDeviceModel device = storeRemoteDevice(owner, MAC, 7, "Keys");
        // Storing the answer for the owner makes that user the owner, and the owner's MAC list
        // then holds just this one device.
        assertTrue(device.isOwnedBy(owner));
        assertEquals(Collections.singletonList(MAC), owner.getOwnedAndSharedDeviceMacAddresses(mRealm));
        assertFalse(friend.hasOwnedOrSharedDevices(mRealm));

        // Sharing writes to the device, so it needs the surrounding transaction.
        mRealm.beginTransaction();
        device.addSharedUserInternal(friend);
        mRealm.commitTransaction();
        // Once shared, the friend finds the device by MAC and by tag, yet ownership stays with the
        // owner.
        assertSame(device, RealmDeviceModel.getDeviceModelByMacAddress(mRealm, friend, MAC, null));
        assertEquals("keys", RealmDeviceModel.getDeviceModelByTag(mRealm, friend, "keys").getDeviceTag());
        assertFalse(device.isOwnedBy(friend));

        // Devices of models the app does not support are left out of every query.
        RealmDeviceModel.setSupportedDeviceModelNumbers(0, 1);
        // Model 5 is not in the set {0, 1}, so the owner's only device drops out and the list is
        // empty.
        assertEquals(0, RealmDeviceModel.getDeviceModelsByMacAddress(mRealm, owner).size());
    }

    @Test
    public void remoteAnswer_fillsOnlyUnsetFields_andLocalEditsStayQueued() {
        final RealmUserModel user = RealmUserModel.getUserByRemoteSqlId(mRealm, "42", RealmModelType.Managed);
        // Called outside a transaction; the setter trims the value to "Ann" and records firstname
        // as a local edit to upload.
        user.setFirstName(mRealm, " Ann ");
        // This answer disagrees with the local state on the id (99 against "42") and on the first
        // name ("Bob" against "Ann"), while the email is still unset locally.
        final BralaraRestApi.RemoteUser remoteUser = new BralaraRestApi.RemoteUser();
        remoteUser.id = 99;
        remoteUser.email = "ann@example.com";
        remoteUser.firstname = "Bob";
        remoteUser.isMetric = 0;
        mRealm.beginTransaction();
        final ConflictInfo conflictInfo = new ConflictInfo(user);
        user.updateFromRemoteSql(mRealm, mContext, remoteUser, conflictInfo);
        mRealm.commitTransaction();
        // The remote id and the edited first name are kept and only the unset email is filled;
        // isMetric 0 reads as false, the user counts as initialized and no conflict is recorded.
        assertEquals(Arrays.asList("42", "ann@example.com", "Ann"), Arrays.asList(user.getRemoteSqlId(), user.getEmailAddress(), user.getFirstName()));
        assertFalse(user.isMetric());
        assertTrue(user.isInitialized());
        assertTrue(conflictInfo.isEmpty());

        // A claim fills the new device from the answer; a later answer leaves what is set locally.
        final RealmDeviceModel device = storeRemoteDevice(user, MAC, 7, "Keys");
        assertTrue(device.isOwnedBy(user) && device.isLost());
        // Trimmed to "My keys" and queued as device_name.
        device.setName(mRealm, " My keys ");
        // A second answer with id 8 returns the same device and changes neither the local name,
        // nor the remote id 7, nor the tag.
        assertSame(device, storeRemoteDevice(user, MAC, 8, "Keys"));
        assertEquals(Arrays.asList("My keys", "7", "keys"), Arrays.asList(device.getName(), device.getRemoteSqlId(), device.getDeviceTag()));

        // The local edits are what the next PUT sends; a failed upload queues them again.
        assertEquals(Collections.singleton("firstname"), user.beginRemoteUpdate(mRealm));
        assertEquals(Collections.singleton("device_name"), device.beginRemoteUpdate(mRealm));
        // After begin, nothing counts as a local update any more.
        assertFalse(device.hasLocalUpdates());
        // false marks a failed upload: the edits go back to the queue and true is returned, so the
        // second begin takes them again.
        assertTrue(device.endRemoteUpdate(mRealm, false));
        device.beginRemoteUpdate(mRealm);
        // With true the upload succeeded: false comes back and nothing remains pending.
        assertFalse(device.endRemoteUpdate(mRealm, true));
        assertFalse(device.isRemoteUpdatePending());
    }

    @Test
    public void changeListener_reportsAddedChangedAndRemovedDevicesAfterCommit() {
        final RealmUserModel user = RealmUserModel.getUserByRemoteSqlId(mRealm, "42", RealmModelType.Managed);
        final List<String> events = new ArrayList<>();
        // Keyed by String item ids; each callback appends a line, so the final list shows which
        // events arrived and in what order.
        final RealmModelChangeListener<String, Object, RealmDeviceModel> listener = new RealmModelChangeListener<String, Object, RealmDeviceModel>("devices") {
            @Override
            protected void onRealmModelAdded(RealmDeviceModel realmModel) {
                events.add("added " + realmModel.getLocalId());
            }

            @Override
            protected void onRealmModelChanged(RealmDeviceModel realmModel) {
                events.add("changed " + realmModel.getLocalId());
            }

            @Override
            protected void onRealmModelRemoved(String itemId) {
                events.add("removed " + itemId);
            }
        };
        // Starts from the user's current devices, none yet, so the device stored next is reported
        // as added.
        listener.initialize(mRealm, RealmDeviceModel.getDeviceModelsByMacAddress(mRealm, user));

        final RealmDeviceModel device = storeRemoteDevice(user, MAC, 7, "Keys");
        // Nothing arrives synchronously: notifications come after the commit once the main looper
        // runs, which is why each step idles it.
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // A name edit queues an upload and is reported as changed.
        device.setName(mRealm, "Car keys");
        shadowOf(Looper.getMainLooper()).idle();
        // An edit with nothing to upload is not reported, and a queued one is not while it is being sent.
        device.setDescription(mRealm, "Blue");
        // The description edit queues nothing, and beginRemoteUpdate moves the queued name to
        // pending; neither produces an event.
        device.beginRemoteUpdate(mRealm);
        shadowOf(Looper.getMainLooper()).idle();
        // A removal is reported by id alone, since the object is gone.
        RealmUtils.delete(mRealm, device);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly three events, each carrying the MAC as the device's local id.
        assertEquals(Arrays.asList("added " + MAC, "changed " + MAC, "removed " + MAC), events);
    }

    @Test
    public void migrationFromOlderSchema_renamesKeepsAndDropsFields() {
        // Creates a file on disk at version 30 and closes it, so the later opens must migrate from
        // there.
        final RealmConfiguration first = configuration("migration.realm", false, 30, null);
        Realm.getInstance(first).close();
        // The layout of schema version 37.
        Realm.getInstance(configuration("migration.realm", false, 37, (realm, oldVersion, newVersion) -> {
            final RealmSchema schema = realm.getSchema();
            schema.create("RealmAppModel");
            schema.create(RealmUserModel.REALM_CLASS_NAME).addField("idLocal", long.class).addField("alexaConfigured", boolean.class);
            schema.create(RealmDeviceModel.REALM_CLASS_NAME).addField("macAddress", String.class).addField("signalStrength", Integer.class)
                    .addField("lastLocation", String.class).addField("lastLostAndFoundLocationViewedTimeMillis", Long.class);
        })).close();
        // As PbHiveRealmMigration (version 38) calls the models.
        final Realm migrated = Realm.getInstance(configuration("migration.realm", false, 38, (realm, oldVersion, newVersion) -> {
            RealmDeviceModel.migrateRealmObjectSchema(realm, oldVersion, newVersion);
            RealmDeviceScanDataModel.migrateRealmObjectSchema(realm, oldVersion, newVersion);
            RealmHiveManagerModel.migrateRealmObjectSchema(realm, oldVersion, newVersion);
            RealmUserModel.migrateRealmObjectSchema(realm, oldVersion, newVersion);
        }));
        final RealmSchema schema = migrated.getSchema();
        // Realm.deleteRealm refuses while an instance of the file is open, so it is closed first;
        // all three configurations name the same file, so deleting by the first removes it, and
        // the next run starts from version 30 again.
        migrated.close();
        Realm.deleteRealm(first);
        final RealmObjectSchema device = schema.get(RealmDeviceModel.REALM_CLASS_NAME);
        final RealmObjectSchema user = schema.get(RealmUserModel.REALM_CLASS_NAME);
        // After going from 37 to 38, the old app class is gone, the hive manager has
        // lastSignedInUser, and a location class with latitude exists.
        assertFalse(schema.contains("RealmAppModel"));
        assertTrue(schema.get(RealmHiveManagerModel.REALM_CLASS_NAME).hasField("lastSignedInUser"));
        assertTrue(schema.get(RealmLocation.REALM_CLASS_NAME).hasField("latitude"));
        // lastLocation gives way to separate scanned and found locations, and the viewed time
        // gives way to a dismissed time.
        assertTrue(device.hasField(RealmDeviceModel.REALM_FIELD_LAST_LOCATION_SCANNED) && device.hasField(RealmDeviceModel.REALM_FIELD_LAST_LOCATION_FOUND));
        assertTrue(device.hasField(RealmDeviceModel.REALM_FIELD_LAST_LOST_AND_FOUND_LOCATION_DISMISSED_TIME_MILLIS));
        // The tag becomes indexed and a pending-updates field is added; signalStrength is dropped
        // along with the replaced fields.
        assertTrue(device.hasIndex(RealmDeviceModel.REALM_FIELD_DEVICE_TAG) && device.hasField("localToRemoteSqlUpdatesPending5"));
        assertFalse(device.hasField("lastLocation") || device.hasField("signalStrength") || device.hasField("lastLostAndFoundLocationViewedTimeMillis"));
        // Users gain the queued-updates field, keep idLocal and lose alexaConfigured.
        assertTrue(user.hasField("localToRemoteSqlUpdates5") && user.hasField("idLocal"));
        assertFalse(user.hasField("alexaConfigured"));
    }
}
