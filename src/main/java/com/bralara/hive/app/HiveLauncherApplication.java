package com.bralara.hive.app;

import android.app.Activity;
import android.content.Context;

import com.bralara.common.content.PbPreferences;
import com.bralara.common.logging.PbLog;
import com.bralara.hive.HiveApplication;
import com.bralara.hive.app.data.HiveAppRealmMigration;
import com.bralara.hive.app.data.HiveAppRealmSchema;
import com.bralara.hive.app.data.RealmHiveAppModel;
import com.bralara.hive.realm.RealmUtils;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public abstract class HiveLauncherApplication extends HiveApplication {
  private static final String TAG = PbLog.TAG(HiveLauncherApplication.class);

  // This class is responsible for initializing the Realm configuration of the Hive App models
  // and for remembering which schema version was last initialized.

  private HiveAppPreferences mPreferences;
  private RealmConfiguration mHiveAppRealmMainInstanceConfiguration;

  @Override
  protected Class<? extends Activity> getClassActivityMain() {
    return LauncherActivity.class;
  }

  @Override
  protected Thread.UncaughtExceptionHandler getUncaughtExceptionHandler() {
    return new HiveCrashHandler(this, true);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    mPreferences = new HiveAppPreferences(this);

    // HiveAppRealmMigration.VERSION is the current Hive App schema version, also stored below. A
    // stored value of Long.MIN_VALUE means no earlier schema was ever initialized on this install.
    mHiveAppRealmMainInstanceConfiguration = RealmUtils.getConfiguration(
        this,
        false /*realmInMemory*/,
        getRealmReset(),
        getRealmResetIfMigrationNeeded(),
        getRealmLogLevel(),
        new HiveAppRealmSchema(),
        HiveAppRealmMigration.VERSION,
        mPreferences.getPreviouslyInitializedHiveAppRealmSchemaVersion(),
        new HiveAppRealmMigration(),
        HiveLauncherApplication.class,
        getHiveManager().getHttpManager().getHttpClient()
    );

    // Request a new Realm instance just to make sure that the preceding getConfiguration() call in this method
    // done the work to initialize our Realm and Schema.
    getNewRealmInstance().close();

    // Update the preference to indicate that this version of the app has previously initialized the app Realm Schema.
    mPreferences.setPreviouslyInitializedHiveAppRealmSchemaVersion(HiveAppRealmMigration.VERSION);
  }

  /**
   * Each call opens a new Realm instance on the calling thread. Closing it is the caller's job.
   */
  public Realm getNewRealmInstance() {
    // Get a new instance of the Realm.
    return Realm.getInstance(mHiveAppRealmMainInstanceConfiguration);
  }

  @Override
  public void signOut(boolean keepData) {
    super.signOut(keepData);
    // With keepData, only the base class sign-out runs, and the Hive App models stay in Realm.
    if (!keepData) {
      // Delete Hive App model data.
      Realm realm = getNewRealmInstance();
      try {
        RealmHiveAppModel.reset(realm);
      } finally {
        realm.close();
      }
    }
  }

  private static class HiveAppPreferences extends PbPreferences {
    private static final String KEY_APP_PREVIOUSLY_INITIALIZED_HIVE_APP_REALM_SCHEMA_VERSION = "pref_app_previously_initialized_hive_app_realm_schema_version";

    public HiveAppPreferences(Context context) {
      super(context);
    }

    public long getPreviouslyInitializedHiveAppRealmSchemaVersion() {
      // Long.MIN_VALUE is returned when the key was never written, so any real version compares as
      // newer.
      return getLong("pref_file_app", KEY_APP_PREVIOUSLY_INITIALIZED_HIVE_APP_REALM_SCHEMA_VERSION, Long.MIN_VALUE);
    }

    public void setPreviouslyInitializedHiveAppRealmSchemaVersion(long hiveAppRealmSchemaVersion) {
      setLong("pref_file_app", KEY_APP_PREVIOUSLY_INITIALIZED_HIVE_APP_REALM_SCHEMA_VERSION, hiveAppRealmSchemaVersion);
    }
  }
}
