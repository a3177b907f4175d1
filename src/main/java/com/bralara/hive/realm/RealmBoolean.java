/*
 * Wraps a nullable Boolean in a Realm model object so that booleans can sit in a RealmList, and
 * converts it to and from plain values, strings, arrays, lists and Android parcels. The static
 * migration method creates or repairs its schema class during a DynamicRealm migration. The static
 * helpers turn a null wrapper or null list into null, except the list toString, which gives the
 * text "null". Equality, hashing and text all come from the wrapped value. Parcel output and input
 * must stay in step: writeToParcel puts down one byte, and the private Parcel constructor reads
 * one byte back through PbBoolean.
 */
package com.bralara.hive.realm;

import android.os.Parcel;
import android.os.Parcelable;

import com.bralara.common.util.PbBoolean;

import io.realm.DynamicRealm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RealmBoolean
    extends RealmObject
    implements
        Serializable,
        Parcelable
{
    /**
     * Schema class name that RealmUtils derives from this class; migration looks up or creates the
     * class under this name.
     */
    public static final String REALM_CLASS_NAME = RealmUtils.getModelClassName(RealmBoolean.class);
    /**
     * Persisted field; its name must match the "value" field that migration adds, and it may hold
     * null because the schema type is the boxed Boolean.
     */
    private Boolean value;
    
    /**
     * Can run more than once: it reuses the class if present and adds the field only when it is
     * missing, so a schema that is already current comes back unchanged; the returned schema lets
     * the caller chain further changes.
     */
    public static RealmObjectSchema migrateRealmObjectSchema(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema realmSchema = realm.getSchema();
        RealmObjectSchema realmObjectSchema;

        if (realmSchema.contains(REALM_CLASS_NAME))
            realmObjectSchema = realmSchema.get(REALM_CLASS_NAME);
        else
            realmObjectSchema = realmSchema.create(REALM_CLASS_NAME);
        
        if (!realmObjectSchema.hasField("value"))
            realmObjectSchema.addField("value", Boolean.class);

        return realmObjectSchema;
    } 

    /**
     * A null wrapper gives null rather than the text "null"; a wrapper holding null also gives
     * null, through the instance toString.
     */
    public static String toString(RealmBoolean value) {
        return (value != null ? value.toString() : null);
    }
    
    public static Boolean toBoolean(RealmBoolean value) {
        return (value != null ? value.getValue() : null);
    }

    public static RealmBoolean fromBoolean(Boolean value) {
        return (value != null ? new RealmBoolean(value) : null);
    }

    /**
     * Realm needs a public no-argument constructor to build model instances.
     */
    public RealmBoolean() {
        super();
    }
    
    public RealmBoolean(Boolean value) {
        super();
        this.value = value;
    }
    
    /**
     * Reads the single byte that writeToParcel wrote and turns it back into a Boolean through
     * PbBoolean, so reads must follow the same order as writes.
     */
    private RealmBoolean(Parcel in) {
        this(Boolean.valueOf(PbBoolean.toBoolean(Byte.valueOf(in.readByte()))));
    }

    @Override
    public int describeContents() {
        // No file descriptors go into the parcel, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(PbBoolean.toByte(value));
    }
    
    public Boolean getValue() {
        return value;
    }

    @Override
    public String toString() {
        return (value != null ? value.toString() : null);
    }

    @Override
    public int hashCode() {
        // Null maps to 0, which keeps hashing in line with equals, where two null wrappers are
        // equal.
        return (value != null ? value.hashCode() : 0);
    }

    @Override
    public boolean equals(Object o) {
        // A null or non-RealmBoolean argument fails instanceof and gives false; any other argument
        // is compared by its wrapped value.
        return (o instanceof RealmBoolean && equals((RealmBoolean)o));
    }
    
    public boolean equals(RealmBoolean o) {
        return equals(o.value);
    }
    
    public boolean equals(Boolean obj) {
        // Null is equal only to null; for example, value true against Boolean.TRUE gives true, and
        // value null against false gives false.
        return (value != null ? value.equals(obj) : obj == null);
    }
        
    /**
     * Each element goes through StringBuilder.append(Object), so a wrapper holding null prints as
     * null, as in [true, null, false]. The separator is added only when another element follows,
     * so there is no trailing comma, and an empty list gives [].
     */
    public static String toString(RealmList<RealmBoolean> realmList) {
        if (realmList == null)
            return "null";
        
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        
        final Iterator<RealmBoolean> it = realmList.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext())
                sb.append(",").append(" ");
        }
        
        sb.append(']');
        
        return sb.toString();
    }

    /**
     * The array is sized from realmList.size() and filled by index in iteration order; an empty
     * list gives an empty array, and null values stay null in their slots.
     */
    public static Boolean[] toArray(RealmList<RealmBoolean> realmList) {
        if (realmList == null)
            return null;
        
        Boolean[] array = new Boolean[realmList.size()];
        
        int i = 0;
        final Iterator<RealmBoolean> it = realmList.iterator();
        while (it.hasNext()) {
            array[i] = it.next().value;
            i++;
        }
        
        return array;
    }
    
    public static List<Boolean> toList(RealmList<RealmBoolean> realmList) {
        if (realmList == null)
            return null;
        
        // Capacity is preset to the list size, and order follows the RealmList.
        List<Boolean> list = new ArrayList<Boolean>(realmList.size());
        
        final Iterator<RealmBoolean> it = realmList.iterator();
        while (it.hasNext()) {
            list.add(it.next().value);
        }
        
        return list;
    }
    
    /**
     * Android looks up Parcelable factories through this public static field named CREATOR;
     * newArray only allocates a typed array.
     */
    public static final Creator<RealmBoolean> CREATOR = new Creator<RealmBoolean>() {
        public RealmBoolean createFromParcel(Parcel in) {
            return new RealmBoolean(in);
        }

        public RealmBoolean[] newArray(int size) {
            return new RealmBoolean[size];
        }
    };
}
