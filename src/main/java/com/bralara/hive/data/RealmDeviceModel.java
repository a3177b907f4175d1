/*
 * Persists one Bluetooth device per MAC address in Realm, along with its owner, the users it is
 * shared to, a user tag, an image, lost state, locations and a reminder time. Static helpers keep
 * an ordered set of supported model numbers, and every device query filters by that set and by
 * owner or shared user. Setters trim or compare the new value and write only when it differs,
 * opening a transaction when the caller has none. Some setters also record a remote field name,
 * and beginRemoteUpdate and endRemoteUpdate move those names through a pending list. The schema
 * migration and updateFromRemoteSql bring stored data in line with the current fields and with the
 * server copy.
 */
package com.bralara.hive.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bralara.bluetooth.devices.PbBleDevice;
import com.bralara.common.annotations.NonNullNonEmpty;
import com.bralara.common.bluetooth.PbBluetoothUtils;
import com.bralara.common.location.PbLocationUtils;
import com.bralara.common.logging.PbLog;
import com.bralara.common.util.PbBoolean;
import com.bralara.common.util.PbDateUtils;
import com.bralara.common.util.PbObjects;
import com.bralara.common.util.PbStringUtils;
import com.bralara.hive.R;
import com.bralara.hive.realm.RealmLocation;
import com.bralara.hive.realm.RealmString;
import com.bralara.hive.realm.RealmUtils;
import com.bralara.hive.resolver.ConflictInfo;
import com.bralara.hive.resolver.RemoteUpdateable;
import com.bralara.hive.resolver.ResolveInfo;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmModel;
import io.realm.RealmObject;
import io.realm.RealmObjectSchema;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.RealmSchema;
import io.realm.annotations.Ignore;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.com_bralara_hive_data_RealmDeviceModelRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * RealmDeviceModel defines a persistent Realm object for a Pb device. The user stores information
 * about Pb devices they own and also stores information about devices shared
 * to them from other Pb users.
 */
public class RealmDeviceModel extends RealmObject implements ResolveInfo.Resolveable<String>, RemoteUpdateable<String, Object>,
        com_bralara_hive_data_RealmDeviceModelRealmProxyInterface {
    /**
     * Log tag taken from this class; used by the verbose entry and exit logs in createDeviceModel.
     */
    private static final String TAG = PbLog.TAG(RealmDeviceModel.class);
    /**
     * Default detail level for toString(RealmDeviceModel): true prints only the MAC address and
     * remote SQL id.
     */
    private static final boolean DEFAULT_TO_STRING_TINY = true;
    
    /**
     * The amount of time (24 hours) that should elapse before the lost-and-found location reminder is due again.
     */
    public static final long LOST_AND_FOUND_LOCATION_REMINDER_MILLIS = 86400000L;

    /**
     * Realm class name for this model, looked up in the schema during migration to choose between
     * fetching and creating the object schema.
     */
    @NonNull
    public static final String REALM_CLASS_NAME = RealmUtils.getModelClassName(RealmDeviceModel.class);
    /**
     * These constants must match the Java field names exactly, because queries, migrations and
     * resolveConflicts pass them to Realm and switch on them as field names.
     */
    public static final String REALM_FIELD_DESCRIPTION = "description";
    public static final String REALM_FIELD_DEVICE_TAG = "deviceTag";
    public static final String REALM_FIELD_ID_REMOTE_SQL = "idRemoteSql";
    public static final String REALM_FIELD_IMAGE_BYTES = "imageBytes";
    public static final String REALM_FIELD_IS_LOST = "isLost";
    public static final String REALM_FIELD_LAST_LOCATION_FOUND = "lastLocationFound";
    public static final String REALM_FIELD_LAST_LOCATION_SCANNED = "lastLocationScanned";
    public static final String REALM_FIELD_LAST_LOST_AND_FOUND_LOCATION_DISMISSED_TIME_MILLIS = "lastLostAndFoundLocationDismissedTimeMillis";
    public static final String REALM_FIELD_MAC_ADDRESS = "macAddress";
    public static final String REALM_FIELD_MODEL_NUMBER = "modelNumber";
    public static final String REALM_FIELD_NAME = "name";
    public static final String REALM_FIELD_OWNER = "owner";
    public static final String REALM_FIELD_SHARED_USERS = "sharedUsers";
    public static final String REALM_FIELD_STATE = "state";
    public static final String REALM_FIELD_TEMPERATURE_OFFSET_CELSIUS = "temperatureOffsetCelsius";
    
    public static final int SCAN_DATA_HISTORY_SIZE_LIMIT = 100;

    /**
     * Ordered set of model numbers that queries accept; LinkedHashSet drops duplicates and keeps
     * insertion order, so setting 5, 7, 5 gives [5, 7].
     */
    private static final Set<Integer> sSupportedDeviceModelNumbersSet = new LinkedHashSet<Integer>();
    /**
     * Array copy of the set, rebuilt after every change, because RealmQuery.in needs an Integer
     * array; a previously returned array keeps the old contents.
     */
    private static Integer[] sSupportedDeviceModelNumbersArray;

    static {
        // Starts the supported set with exactly one model number; callers can replace it with
        // setSupportedDeviceModelNumbers.
        setSupportedDeviceModelNumbers(5);
    }

    /**
     * Uses the tiny form by default, so log lines stay short.
     */
    public static String toString(RealmDeviceModel deviceModel) {
        return toString(deviceModel, DEFAULT_TO_STRING_TINY);
    }

    /**
     * Builds "<managed-or-unmanaged marker>{ macAddress=..., idRemoteSql=... }", then appends the
     * remaining fields when tiny is false; a null model prints "null".
     */
    public static String toString(RealmDeviceModel deviceModel, boolean tiny) {
        if (deviceModel == null) {
            return "null";
        } else {
            final StringBuilder b = new StringBuilder();
            // The prefix comes from RealmUtils and tells whether the instance is managed by Realm
            // or detached.
            b.append(RealmUtils.getManagedOrUnmanagedString(deviceModel));
            b.append('{');
            b.append(' ');

            // MAC address
            b.append(REALM_FIELD_MAC_ADDRESS);
            b.append('=');
            b.append(PbStringUtils.quote(deviceModel.realmGet$macAddress()));
            b.append(',');
            b.append(' ');

            // SQL ID
            b.append(REALM_FIELD_ID_REMOTE_SQL);
            b.append('=');
            b.append(PbStringUtils.quote(deviceModel.realmGet$idRemoteSql()));
            
            // Every field after this point is printed only in the full form, each entry separated
            // by a comma and a space.
            if (!tiny) {
                b.append(',');
                b.append(' ');

                // Model number
                b.append(REALM_FIELD_MODEL_NUMBER);
                b.append('=');
                b.append(deviceModel.realmGet$modelNumber());
                b.append(',');
                b.append(' ');
                
                // Name
                b.append(REALM_FIELD_NAME);
                b.append('=');
                b.append(PbStringUtils.quote(deviceModel.realmGet$name()));
                b.append(',');
                b.append(' ');
                
                // Description
                b.append(REALM_FIELD_DESCRIPTION);
                b.append('=');
                b.append(PbStringUtils.quote(deviceModel.realmGet$description()));
                b.append(',');
                b.append(' ');

                // Owner
                b.append(REALM_FIELD_OWNER);
                b.append('=');
                // The owner is printed in its own tiny form, so that a full device dump does not
                // nest the owner's full dump.
                b.append(RealmUserModel.toString(deviceModel.realmGet$owner(), true));
                b.append(',');
                b.append(' ');

                // Shared users
                b.append(REALM_FIELD_SHARED_USERS);
                b.append('=');
                b.append(RealmUserModel.toUserStringPretty(deviceModel.realmGet$sharedUsers()));
                b.append(',');
                b.append(' ');
                
                // Device tag
                b.append(REALM_FIELD_DEVICE_TAG);
                b.append('=');
                b.append(PbStringUtils.quote(deviceModel.realmGet$deviceTag()));
                b.append(',');
                b.append(' ');
                
                // Hex substring
                b.append(REALM_FIELD_IMAGE_BYTES);
                b.append('=');
                // Prints only a window of the image bytes, starting at offset 0 with a length of
                // 10, so large images do not flood the log.
                b.append(PbStringUtils.toHexString(deviceModel.realmGet$imageBytes(), 0, 10, true));
                b.append(',');
                b.append(' ');
                
                // Is Lost
                b.append(REALM_FIELD_IS_LOST);
                b.append('=');
                b.append(deviceModel.realmGet$isLost());
                b.append(',');
                b.append(' ');

                // Last Location Scanned
                b.append(REALM_FIELD_LAST_LOCATION_SCANNED);
                b.append('=');
                b.append(deviceModel.realmGet$lastLocationScanned());
                b.append(',');
                b.append(' ');

                // Last Location Found
                b.append(REALM_FIELD_LAST_LOCATION_FOUND);
                b.append('=');
                b.append(deviceModel.realmGet$lastLocationFound());
                b.append(',');
                b.append(' ');

                // Last Lost & Found Location Dismissed Time
                b.append(REALM_FIELD_LAST_LOST_AND_FOUND_LOCATION_DISMISSED_TIME_MILLIS);
                b.append('=');
                // The dismissed time is a nullable Long, and it is formatted as a date.
                b.append(PbDateUtils.toString(deviceModel.realmGet$lastLostAndFoundLocationDismissedTimeMillis(), true));
                b.append(',');
                b.append(' ');

                // Temperature Offset
                b.append(REALM_FIELD_TEMPERATURE_OFFSET_CELSIUS);
                b.append('=');
                b.append(deviceModel.realmGet$temperatureOffsetCelsius());
            }


            // Closes the braces with a space so that both forms read "{ ... }".
            b.append(' ');
            b.append('}');
            return b.toString();
        }
    }

    /**
     * Empties the set and rebuilds the array; once the set is empty, queries stop filtering by
     * model number.
     */
    public static void clearSupportedDeviceModelNumbers() {
        sSupportedDeviceModelNumbersSet.clear();
        updateSupportedDeviceModelNumbersArray();
    }

    /**
     * Adding a number already in the set changes nothing, apart from rebuilding the array.
     */
    public static void addSupportedDeviceModelNumber(int modelNumber) {
        sSupportedDeviceModelNumbersSet.add(modelNumber);
        updateSupportedDeviceModelNumbersArray();
    }

    /**
     * Replaces the whole set; a null varargs array leaves it empty, so queries accept any model
     * number.
     */
    public static void setSupportedDeviceModelNumbers(int... modelNumbers) {
        clearSupportedDeviceModelNumbers();
        if (modelNumbers != null) {
            for (int modelNumber : modelNumbers) {
                sSupportedDeviceModelNumbersSet.add(modelNumber);
            }
        }
        updateSupportedDeviceModelNumbersArray();
    }

    /**
     * Sizes the array to the set so toArray fills it in place, in the set's insertion order.
     */
    private static void updateSupportedDeviceModelNumbersArray() {
        sSupportedDeviceModelNumbersArray = sSupportedDeviceModelNumbersSet.toArray(new Integer[sSupportedDeviceModelNumbersSet.size()]);
    }

    /**
     * A null device maps to -1, which is reported as supported only if -1 was added to the set.
     */
    public static boolean isDeviceModelNumberSupported(PbBleDevice bleDevice) {
        return isDeviceModelNumberSupported(bleDevice != null ? bleDevice.getModelNumber() : -1);
    }

    /**
     * Boxes the int and tests membership in the set; the array is not consulted.
     */
    public static boolean isDeviceModelNumberSupported(int modelNumber) {
        return sSupportedDeviceModelNumbersSet.contains(Integer.valueOf(modelNumber));
    }

    /**
     * Returns the cached array itself, not a fresh copy.
     */
    public static Integer[] getSupportedDeviceModelNumbers() {
        return sSupportedDeviceModelNumbersArray;
    }

    /**
     * Functional state of a device.
     */
    public enum State {
        /**
         * The constant names are what State.equals compares, so renaming one changes how stored
         * strings match.
         */
        Undefined, Inactive, Silent;
        /**
         * Null matches only null; otherwise the constant's name is compared, ignoring case, with
         * b.toString(), so equals(Silent, "silent") is true and equals(Silent, null) is false.
         */
        public static boolean equals(State a, Object b) {
            return a == null ? b == null : (b != null ? a.name().equalsIgnoreCase(b.toString()) : false);
        }
    }

    /**
     * Update the migrated Realm schema.
     * 
     * @param realm
     *            The DynamicRealm to apply the migration on.
     * @param oldVersion
     *            The previous database version.
     * @param newVersion
     *            The new database version.
     * @return The RealmObjectSchema created or migrated for this model class.
     */
    public static RealmObjectSchema migrateRealmObjectSchema(DynamicRealm realm, long oldVersion, long newVersion) {
        // Every step below first checks hasField or hasIndex, so running the migration again on a
        // schema that is already current changes nothing.
        RealmUtils.throwIllegalArgumentExceptionIfNull(realm);
        
        RealmObjectSchema schema = null;
        {
            RealmSchema realmSchema = realm.getSchema();
            // Reuses the existing object schema if the class is already present, and creates an
            // empty one for a new database.
            if (realmSchema.contains(REALM_CLASS_NAME)) {
                schema = realmSchema.get(REALM_CLASS_NAME);
            } else {
                schema = realmSchema.create(REALM_CLASS_NAME);
            }

            // Drops obsolete list and flag fields; their data is discarded rather than carried
            // over.
            if (schema.hasField("localToRemoteSqlUpdates")) {
                schema.removeField("localToRemoteSqlUpdates");
            }
            if (schema.hasField("localToRemoteSqlUpdates2")) {
                schema.removeField("localToRemoteSqlUpdates2");
            }
            if (!schema.hasField(REALM_FIELD_DEVICE_TAG)) {
                schema.addField(REALM_FIELD_DEVICE_TAG, String.class);
            }
            if (!schema.hasIndex(REALM_FIELD_DEVICE_TAG)) {
                schema.addIndex(REALM_FIELD_DEVICE_TAG);
            }
            if (schema.hasField("hasLocalUpdates")) {
                schema.removeField("hasLocalUpdates");
            }
            if (schema.hasField("localToRemoteSqlUpdates3")) {
                schema.removeField("localToRemoteSqlUpdates3");
            }
            if (schema.hasField("localToRemoteSqlUpdates4")) {
                schema.removeField("localToRemoteSqlUpdates4");
            }
            if (!schema.hasField("localToRemoteSqlUpdates5")) {
                // The element schema for RealmString is migrated first and passed in, because a
                // list field needs the element class to be present in the schema.
                schema.addRealmListField("localToRemoteSqlUpdates5", RealmString.migrateRealmObjectSchema(realm, oldVersion, newVersion));
            }
            if (!schema.hasField("localToRemoteSqlUpdatesPending5")) {
                schema.addRealmListField("localToRemoteSqlUpdatesPending5", RealmString.migrateRealmObjectSchema(realm, oldVersion, newVersion));
            }
            if (schema.hasField("signalStrength")) {
                schema.removeField("signalStrength");
            }
            if (schema.hasField("timeLeftBehindMillis")) {
                schema.removeField("timeLeftBehindMillis");
            }
            if (schema.hasField("lastLocationString")) {
                schema.removeField("lastLocationString");
            }
            if (schema.hasField("lastLocation")) {
                // A rename keeps the stored location data, while the else branch adds an empty
                // field only when neither the old name nor the new one is present.
                schema.renameField("lastLocation", REALM_FIELD_LAST_LOCATION_SCANNED);
            }
            else if (!schema.hasField(REALM_FIELD_LAST_LOCATION_SCANNED)) {
                // The RealmLocation schema is migrated before it is linked, for the same reason as
                // the RealmString lists above.
                schema.addRealmObjectField(REALM_FIELD_LAST_LOCATION_SCANNED, RealmLocation.migrateRealmObjectSchema(realm, oldVersion, newVersion));
            }
            if (!schema.hasField(REALM_FIELD_LAST_LOCATION_FOUND)) {
                schema.addRealmObjectField(REALM_FIELD_LAST_LOCATION_FOUND, RealmLocation.migrateRealmObjectSchema(realm, oldVersion, newVersion));
            }
            if (schema.hasField("foundByUser")) {
                schema.removeField("foundByUser");
            }
            if (schema.hasField("foundLocationString")) {
                schema.removeField("foundLocationString");
            }
            if (schema.hasField("lastLostAndFoundLocationViewedTimeMillis")) {
                // The old "viewed" timestamp becomes the dismissed timestamp and keeps its values;
                // a fresh database gets a nullable Long field instead.
                schema.renameField("lastLostAndFoundLocationViewedTimeMillis", REALM_FIELD_LAST_LOST_AND_FOUND_LOCATION_DISMISSED_TIME_MILLIS);
            }
            else if (!schema.hasField(REALM_FIELD_LAST_LOST_AND_FOUND_LOCATION_DISMISSED_TIME_MILLIS)) {
                schema.addField(REALM_FIELD_LAST_LOST_AND_FOUND_LOCATION_DISMISSED_TIME_MILLIS, Long.class);
            }
        }
        return schema;
    }

    /**
     * Creates a managed device whose primary key is the given MAC address; creating a second
     * device with an existing key is left to Realm to reject.
     */
    private static RealmDeviceModel createDeviceModel(@NonNull Realm realm, @NonNullNonEmpty String deviceMacAddress) {
        PbLog.v(TAG, "+createDeviceModel(realm, deviceMacAddress=" + PbStringUtils.quote(deviceMacAddress) + ")");
        RealmUtils.throwIllegalArgumentExceptionIfNull(realm);
        // Remembers whether the caller already had a transaction open, because the commit below
        // always runs.
        boolean isInTransaction = realm.isInTransaction();
        if (!isInTransaction) {
            realm.beginTransaction();
        }
        // The MAC address is passed as the primary key value, so it is set at creation and cannot
        // be assigned later.
        RealmDeviceModel deviceModel = realm.createObject(RealmDeviceModel.class, deviceMacAddress);
        // Commits unconditionally, so an outer transaction the caller opened is committed here
        // along with the new object.
        realm.commitTransaction();
        // Reopens a transaction for a caller that had one open, so it can keep writing and commit
        // as it planned.
        if (isInTransaction) {
            realm.beginTransaction();
        }
        PbLog.v(TAG, "-createDeviceModel(realm, deviceMacAddress=" + PbStringUtils.quote(deviceMacAddress) + ")");
        return deviceModel;
    }

    /**
     * Builds the shared device query: MAC address in the list, model number in the supported set,
     * and owner or shared user equal to the user's local id.
     */
    @NonNull
    private static RealmQuery<RealmDeviceModel> queryDeviceModelsByMacAddressOwnedByOrSharedTo(@NonNull Realm realm, RealmUserModel user, String... macAddresses) {
        return queryDeviceModelsByMacAddressOwnedByOrSharedTo(realm, RealmUserModel.getUserLocalId(user), macAddresses);
    }

    @NonNull
    private static RealmQuery<RealmDeviceModel> queryDeviceModelsByMacAddressOwnedByOrSharedTo(@NonNull Realm realm, long userId, String... macAddresses) {
        RealmUtils.throwIllegalArgumentExceptionIfNull(realm);
        // Each filter below is optional; with no MAC addresses, an empty supported set and a user
        // id of -1, the query matches all devices.
        RealmQuery<RealmDeviceModel> query = realm.where(RealmDeviceModel.class);
        // A null or empty MAC list adds no MAC filter, instead of matching nothing.
        if (macAddresses != null && macAddresses.length > 0) {
            query.in(REALM_FIELD_MAC_ADDRESS, macAddresses);
        }
        // The model number filter reads the cached array, so it reflects the most recent set, add
        // or clear call.
        if (sSupportedDeviceModelNumbersSet.size() > 0) {
            query.beginGroup().in(REALM_FIELD_MODEL_NUMBER, sSupportedDeviceModelNumbersArray).endGroup();
        }
        // Matches owner.idLocal or any sharedUsers.idLocal; the group keeps the OR from swallowing
        // the earlier AND conditions.
        if (userId != -1L) {
            query.beginGroup().equalTo("owner.idLocal", Long.valueOf(userId)).or()
                    .equalTo("sharedUsers.idLocal", Long.valueOf(userId)).endGroup();
        }
        // The query is returned unexecuted, so callers can add conditions and choose findFirst,
        // findAll or findAllAsync.
        return query;
    }

    /**
     * Returns null when no device visible to the user carries the tag.
     */
    public static String getDeviceMacAddressByTag(@NonNull Realm realm, @NonNull RealmUserModel user, @NonNullNonEmpty String deviceTag) {
        RealmDeviceModel deviceModel = getDeviceModelByTag(realm, user, deviceTag);
        return deviceModel != null ? deviceModel.getMacAddress() : null;
    }

    /**
     * An empty MAC array skips the MAC filter, so the search covers every supported device the
     * user owns or shares, narrowed by tag.
     */
    public static RealmDeviceModel getDeviceModelByTag(@NonNull Realm realm, @NonNull RealmUserModel user, @NonNullNonEmpty String deviceTag) {
        // findFirst picks one match if several devices share the tag; deviceTag is indexed, which
        // keeps this lookup cheap.
        return queryDeviceModelsByMacAddressOwnedByOrSharedTo(realm, user, new String[0])
                .equalTo(REALM_FIELD_DEVICE_TAG, deviceTag).findFirst();
    }

    /**
     * Converts the user to a local id and delegates to the id overload.
     */
    public static RealmDeviceModel getDeviceModelByMacAddress(@NonNull Realm realm, RealmUserModel user, @NonNullNonEmpty String macAddress, RealmUtils.RealmModelType modelType) {
        return getDeviceModelByMacAddress(realm, RealmUserModel.getUserLocalId(user), macAddress, modelType);
    }

    /**
     * A null modelType only looks the device up; any non-null type also creates it when it is
     * missing, and Unmanaged additionally returns a detached copy.
     */
    public static RealmDeviceModel getDeviceModelByMacAddress(@NonNull Realm realm, long userId, @NonNullNonEmpty String macAddress, RealmUtils.RealmModelType modelType) {
        RealmDeviceModel deviceModel = queryDeviceModelsByMacAddressOwnedByOrSharedTo(realm, userId, new String[]{macAddress}).findFirst();
        // A non-null model type means the model is created when it does not exist yet.
        if (deviceModel == null && modelType != null) {
            // The new device is returned as created, without passing the query's filters again, so
            // it comes back even though it has no owner or shared users yet.
            deviceModel = createDeviceModel(realm, macAddress);
        }
        // copyFromRealm returns a standalone copy whose changes do not reach the database until it
        // is written back; for every other type the managed object is returned.
        return deviceModel != null && modelType == RealmUtils.RealmModelType.Unmanaged ? realm.copyFromRealm(deviceModel) : deviceModel;
    }

    /**
     * Reads the MAC string from the BLE device; a null device returns null without querying.
     */
    public static RealmDeviceModel getDeviceModel(@NonNull Realm realm, RealmUserModel user, PbBleDevice bleDevice, RealmUtils.RealmModelType modelType) {
        return bleDevice != null ? getDeviceModelByMacAddress(realm, user, bleDevice.getMacAddressString(), modelType) : null;
    }

    /**
     * Runs the shared query synchronously and returns live results.
     */
    @NonNull
    public static RealmResults<RealmDeviceModel> getDeviceModelsByMacAddress(@NonNull Realm realm, RealmUserModel user, String... macAddresses) {
        return queryDeviceModelsByMacAddressOwnedByOrSharedTo(realm, user, macAddresses).findAll();
    }

    /**
     * Same query, run in the background; the results are empty until Realm finishes loading them.
     */
    @NonNull
    public static RealmResults<RealmDeviceModel> getDeviceModelsByMacAddressAsync(@NonNull Realm realm, RealmUserModel user, String... macAddresses) {
        return queryDeviceModelsByMacAddressOwnedByOrSharedTo(realm, user, macAddresses).findAllAsync();
    }
    
    // Primary Key
    @PrimaryKey
    private String macAddress;

    // Attributes
    private String idRemoteSql;
    /**
     * -1 marks an unknown model number; updateFromRemoteSql fills it from the server only while it
     * is still -1.
     */
    private int modelNumber;
    private String name;
    private String description;
    /**
     * Devices the user owns are matched by owner.idLocal, and resolveConflicts acts only on those.
     */
    private RealmUserModel owner;

    /**
     * Users the device is shared to, matched by sharedUsers.idLocal in queries and by a linear
     * scan in isSharedTo.
     */
    private RealmList<RealmUserModel> sharedUsers;

    /**
     * Names of the local fields that should be used when updating the remote Sql representation for this device.
     */
    private RealmList<RealmString> localToRemoteSqlUpdates5;

    /**
     * Names of the pending local fields that are currently being updated the remote Sql representation.
     */
    private RealmList<RealmString> localToRemoteSqlUpdatesPending5;

    // User local tag for the device.
    @Index
    private String deviceTag;

    /**
     * Raw encoded image; the only persisted form of the device picture.
     */
    private byte[] imageBytes;
    /**
     * Decoded bitmap cache, not stored by Realm, filled lazily by getImage and reset by setImage.
     */
    @Ignore
    private Bitmap imageBitmap;

    /**
     * Nullable so that "never set" differs from false; setIsLost and updateFromRemoteSql both test
     * for null.
     */
    private Boolean isLost; // null means undefined

    // Most recently scanned/observed raw location. May or may not match the device location.
    private RealmLocation lastLocationScanned; // null means undefined or no scanned locations yet
    // May match last scanned location or may match a database saved location.
    private RealmLocation lastLocationFound; // null means undefined or no found locations yet
    // The time the reminder notification was last dismissed
    private Long lastLostAndFoundLocationDismissedTimeMillis; // null means undefined or never dismissed

    /**
     * Stored as a string; State.equals compares it, ignoring case, with a State constant.
     */
    private String state;

    /**
     * Nullable offset; getTemperatureOffsetCelsius turns null into Integer.MIN_VALUE.
     */
    private Integer temperatureOffsetCelsius; // null means undefined
    
    /**
     * Transient flag, not stored by Realm, that lives only on this Java instance.
     */
    @Ignore
    private boolean isConfirmedUnclaimed;

    /**
     * Sets the defaults that the rest of the class relies on: an unknown model number and non-null
     * lists.
     */
    public RealmDeviceModel() {
        // For a Realm proxy instance, the object context is injected before the defaults below are
        // written through the proxy setters.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy)this).realm$injectObjectContext();
        }
        // The -1 default is the marker that updateFromRemoteSql checks for before copying the
        // server's model number.
        realmSet$modelNumber(-1);
        // Creates the shared users list so that isSharedTo and setSharedUsers never see null on a
        // new instance.
        realmSet$sharedUsers(new RealmList<RealmUserModel>());

        // Creates both update lists, because addLocalUpdate, hasLocalUpdates and the begin and end
        // methods call size, add and iterator on them without null checks.
        realmSet$localToRemoteSqlUpdates5(new RealmList<RealmString>());
        realmSet$localToRemoteSqlUpdatesPending5(new RealmList<RealmString>());
    }

    /**
     * Delegates to the static helper, which prints the tiny form.
     */
    @Override
    public String toString() {
        return toString(this);
    }
    
    public String toString(boolean tiny) {
        return toString(this, tiny);
    }

    /**
     * Identity comes from the MAC address alone, compared ignoring case, so managed and unmanaged
     * copies of one device are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof RealmDeviceModel) {
            RealmDeviceModel that = (RealmDeviceModel) o;
            // A model with a null MAC address equals only itself, since the identity check above
            // is the only way to return true for it.
            return this.realmGet$macAddress() != null ? this.realmGet$macAddress().equalsIgnoreCase(that.realmGet$macAddress()) : false;
        }
        return false;
    }

    /**
     * Lower-cases with Locale.ROOT so that "AA:BB" and "aa:bb" hash the same, matching the
     * case-insensitive equals.
     */
    @Override
    public int hashCode() {
        return PbObjects.hashCode(this.realmGet$macAddress() != null ? this.realmGet$macAddress().toLowerCase(Locale.ROOT) : null);
    }

    /**
     * Resolves the user to a local id and delegates to the id overload.
     */
    public boolean isOwnedBy(RealmUserModel user) {
        return isOwnedBy(RealmUserModel.getUserLocalId(user));
    }

    /**
     * Requires a valid id and a set owner; otherwise returns false instead of comparing.
     */
    public boolean isOwnedBy(long userId) {
        // Parsed as (valid && owner != null) ? compare : false, so a null owner never reaches
        // getLocalId.
        return RealmUserModel.isUserIdValid(userId) && this.realmGet$owner() != null ? (userId == this.realmGet$owner().getLocalId()) : false;
    }

    public boolean isSharedTo(RealmUserModel user) {
        return isSharedTo(RealmUserModel.getUserLocalId(user));
    }

    /**
     * Invalid ids and a null list both return false before the list is scanned.
     */
    public boolean isSharedTo(long userId) {
        if (RealmUserModel.isUserIdInvalid(userId)) {
            return false;
        }
        if (this.realmGet$sharedUsers() == null) {
            return false;
        }
        // Linear scan that stops at the first shared user whose local id matches.
        for (RealmUserModel user : (RealmList<RealmUserModel>) this.realmGet$sharedUsers()) {
            if (userId == user.getLocalId()) {
                return true;
            }
        }
        return false;
    }

    public boolean isOwnedByOrSharedTo(RealmUserModel user) {
        return isOwnedByOrSharedTo(RealmUserModel.getUserLocalId(user));
    }

    /**
     * Ownership is checked first, and the shared list is scanned only when the user is not the
     * owner.
     */
    private boolean isOwnedByOrSharedTo(long userId) {
        return isOwnedBy(userId) || isSharedTo(userId);
    }

    /**
     * The server's id for this device, stored as a string; null until updateFromRemoteSql fills
     * it.
     */
    public String getRemoteSqlId() {
        return realmGet$idRemoteSql();
    }

    /**
     * The MAC address serves as the local id for ResolveInfo.
     */
    @Override
    public String getLocalId() {
        return realmGet$macAddress();
    }

    /**
     * Adds the entry, or overwrites an entry equal to it under RealmString's equals, so the
     * pending list holds each field name at most once.
     */
    private static void addLocalToRemoteUpdate(@NonNull RealmList<RealmString> localToRemoteSqlUpdatesList, @NonNull RealmString fieldName) {
        // indexOf relies on RealmString's equals to detect duplicates.
        int ix = localToRemoteSqlUpdatesList.indexOf(fieldName);
        if (ix < 0) {
            localToRemoteSqlUpdatesList.add(fieldName);
        } else {
            localToRemoteSqlUpdatesList.set(ix, fieldName);
        }
    }
    
    /**
     * Records a remote field name for the next remote update; names the REST API does not mark
     * writable for RemoteDevice are dropped.
     */
    private void addLocalUpdate(String fieldName) {
        // Filters by the remote field name, such as "device_name", not by the Realm field name.
        if (!BralaraRestApiUtils.isFieldRemoteWritable(BralaraRestApi.RemoteDevice.class, fieldName)) {
            return;
        }
        // Locks on this instance, like the begin and end methods, so a field name is not appended
        // while those methods move the list.
        synchronized (this) {
            // No duplicate check here, so calling setName twice appends "device_name" twice;
            // beginRemoteUpdate collapses duplicates in the set it returns.
            RealmString localUpdate = RealmString.fromString(fieldName);
            realmGet$localToRemoteSqlUpdates5().add(localUpdate);
        }
    }

    /**
     * True only when field names are waiting and no update is in flight, so callers do not start a
     * second round while one is pending.
     */
    @Override
    public boolean hasLocalUpdates() {
        synchronized (this) {
            // For example, one queued name with an empty pending list returns true; after
            // beginRemoteUpdate moves it, this returns false.
            return (realmGet$localToRemoteSqlUpdates5().size() > 0) && !isRemoteUpdatePending();
        }
    }

    /**
     * A non-empty pending list means beginRemoteUpdate ran and endRemoteUpdate has not yet been
     * called.
     */
    @Override
    public boolean isRemoteUpdatePending() {
        synchronized (this) {
            return (realmGet$localToRemoteSqlUpdatesPending5().size() > 0);
        }
    }

    /**
     * Moves every queued field name into the pending list and returns the distinct names to send;
     * endRemoteUpdate must be called before this can run again.
     */
    @Override
    public Set<String> beginRemoteUpdate(@NonNull Realm realm) {
        RealmUtils.throwIllegalArgumentExceptionIfNull(realm);
        synchronized (this) {
            // Throws on a second begin, so two overlapping remote updates cannot share one pending
            // list.
            if (isRemoteUpdatePending()) {
                throw new IllegalStateException("beginRemoteUpdate is already pending; call endRemoteUpdate(...) first");
            }
            // LinkedHashSet keeps the queue order and drops repeats, so a queue of ["device_name",
            // "device_name"] returns one name.
            Set<String> fieldNames = new LinkedHashSet<String>(realmGet$localToRemoteSqlUpdates5().size());
            // Opens a transaction only when the caller has none, because the list changes below
            // need one.
            boolean isInTransaction = realm.isInTransaction();
            if (!isInTransaction) {
                realm.beginTransaction();
            }
            for (Iterator<RealmString> iterator = realmGet$localToRemoteSqlUpdates5().iterator(); iterator.hasNext();) { 
                RealmString localUpdate = iterator.next();
                String fieldName = localUpdate.getValue();
                // A null value becomes "" so that the returned set holds no nulls.
                fieldNames.add(fieldName != null ? fieldName : "");
                // Adds the same RealmString object to the pending list, so it can later be moved
                // back whole.
                addLocalToRemoteUpdate(realmGet$localToRemoteSqlUpdatesPending5(), localUpdate);
                // Removes through the iterator so that the queue ends up empty without modifying
                // the list outside the loop.
                iterator.remove();
            }
            // Commits only a transaction opened here; a caller's transaction stays open for the
            // caller to commit.
            if (!isInTransaction) {
                realm.commitTransaction();
            }
            return fieldNames;
        }
    }

    /**
     * Finishes a round: true for mergePendingUpdates drops the pending names once the server has
     * them, false puts them back in the queue to retry; returns whether names remain queued.
     */
    @Override
    public boolean endRemoteUpdate(@NonNull Realm realm, boolean mergePendingUpdates) {
        RealmUtils.throwIllegalArgumentExceptionIfNull(realm);
        synchronized (this) {
            boolean isInTransaction = realm.isInTransaction();
            if (!isInTransaction) {
                realm.beginTransaction();
            }
            boolean didChange = false;
            // On success, clearing the pending list is the only change, and it counts as a change
            // only if something was pending.
            if (mergePendingUpdates) {
                if (realmGet$localToRemoteSqlUpdatesPending5().size() > 0) {
                    realmGet$localToRemoteSqlUpdatesPending5().clear();
                    didChange = true;
                }
            } else {
                // Move the pending updates back to the end of the local updates list.
                for (Iterator<RealmString> iterator = realmGet$localToRemoteSqlUpdatesPending5().iterator(); iterator.hasNext(); ) {
                    // Each pending entry is removed first and then re-added to the queue unless an
                    // equal entry is already there, so a retry never doubles a name the user
                    // queued again meanwhile.
                    RealmString pending = iterator.next();
                    iterator.remove();
                    // Failure example: pending ["device_name"] with queue ["device_tag"] leaves
                    // the queue as ["device_tag", "device_name"] and the pending list empty.
                    boolean contains = realmGet$localToRemoteSqlUpdates5().indexOf(pending) >= 0;
                    if (!contains /* not already referenced */) {
                        realmGet$localToRemoteSqlUpdates5().add(pending);
                    }
                    didChange = true;
                }
            }
            // A transaction opened here is committed only if a list changed, and cancelled
            // otherwise, so an idle call writes nothing.
            if (!isInTransaction) {
                if (didChange) {
                    realm.commitTransaction();
                } else {
                    realm.cancelTransaction();
                }
            }
            // The pending list is now empty, so this reports whether any queued names are still
            // waiting to be sent.
            return hasLocalUpdates();
        }
    }

    public String getMacAddress() {
        return realmGet$macAddress();
    }

    /**
     * Formats the stored MAC string for display with the Bluetooth helper.
     */
    public String getMacAddressPretty() {
        return PbBluetoothUtils.macAddressStringToPrettyString(getMacAddress());
    }

    public int getModelNumber() {
        return realmGet$modelNumber();
    }

    public String getName() {
        return realmGet$name();
    }

    /**
     * Trims the name, writes it only if it differs, queues "device_name" for the server, and
     * returns whether it changed.
     */
    public boolean setName(@NonNull Realm realm, String name) {
        RealmUtils.throwIllegalArgumentExceptionIfNull(realm);
        // Trimming happens before the comparison, so "  Keys " equals a stored "Keys" and returns
        // false without a write.
        name = name != null ? name.trim() : name;
        // PbObjects.equals also covers null, so setting null over a stored null does nothing.
        if (PbObjects.equals(name, this.realmGet$name())) {
            return false;
        }
        else {
            boolean isInTransaction = realm.isInTransaction();
            if (!isInTransaction) {
                realm.beginTransaction();
            }
            
            realmSet$name(name);
            // Queued inside the same transaction as the value, so the field and its pending remote
            // update are committed together.
            addLocalUpdate("device_name");
            
            if (!isInTransaction) {
                realm.commitTransaction();
            }
            
            return true;
        }
    }

    public String getDescription() {
        return realmGet$description();
    }

    /**
     * Same trim-compare-write flow as setName, but it queues no remote update, so description
     * changes stay local.
     */
    public boolean setDescription(@NonNull Realm realm, String description) {
        RealmUtils.throwIllegalArgumentExceptionIfNull(realm);
        // A null description stays null rather than being trimmed.
        description = description != null ? description.trim() : description;
        if (PbObjects.equals(description, this.realmGet$description())) {
            return false;
        }
        else {
            boolean isInTransaction = realm.isInTransaction();
            if (!isInTransaction) {
                realm.beginTransaction();
            }
            
            realmSet$description(description);
            
            if (!isInTransaction) {
                realm.commitTransaction();
            }
            
            return true;
        }
    }

    public RealmUserModel getOwner() {
        return realmGet$owner();
    }

    public RealmList<RealmUserModel> getSharedUsers() {
        return realmGet$sharedUsers();
    }

    /**
     * Wraps the list replacement in a transaction when the caller has none.
     */
    private void setSharedUsers(@NonNull Realm realm, Collection<RealmUserModel> sharedUsers) {
        RealmUtils.throwIllegalArgumentExceptionIfNull(realm);
        boolean isInTransaction = realm.isInTransaction();
        if (!isInTransaction) {
            realm.beginTransaction();
        }
        setSharedUsers(sharedUsers);
        if (!isInTransaction) {
            realm.commitTransaction();
        }
    }

    /**
     * Replaces the list contents; a null collection leaves the device shared to nobody.
     */
    private void setSharedUsers(Collection<RealmUserModel> sharedUsers) {
        // Clearing first means the result holds exactly the given users, in the order of the
        // collection.
        realmGet$sharedUsers().clear();
        if (sharedUsers != null) {
            realmGet$sharedUsers().addAll(sharedUsers);
        }
        updateSharedUsers();
    }

    /**
     * RealmUtils.beginTransaction reports whether it opened a transaction, and only that case is
     * committed here.
     */
    private boolean addSharedUser(@NonNull Realm realm, @NonNull RealmUserModel sharedUser) {
        RealmUtils.throwIllegalArgumentExceptionIfNull(realm);
        boolean transactionStarted = RealmUtils.beginTransaction(realm);
        boolean result = addSharedUser(sharedUser);
        if (transactionStarted) {
            RealmUtils.commitTransaction(realm);
        }
        return result;
    }

    /**
     * Returns false when the user was already shared, so callers can tell if anything changed.
     */
    private boolean addSharedUser(@NonNull RealmUserModel sharedUser) {
        if (addSharedUserInternal(sharedUser)) {
            updateSharedUsers();
            return true;
        }
        return false;
    }

    /**
     * Package-private add with no transaction handling; it needs an open transaction on a managed
     * model and skips users the list already contains.
     */
    boolean addSharedUserInternal(@NonNull RealmUserModel sharedUser) {
        // contains relies on the user model's equals, so one user is not added twice.
        if (!realmGet$sharedUsers().contains(sharedUser)) {
            realmGet$sharedUsers().add(sharedUser);
            return true;
        }
        return false;
    }

    /**
     * Mirrors addSharedUser, committing only the transaction it opened itself.
     */
    private boolean removeSharedUser(@NonNull Realm realm, @NonNull RealmUserModel sharedUser) {
        RealmUtils.throwIllegalArgumentExceptionIfNull(realm);
        boolean transactionStarted = RealmUtils.beginTransaction(realm);
        boolean result = removeSharedUser(sharedUser);
        if (transactionStarted) {
            RealmUtils.commitTransaction(realm);
        }
        return result;
    }

    /**
     * Returns false when the user was not in the list.
     */
    private boolean removeSharedUser(@NonNull RealmUserModel sharedUser) {
        if (realmGet$sharedUsers().remove(sharedUser)) {
            updateSharedUsers();
            return true;
        }
        return false;
    }

    private void updateSharedUsers() {
    }

    public String getDeviceTag() {
        return realmGet$deviceTag();
    }

    /**
     * Trims the tag and writes it only if it differs, then queues "device_tag" so the server
     * receives the new tag.
     */
    public boolean setDeviceTag(@NonNull Realm realm, String deviceTag) {
        RealmUtils.throwIllegalArgumentExceptionIfNull(realm);
        // A blank tag trims to "" rather than null, so it is stored as an empty string.
        deviceTag = deviceTag != null ? deviceTag.trim() : deviceTag;
        if (PbObjects.equals(deviceTag, this.realmGet$deviceTag())) {
            return false;
        }
        else {
            boolean isInTransaction = realm.isInTransaction();
            if (!isInTransaction) {
                realm.beginTransaction();
            }
            
            realmSet$deviceTag(deviceTag);
            // The tag is indexed and used by getDeviceModelByTag, so a change here affects which
            // device that lookup returns.
            addLocalUpdate("device_tag");
            
            if (!isInTransaction) {
                realm.commitTransaction();
            }
            
            return true;
        }
    }

    /**
     * Decodes the stored bytes once and caches the bitmap on this instance, not in Realm.
     */
    public Bitmap getImage() {
        // If decoding yields null, the cache stays null and decoding is tried again on the next
        // call.
        if ((imageBitmap == null) && (realmGet$imageBytes() != null)) {
            // decodeByteArray returns null for bytes it cannot decode, so callers must handle a
            // null image even when bytes are stored.
            imageBitmap = BitmapFactory.decodeByteArray(realmGet$imageBytes(), 0, realmGet$imageBytes().length);
        }
        return imageBitmap;
    }

    /**
     * Arrays.equals treats two null arrays as equal, so clearing an image that was already empty
     * returns false.
     */
    private boolean setImage(@NonNull Realm realm, byte[] imageBytes) {
        RealmUtils.throwIllegalArgumentExceptionIfNull(realm);
        // Compares array contents, not references, so the same bytes in a new array cause no
        // write.
        if (Arrays.equals(imageBytes, this.realmGet$imageBytes())) {
            return false;
        }
        else {
            boolean isInTransaction = realm.isInTransaction();
            if (!isInTransaction) {
                realm.beginTransaction();
            }
            
            realmSet$imageBytes(imageBytes);
            // The cache is cleared before getImage so that the new bytes are decoded instead of
            // the old bitmap being returned.
            imageBitmap = null;
            imageBitmap = getImage();
            
            if (!isInTransaction) {
                realm.commitTransaction();
            }
            
            return true;
        }
    }

    /**
     * Null when no scanned location has been stored yet.
     */
    @Nullable
    public Location getLastLocationScanned() {
        return (realmGet$lastLocationScanned() != null) ? realmGet$lastLocationScanned().getValue() : null;
    }

    @Nullable
    public Location getLastLocationFound() {
        return (realmGet$lastLocationFound() != null) ? realmGet$lastLocationFound().getValue() : null;
    }

    /**
     * Stores a new scanned location unless it equals the current one apart from its time.
     */
    public boolean setLastLocationScanned(@NonNull Realm realm, Location lastLocationScanned) {
        RealmUtils.throwIllegalArgumentExceptionIfNull(realm);
        // A fix that differs only by timestamp is ignored, so repeated scans at the same spot
        // cause no writes.
        if (PbLocationUtils.equalsIgnoreTime(lastLocationScanned, getLastLocationScanned())) {
            return false;
        }
        else {
            boolean isInTransaction = realm.isInTransaction();
            if (!isInTransaction) {
                realm.beginTransaction();
            }
            
            // Wraps the Location in a RealmLocation created in this realm, replacing the old link.
            realmSet$lastLocationScanned(RealmLocation.create(realm, lastLocationScanned));
            
            if (!isInTransaction) {
                realm.commitTransaction();
            }
            
            return true;
        }
    }

    /**
     * Same flow as setLastLocationScanned, applied to the found location that setIsLost(false)
     * clears.
     */
    public boolean setLastLocationFound(@NonNull Realm realm, Location lastLocationFound) {
        RealmUtils.throwIllegalArgumentExceptionIfNull(realm);
        // Ignores changes that affect only the time, as for the scanned location.
        if (PbLocationUtils.equalsIgnoreTime(lastLocationFound, getLastLocationFound())) {
            return false;
        }
        else {
            boolean isInTransaction = realm.isInTransaction();
            if (!isInTransaction) {
                realm.beginTransaction();
            }
            
            realmSet$lastLocationFound(RealmLocation.create(realm, lastLocationFound));
            
            if (!isInTransaction) {
                realm.commitTransaction();
            }
            
            return true;
        }
    }

    /**
     * An unset stored value is read with false passed as the fallback.
     */
    public Boolean isLost() {
        return PbBoolean.toBoolean(realmGet$isLost(), false);
    }

    /**
     * Writes the flag when it was unset or differs, adjusts the linked lost-and-found fields, and
     * queues "is_lost" for the server.
     */
    public boolean setIsLost(@NonNull Realm realm, boolean isLost) {
        RealmUtils.throwIllegalArgumentExceptionIfNull(realm);
        // A stored null never counts as equal, so the first call always writes, even with false.
        if ((realmGet$isLost() != null) && (isLost == realmGet$isLost())) {
            return false;
        }
        else {
            boolean isInTransaction = realm.isInTransaction();
            if (!isInTransaction) {
                realm.beginTransaction();
            }
            
            realmSet$isLost(isLost);
            // Marking the device lost clears the dismissed time, so the reminder is due at once;
            // marking it found drops the found location.
            if (realmGet$isLost()) {
                realmSet$lastLostAndFoundLocationDismissedTimeMillis(null);
            } else {
                // When the device is no longer lost, its found location is cleared, so a later
                // lost period starts without a stale location.
                realmSet$lastLocationFound(null);
            }
            
            // Queued for the server in the same transaction as the flag.
            addLocalUpdate("is_lost");
            
            if (!isInTransaction) {
                realm.commitTransaction();
            }
            
            return true;
        }
    }
    
    /**
     * True when the reminder was never dismissed or was dismissed more than 24 hours ago.
     */
    public boolean isLastLostAndFoundLocationReminderElapsed() {
        // A null time counts as elapsed; setIsLost(true) and onIsAuthenticatedAndSignedIn both set
        // it to null.
        if (realmGet$lastLostAndFoundLocationDismissedTimeMillis() == null) {
            return true;
        } else {
            // Strictly greater than: dismissed at T, this is false at T + 86400000 ms and true 1
            // ms later.
            return (System.currentTimeMillis() - realmGet$lastLostAndFoundLocationDismissedTimeMillis()) > LOST_AND_FOUND_LOCATION_REMINDER_MILLIS;
        }
    }

    /**
     * Records "now" as the dismissal time, which holds the reminder back for the next 24 hours; it
     * always returns true.
     */
    public boolean resetLastLostAndFoundLocationReminder(@NonNull Realm realm) {
        RealmUtils.throwIllegalArgumentExceptionIfNull(realm);
        boolean isInTransaction = realm.isInTransaction();
        if (!isInTransaction) {
            realm.beginTransaction();
        }
        
        // The wall-clock time is stored, so a change of the device clock shifts when the reminder
        // is due again.
        realmSet$lastLostAndFoundLocationDismissedTimeMillis(System.currentTimeMillis());
        
        if (!isInTransaction) {
            realm.commitTransaction();
        }
        
        return true;
    }

    /**
     * Unset reads as Integer.MIN_VALUE, which callers must treat as "no offset".
     */
    public int getTemperatureOffsetCelsius() {
        // Unboxes only after the null check, so an unset value cannot throw.
        return (realmGet$temperatureOffsetCelsius() != null) ? realmGet$temperatureOffsetCelsius() : Integer.MIN_VALUE;
    }

    /**
     * Writes the offset only when it was unset or differs; no remote update is queued.
     */
    private void setTemperatureOffsetCelsius(@NonNull Realm realm, int temperatureOffsetCelsius) {
        RealmUtils.throwIllegalArgumentExceptionIfNull(realm);
        // A stored null always leads to a write, even of Integer.MIN_VALUE.
        if ((realmGet$temperatureOffsetCelsius() != null) && (temperatureOffsetCelsius == realmGet$temperatureOffsetCelsius())) {
            return;
        }
        else {
            boolean isInTransaction = realm.isInTransaction();
            if (!isInTransaction) {
                realm.beginTransaction();
            }
            
            realmSet$temperatureOffsetCelsius(temperatureOffsetCelsius);
            
            if (!isInTransaction) {
                realm.commitTransaction();
            }
            
            return;
        }
    }

    /**
     * Resets per-session state after sign-in: the reminder becomes due and any update left pending
     * returns to the queue.
     */
    public void onIsAuthenticatedAndSignedIn(@NonNull Realm realm) {
        RealmUtils.throwIllegalArgumentExceptionIfNull(realm);
        // Opens the transaction here so that endRemoteUpdate sees one already open and leaves the
        // commit to this method.
        boolean isInTransaction = realm.isInTransaction();
        if (!isInTransaction) {
            realm.beginTransaction();
        }

        // Clear the reminder time.
        realmSet$lastLostAndFoundLocationDismissedTimeMillis(null);

        // Ensure pending remote updates have been reset.
        endRemoteUpdate(realm, /* mergePendingUpdates */ false);
        
        // One commit covers both the cleared time and the moved update names.
        if (!isInTransaction) {
            realm.commitTransaction();
        }
    }
    
    /**
     * Fills only the fields still unset locally from the server copy, so local values are kept
     * over the server's; returns the passed conflictInfo unchanged.
     */
    public ConflictInfo updateFromRemoteSql(@NonNull Realm realm, @NonNull Context context, RealmUserModel owner, @NonNull BralaraRestApi.RemoteDevice remoteDevice, @NonNull ConflictInfo conflictInfo) {
        RealmUtils.throwIllegalArgumentExceptionIfNull(realm);
        // The transactionStarted flag stays true if any beginTransaction call below opened a
        // transaction, so one commit at the end covers all of them.
        boolean transactionStarted = RealmUtils.beginTransaction(realm);

        // -1 is the constructor default, so a model number is taken from the server only for a
        // device that has none yet.
        if (realmGet$modelNumber() == -1) {
            // The OR keeps an earlier true; beginTransaction presumably returns false while one is
            // already open.
            transactionStarted |= RealmUtils.beginTransaction(realm);
            realmSet$modelNumber(remoteDevice.modelNumber);
        }
        
        if (realmGet$idRemoteSql() == null) {
            transactionStarted |= RealmUtils.beginTransaction(realm);
            // The server's int id is stored as text: id 42 becomes "42".
            realmSet$idRemoteSql(Integer.toString(remoteDevice.id));           
        }

        if (realmGet$name() == null) {
            transactionStarted |= RealmUtils.beginTransaction(realm);
            realmSet$name(remoteDevice.deviceName);
        }

        if (realmGet$description() == null) {
            transactionStarted |= RealmUtils.beginTransaction(realm);
        }

        if (realmGet$owner() == null) {
            transactionStarted |= RealmUtils.beginTransaction(realm);
            // The owner is linked only when one is supplied, so a null argument leaves it unset.
            if (owner != null) {
                realmSet$owner(owner);
            }
        }
        
        if (realmGet$temperatureOffsetCelsius() == null) {
            transactionStarted |= RealmUtils.beginTransaction(realm);
        }            
            
        if (realmGet$isLost() == null) {
            transactionStarted |= RealmUtils.beginTransaction(realm);
            // The nullable server flag is converted to a Boolean by PbBoolean; once stored, later
            // syncs leave it unchanged.
            realmSet$isLost(PbBoolean.toBoolean(remoteDevice.isLost));
        }
        
        if (realmGet$deviceTag() == null) {
            transactionStarted |= RealmUtils.beginTransaction(realm);
            // The server's tag is copied only while the local tag is null; an empty local tag is
            // kept.
            realmSet$deviceTag(remoteDevice.deviceTag);
        }

        // Commits only if this method opened the transaction; a caller's transaction is left open.
        if (transactionStarted) {
            RealmUtils.commitTransaction(realm);
        }
        
        // Returns the caller's object, because nothing here records conflicts.
        return conflictInfo;
    }

    /**
     * Localized display name of this model kind, taken from app resources.
     */
    @Override
    public String getModelFriendlyName(@NonNull Context context) {
        // Needs a Context because the name is a string resource.
        return context.getString(R.string.device_model_name);
    }
    
    /**
     * Applies resolved values to name, description and temperature offset, only for devices owned
     * by localOwner; returns false without changes otherwise.
     */
    @Override
    public boolean resolveConflicts(@NonNull RealmUserModel localOwner, @NonNull Realm realm, @NonNull ResolveInfo<? extends RealmModel> resolveInfo) {
        RealmUtils.throwIllegalArgumentExceptionIfNull(realm);
        // We currently only resolve updates made for Sql objects owned by the local user.
        if (!isOwnedBy(localOwner)) {
            return false;
        }
        // Each value goes through the normal setter, so a name change also queues "device_name"
        // for the server.
        for (Iterator iterator = resolveInfo.iterator(); iterator.hasNext(); ) {
            ResolveInfo.ResolveValue resolveValue = (ResolveInfo.ResolveValue) iterator.next();
            String fieldName = resolveValue.getFieldName();
            Object fieldValue = resolveValue.getValue();
            // Switches on Realm field names; values for any other field are skipped.
            switch (fieldName) {
                case REALM_FIELD_NAME: 
                    // The cast assumes the resolved value for a name is a String.
                    setName(realm, (String)fieldValue);
                    break;
                case REALM_FIELD_DESCRIPTION:
                    // Updates the description locally without queuing a remote update.
                    setDescription(realm, (String)fieldValue);
                    break;
                case REALM_FIELD_TEMPERATURE_OFFSET_CELSIUS:
                    // A null value becomes Integer.MIN_VALUE, which is then stored and later read
                    // back as "no offset".
                    setTemperatureOffsetCelsius(realm, (fieldValue != null) ? ((Integer)fieldValue).intValue() : Integer.MIN_VALUE);
                    break;
            }
        }
        // Returns true once ownership passes, whether or not a field actually changed.
        return true;
    }

    // Begin standalone getters and setters.
    @Override
    public String realmGet$description() {
        // On an unmanaged instance these accessors read and write the Java fields directly;
        // Realm's proxy subclass overrides them to use the database.
        return description;
    }

    @Override
    public String realmGet$deviceTag() {
        return deviceTag;
    }

    @Override
    public String realmGet$idRemoteSql() {
        return idRemoteSql;
    }

    @Override
    public byte[] realmGet$imageBytes() {
        return imageBytes;
    }

    @Override
    public Boolean realmGet$isLost() {
        return isLost;
    }

    @Override
    public RealmLocation realmGet$lastLocationFound() {
        return lastLocationFound;
    }

    @Override
    public RealmLocation realmGet$lastLocationScanned() {
        return lastLocationScanned;
    }

    @Override
    public Long realmGet$lastLostAndFoundLocationDismissedTimeMillis() {
        return lastLostAndFoundLocationDismissedTimeMillis;
    }

    @Override
    public RealmList realmGet$localToRemoteSqlUpdates5() {
        return localToRemoteSqlUpdates5;
    }

    @Override
    public RealmList realmGet$localToRemoteSqlUpdatesPending5() {
        return localToRemoteSqlUpdatesPending5;
    }

    @Override
    public String realmGet$macAddress() {
        return macAddress;
    }

    @Override
    public int realmGet$modelNumber() {
        // Returns -1 until a model number has been set, because of the constructor default.
        return modelNumber;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public RealmUserModel realmGet$owner() {
        return owner;
    }

    @Override
    public RealmList realmGet$sharedUsers() {
        return sharedUsers;
    }

    @Override
    public String realmGet$state() {
        // The raw stored string; compare it with State.equals rather than with a State constant
        // directly.
        return state;
    }

    @Override
    public Integer realmGet$temperatureOffsetCelsius() {
        return temperatureOffsetCelsius;
    }

    @Override
    public void realmSet$description(String description) {
        this.description = description;
    }

    @Override
    public void realmSet$deviceTag(String deviceTag) {
        this.deviceTag = deviceTag;
    }

    @Override
    public void realmSet$idRemoteSql(String idRemoteSql) {
        this.idRemoteSql = idRemoteSql;
    }

    @Override
    public void realmSet$imageBytes(byte[] imageBytes) {
        this.imageBytes = imageBytes;
    }

    @Override
    public void realmSet$isLost(Boolean isLost) {
        this.isLost = isLost;
    }

    @Override
    public void realmSet$lastLocationFound(RealmLocation lastLocationFound) {
        this.lastLocationFound = lastLocationFound;
    }

    @Override
    public void realmSet$lastLocationScanned(RealmLocation lastLocationScanned) {
        this.lastLocationScanned = lastLocationScanned;
    }

    @Override
    public void realmSet$lastLostAndFoundLocationDismissedTimeMillis(Long lastLostAndFoundLocationDismissedTimeMillis) {
        this.lastLostAndFoundLocationDismissedTimeMillis = lastLostAndFoundLocationDismissedTimeMillis;
    }

    @Override
    public void realmSet$localToRemoteSqlUpdates5(RealmList localToRemoteSqlUpdates5) {
        // Replaces the list reference itself; the constructor uses this to make sure the list is
        // never null.
        this.localToRemoteSqlUpdates5 = localToRemoteSqlUpdates5;
    }

    @Override
    public void realmSet$localToRemoteSqlUpdatesPending5(RealmList localToRemoteSqlUpdatesPending5) {
        this.localToRemoteSqlUpdatesPending5 = localToRemoteSqlUpdatesPending5;
    }

    @Override
    public void realmSet$macAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public void realmSet$modelNumber(int modelNumber) {
        // Setting -1 marks the model number unknown again, and updateFromRemoteSql will then
        // overwrite it.
        this.modelNumber = modelNumber;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$owner(RealmUserModel owner) {
        this.owner = owner;
    }

    @Override
    public void realmSet$sharedUsers(RealmList sharedUsers) {
        this.sharedUsers = sharedUsers;
    }

    @Override
    public void realmSet$state(String state) {
        // Stores any string without validation; State.equals is what decides whether it names a
        // state.
        this.state = state;
    }

    @Override
    public void realmSet$temperatureOffsetCelsius(Integer temperatureOffsetCelsius) {
        this.temperatureOffsetCelsius = temperatureOffsetCelsius;
    }
    // End standalone getters and setters
}
