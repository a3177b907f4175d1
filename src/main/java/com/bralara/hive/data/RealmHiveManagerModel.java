/*
 * Keeps one Realm record that holds the most recently signed-in user, and migrates that record's
 * schema. getInstance returns the first stored record. If none exists, no transaction is open and
 * a model type is given, it creates the record in its own transaction. It can also return a
 * detached copy. setLastSignedInUser begins a transaction only when the caller has not, and
 * commits only that one. The migration turns a class stored as RealmAppModel into this class, then
 * adds the user link field, whose schema comes from RealmUserModel's migration.
 */
package com.bralara.hive.data;

import android.support.annotation.NonNull;

import com.bralara.common.logging.PbLog;
import com.bralara.hive.realm.RealmUtils;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;
import io.realm.com_bralara_hive_data_RealmHiveManagerModelRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * RealmHiveManagerModel is an Realm representation of the Hive Manager's model object.
 */
@SuppressWarnings("WeakerAccess")
public class RealmHiveManagerModel extends RealmObject
        implements com_bralara_hive_data_RealmHiveManagerModelRealmProxyInterface {
    // *** Constants ***

    private static final String TAG = PbLog.TAG(RealmHiveManagerModel.class);

    @NonNull
    public static final String REALM_CLASS_NAME = RealmUtils.getModelClassName(RealmHiveManagerModel.class);

    private static final String REALM_FIELD_LAST_SIGNED_IN_USER = "lastSignedInUser";


    // *** Members ***

    private RealmUserModel lastSignedInUser;


    // *** Constructors ***

    public RealmHiveManagerModel() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public static void migrateRealmObjectSchema(final DynamicRealm realm, final long oldVersion, final long newVersion) {

        // Get all schemas
        final RealmSchema schema = realm.getSchema();

        // Get current class schema, having a different name if it had previously
        RealmObjectSchema result;
        // The old name is checked first, so an existing RealmAppModel class is renamed to
        // REALM_CLASS_NAME instead of a second, empty class being created.
        if (schema.contains("RealmAppModel")) {
            result = schema.rename("RealmAppModel", REALM_CLASS_NAME);
        } else if (schema.contains(REALM_CLASS_NAME)) {
            result = schema.get(REALM_CLASS_NAME);
        } else {
            result = schema.create(REALM_CLASS_NAME);
        }

        // Add last signed in user
        if (!result.hasField(REALM_FIELD_LAST_SIGNED_IN_USER)) result.addRealmObjectField(REALM_FIELD_LAST_SIGNED_IN_USER, RealmUserModel.migrateRealmObjectSchema(realm, oldVersion, newVersion));
    }


    /** Gets the singleton instance (managed or unmanaged) of {@link RealmHiveManagerModel}. */
    private static RealmHiveManagerModel getInstance(@NonNull final Realm realm) {
        // Managed is the default, so callers get a live object and changes made to it inside a
        // transaction are saved.
        return getInstance(realm, RealmUtils.RealmModelType.Managed);
    }

    private static RealmHiveManagerModel getInstance(@NonNull final Realm realm, final RealmUtils.RealmModelType getAs) {
        RealmUtils.throwIllegalArgumentExceptionIfNull(realm); // For sanity
        RealmHiveManagerModel instance = realm.where(RealmHiveManagerModel.class).findFirst();
        // The record is created only when no transaction is open, because executeTransaction
        // cannot run inside another transaction. Inside a transaction a missing record makes this
        // return null, and the caller must create it.
        if ((instance == null) && (getAs != null) && !realm.isInTransaction()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    realm.createObject(RealmHiveManagerModel.class);
                }
            });
            // The query runs again because the object made inside the transaction callback is not
            // passed back out of it.
            instance = realm.where(RealmHiveManagerModel.class).findFirst();
        }
        if ((instance != null) && (getAs == RealmUtils.RealmModelType.Unmanaged)) {
            // copyFromRealm gives a detached copy, so changes made to the returned object are not
            // written back to Realm.
            instance = realm.copyFromRealm(instance);
        }
        return instance;
    }

    @Override
    public String toString() {
        return RealmUtils.getManagedOrUnmanagedString(this) + "{ " +
                REALM_FIELD_LAST_SIGNED_IN_USER + '=' + RealmUserModel.toString(this.realmGet$lastSignedInUser()) +
                " }";
    }

    /** Gets most recently signed in user, or null if none are in local storage. */
    public static RealmUserModel getLastSignedInUser(@NonNull final Realm realm) {
        return getInstance(realm).realmGet$lastSignedInUser();
    }

    /** Sets the most recently signed in user. */
    public static void setLastSignedInUser(@NonNull final Realm realm, final RealmUserModel lastSignedInUser) {
        RealmUtils.throwIllegalArgumentExceptionIfNull(realm); // For sanity
        final boolean wasAlreadyInTransaction = realm.isInTransaction();
        if (!wasAlreadyInTransaction) realm.beginTransaction();
        PbLog.v(TAG, "+setLastSignedInUser: lastSignedInUser=" + lastSignedInUser);
        RealmHiveManagerModel instance = getInstance(realm);
        // A transaction is always open at this point, so getInstance never creates the record
        // itself. A missing record is therefore created here, in the current transaction.
        if (instance == null) instance = realm.createObject(RealmHiveManagerModel.class);
        instance.realmSet$lastSignedInUser(lastSignedInUser);
        PbLog.v(TAG, "-setLastSignedInUser: lastSignedInUser=" + lastSignedInUser);
        // Commits only a transaction this method began. An outer transaction is left for its owner
        // to commit or cancel.
        if (!wasAlreadyInTransaction) realm.commitTransaction();
    }

    @Override
    public RealmUserModel realmGet$lastSignedInUser() {
        return this.lastSignedInUser;
    }

    @Override
    public void realmSet$lastSignedInUser(RealmUserModel lastSignedInUser) {
        this.lastSignedInUser = lastSignedInUser;
    }

}
