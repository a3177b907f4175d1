/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId (firebase-iid of the old API), which is not
 * served here. The token is a random one made once per process; nothing is registered anywhere.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    private final String mToken = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public String getToken() {
        return mToken;
    }
}
