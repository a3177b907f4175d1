/*
 * Stand-in for com.androidnetworking.AndroidNetworking (Fast Android Networking), which is not served
 * here. Requests run on the OkHttp client given to initialize (OkHttp 3.14.9 is on the class path); a
 * request's tag is the OkHttp request's tag, so forceCancel cancels the queued and running calls with it.
 */
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.Call;
import okhttp3.OkHttpClient;

import java.util.ArrayList;
import java.util.List;

public class AndroidNetworking {
    private static OkHttpClient sClient;
    private static boolean sLogging;

    public static void initialize(Context context, OkHttpClient client) {
        sClient = client;
    }

    /** The client given to initialize, or a default one if initialize was not called. */
    public static synchronized OkHttpClient getClient() {
        if (sClient == null) {
            sClient = new OkHttpClient();
        }
        return sClient;
    }

    public static void enableLogging() {
        sLogging = true;
    }

    public static boolean isLogging() {
        return sLogging;
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }

    public static ANRequest.PutRequestBuilder put(String url) {
        return new ANRequest.PutRequestBuilder(url);
    }

    public static ANRequest.DeleteRequestBuilder delete(String url) {
        return new ANRequest.DeleteRequestBuilder(url);
    }

    public static void forceCancel(Object tag) {
        List<Call> calls = new ArrayList<>(getClient().dispatcher().queuedCalls());
        calls.addAll(getClient().dispatcher().runningCalls());
        for (Call call : calls) {
            if (tag != null && tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }
}
