/*
 * Stand-in for com.google.android.gms.location.LocationListener (play-services-location). The served
 * play-services-location 16.0.0 needs the Google Play services app to deliver anything, and Robolectric
 * has none; this stand-in set hands on to android.location.LocationManager instead.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
