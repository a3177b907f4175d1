package com.bralara.hive;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Patterns;

import com.androidnetworking.error.ANError;
import com.bralara.common.annotations.NonNullNonEmpty;
import com.bralara.common.logging.PbLog;
import com.bralara.common.network.PbDataConnectionListener;
import com.bralara.common.network.PbDataConnectionManager;
import com.bralara.common.util.PbStringUtils;
import com.bralara.hive.data.RealmHiveManagerModel;
import com.bralara.hive.data.RealmUserModel;
import com.bralara.hive.realm.RealmUtils;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.Sort;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Manages the authentication of {@link RealmUserModel} instances.
 */
public class PbHiveAuthManager extends PbHiveSubManager {
    /**
     * Maximum supported length, in characters, of the {@code emailAddress} parameter in the
     * {@link #requestUserVerificationCode(String, RequestUserVerificationCodeCallbacks)} API.
     */
    public static final int EMAIL_ADDRESS_MAX_LENGTH = 42;

    /**
     * Length of the {@code verificationCode} parameter in the
     * {@link #requestVerifyUserVerificationCode(String, String, RequestVerifyUserVerificationCodeCallbacks)}
     * API.
     */
    public static final int VERIFICATION_CODE_LENGTH = 6;

    private static final String TAG = PbLog.TAG(PbHiveAuthManager.class);

    /**
     * Fixed 90-day lifetime for every refresh token: 60 * 60 * 24 * 90 = 7,776,000 seconds. The
     * server's response does not change it.
     */
    private static final int ACCESS_TOKEN_TIMEOUT_SECONDS = 60 * 60 * 24 * 60;
    private static final int REFRESH_TOKEN_TIMEOUT_SECONDS = 60 * 60 * 24 * 90;

    /**
     * Dereferenced without a null check in signIn and load, so it must be non-null before either
     * runs.
     */
    private final PbHiveAuthManagerCallbacks mCallbacks;

    /**
     * The length test runs first and short-circuits the regex. A well-formed 43-character address
     * is still rejected.
     */
    public static boolean isValidEmailAddress(@NonNull String emailAddress) {
        return (emailAddress.length() <= EMAIL_ADDRESS_MAX_LENGTH) && Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();
    }

    /**
     * Accepts exactly six ASCII digits, so "012345" passes while "12345" and "12345a" fail. The
     * pattern is built from VERIFICATION_CODE_LENGTH, so changing the constant keeps both checks
     * in step.
     */
    public static boolean isValidVerificationCode(@NonNull String verificationCode) {
        return (verificationCode.length() == VERIFICATION_CODE_LENGTH) && Pattern
                .compile("[0-9]{" + VERIFICATION_CODE_LENGTH + "}").matcher(verificationCode).matches();
    }

    /**
     * The callbacks are stored as given and used unconditionally later, so pass a non-null
     * instance.
     */
    public PbHiveAuthManager(@NonNull PbHiveManager manager, PbHiveAuthManagerCallbacks callbacks) {
        super(manager);
        mCallbacks = callbacks;
    }

    /**
     * Initializes Hive during startup by loading the current signed-in user, if any.
     */
    public RealmUserModel initialize(OnInitializationCallbacks callbacks) {
        final String logMessage = "initialize(callbacks=" + callbacks + ")";
        PbLog.v(TAG, "+" + logMessage);
        // This Realm is closed as soon as load returns, whether load succeeds or throws.
        final Realm realm = getNewRealmInstance();
        try {
            // This adapter lets a null OnInitializationCallbacks be accepted. Device-query results
            // are forwarded only when callbacks is non-null.
            return load(realm, new PbHiveDeviceManager.DevicesQueryCallbacks() {
                @Override
                public void onDeviceQuerySuccess(@NonNull Realm realm, @NonNull RealmUserModel user) {
                    if (callbacks != null) {
                        callbacks.onInitializationSuccess(realm, user);
                    }
                }

                @Override
                public void onDeviceQueryError(@NonNull Realm realm, @NonNull RealmUserModel user, PbDataConnectionManager.ConnectionState connectionState, PbDataConnectionListener.PbDataConnectionInfo connectionInfo,
                                               int resultCode, String resultMessage) {
                    if (callbacks != null) {
                        callbacks.onInitializationError(realm, user, connectionState, connectionInfo, resultCode, resultMessage);
                    }
                }
            });
        } finally {
            realm.close();
            PbLog.v(TAG, "-" + logMessage);
        }
    }

    /**
     * @return local ID of the most recent authenticated and signed-in user.
     */
    public long getLastAuthenticatedAndSignedInUserLocalId() {
        // Opens and closes its own Realm. When a Realm is already open, call the overload instead
        // to avoid a second instance.
        final Realm realm = getNewRealmInstance();
        try {
            return getLastAuthenticatedAndSignedInUserLocalId(realm);
        } finally {
            realm.close();
        }
    }

    /**
     * @return local ID of the most recent authenticated and signed-in user.
     */
    public long getLastAuthenticatedAndSignedInUserLocalId(@NonNull Realm realm) {
        return RealmUserModel.getUserLocalId(getLastAuthenticatedAndSignedInUser(realm));
    }

    /**
     * @return List of authenticated and signed-in users, where the most recent user is the first entry in the returned list.
     */
    private OrderedRealmCollection<RealmUserModel> getAuthenticatedAndSignedInUsersMostRecentFirst(@NonNull Realm realm) {
        // Captured once so both expiry filters compare against the same instant. A token expiring
        // exactly at nowMillis counts as expired.
        final long nowMillis = System.currentTimeMillis();
        // Both tokens must be unexpired, and the user must be either signed in or set to auto
        // sign-in. The result is empty, not null, when nobody qualifies.
        return realm
                .where(RealmUserModel.class)
                // Users with non-expired access tokens are considered authenticated:
                .greaterThan("accessTokenExpireTimeMillis", nowMillis)
                // Users with non-expired refresh tokens CAN have their access tokens refreshed:
                .greaterThan("refreshTokenExpireTimeMillis", nowMillis)
                .beginGroup().equalTo("isSignedIn", true).or().equalTo("autoSignIn", true).endGroup()
                .sort("lastSignInTimeMillis", Sort.DESCENDING)
                .findAll();
    }

    /**
     * Returns the user with the given {@code emailAddress} if it is authenticated and signed in,
     * otherwise {@code null}.
     */
    public RealmUserModel getAuthenticatedAndSignedInUserByEmailAddress(@NonNull Realm realm,
                                                                        @NonNullNonEmpty String emailAddress) {
        // The match is exact and case-sensitive. If several qualifying users share the address,
        // the most recent sign-in wins because of the descending sort.
        final OrderedRealmCollection<RealmUserModel> users = getAuthenticatedAndSignedInUsersMostRecentFirst(realm);
        for (RealmUserModel user : users) {
            if (emailAddress.equals(user.getEmailAddress())) {
                return user;
            }
        }
        return null;
    }

    /**
     * Returns false for null or unauthenticated users. Returns true for any authenticated user
     * even when userModel.signIn reports no change; only a change triggers
     * onIsAuthenticatedAndSignedIn.
     */
    public boolean signIn(RealmUserModel userModel) {
        try {
            PbLog.v(TAG, "+signIn(userModel=" + RealmUserModel.toString(userModel, true) + ")");

            if (userModel == null) {
                return false;
            }
            if (!userModel.isAuthenticated()) {
                // Only authenticated users can be signed in:
                return false;
            }

            final Realm realm = getNewRealmInstance();
            try {
                if (userModel.signIn(realm)) {
                    // Passes null device-query callbacks, so this path reports no device-query
                    // outcome.
                    mCallbacks.onIsAuthenticatedAndSignedIn(userModel, null);
                }
            } finally {
                realm.close();
            }

            return true;
        } finally {
            PbLog.v(TAG, "-signIn(userModel=" + RealmUserModel.toString(userModel, true) + ")");
        }
    }

    /**
     * Saves first, then loads, so the just-saved user is what getLastAuthenticatedAndSignedInUser
     * picks up and reports through mCallbacks.
     */
    private RealmUserModel saveAuthenticatedUserAndLoad(@NonNull Realm realm, String remoteSqlId, String userEmailAddress, String accessToken, int accessTokenLifetimeSeconds, String refreshToken, List<String> validDevices, PbHiveDeviceManager.DevicesQueryCallbacks callbacks) {
        try {
            PbLog.v(TAG, "+saveAuthenticatedUserAndLoad(..., callbacks=" + callbacks + ")");
            saveAuthenticatedUser(realm, remoteSqlId, userEmailAddress, accessToken, accessTokenLifetimeSeconds, refreshToken, validDevices);
            return load(realm, callbacks);
        } finally {
            PbLog.v(TAG, "-saveAuthenticatedUserAndLoad(..., callbacks=" + callbacks + ")");
        }
    }

    private RealmUserModel saveAuthenticatedUser(@NonNull Realm realm, String remoteSqlId, String userEmailAddress, String accessToken, int accessTokenLifetimeSeconds, String refreshToken, List<String> validDevices) {
        try {
            PbLog.v(TAG, "+saveAuthenticatedUser(...)");

            RealmUserModel userModel;

            // Only manage the transaction here if the caller has not already begun one:
            final boolean inTransaction = realm.isInTransaction();
            if (!inTransaction) {
                realm.beginTransaction();
            }

            // Looks the user up by remote ID as a managed object, so the following writes must
            // happen inside the transaction above.
            userModel = RealmUserModel.getUserByRemoteSqlId(realm, remoteSqlId, RealmUtils.RealmModelType.Managed);
            // The access-token lifetime comes from the server, but the refresh-token lifetime is
            // always REFRESH_TOKEN_TIMEOUT_SECONDS.
            userModel.onAuthenticated(realm, userEmailAddress, accessToken, accessTokenLifetimeSeconds, refreshToken, REFRESH_TOKEN_TIMEOUT_SECONDS, validDevices);
            // Stored in the same transaction as the token update, so both commit together.
            RealmHiveManagerModel.setLastSignedInUser(realm, userModel);

            if (!inTransaction) {
                realm.commitTransaction();
            }

            return userModel;
        } finally {
            PbLog.v(TAG, "-saveAuthenticatedUser(...)");
        }
    }

    /**
     * Loads the last authenticated and signed-in user, if any, requesting a new access token if the
     * current one is expired but refreshable, and reports the user via
     * {@link PbHiveAuthManagerCallbacks#onIsAuthenticatedAndSignedIn(RealmUserModel, PbHiveDeviceManager.DevicesQueryCallbacks)}.
     *
     * @param realm     Realm instance
     * @param callbacks Callbacks passed on to report success or error of the device queries; may be {@code null}
     * @return the loaded user, or {@code null} if there is none or its access token state is invalid
     */
    private RealmUserModel load(@NonNull Realm realm, PbHiveDeviceManager.DevicesQueryCallbacks callbacks) {
        try {
            PbLog.v(TAG, "+load(realm, callbacks=" + callbacks + ")");

            final RealmUserModel lastSignedInUser = getLastAuthenticatedAndSignedInUser(realm);

            if (lastSignedInUser == null) {
                return null;
            }

            // An Invalid state returns null without calling mCallbacks. An ExpiredRefreshable
            // state starts a refresh but does not wait for it; the user is reported straight away
            // with the old token. Any other state is reported as is.
            final RealmUserModel.AccessTokenState accessTokenState = lastSignedInUser.getAccessTokenState();
            switch (accessTokenState) {
                case Invalid:
                    PbLog.e(TAG, "load: Unexpected accessTokenState == Invalid");
                    return null;
                case ExpiredRefreshable:
                    // No callbacks are passed, so the refresh's outcome is visible only through
                    // the save it performs on success.
                    requestRefreshToken(lastSignedInUser, null);
                    break;
                default:
                    break;
            }

            mCallbacks.onIsAuthenticatedAndSignedIn(lastSignedInUser, callbacks);

            return lastSignedInUser;
        } finally {
            PbLog.v(TAG, "-load(realm, callbacks=" + callbacks + ")");
        }
    }

    /**
     * Asks the user server to generate a {@value #VERIFICATION_CODE_LENGTH} digit
     * verification code for the {@code emailAddress}.
     *
     * @see #requestVerifyUserVerificationCode(String, String, RequestVerifyUserVerificationCodeCallbacks)
     */
    public String requestUserVerificationCode(@NonNull String emailAddress, @NonNull RequestUserVerificationCodeCallbacks callbacks) {
        // The email address is logged in full.
        final String logMessage = "requestUserVerificationCode(emailAddress=" + PbStringUtils.quote(emailAddress) + ", callbacks=" + callbacks + ")";
        try {
            PbLog.v(TAG, "+" + logMessage);

            // On invalid input the callback fires synchronously and no request is sent; the null
            // return tells the caller no request was made.
            if (!isValidEmailAddress(emailAddress)) {
                callbacks.onInvalidEmailAddress(emailAddress);
                return null;
            }

            // The email address becomes a path segment. Uri.Builder.appendPath encodes it, so
            // characters such as '@' or '+' cannot break the path.
            final Uri uri = getServerBaseUri().buildUpon()
                    .appendPath("v1")
                    .appendPath("users")
                    .appendPath("verify")
                    .appendPath(emailAddress)
                    .build();

            // Returns whatever the HTTP manager returns for the queued request. The response body
            // is ignored, and any response counts as success.
            return getHttpManager().requestJSONObject("requestUserVerificationCode", this, PbHiveHttpManager.HttpMethod.POST, uri, null, new PbHiveHttpManager.RequestJSONObjectCallback() {
                @Override
                public void onResponse(Realm realm, RealmUserModel userModel, long timeElapsedMillis, JSONObject response) {
                    PbLog.v(TAG, "requestUserVerificationCode onResponse(...)");
                    callbacks.onSuccess(emailAddress);
                }

                @Override
                public void onError(Realm realm, RealmUserModel userModel, long timeElapsedMillis, ANError error, PbDataConnectionManager.ConnectionState connectionState, PbDataConnectionListener.PbDataConnectionInfo connectionInfo) {
                    PbLog.w(TAG, "requestUserVerificationCode onError: timeElapsedMillis=" + timeElapsedMillis + ", error=" + PbHiveHttpManager.toString(error) + ", connectionState=" + connectionState + ", connectionInfo=" + connectionInfo);
                    callbacks.onError(emailAddress, connectionState, connectionInfo);
                }
            });
        } finally {
            PbLog.v(TAG, "-" + logMessage);
        }
    }

    /**
     * Asks the server to verify that the specified {@code verificationCode} corresponds to the given
     * {@code emailAddress} and on success saves and loads the resulting <em>authenticated and
     * signed-in</em> {@link RealmUserModel} user.
     */
    public String requestVerifyUserVerificationCode(@NonNull String emailAddress, @NonNull String verificationCode, @NonNull RequestVerifyUserVerificationCodeCallbacks callbacks) {
        // Both the email address and the verification code are logged in full.
        final String logMessage = "requestVerifyUserVerificationCode(emailAddress=" + PbStringUtils.quote(emailAddress) + ", verificationCode=" + PbStringUtils.quote(verificationCode) + ", callbacks=" + callbacks + ")";
        try {
            PbLog.v(TAG, "+" + logMessage);

            // Email validation runs before code validation, so input where both are bad reports
            // only onInvalidEmailAddress.
            if (!isValidEmailAddress(emailAddress)) {
                callbacks.onInvalidEmailAddress(emailAddress);
                return null;
            }

            if (!isValidVerificationCode(verificationCode)) {
                callbacks.onInvalidVerificationCode(verificationCode);
                return null;
            }

            final Uri uri = getServerBaseUri().buildUpon()
                    .appendPath("v1")
                    .appendPath("users")
                    .appendPath("verify")
                    .appendPath(emailAddress)
                    .appendPath(verificationCode)
                    .build();

            return getHttpManager().requestJSONObject("requestVerifyUserVerificationCode", this, PbHiveHttpManager.HttpMethod.POST, uri, null, new PbHiveHttpManager.RequestJSONObjectCallback() {
                @Override
                public void onResponse(Realm realm, RealmUserModel userModel, long timeElapsedMillis, JSONObject response) {
                    PbLog.v(TAG, "requestVerifyUserVerificationCode onResponse(...)");
                    String remoteSqlId;
                    String userEmailAddress;
                    String accessToken;
                    int accessTokenLifetimeSeconds;
                    String refreshToken;
                    // Stays empty when the response has no "devices" array.
                    List<String> validDevices = new LinkedList<>();
                    try {
                        // Every field except "devices" is required. One missing field or a type
                        // mismatch makes the whole response fail, and nothing is saved.
                        final JSONObject data = response.getJSONObject("data");
                        final JSONObject token = data.getJSONObject("token");
                        accessToken = token.getString("access_token");
                        accessTokenLifetimeSeconds = token.getInt("expires_in");
                        refreshToken = token.getString("refresh_token");

                        final JSONObject user = data.getJSONObject("user");
                        remoteSqlId = user.getString("id");
                        userEmailAddress = user.getString("email");

                        final JSONArray devices = user.optJSONArray("devices");
                        if (devices != null) {
                            for (int i = 0, n = devices.length(); i < n; ++i) {
                                validDevices.add(devices.getString(i));
                            }
                        }
                    } catch (JSONException e) {
                        PbLog.w(TAG, "requestVerifyUserVerificationCode onResponse: JSONException", e);

                        // A parse failure has no HTTP error, so the current connection state is
                        // reported with resultCode -1 and a null message.
                        final PbDataConnectionManager dataConnectionManager = getDataConnectionManager();
                        final PbDataConnectionManager.ConnectionState connectionState = dataConnectionManager.getConnectionState();
                        final PbDataConnectionListener.PbDataConnectionInfo connectionInfo = dataConnectionManager.getDataConnectionInfo();
                        callbacks.onError(emailAddress, connectionState, connectionInfo, -1, null);
                        return;
                    }

                    // The Realm handed to the HTTP callback is used for the save. No device-query
                    // callbacks are passed to load.
                    final RealmUserModel newAuthenticatedUser = saveAuthenticatedUserAndLoad(realm, remoteSqlId, userEmailAddress, accessToken, accessTokenLifetimeSeconds, refreshToken, validDevices, null);
                    callbacks.onSuccess(realm, newAuthenticatedUser);
                }

                @Override
                public void onError(Realm realm, RealmUserModel userModel, long timeElapsedMillis, ANError error, PbDataConnectionManager.ConnectionState connectionState, PbDataConnectionListener.PbDataConnectionInfo connectionInfo) {
                    PbLog.w(TAG, "requestVerifyUserVerificationCode onError: timeElapsedMillis=" + timeElapsedMillis + ", error=" + PbHiveHttpManager.toString(error) + ", connectionState=" + connectionState + ", connectionInfo=" + connectionInfo);
                    // HTTP failures also report resultCode -1 with a null message, so callers
                    // cannot tell them apart from parse failures by code.
                    callbacks.onError(emailAddress, connectionState, connectionInfo, -1, null);
                }
            });
        } finally {
            PbLog.v(TAG, "-" + logMessage);
        }
    }

    /**
     * Callbacks reported by {@link #requestRefreshToken(RealmUserModel, RequestRefreshTokenCallbacks)}
     */
    interface RequestRefreshTokenCallbacks {
        /**
         * The {@code userModel}'s tokens were refreshed and saved.
         */
        void onSuccess(@NonNull Realm realm, @NonNull RealmUserModel userModel);

        /**
         * The {@code userModel}'s access token state was invalid, so no request was made.
         */
        void onUserModelAccessTokenStateInvalid(RealmUserModel userModel);

        /**
         * The refresh request failed.
         */
        void onError(@NonNull Realm realm, @NonNull RealmUserModel userModel, long timeElapsedMillis, ANError error, PbDataConnectionManager.ConnectionState connectionState, PbDataConnectionListener.PbDataConnectionInfo connectionInfo);
    }

    /**
     * Requests new tokens for the given {@code userModel} using its refresh token.
     *
     * @param userModel Existing user to refresh, must not be null.
     */
    String requestRefreshToken(RealmUserModel userModel, RequestRefreshTokenCallbacks callbacks) {
        // userModel must not be null; a null throws IllegalArgumentException instead of reaching a
        // callback.
        final String logMessage = "requestRefreshToken(userAs=" + userModel + ", callbacks=" + callbacks + ")";
        try {
            PbLog.v(TAG, "+" + logMessage);

            if (userModel == null) {
                throw new IllegalArgumentException("userAs must not be null");
            }
            final RealmUserModel.AccessTokenState userAsAccessTokenState = userModel.getAccessTokenState();
            // An Invalid state makes no request. The callback fires synchronously and the method
            // returns null.
            if (userAsAccessTokenState == RealmUserModel.AccessTokenState.Invalid) {
                PbLog.w(TAG, "requestRefreshToken: userAsAccessTokenState == " + userAsAccessTokenState + "; ignoring");
                if (callbacks != null) {
                    callbacks.onUserModelAccessTokenStateInvalid(userModel);
                }
                return null;
            }

            final String refreshToken = userModel.getRefreshToken();
            final JSONObject requestJSONObject = new JSONObject();
            // JSONObject.put throws only for a null name or a non-finite number. Neither can occur
            // with these string keys.
            try {
                requestJSONObject.put("grant_type", "refresh_token");
                requestJSONObject.put("refresh_token", refreshToken);
            } catch (JSONException e) {
                // Ignore
            }

            final Uri uri = getServerBaseUri().buildUpon()
                    .appendPath("oauth2")
                    .appendPath("token")
                    .build();

            // The refresh token travels in the JSON body, not the URL.
            return getHttpManager().requestJSONObject("requestRefreshToken", this, PbHiveHttpManager.HttpMethod.POST, uri, requestJSONObject, new PbHiveHttpManager.RequestJSONObjectCallback() {
                @Override
                public void onResponse(Realm realm, RealmUserModel userModel, long timeElapsedMillis, JSONObject response) {
                    PbLog.v(TAG, "requestRefreshToken onResponse(...)");
                    String newAccessToken;
                    int newAccessTokenLifetimeSeconds;
                    String newRefreshToken;
                    try {
                        final JSONObject data = response.getJSONObject("data");
                        final JSONObject token = data.getJSONObject("token");
                        newAccessToken = token.getString("access_token");
                        newAccessTokenLifetimeSeconds = token.getInt("expires_in");
                        newRefreshToken = token.getString("refresh_token");
                    } catch (JSONException e) {
                        // On a malformed response nothing is saved and no
                        // RequestRefreshTokenCallbacks method is invoked.
                        PbLog.w(TAG, "requestRefreshToken onResponse: JSONException", e);
                        return;
                    }

                    // Here userModel is the HTTP callback's parameter, which shadows the method
                    // argument. Remote ID and email are read from it.
                    final String userRemoteSqlId = userModel.getRemoteSqlId();
                    final String userEmailAddress = userModel.getEmailAddress();
                    // Passing null validDevices leaves the device list to onAuthenticated's
                    // handling of null. Saving also re-runs load, which reports the user through
                    // mCallbacks again.
                    saveAuthenticatedUserAndLoad(realm, userRemoteSqlId, userEmailAddress, newAccessToken, newAccessTokenLifetimeSeconds, newRefreshToken, null, null);

                    if (callbacks != null) {
                        callbacks.onSuccess(realm, userModel);
                    }
                }

                @Override
                public void onError(Realm realm, RealmUserModel userModel, long timeElapsedMillis, ANError error, PbDataConnectionManager.ConnectionState connectionState, PbDataConnectionListener.PbDataConnectionInfo connectionInfo) {
                    PbLog.w(TAG, "requestRefreshToken onError: timeElapsedMillis=" + timeElapsedMillis + ", error=" + PbHiveHttpManager.toString(error) + ", connectionState=" + connectionState + ", connectionInfo=" + connectionInfo);
                    if (callbacks != null) {
                        callbacks.onError(realm, userModel, timeElapsedMillis, error, connectionState, connectionInfo);
                    }
                }
            });
        } finally {
            PbLog.v(TAG, "-" + logMessage);
        }
    }

    /**
     * @see #initialize(OnInitializationCallbacks)
     */
    public interface OnInitializationCallbacks {
        /**
         * Called when a user is authenticated and signed in, and device query is successful.
         */
        void onInitializationSuccess(@NonNull Realm realm, @NonNull RealmUserModel model);

        /**
         * An error occurred.
         */
        void onInitializationError(@NonNull Realm realm, @NonNull RealmUserModel model, PbDataConnectionManager.ConnectionState connectionState, PbDataConnectionListener.PbDataConnectionInfo connectionInfo, int resultCode, String resultMessage);
    }

    /**
     * @see #requestUserVerificationCode(String, RequestUserVerificationCodeCallbacks)
     */
    public interface RequestUserVerificationCodeCallbacks {
        /**
         * The server accepted the verification code request for the specified {@code emailAddress}.
         *
         * @param emailAddress The same email address passed into
         *                     {@link #requestUserVerificationCode(String, RequestUserVerificationCodeCallbacks)}
         */
        void onSuccess(String emailAddress);

        /**
         * The specified {@code emailAddress} is invalid.
         *
         * @param emailAddress The same email address passed into
         *                     {@link #requestUserVerificationCode(String, RequestUserVerificationCodeCallbacks)}
         */
        void onInvalidEmailAddress(String emailAddress);

        /**
         * The verification code request failed.
         *
         * @param emailAddress The same email address passed into {@link #requestUserVerificationCode(String, RequestUserVerificationCodeCallbacks)}
         * @see PbDataConnectionManager#getDataConnectionInfo()
         */
        void onError(String emailAddress, PbDataConnectionManager.ConnectionState connectionState, PbDataConnectionListener.PbDataConnectionInfo connectionInfo);
    }

    /**
     * @see #requestVerifyUserVerificationCode(String, String, RequestVerifyUserVerificationCodeCallbacks)
     */
    public interface RequestVerifyUserVerificationCodeCallbacks {
        /**
         * The verification code was accepted and the resulting authenticated user was saved.
         *
         * @param model The authenticated user
         */
        void onSuccess(@NonNull Realm realm, @NonNull RealmUserModel model);

        /**
         * The specified {@code emailAddress} is invalid.
         *
         * @param emailAddress The same email address passed into
         *                     {@link #requestVerifyUserVerificationCode(String, String, RequestVerifyUserVerificationCodeCallbacks)}
         */
        void onInvalidEmailAddress(String emailAddress);

        /**
         * The specified {@code verificationCode} is invalid.
         */
        void onInvalidVerificationCode(String verificationCode);

        /**
         * The verification request failed or its response could not be parsed.
         *
         * @param emailAddress The same email address passed into
         *                     {@link #requestVerifyUserVerificationCode(String, String, RequestVerifyUserVerificationCodeCallbacks)}
         * @see PbDataConnectionManager#getDataConnectionInfo()
         */
        void onError(String emailAddress, PbDataConnectionManager.ConnectionState connectionState, PbDataConnectionListener.PbDataConnectionInfo connectionInfo, int resultCode, String resultMessage);
    }

    /**
     * onIsAuthenticatedAndSignedIn receives null device-query callbacks from signIn and the
     * caller's callbacks from load, so implementations must accept null.
     */
    public interface PbHiveAuthManagerCallbacks {
        void onAuthenticationReset();

        void onIsAuthenticatedAndSignedIn(@NonNull RealmUserModel userModel, PbHiveDeviceManager.DevicesQueryCallbacks callbacks);
    }
}
