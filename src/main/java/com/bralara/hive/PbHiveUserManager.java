/*
 * Keeps the signed-in user's local Realm record and the remote server's copy in step. On sign-in
 * it watches every stored user model and pushes each change to the server through updateRemoteSql.
 * It then fetches the server's user through queryRemoteSql and merges it locally. After that it
 * either starts the device query or, if the merge found conflicts, notifies the attached
 * RemoteUserConflictsCallback listeners. Both request methods read the user id and access token
 * from a short-lived Realm that is closed before the request is enqueued. Response handlers work
 * in the Realm the HTTP manager passes to them.
 */
package com.bralara.hive;

import android.content.Context;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import com.bralara.common.PbListenerManager;
import com.bralara.common.collections.PbCollections;
import com.bralara.common.logging.PbLog;
import com.bralara.common.network.PbDataConnectionListener;
import com.bralara.common.network.PbDataConnectionManager;
import com.bralara.common.util.PbStringUtils;
import com.bralara.hive.data.BralaraRestApi;
import com.bralara.hive.data.RealmUserModel;
import com.bralara.hive.realm.RealmModelChangeListener;
import com.bralara.hive.realm.RealmUtils;
import com.bralara.hive.resolver.ConflictInfo;

import io.realm.Realm;
import io.realm.RealmResults;

import java.net.HttpURLConnection;
import java.util.Set;
import java.util.regex.Pattern;

import retrofit2.Call;

@SuppressWarnings("unused")
public class PbHiveUserManager extends PbHiveSubManager {

    public interface RemoteUserConflictsCallback {
        void onRemoteUserConflicts(Realm realm, RealmUserModel model, ConflictInfo conflictInfo);
    }

    /**
     * matches() requires the whole string to be digits, with at least one: "123" is valid, while
     * "12a", "-5" and "" are not. The pattern is compiled again on every call.
     */
    public static boolean isValidUserId(@NonNull String userId) {
        Pattern pattern = Pattern.compile("\\d+");
        return pattern.matcher(userId).matches();
    }

    private static final String TAG = PbLog.TAG(PbHiveUserManager.class);

    /**
     * Fires for each user model that changes in the watched results and pushes that model's
     * changed fields to the server. It is inert until initialize is called in
     * onIsAuthenticatedAndSignedIn.
     */
    private final RealmModelChangeListener<Long, Object, RealmUserModel> mRealmChangeListenerUpdateRemoteSql = new RealmModelChangeListener<Long, Object, RealmUserModel>("USER_SQL") {
        @Override
        protected void onRealmModelChanged(RealmUserModel realmModel) {
            onRealmUserModelChangedUpdateRemoteSql(realmModel);
        }
    };

    /**
     * Notified only when a remote user query finds conflicts, and never on a plain success.
     */
    private final PbListenerManager<RemoteUserConflictsCallback> mRemoteUserConflictsCallbackListeners = new PbListenerManager<>(this);


    public PbHiveUserManager(@NonNull PbHiveManager hiveManager) {
        super(hiveManager);
    }

    /**
     * A null callback means the outcome only resets the model's pending update state, and nothing
     * further is reported.
     */
    @MainThread
    private void onRealmUserModelChangedUpdateRemoteSql(RealmUserModel realmModel) {
        // user changed; push model's changes to Remote SQL
        updateRemoteSql(realmModel, null);
    }

    @MainThread
    void onIsAuthenticatedAndSignedIn(@NonNull Realm realm, @NonNull RealmUserModel userAs, final PbHiveDeviceManager.DevicesQueryCallbacks callbacks) {
        PbLog.v(TAG, "+onIsAuthenticatedAndSignedIn(...)");

        // Called with false here, while the update response path passes true on success, so the
        // user starts the session with no fields marked as being updated.
        userAs.endRemoteUpdate(realm, false);

        // The results are fetched asynchronously and handed to the change listener. From this
        // point on, any change to any stored user model, not only userAs, triggers
        // updateRemoteSql.
        RealmResults<RealmUserModel> users = RealmUserModel.getAllUsersAsync(realm);
        mRealmChangeListenerUpdateRemoteSql.initialize(realm, users);

        // execute HTTP request to sync User info with SQL, then query the devices
        final UserQueryCallback loadDevices = new UserQueryCallback() {
            @Override
            public void onUserQuerySuccess(@NonNull Realm userQuerySuccessRealm, @NonNull RealmUserModel userModel) {
                getDeviceManager().queryRemoteSql(callbacks);
            }

            @Override
            public void onUserQueryError(@NonNull Realm userQueryErrorRealm, RealmUserModel userModel, PbDataConnectionManager.ConnectionState connectionState, PbDataConnectionListener.PbDataConnectionInfo connectionInfo, int errorCode, String errorMessage) {
                if (callbacks != null)
                    callbacks.onDeviceQueryError(userQueryErrorRealm, userModel, connectionState, connectionInfo, errorCode, errorMessage);
            }
        };

        // The returned Call is not kept. If no valid user exists, nothing is enqueued and
        // loadDevices is never called, so the device query does not run.
        queryRemoteSql(loadDevices);

        PbLog.v(TAG, "-onIsAuthenticatedAndSignedIn(...)");
    }

    /**
     * Returns the enqueued Call. It returns null when no valid signed-in user exists or the HTTP
     * manager refuses the request. In both null cases the callback is never invoked.
     */
    private Call<BralaraRestApi.RequestUserGetResponse> queryRemoteSql(
            final UserQueryCallback callback) {
        String callerInfo = "queryRemoteSql(callback=" + callback + ")";
        try {
            PbLog.v(TAG, "+" + callerInfo);

            RealmUserModel user;
            long userId;
            String accessToken;

            // Get User data
            Realm realm = getNewRealmInstance();
            // The finally block closes the Realm even on the early return below. Only plain values
            // (id and token) are kept, because they stay usable once the Realm is closed.
            try {
                user = getLastAuthenticatedAndSignedInUser(realm);
                userId = RealmUserModel.getUserLocalId(user);
                if (RealmUserModel.isUserIdInvalid(userId)) {
                    PbLog.w(TAG, "queryRemoteSql: Invalid userAs=" + user + "; ignoring");
                    return null;
                }

                accessToken = user.getAccessToken();
            } finally {
                realm.close();
            }

            PbHiveHttpManager httpManager = getHttpManager();

            // Make the HTTP request
            Call<BralaraRestApi.RequestUserGetResponse> call = httpManager.getBralaraRestApi().userGet(accessToken);

            PbLog.v(TAG, "queryRemoteSql: +requestEnqueue(...)");
            // The tag and userId are passed along with the call. The handlers below receive a
            // Realm and the user model from the HTTP manager, not the Realm closed above.
            boolean enqueued = httpManager.requestEnqueue(TAG + ".queryRemoteSql", userId, call, new PbHiveHttpManager.RequestResponseCallback<BralaraRestApi.RequestUserGetResponse>() {
                @Override
                public void onSuccess(@NonNull Realm realm, RealmUserModel userModel, long timeElapsedMillis, BralaraRestApi.RequestUserGetResponse responseBody) {
                    PbLog.v(TAG, "queryRemoteSql onSuccess: timeElapsedMillis=" + timeElapsedMillis + ", responseBody=" + responseBody);
                    BralaraRestApi.RemoteUser remoteUser = responseBody.user;

                    PbLog.v(TAG, "queryRemoteSql onSuccess: localUserModel=" + userModel);
                    PbLog.v(TAG, "queryRemoteSql onSuccess: remoteUser=" + remoteUser);

                    // The merge must run in a transaction. If the caller's Realm was already in
                    // one, the merge joins it, the commit below also commits the caller's earlier
                    // writes, and a new transaction is opened so the caller still finds one open.
                    // Otherwise a transaction is opened and committed just for the merge.
                    boolean wasInTransaction = realm.isInTransaction();
                    if (!wasInTransaction) {
                        realm.beginTransaction();
                    }

                    final Context applicationContext = getApplicationContext();

                    // Collects the differences found between the local model and remoteUser while
                    // updateFromRemoteSql merges them.
                    ConflictInfo conflictInfo = new ConflictInfo(userModel);
                    userModel.updateFromRemoteSql(realm, applicationContext, remoteUser, conflictInfo);
                    PbLog.v(TAG, "queryRemoteSql onSuccess: conflictInfo=" + conflictInfo);

                    realm.commitTransaction();
                    if (wasInTransaction) {
                        realm.beginTransaction();
                    }

                    // On conflicts the success callback is skipped, so during sign-in the device
                    // query is not started. Only the conflict listeners hear about it.
                    if (conflictInfo.isEmpty()) {
                        if (callback != null) {
                            callback.onUserQuerySuccess(realm, userModel);
                        }
                    } else {
                        // Conflicts were found; notify
                        @SuppressWarnings("ConstantConditions") final Set<RemoteUserConflictsCallback> listeners = mRemoteUserConflictsCallbackListeners.beginTraversing();
                        for (RemoteUserConflictsCallback l : listeners) {
                            l.onRemoteUserConflicts(realm, userModel, conflictInfo);
                        }
                        mRemoteUserConflictsCallbackListeners.endTraversing();
                    }
                }

                @Override
                public void onError(@NonNull Realm realm, RealmUserModel userModel, long timeElapsedMillis, BralaraRestApi.RequestErrorResponse errorBody, int errorCode, Throwable error, PbDataConnectionManager.ConnectionState connectionState, PbDataConnectionListener.PbDataConnectionInfo connectionInfo) {
                    PbLog.w(TAG, "queryRemoteSql onError: timeElapsedMillis=" + timeElapsedMillis + ", errorBody=" + errorBody + ", errorCode=" + errorCode + ", error=" + error + ", connectionState=" + connectionState + ", connectionInfo=" + connectionInfo);
                    // The server's message is used only when exactly one error entry came back.
                    // With none, or with two or more, the generic unknown-error string is reported
                    // instead.
                    String errorMessage = getString(R.string.unknown_error_message);
                    if (errorBody != null && errorBody.error != null && errorBody.error.size() == 1) {
                        errorMessage = errorBody.error.get(0).message;
                    }
                    if (callback != null) {
                        callback.onUserQueryError(realm, userModel, connectionState, connectionInfo, errorCode, errorMessage);
                    }
                }
            });
            PbLog.v(TAG, "queryRemoteSql: -requestEnqueue(...)");
            if (!enqueued) {
                //noinspection UnusedAssignment
                call = null;
            }
            return call;
        } finally {
            PbLog.v(TAG, "-" + callerInfo);
        }
    }

    /**
     * Sends only the fields that beginRemoteUpdate reports for userModel. It returns null without
     * any request when the model is null, has no remote id, no valid user is signed in, or no
     * fields are pending.
     */
    private Call<BralaraRestApi.RequestUserUpdateResponse> updateRemoteSql(RealmUserModel userModel, PbHiveHttpManager.RequestResponseCallback<BralaraRestApi.RequestUserUpdateResponse> callback) {
        String callerInfo = "updateRemoteSql(userModel=" + userModel + ", callback=" + callback + ")";
        try {
            PbLog.v(TAG, "+" + callerInfo);
            if (userModel == null) {
                PbLog.w(TAG, "updateRemoteSql: userModel == null; ignoring");
                return null;
            }

            // Kept as a final value so that the response handlers can look the user up again, by
            // this id, as a managed object in the Realm they are given.
            final String userModelRemoteSqlId = RealmUserModel.getUserRemoteSqlId(userModel);
            if (PbStringUtils.isNullOrEmpty(userModelRemoteSqlId)) {
                PbLog.w(TAG, "updateRemoteSql: userModelRemoteSqlId == null; ignoring");
                return null;
            }

            long userId;
            String accessToken;
            BralaraRestApi.RemoteUser remoteUser;

            // Get User data
            Realm realm = getNewRealmInstance();
            try {
                // The request authenticates as the signed-in user, while the body carries
                // userModel's fields. These can be different users, because the change listener
                // watches every user model.
                RealmUserModel user = getLastAuthenticatedAndSignedInUser(realm);
                userId = RealmUserModel.getUserLocalId(user);
                if (RealmUserModel.isUserIdInvalid(userId)) {
                    PbLog.w(TAG, "updateRemoteSql: Invalid userAs=" + user + "; ignoring");
                    return null;
                }
                accessToken = user.getAccessToken();

                // A null or empty set means nothing is waiting to be sent, so no request is made.
                Set<String> remoteUpdateFieldNames = userModel.beginRemoteUpdate(realm);
                if (PbCollections.isNullOrEmpty(remoteUpdateFieldNames)) {
                    return null;
                }
                // The request body is built from only the field names in that set.
                remoteUser = new BralaraRestApi.RemoteUser(userModel, remoteUpdateFieldNames);
            } finally {
                realm.close();
            }

            PbHiveHttpManager httpManager = getHttpManager();

            // Make the HTTP request
            Call<BralaraRestApi.RequestUserUpdateResponse> call = httpManager.getBralaraRestApi().userUpdate(accessToken, remoteUser);


            PbLog.v(TAG, "updateRemoteSql: +requestEnqueue(...)");
            boolean enqueued = httpManager.requestEnqueue(TAG + ".updateRemoteSql", userId, call, new PbHiveHttpManager.RequestResponseCallback<BralaraRestApi.RequestUserUpdateResponse>() {
                @Override
                public void onSuccess(@NonNull Realm realm, RealmUserModel userModel, long timeElapsedMillis, BralaraRestApi.RequestUserUpdateResponse responseBody) {
                    PbLog.i(TAG, "updateRemoteSql onSuccess: timeElapsedMillis=" + timeElapsedMillis + ", responseBody=" + responseBody);

                    // Set all of the remote update field names back to 'nothing is getting updated'
                    RealmUserModel user = RealmUserModel.getUserByRemoteSqlId(realm, userModelRemoteSqlId, RealmUtils.RealmModelType.Managed);
                    // Success always resets the update state with true.
                    user.endRemoteUpdate(realm, true);

                    if (callback != null) {
                        callback.onSuccess(realm, userModel, timeElapsedMillis, responseBody);
                    }
                }

                @Override
                public void onError(@NonNull Realm realm, RealmUserModel userModel, long timeElapsedMillis, BralaraRestApi.RequestErrorResponse errorBody, int errorCode, Throwable error, PbDataConnectionManager.ConnectionState connectionState, PbDataConnectionListener.PbDataConnectionInfo connectionInfo) {
                    PbLog.e(TAG, "updateRemoteSql onError: timeElapsedMillis=" + timeElapsedMillis + ", errorBody=" + errorBody + ", errorCode=" + errorCode + ", error=" + error + ", connectionState=" + connectionState + ", connectionInfo=" + connectionInfo);

                    // Set all of the remote update field names back to 'nothing is getting updated'
                    RealmUserModel user = RealmUserModel.getUserByRemoteSqlId(realm, userModelRemoteSqlId, RealmUtils.RealmModelType.Managed);
                    // The flag is true only for HTTP status codes of 400 or above. For example,
                    // 404 gives true, while a code below 400, such as 0 when no response status is
                    // available, gives false.
                    user.endRemoteUpdate(realm, errorCode >= HttpURLConnection.HTTP_BAD_REQUEST);

                    if (callback != null) {
                        callback.onError(realm, userModel, timeElapsedMillis, errorBody, errorCode, error, connectionState, connectionInfo);
                    }
                }
            });
            PbLog.v(TAG, "updateRemoteSql: -requestEnqueue(...); enqueued == " + enqueued);
            // A refused request returns null. The field names from beginRemoteUpdate are not reset
            // on this path.
            if (!enqueued) {
                //noinspection UnusedAssignment
                call = null;
            }
            return call;
        } finally {
            PbLog.v(TAG, "-" + callerInfo);
        }
    }

    /**
     * Attached listeners are called on every conflicting remote user query until they are
     * detached.
     */
    public void attach(RemoteUserConflictsCallback listener) {
        mRemoteUserConflictsCallbackListeners.attach(listener);
    }

    public void detach(RemoteUserConflictsCallback listener) {
        mRemoteUserConflictsCallbackListeners.detach(listener);
    }

    /**
     * Used by queryRemoteSql. On a conflicting result neither method is called, and the conflict
     * listeners are notified instead.
     */
    interface UserQueryCallback {
        void onUserQuerySuccess(@NonNull Realm realm, @NonNull RealmUserModel userModel);

        void onUserQueryError(@NonNull Realm realm, RealmUserModel userModel, PbDataConnectionManager.ConnectionState connectionState, PbDataConnectionListener.PbDataConnectionInfo connectionInfo, int errorCode, String errorMessage);
    }
}
