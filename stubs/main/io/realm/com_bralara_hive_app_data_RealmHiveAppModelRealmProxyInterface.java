// Stand-in for Realm Java (io.realm), whose native library links Android's libc and cannot load on a desktop JVM.
// Replaces the proxy interface Realm's annotation processor generates for RealmHiveAppModel: the realmGet$/realmSet$
// accessors the model implements.
package io.realm;

public interface com_bralara_hive_app_data_RealmHiveAppModelRealmProxyInterface {
    public boolean realmGet$mDummy();
    public void realmSet$mDummy(boolean mDummy);
}
