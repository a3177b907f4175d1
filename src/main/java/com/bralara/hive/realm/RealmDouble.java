/*
 * Wraps a nullable Double in a Realm model object so that doubles can be kept in a RealmList, and
 * converts it to and from plain values, strings, arrays, lists and parcels. The static migration
 * method creates the schema class and its Double field when they are missing. The static helpers
 * map a null wrapper or null list to null, while the list toString maps a null list to the text
 * "null". Equality and hashing follow Double's rules, and parcels carry the value through
 * Parcel.writeValue and readValue, which must stay paired.
 */
package com.bralara.hive.realm;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.DynamicRealm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RealmDouble
    extends RealmObject
    implements
        Serializable,
        Parcelable
{
    /**
     * Class name that RealmUtils derives for this model, used by migration to find or create its
     * schema.
     */
    public static final String REALM_CLASS_NAME = RealmUtils.getModelClassName(RealmDouble.class);
    /**
     * Persisted field; its name must match the "value" field added in migration, and the boxed
     * type allows null.
     */
    private Double value;
    
    /**
     * Reuses or creates the class and adds the Double field only when absent, so repeated
     * migrations are harmless; the schema is returned for further changes.
     */
    public static RealmObjectSchema migrateRealmObjectSchema(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema realmSchema = realm.getSchema();
        RealmObjectSchema realmObjectSchema;

        if (realmSchema.contains(REALM_CLASS_NAME))
            realmObjectSchema = realmSchema.get(REALM_CLASS_NAME);
        else
            realmObjectSchema = realmSchema.create(REALM_CLASS_NAME);
        
        if (!realmObjectSchema.hasField("value"))
            realmObjectSchema.addField("value", Double.class);

        return realmObjectSchema;
    } 

    /**
     * A null wrapper gives null instead of throwing.
     */
    public static Double toDouble(RealmDouble value) {
        return (value != null ? value.getValue() : null);
    }

    /**
     * Wraps only non-null values, so a missing number stays null rather than becoming a wrapper
     * around null.
     */
    public static RealmDouble fromDouble(Double value) {
        return (value != null ? new RealmDouble(value) : null);
    }
    
    /**
     * Realm needs a public no-argument constructor to build model instances.
     */
    public RealmDouble() {
        super();
    }
    
    public RealmDouble(Double value) {
        super();
        this.value = value;
    }
    
    private RealmDouble(Parcel in) {
        // readValue returns the boxed Double, or null, that writeValue put down, in the same
        // order.
        this((Double) in.readValue(Double.class.getClassLoader()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue puts a type tag before the value, and readValue in the Parcel constructor
        // uses that tag to decide how to read it.
        dest.writeValue(value);
    }
    
    public Double getValue() {
        return value;
    }

    @Override
    public String toString() {
        return (value != null ? value.toString() : null);
    }

    @Override
    public int hashCode() {
        // Double.hashCode is computed from the bit pattern, matching Double.equals; null gives 0.
        return (value != null ? value.hashCode() : 0);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof RealmDouble && equals((RealmDouble)o));
    }
    
    public boolean equals(RealmDouble o) {
        return equals(o.value);
    }
    
    public boolean equals(Double obj) {
        // Double.equals compares bit patterns, so unlike ==, NaN equals NaN, and 0.0 does not
        // equal -0.0; null equals only null.
        return (value != null ? value.equals(obj) : obj == null);
    }
        
    /**
     * Elements print through Double.toString, and null values print as null, for example [1.5,
     * null, 2.0]; an empty list gives [] and a null list gives the text "null".
     */
    public static String toString(RealmList<RealmDouble> realmList) {
        if (realmList == null)
            return "null";
        
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        
        final Iterator<RealmDouble> it = realmList.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext())
                sb.append(",").append(" ");
        }
        
        sb.append(']');
        
        return sb.toString();
    }

    /**
     * The array is sized from the list and filled by index in iteration order, and null values
     * stay null.
     */
    public static Double[] toArray(RealmList<RealmDouble> realmList) {
        if (realmList == null)
            return null;
        
        Double[] array = new Double[realmList.size()];
        
        int i = 0;
        final Iterator<RealmDouble> it = realmList.iterator();
        while (it.hasNext()) {
            array[i] = it.next().value;
            i++;
        }
        
        return array;
    }
    
    /**
     * Collects values in list order into an ArrayList presized to the RealmList length.
     */
    public static List<Double> toList(RealmList<RealmDouble> realmList) {
        if (realmList == null)
            return null;
        
        List<Double> list = new ArrayList<Double>(realmList.size());
        
        final Iterator<RealmDouble> it = realmList.iterator();
        while (it.hasNext()) {
            list.add(it.next().value);
        }
        
        return list;
    }
  
    /**
     * Public static factory that Android uses to rebuild RealmDouble instances from a parcel;
     * newArray only allocates a typed array.
     */
    public static final Creator<RealmDouble> CREATOR = new Creator<RealmDouble>() {
        public RealmDouble createFromParcel(Parcel in) {
            return new RealmDouble(in);
        }

        public RealmDouble[] newArray(int size) {
            return new RealmDouble[size];
        }
    };
}
