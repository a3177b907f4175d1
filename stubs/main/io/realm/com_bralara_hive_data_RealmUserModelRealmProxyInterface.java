// Stand-in for Realm Java (io.realm), whose native library links Android's libc and cannot load on a desktop JVM.
// Replaces the proxy interface Realm's annotation processor generates for RealmUserModel: the realmGet$/realmSet$
// accessors the model implements.
package io.realm;

public interface com_bralara_hive_data_RealmUserModelRealmProxyInterface {
    public String realmGet$accessToken();
    public long realmGet$accessTokenExpireTimeMillis();
    public boolean realmGet$autoSignIn();
    public String realmGet$emailAddress();
    public String realmGet$firstName();
    public long realmGet$idLocal();
    public String realmGet$idRemoteSql();
    public byte[] realmGet$imageBytes();
    public Boolean realmGet$isActionFeedbackEnabled();
    public boolean realmGet$isInitialized();
    public Boolean realmGet$isMetric();
    public boolean realmGet$isSignedIn();
    public String realmGet$lastName();
    public String realmGet$lastSelectedDeviceMacAddress();
    public long realmGet$lastSignInTimeMillis();
    public RealmList<com.bralara.hive.realm.RealmString> realmGet$localToRemoteSqlUpdates5();
    public RealmList<com.bralara.hive.realm.RealmString> realmGet$localToRemoteSqlUpdatesPending5();
    public String realmGet$phoneNumber();
    public String realmGet$postalAddress();
    public String realmGet$refreshToken();
    public long realmGet$refreshTokenExpireTimeMillis();
    public void realmSet$accessToken(String accessToken);
    public void realmSet$accessTokenExpireTimeMillis(long accessTokenExpireTimeMillis);
    public void realmSet$autoSignIn(boolean autoSignIn);
    public void realmSet$emailAddress(String emailAddress);
    public void realmSet$firstName(String firstName);
    public void realmSet$idLocal(long idLocal);
    public void realmSet$idRemoteSql(String idRemoteSql);
    public void realmSet$imageBytes(byte[] imageBytes);
    public void realmSet$isActionFeedbackEnabled(Boolean isActionFeedbackEnabled);
    public void realmSet$isInitialized(boolean isInitialized);
    public void realmSet$isMetric(Boolean isMetric);
    public void realmSet$isSignedIn(boolean isSignedIn);
    public void realmSet$lastName(String lastName);
    public void realmSet$lastSelectedDeviceMacAddress(String lastSelectedDeviceMacAddress);
    public void realmSet$lastSignInTimeMillis(long lastSignInTimeMillis);
    public void realmSet$localToRemoteSqlUpdates5(RealmList<com.bralara.hive.realm.RealmString> localToRemoteSqlUpdates5);
    public void realmSet$localToRemoteSqlUpdatesPending5(RealmList<com.bralara.hive.realm.RealmString> localToRemoteSqlUpdatesPending5);
    public void realmSet$phoneNumber(String phoneNumber);
    public void realmSet$postalAddress(String postalAddress);
    public void realmSet$refreshToken(String refreshToken);
    public void realmSet$refreshTokenExpireTimeMillis(long refreshTokenExpireTimeMillis);
}
