// Stand-in for Realm Java (io.realm), whose native library links Android's libc and cannot load on a desktop JVM.
// Replaces io.realm.DynamicRealm: what a RealmMigration gets, here only the schema of the stored data.
package io.realm;

public final class DynamicRealm {
    private final RealmStore mStore;

    DynamicRealm(RealmStore store) {
        mStore = store;
    }

    public RealmSchema getSchema() {
        return mStore.schema();
    }
}
