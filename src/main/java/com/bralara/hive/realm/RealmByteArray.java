/*
 * Stores a byte array in a Realm model object so that arrays can be kept in a RealmList, with
 * conversions to plain arrays and to ByteBuffer arrays and lists that turn null input into null.
 * Migration creates the class and its binary field if they are missing. Equality and hashing
 * compare array contents rather than identity, and toString renders hex through PbStringUtils.
 * ParcelHelper writes and reads a length followed by the bytes, and the two calls must stay
 * mirrored.
 */
package com.bralara.hive.realm;

import android.os.Parcel;
import android.os.Parcelable;

import com.bralara.common.util.PbStringUtils;
import com.bralara.hive.utils.ParcelHelper;

import io.realm.DynamicRealm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class RealmByteArray
    extends RealmObject
    implements
        Serializable,
        Parcelable
{
    public static final String REALM_CLASS_NAME = RealmUtils.getModelClassName(RealmByteArray.class);
    /**
     * Persisted under the name "value", which migration must match; the constructor stores the
     * caller's array itself, without a copy.
     */
    private byte[] value;
    
    /**
     * Reuses or creates the class and adds the binary field only if it is absent, so repeated runs
     * leave a current schema untouched and return it for further changes.
     */
    public static RealmObjectSchema migrateRealmObjectSchema(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema realmSchema = realm.getSchema();
        RealmObjectSchema realmObjectSchema;

        if (realmSchema.contains(REALM_CLASS_NAME))
            realmObjectSchema = realmSchema.get(REALM_CLASS_NAME);
        else
            realmObjectSchema = realmSchema.create(REALM_CLASS_NAME);
        
        if (!realmObjectSchema.hasField("value"))
            realmObjectSchema.addField("value", byte[].class);

        return realmObjectSchema;
    } 

    /**
     * A null wrapper gives null; any other wrapper gives its hex text.
     */
    public static String toString(RealmByteArray value) {
        return (value != null ? value.toString() : null);
    }
    
    public static byte[] toByteArray(RealmByteArray value) {
        return (value != null ? value.getValue() : null);
    }

    /**
     * Null in gives null out, so an optional array maps straight to an optional wrapper.
     */
    public static RealmByteArray fromByteArray(byte[] value) {
        return (value != null ? new RealmByteArray(value) : null);
    }
    
    public RealmByteArray() {
        super();
    }
    
    public RealmByteArray(byte[] value) {
        super();
        this.value = value;
    }
    
    /**
     * Mirrors writeToParcel: ParcelHelper reads back the length it wrote, then the bytes, in that
     * order.
     */
    private RealmByteArray(Parcel in) {
        this(ParcelHelper.readByteArrayLengthAndByteArray(in));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelHelper.writeByteArrayLengthAndByteArray(dest, value);
    }
    
    public byte[] getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Renders hex text through PbStringUtils instead of the default array identity text, so
        // output shows the contents.
        return PbStringUtils.toHexString(value, 0, 10, true);
    }

    @Override
    public int hashCode() {
        // Content-based hash, consistent with equals; Arrays.hashCode gives 0 for a null array.
        return Arrays.hashCode(value);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof RealmByteArray && equals((RealmByteArray)o));
    }
    
    public boolean equals(RealmByteArray o) {
        return equals(o.value);
    }
    
    public boolean equals(byte[] obj) {
        // Compares contents: {1, 2} equals a separate {1, 2} array, and two null arrays are equal,
        // but null never equals an empty array.
        return Arrays.equals(value, obj);
    }
        
    /**
     * ByteBuffer.wrap makes no copy, so each buffer is backed by the stored array, and writes
     * through the buffer change that array; slots are filled in list order.
     */
    public static ByteBuffer[] toByteBufferArray(RealmList<RealmByteArray> realmList) {
        if (realmList == null)
            return null;
        
        ByteBuffer[] array = new ByteBuffer[realmList.size()];
        
        int i = 0;
        final Iterator<RealmByteArray> it = realmList.iterator();
        while (it.hasNext()) {
            array[i] = ByteBuffer.wrap(it.next().value);
            i++;
        }
        
        return array;
    }
    
    /**
     * Wraps arrays the same way as toByteBufferArray, but into a list presized to the RealmList
     * length.
     */
    public static List<ByteBuffer> toByteBufferList(RealmList<RealmByteArray> realmList) {
        if (realmList == null)
            return null;
        
        List<ByteBuffer> list = new ArrayList<ByteBuffer>(realmList.size());
        
        final Iterator<RealmByteArray> it = realmList.iterator();
        while (it.hasNext()) {
            list.add(ByteBuffer.wrap(it.next().value));
        }
        
        return list;
    }
  
    /**
     * Public static factory that Android uses to rebuild RealmByteArray instances from a parcel;
     * newArray only allocates a typed array.
     */
    public static final Creator<RealmByteArray> CREATOR = new Creator<RealmByteArray>() {
        public RealmByteArray createFromParcel(Parcel in) {
            return new RealmByteArray(in);
        }

        public RealmByteArray[] newArray(int size) {
            return new RealmByteArray[size];
        }
    };
}
