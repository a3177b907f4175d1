/*
 * Stand-in for com.google.android.gms.location.LocationResult (play-services-location). The served
 * play-services-location 16.0.0 needs the Google Play services app to deliver anything, and Robolectric
 * has none. Here each result holds the one location the platform LocationManager delivered.
 */
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {
    private final Location mLocation;

    LocationResult(Location location) {
        mLocation = location;
    }

    public Location getLastLocation() {
        return mLocation;
    }
}
