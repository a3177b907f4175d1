/*
 * Wraps a nullable Date in a Realm model object so that dates can be stored in a RealmList, and
 * converts it to and from plain Dates, strings, arrays, lists and parcels. The static migration
 * method makes sure the schema class and its date field exist. The static helpers turn a null
 * wrapper or null list into null, and the list toString turns a null list into the text "null".
 * Equality, hashing and text come from Date itself, and parcels carry the Date through Java
 * serialization, written and read back in the same order.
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
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class RealmDate
    extends RealmObject
    implements
        Serializable,
        Parcelable
{
    /**
     * Name under which migration finds or creates the schema class, as derived by RealmUtils.
     */
    public static final String REALM_CLASS_NAME = RealmUtils.getModelClassName(RealmDate.class);
    /**
     * Persisted field whose name must match the "value" field added in migration; it may be null.
     */
    private Date value;
    
    /**
     * Reuses an existing class or creates one, and adds the Date field only when it is missing, so
     * running it on a current schema changes nothing; the schema is returned for further changes.
     */
    public static RealmObjectSchema migrateRealmObjectSchema(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema realmSchema = realm.getSchema();
        RealmObjectSchema realmObjectSchema;

        if (realmSchema.contains(REALM_CLASS_NAME))
            realmObjectSchema = realmSchema.get(REALM_CLASS_NAME);
        else
            realmObjectSchema = realmSchema.create(REALM_CLASS_NAME);
        
        if (!realmObjectSchema.hasField("value"))
            realmObjectSchema.addField("value", Date.class);

        return realmObjectSchema;
    } 

    /**
     * A null wrapper gives null, and so does a wrapper holding null.
     */
    public static String toString(RealmDate value) {
        return (value != null ? value.toString() : null);
    }
    
    public static Date toDate(RealmDate value) {
        return (value != null ? value.getValue() : null);
    }

    /**
     * Only a non-null Date gets a wrapper, so absent values stay null instead of becoming empty
     * wrappers.
     */
    public static RealmDate fromDate(Date value) {
        return (value != null ? new RealmDate(value) : null);
    }

    /**
     * Realm needs a public no-argument constructor to build model instances.
     */
    public RealmDate() {
        super();
    }
    
    public RealmDate(Date value) {
        super();
        this.value = value;
    }
    
    /**
     * readSerializable returns a Serializable, so the result is cast back to Date; this depends on
     * writeToParcel having written a Date at the same position.
     */
    private RealmDate(Parcel in) {
        this((Date)in.readSerializable());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Date travels through Java serialization in the parcel rather than as a millisecond
        // count.
        dest.writeSerializable(value);
    }
    
    public Date getValue() {
        return value;
    }

    @Override
    public String toString() {
        return (value != null ? value.toString() : null);
    }

    @Override
    public int hashCode() {
        // Date.hashCode is derived from the millisecond time, so it agrees with equals; null gives
        // 0.
        return (value != null ? value.hashCode() : 0);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof RealmDate && equals((RealmDate)o));
    }
    
    public boolean equals(RealmDate o) {
        return equals(o.value);
    }
    
    public boolean equals(Date obj) {
        // Date.equals compares millisecond times, so two separate Date objects for the same
        // instant are equal, and null equals only null.
        return (value != null ? value.equals(obj) : obj == null);
    }
        
    /**
     * Each element is printed with Date.toString, and null values print as null; elements are
     * separated by a comma and a space with nothing trailing, so an empty list gives [].
     */
    public static String toString(RealmList<RealmDate> realmList) {
        if (realmList == null)
            return "null";
        
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        
        final Iterator<RealmDate> it = realmList.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext())
                sb.append(",").append(" ");
        }
        
        sb.append(']');
        
        return sb.toString();
    }

    /**
     * The array is sized from the list and filled by index in list order; no copy of each Date is
     * made here.
     */
    public static Date[] toArray(RealmList<RealmDate> realmList) {
        if (realmList == null)
            return null;
        
        Date[] array = new Date[realmList.size()];
        
        int i = 0;
        final Iterator<RealmDate> it = realmList.iterator();
        while (it.hasNext()) {
            array[i] = it.next().value;
            i++;
        }
        
        return array;
    }
    
    /**
     * Same element order as toArray, collected into a list presized to the RealmList length.
     */
    public static List<Date> toList(RealmList<RealmDate> realmList) {
        if (realmList == null)
            return null;
        
        List<Date> list = new ArrayList<Date>(realmList.size());
        
        final Iterator<RealmDate> it = realmList.iterator();
        while (it.hasNext()) {
            list.add(it.next().value);
        }
        
        return list;
    }
  
    /**
     * Public static factory that Android uses to rebuild RealmDate instances from a parcel.
     */
    public static final Creator<RealmDate> CREATOR = new Creator<RealmDate>() {
        public RealmDate createFromParcel(Parcel in) {
            return new RealmDate(in);
        }

        public RealmDate[] newArray(int size) {
            return new RealmDate[size];
        }
    };
}
