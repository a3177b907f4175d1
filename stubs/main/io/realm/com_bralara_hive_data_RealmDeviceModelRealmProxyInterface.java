// Stand-in for Realm Java (io.realm), whose native library links Android's libc and cannot load on a desktop JVM.
// Replaces the proxy interface Realm's annotation processor generates for RealmDeviceModel: the realmGet$/realmSet$
// accessors the model implements.
package io.realm;

public interface com_bralara_hive_data_RealmDeviceModelRealmProxyInterface {
    public String realmGet$description();
    public String realmGet$deviceTag();
    public String realmGet$idRemoteSql();
    public byte[] realmGet$imageBytes();
    public Boolean realmGet$isLost();
    public com.bralara.hive.realm.RealmLocation realmGet$lastLocationFound();
    public com.bralara.hive.realm.RealmLocation realmGet$lastLocationScanned();
    public Long realmGet$lastLostAndFoundLocationDismissedTimeMillis();
    public RealmList<com.bralara.hive.realm.RealmString> realmGet$localToRemoteSqlUpdates5();
    public RealmList<com.bralara.hive.realm.RealmString> realmGet$localToRemoteSqlUpdatesPending5();
    public String realmGet$macAddress();
    public int realmGet$modelNumber();
    public String realmGet$name();
    public com.bralara.hive.data.RealmUserModel realmGet$owner();
    public RealmList<com.bralara.hive.data.RealmUserModel> realmGet$sharedUsers();
    public String realmGet$state();
    public Integer realmGet$temperatureOffsetCelsius();
    public void realmSet$description(String description);
    public void realmSet$deviceTag(String deviceTag);
    public void realmSet$idRemoteSql(String idRemoteSql);
    public void realmSet$imageBytes(byte[] imageBytes);
    public void realmSet$isLost(Boolean isLost);
    public void realmSet$lastLocationFound(com.bralara.hive.realm.RealmLocation lastLocationFound);
    public void realmSet$lastLocationScanned(com.bralara.hive.realm.RealmLocation lastLocationScanned);
    public void realmSet$lastLostAndFoundLocationDismissedTimeMillis(Long lastLostAndFoundLocationDismissedTimeMillis);
    public void realmSet$localToRemoteSqlUpdates5(RealmList<com.bralara.hive.realm.RealmString> localToRemoteSqlUpdates5);
    public void realmSet$localToRemoteSqlUpdatesPending5(RealmList<com.bralara.hive.realm.RealmString> localToRemoteSqlUpdatesPending5);
    public void realmSet$macAddress(String macAddress);
    public void realmSet$modelNumber(int modelNumber);
    public void realmSet$name(String name);
    public void realmSet$owner(com.bralara.hive.data.RealmUserModel owner);
    public void realmSet$sharedUsers(RealmList<com.bralara.hive.data.RealmUserModel> sharedUsers);
    public void realmSet$state(String state);
    public void realmSet$temperatureOffsetCelsius(Integer temperatureOffsetCelsius);
}
