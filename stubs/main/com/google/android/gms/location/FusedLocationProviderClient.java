/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderClient (play-services-location).
 * The served play-services-location 16.0.0 needs the Google Play services app to deliver anything, and
 * Robolectric has none. This one hands on to android.location.LocationManager (which Robolectric's
 * ShadowLocationManager drives): high accuracy asks the GPS provider, anything else the network
 * provider, no more often than the request's fastest interval.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager mLocationManager;
    private final Map<LocationCallback, android.location.LocationListener> mListeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A null looper delivers on the calling thread's looper, or on the main looper if that thread has none.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        if (looper == null) {
            looper = (Looper.myLooper() != null) ? Looper.myLooper() : Looper.getMainLooper();
        }
        android.location.LocationListener listener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(location));
            }
        };
        mListeners.put(callback, listener);
        String provider = (request.mPriority == LocationRequest.PRIORITY_HIGH_ACCURACY)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        mLocationManager.requestLocationUpdates(provider, request.mFastestInterval, 0f, listener, looper);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        android.location.LocationListener listener = mListeners.remove(callback);
        if (listener != null) {
            mLocationManager.removeUpdates(listener);
        }
    }
}
