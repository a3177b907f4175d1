/*
 * Persists an android Location in Realm by spreading its fields over nine nullable columns and
 * rebuilding it on demand. setValue writes every column from a Location, or clears them all for
 * null, and also keeps that Location in a non-persisted cache. getValue returns the cache, or,
 * when the cache is empty and the provider column is set, builds a new Location from the columns
 * and caches it. Static helpers convert between RealmList<RealmLocation> and arrays, lists and
 * sets of Location, create managed instances inside a transaction, and add missing columns during
 * a schema migration. Parceling, equality, hashing and toString all go through the rebuilt
 * Location rather than the raw columns.
 */
package com.bralara.hive.realm;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bralara.common.location.PbLocationUtils;
import com.bralara.common.util.PbObjects;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;
import io.realm.annotations.Ignore;
import io.realm.com_bralara_hive_realm_RealmLocationRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RealmLocation extends RealmObject implements Serializable, Parcelable,
        com_bralara_hive_realm_RealmLocationRealmProxyInterface {
    /**
     * Rebuilds an unmanaged instance through the private Parcel constructor, which reads back the
     * single Location that writeToParcel wrote.
     */
    public static final Creator<RealmLocation> CREATOR = new Creator<RealmLocation>() {
        @Override
        public RealmLocation createFromParcel(Parcel in) {
            return new RealmLocation(in);
        }

        @Override
        public RealmLocation[] newArray(int size) {
            return new RealmLocation[size];
        }
    };

    /**
     * Schema name that migrateRealmObjectSchema looks up or creates; it is derived from this class
     * by RealmUtils rather than written out.
     */
    public static final String REALM_CLASS_NAME = RealmUtils.getModelClassName(RealmLocation.class);
    /**
     * Column names checked and added during migration; each must equal the name of the matching
     * persisted field below, since Realm maps fields to columns by name.
     */
    private static final String REALM_FIELD_ACCURACY = "accuracy";
    private static final String REALM_FIELD_ALTITUDE = "altitude";
    private static final String REALM_FIELD_BEARING = "bearing";
    private static final String REALM_FIELD_ELAPSED_REALTIME_NANOS = "elapsedRealtimeNanos";
    private static final String REALM_FIELD_LATITUDE = "latitude";
    private static final String REALM_FIELD_LONGITUDE = "longitude";
    private static final String REALM_FIELD_PROVIDER = "provider";
    private static final String REALM_FIELD_SPEED = "speed";
    private static final String REALM_FIELD_TIMESTAMP = "timestamp";

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Realm fields
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private Float accuracy;
    /**
     * Persisted columns are boxed so each can hold null; setValue writes all nine together, either
     * from one Location or all null, and provider is the marker getValue uses to decide whether a
     * location is stored.
     */
    private Double altitude;
    private Float bearing;
    private Long elapsedRealtimeNanos;
    private Double latitude;
    private Double longitude;
    private String provider;
    private Float speed;
    private Long timestamp;

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Other fields
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Ignore
    private Location value;

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Static helper methods
    /////////////////////////////////////////////////////////////////////////////////////////////////

    public static String toString(@Nullable RealmLocation realmObject) {
        // Null-tolerant form of toString that yields the text null instead of throwing.
        return (realmObject == null) ? "null" : realmObject.toString();
    }

    public static RealmLocation create(@NonNull Realm realm) {
        return create(realm, null);
    }

    /**
     * Creates a managed object and fills it from location in a committed transaction. If the
     * caller already had a transaction open, that transaction is committed here together with the
     * new object, and a fresh one is begun so the caller still finds the Realm in a transaction;
     * any writes the caller made before this call are therefore already committed when it returns.
     */
    public static RealmLocation create(@NonNull Realm realm, @Nullable Location location) {
        RealmLocation result;
        final boolean wasInTransaction = realm.isInTransaction();
        if (!wasInTransaction) {
            realm.beginTransaction();
        }
        // createObject needs an open transaction, which is why the begin above must come first;
        // setValue then writes the columns through the managed object.
        result = realm.createObject(RealmLocation.class);
        result.setValue(location);
        realm.commitTransaction();
        if (wasInTransaction) {
            // Return the Realm to prior transaction mode
            realm.beginTransaction();
        }
        return result;
    }

    /**
     * Maps each element through getValue in list order; a null list gives null, an empty list an
     * empty array, and an element with no stored location gives a null entry.
     */
    public static Location[] toArray(RealmList<RealmLocation> realmList) {
        if (realmList == null) {
            return null;
        } else {
            Location[] result = new Location[realmList.size()];
            int i = 0;
            for (RealmLocation item : realmList) {
                result[i] = item.getValue();
                i++;
            }
            return result;
        }
    }

    /**
     * Replaces the list contents in place: a null list is ignored, and a null array leaves the
     * list emptied rather than unchanged. Each added element is a new RealmLocation built from the
     * matching Location.
     */
    public static void setAll(RealmList<RealmLocation> realmList, Location[] values) {
        if (realmList == null) {
            return;
        }
        realmList.clear();
        if (values == null) {
            return;
        }
        for (Location value : values) {
            realmList.add(new RealmLocation(value));
        }
    }


    /**
     * Builds an unmanaged RealmList with one new RealmLocation per entry, in array order; a null
     * entry becomes an instance whose columns are all null.
     */
    public static RealmList<RealmLocation> fromArray(@Nullable Location[] values) {
        if (values == null) {
            return null;
        } else {
            RealmList<RealmLocation> result = new RealmList<>();
            for (Location location : values) {
                result.add(new RealmLocation(location));
            }
            return result;
        }
    }

    public static List<Location> toList(@Nullable RealmList<RealmLocation> realmList) {
        if (realmList == null) {
            return null;
        } else {
            List<Location> result = new ArrayList<>(realmList.size());
            for (RealmLocation item : realmList) {
                result.add(item.getValue());
            }
            return result;
        }
    }

    /**
     * Same conversion as fromArray, following the list's order.
     */
    public static RealmList<RealmLocation> fromList(@Nullable List<Location> list) {
        if (list == null) {
            return null;
        } else {
            RealmList<RealmLocation> result = new RealmList<>();
            for (Location location : list) {
                result.add(new RealmLocation(location));
            }
            return result;
        }
    }

    /**
     * A LinkedHashSet keeps the list order; entries the set considers equal, including several
     * null results from getValue, collapse into one.
     */
    public static Set<Location> toSet(@Nullable RealmList<RealmLocation> realmList) {
        if (realmList == null) {
            return null;
        } else {
            Set<Location> result = new LinkedHashSet<>();
            for (RealmLocation item : realmList) {
                result.add(item.getValue());
            }
            return result;
        }
    }

    /**
     * Follows the set's iteration order, so the order of the resulting list depends on the set
     * implementation passed in.
     */
    public static RealmList<RealmLocation> fromSet(@Nullable Set<Location> set) {
        if (set == null) {
            return null;
        } else {
            RealmList<RealmLocation> result = new RealmList<>();
            for (Location location : set) {
                result.add(new RealmLocation(location));
            }
            return result;
        }
    }

    /**
     * Creates the schema for this class if needed and adds any missing fields.
     *
     * @param realm      the Realm being migrated
     * @param oldVersion the schema version of the Realm before migration
     * @param newVersion the schema version after this migration
     * @return the schema for this class
     */
    public static RealmObjectSchema migrateRealmObjectSchema(DynamicRealm realm, long oldVersion,
                                                             long newVersion) {
        // Can run repeatedly: each column is added only when absent, so an existing table keeps
        // its data and only gains missing columns, and an existing column of a different type is
        // left as it is.
        RealmSchema schema = realm.getSchema();

        RealmObjectSchema realmObjectSchema;

        // Create or retrieve the schema; an existing table may be missing columns
        if (schema.contains(REALM_CLASS_NAME)) {
            realmObjectSchema = schema.get(REALM_CLASS_NAME);
        } else {
            realmObjectSchema = schema.create(REALM_CLASS_NAME);
        }

        // Check each field to see if it exists and if not create it
        if (!realmObjectSchema.hasField(REALM_FIELD_ACCURACY)) {
            // Boxed classes create nullable columns, matching the boxed Java fields and the
            // all-null state setValue writes for a missing location.
            realmObjectSchema.addField(REALM_FIELD_ACCURACY, Float.class);
        }
        if (!realmObjectSchema.hasField(REALM_FIELD_ALTITUDE)) {
            realmObjectSchema.addField(REALM_FIELD_ALTITUDE, Double.class);
        }
        if (!realmObjectSchema.hasField(REALM_FIELD_BEARING)) {
            realmObjectSchema.addField(REALM_FIELD_BEARING, Float.class);
        }
        if (!realmObjectSchema.hasField(REALM_FIELD_ELAPSED_REALTIME_NANOS)) {
            realmObjectSchema.addField(REALM_FIELD_ELAPSED_REALTIME_NANOS, Long.class);
        }
        if (!realmObjectSchema.hasField(REALM_FIELD_LATITUDE)) {
            realmObjectSchema.addField(REALM_FIELD_LATITUDE, Double.class);
        }
        if (!realmObjectSchema.hasField(REALM_FIELD_LONGITUDE)) {
            realmObjectSchema.addField(REALM_FIELD_LONGITUDE, Double.class);
        }
        if (!realmObjectSchema.hasField(REALM_FIELD_PROVIDER)) {
            realmObjectSchema.addField(REALM_FIELD_PROVIDER, String.class);
        }
        if (!realmObjectSchema.hasField(REALM_FIELD_SPEED)) {
            realmObjectSchema.addField(REALM_FIELD_SPEED, Float.class);
        }
        if (!realmObjectSchema.hasField(REALM_FIELD_TIMESTAMP)) {
            realmObjectSchema.addField(REALM_FIELD_TIMESTAMP, Long.class);
        }

        return realmObjectSchema;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Other methods
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public String toString() {
        // Calls getValue, so printing an instance may build and cache its Location.
        return RealmUtils.getManagedOrUnmanagedString(this) + "{ value=" + PbLocationUtils.toString(getValue()) + " }";
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Parcelable interface methods
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the rebuilt Location is written, not the nine columns separately, so an instance
        // with no stored location parcels as null.
        dest.writeParcelable(this.getValue(), 0);
    }

    private RealmLocation(Parcel in) {
        // setValue refills the columns from the Location read back, or clears them all when the
        // parcel held null.
        this.setValue((Location) in.readParcelable(Location.class.getClassLoader()));
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor(s)
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public RealmLocation() {
        // Starts with every column null and an empty cache, so getValue returns null until a
        // location is set.
        this((Location) null);
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Copies value into the columns through setValue after the proxy context has been injected.
     */
    public RealmLocation(@Nullable Location value) {
        super();
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }

        this.setValue(value);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Equality methods
    /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public int hashCode() {
        final Location value = getValue();
        // Hashes the latitude, longitude and time that PbLocationUtils.equals compares, so equal
        // records hash alike. A missing location hashes to 0, as two missing locations are equal.
        return value != null ? PbObjects.hash(value.getLatitude(), value.getLongitude(), value.getTime()) : 0;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        // Anything that is not a RealmLocation is passed on as null, so every equals overload ends
        // in PbLocationUtils.equals on the rebuilt Locations.
        return equals((o instanceof RealmLocation) ? (RealmLocation) o : null);
    }

    public boolean equals(@Nullable RealmLocation other) {
        return this.equals(other != null ? other.getValue() : null);
    }

    /**
     * Compares the rebuilt Location, not the raw columns, with the fixed false argument that
     * PbLocationUtils.equals receives.
     */
    public boolean equals(@Nullable Location other) {
        return PbLocationUtils.equals(this.getValue(), other, false);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Bean get{} / set{} methods
    /////////////////////////////////////////////////////////////////////////////////////////////////

    public Location getValue() {
        // The cache is filled at most once per instance; an instance read back from Realm starts
        // with no cache, and the first call builds it from the columns. A null provider column
        // means nothing is stored, so null is returned even if other columns hold values. For
        // example, columns provider gps, latitude 51.5, longitude -0.12 and timestamp 1000 give a
        // new Location with those values, and later calls return that same object, so changing it
        // does not change the columns.
        if ((value == null) && (realmGet$provider() != null)) {
            value = new Location(realmGet$provider());
            value.setAccuracy(realmGet$accuracy());
            value.setAltitude(realmGet$altitude());
            value.setBearing(realmGet$bearing());
            value.setElapsedRealtimeNanos(realmGet$elapsedRealtimeNanos());
            value.setLatitude(realmGet$latitude());
            value.setLongitude(realmGet$longitude());
            value.setSpeed(realmGet$speed());
            value.setTime(realmGet$timestamp());
        }
        return value;
    }

    private void setValue(@Nullable Location value) {
        // The cache is set first, so getValue returns this exact object afterwards even when its
        // provider is null, which would read back as no location once the columns alone are used.
        this.value = value;
        // Null clears every column, including provider, so a later rebuild from the columns yields
        // null.
        if (value == null) {
            realmSet$accuracy(null);
            realmSet$altitude(null);
            realmSet$bearing(null);
            realmSet$elapsedRealtimeNanos(null);
            realmSet$latitude(null);
            realmSet$longitude(null);
            realmSet$provider(null);
            realmSet$speed(null);
            realmSet$timestamp(null);
        } else {
            // The numeric getters return primitives, so every numeric column becomes non-null
            // here, which getValue relies on when it unboxes them.
            realmSet$accuracy(value.getAccuracy());
            realmSet$altitude(value.getAltitude());
            realmSet$bearing(value.getBearing());
            realmSet$elapsedRealtimeNanos(value.getElapsedRealtimeNanos());
            realmSet$latitude(value.getLatitude());
            realmSet$longitude(value.getLongitude());
            realmSet$provider(value.getProvider());
            realmSet$speed(value.getSpeed());
            realmSet$timestamp(value.getTime());
        }
    }

    /**
     * Plain field accessors for the generated proxy interface; on a managed object the Realm proxy
     * subclass overrides them to read and write the database instead.
     */
    @Override
    public Float realmGet$accuracy() {
        return accuracy;
    }

    @Override
    public Double realmGet$altitude() {
        return altitude;
    }

    @Override
    public Float realmGet$bearing() {
        return bearing;
    }

    @Override
    public Long realmGet$elapsedRealtimeNanos() {
        return elapsedRealtimeNanos;
    }

    @Override
    public Double realmGet$latitude() {
        return latitude;
    }

    @Override
    public Double realmGet$longitude() {
        return longitude;
    }

    @Override
    public String realmGet$provider() {
        return provider;
    }

    @Override
    public Float realmGet$speed() {
        return speed;
    }

    @Override
    public Long realmGet$timestamp() {
        return timestamp;
    }

    @Override
    public void realmSet$accuracy(Float accuracy) {
        this.accuracy = accuracy;
    }

    @Override
    public void realmSet$altitude(Double altitude) {
        this.altitude = altitude;
    }

    @Override
    public void realmSet$bearing(Float bearing) {
        this.bearing = bearing;
    }

    @Override
    public void realmSet$elapsedRealtimeNanos(Long elapsedRealtimeNanos) {
        this.elapsedRealtimeNanos = elapsedRealtimeNanos;
    }

    @Override
    public void realmSet$latitude(Double latitude) {
        this.latitude = latitude;
    }

    @Override
    public void realmSet$longitude(Double longitude) {
        this.longitude = longitude;
    }

    @Override
    public void realmSet$provider(String provider) {
        this.provider = provider;
    }

    @Override
    public void realmSet$speed(Float speed) {
        this.speed = speed;
    }

    @Override
    public void realmSet$timestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
