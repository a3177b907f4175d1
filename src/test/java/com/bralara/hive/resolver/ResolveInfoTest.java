/*
 * Checks the two conflict-resolution carriers: ResolveInfo, which holds the values picked for a
 * model and is applied only for that model's owner, and ConflictInfo, which holds pairs of
 * differing values in insertion order. Both go through a Parcel before use, so only what survives
 * parcelling counts. setUp opens an empty in-memory Realm at version 38, creates users "42" and
 * "43", and stores a model-5 device named "Keys" for the owner from a server answer; tearDown
 * closes the Realm, which discards it.
 */
package com.bralara.hive.resolver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.bralara.hive.R;
import com.bralara.hive.data.BralaraRestApi;
import com.bralara.hive.data.RealmDeviceModel;
import com.bralara.hive.data.RealmUserModel;
import com.bralara.hive.realm.RealmByteArray;
import com.bralara.hive.realm.RealmLong;
import com.bralara.hive.realm.RealmUtils;
import com.bralara.hive.realm.RealmUtils.RealmModelType;

import io.realm.Realm;
import io.realm.RealmModel;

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
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@SuppressWarnings("unchecked")
public class ResolveInfoTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private Realm mRealm;
    private RealmUserModel mOwner;
    private RealmUserModel mOther;
    private RealmDeviceModel mDevice;

    @Before
    public void setUp() {
        // In memory, schema version 38, no migration, under its own file name.
        mRealm = RealmUtils.getInstance(RealmUtils.getConfiguration(mContext, true, false, false, 0, null, 38, -1, null, "resolver.realm", null));
        mOwner = RealmUserModel.getUserByRemoteSqlId(mRealm, "42", RealmModelType.Managed);
        mOther = RealmUserModel.getUserByRemoteSqlId(mRealm, "43", RealmModelType.Managed);
        // The answer carries no MAC and no tag: the MAC comes from the lookup key, and the tag
        // stays null.
        final BralaraRestApi.RemoteDevice remoteDevice = new BralaraRestApi.RemoteDevice();
        remoteDevice.id = 7;
        remoteDevice.modelNumber = 5;
        remoteDevice.deviceName = "Keys";
        // Both the creation and the merge write, hence one transaction around them.
        mRealm.beginTransaction();
        mDevice = RealmDeviceModel.getDeviceModelByMacAddress(mRealm, mOwner, MAC, RealmModelType.Managed);
        mDevice.updateFromRemoteSql(mRealm, mContext, mOwner, remoteDevice, new ConflictInfo(mOwner));
        mRealm.commitTransaction();
    }

    @After
    public void tearDown() {
        mRealm.close();
    }

    private static <T> T parcelled(Parcelable value, Parcelable.Creator<T> creator) {
        // Writes the value, rewinds to 0 so the creator reads from the start, and builds a new
        // object from the bytes.
        final Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void resolvedValues_applyOnlyForTheOwner_afterTheAsyncTransaction() {
        // Resolution is bound to the owner's local id and to this device.
        final ResolveInfo<String> resolveInfo = new ResolveInfo<>(mContext, mOwner.getLocalId(), mDevice);
        // The name has spaces to trim, the offset is an int, and the tag is a field the device
        // does not take from resolution.
        resolveInfo.add(new ResolveInfo.ResolveValue<>(RealmDeviceModel.REALM_FIELD_NAME, " Car keys "));
        resolveInfo.add(new ResolveInfo.ResolveValue<>(RealmDeviceModel.REALM_FIELD_TEMPERATURE_OFFSET_CELSIUS, 3));
        resolveInfo.add(new ResolveInfo.ResolveValue<>(RealmDeviceModel.REALM_FIELD_DEVICE_TAG, "ignored"));
        // Raw type after parcelling: the device has to work from the received copy, not the
        // original.
        final ResolveInfo received = parcelled(resolveInfo, ResolveInfo.CREATOR);
        // The friendly name is available on the receiving side, here "Device".
        assertEquals("Device", received.getModelFriendlyName());

        // For a user other than the owner nothing is applied and false is returned.
        assertFalse(mDevice.resolveConflicts(mOther, mRealm, received));
        assertEquals("Keys", mDevice.getName());

        final List<RealmModel> resolved = new ArrayList<>();
        // The callback finds the device again by its MAC in the Realm the resolution runs in; with
        // a null type it never creates one.
        ResolveInfo.resolveConflicts(mOwner, mRealm, received, new ResolveInfo.ResolveConflictsCallback<String, RealmDeviceModel>() {
            @Override
            public RealmDeviceModel getRealmModel(Realm realm, String modelClassName, String modelId) {
                return RealmDeviceModel.getDeviceModelByMacAddress(realm, mOwner, modelId, null);
            }

            @Override
            public void onResolveConflictsSuccess(Realm realm, RealmModel realmModel) {
                resolved.add(realmModel);
            }
        });
        // The work runs as an asynchronous transaction, so there is no result until the main
        // looper idles.
        assertTrue(resolved.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // Once idle, the device is passed to success, the name is trimmed, the offset is 3, the
        // tag stays null, and only device_name is queued for upload.
        assertEquals(Collections.singletonList(mDevice), resolved);
        assertEquals("Car keys", mDevice.getName());
        assertEquals(3, mDevice.getTemperatureOffsetCelsius());
        assertNull(mDevice.getDeviceTag());
        assertEquals(Collections.singleton("device_name"), mDevice.beginRemoteUpdate(mRealm));

        // A user resolves only its own values, each going through its setter.
        final ResolveInfo userInfo = new ResolveInfo<>(mContext, mOwner.getLocalId(), mOwner);
        userInfo.add(new ResolveInfo.ResolveValue<>(RealmUserModel.REALM_FIELD_LAST_NAME, "Smith "));
        userInfo.add(new ResolveInfo.ResolveValue<>(RealmUserModel.REALM_FIELD_IS_METRIC, Boolean.FALSE));
        // The other user again gets false; the owner gets true, and the values are written at
        // once, without idling the looper.
        assertFalse(mOwner.resolveConflicts(mOther, mRealm, userInfo));
        assertTrue(mOwner.resolveConflicts(mOwner, mRealm, userInfo));
        // "Smith " is trimmed, isMetric becomes false, and both fields are queued under their API
        // names.
        assertEquals("Smith", mOwner.getLastName());
        assertFalse(mOwner.isMetric());
        assertEquals(new HashSet<>(Arrays.asList("lastname", "is_metric")), mOwner.beginRemoteUpdate(mRealm));
    }

    @Test
    public void conflictInfo_keepsEntriesInOrderThroughAParcel_andRejectsUnparcelableValues() {
        final ConflictInfo conflictInfo = new ConflictInfo(mOwner);
        // The field's friendly name comes from a string resource, read back as "Device"; with
        // Text, the right value is shown as it is, so getValueRightView gives "Car keys".
        conflictInfo.put(mContext, R.string.device_model_name, RealmDeviceModel.REALM_FIELD_NAME, ConflictInfo.ValueView.Text, "Keys", "Car keys");
        // Byte arrays go in a RealmByteArray; the right side wraps null, which has to come back as
        // null.
        conflictInfo.put("Image", RealmDeviceModel.REALM_FIELD_IMAGE_BYTES, ConflictInfo.ValueView.Image, new RealmByteArray(new byte[] {1, 2}), new RealmByteArray(null));
        // An empty RealmLong holds null.
        conflictInfo.put("Seen", "lastSeenMillis", ConflictInfo.ValueView.Text, new RealmLong(5L), new RealmLong());
        final ConflictInfo received = parcelled(conflictInfo, ConflictInfo.CREATOR);

        // Only the user's local id travels in the parcel.
        assertEquals(mOwner.getLocalId().longValue(), received.getUserAsLocalId());
        // removeFirst hands back the entries in the order they were put.
        final ConflictInfo.ConflictValues<?> name = received.removeFirst();
        assertEquals(Arrays.asList("Device", "Keys", "Car keys", "Car keys"),
                Arrays.asList(name.getFieldFriendlyName(), name.getValueLeft(), name.getValueRight(), name.getValueRightView()));
        final ConflictInfo.ConflictValues<?> image = received.removeFirst();
        assertArrayEquals(new byte[] {1, 2}, ((RealmByteArray) image.getValueLeft()).getValue());
        assertNull(((RealmByteArray) image.getValueRight()).getValue());
        final ConflictInfo.ConflictValues<?> seen = received.removeFirst();
        assertEquals(Long.valueOf(5L), ((RealmLong) seen.getValueLeft()).getValue());
        assertNull(((RealmLong) seen.getValueRight()).getValue());
        // After the three removals the info counts as empty, and a further removeFirst gives null
        // instead of throwing.
        assertTrue(ConflictInfo.isNullOrEmpty(received));
        assertNull(received.removeFirst());

        // Null on both sides in put, and a plain Object in a ResolveValue, are both refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> conflictInfo.put("Name", "name", ConflictInfo.ValueView.Text, null, null));
        assertThrows(IllegalArgumentException.class, () -> new ResolveInfo.ResolveValue<>("name", new Object()));
    }
}
