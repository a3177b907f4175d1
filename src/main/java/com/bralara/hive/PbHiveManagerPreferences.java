/*
 * Persists the schema version of the last successfully opened Realm in the shared preferences file
 * that Realm initialization reads.
 */
package com.bralara.hive;

import android.content.Context;

import com.bralara.common.content.PbPreferences;

public class PbHiveManagerPreferences extends PbPreferences {
    private static final String KEY_APP_PREVIOUSLY_INITIALIZED_REALM_SCHEMA_VERSION = "pref_app_previously_initialized_realm_schema_version";

    public PbHiveManagerPreferences(Context context) {
        super(context);
    }

    public long getPreviouslyInitializedRealmSchemaVersion() {
        // Long.MAX_VALUE means no Realm has been initialized yet.
        return getLong("pref_file_app", KEY_APP_PREVIOUSLY_INITIALIZED_REALM_SCHEMA_VERSION, Long.MAX_VALUE);
    }

    public void setPreviouslyInitializedRealmSchemaVersion(long previouslyInitializedRealmSchemaVersion) {
        setLong("pref_file_app", KEY_APP_PREVIOUSLY_INITIALIZED_REALM_SCHEMA_VERSION, previouslyInitializedRealmSchemaVersion);
    }
}
