/*
 * Stand-in for com.androidnetworking.common.RequestBuilder (Fast Android Networking), which is not
 * served here: what every request builder of ANRequest has.
 */
package com.androidnetworking.common;

public interface RequestBuilder {
    RequestBuilder setTag(Object tag);

    RequestBuilder addHeaders(String key, String value);
}
