package com.bralara.hive.realm;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bralara.common.PbRuntime;
import com.bralara.common.logging.PbLog;
import com.bralara.common.reflection.PbReflectionUtils;
import com.bralara.common.util.PbObjects;
import com.bralara.common.util.PbStringUtils;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmMigration;
import io.realm.RealmModel;
import io.realm.RealmObject;
import io.realm.RealmObjectSchema;
import io.realm.exceptions.RealmFileException;
import io.realm.internal.RealmObjectProxy;
import io.realm.log.RealmLog;

import java.util.Collection;

import okhttp3.OkHttpClient;

/** Realm utilities and helper methods. */
@SuppressWarnings({"WeakerAccess", "SameParameterValue", "unused"})
public class RealmUtils {
  private static final String TAG = PbLog.TAG(RealmUtils.class);

  // Selects whether object operations return the Realm-backed instance or a detached copy made
  // with copyFromRealm.
  public static enum RealmModelType {
    Managed,
    Unmanaged
  }

  // Both callbacks default to no-ops, so a subclass overrides only what it needs. One instance can
  // serve as both the success and the error listener of an async transaction.
  public static abstract class RealmAsyncTransactionCallbacks implements Realm.Transaction.OnSuccess, Realm.Transaction.OnError {
    @Override public void onSuccess() { }

    @Override public void onError(Throwable error) { }
  }

  private RealmUtils() {
    // Static class; do not instantiate.
  }

  // region Nullcheck  -----------------------------------------------------------

  @NonNull
  public static Realm throwIllegalArgumentExceptionIfNull(@NonNull Realm realm) {
    return PbRuntime.throwIllegalArgumentExceptionIfNull(realm, "realm");
  }

  @NonNull
  public static DynamicRealm throwIllegalArgumentExceptionIfNull(@NonNull DynamicRealm dynamicRealm) {
    return PbRuntime.throwIllegalArgumentExceptionIfNull(dynamicRealm, "dynamicRealm");
  }

  // endregion

  // region Configuration and Database Creation -----------------------------------------------------------

  public static RealmConfiguration getConfiguration(@NonNull Context applicationContext,
                                                    boolean realmInMemory,
                                                    boolean realmReset,
                                                    boolean deleteRealmIfMigrationNeeded,
                                                    int realmLoggingLevel,
                                                    Object realmModuleClassInstance,
                                                    long realmSchemaVersion,
                                                    long previouslyInitializedRealmSchemaVersion,
                                                    RealmMigration realmMigration,
                                                    Class<?> modelClass,
                                                    OkHttpClient httpClient)
  {
    // Realm file name based on model class if class provided.

    String realmName = null;
    // Without a model class realmName stays null, and the other overload then keeps Realm's
    // default file name.
    if(modelClass != null)
    {
      String realmClassName = PbReflectionUtils.getCanonicalName(modelClass);
      // The file name is the model's canonical name plus ".realm", so each model class gets its
      // own file. For example, "a.b.Item" becomes "a.b.Item.realm".
      realmName = realmClassName + ".realm";
    }

    return getConfiguration(applicationContext, realmInMemory, realmReset, deleteRealmIfMigrationNeeded, realmLoggingLevel, realmModuleClassInstance, realmSchemaVersion, previouslyInitializedRealmSchemaVersion, realmMigration, realmName, httpClient);
  }

  /**
   * Gets the application Realm database configuration.
   *
   * @param applicationContext
   *     instance used to obtain realm data path.
   * @param realmInMemory
   *     false for persistence on storage, true for memory only.
   * @param realmReset
   *     flag indicating whether the database should be reset. Note that
   *     internal logic may also determine that a reset is needed regardless
   *     of this value.
   * @param realmLoggingLevel
   *     a {@link RealmLog} logging level; only values above zero are applied.
   * @param realmModuleClassInstance
   *     the Realm module instance, or null.
   * @param realmSchemaVersion
   *     the schema version, negative to leave it unset; a value lower than
   *     previouslyInitializedRealmSchemaVersion resets the database.
   * @param previouslyInitializedRealmSchemaVersion
   *     the schema version that was most recently used, so we can
   *     check it versus realmSchemaVersion in this class.
   * @param deleteRealmIfMigrationNeeded
   *     indicates, if set, to delete the current schema and all data if the
   *     schema requires a migration.
   * @param realmMigration
   *     the migration code, or null.
   * @param httpClient
   *     not used.
   *
   * @return a Realm configuration.
   */
  public static RealmConfiguration getConfiguration(@NonNull Context applicationContext,
                                                    boolean realmInMemory,
                                                    boolean realmReset,
                                                    boolean deleteRealmIfMigrationNeeded,
                                                    int realmLoggingLevel,
                                                    Object realmModuleClassInstance,
                                                    long realmSchemaVersion,
                                                    long previouslyInitializedRealmSchemaVersion,
                                                    RealmMigration realmMigration,
                                                    String realmName,
                                                    OkHttpClient httpClient)
  {
    PbRuntime.throwIllegalArgumentExceptionIfNull(applicationContext, "applicationContext");
    //TODO: httpClient is not used.

    // Perform one-time initialization of database.

    Realm.init(applicationContext);

    // Set the logging level for Realm specifically.

    if (realmLoggingLevel > 0) {
      // Zero or negative leaves Realm's current log level unchanged.
      RealmLog.setLevel(realmLoggingLevel);
    }

    // Get the configuration.

    RealmConfiguration.Builder realmConfigurationBuilder = new RealmConfiguration.Builder();

    if (realmInMemory) {
      realmConfigurationBuilder.inMemory();
    }
    if (realmModuleClassInstance != null) {
      realmConfigurationBuilder.modules(realmModuleClassInstance);
    }
    // A negative value leaves the schema version unset, so the builder's default applies.
    if (realmSchemaVersion >= 0) {
      realmConfigurationBuilder.schemaVersion(realmSchemaVersion);
    }

    if(realmMigration != null)
    {
      realmConfigurationBuilder.migration(realmMigration);
    }

    if(realmName != null)
    {
      realmConfigurationBuilder.name(realmName);
    }

    if (deleteRealmIfMigrationNeeded) {
      realmConfigurationBuilder.deleteRealmIfMigrationNeeded();
    }

    // The configuration is built before any deletion because Realm.deleteRealm finds the files
    // through it. That way the file deleted is the exact one that will later be opened.
    RealmConfiguration realmConfiguration = realmConfigurationBuilder.build();

    // The database is wiped when the schema version went backwards or a reset is requested.

    String realmDeleteMessage = null;

    // The downgrade check runs first, so its message wins when a reset is also requested. Example:
    // version 2 after a previous 3 wipes the file, and 3 after 3 does not. A negative (unset)
    // realmSchemaVersion also compares below any previous version of zero or more, so -1 against 0
    // wipes the file too.
    if (realmSchemaVersion < previouslyInitializedRealmSchemaVersion) {
      realmDeleteMessage = "realmSchemaVersion(" + realmSchemaVersion + ") < previouslyInitializedRealmSchemaVersion(" + previouslyInitializedRealmSchemaVersion + ")";
    }
    else if (realmReset) {
      realmDeleteMessage = "realmReset == true";
    }

    if (realmDeleteMessage != null) {
      PbLog.w(TAG, realmDeleteMessage + "; ***RESETTING REALM DATABASE***");
      // This runs before this method opens any instance. Realm.deleteRealm throws
      // IllegalStateException while instances of this file are still open elsewhere.
      Realm.deleteRealm(realmConfiguration);
    }

    return realmConfiguration;
  }

  /**
   * Get the realm relational database.
   * <p/>
   * If opening fails, the database is deleted and opened again.
   * <p/>
   * Remember to call {@link Realm#close()} when done.
   *
   * @param realmConfiguration
   *     the application realm database configuration.
   *
   * @return a new Realm instance, which must be closed after use
   */
  public static Realm getInstance(RealmConfiguration realmConfiguration) {
    Realm realm;
    // On either failure below, all data is deleted and the open is retried once.
    try {
      realm = Realm.getInstance(realmConfiguration);
    }

    // This catch forces an unmaintained schema to be discarded to fix the error.

    catch (IllegalArgumentException ex) {
      PbLog.e(TAG, "Realm.getInstance(...) EXCEPTION; ***RESETTING REALM DATABASE***", ex);
      Realm.deleteRealm(realmConfiguration);
      // This retry is not guarded, so if the freshly deleted file still cannot be opened, the
      // exception reaches the caller.
      realm = Realm.getInstance(realmConfiguration);
    }

    // File errors are handled the same way.

    catch (RealmFileException ex) {
      PbLog.e(TAG, "Realm.getInstance(...) EXCEPTION; ***RESETTING REALM DATABASE***", ex);
      Realm.deleteRealm(realmConfiguration);
      realm = Realm.getInstance(realmConfiguration);
    }

    return realm;
  }

  // endregion

  // region Realm Objects -----------------------------------------------------------

  public static boolean isManaged(RealmModel realmModel)
  {
    // IMPORTANT: This works even if the realmModel is null.

    return realmModel instanceof RealmObjectProxy;
  }

  // A null model counts as Unmanaged, because isManaged is false for null.
  public static RealmModelType getRealmModelType(RealmModel realmModel)
  {
    return isManaged(realmModel) ? RealmModelType.Managed : RealmModelType.Unmanaged;
  }

  /** Returns RealmModelClassName + '(' ["Managed", "Unmanaged"] ')' + optional '@' HashCode, or "null". */
  public static String getManagedOrUnmanagedString(RealmModel realmModel) {
    return getManagedOrUnmanagedString(realmModel, false);
  }

  /** Returns RealmModelClassName + '(' ["Managed", "Unmanaged"] ')' + optional '@' HashCode, or "null". */
  public static String getManagedOrUnmanagedString(RealmModel realmModel, boolean appendHashCode) {
    if (realmModel == null) {
      return "null";
    }

    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append(getModelClassName(realmModel));
    stringBuilder.append('(');
    // The enum prints its constant name, giving, for example, "RealmVariant(Managed)".
    stringBuilder.append(getRealmModelType(realmModel));
    stringBuilder.append(')');

    if (appendHashCode) {
      stringBuilder.append('@');
      stringBuilder.append(PbObjects.hashCodeHexString(realmModel));
    }

    return stringBuilder.toString();
  }

  /** Gets the RealmModel Class name or null. */
  @Nullable
  public static String getModelClassName(RealmModel realmModel) {
    // A null model becomes a null class, and getShortClassName handles that case.
    return getModelClassName( realmModel == null ? null : realmModel.getClass());
  }

  /** Gets the {@link RealmObject} Class name or null. */
  @Nullable
  public static <E extends RealmModel> String getModelClassName(Class<E> realmModelClass) {
    return PbStringUtils.getShortClassName(realmModelClass);
  }

  /**
   * Gets the RealmObjectSchema or null.
   *
   * @param realm the Realm
   * @param model the model object
   */
  @Nullable
  public static RealmObjectSchema getRealmObjectSchema(@NonNull Realm realm, RealmModel model) {
    return getRealmObjectSchema(realm, PbReflectionUtils.getClass(model));
  }

  /**
   * Gets the RealmObjectSchema or null.
   *
   * @param realm the Realm
   * @param realmObjectCls the model class
   */
  @Nullable
  public static RealmObjectSchema getRealmObjectSchema(@NonNull Realm realm, Class<? extends RealmModel> realmObjectCls) {
    // The schema is looked up by this name; when the name resolves to null the schema is not
    // queried at all.
    String className = realmObjectCls == null ? null : getModelClassName(realmObjectCls);
    return className == null ? null : realm.getSchema().get(className);
  }

  // endregion

  // region Realm Collections -----------------------------------------------------------

  public static <E extends RealmModel> String toIndexedString(int index, E model) {
    StringBuilder stringBuilder = new StringBuilder();

    stringBuilder.append('#').append(index).append('=');
    // append(Object) uses the model's toString, or "null" for a null element.
    stringBuilder.append(model);

    return stringBuilder.toString();
  }

  /**
   * Returns
   * <p/>
   * LINEFEED '#' INDEX '=' OBJECT_STRING LINEFEED ... for each object.
   */
  public static <E extends RealmModel> String toIndexedMultiLineString(Collection<E> collection) {
    if (collection == null) {
      return "null";
    }

    StringBuilder stringBuilder = new StringBuilder();
    // The output starts with a linefeed and every element ends with one, so an empty collection
    // yields a single linefeed.
    stringBuilder.append(PbStringUtils.LINEFEED);
    int index = 0;
    for (E e : collection) {
      stringBuilder.append(RealmUtils.toIndexedString(index, e));
      stringBuilder.append(PbStringUtils.LINEFEED);
      index++;
    }

    return stringBuilder.toString();
  }

  public static <E extends RealmModel> String toString(@Nullable RealmList<E> list) {
    return toString(null, list, false);
  }

  public static <E extends RealmModel> String toString(@Nullable String label, @Nullable RealmList<E> list, boolean unmanaged){
    StringBuilder stringBuilder = new StringBuilder();
    // The label and "(size)" prefix appear only for a non-empty label, and the size is left out
    // for a null list. Example: label "items" with two elements gives "items(2)=[ a, b ]".
    if (!PbStringUtils.isNullOrEmpty(label)) {
      stringBuilder.append(label);
      if (list != null) {
        stringBuilder.append('(').append(list.size()).append(')');
      }
      stringBuilder.append('=');
    }

    if (list == null) {
      stringBuilder.append("null");
    }
    else {
      // Note the brackets around the contained items to make empty string versus null obvious.

      stringBuilder.append('[');
      // With unmanaged set, the elements are never read and only "[…]" is shown.
      if (unmanaged == true) {
        stringBuilder.append('\u2026'); // Ellipsis
      }
      else {
        int count = 0;
        int size = list.size();

        for (E realmModel : list) {
          stringBuilder.append(' ').append(realmModel);
          // Every element but the last is followed by a comma, and the last by a space. Two
          // elements print "[ a, b ]"; none print "[]".
          stringBuilder.append(count++ < size - 1 ? ',' : ' ');
        }
      }
      stringBuilder.append(']');
    }

    return stringBuilder.toString();
  }

  // endregion

  // region Realm Transactions -----------------------------------------------------------

  /**
   * Helper wraps {@link Realm#beginTransaction()} for reuse/minimal api differences scenarios.
   *
   * @param realm the realm object
   * @return whether a transaction was started (realm instance was not already in a transaction)
   */
  public static boolean beginTransaction(@NonNull Realm realm) {
    // Returns false when a transaction is already open, which lets helpers nest inside a caller's
    // transaction. Only the call that got true may commit, so an outer transaction is never
    // committed early by an inner helper.
    if (realm.isInTransaction() == true) {
      return false;
    }
    else {
      realm.beginTransaction();
      return true;
    }
  }

  /**
   * Helper wraps {@link Realm#commitTransaction()} for reuse/minimal api differences scenarios.
   *
   * @param realm the realm object
   * @return whether a transaction was committed (realm instance was in a transaction)
   */
  public static boolean commitTransaction(@NonNull Realm realm) {
    if (realm.isInTransaction() == false) {
      return false;
    }
    else {
      realm.commitTransaction();
      return true;
    }
  }

  /**
   * Helper wraps {@link Realm#cancelTransaction()} for reuse/minimal api differences scenarios.
   *
   * @param realm the realm object
   * @return whether a transaction was cancelled (realm instance was in a transaction)
   */
  public static boolean cancelTransaction(@NonNull Realm realm) {
    if (realm.isInTransaction() == false) {
      return false;
    }
    else {
      realm.cancelTransaction();
      return true;
    }
  }

  /**
   * Helper method to commit (or cancel) an open realm transaction and close the realm instance.
   *
   * @param realm the realm object
   * @param commitElseCancel whether to commit (or cancel) the transaction
   * @return whether a transaction was closed (realm instance was in a transaction)
   */
  public static boolean close(Realm realm, boolean commitElseCancel) {
    if (realm == null) {
      return false;
    }

    // Read before the transaction is ended, because this earlier state is the return value.
    final boolean isInTransaction = realm.isInTransaction();
    if (isInTransaction) {
      if (commitElseCancel) {
        realm.commitTransaction();
      }
      else {
        realm.cancelTransaction();
      }
    }

    realm.close();
    return isInTransaction;
  }

  // endregion

  // region Realm Object Operations -----------------------------------------------------------

  public static <E extends RealmModel> E createObject(@NonNull Realm realm, @NonNull Class<E> realmObjectCls, RealmModelType returnModelType) {
    return createObject(realm, realmObjectCls, null, returnModelType);
  }

  // Joins the caller's transaction when one is open and leaves committing to that caller. It
  // commits only a transaction it opened itself. The same pattern is used by copyToRealm, update
  // and delete.
  public static <E extends RealmModel> E createObject(@NonNull Realm realm, @NonNull Class<E> realmObjectCls, Object primaryKeyValue, RealmModelType returnModelType) {
    // Initiate the transaction.

    final boolean transactionStarted = beginTransaction(realm);

    // Create the new realmModel instance.

    E realmModel;
    try {
      realmModel = primaryKeyValue == null ? realm.createObject(realmObjectCls) : realm.createObject(realmObjectCls, primaryKeyValue);
    }
    catch (RuntimeException ex) {
      if (transactionStarted) {
        cancelTransaction(realm);
      }
      throw ex;
    }

    // Wrap up the transaction.

    if (transactionStarted) {
      commitTransaction(realm);
    }

    // Unmanaged returns a detached copy, and later changes to that copy are not stored unless
    // written back, for example with update. Managed returns the live object, which is tied to
    // this realm's thread and lifetime.
    return returnModelType == RealmModelType.Unmanaged ? realm.copyFromRealm(realmModel) : realmModel;
  }

  public static <E extends RealmModel> E copyToRealm(@NonNull Realm realm, @NonNull E realmModel) {
    return copyToRealm(realm, realmModel, RealmModelType.Managed);
  }

  /**
   * Copies a RealmModel to Realm.
   *
   * @param realm the realm object
   * @param realmModel the model object
   * @return the realm object, if returnModelType is Managed, elsewise the unmanaged clone realmModel
   */
  public static <E extends RealmModel> E copyToRealm(@NonNull Realm realm, @NonNull E realmModel, RealmModelType returnModelType) {
    final boolean transactionStarted = beginTransaction(realm);
    // The managed result is what gets returned; the realmModel argument stays unmanaged.
    E updatedRealmModel;
    try {
      updatedRealmModel = realm.copyToRealm(realmModel);
    }
    catch (RuntimeException ex) {
      if (transactionStarted) {
        cancelTransaction(realm);
      }
      throw ex;
    }
    if (transactionStarted) {
      commitTransaction(realm);
    }
    return returnModelType == RealmModelType.Unmanaged ? realm.copyFromRealm(updatedRealmModel) : updatedRealmModel;
  }

  public static <E extends RealmModel> E update(@NonNull Realm realm, @NonNull E realmModel){
    return update(realm, realmModel, RealmModelType.Managed);
  }

  /**
   * Updates a RealmModel to Realm, otherwise create it.
   *
   * @param realm the realm object
   * @param realmModel the model object
   * @return the realm object, if returnModelType is Managed, elsewise the unmanaged clone realmModel
   */
  public static <E extends RealmModel> E update(@NonNull Realm realm, @NonNull E realmModel, RealmModelType returnModelType){
    final boolean transactionStarted = beginTransaction(realm);
    // Matches by primary key: an existing row with the same key is overwritten, otherwise a new
    // one is inserted.
    E updatedRealmModel = realm.copyToRealmOrUpdate(realmModel);
    if (transactionStarted) {
      commitTransaction(realm);
    }
    return returnModelType == RealmModelType.Unmanaged ? realm.copyFromRealm(updatedRealmModel) : updatedRealmModel;
  }

  public static <E extends RealmModel> void delete(@NonNull Realm realm, @NonNull E realmModel){
    final boolean transactionStarted = beginTransaction(realm);
    // The realm argument only scopes the transaction; deleteFromRealm acts on the realm that
    // manages realmModel, so an unmanaged object cannot be deleted here.
    RealmObject.deleteFromRealm(realmModel);
    if (transactionStarted) {
      commitTransaction(realm);
    }
  }

  // endregion
}
