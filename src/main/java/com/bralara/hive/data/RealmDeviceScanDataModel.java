package com.bralara.hive.data;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bralara.bluetooth.devices.PbBleDevice;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures;
import com.bralara.common.annotations.NonNullNonEmpty;
import com.bralara.common.logging.PbLog;
import com.bralara.common.util.PbObjects;
import com.bralara.common.util.PbStringUtils;
import com.bralara.hive.realm.RealmLocation;
import com.bralara.hive.realm.RealmUtils;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmObjectSchema;
import io.realm.RealmResults;
import io.realm.RealmSchema;
import io.realm.Sort;
import io.realm.annotations.Index;
import io.realm.com_bralara_hive_data_RealmDeviceScanDataModelRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * RealmDeviceScanData is a model that represents a time-series of data for a BLE device, including RSSI, temperature, location, most
 * fields of which are supposed to come from advertisements we receive repeatedly over time.
 */
public class RealmDeviceScanDataModel extends RealmObject
        implements com_bralara_hive_data_RealmDeviceScanDataModelRealmProxyInterface {
    // *** Constants ***

    private static final String TAG = PbLog.TAG(RealmDeviceScanDataModel.class);

    /**
     * These strings must match the field names below exactly, because queries and the schema
     * migration refer to fields only through them.
     */
    private static final String REALM_FIELD_MAC_ADDRESS = "macAddress";
    private static final String REALM_FIELD_IS_UPLOADED = "isUploaded";
    private static final String REALM_FIELD_TIMESTAMP = "timestamp";
    private static final String REALM_FIELD_RSSI = "rssi";
    private static final String REALM_FIELD_TEMPERATURE_CELSIUS = "temperatureCelsius";
    private static final String REALM_FIELD_LOCATION = "location";

    @NonNull
    private static final String REALM_CLASS_NAME = RealmUtils.getModelClassName(RealmDeviceScanDataModel.class);

    /**
     * Called for each item as beginUploading marks it, while still inside that method's
     * transaction.
     */
    public interface BeginUploadingCallbacks {
        void onDeviceScanDataModelAdded(final RealmDeviceScanDataModel deviceScanDataModel);
    }

    /** MAC address, as a string, that this set of data corresponds to. */
    @Index
    private String macAddress;
    /** A flag that indicates if this {@link RealmDeviceScanDataModel} has been uploaded to the server. */
    @Index
    private Boolean isUploaded;
    /** Timestamp of the earliest advertisement packet used to generate this {@link RealmDeviceScanDataModel}. */
    @Index
    private Date timestamp;
    /** Smoothed RSSI / signal-level value collected during the duration covered by this {@link RealmDeviceScanDataModel} */
    private Integer rssi;
    /** Temperature value collected during the duration covered by this {@link RealmDeviceScanDataModel} */
    private Integer temperatureCelsius;
    /** Location value collected sometime in expected neighborhood of the {@link #timestamp} covered by this {@link RealmDeviceScanDataModel} */
    private RealmLocation location;

    public RealmDeviceScanDataModel() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    RealmDeviceScanDataModel(@NonNullNonEmpty final String macAddress, final boolean isUploaded, @NonNull final Date timestamp, final Integer signalLevelRssi, final Integer temperatureCelsius,
            @NonNull final Location location) {
        // Realm-generated proxies need their object context injected before any realmSet$ call.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.realmSet$macAddress(macAddress);
        // For new local data isUploaded stays null, not false. Null marks a record whose upload
        // has never been started.
        if (isUploaded) this.realmSet$isUploaded(true);
        this.realmSet$timestamp(timestamp);
        this.realmSet$rssi(signalLevelRssi);
        this.realmSet$temperatureCelsius(temperatureCelsius);
        // The Location is stored wrapped in a RealmLocation.
        this.realmSet$location(new RealmLocation(location));
    }

    private RealmDeviceScanDataModel(@NonNullNonEmpty final String macAddress, final boolean isUploaded, final long timestampMillis, final Integer signalLevelRssi, final Integer temperatureCelsius,
            final Location location) {
        this(macAddress, isUploaded, new Date(timestampMillis), signalLevelRssi, temperatureCelsius, location);
    }

    @Nullable
    private static Location newLocation(final BralaraRestApi.RemoteDevice remoteDevice) {
        // Latitude, longitude and the timestamp must all be present. If any one is missing the
        // result is null, and so no scan data is built.
        if ((remoteDevice == null) || (remoteDevice.lastLocationLatitude == null) || (remoteDevice.lastLocationLongitude == null) ||
                (remoteDevice.lastLocationTimestamp == null)) {
            return null;
        }
        final Location location = new Location("Acme");
        location.setLatitude(remoteDevice.lastLocationLatitude);
        location.setLongitude(remoteDevice.lastLocationLongitude);
        location.setTime(remoteDevice.lastLocationTimestamp);
        return location;
    }

    /**
     * Creates a new {@link RealmDeviceScanDataModel} from the lastLocation and corresponding lastTemperatureCelsius values of a nearby RemoteDevice.
     * This is to be called when Realm is already in a transaction, and merely constructs the object (as managed or unmanaged) to be added or manipulated in the given Realm.
     *
     * @param fromRemoteDevice Device from which data should be taken.
     * @return RealmDeviceScanDataModel object or null if location data is missing.
     */
    @Nullable
    public static RealmDeviceScanDataModel newDeviceScanData(final BralaraRestApi.RemoteDevice fromRemoteDevice) {
        final Location location = newLocation(fromRemoteDevice);
        if (location == null) {
            return null;
        }
        final String macAddress = fromRemoteDevice.macAddress;
        final long timestampMillis = fromRemoteDevice.lastLocationTimestamp;
        final Integer temperatureCelsius = fromRemoteDevice.lastTemperatureCelsius;
        // Data that came from the server is marked uploaded, so beginUploading never sends it
        // back.
        final boolean isUploaded = true;
        // A remote device supplies no RSSI, so rssi stays null and toString omits it.
        return new RealmDeviceScanDataModel(macAddress, isUploaded, timestampMillis, null, temperatureCelsius, location);
    }


    /**
     * Creates a new {@link RealmDeviceScanDataModel} with the current rssi, temperatureCelsius, and location values of a nearby BLE Device.
     * This is to be called when Realm is already in a transaction, and merely constructs the object (as managed or unmanaged) to be added or manipulated in the given Realm.
     *
     * @param device    Bluetooth device from which the rssi (and temperature if supported by the bluetooth device) should be taken.
     * @param location  Location of the bluetooth device;
     * @param timestamp A Date representing the timestamp for the rssi, temperature and location, or null for the current time;
     * @return RealmDeviceScanDataModel object or null if the device or location is missing;
     */
    @Nullable
    public static RealmDeviceScanDataModel newDeviceScanData(final PbBleDevice device, final Location location, final Date timestamp) {
        if (device == null) {
            return null;
        }

        if (location == null) {
            return null;
        }

        final String macAddress = device.getMacAddressString();
        // A null timestamp stamps the reading with the current time.
        final Date date = timestamp == null ? new Date() : timestamp;
        final int rssi = device.getSignalLevelRssiSmoothed();

        Integer temperatureCelsius = null;
        // Devices without the temperature feature leave temperature null.
        if (device instanceof PbBleDeviceFeatures.IFeatureTemperatureCelsius) {
            temperatureCelsius = ((PbBleDeviceFeatures.IFeatureTemperatureCelsius) device).getTemperatureCelsius();
        }
        // The feature's undefined value is also stored as null, so only real readings are kept.
        if (PbBleDeviceFeatures.FeatureTemperatureCelsius.isUndefined(temperatureCelsius)) {
            temperatureCelsius = null;
        }

        // Passing false makes the constructor leave isUploaded null, so the next beginUploading
        // picks this record up.
        final boolean isUploaded = false;
        return new RealmDeviceScanDataModel(macAddress, isUploaded, date, rssi, temperatureCelsius, location);
    }

    /**
     * Gets a list of all non-uploaded {@link RealmDeviceScanDataModel} entries, in oldest-to-newest order.
     *
     * @param realm        Realm object to use to perform the query.
     * @param maxItemCount Maximum number of entries to return.  If the max count is less, the count in Realm, then it will be trimmed to
     *                     include only the oldest entries.  Set this to 0, to get all non-uploaded items.
     * @return One or more entries in desired order, or an empty list.
     */
    @NonNull
    public static List<RealmDeviceScanDataModel> getNonUploadedOldestToNewest(@NonNull final Realm realm, final int maxItemCount) {
        RealmUtils.throwIllegalArgumentExceptionIfNull(realm); // For code simplicity

        // Matches both null (never started) and false (started or failed), oldest first. For
        // example, 10 such records with maxItemCount 3 give the 3 oldest.
        RealmResults<RealmDeviceScanDataModel> items = realm.where(RealmDeviceScanDataModel.class).isNull(REALM_FIELD_IS_UPLOADED).or().equalTo(REALM_FIELD_IS_UPLOADED, false).sort(REALM_FIELD_TIMESTAMP,
                Sort.ASCENDING).findAll();

        // If trimming is desired, trim it
        if ((maxItemCount > 0) && (items.size() > maxItemCount)) {
            // subList is a view over the live results. A maxItemCount of 0 or below skips trimming
            // and returns the whole result set.
            List result = items.subList(0, maxItemCount);
            return result;
        } else {
            return items;
        }
    }

    /**
     * Gets list of all {@link RealmDeviceScanDataModel} entries for a device, most recent first.
     *
     * @param realm        Realm object to use to perform the query.
     * @param macAddress   MAC address for which scan data is to be returned.
     * @param maxItemCount Maximum number of entries to return.  If the max count is less, the count in Realm, then it will be trimmed to
     *                     include only the newest entries.  Set this to 0, to get all items.
     * @return One or more entries in most-recent-first order for the specific device, or an empty list.
     */
    @NonNull
    public static List<RealmDeviceScanDataModel> getScanData(@NonNull final Realm realm, @NonNullNonEmpty final String macAddress, final int maxItemCount) {
        RealmUtils.throwIllegalArgumentExceptionIfNull(realm); // For code simplicity

        // Sorted newest first, so trimming keeps the most recent maxItemCount entries.
        RealmResults<RealmDeviceScanDataModel> items = realm.where(RealmDeviceScanDataModel.class).equalTo(REALM_FIELD_MAC_ADDRESS,
                macAddress).sort(REALM_FIELD_TIMESTAMP, Sort.DESCENDING).findAll();

        // If trimming is desired, trim it
        if ((maxItemCount > 0) && (items.size() > maxItemCount)) {
            List result = items.subList(0, maxItemCount);
            return result;
        } else {
            return items;
        }
    }

    /** Adds the given {@link RealmDeviceScanDataModel} to Realm, opening and committing a transaction if one isn't already open. */
    public static void addScanData(@NonNull final Realm realm, final RealmDeviceScanDataModel rebuiltDeviceScanData) {
        RealmUtils.throwIllegalArgumentExceptionIfNull(realm); // For code simplicity
        if (rebuiltDeviceScanData == null) {
            return;
        }

        // Joins an outer transaction when one is open and leaves its commit to the caller.
        boolean wasAlreadyInTransaction = realm.isInTransaction();

        if (!wasAlreadyInTransaction) realm.beginTransaction();

        // copyToRealm stores a managed copy; the passed object itself stays unmanaged.
        realm.copyToRealm(rebuiltDeviceScanData);

        if (!wasAlreadyInTransaction) realm.commitTransaction();
    }

    public static boolean equals(final RealmDeviceScanDataModel a, final RealmDeviceScanDataModel b) {
        return PbObjects.equals(a, b);
    }

    public static String toString(final RealmDeviceScanDataModel realmDeviceScanDataModel) {
        return (realmDeviceScanDataModel == null) ? "null" : realmDeviceScanDataModel.toString();
    }

    public static RealmObjectSchema migrateRealmObjectSchema(final DynamicRealm realm, final long oldVersion, final long newVersion) {

        // Sanity check
        RealmUtils.throwIllegalArgumentExceptionIfNull(realm);

        // Get all schemas
        final RealmSchema schema = realm.getSchema();


        // Get current class schema, or create it
        RealmObjectSchema result;
        // Only missing fields and indexes are added, so this can run against a schema from any
        // earlier version, or against none.
        if (schema.contains(REALM_CLASS_NAME)) {
            result = schema.get(REALM_CLASS_NAME);
        } else {
            result = schema.create(REALM_CLASS_NAME);
        }

        // Add MAC Address
        if (!result.hasField(REALM_FIELD_MAC_ADDRESS)) result.addField(REALM_FIELD_MAC_ADDRESS, String.class);
        if (!result.hasIndex(REALM_FIELD_MAC_ADDRESS)) result.addIndex(REALM_FIELD_MAC_ADDRESS);

        // Add is Uploaded
        if (!result.hasField(REALM_FIELD_IS_UPLOADED)) result.addField(REALM_FIELD_IS_UPLOADED, Boolean.class);
        if (!result.hasIndex(REALM_FIELD_IS_UPLOADED)) result.addIndex(REALM_FIELD_IS_UPLOADED);

        // Add timestamp
        if (!result.hasField(REALM_FIELD_TIMESTAMP)) result.addField(REALM_FIELD_TIMESTAMP, Date.class);
        if (!result.hasIndex(REALM_FIELD_TIMESTAMP)) result.addIndex(REALM_FIELD_TIMESTAMP);

        // Add rssi
        if (!result.hasField(REALM_FIELD_RSSI)) result.addField(REALM_FIELD_RSSI, Integer.class);

        // Add temperatureCelsius
        if (!result.hasField(REALM_FIELD_TEMPERATURE_CELSIUS)) result.addField(REALM_FIELD_TEMPERATURE_CELSIUS, Integer.class);

        // Add location
        if (!result.hasField(REALM_FIELD_LOCATION)) result.addRealmObjectField(REALM_FIELD_LOCATION, RealmLocation.migrateRealmObjectSchema(realm, oldVersion, newVersion));

        // Return final result
        return result;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append(RealmUtils.getManagedOrUnmanagedString(this));
        sb.append("{ ");
        sb.append(REALM_FIELD_MAC_ADDRESS);
        sb.append('=');
        sb.append(PbStringUtils.quote(this.realmGet$macAddress()));
        sb.append(", ");
        sb.append(REALM_FIELD_IS_UPLOADED);
        sb.append('=');
        sb.append(this.realmGet$isUploaded());
        sb.append(", ");
        sb.append(REALM_FIELD_TIMESTAMP);
        sb.append('=');
        sb.append(this.realmGet$timestamp());
        // rssi and temperature are printed only when they are set.
        if (this.realmGet$rssi() != null) {
            sb.append(", ");
            sb.append(REALM_FIELD_RSSI);
            sb.append('=');
            sb.append(this.realmGet$rssi());
        }
        if (this.realmGet$temperatureCelsius() != null) {
            sb.append(", ");
            sb.append(REALM_FIELD_TEMPERATURE_CELSIUS);
            sb.append('=');
            sb.append(this.realmGet$temperatureCelsius());
        }
        sb.append(", ");
        sb.append(REALM_FIELD_LOCATION);
        sb.append('=');
        sb.append(this.realmGet$location());
        sb.append(" }");

        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Only MAC address, timestamp and location are compared; rssi, temperature and isUploaded
        // are ignored.
        if (!(o instanceof RealmDeviceScanDataModel)) return false;
        RealmDeviceScanDataModel other = (RealmDeviceScanDataModel) o;

        // Check MAC address
        if (!PbObjects.equals(this.realmGet$macAddress(), other.realmGet$macAddress())) return false;

        // Check timestamp
        if (this.realmGet$timestamp() != other.realmGet$timestamp()) {
            // Timestamps are compared to the second because milliseconds are zeroed. For example,
            // 1000 ms and 1999 ms after the epoch compare equal.
            if (this.realmGet$timestamp() == null || other.realmGet$timestamp() == null) return false;
            Calendar calA = Calendar.getInstance();
            calA.setTime(this.realmGet$timestamp());
            calA.set(Calendar.MILLISECOND, 0);

            Calendar calB = Calendar.getInstance();
            calB.setTime(other.realmGet$timestamp());
            calB.set(Calendar.MILLISECOND, 0);

            if (calA.compareTo(calB) != 0) return false;
        }

        // Check location
        if (this.realmGet$location() != other.realmGet$location()) {
            if (this.realmGet$location() == null || other.realmGet$location() == null) return false;
            Location lA = this.realmGet$location().getValue();
            Location lB = other.realmGet$location().getValue();
            if (lA != lB) {
                if (lA == null || lB == null) return false;
                // Coordinates are truncated to whole millionths of a degree, so 47.1234569 becomes
                // 47123456. Positions closer than that compare equal.
                int latA = (int) (lA.getLatitude() * 1E6);
                int lngA = (int) (lA.getLongitude() * 1E6);
                int latB = (int) (lB.getLatitude() * 1E6);
                int lngB = (int) (lB.getLongitude() * 1E6);
                if (latA != latB) return false;
                if (lngA != lngB) return false;
            }
        }

        return true;
    }

    public String getMacAddress() {
        return this.realmGet$macAddress();
    }

    public Date getTimestamp() {
        return this.realmGet$timestamp();
    }

    public Integer getRssi() {
        return this.realmGet$rssi();
    }

    public Integer getTemperatureCelsius() {
        return this.realmGet$temperatureCelsius();
    }

    public Location getLocation() {
        return this.realmGet$location().getValue();
    }

    /**
     * Gets a time-stamp to use as the oldest allowed device scan data history.
     *
     * @param macAddress       Mac address to enforce history limit on.
     * @param maxHistoryLength Maximum number of device scan records to retain, or 0 for no limit.
     * @return Timestamp, or null if there will be no enforcement of history length.
     */
    @Nullable
    public static Date getHistoryLimitTimestamp(@NonNull final Realm realm, @NonNullNonEmpty final String macAddress, final int maxHistoryLength) {
        RealmUtils.throwIllegalArgumentExceptionIfNull(realm); // For code simplicity

        List<RealmDeviceScanDataModel> scanDataList = RealmDeviceScanDataModel.getScanData(realm, macAddress, 0);
        return ((maxHistoryLength > 0) && (scanDataList.size() > maxHistoryLength)) ? scanDataList.get(maxHistoryLength - 1).getTimestamp() : null;
    }

    /**
     * Gets a list of all non-uploaded {@link RealmDeviceScanDataModel} entries, in oldest-to-newest order, and marks them as undergoing upload.
     *
     * @param realm        Realm object to use to perform the query.
     * @param maxItemCount Maximum number of entries to return.  If the max count is less, the count in Realm, then it will be trimmed to
     *                     include only the oldest entries.  Set this to 0, to get all non-uploaded items.
     * @return One or more entries in desired order, or an empty list.
     */
    @NonNull
    public static List<RealmDeviceScanDataModel> beginUploading(@NonNull final Realm realm, final int maxItemCount) {
        return beginUploading(realm, maxItemCount, null);
    }

    /**
     * Gets a list of all non-uploaded {@link RealmDeviceScanDataModel} entries, in oldest-to-newest order, and marks them as undergoing upload.
     *
     * @param realm        Realm object to use to perform the query.
     * @param maxItemCount Maximum number of entries to return.  If the max count is less, the count in Realm, then it will be trimmed to
     *                     include only the oldest entries.  Set this to 0, to get all non-uploaded items.
     * @param callbacks    Optional callbacks for inspecting deviceScanDataModel objects as they are found and locked.  Caller should do no writing to items found.
     * @return One or more entries in desired order, or an empty list.
     */
    @NonNull
    public static List<RealmDeviceScanDataModel> beginUploading(@NonNull final Realm realm, final int maxItemCount, final BeginUploadingCallbacks callbacks) {
        RealmUtils.throwIllegalArgumentExceptionIfNull(realm); // For code simplicity

        final List<RealmDeviceScanDataModel> nonUploadedOldestToNewest = getNonUploadedOldestToNewest(realm, maxItemCount);
        final int count = nonUploadedOldestToNewest.size();

        PbLog.v(TAG, "beginUploading: nonUploadedOldestToNewest.size() == " + count);

        if (count > 0) {
            // Joins an outer transaction if one is open. Otherwise it opens its own, which is
            // committed only when some item changed and cancelled if none did.
            boolean wasAlreadyInTransaction = realm.isInTransaction();
            if (!wasAlreadyInTransaction) realm.beginTransaction();

            // Mark all device scan data models as uploading; commit only if any of them changed
            boolean commitTransaction = false;
            for (final RealmDeviceScanDataModel deviceScanDataModel : nonUploadedOldestToNewest) {
                // |= always evaluates the right side, so every item is marked and reported, not
                // just those up to the first change.
                commitTransaction |= deviceScanDataModel.beginUploading();
                if (callbacks != null) callbacks.onDeviceScanDataModelAdded(deviceScanDataModel);
            }

            // If already a transaction, leave it for outer code block
            if (!wasAlreadyInTransaction) {
                if (commitTransaction) realm.commitTransaction();
                else realm.cancelTransaction();
            }
        }

        // Marked items are now false, which still matches the query, so the returned live list
        // keeps them.
        return nonUploadedOldestToNewest;
    }

    /**
     * isUploaded has three states: null means never started, false means an upload was started or
     * the last attempt failed, and true means uploaded. Only null moves to false here, and the
     * return value says whether this record changed.
     */
    public boolean beginUploading() {
        final Boolean isAlreadyUploaded = realmGet$isUploaded();
        if (isAlreadyUploaded != null) {
            return false;
        }
        realmSet$isUploaded(false);
        return true;
    }

    /**
     * Does all its work in one transaction. Each MAC's history limit is cached per MAC address and
     * reused for that MAC's later items.
     */
    public static void endUploading(@NonNull final Realm realm, final List<RealmDeviceScanDataModel> realmDeviceScanDataModelList, final boolean successfulUpload, final int maxDeviceScanDataHistoryLengthForTrimming) {
        RealmUtils.throwIllegalArgumentExceptionIfNull(realm); // For code simplicity

        final boolean wasAlreadyInTransaction = realm.isInTransaction();
        if (!wasAlreadyInTransaction) realm.beginTransaction();
        Map<String, Date> macAddressHistoryLimitTimestamps = new HashMap<>();

        for (final RealmDeviceScanDataModel realmDeviceScanDataModel : realmDeviceScanDataModelList) {
            // Find/cache history limit timestamp for it's MAC
            String macAddress = realmDeviceScanDataModel.getMacAddress();
            Date macAddressHistoryLimitTimestamp = macAddressHistoryLimitTimestamps.get(macAddress);
            if (macAddressHistoryLimitTimestamp == null) {
                macAddressHistoryLimitTimestamp = getHistoryLimitTimestamp(realm, macAddress, maxDeviceScanDataHistoryLengthForTrimming);
                macAddressHistoryLimitTimestamps.put(macAddress, macAddressHistoryLimitTimestamp);
            }

            // Do the work of completing the upload
            realmDeviceScanDataModel.endUploading(successfulUpload, macAddressHistoryLimitTimestamp);
        }
        if (!wasAlreadyInTransaction) realm.commitTransaction();
    }

    private void endUploading(final boolean successfulUpload, final Date macAddressHistoryLimitTimestamp) {
        // A failed upload sets false, so the next beginUploading selects the record again.
        this.realmSet$isUploaded(successfulUpload);
        if (successfulUpload && (macAddressHistoryLimitTimestamp != null)) {
            // Only strictly older records are deleted; one stamped exactly at the limit is kept. A
            // deleted item is invalid, so callers must not read it from their list afterwards.
            if (getTimestamp().compareTo(macAddressHistoryLimitTimestamp) < 0) {
                deleteFromRealm();
            }
        }
    }

    @Override
    public String realmGet$macAddress() {
        return macAddress;
    }

    @Override
    public void realmSet$macAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public Date realmGet$timestamp() {
        return timestamp;
    }

    @Override
    public void realmSet$timestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public Integer realmGet$rssi() {
        return rssi;
    }

    @Override
    public void realmSet$rssi(Integer rssi) {
        this.rssi = rssi;
    }

    @Override
    public Integer realmGet$temperatureCelsius() {
        return temperatureCelsius;
    }

    @Override
    public void realmSet$temperatureCelsius(Integer temperatureCelsius) {
        this.temperatureCelsius = temperatureCelsius;
    }

    @Override
    public RealmLocation realmGet$location() {
        return location;
    }

    @Override
    public void realmSet$location(RealmLocation location) {
        this.location = location;
    }

    @Override
    public Boolean realmGet$isUploaded() {
        return isUploaded;
    }

    @Override
    public void realmSet$isUploaded(Boolean isUploaded) {
        this.isUploaded = isUploaded;
    }
}
