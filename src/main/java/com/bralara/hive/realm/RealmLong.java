package com.bralara.hive.realm;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.DynamicRealm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;
import io.realm.com_bralara_hive_realm_RealmLongRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * RealmLong class is meant for storing a reference to a standard Java {@link Long}
 * in a {@link io.realm.RealmObject}, {@link io.realm.RealmList} or {@link io.realm.RealmResults}
 * Realm field, since Realm does not directly store a standard {@link Long} {@code Object} there.
 */
public class RealmLong extends RealmObject implements Serializable, Parcelable,
        com_bralara_hive_realm_RealmLongRealmProxyInterface {
    public static final String REALM_CLASS_NAME = RealmUtils.getModelClassName(RealmLong.class);

    /**
     * Returns a Java null, not the text "null", when the object is null.
     */
    public static String toString(RealmDate realmObject) {
        return (realmObject != null) ? realmObject.toString() : null;
    }

    public static String toString(RealmLong realmObject) {
        return (realmObject != null) ? realmObject.toString() : null;
    }

    /**
     * null maps to null in both directions, so fromLong never wraps a null.
     */
    public static Long toLong(RealmLong realmObject) {
        return (realmObject != null) ? realmObject.getValue() : null;
    }

    public static RealmLong fromLong(Long value) {
        return (value != null) ? new RealmLong(value) : null;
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
        RealmSchema schema = realm.getSchema();

        RealmObjectSchema realmObjectSchema;

        // Create or retrieve the schema; an existing table may be missing columns
        if (schema.contains(REALM_CLASS_NAME)) {
            realmObjectSchema = schema.get(REALM_CLASS_NAME);
        } else {
            realmObjectSchema = schema.create(REALM_CLASS_NAME);
        }

        // Check each field to see if it exists and if not create it
        if (!realmObjectSchema.hasField("value")) {
            // A boxed Long makes the column nullable, which matches a value that may be null.
            realmObjectSchema.addField("value", Long.class);
        }

        return realmObjectSchema;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue keeps the boxed Long, so a null value survives the round trip.
        dest.writeValue(this.realmGet$value());
    }

    private RealmLong(Parcel in) {
        this((Long) in.readValue(Long.class.getClassLoader()));
    }

    public static final Parcelable.Creator<RealmLong> CREATOR = new Parcelable.Creator<RealmLong>() {
        @Override
        public RealmLong createFromParcel(Parcel source) {
            return new RealmLong(source);
        }

        @Override
        public RealmLong[] newArray(int size) {
            return new RealmLong[size];
        }
    };

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Realm fields
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private Long value;

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor(s)
    /////////////////////////////////////////////////////////////////////////////////////////////////

    public RealmLong() {
        // Realm requires this no-argument constructor. It leaves the value null.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public RealmLong(Long value) {
        super();
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.realmSet$value(value);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Bean get{} / set{} methods
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public Long getValue() {
        return this.realmGet$value();
    }

    @Override
    public String toString() {
        return (realmGet$value() != null) ? realmGet$value().toString() : null;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Equality methods
    /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public int hashCode() {
        return (realmGet$value() != null) ? realmGet$value().hashCode() : 0;
    }

    @Override
    public boolean equals(final Object o) {
        return (o instanceof RealmLong) ? equals((RealmLong) o) : false;
    }

    public boolean equals(final RealmLong other) {
        return equals((other != null) ? other.realmGet$value() : null);
    }

    public boolean equals(final Long other) {
        // Two null values count as equal. A null value never equals a non-null Long.
        return (realmGet$value() != null) ? realmGet$value().equals(other) : (other == null);
    }

    /**
     * A null list gives the text "null". Each item is appended through its toString, and a null
     * result there shows as "null". For example, values 1, null and 3 give "[1, null, 3]", and an
     * empty list gives "[]".
     */
    public static String toString(RealmList<RealmLong> realmList) {
        if (realmList == null) {
            return "null";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            Iterator<RealmLong> it = realmList.iterator();
            while (it.hasNext()) {
                sb.append((RealmLong) it.next());
                if (it.hasNext()) {
                    sb.append(", ");
                }
            }
            sb.append(']');
            return sb.toString();
        }
    }

    /**
     * A null list gives null. Null values are kept as null entries and keep their positions.
     */
    public static Long[] toArray(RealmList<RealmLong> realmList) {
        if (realmList == null) {
            return null;
        } else {
            Long[] result = new Long[realmList.size()];
            int i = 0;
            for (RealmLong item : realmList) {
                result[i] = item.realmGet$value();
                i++;
            }
            return result;
        }
    }

    public static List<Long> toList(RealmList<RealmLong> realmList) {
        if (realmList == null) {
            return null;
        } else {
            List<Long> result = new ArrayList<>(realmList.size());
            for (RealmLong item : realmList) {
                result.add(item.realmGet$value());
            }
            return result;
        }
    }

    @Override
    public Long realmGet$value() {
        return value;
    }

    @Override
    public void realmSet$value(Long value) {
        this.value = value;
    }
}
