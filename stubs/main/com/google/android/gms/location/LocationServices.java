/*
 * Stand-in for com.google.android.gms.location.LocationServices (play-services-location). The served
 * play-services-location 16.0.0 needs the Google Play services app to deliver anything, and Robolectric
 * has none; the client returned here hands on to android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
