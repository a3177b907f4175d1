// Stand-in for Realm Java (io.realm), whose native library links Android's libc and cannot load on a desktop JVM.
// Replaces io.realm.RealmConfiguration and its Builder: which Realm to open (by its path, the files directory of the
// context given to Realm.init plus the name), its module, schema version and migration.
package io.realm;

import java.io.File;

public class RealmConfiguration {
    final String mPath;
    final boolean mInMemory;
    final Object mModule;
    final long mSchemaVersion;
    final RealmMigration mMigration;
    final boolean mDeleteRealmIfMigrationNeeded;

    private RealmConfiguration(Builder builder) {
        mPath = new File(builder.mDirectory, builder.mName).getAbsolutePath();
        mInMemory = builder.mInMemory;
        mModule = builder.mModule;
        mSchemaVersion = builder.mSchemaVersion;
        mMigration = builder.mMigration;
        mDeleteRealmIfMigrationNeeded = builder.mDeleteRealmIfMigrationNeeded;
    }

    public static class Builder {
        private final File mDirectory;
        private String mName = "default.realm";
        private boolean mInMemory;
        private Object mModule;
        private long mSchemaVersion;
        private RealmMigration mMigration;
        private boolean mDeleteRealmIfMigrationNeeded;

        public Builder() {
            if (Realm.sApplicationContext == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
            mDirectory = Realm.sApplicationContext.getFilesDir();
        }

        public Builder name(String filename) {
            mName = filename;
            return this;
        }

        /** The data is dropped when the last instance of this Realm closes. */
        public Builder inMemory() {
            mInMemory = true;
            return this;
        }

        public Builder modules(Object baseModule) {
            mModule = baseModule;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            mSchemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            mMigration = migration;
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            mDeleteRealmIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
