// Stand-in for Realm Java (io.realm), whose native library links Android's libc and cannot load on a desktop JVM.
// Replaces the proxy interface Realm's annotation processor generates for RealmDeviceScanDataModel: the realmGet$/realmSet$
// accessors the model implements.
package io.realm;

public interface com_bralara_hive_data_RealmDeviceScanDataModelRealmProxyInterface {
    public String realmGet$macAddress();
    public void realmSet$macAddress(String macAddress);
    public java.util.Date realmGet$timestamp();
    public void realmSet$timestamp(java.util.Date timestamp);
    public Integer realmGet$rssi();
    public void realmSet$rssi(Integer rssi);
    public Integer realmGet$temperatureCelsius();
    public void realmSet$temperatureCelsius(Integer temperatureCelsius);
    public com.bralara.hive.realm.RealmLocation realmGet$location();
    public void realmSet$location(com.bralara.hive.realm.RealmLocation location);
    public Boolean realmGet$isUploaded();
    public void realmSet$isUploaded(Boolean isUploaded);
}
