/*
 * Upgrades an existing Realm database to the current schema version. Each of the four model
 * classes migrates its own object schema for the same old and new version pair, and then three
 * classes that are no longer used are dropped from the schema.
 */
package com.bralara.hive;

import android.support.annotation.NonNull;

import com.bralara.common.logging.PbLog;
import com.bralara.hive.data.RealmDeviceModel;
import com.bralara.hive.data.RealmDeviceScanDataModel;
import com.bralara.hive.data.RealmHiveManagerModel;
import com.bralara.hive.data.RealmUserModel;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

public class PbHiveRealmMigration implements RealmMigration {
    private static final String TAG = PbLog.TAG(PbHiveRealmMigration.class);

    /**
     * Supplied as the schema version, this is the newVersion that migrate receives.
     */
    static final int VERSION = 38; // Bump this VERSION value each time a migration is required

    @Override
    public void migrate(@NonNull DynamicRealm realm, long oldVersion, long newVersion) {
        PbLog.w(TAG, "+migrate(realm, oldVersion=" + oldVersion + ", newVersion=" + newVersion + ")");

        RealmDeviceModel.migrateRealmObjectSchema(realm, oldVersion, newVersion);
        RealmDeviceScanDataModel.migrateRealmObjectSchema(realm, oldVersion, newVersion);
        RealmHiveManagerModel.migrateRealmObjectSchema(realm, oldVersion, newVersion);
        RealmUserModel.migrateRealmObjectSchema(realm, oldVersion, newVersion);

        RealmSchema schema = realm.getSchema();

        // The contains check means a database that never had the class, or already lost it in an
        // earlier migration, is left untouched rather than having remove called on a missing
        // class.
        if (schema.contains("RealmSignalStrengthModel")) {
            schema.remove("RealmSignalStrengthModel");
        }
        if (schema.contains("RealmRemoteUpdateManagerModel")) {
            schema.remove("RealmRemoteUpdateManagerModel");
        }
        if (schema.contains("RealmRemoteUpdateModel")) {
            schema.remove("RealmRemoteUpdateModel");
        }

        PbLog.w(TAG, "-migrate(realm, oldVersion=" + oldVersion + ", newVersion=" + newVersion + ")");
    }
}
