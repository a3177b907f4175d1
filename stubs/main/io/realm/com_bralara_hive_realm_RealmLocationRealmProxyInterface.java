// Stand-in for Realm Java (io.realm), whose native library links Android's libc and cannot load on a desktop JVM.
// Replaces the proxy interface Realm's annotation processor generates for RealmLocation: the realmGet$/realmSet$
// accessors the model implements.
package io.realm;

public interface com_bralara_hive_realm_RealmLocationRealmProxyInterface {
    public Float realmGet$accuracy();
    public Double realmGet$altitude();
    public Float realmGet$bearing();
    public Long realmGet$elapsedRealtimeNanos();
    public Double realmGet$latitude();
    public Double realmGet$longitude();
    public String realmGet$provider();
    public Float realmGet$speed();
    public Long realmGet$timestamp();
    public void realmSet$accuracy(Float accuracy);
    public void realmSet$altitude(Double altitude);
    public void realmSet$bearing(Float bearing);
    public void realmSet$elapsedRealtimeNanos(Long elapsedRealtimeNanos);
    public void realmSet$latitude(Double latitude);
    public void realmSet$longitude(Double longitude);
    public void realmSet$provider(String provider);
    public void realmSet$speed(Float speed);
    public void realmSet$timestamp(Long timestamp);
}
