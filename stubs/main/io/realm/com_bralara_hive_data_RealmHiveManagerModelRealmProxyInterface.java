// Stand-in for Realm Java (io.realm), whose native library links Android's libc and cannot load on a desktop JVM.
// Replaces the proxy interface Realm's annotation processor generates for RealmHiveManagerModel: the realmGet$/realmSet$
// accessors the model implements.
package io.realm;

public interface com_bralara_hive_data_RealmHiveManagerModelRealmProxyInterface {
    public com.bralara.hive.data.RealmUserModel realmGet$lastSignedInUser();
    public void realmSet$lastSignedInUser(com.bralara.hive.data.RealmUserModel lastSignedInUser);
}
