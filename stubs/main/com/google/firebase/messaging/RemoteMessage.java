/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging of the old API), which is
 * not served here: who sent the push (a topic such as "/topics/cloud-2") and its data.
 */
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {
    private final String mFrom;
    private final Map<String, String> mData;

    RemoteMessage(String from, Map<String, String> data) {
        mFrom = from;
        mData = data;
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }

    @Override
    public String toString() {
        return "RemoteMessage{from=" + mFrom + ", data=" + mData + "}";
    }
}
