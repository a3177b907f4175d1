package com.bralara.hive.realm;

import android.os.Parcel;
import android.os.Parcelable;

import com.bralara.common.logging.PbLog;
import com.bralara.common.util.PbBoolean;
import com.bralara.common.util.PbObjects;
import com.bralara.common.util.PbStringUtils;

import io.realm.DynamicRealm;
import io.realm.RealmObject;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.io.Serializable;
import java.util.Date;

/** Generic value encapsulation for Realm model objects.  */
public class RealmVariant extends RealmObject implements Serializable, Parcelable {
  private static final String TAG = PbLog.TAG(RealmVariant.class);

  /**
   * This short class name is the schema key used by migrateRealmObjectSchema.
   */
  public static final String REALM_CLASS_NAME = RealmUtils.getModelClassName(RealmVariant.class);

  /** Indicates the field specified by mValueType (generic variant value holder). */
  private enum ValueType {
    /** A Boolean, which may be null. */
    Boolean,

    /** A byte array, which may be null. */
    ByteArray,

    /** A Date, which may be null. */
    Date,

    /** A Double, which may be null. */
    Double,

    /** A Long, which may be null. */
    Long,

    /** A String, which may be null. */
    String,
  }

  @Override
  public String toString() {
    StringBuilder stringBuilder = new StringBuilder();;
    stringBuilder.append(RealmUtils.getManagedOrUnmanagedString(this));
    stringBuilder.append('{');
    stringBuilder.append(" mValueType=").append(mValueType);
    stringBuilder.append(',');
    stringBuilder.append(" mValue=");
    if(mValueType == null)
    {
      stringBuilder.append("null");
    }
    else {
      // These case labels must equal the ValueType constant names, because mValueType stores
      // ValueType.name(). Renaming a constant orphans stored rows, and any unmatched tag throws
      // here.
      switch (mValueType) {
        case "Boolean":
          stringBuilder.append(mValueBoolean);
          break;
        case "ByteArray":
          // Only the first 10 bytes are printed; showOverflow asks for a marker when the array is
          // longer.
          final boolean showOverflow = true;
          final int maxToShow = 10;
          stringBuilder.append(PbStringUtils.toHexString(mValueByteArray, 0, maxToShow, showOverflow));
          break;
        case "Date":
          stringBuilder.append(mValueDate);
          break;
        case "Double":
          stringBuilder.append(mValueDouble);
          break;
        case "Long":
          stringBuilder.append(mValueLong);
          break;
        case "String":
          stringBuilder.append(mValueString);
          break;
        default:
          throw new IllegalStateException("Unhandled mValueType=" + mValueType);
      }
    }
    stringBuilder.append(' ');
    stringBuilder.append('}');
    return stringBuilder.toString();
  }

  @Override
  public boolean equals(Object obj) {
    return false;
  }

  @Override
  public int hashCode() {
    // The hash follows the current value, so it changes whenever setValue or reset is called.
    return PbObjects.hashCode(getValue());
  }

  // region RealmVariant/Object Values -----------------------------------------------------------

  /** Name of the ValueType in use, indicates which value field is being used. */
  private String mValueType;

  /** Boolean variant value. */
  private Boolean mValueBoolean;

  /** Byte array variant value. */
  private byte[] mValueByteArray;

  /** Date variant value. */
  private Date mValueDate;

  /** Double variant value. */
  private Double mValueDouble;

  /** Long variant value. */
  private Long mValueLong;

  /** String variant value. */
  private String mValueString;

  /** Returns the current value state of this RealmVariant representation or null. */
  public Object getValue() {
    // A null tag means the variant was reset or never set. A tag that matches no ValueType name
    // throws rather than returning a wrong field.
    if(mValueType == null)
    {
      return null;
    }
    else if(ValueType.Boolean.name().equals(mValueType))
    {
      return mValueBoolean;
    }
    else if(ValueType.ByteArray.name().equals(mValueType))
    {
      return mValueByteArray;
    }
    else if(ValueType.Date.name().equals(mValueType))
    {
      return mValueDate;
    }
    else if(ValueType.Double.name().equals(mValueType))
    {
      return mValueDouble;
    }
    else if(ValueType.Long.name().equals(mValueType))
    {
      return mValueLong;
    }
    else if(ValueType.String.name().equals(mValueType))
    {
      return mValueString;
    }
    else
    {
      throw new IllegalStateException("Unhandled mValueType=" + mValueType);
    }
  }

  /** resets the realmVariant to a null state */
  public void reset() {
    mValueType = null;
    mValueBoolean = null;
    mValueByteArray = null;
    mValueDate = null;
    mValueDouble = null;
    mValueLong = null;
    mValueString = null;
  }

  /**
   * Sets or clears the variant as an Boolean value, which may be null.
   */
  public void setValue(Boolean value) {
    // Clearing every field first keeps the invariant that at most the field named by mValueType is
    // non-null. A null value still records its type.
    reset();
    mValueType = ValueType.Boolean.name();
    mValueBoolean = value;
  }

  /**
   * Sets or clears the variant as an byte[] value, which may be null.
   */
  public void setValue(byte[] value) {
    reset();
    mValueType = ValueType.ByteArray.name();
    mValueByteArray = value;
  }

  /**
   * Sets or clears the variant as an Date value, which may be null.
   */
  public void setValue(Date value) {
    reset();
    mValueType = ValueType.Date.name();
    mValueDate = value;
  }

  /**
   * Sets or clears the variant as an Double value, which may be null.
   */
  public void setValue(Double value) {
    reset();
    mValueType = ValueType.Double.name();
    mValueDouble = value;
  }

  /**
   * Sets or clears the variant as an Long value, which may be null.
   */
  public void setValue(Long value) {
    reset();
    mValueType = ValueType.Long.name();
    mValueLong = value;
  }

  /**
   * Sets or clears the variant as a String value, which may be null.
   */
  public void setValue(String value) {
    reset();
    mValueType = ValueType.String.name();
    mValueString = value;
  }

  // endregion

  // region Constructors -----------------------------------------------------------

  /** Default constructor.  Initializes all fields to their default values. */
  public RealmVariant() {
  }

  /** Constructor for Boolean type. */
  public RealmVariant(Boolean value) {
    setValue(value);
  }

  /** Constructor for byte[] type. */
  public RealmVariant(byte[] value) {
    setValue(value);
  }

  /** Constructor for Date type. */
  public RealmVariant(Date value) {
    setValue(value);
  }

  /** Constructor for Double type. */
  public RealmVariant(Double value) {
    setValue(value);
  }

  public RealmVariant(Long value) {
    setValue(value);
  }

  /** Constructor for String type. */
  public RealmVariant(String value) {
    setValue(value);
  }

  // endregion

  // region Parcelable Methods -----------------------------------------------------------

  public RealmVariant(Parcel parcel) {
    // Fields are read in exactly the order writeToParcel writes them.
    mValueType = parcel.readString();
    mValueBoolean = PbBoolean.toBoolean(parcel.readByte());
    mValueByteArray = parcel.createByteArray();
    mValueDate = (Date) parcel.readSerializable();
    // Written with writeValue so that null survives the round trip.
    mValueDouble = (Double) parcel.readValue(Double.class.getClassLoader());
    mValueLong = (Long) parcel.readValue(Long.class.getClassLoader());
    mValueString = parcel.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    // The write order here must match the read order in the Parcel constructor, so adding a field
    // means changing both together.
    parcel.writeString(mValueType);
    parcel.writeByte(PbBoolean.toByte(mValueBoolean));
    parcel.writeByteArray(mValueByteArray);
    parcel.writeSerializable(mValueDate);
    parcel.writeValue(mValueDouble);
    parcel.writeValue(mValueLong);
    parcel.writeString(mValueString);
  }

  public static final Creator<RealmVariant> CREATOR = new Creator<RealmVariant>() {

    @Override
    public RealmVariant[] newArray(int size) {
      return new RealmVariant[size];
    }

    @Override
    public RealmVariant createFromParcel(Parcel parcel) {

      return new RealmVariant(parcel);
    }
  };

  // endregion

  public static RealmObjectSchema migrateRealmObjectSchema(DynamicRealm dynamicRealm, long currentVersion, long newVersion){
    // Creates the schema if it is missing and adds any missing fields.

    final RealmSchema realmSchema = dynamicRealm.getSchema();
    // Get-or-create lets the migration run whether or not the schema already contains the class.
    final RealmObjectSchema realmObjectSchema =  realmSchema.contains(REALM_CLASS_NAME)
            ? realmSchema.get(REALM_CLASS_NAME)
            : realmSchema.create(REALM_CLASS_NAME);

    // Each field is added only when missing, so repeated runs from any version give the same
    // schema. The names must match the Java fields exactly, and boxed types keep the columns
    // nullable like the members.
    if(!realmObjectSchema.hasField("mValueType")){ realmObjectSchema.addField("mValueType", String.class);}
    if(!realmObjectSchema.hasField("mValueBoolean")){ realmObjectSchema.addField("mValueBoolean", Boolean.class);}
    if(!realmObjectSchema.hasField("mValueByteArray")){ realmObjectSchema.addField("mValueByteArray", byte[].class);}
    if(!realmObjectSchema.hasField("mValueDate")){ realmObjectSchema.addField("mValueDate", Date.class);}
    if(!realmObjectSchema.hasField("mValueDouble")){ realmObjectSchema.addField("mValueDouble", Double.class);}
    if(!realmObjectSchema.hasField("mValueLong")){ realmObjectSchema.addField("mValueLong", Long.class);}
    if(!realmObjectSchema.hasField("mValueString")){ realmObjectSchema.addField("mValueString", String.class);}
    return realmObjectSchema;
  }
}
