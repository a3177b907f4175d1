/*
 * Holds a single nullable String as a Realm object, which RealmList fields can contain. The value
 * lives in one persisted column; equality, hashing, text, parceling and the list helpers all read
 * it through realmGet$value. migrateRealmObjectSchema adds the table and its column when absent,
 * and static helpers turn a list of wrappers into an array or list of plain strings.
 */
package com.bralara.hive.realm;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import io.realm.DynamicRealm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;
import io.realm.com_bralara_hive_realm_RealmStringRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RealmString extends RealmObject implements Serializable, Parcelable,
        com_bralara_hive_realm_RealmStringRealmProxyInterface {
    /**
     * Schema name used by migrateRealmObjectSchema to find or create the table.
     */
    public static final String REALM_CLASS_NAME = RealmUtils.getModelClassName(RealmString.class);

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
        // Idempotent: the table and the value column are created only when absent, so repeated
        // runs change nothing further, and an existing value column of another type is kept as it
        // is.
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
            // String.class gives a nullable column, matching a wrapper whose value is null.
            realmObjectSchema.addField("value", String.class);
        }


        return realmObjectSchema;
    }

    /**
     * Returns null, not the text null, for a null wrapper, and also null for a wrapper whose value
     * is null, since toString returns the raw value.
     */
    public static String toString(RealmString realmString) {
        return (realmString != null) ? realmString.toString() : null;
    }

    /**
     * A null text gives no wrapper at all, so callers get null rather than an object holding null.
     */
    public static RealmString fromString(String text) {
        return (text != null) ? new RealmString(text) : null;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Realm fields
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private String value;

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor(s)
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public RealmString() {
        // Leaves value null.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public RealmString(String value) {
        super();
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.realmSet$value(value);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Parcelable methods
    /////////////////////////////////////////////////////////////////////////////////////////////////
    protected RealmString(Parcel in) {
        // readString returns null when writeToParcel wrote a null value, so null survives the
        // round trip.
        this(in.readString());
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public static final Creator<RealmString> CREATOR = new Creator<RealmString>() {
        @Override
        public RealmString createFromParcel(Parcel in) {
            return new RealmString(in);
        }

        @Override
        public RealmString[] newArray(int size) {
            return new RealmString[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(realmGet$value());
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Bean get{} / set{} methods
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public String getValue() {
        return realmGet$value();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Other methods
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public String toString() {
        // Returns the raw value, which may be null.
        return realmGet$value();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Equality methods
    /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public int hashCode() {
        // Null maps to 0 and anything else to String.hashCode, so wrappers that equals treats as
        // equal hash alike.
        return (realmGet$value() != null) ? realmGet$value().hashCode() : 0;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        // Only another RealmString can be equal; a String whose static type is Object lands here
        // and gives false, so equals((Object) "a") is false even when value is "a", while
        // equals("a") reaches the String overload.
        return (o instanceof RealmString) ? equals((RealmString) o) : false;
    }

    public boolean equals(@Nullable RealmString other) {
        return equals((other != null) ? other.realmGet$value() : null);
    }

    public boolean equals(@Nullable String other) {
        // Two nulls are equal, a null value against any non-null string is not, and otherwise
        // String.equals decides.
        return (realmGet$value() != null) ? realmGet$value().equals(other) : (other == null);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Helper methods
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public static String[] toArray(RealmList<RealmString> realmList) {
        // A null list gives null; otherwise values are copied in list order, with null values kept
        // as null entries.
        if (realmList == null) {
            return null;
        } else {
            String[] result = new String[realmList.size()];
            int i = 0;
            for (RealmString item : realmList) {
                result[i] = item.realmGet$value();
                i++;
            }
            return result;
        }
    }

    /**
     * Same mapping as toArray, into an ArrayList sized to the list.
     */
    public static List<String> toList(RealmList<RealmString> realmList) {
        if (realmList == null) {
            return null;
        } else {
            List<String> result = new ArrayList<>(realmList.size());
            for (RealmString item : realmList) {
                result.add(item.realmGet$value());
            }
            return result;
        }
    }

    /**
     * Plain field accessors for the proxy interface; on a managed object the Realm proxy subclass
     * overrides them to use the database.
     */
    @Override
    public String realmGet$value() {
        return value;
    }

    @Override
    public void realmSet$value(String value) {
        this.value = value;
    }
}
