/*
 * Stand-in for com.google.android.gms.common.api.GoogleApiClient (play-services-base), which is not
 * served here as a jar: only the suspension causes of ConnectionCallbacks that the app names.
 */
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;
    }
}
