/*
 * Stand-in for com.google.android.gms.location.LocationRequest (play-services-location). The served
 * play-services-location 16.0.0 needs the Google Play services app to deliver anything, and Robolectric
 * has none. FusedLocationProviderClient here reads the priority and the fastest interval; the interval
 * and the batching wait are accepted but not used by it.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_LOW_POWER = 104;

    int mPriority = PRIORITY_HIGH_ACCURACY;
    long mFastestInterval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setMaxWaitTime(long millis) {
        return this;
    }
}
