/*
 * Stand-in for com.google.android.gms.location.LocationCallback (play-services-location). The served
 * play-services-location 16.0.0 needs the Google Play services app to deliver anything, and Robolectric
 * has none; FusedLocationProviderClient here hands on to android.location.LocationManager.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
