/*
 * Collects, for one user id, a list of field-level conflicts, each holding a left and a right
 * value plus a displayable view of each, and carries that list across Android parcels. Callers
 * build it through the put overloads, which all end in the one-argument put that appends a
 * ConflictValues to a LinkedList. They then consume it in insertion order through getFirst and
 * removeFirst. Each ConflictValues records at construction whether its values take the Parcelable
 * or the Serializable path, and writeToParcel and the Parcel constructor both use that tag to keep
 * their field order in step.
 */
package com.bralara.hive.resolver;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.bralara.common.annotations.NonNullNonEmpty;
import com.bralara.common.util.PbStringUtils;
import com.bralara.hive.data.RealmUserModel;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Container class for conflict info. Contains {@link ConflictValues} classes representing conflecting fields.
 */
public class ConflictInfo implements Parcelable
{
  /**
   * Returns true for a null reference as well as for an instance with no conflict entries, so
   * callers can test both cases in one call.
   */
  public static boolean isNullOrEmpty(final ConflictInfo info)
  {
    return ((info == null) || info.isEmpty()) ? true : false;
  }

  public static class ConflictValues<T> implements Parcelable
  {
    /**
     * Picks the parcel encoding from the runtime types. Parcelable is used if either value is
     * Parcelable, otherwise Serializable if either value is Serializable. A value implementing
     * both counts as Parcelable. If neither value qualifies, including when both are null, it
     * throws IllegalArgumentException. For example, a left Integer 5 and a right Integer 7 with
     * null views give type Serializable and views "5" and "7".
     */
    public ConflictValues(@NonNullNonEmpty final String fieldFriendlyName, @NonNullNonEmpty final String fieldName, @NonNull final ValueView valueView, final T valueLeft, final Serializable valueLeftView,
      final T valueRight, final Serializable valueRightView)
    {
      // Handle the case of their not being a view, but a toString method exists and produces output valuable to the user.
      // In this case, default to using the toString result as the view. 
      // Do this for both valueLeftView and valueRightView.
      Serializable localValueLeftView = valueLeftView;
      Serializable localValueRightView = valueRightView;
      if (localValueLeftView == null)
      {
        localValueLeftView = (valueLeft != null) ? valueLeft.toString() : null;
      }
      if (localValueRightView == null)
      {
        localValueRightView = (valueRight != null) ? valueRight.toString() : null;
      }

      mFieldFriendlyName = fieldFriendlyName;
      mFieldName = fieldName;
      mValueView = valueView;
      if ((valueLeft instanceof Parcelable) || (valueRight instanceof Parcelable))
      {
        mValueType = ValueType.Parcelable;
      }
      else if ((valueLeft instanceof Serializable) || (valueRight instanceof Serializable))
      {
        mValueType = ValueType.Serializable;
      }
      else
      {
        throw new IllegalArgumentException("valueLeft and valueRight must implement either Parcelable or Serializable");
      }
      mValueLeft = valueLeft;
      mValueLeftView = localValueLeftView;
      mValueRight = valueRight;
      mValueRightView = localValueRightView;
    }

    protected ConflictValues(final Parcel in)
    {
      mFieldFriendlyName = in.readString();
      mFieldName = in.readString();
      // Enum constants are read back by ordinal, so reordering the ValueView or ValueType
      // constants would make parcels written under the old order decode to the wrong constant.
      mValueView = ValueView.values()[in.readInt()];
      mValueType = ValueType.values()[in.readInt()];
      switch (mValueType)
      {
        case Parcelable:
        {
          // The class name written ahead of the values lets the reader find a ClassLoader that can
          // instantiate the Parcelable before readParcelable runs. A name that cannot be loaded
          // ends the read with IllegalArgumentException.
          final String valueClassName = in.readString();
          ClassLoader valueClassLoader = null;
          try
          {
            final Class<?> valueClass = Class.forName(valueClassName);
            valueClassLoader = valueClass.getClassLoader();
          }
          catch (ClassNotFoundException e)
          {
            throw new IllegalArgumentException("Unable to get ClassLoader for " + valueClassName);
          }
          // Reads must follow the same order as writeToParcel: left value, left view, right value,
          // right view.
          mValueLeft = in.readParcelable(valueClassLoader);
          mValueLeftView = in.readSerializable();
          mValueRight = in.readParcelable(valueClassLoader);
          mValueRightView = in.readSerializable();
          break;
        }
        case Serializable:
        {
          mValueLeft = (T) in.readSerializable();
          mValueLeftView = in.readSerializable();
          mValueRight = (T) in.readSerializable();
          mValueRightView = in.readSerializable();
          break;
        }
        default:
        {
          throw new IllegalArgumentException("valueLeft and valueRight must implement either Parcelable or Serializable");
        }
      }
    }

    @Override
    public int describeContents()
    {
      return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
      dest.writeString(mFieldFriendlyName);
      dest.writeString(mFieldName);
      // The values written here, and their order, are exactly what the Parcel constructor expects,
      // so adding or moving a field requires the same change there.
      dest.writeInt(mValueView.ordinal());
      dest.writeInt(mValueType.ordinal());
      switch (mValueType)
      {
        case Parcelable:
        {
          // The left value may be null, so take the class name from whichever value is set
          dest.writeString(((mValueLeft != null) ? mValueLeft : mValueRight).getClass().getName());
          dest.writeParcelable((Parcelable) mValueLeft, 0);
          // Views are written with writeSerializable on both paths, whatever the value type,
          // because they are stored as Serializable.
          dest.writeSerializable(mValueLeftView);
          dest.writeParcelable((Parcelable) mValueRight, 0);
          dest.writeSerializable(mValueRightView);
          break;
        }
        case Serializable:
        {
          dest.writeSerializable((Serializable) mValueLeft);
          dest.writeSerializable(mValueLeftView);
          dest.writeSerializable((Serializable) mValueRight);
          dest.writeSerializable(mValueRightView);
          break;
        }
      }
    }

    @Override
    public String toString()
    {
      return "{ mFieldFriendlyName=" + PbStringUtils.quote(mFieldFriendlyName) + ", mFieldName=" + PbStringUtils.quote(mFieldName) + ", mValueView=" + mValueView + ", mValueType=" + mValueType + ", mValueLeft="
        + PbStringUtils.quote(mValueLeft) + ", mValueLeftView=" + PbStringUtils.quote(mValueLeftView) + ", mValueRight=" + PbStringUtils.quote(mValueRight) + ", mValueRightView="
        + PbStringUtils.quote(mValueRightView) + " }";
    }

    public String getFieldFriendlyName()
    {
      return mFieldFriendlyName;
    }

    public String getFieldName()
    {
      return mFieldName;
    }

    public T getValueLeft()
    {
      return mValueLeft;
    }

    public Serializable getValueLeftView()
    {
      return mValueLeftView;
    }

    public T getValueRight()
    {
      return mValueRight;
    }

    public Serializable getValueRightView()
    {
      return mValueRightView;
    }

    /**
     * Used by Parcel.readParcelable, both directly and when ConflictInfo rebuilds its list from a
     * parcel.
     */
    public static final Creator<ConflictValues> CREATOR = new Creator<ConflictValues>()
    {
      @Override
      public ConflictValues createFromParcel(final Parcel in)
      {
        return new ConflictValues(in);
      }

      @Override
      public ConflictValues[] newArray(final int size)
      {
        return new ConflictValues[size];
      }
    };

    private final String mFieldFriendlyName;
    private final String mFieldName;

    private final ValueView mValueView;

    private final ValueType mValueType;
    private final T mValueLeft;
    private final Serializable mValueLeftView;
    private final T mValueRight;
    private final Serializable mValueRightView;
  }

  /**
   * Enumeration that specifies the type of view that should be used to represent the conflict values.
   */
  public enum ValueView
  {
    Text, Image 
  }

  /**
   * Enumeration that specifies the type of data contained in ConflictInfo.ConflictValues. This is used to determine how to serialize ConflictValues.
   */
  public enum ValueType
  {
    Parcelable, Serializable 
  }

  /**
   * The conflict list starts empty; only the user id is fixed at construction.
   */
  public ConflictInfo(final long userAsLocalId)
  {
    mUserAsLocalId = userAsLocalId;      
  }

  public ConflictInfo(final RealmUserModel realmUserAs)
  {
    // Reduces the model to the long id through RealmUserModel.getUserLocalId, so only that id is
    // kept and parcelled.
    this(RealmUserModel.getUserLocalId(realmUserAs));      
  }

  protected ConflictInfo(final Parcel in)
  {
    mUserAsLocalId = in.readLong();
    // The count written by writeToParcel tells how many ConflictValues entries follow the user id.
    // Each entry is rebuilt using ConflictValues' own class loader.
    final int numConc = in.readInt();
    for (int i = 0; i < numConc; ++i)
    {
      mConflictValues.add((ConflictValues<?>) in.readParcelable(ConflictValues.class.getClassLoader()));
    }
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags)
  {
    dest.writeLong(mUserAsLocalId);
    dest.writeInt(mConflictValues.size());
    for (final ConflictValues<?> cvs : mConflictValues)
    {
      dest.writeParcelable(cvs, 0);
    }
  }

  @Override
  public String toString()
  {
    return "{ mUserAsLocalId=" + mUserAsLocalId + ", mConflictValues=" + mConflictValues + " }";
  }

  public long getUserAsLocalId()
  {
    return mUserAsLocalId;
  }

  public boolean isEmpty()
  {
    return (mConflictValues.size() == 0) ? true : false;
  }
  
  public ConflictValues<?> getFirst()
  {
    // Returns null instead of throwing when there are no entries. Because entries keep insertion
    // order, this is the oldest conflict still queued.
    return isEmpty() ? null : mConflictValues.get(0);
  }

  public ConflictValues<?> removeFirst()
  {
    // Removing the head of a LinkedList takes constant time, so draining the list with repeated
    // removeFirst calls stays linear in the number of conflicts.
    return isEmpty() ? null : mConflictValues.remove(0);
  }

  public <T> void put(@NonNull final Context context, final int fieldFriendlyNameResId, @NonNull final String fieldName, final ValueView valueView, final T valueLeft, final T valueRight)
  {
    // Passing null views makes ConflictValues fall back to each value's toString output.
    put(context, fieldFriendlyNameResId, fieldName, valueView, valueLeft, null, valueRight, null);
  }

  public <T> void put(@NonNull final Context context, final int fieldFriendlyNameResId, @NonNull final String fieldName, final ValueView valueView, final T valueLeft, final Serializable valueLeftView,
    final T valueRight, final Serializable valueRightView)
  {
    // Looks up the friendly name from the string resource at this point, so the entry stores text
    // rather than the resource id.
    put(context.getString(fieldFriendlyNameResId), fieldName, valueView, valueLeft, valueLeftView, valueRight, valueRightView);
  }

  public <T> void put(@NonNull final String fieldFriendlyName, @NonNull final String fieldName, final ValueView valueView, final T valueLeft, final T valueRight)
  {
    put(fieldFriendlyName, fieldName, valueView, valueLeft, null, valueRight, null);
  }

  public <T> void put(@NonNull final String fieldFriendlyName, @NonNull final String fieldName, final ValueView valueView, final T valueLeft, final Serializable valueLeftView, final T valueRight,
    final Serializable valueRightView)
  {
    put(new ConflictValues<T>(fieldFriendlyName, fieldName, valueView, valueLeft, valueLeftView, valueRight, valueRightView));
  }

  /**
   * Appends without checking for an existing entry with the same field name, so duplicates are
   * kept as separate conflicts.
   */
  public void put(@NonNull final ConflictValues<?> cvs)
  {
    mConflictValues.add(cvs);
  }

  public static final Creator<ConflictInfo> CREATOR = new Creator<ConflictInfo>()
  {
    @Override
    public ConflictInfo createFromParcel(final Parcel in)
    {
      return new ConflictInfo(in);
    }

    @Override
    public ConflictInfo[] newArray(final int size)
    {
      return new ConflictInfo[size];
    }
  };

  private final long mUserAsLocalId;
  /**
   * The contents are mutable even though the reference is final: put adds at the tail and
   * removeFirst takes from the head.
   */
  private final List<ConflictValues<?>> mConflictValues = new LinkedList<ConflictValues<?>>();
}
