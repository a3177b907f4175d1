package com.bralara.hive.app.data;

import android.support.annotation.NonNull;

import com.bralara.common.logging.PbLog;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

/**
 * Delegates the whole migration to RealmHiveAppModel; VERSION is the schema version this migration
 * targets.
 */
public class HiveAppRealmMigration implements RealmMigration {
	// Define our new schema version
	public static final int VERSION = 4;

	private static final String TAG = PbLog.TAG(HiveAppRealmMigration.class);

	/**
	 * Schema version 4 <br/>
	 * Summary of migration: Remove mAlexaHideInstructions and mAlexaConfigured from the RealmHiveAppModel schema.
	 */

	@Override
	public void migrate(@NonNull DynamicRealm realm, long oldVersion, long newVersion) {
		PbLog.w(TAG, "+migrate(realm, oldVersion=" + oldVersion + ", newVersion=" + newVersion + ")");

		// The versions are passed through, but the model's migration does not consult them; it
		// applies its changes based on which fields exist.
		RealmHiveAppModel.migrateRealmObjectSchema(realm, oldVersion, newVersion);

		PbLog.w(TAG, "-migrate(realm, oldVersion=" + oldVersion + ", newVersion=" + newVersion + ")");
	}
}
