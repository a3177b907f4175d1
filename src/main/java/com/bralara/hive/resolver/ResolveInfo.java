/*
 * Carries the chosen values for the conflicting fields of one Realm model across parcels and
 * applies them in a Realm transaction. The model is identified by user id, model class name and
 * local id. Each ResolveValue pairs a field name with one value and, like ConflictValues, tags it
 * Parcelable or Serializable to pick its parcel encoding. resolveConflicts runs an async
 * transaction that looks the model up through the caller's ResolveConflictsCallback and lets a
 * Resolveable model apply the values. On success it looks the model up again and reports it to the
 * callback.
 */
package com.bralara.hive.resolver;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.bralara.common.util.PbStringUtils;
import com.bralara.hive.data.RealmUserModel;
import com.bralara.hive.realm.RealmUtils;

import io.realm.Realm;
import io.realm.RealmModel;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Container class for resolution info. Contains {@link ResolveInfo.ResolveValue} values representing conflecting fields and the resolved values.
 */
public class ResolveInfo<I extends Serializable> implements Parcelable
{
  public static class ResolveValue<T> implements Parcelable
  {
    /**
     * Parcelable is checked first, so a value implementing both interfaces is parcelled as
     * Parcelable. A null value matches neither and throws IllegalArgumentException.
     */
    public ResolveValue(final String fieldName, final T value)
    {
      mFieldName = fieldName;
      if (value instanceof Parcelable)
      {
        mValueType = ConflictInfo.ValueType.Parcelable;
      }
      else if (value instanceof Serializable)
      {
        mValueType = ConflictInfo.ValueType.Serializable;
      }
      else
      {
        throw new IllegalArgumentException("value must implement either Parcelable or Serializable");
      }
      mValue = value;
    }

    protected ResolveValue(final Parcel in)
    {
      mFieldName = in.readString();
      // Reads a ConflictInfo.ValueType ordinal, so this parcel format depends on that enum's
      // constant order just as ConflictInfo does.
      mValueType = ConflictInfo.ValueType.values()[in.readInt()];
      switch (mValueType)
      {
        case Parcelable:
        {
          // As in ConflictValues, the value's class name precedes the value so a matching
          // ClassLoader can be found. An unloadable name throws IllegalArgumentException.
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
          mValue = in.readParcelable(valueClassLoader);
          break;
        }
        case Serializable:
        {
          mValue = (T) in.readSerializable();
          break;
        }
        default:
        {
          throw new IllegalArgumentException("value must implement either Parcelable or Serializable");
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
      dest.writeString(mFieldName);
      dest.writeInt(mValueType.ordinal());
      switch (mValueType)
      {
        case Parcelable:
        {
          // The class name is written only on the Parcelable path; readSerializable resolves the
          // class itself, so the Serializable path needs no name.
          dest.writeString(mValue.getClass().getName());
          dest.writeParcelable((Parcelable) mValue, 0);
          break;
        }
        case Serializable:
        {
          dest.writeSerializable((Serializable) mValue);
          break;
        }
      }
    }

    @Override
    public String toString()
    {
      return "{ mFieldName=" + PbStringUtils.quote(mFieldName) + ", mValue=" + PbStringUtils.quote(mValue) + " }";
    }

    public String getFieldName()
    {
      return mFieldName;
    }

    public T getValue()
    {
      return mValue;
    }

    public static final Creator<ResolveValue> CREATOR = new Creator<ResolveValue>()
    {
      @Override
      public ResolveValue createFromParcel(final Parcel in)
      {
        return new ResolveValue(in);
      }

      @Override
      public ResolveValue[] newArray(final int size)
      {
        return new ResolveValue[size];
      }
    };

    private final String mFieldName;

    private final ConflictInfo.ValueType mValueType;
    private final T mValue;
  }

  /**
   * Lets the caller map the parcelled class name and id back to a live model in whichever Realm is
   * passed in, and receive the model once the transaction has committed.
   */
  public interface ResolveConflictsCallback<I extends Serializable, E extends RealmModel>
  {
    public E getRealmModel(@NonNull final Realm realm, @NonNull final String modelClassName, @NonNull final I modelId);

    public void onResolveConflictsSuccess(@NonNull final Realm realm, @NonNull final RealmModel realmModel);
  }

  /**
   * Implemented by models that can be resolved. getModelFriendlyName and getLocalId feed the
   * ResolveInfo constructor, and resolveConflicts is called inside the write transaction with this
   * ResolveInfo.
   */
  public interface Resolveable<I extends Serializable> extends RealmModel
  {
    public boolean resolveConflicts(@NonNull final RealmUserModel realmUserAs, @NonNull final Realm localTransactionRealm, @NonNull final ResolveInfo<? extends RealmModel> resolveInfo);

    public String getModelFriendlyName(@NonNull final Context context);

    public I getLocalId();
  }

  /**
   * Copies only identifying data from the model, not the model itself, so the object can be
   * parcelled and the model looked up again later by class name and id. Resolve values start empty
   * and are added with add.
   */
  public ResolveInfo(@NonNull final Context context, final long userIdAs, @NonNull final Resolveable<I> resolveable)
  {
    mUserIdAs = userIdAs;
    mModelFriendlyName = resolveable.getModelFriendlyName(context);
    mModelClassName = RealmUtils.getModelClassName(resolveable.getClass());
    mModelId = resolveable.getLocalId();
  }

  protected ResolveInfo(final Parcel in)
  {
    mUserIdAs = in.readLong();
    mModelFriendlyName = in.readString();
    mModelClassName = in.readString();
    // Read order mirrors writeToParcel: user id, friendly name, class name, serialized model id,
    // count, then each ResolveValue.
    mModelId = (I) in.readSerializable();
    final int numResolves = in.readInt();
    for (int i = 0; i < numResolves; ++i)
    {
      mResolveValues.add((ResolveValue<?>) in.readParcelable(ResolveValue.class.getClassLoader()));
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
    dest.writeLong(mUserIdAs);
    dest.writeString(mModelFriendlyName);
    dest.writeString(mModelClassName);
    dest.writeSerializable(mModelId);
    dest.writeInt(mResolveValues.size());
    for (final ResolveValue<?> rv : mResolveValues)
    {
      dest.writeParcelable(rv, 0);
    }
  }

  public long getUserIdAs()
  {
    return mUserIdAs;
  }

  public String getModelFriendlyName()
  {
    return mModelFriendlyName;
  }

  public void add(final ResolveValue<?> rv)
  {
    mResolveValues.add(rv);
  }

  public Iterator<ResolveValue<?>> iterator()
  {
    return mResolveValues.iterator();
  }

  @MainThread
  public static <I extends Serializable, E extends RealmModel> void resolveConflicts(final @NonNull RealmUserModel realmUserAs, @NonNull final Realm realm, @NonNull final ResolveInfo<I> resolveInfo,
    @NonNull final ResolveConflictsCallback<I, E> callback)
  {
    // The execute block receives its own background Realm, so the model is fetched there by class
    // name and id rather than captured, since Realm objects are bound to the Realm that loaded
    // them. If the fetched model is not Resolveable, including when the callback returns null, the
    // transaction commits with no changes and onResolveConflictsSuccess is not called.
    realm.executeTransactionAsync(new Realm.Transaction()
    {
      @Override
      @WorkerThread
      public void execute(final Realm realm)
      {
        final RealmModel realmModel = getRealmModel(realm, resolveInfo, callback);
        if (realmModel instanceof Resolveable)
        {
          ((Resolveable) realmModel).resolveConflicts(realmUserAs, realm, resolveInfo);
        }
      }
    }, new Realm.Transaction.OnSuccess()
    {
      @Override
      @MainThread
      public void onSuccess()
      {
        // Fetches the model again from the outer Realm on the calling thread, which now reflects
        // the committed transaction, before handing it to the callback.
        final RealmModel realmModel = getRealmModel(realm, resolveInfo, callback);
        if (realmModel instanceof Resolveable)
        {
          callback.onResolveConflictsSuccess(realm, realmModel);
        }
      }
    });
  }

  private static <I extends Serializable, E extends RealmModel> RealmModel getRealmModel(@NonNull final Realm realm, @NonNull final ResolveInfo<I> resolveInfo,
    @NonNull final ResolveConflictsCallback<I, E> callback)
  {
    // Both transaction stages go through this helper, so the lookup by class name and id is done
    // the same way in each.
    return callback.getRealmModel(realm, resolveInfo.mModelClassName, resolveInfo.mModelId);
  }

  public static final Creator<ResolveInfo> CREATOR = new Creator<ResolveInfo>()
  {
    @Override
    public ResolveInfo createFromParcel(final Parcel in)
    {
      return new ResolveInfo(in);
    }

    @Override
    public ResolveInfo[] newArray(final int size)
    {
      return new ResolveInfo[size];
    }
  };

  private final long mUserIdAs;
  private final String mModelFriendlyName;
  private final String mModelClassName;
  private final I mModelId;
  /**
   * Filled through add. Because iterator exposes this list's own iterator, removals made through
   * it change this ResolveInfo.
   */
  private final List<ResolveValue<?>> mResolveValues = new LinkedList<ResolveValue<?>>();
}
