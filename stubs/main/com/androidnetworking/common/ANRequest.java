/*
 * Stand-in for com.androidnetworking.common.ANRequest and its builders (Fast Android Networking), which
 * are not served here. A request is an OkHttp request run on AndroidNetworking's client; its listener is
 * called on the main looper: onResponse for an answer below 400 whose body is a JSON object, onError
 * otherwise. A cancelled call (AndroidNetworking.forceCancel) calls neither.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseAndJSONObjectRequestListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ANRequest<T extends ANRequest> {
    private static final String TAG = "AndroidNetworking";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final Request mRequest;

    ANRequest(Request request) {
        mRequest = request;
    }

    public Headers getHeaders() {
        return mRequest.headers();
    }

    public String getUrl() {
        return mRequest.url().toString();
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        getAsOkHttpResponseAndJSONObject(new OkHttpResponseAndJSONObjectRequestListener() {
            @Override
            public void onResponse(Response okHttpResponse, JSONObject response) {
                listener.onResponse(response);
            }

            @Override
            public void onError(ANError anError) {
                listener.onError(anError);
            }
        });
    }

    public void getAsOkHttpResponseAndJSONObject(final OkHttpResponseAndJSONObjectRequestListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        AndroidNetworking.getClient().newCall(mRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(call, null, null, new ANError(0, null, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body = null;
                try {
                    body = response.body().string();
                    if (response.code() >= 400) {
                        deliver(call, null, null, new ANError(response.code(), body, null));
                    } else {
                        deliver(call, response, new JSONObject(body), null);
                    }
                } catch (IOException | JSONException e) {
                    deliver(call, null, null, new ANError(0, null, e));
                } finally {
                    response.close();
                }
            }

            private void deliver(final Call call, final Response response, final JSONObject json, final ANError error) {
                if (AndroidNetworking.isLogging()) {
                    Log.d(TAG, mRequest.method() + " " + mRequest.url() + " -> " + ((error != null) ? error : response.code()));
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A cancelled call is dropped here without any callback, unlike Fast
                        // Android Networking, which on cancel passes an ANError marked as
                        // cancelled to onError.
                        if (call.isCanceled()) {
                            return;
                        }
                        if (error != null) {
                            listener.onError(error);
                        } else {
                            listener.onResponse(response, json);
                        }
                    }
                });
            }
        });
    }

    @Override
    public String toString() {
        return "ANRequest{" + mRequest.method() + " " + mRequest.url() + "}";
    }

    /** What the four builders share: the OkHttp request being built. */
    abstract static class Builder implements RequestBuilder {
        final Request.Builder mRequestBuilder = new Request.Builder();
        final HttpUrl.Builder mUrlBuilder;
        private final String mMethod;

        Builder(String url, String method) {
            mUrlBuilder = HttpUrl.get(url).newBuilder();
            mMethod = method;
        }

        @Override
        public RequestBuilder setTag(Object tag) {
            mRequestBuilder.tag(tag);
            return this;
        }

        @Override
        public RequestBuilder addHeaders(String key, String value) {
            mRequestBuilder.addHeader(key, value);
            return this;
        }

        RequestBody body() {
            return null;
        }

        public ANRequest build() {
            return new ANRequest(mRequestBuilder.url(mUrlBuilder.build()).method(mMethod, body()).build());
        }
    }

    public static class GetRequestBuilder extends Builder {
        public GetRequestBuilder(String url) {
            super(url, "GET");
        }

        public GetRequestBuilder addQueryParameter(String key, String value) {
            mUrlBuilder.addQueryParameter(key, value);
            return this;
        }
    }

    /** A null JSON body is sent as an empty body. */
    public static class PostRequestBuilder extends Builder {
        private JSONObject mJsonBody;

        public PostRequestBuilder(String url) {
            this(url, "POST");
        }

        PostRequestBuilder(String url, String method) {
            super(url, method);
        }

        public PostRequestBuilder addJSONObjectBody(JSONObject jsonObject) {
            mJsonBody = jsonObject;
            return this;
        }

        @Override
        RequestBody body() {
            return RequestBody.create(JSON, (mJsonBody != null) ? mJsonBody.toString() : "");
        }
    }

    public static class PutRequestBuilder extends PostRequestBuilder {
        public PutRequestBuilder(String url) {
            super(url, "PUT");
        }
    }

    public static class DeleteRequestBuilder extends PostRequestBuilder {
        public DeleteRequestBuilder(String url) {
            super(url, "DELETE");
        }
    }
}
