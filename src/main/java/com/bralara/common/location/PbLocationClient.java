/*
 * Wraps the Google Play services fused location client behind start and stop calls that check
 * runtime permissions first. One shared LocationCallback caches each result as the last known
 * location and forwards it to the current listener, if any. startLocationUpdates either builds a
 * LocationRequest from a preset level or takes one directly. When permissions are missing, it
 * returns the ungranted ones instead of starting. A successful start first stops any previous
 * request, so this object keeps at most one request active.
 */
package com.bralara.common.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.bralara.common.PbRuntime;
import com.bralara.common.logging.PbLog;
import com.bralara.common.permissions.PbDangerousPermissionsManager;

import java.util.Set;

/**
 * Wrapper class for the FusedLocationProvider client framework.
 */
public class PbLocationClient
{
	private static final String logTag = PbLog.TAG("PbLocationClient");

	public enum LocationLevel { HighAccuracy, LowPower };

	private final FusedLocationProviderClient fusedLocationClient;
	private final Context context;
	private final String[] permissions;

	private LocationRequest locationRequest;
	private Location lastLocation;
	/**
	 * When null, results are only cached.
	 */
	private /*nullable*/ LocationListener locationListener;

	private final LocationCallback locationCallback = new LocationCallback()
	{
		@Override public void onLocationResult( LocationResult locationResult )
		{
			final Location location = locationResult.getLastLocation();
			PbLog.v( logTag, "onLocationChanged(location=" + location + ")");

			lastLocation = location;
			// Reads the listener once into a local, so a concurrent reset to null between the
			// check and the call cannot cause a NullPointerException.
			LocationListener listener = locationListener;
			if (listener != null)
			{
				listener.onLocationChanged( location );
			}
		}
	};

	public PbLocationClient(@NonNull Context context )
	{
		// By default both fine and coarse location must be granted, because startLocationUpdates
		// refuses to start while any listed permission is ungranted.
		this(context, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@SuppressLint("MissingPermission")
	public PbLocationClient(@NonNull Context context, String... permissions )
	{
		this.context = context;
		this.permissions = permissions;

		this.fusedLocationClient = LocationServices.getFusedLocationProviderClient( context );
	}

	public Location getLastKnownLocation()
	{
		// Only the cached result from this client's callback: null until the first result arrives,
		// and not cleared by stopLocationUpdates.
		return lastLocation;
	}

	public void setLocationListener( LocationListener locationListener )
	{
		this.locationListener = locationListener;
	}

	/**
	 * Utility method to start location updates at a number of pre-defined levels.
	 *
	 * @param level One of the LocationLevel.* settings.
	 * @return The list of permissions that have not been granted, if any.
	 * @see #startLocationUpdates(LocationRequest, LocationListener)
	 */
	public String[] startLocationUpdates(@NonNull LocationLevel level )
	{
		return startLocationUpdates(level, null);
	}

	/**
	 * A null listener replaces any listener set earlier through setLocationListener, because the
	 * final start call assigns it.
	 */
	public String[] startLocationUpdates(@NonNull LocationLevel level, LocationListener listener )
	{
		int priority;
		int interval;
		int fastestInterval;
		long maxWaitTime;

		PbRuntime.throwIllegalArgumentExceptionIfNull(level, "level");

		switch ( level )
		{
			// HighAccuracy asks for a fix every 5 s and accepts them as often as every 1 s, while
			// LowPower uses 60 s for both.
			case HighAccuracy:
				priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
				interval = 5  * 1000;
				fastestInterval = 1  * 1000;
				break;
			case LowPower:
				priority = LocationRequest.PRIORITY_LOW_POWER;
				interval = 60 * 1000;
				fastestInterval = 60 * 1000;
				break;
			default:
				throw new IllegalArgumentException("level must be one of LocationLevel.*");
		}

		// Results may be batched for at most the fastest interval: 1 s for HighAccuracy and 60 s
		// for LowPower.
		maxWaitTime = fastestInterval;

		LocationRequest locationRequest = LocationRequest.create()
				.setPriority( priority )
				.setInterval( interval )
				.setFastestInterval( fastestInterval )
				.setMaxWaitTime( maxWaitTime );

		return startLocationUpdates( locationRequest, listener );
	}

	/**
	 * Starts location updates with the provided {@link LocationRequest} and {@link LocationListener}.
	 * If the required location permissions have not been granted, then this will not start location updates.
	 *
	 * @param locationRequest The LocationRequest to use.
	 * @return The list of permissions that have not been granted, if any.
	 * @see LocationRequest
	 */
	@SuppressLint("MissingPermission")
	public String[] startLocationUpdates(@NonNull LocationRequest locationRequest, LocationListener listener )
	{
		if ( fusedLocationClient == null )
		{
			PbLog.w( logTag, "startLocationUpdates: Google Play Services is not available; ignoring");
			return null;
		}

		// A null or empty result is treated as all permissions granted.
		Set<String> permissionsResult = PbDangerousPermissionsManager.checkPermissions( context, permissions );
		if ( permissionsResult != null && permissionsResult.isEmpty() == false )
		{
			PbLog.w( logTag, "startLocationUpdates: resultSet.getUngrantedPermissions()=" + permissionsResult + "; ignoring");
			return permissionsResult.toArray(new String[permissionsResult.size()]);
		}
		else
		{
			// Removes the earlier request and clears the listener before the new request is
			// registered.
			stopLocationUpdates();

			this.locationRequest = locationRequest;

			fusedLocationClient.requestLocationUpdates( this.locationRequest, locationCallback, null );

			// Must come after stopLocationUpdates, which would otherwise null the new listener.
			this.locationListener = listener;
			return null;
		}
	}

	/**
	 * Stops location updates.
	 */
	public void stopLocationUpdates()
	{
		if ( fusedLocationClient == null )
		{
			return;
		}

		// Nothing is active, so the call returns here, and a listener set through
		// setLocationListener is left in place.
		if ( locationRequest == null )
		{
			return;
		}

		locationRequest = null;
		locationListener = null;

		fusedLocationClient.removeLocationUpdates( locationCallback );
	}
}
