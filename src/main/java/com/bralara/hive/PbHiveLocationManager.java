/*
 * Tracks the device location and passes it to two listener groups, high accuracy and low power, on
 * a main-handler timer. startLocationUpdates() picks the level from whether any high-accuracy
 * listener is attached and starts the location client. On success it delivers a location at once
 * and schedules the timer; each tick reads the client's last known location and reposts itself
 * while started. The interval is one second while high-accuracy listeners exist and the
 * configurable low-power interval otherwise. The first high-accuracy attach and the last detach
 * restart updates so the level follows the listeners, and the required location permissions are
 * declared for the permissions manager.
 */
package com.bralara.hive;

import android.Manifest;
import android.location.Location;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.google.android.gms.location.LocationListener;
import com.bralara.common.PbListenerAutoStartManager;
import com.bralara.common.PbListenerManager;
import com.bralara.common.PbRuntime;
import com.bralara.common.location.PbLocationClient;
import com.bralara.common.logging.PbLog;
import com.bralara.common.permissions.PbDangerousPermissionsManager;

public class PbHiveLocationManager
        extends PbHiveSubManager
        implements PbDangerousPermissionsManager.PbDangerousPermissionsRequired
{
    private static final String TAG = PbLog.TAG(PbHiveLocationManager.class);

    public static final int HIGH_ACCURACY_LOCATION_UPDATE_INTERVAL_MILLIS = 1000;
    public static final int LOW_POWER_LOCATION_UPDATE_INTERVAL_MILLIS_DEFAULT = 1000 * 60;

    private final PbLocationClient mLocationClient;

    private boolean mIsStarted;

    /**
     * Defaults to one minute; it changes only through setLowPowerLocationUpdateIntervalMillis,
     * which enforces a 1000 ms floor.
     */
    private int mLowPowerLocationUpdateIntervalMillis = LOW_POWER_LOCATION_UPDATE_INTERVAL_MILLIS_DEFAULT;
    /**
     * Interval used for the next tick, recomputed each time the timer is rescheduled.
     */
    private int mLocationUpdateIntervalMillis;

    /**
     * Its callbacks restart updates, so adding the first or removing the last high-accuracy
     * listener switches the level; no such callbacks are set on the low-power manager here.
     */
    private final PbListenerAutoStartManager<LocationListener> mLocationListenersHighAccuracy;
    private final PbListenerManager<LocationListener> mLocationListenersLowPower;

    private int mLocationCount;

    public PbHiveLocationManager(@NonNull PbHiveManager hiveManager)
        {
        super(hiveManager);

        mLocationClient = new PbLocationClient(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        mLocationListenersLowPower = new PbListenerManager<>(this);

        mLocationListenersHighAccuracy = new PbListenerAutoStartManager<>(this);
        mLocationListenersHighAccuracy.attach(new PbListenerAutoStartManager.PbListenerAutoStartManagerCallbacks()
        {
        @Override
        public void onFirstAttach()
            {
            // Restarts only when already started, so attaching before startLocationUpdates() does
            // not start updates by itself.
            if (mIsStarted)
                startLocationUpdates();
            }

        @Override
        public boolean onLastDetach()
            {
            // Restarting re-evaluates the level; with no high-accuracy listeners left it falls
            // back to LowPower.
            if (mIsStarted)
                startLocationUpdates();
            return false;
            }
        });
        }

    /**
     * Declares fine and coarse location as one group with its rationale string, the same
     * permissions handed to the location client.
     */
    @Override
    public PbDangerousPermissionsManager.PbDangerousPermissionsInfo[] getRequiredPermissions()
        {
        return new PbDangerousPermissionsManager.PbDangerousPermissionsInfo[] {
                new PbDangerousPermissionsManager.PbDangerousPermissionsInfo(getApplicationContext(),
                        R.string.hive_location_manager_location_permissions_required_to_X,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION),
        };
        }

    @Override
    public Location getLastKnownLocation()
        {
        return mLocationClient.getLastKnownLocation();
        }

    public void setLowPowerLocationUpdateIntervalMillis(@IntRange(from = 1000) int lowPowerLocationUpdateIntervalMillis)
        {
        // @IntRange only drives lint checks, so the floor is enforced again at runtime; 500
        // throws, while 1000 is accepted.
        if (lowPowerLocationUpdateIntervalMillis < 1000)
            throw new IllegalArgumentException("intervalMillis must be >= 1000");

        if (mLowPowerLocationUpdateIntervalMillis != lowPowerLocationUpdateIntervalMillis)
            {
            // Captured before stopLocationUpdates() clears mIsStarted, so updates resume only if
            // they were running.
            boolean isStarted = mIsStarted;
            stopLocationUpdates();

            mLowPowerLocationUpdateIntervalMillis = lowPowerLocationUpdateIntervalMillis;

            if (isStarted)
                startLocationUpdates();
            }
        }

    public boolean isStarted()
        {
        return mIsStarted;
        }

    public void attach(@NonNull PbLocationClient.LocationLevel locationLevel, LocationListener locationListener)
        {
        // A null level throws IllegalArgumentException before either listener manager is touched.
        PbRuntime.throwIllegalArgumentExceptionIfNull(locationLevel, "locationLevel");

        switch (locationLevel)
            {
            case HighAccuracy:
                mLocationListenersHighAccuracy.attach(locationListener);
                break;
            case LowPower:
                mLocationListenersLowPower.attach(locationListener);
                break;
            }
        }

    public void detach(@NonNull PbLocationClient.LocationLevel locationLevel, LocationListener locationListener)
        {
        PbRuntime.throwIllegalArgumentExceptionIfNull(locationLevel, "locationLevel");

        switch (locationLevel)
            {
            case HighAccuracy:
                mLocationListenersHighAccuracy.detach(locationListener);
                break;
            case LowPower:
                mLocationListenersLowPower.detach(locationListener);
                break;
            }
        }

    private void stopLocationUpdateTimer()
        {
        getHandlerMain().removeCallbacks(mRunnableLocationUpdatesMainThread);
        }

    private void startLocationUpdateTimer()
        {
        // After stopLocationUpdates() clears mIsStarted, a tick already running reaches here and
        // does not repost, which ends the loop.
        if (mIsStarted)
            {
            // E.g. with one high-accuracy listener the next tick is 1000 ms away; with none and
            // the default setting it is 60000 ms.
            mLocationUpdateIntervalMillis =
                    (mLocationListenersHighAccuracy.size() > 0) ? HIGH_ACCURACY_LOCATION_UPDATE_INTERVAL_MILLIS :
                                mLowPowerLocationUpdateIntervalMillis;
            getHandlerMain().postDelayed(mRunnableLocationUpdatesMainThread, mLocationUpdateIntervalMillis);
            }
        }

    public void stopLocationUpdates()
        {
        PbLog.d(TAG, "#LOCATION +stopLocationUpdates()");

        if (!mIsStarted)
            return;
        mIsStarted = false;

        stopLocationUpdateTimer();
        mLocationClient.stopLocationUpdates();

        PbLog.d(TAG, "#LOCATION -stopLocationUpdates()");
        }

    public String[] startLocationUpdates()
        {
        PbLog.d(TAG, "#LOCATION +startLocationUpdates()");
        try
            {
            // Stopping first cancels any pending tick and client session, so a restart does not
            // leave two timers posted.
            stopLocationUpdates();

            PbLocationClient.LocationLevel locationLevel;
            if (mLocationListenersHighAccuracy.size() > 0)
                locationLevel = PbLocationClient.LocationLevel.HighAccuracy;
            else
                locationLevel = PbLocationClient.LocationLevel.LowPower;
            PbLog.i(TAG, "#LOCATION startLocationUpdates: locationLevel=" + locationLevel);

            // A null result means the client started; a non-null array is returned to the caller
            // unchanged and leaves the manager stopped.
            String[] error = mLocationClient.startLocationUpdates(locationLevel, new LocationListener()
            {
            @Override
            public void onLocationChanged(Location location)
                {
                // The client's listener is set to null on its first callback, so later deliveries
                // are driven by the timer ticks.
                mLocationClient.setLocationListener(null);
                PbHiveLocationManager.this.onLocationChanged();
                }
            });

            mIsStarted = (error == null);
            // Calling the runnable directly runs onLocationChanged() and then
            // startLocationUpdateTimer(), the same path as a timer tick.
            if (mIsStarted)
                {
                // Deliver an initial location right away and start the update timer.
                mRunnableLocationUpdatesMainThread.run();
                }
            return error;
            }
        finally
            {
            PbLog.d(TAG, "#LOCATION -startLocationUpdates()");
            }
        }

    private void onLocationChanged()
        {
        try
            {
            PbLog.v(TAG, "#LOCATION +onLocationChanged()");
            // Drops a client callback that arrives after updates were stopped.
            if (!mIsStarted)
                {
                PbLog.i(TAG, "#LOCATION onLocationChanged: mIsStarted == false; ignoring");
                return;
                }

            Location location = mLocationClient.getLastKnownLocation();
            // Without a known location no listener is called; the timer still reposts from the
            // runnable's finally block.
            if (location == null)
                {
                return;
                }

            // Distribute highly accurate location updates first.
            for (LocationListener listener : mLocationListenersHighAccuracy.beginTraversing())
                {
                listener.onLocationChanged(location);
                }
            mLocationListenersHighAccuracy.endTraversing();

            // Distribute low power location updates second; ignoring listeners already updated above.
            for (LocationListener listener : mLocationListenersLowPower.beginTraversing())
                {
                // A listener attached at both levels gets one call per delivery, through the
                // high-accuracy loop.
                if (!mLocationListenersHighAccuracy.contains(listener))
                    listener.onLocationChanged(location);
                }
            mLocationListenersLowPower.endTraversing();
            }
        finally
            {
            PbLog.v(TAG, "#LOCATION -onLocationChanged()");
            }
        }

    private final Runnable mRunnableLocationUpdatesMainThread = new Runnable()
    {
    @Override
    public void run()
        {
        try
            {
            PbLog.v(TAG, "#LOCATION +mRunnableLocationUpdatesMainThread.run()");
            PbLog.i(TAG, "#LOCATION mRunnableLocationUpdatesMainThread: mLocationUpdateIntervalMillis(" + mLocationUpdateIntervalMillis + "ms) elapsed");
            onLocationChanged();
            }
        finally
            {
            // Placed in finally so the next tick is posted even if a listener throws; the
            // mIsStarted check inside decides whether the loop continues.
            startLocationUpdateTimer();
            PbLog.v(TAG, "#LOCATION -mRunnableLocationUpdatesMainThread.run()");
            }
        }
    };
}
