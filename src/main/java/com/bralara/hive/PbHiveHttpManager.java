/*
 * Builds and owns the HTTP plumbing for the hive server: one OkHttp client handed to
 * AndroidNetworking, and a second client with a header-adding interceptor behind a Gson-backed
 * Retrofit API. Callers run Retrofit calls through requestEnqueue or send JSON requests through
 * requestJSONObject. Both first check the data connection manager and drop the request when the
 * state is not OK. Replies arrive on networking callbacks that open a fresh Realm from the auth
 * manager, drop the reply if the signed-in user changed since sending, start a token refresh on a
 * 401, and close the Realm once the caller's callback returns. In-flight Retrofit calls are
 * tracked in a shared set so that close can cancel them.
 */
package com.bralara.hive;

import static com.bralara.common.util.PbStringUtils.quote;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.ANRequest.DeleteRequestBuilder;
import com.androidnetworking.common.ANRequest.GetRequestBuilder;
import com.androidnetworking.common.ANRequest.PostRequestBuilder;
import com.androidnetworking.common.ANRequest.PutRequestBuilder;
import com.androidnetworking.common.RequestBuilder;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseAndJSONObjectRequestListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bralara.common.PbRuntime;
import com.bralara.common.annotations.NonNullNonEmpty;
import com.bralara.common.content.PbJsonUtils;
import com.bralara.common.logging.PbLog;
import com.bralara.common.network.PbDataConnectionListener.PbDataConnectionInfo;
import com.bralara.common.network.PbDataConnectionManager;
import com.bralara.common.network.PbDataConnectionManager.ConnectionState;
import com.bralara.common.os.PbPlatformUtils;
import com.bralara.hive.PbHiveAuthManager.RequestRefreshTokenCallbacks;
import com.bralara.hive.data.BralaraRestApi;
import com.bralara.hive.data.BralaraRestApi.RequestErrorResponse;
import com.bralara.hive.data.BralaraRestApiUtils;
import com.bralara.hive.data.RealmUserModel;

import io.realm.Realm;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Sends requests two ways: through the Retrofit API from getBralaraRestApi() and through
 * AndroidNetworking in requestJSONObject. Both paths send the PB-APP-ID and User-Agent headers and
 * a Bearer Authorization header.
 */
public class PbHiveHttpManager {
    
    /**
     * Selects both the AndroidNetworking builder and the body handling in requestJSONObject: GET
     * sends no body, and the other three attach the JSON body.
     */
    public enum HttpMethod {
        GET, POST, PUT, DELETE
    }
    
    /**
     * Receives the outcome of requestJSONObject. The Realm passed in is closed as soon as the
     * method returns, so Realm objects such as userAs must not be kept past the call. userAs is
     * null when the request was sent with a local user id of -1.
     */
    public interface RequestJSONObjectCallback {
        
        public void onError(Realm realmForCallback, final RealmUserModel userAs, final long timeElapsedMillis, ANError error,
            ConnectionState connectionState, PbDataConnectionInfo connectionInfo);
        
        public void onResponse(Realm realmForCallback, final RealmUserModel userAs, final long timeElapsedMillis, JSONObject json);
    }
    
    /**
     * Receives the outcome of requestEnqueue, with the same Realm lifetime rule as
     * RequestJSONObjectCallback. onError covers two cases: transport failures (throwable set,
     * errorBody null, responseCode -1) and HTTP codes outside 200–399 (errorBody parsed, throwable
     * null).
     */
    public interface RequestResponseCallback<T> {
        
        public void onError(@NonNull final Realm realmForCallback, final RealmUserModel userAs, final long timeElapsedMillis,
            BralaraRestApi.RequestErrorResponse errorBody, int responseCode, Throwable throwable, ConnectionState connectionState,
            PbDataConnectionInfo connectionInfo);
        
        public void onSuccess(@NonNull final Realm realmForCallback, final RealmUserModel userAs, final long timeElapsedMillis,
            T responseBody);
    }
    
    private static final String TAG = PbLog.TAG(PbHiveHttpManager.class);
    
    /**
     * Returns null for null input. A value that already starts with the case-sensitive "Bearer "
     * comes back unchanged, and any other value gets the prefix. For example, "abc" becomes
     * "Bearer abc", while "bearer abc" becomes "Bearer bearer abc". Applying it a second time
     * changes nothing.
     */
    private static String withBearerPrefix(String authorizationValue) {
        String result = null;
        if (authorizationValue != null) {
            String prefix = "Bearer ";
            if (!authorizationValue.startsWith(prefix)) {
                authorizationValue = (prefix + authorizationValue);
            }
            result = authorizationValue;
        }
        return result;
    }
    
    /**
     * Created lazily and shared by every manager that is constructed without a builder of its own.
     */
    private static OkHttpClient.Builder sDefaultHttpClientBuilder;
    
    /**
     * Creates the shared builder on first use with 20-second connect, read and write timeouts, and
     * returns that same instance on every later call. Anything a caller adds to it, such as the
     * constructor's interceptor, stays on it for all later callers. The context argument is not
     * read.
     */
    static OkHttpClient.Builder getDefaultHttpClientBuilder(@NonNull Context context) {
        if (sDefaultHttpClientBuilder == null) {
            sDefaultHttpClientBuilder = new OkHttpClient.Builder();
            long timeout = (20);
            TimeUnit unit = TimeUnit.SECONDS;
            sDefaultHttpClientBuilder //
                .connectTimeout(timeout, unit) //
                .readTimeout(timeout, unit) //
                .writeTimeout(timeout, unit)//
            ;
        }
        return sDefaultHttpClientBuilder;
    }
    
    /**
     * Formats an ANError for logs as its code, cause and quoted error body, for example "{ code ==
     * 401, cause == null, body == <quoted body> }". A null error gives the text "null".
     */
    static String toString(ANError error) {
        String result;
        if (error == null) {
            result = "null";
        }
        else {
            error.getCause();
            int code = error.getErrorCode();
            Throwable cause = error.getCause();
            String body = error.getErrorBody();
            result = "{ code == " + code + ", cause == " + cause + ", body == " + quote(body) + " }";
        }
        return result;
    }
    
    /**
     * Sent as the PB-APP-ID header on requests from both paths, and must be non-empty.
     */
    private final String mAppId;
    
    private final PbHiveAuthManager mAuthManager;
    
    /**
     * Consulted before each send, where any state other than OK drops the request. It is read
     * again in error callbacks to report the state at the time of failure.
     */
    private final PbDataConnectionManager mDataConnectionManager;
    
    /**
     * Holds the client built before the header interceptor was added, which is the one given to
     * AndroidNetworking. For that reason requestJSONObject adds User-Agent, PB-APP-ID and
     * Authorization itself.
     */
    private final OkHttpClient mHttpClient;
    
    /**
     * Holds Retrofit calls enqueued by requestEnqueue that have not yet finished, in insertion
     * order. requestEnqueue adds and removes them under a lock on the set itself, and close
     * cancels and removes whatever is still here.
     */
    private final Set<Call<?>> mEnqueuedCalls = new LinkedHashSet<Call<?>>();
    
    private final BralaraRestApi mBralaraRestApi;
    
    /**
     * Converts a non-success Retrofit error body into RequestErrorResponse using the same
     * converter chain as the API; it is used only by parseError.
     */
    private final Converter<ResponseBody, BralaraRestApi.RequestErrorResponse> mRetrofitErrorConverter;
    
    /**
     * Base URL for Retrofit; the constructor substitutes a default when it is given null.
     */
    private final Uri mServerBaseUri;
    
    /**
     * Taken once from the platform at construction and sent as User-Agent on both paths.
     */
    private final String mUserAgent;
    
    /**
     * Null serverBaseUri, httpClientBuilder and dataConnectionManager fall back to defaults. A
     * null context or authManager, or a null or empty appId, throws IllegalArgumentException. The
     * order of steps matters: the first client is built and handed to AndroidNetworking before the
     * interceptor is added, then the same builder is built again for Retrofit. Only Retrofit
     * traffic therefore passes through the interceptor.
     */
    public PbHiveHttpManager(@NonNull Context applicationContext, @NonNullNonEmpty String appId, Uri serverBaseUri,
        OkHttpClient.Builder httpClientBuilder, PbDataConnectionManager dataConnectionManager,
        @NonNull PbHiveAuthManager authManager) {
        
        PbRuntime.throwIllegalArgumentExceptionIfNull(applicationContext, "applicationContext");
        PbRuntime.throwIllegalArgumentExceptionIfNullOrEmpty(appId, "appId");
        if (serverBaseUri == null) {
            serverBaseUri = Uri.parse("https://api.tracker-service.example");
        }
        if (httpClientBuilder == null) {
            httpClientBuilder = getDefaultHttpClientBuilder(applicationContext);
        }
        if (dataConnectionManager == null) {
            dataConnectionManager = new PbDataConnectionManager(applicationContext);
        }
        
        PbRuntime.throwIllegalArgumentExceptionIfNull(authManager, "authManager");
        
        mAppId = appId;
        mServerBaseUri = serverBaseUri;
        mAuthManager = authManager;
        mUserAgent = PbPlatformUtils.getUserAgent(applicationContext);
        mDataConnectionManager = dataConnectionManager;
        
        OkHttpClient httpClient;
        {
            // Networking-library logging follows the app's own logging switch.
            if (PbLog.isEnabled()) {
                AndroidNetworking.enableLogging();
            }
            
            // This build happens before addInterceptor below, so the client given to
            // AndroidNetworking and kept in mHttpClient carries no header interceptor.
            httpClient = httpClientBuilder.build();
            AndroidNetworking.initialize(applicationContext, httpClient);
        }
        mHttpClient = httpClient;
        
        Gson gson;
        {
            GsonBuilder gsonBuilder = new GsonBuilder();
            // The API's custom type adapters must be registered before create, because the
            // resulting Gson instance cannot be changed afterwards.
            BralaraRestApiUtils.registerTypeAdapters(gsonBuilder);
            
            gson = gsonBuilder.create();
        }
        
        // Runs for every Retrofit call. It sets PB-APP-ID and User-Agent, replacing any values
        // already present. If the call supplied an Authorization header, it makes sure that header
        // has the Bearer prefix; calls without one go out without Authorization.
        Interceptor interceptor = new Interceptor() {
            
            @Override
            public Response intercept(@NonNull Chain chain) throws IOException {
                Request request = chain.request();
                
                // Re-applies the original method and body so that the rebuilt request differs from
                // the incoming one only in its headers.
                Request.Builder builder = request.newBuilder().header("PB-APP-ID", mAppId).header("User-Agent", mUserAgent)
                    .method(request.method(), request.body());
                
                String authorizationValue = request.header("Authorization");
                if (authorizationValue != null) {
                    authorizationValue = withBearerPrefix(authorizationValue);
                    builder.header("Authorization", withBearerPrefix(authorizationValue));
                }
                request = builder.build();
                Response result = chain.proceed(request);
                return result;
            }
        };
        
        // Added to the builder after the first build, so it affects only the client built next.
        httpClientBuilder.addInterceptor(interceptor);
        
        httpClient = httpClientBuilder.build();
        
        Retrofit retrofit = new Retrofit.Builder() //
            .baseUrl(mServerBaseUri.toString()) //
            .addConverterFactory(GsonConverterFactory.create(gson)) //
            .addConverterFactory(new Converter.Factory() {
                
                // Empty response bodies convert to null instead of going to the next converter
                @Override
                @Nullable
                public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
                    // Delegates to whichever converter Retrofit finds after this factory for the
                    // same type and annotations.
                    final Converter<ResponseBody, ?> nextConverter = retrofit.nextResponseBodyConverter(this, type,
                        annotations);
                    Converter<ResponseBody, ?> result = new Converter<ResponseBody, Object>() {
                        
                        @Override
                        public Object convert(@NonNull ResponseBody value) throws IOException {
                            Object result;
                            // contentLength is 0 only for a body known to be empty. An unknown
                            // length (-1) is not 0, so such a body still goes to the next
                            // converter rather than becoming null here.
                            long contentLength = value.contentLength();
                            if (contentLength != 0) {
                                result = nextConverter.convert(value);
                            }
                            else {
                                result = null;
                            }
                            return result;
                        }
                    };
                    return result;
                }
            }) //
            .callFactory(httpClient) //
            .build();
        
        // Asks Retrofit for the converter it would use for a RequestErrorResponse response type,
        // so error bodies are parsed with the registered Gson adapters.
        mRetrofitErrorConverter = retrofit.responseBodyConverter(RequestErrorResponse.class, new Annotation[0]);
        // Retrofit builds a proxy implementing the API interface, and its calls run on the
        // intercepted client.
        mBralaraRestApi = retrofit.create(BralaraRestApi.class);
    }
    
    /**
     * Calls built from this API can be passed to requestEnqueue to get the connection check, the
     * user check and tracking for close.
     */
    @NonNull
    public BralaraRestApi getBralaraRestApi() {
        return mBralaraRestApi;
    }
    
    /**
     * Cancels any still-tracked Retrofit calls when the manager is garbage-collected.
     */
    @Override
    protected void finalize() throws Throwable {
        this.close();
        super.finalize();
    }
    
    /**
     * Cancels every Retrofit call still in mEnqueuedCalls and empties the set. Canceled calls
     * reach their Retrofit callbacks with isCanceled true, which requestEnqueue ignores, so
     * callers get no callback for them. Requests sent through requestJSONObject are not tracked
     * here; cancel those by tag with requestCancel.
     */
    public void close() {
        for (Iterator<?> iter = mEnqueuedCalls.iterator(); iter.hasNext();) {
            Call<?> nextEnqueuedCall = (Call<?>) iter.next();
            
            nextEnqueuedCall.cancel();
            
            iter.remove();
        }
    }
    
    /**
     * When the converter cannot be used, the result is a new, empty RequestErrorResponse. This
     * happens for a null response, a missing error body, or an IOException during conversion. The
     * IOException thrown here only serves to jump into that shared fallback.
     */
    private RequestErrorResponse parseError(retrofit2.Response<?> response) {
        PbLog.v(TAG, "parseError(response=" + response + ")");
        
        ResponseBody errorBody;
        if (response != null) {
            errorBody = response.errorBody();
        }
        else {
            errorBody = null;
        }
        RequestErrorResponse result;
        try {
            if (errorBody != null) {
                result = mRetrofitErrorConverter.convert(errorBody);
            }
            else {
                throw new IOException();
            }
        }
        catch (IOException e) {
            result = new RequestErrorResponse();
        }
        
        return result;
    }

    <T> boolean requestEnqueue(final String debugInfo, final long userAsLocalId, Call<T> call,
        final RequestResponseCallback<T> callback) {
        // Returns true once the call is enqueued, and false, without ever calling back, when the
        // connection state is not OK. userAsLocalId ties the reply to a user: -1L means no user
        // check and a null userAs. Any other value must still match the last authenticated and
        // signed-in user when the reply arrives, or the reply is dropped.
        final String methodCall = "requestEnqueue" + "(" + "debugInfo == " + quote(debugInfo) + ", userAsLocalId == " + userAsLocalId
            + ", ...)";
        try {
            boolean result = false;
            PbLog.v(TAG, "+" + methodCall);
            
            ConnectionState connectionState = mDataConnectionManager.getConnectionState();
            if (connectionState == ConnectionState.OK) {
                // Tracked before enqueue so that a close running while the call is in flight can
                // cancel it.
                synchronized (mEnqueuedCalls) {
                    mEnqueuedCalls.add(call);
                }
                
                // The elapsed time handed to callbacks is measured from here, so it includes
                // queueing as well as network time.
                final long timeStartMillis = System.currentTimeMillis();
                call.enqueue(new Callback<T>() {
                    
                    @Override
                    public void onFailure(@NonNull Call<T> call, @NonNull Throwable t) {
                        long timeElapsedMillis = (System.currentTimeMillis() - timeStartMillis);
                        // Removed before any early return, so finished calls, canceled ones
                        // included, never stay tracked.
                        synchronized (mEnqueuedCalls) {
                            mEnqueuedCalls.remove(call);
                        }
                        
                        PbLog.w(TAG, "requestEnqueue(debugInfo == " + quote(debugInfo) + ") onError: timeElapsedMillis == "
                            + timeElapsedMillis + ", error == " + t);
                        
                        boolean isCanceled = call.isCanceled();
                        PbLog.v(TAG, "requestEnqueue onFailure: isCanceled == " + isCanceled);
                        // Canceled calls, such as those canceled by close, end here without any
                        // callback.
                        if (isCanceled) {
                            return;
                        }
                        
                        // A fresh Realm is opened for this callback and closed in finally, so the
                        // callback must not keep Realm objects after it returns.
                        Realm realmForCallback = mAuthManager.getNewRealmInstance();
                        try {
                            RealmUserModel userAs;
                            // -1L means no user was tied to the call. Otherwise the reply counts
                            // only if the same user is still the last authenticated and signed-in
                            // one. For example, a call sent for user 5 delivers nothing if user 7
                            // has signed in since.
                            if (userAsLocalId != -1L) {
                                userAs = mAuthManager.getLastAuthenticatedAndSignedInUser(realmForCallback);
                                long lastAuthenticatedAndSignedInUserLocalId = RealmUserModel.getUserLocalId(userAs);
                                if (userAsLocalId != lastAuthenticatedAndSignedInUserLocalId) {
                                    PbLog.w(TAG, "requestEnqueue(debugInfo == " + quote(debugInfo) + ") onError: userAsLocalId("
                                        + userAsLocalId + ") != lastAuthenticatedAndSignedInUserLocalId("
                                        + lastAuthenticatedAndSignedInUserLocalId + "); ignoring");
                                    return;
                                }
                            }
                            else {
                                userAs = null;
                            }
                            
                            // The connection state is read again here so the callback sees the
                            // state at the time of failure, not at send time.
                            ConnectionState connectionState = mDataConnectionManager.getConnectionState();
                            PbDataConnectionInfo connectionInfo = mDataConnectionManager.getDataConnectionInfo();
                            // A transport failure has no error body, so -1 stands in for the
                            // response code.
                            callback.onError(realmForCallback, userAs, timeElapsedMillis, null, -1, t, connectionState, connectionInfo);
                        }
                        finally {
                            realmForCallback.close();
                        }
                    }
                    
                    @Override
                    public void onResponse(@NonNull Call<T> call, @NonNull retrofit2.Response<T> response) {
                        long timeElapsedMillis = (System.currentTimeMillis() - timeStartMillis);
                        synchronized (mEnqueuedCalls) {
                            mEnqueuedCalls.remove(call);
                        }
                        
                        PbLog.v(TAG, "requestEnqueue(debugInfo == " + quote(debugInfo) + ") onResponse: timeElapsedMillis == "
                            + timeElapsedMillis + ", response)");
                        
                        boolean isCanceled = call.isCanceled();
                        PbLog.v(TAG, "requestEnqueue onResponse: isCanceled == " + isCanceled);
                        if (isCanceled) {
                            return;
                        }
                        
                        boolean isSuccessful;
                        int responseCode = response.code();
                        PbLog.v(TAG, "requestEnqueue onResponse: responseCode == " + responseCode);
                        // Only codes 200–399 count as success: 204 or 304 go to onSuccess, while
                        // 401 or 500 go to onError. Retrofit's own isSuccessful covers only
                        // 200–299.
                        if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                            isSuccessful = true;
                        }
                        else {
                            isSuccessful = false;
                        }
                        PbLog.v(TAG, "requestEnqueue onResponse: isSuccessful == " + isSuccessful);
                        
                        Realm realmForCallback = mAuthManager.getNewRealmInstance();
                        try {
                            RealmUserModel userAs;
                            if (userAsLocalId != -1L) {
                                userAs = mAuthManager.getLastAuthenticatedAndSignedInUser(realmForCallback);
                                long lastAuthenticatedAndSignedInUserLocalId = RealmUserModel.getUserLocalId(userAs);
                                if (userAsLocalId != lastAuthenticatedAndSignedInUserLocalId) {
                                    PbLog.w(TAG, "requestEnqueue(debugInfo == " + quote(debugInfo) + ") onResponse: userAsLocalId("
                                        + userAsLocalId + ") != lastAuthenticatedAndSignedInUserLocalId("
                                        + lastAuthenticatedAndSignedInUserLocalId + "); ignoring");
                                    return;
                                }
                            }
                            else {
                                userAs = null;
                            }
                            
                            if (isSuccessful) {
                                // Retrofit fills body() only for 2xx responses, so a 3xx code
                                // reaches onSuccess with a null body.
                                T responseBody = response.body();
                                PbLog.v(TAG, "requestEnqueue onResponse: responseBody == " + responseBody);
                                
                                callback.onSuccess(realmForCallback, userAs, timeElapsedMillis, responseBody);
                            }
                            else {
                                // The raw error body goes through mRetrofitErrorConverter, with
                                // parseError's empty fallback if that fails.
                                RequestErrorResponse errorBody = parseError(response);
                                PbLog.v(TAG, "requestEnqueue onResponse: errorBody == " + errorBody);
                                
                                int errorCode = responseCode;
                                
                                // A 401 for a known user starts a token refresh with empty
                                // callbacks and does not wait for it. onError is still delivered
                                // for this request, and the request itself is not retried here.
                                if (userAs != null) {
                                    if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                        // Refresh the token; the result is not needed here
                                        mAuthManager.requestRefreshToken(userAs, new RequestRefreshTokenCallbacks() {
                                            
                                            @Override
                                            public void onError(@NonNull Realm realmForCallback, @NonNull RealmUserModel userAs,
                                                long timeElapsedMillis, ANError errorDetail, ConnectionState connectionState,
                                                PbDataConnectionInfo connectionInfo) {
                                            }
                                            
                                            @Override
                                            public void onSuccess(@NonNull Realm realmForCallback, @NonNull RealmUserModel userAs) {
                                            }
                                            
                                            @Override
                                            public void onUserModelAccessTokenStateInvalid(RealmUserModel user) {
                                            }
                                        });
                                    }
                                }
                                
                                ConnectionState connectionState = mDataConnectionManager.getConnectionState();
                                PbDataConnectionInfo connectionInfo = mDataConnectionManager.getDataConnectionInfo();
                                callback.onError(realmForCallback, userAs, timeElapsedMillis, errorBody, responseCode, null,
                                    connectionState, connectionInfo);
                            }
                        }
                        finally {
                            realmForCallback.close();
                        }
                    }
                });
                result = true;
            }
            else {
                // Nothing is sent and no callback runs, so the false result is the caller's only
                // signal.
                PbLog.w(TAG, "requestEnqueue" + ": " //
                    + "connectionState == " + connectionState + ", " //
                    + "connectionInfo == " + mDataConnectionManager.getDataConnectionInfo() + "; " //
                    + "ignoring request" //
                );
                
                result = false;
            }
            return result;
        }
        finally {
            PbLog.v(TAG, "-" + methodCall);
        }
    }
    
    /**
     * Returns the base URI given to Retrofit, or the default chosen in the constructor.
     */
    @NonNull
    Uri getServerBaseUri() {
        return mServerBaseUri;
    }
    
    /**
     * Returns the client built before the interceptor was added, the same one handed to
     * AndroidNetworking. Requests made on it do not get PB-APP-ID and User-Agent automatically.
     */
    public OkHttpClient getHttpClient() {
        return mHttpClient;
    }
    
    /**
     * Force-cancels AndroidNetworking requests carrying this tag. Retrofit calls in mEnqueuedCalls
     * are not affected.
     */
    public void requestCancel(String tag) {
        AndroidNetworking.forceCancel(tag);
    }
    
    /**
     * Overload that uses the sub-manager's auth manager for the user lookup, the token and the
     * callback Realm.
     */
    String requestJSONObject( //
        @NonNullNonEmpty final String tag, //
        @NonNull final PbHiveSubManager hiveSubManager, //
        @NonNull final HttpMethod httpMethod, //
        @NonNull final Uri uri, //
        final JSONObject requestBody, //
        @NonNull final RequestJSONObjectCallback callback //
    ) {
        return requestJSONObject(tag, hiveSubManager.getAuthManager(), httpMethod, uri, requestBody, callback);
    }
    
    /**
     * Sends one JSON request through AndroidNetworking and returns the tag. It returns null when
     * the connection state is not OK, and no callback runs in that case. Any earlier request with
     * the same tag is canceled first, so reusing a tag replaces the earlier request. The access
     * token is attached only when the signed-in user's id is valid and its token state is Valid.
     */
    String requestJSONObject( //
        @NonNullNonEmpty final String tag, //
        @NonNull final PbHiveAuthManager authManager, //
        @NonNull final HttpMethod httpMethod, //
        @NonNull final Uri uri, //
        final JSONObject requestBody, //
        @NonNull final RequestJSONObjectCallback callback //
    ) {
        final String methodCall = "requestJSONObject" + "(" + "tag == " + quote(tag) + ", ...)";
        try {
            PbLog.v(TAG, "+" + methodCall);
            
            {
                // Done before the connection check, so an earlier request with this tag is
                // canceled even when this one is dropped.
                requestCancel(tag);
            }
            
            ConnectionState connectionState = mDataConnectionManager.getConnectionState();
            if (connectionState == ConnectionState.OK) {
                // Read here without a Realm argument; the callbacks look the user up again in
                // their own Realm.
                final RealmUserModel userAs = authManager.getLastAuthenticatedAndSignedInUser();
                PbLog.v(TAG, "requestJSONObject: userAs == " + userAs);
                
                final long userAsLocalId = RealmUserModel.getUserLocalId(userAs);
                PbLog.v(TAG, "requestJSONObject: userAsLocalId == " + userAsLocalId);
                
                final String userAsAccessToken;
                // An invalid id skips the token lookup entirely, so userAs is not dereferenced in
                // that branch.
                if (RealmUserModel.isUserIdValid(userAsLocalId)) {
                    final RealmUserModel.AccessTokenState userAsAccessTokenState;
                    {
                        userAsAccessTokenState = userAs.getAccessTokenState();
                    }
                    {
                        PbLog.v(TAG, "requestJSONObject: userAsAccessTokenState == " + userAsAccessTokenState);
                    }
                    
                    // Any state other than Valid, or no state at all, sends the request without
                    // Authorization instead of with the stored token.
                    if (userAsAccessTokenState != null) {
                        switch (userAsAccessTokenState) {
                            case Valid:
                                userAsAccessToken = userAs.getAccessToken();
                                break;
                            
                            default:
                                userAsAccessToken = null;
                                break;
                        }
                    }
                    else {
                        userAsAccessToken = null;
                    }
                }
                else {
                    userAsAccessToken = null;
                }
                // The token itself is never written to the log
                final String userAsAccessTokenForLog = (userAsAccessToken != null) ? "<redacted>" : null;
                {
                    PbLog.v(TAG, "requestJSONObject: userAsAccessToken == " + quote(userAsAccessTokenForLog));
                }
                
                String uriString = uri.toString();
                
                final RequestBuilder requestBuilder;
                // The builder type chosen here must match the cast in the second switch below.
                // Changing one without the other gives a ClassCastException.
                switch (httpMethod) {
                    case GET:
                        requestBuilder = AndroidNetworking.get(uriString);
                        break;
                    
                    case POST:
                        requestBuilder = AndroidNetworking.post(uriString);
                        break;
                    
                    case PUT:
                        requestBuilder = AndroidNetworking.put(uriString);
                        break;
                    
                    case DELETE:
                        requestBuilder = AndroidNetworking.delete(uriString);
                        break;
                    
                    default:
                        throw new IllegalArgumentException("unsupported HttpMethod " + httpMethod);
                }
                
                {
                    // This tag is what requestCancel, and the next requestJSONObject call with the
                    // same tag, use to cancel this request.
                    requestBuilder.setTag(tag);
                    
                    {
                        requestBuilder.addHeaders("User-Agent", mUserAgent);
                    }
                    
                    {
                        requestBuilder.addHeaders("PB-APP-ID", mAppId);
                    }
                    
                    // The token goes through withBearerPrefix, so a stored token with or without
                    // the prefix is sent as "Bearer <token>".
                    if (userAsAccessToken != null) {
                        requestBuilder.addHeaders("Authorization", withBearerPrefix(userAsAccessToken));
                    }
                }
                
                final ANRequest<?> request;
                switch (httpMethod) {
                    // GET ignores requestBody, while POST, PUT and DELETE all pass it to
                    // addJSONObjectBody.
                    case GET:
                        request = ((GetRequestBuilder) requestBuilder) //
                            .build() //
                        ;
                        break;
                    
                    case POST:
                        request = ((PostRequestBuilder) requestBuilder) //
                            .addJSONObjectBody(requestBody) //
                            .build() //
                        ;
                        break;
                    
                    case PUT:
                        request = ((PutRequestBuilder) requestBuilder) //
                            .addJSONObjectBody(requestBody) //
                            .build() //
                        ;
                        break;
                    
                    case DELETE:
                        request = ((DeleteRequestBuilder) requestBuilder) //
                            .addJSONObjectBody(requestBody) //
                            .build() //
                        ;
                        break;
                    
                    default:
                        throw new IllegalArgumentException("unsupported HttpMethod " + httpMethod);
                }
                
                {
                    PbLog.i(TAG, "requestJSONObject" + ": " //
                        + "tag == " + quote(tag) + ", " //
                        + "userAsAccessToken == " + userAsAccessTokenForLog + ", " //
                        + "method == " + httpMethod + ", " //
                        + "request == " + request //
                    );
                }
                // The header dump is built only when logging is on. Authorization values are
                // replaced with a placeholder, matching the header name case-insensitively.
                if (PbLog.isEnabled()) {
                    Headers headers = request.getHeaders();
                    int headers_count = headers.size();
                    if (headers_count > 0) {
                        for (int i = 0; i < headers_count; ++i) {
                            String headerName = headers.name(i);
                            String headerValue = "Authorization".equalsIgnoreCase(headerName) ? "<redacted>" : headers.value(i);
                            
                            PbLog.i(TAG, "requestJSONObject" + ": " //
                                + "headers[" + i + "]={" + quote(headerName) + ":" + quote(headerValue) + "}" //
                            );
                        }
                    }
                    else {
                        PbLog.i(TAG, "requestJSONObject" + ": " //
                            + "headers=[]" //
                        );
                    }
                }
                
                // Elapsed time starts after the request is built and logged.
                final long timeStartMillis = System.currentTimeMillis();
                
                request.getAsOkHttpResponseAndJSONObject(new OkHttpResponseAndJSONObjectRequestListener() {
                    
                    @Override
                    public void onError(ANError error) {
                        long timeElapsedMillis = (System.currentTimeMillis() - timeStartMillis);
                        
                        PbLog.w(TAG, "requestJSONObject(tag == " + quote(tag) + ", userAsAccessToken == " + userAsAccessTokenForLog
                            + ") onError: " //
                            + "timeElapsedMillis == " + timeElapsedMillis + ", "
                            + "error == " + PbHiveHttpManager.toString(error) //
                        );
                        
                        // As in requestEnqueue, a fresh Realm from the given auth manager lives
                        // only for the duration of the callback.
                        Realm realmForCallback = authManager.getNewRealmInstance();
                        try {
                            final RealmUserModel userAs;
                            // -1L means no user was tied to this request. Otherwise, if the
                            // signed-in user has changed since sending, the error is dropped with
                            // only a log line.
                            if (userAsLocalId != -1L) {
                                userAs = authManager.getLastAuthenticatedAndSignedInUser(realmForCallback);
                                final long lastAuthenticatedAndSignedInUserLocalId = RealmUserModel.getUserLocalId(userAs);
                                if (userAsLocalId != lastAuthenticatedAndSignedInUserLocalId) {
                                    PbLog.w(TAG, "requestJSONObject(tag == " + quote(tag) + ", userAsAccessToken == "
                                        + userAsAccessTokenForLog + ") onError: userAsLocalId(" + userAsLocalId
                                        + ") != lastAuthenticatedAndSignedInUserLocalId(" + lastAuthenticatedAndSignedInUserLocalId
                                        + "); ignoring");
                                    return;
                                }
                            }
                            else {
                                userAs = null;
                            }
                            
                            final ConnectionState connectionState = mDataConnectionManager.getConnectionState();
                            final PbDataConnectionInfo connectionInfo = mDataConnectionManager.getDataConnectionInfo();
                            
                            // A 401 error code for a known user starts a token refresh that is not
                            // waited for. The error is still reported below.
                            if (userAs != null) {
                                if (error.getErrorCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                    // Refresh the token; the result is not needed here
                                    authManager.requestRefreshToken(userAs, new RequestRefreshTokenCallbacks() {
                                        
                                        @Override
                                        public void onError(@NonNull Realm realmForCallback, @NonNull RealmUserModel userAs,
                                            long timeElapsedMillis, ANError errorDetail, ConnectionState connectionState,
                                            PbDataConnectionInfo connectionInfo) {
                                        }
                                        
                                        @Override
                                        public void onSuccess(@NonNull Realm realmForCallback, @NonNull RealmUserModel userAs) {
                                        }
                                        
                                        @Override
                                        public void onUserModelAccessTokenStateInvalid(RealmUserModel user) {
                                        }
                                    });
                                }
                            }
                            
                            // The ANError is passed on unchanged, so callers read the status and
                            // body from it.
                            callback.onError(realmForCallback, userAs, timeElapsedMillis, error, connectionState, connectionInfo);
                        }
                        finally {
                            realmForCallback.close();
                        }
                    }
                    
                    @Override
                    public void onResponse(Response okHttpResponse, JSONObject response) {
                        long timeElapsedMillis = (System.currentTimeMillis() - timeStartMillis);
                        
                        PbLog.v(TAG, "requestJSONObject(tag == " + quote(tag) + ", userAsAccessToken == " + userAsAccessTokenForLog
                            + ") onResponse: timeElapsedMillis == " + timeElapsedMillis + ", response)");
                        {
                            // The full response is pretty-printed with an indent of 2 before the
                            // user check runs.
                            PbLog.v(TAG, "requestJSONObject(tag == " + quote(tag) + ", userAsAccessToken == "
                                + userAsAccessTokenForLog + ") onResponse: response == " + PbJsonUtils.toString(response, 2));
                        }
                        
                        Realm realmForCallback = authManager.getNewRealmInstance();
                        try {
                            final RealmUserModel userAs;
                            // Same user check as onError: a reply for a user who is no longer the
                            // signed-in one is dropped without calling onResponse.
                            if (userAsLocalId != -1L) {
                                userAs = authManager.getLastAuthenticatedAndSignedInUser(realmForCallback);
                                final long lastAuthenticatedAndSignedInUserLocalId = RealmUserModel.getUserLocalId(userAs);
                                if (userAsLocalId != lastAuthenticatedAndSignedInUserLocalId) {
                                    PbLog.w(TAG, "requestJSONObject(tag == " + quote(tag) + ", userAsAccessToken == "
                                        + userAsAccessTokenForLog + ") onResponse: userAsLocalId(" + userAsLocalId
                                        + ") != lastAuthenticatedAndSignedInUserLocalId(" + lastAuthenticatedAndSignedInUserLocalId
                                        + "); ignoring");
                                    return;
                                }
                            }
                            else {
                                userAs = null;
                            }
                            
                            // Only the parsed JSON object is passed on; the OkHttp response with
                            // its status and headers is not.
                            callback.onResponse(realmForCallback, userAs, timeElapsedMillis, response);
                        }
                        finally {
                            realmForCallback.close();
                        }
                    }
                });
            }
            else {
                PbLog.w(TAG, "requestJSONObject" + ": " //
                    + "connectionState == " + connectionState + ", " //
                    + "connectionInfo == " + mDataConnectionManager.getDataConnectionInfo() + "; " //
                    + "ignoring request" //
                );
                
                // null tells the caller that nothing was sent.
                return null;
            }
        }
        finally {
            PbLog.v(TAG, "-" + methodCall);
        }
        // Reached only on the connected path, after the request has been handed to
        // AndroidNetworking.
        return tag;
    }
}
