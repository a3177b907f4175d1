package com.bralara.hive.app.data;

import android.support.annotation.NonNull;

import com.bralara.common.PbRuntime;
import com.bralara.common.logging.PbLog;
import com.bralara.hive.realm.RealmUtils;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;
import io.realm.com_bralara_hive_app_data_RealmHiveAppModelRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * HiveApp Realm model class.
 * <ul>
 * <li>There must ONLY be one instance of this class in use.
 * <li>{@link #REALM_CLASS_NAME} refers to this class in the Realm schema.
 * <li>The class holds a single dummy field so that the schema is not empty.
 * </ul>
 */
public class RealmHiveAppModel extends RealmObject
        implements com_bralara_hive_app_data_RealmHiveAppModelRealmProxyInterface {
    private static final String TAG = PbLog.TAG(RealmHiveAppModel.class);
    @NonNull
    public static final String REALM_CLASS_NAME = RealmUtils.getModelClassName(RealmHiveAppModel.class);

    /**
     * Only a Realm proxy subclass gets its object context injected; plain instances skip this.
     */
    public RealmHiveAppModel() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * The name must match the "mDummy" string used in migrateRealmObjectSchema.
     */
    private boolean mDummy;

    /**
     * Updates or creates the schema for {@link #REALM_CLASS_NAME}
     *
     * @param realm      The Realm database to migrate.
     * @param oldVersion The database-wide schema's previous schema version.
     * @param newVersion The target schema version for the migration.
     */
    @NonNull
    public static RealmObjectSchema migrateRealmObjectSchema(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema realmSchema = realm.getSchema();
        // Reuses the class schema if present, or creates it, so this works on both fresh and
        // existing databases.
        RealmObjectSchema schema = realmSchema.contains(REALM_CLASS_NAME) ? realmSchema.get(REALM_CLASS_NAME) : realmSchema.create(REALM_CLASS_NAME);

        // In the case of schema reinitialization, we'll add the fields unconditionally (if they don't already exist)...
        if (!schema.hasField("mDummy")) {
            schema.addField("mDummy", boolean.class);
        }

        // Drops the fields removed in version 4; any values they held are discarded.
        if (schema.hasField("mAlexaHideInstructions")) {
            schema.removeField("mAlexaHideInstructions");
        }

        if (schema.hasField("mAlexaConfigured")) {
            schema.removeField("mAlexaConfigured");
        }

        return schema;
    }

    /**
     * Convenience method which calls {@code getInstance(realm, RealmModelType.Managed)}.
     *
     * @see #getInstance(io.realm.Realm, com.bralara.hive.realm.RealmUtils.RealmModelType)
     */
    private static RealmHiveAppModel getInstance(@NonNull Realm realm) {
        return getInstance(realm, RealmUtils.RealmModelType.Managed);
    }

    /**
     * Fetches an instance of this singleton, returning null if it does not exist yet and {@code requestedInstanceType} is null. Will create an
     * instance if {@code requestedInstanceType} is not null.
     *
     * @param realm                 The target Realm
     * @param requestedInstanceType The type of model instance to return, or null if no instance should be returned if none yet exists.
     * @return The requested instance type of RealmHiveAppModel, or null if it does not yet exist and none was requested.
     */
    private static RealmHiveAppModel getInstance(@NonNull Realm realm, RealmUtils.RealmModelType requestedInstanceType) {
        PbRuntime.throwIllegalArgumentExceptionIfNull(realm, "realm");

        // Should be the one and only instance...
        RealmHiveAppModel realmHiveAppModel = realm.where(RealmHiveAppModel.class).findFirst();
        if (realmHiveAppModel == null && requestedInstanceType != null) {
            // Doesn't exist yet, so create one on demand.
            final boolean isInRealmTransaction = realm.isInTransaction();
            if (!isInRealmTransaction) {
                realm.beginTransaction();
            }

            realm.createObject(RealmHiveAppModel.class);

            if (!isInRealmTransaction) {
                realm.commitTransaction();
            }

            // Now that it exists...
            realmHiveAppModel = realm.where(RealmHiveAppModel.class).findFirst();
        }

        if (realmHiveAppModel != null) {
            // Got one, copy from Realm if an unmanaged instance was requested
            if (requestedInstanceType == RealmUtils.RealmModelType.Unmanaged) {
                realmHiveAppModel = realm.copyFromRealm(realmHiveAppModel);
            }
        }

        return realmHiveAppModel;
    }

    /**
     * Realm convenience method to reset the model; currently only opens and commits a transaction when none is active.
     *
     * @param realm Realm to modify.
     */
    public static void reset(@NonNull Realm realm) {
        // Uses the same transaction-joining rule as getInstance. With nothing between begin and
        // commit, no data changes.
        final boolean isInTransaction = realm.isInTransaction();
        if (!isInTransaction) {
            realm.beginTransaction();
        }

        if (!isInTransaction) {
            realm.commitTransaction();
        }
    }

    /**
     * Field accessors implementing the Realm proxy interface; they read and write mDummy directly.
     */
    @Override
    public boolean realmGet$mDummy() {
        return mDummy;
    }

    @Override
    public void realmSet$mDummy(boolean mDummy) {
        this.mDummy = mDummy;
    }
}
