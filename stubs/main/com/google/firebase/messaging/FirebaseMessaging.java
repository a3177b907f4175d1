/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging of the old API),
 * which is not served here. It sends nothing: it keeps the subscribed topics, so a test or the push
 * sender can see which topics the app listens to.
 */
package com.google.firebase.messaging;

import com.google.firebase.FirebaseApp;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static FirebaseMessaging sInstance;

    private final Set<String> mTopics = Collections.synchronizedSet(new LinkedHashSet<String>());

    private FirebaseMessaging() {
    }

    /** Throws IllegalStateException if FirebaseApp.initializeApp was not called first. */
    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp.getInstance();
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    public void subscribeToTopic(String topic) {
        mTopics.add(topic);
    }

    public void unsubscribeFromTopic(String topic) {
        mTopics.remove(topic);
    }

    public Set<String> getSubscribedTopics() {
        synchronized (mTopics) {
            return new LinkedHashSet<>(mTopics);
        }
    }
}
