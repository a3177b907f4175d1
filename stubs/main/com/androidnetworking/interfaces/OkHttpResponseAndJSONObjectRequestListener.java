/*
 * Stand-in for com.androidnetworking.interfaces.OkHttpResponseAndJSONObjectRequestListener (Fast
 * Android Networking), which is not served here. Called on the main looper; the response's body has
 * already been read into the JSONObject.
 */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import okhttp3.Response;

import org.json.JSONObject;

public interface OkHttpResponseAndJSONObjectRequestListener {
    void onResponse(Response okHttpResponse, JSONObject response);

    void onError(ANError anError);
}
