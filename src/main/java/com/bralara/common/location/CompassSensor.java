/*
 * Turns accelerometer and magnetometer readings into a compass azimuth relative to magnetic north,
 * and adds the local magnetic declination to give a true-north bearing once a location is known.
 * Sensor events pass through onSensorChanged, which smooths the two raw vectors and derives the
 * azimuth. Each time it reports a magnetic change, it also calls updateTrueNorth, and location
 * fixes call updateTrueNorth too. Both values are stored on every computation, but the
 * ChangeEventListener hears about them only after a minimum interval and a minimum change in
 * degrees. When the permissions checker reports fine location as missing, location updates are
 * skipped and the magnetic sensors run alone.
 */
package com.bralara.common.location;

import android.Manifest;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.bralara.common.R;
import com.bralara.common.app.PbPermissionsChecker;
import com.bralara.common.logging.PbLog;
import com.bralara.common.math.PbLowPassFilter;
import com.bralara.common.os.PbPlatformUtils;
import com.bralara.common.util.PbStringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates access to the magnetic field compass, plus location-based True North correction.
 */
public class CompassSensor implements SensorEventListener, LocationListener, PbPermissionsChecker.PbPermissionsHandler
{
	/**
	 * Receives bearings in degrees, and either callback may be skipped by the interval and
	 * minimum-change throttling.
	 */
	public static interface ChangeEventListener
	{
		public void onMagneticNorthChanged(float azimuth);

		public void onTrueNorthChanged(float bearing);
	}

	private final Context				context;
	private PbPermissionsChecker		permissionsChecker;
	private final PbLowPassFilter		lowPassFilter	= new PbLowPassFilter();
	private final SensorManager			sensorManager;
	private final Sensor				accelerometer;
	private final LocationManager		locationManager;
	private final Sensor				magneticField;
	/**
	 * Smallest change in degrees between the last reported value and a new one for a callback to
	 * fire; defaults to 0.5.
	 */
	private final double				minChangeDegrees;
	/**
	 * Smallest gap in milliseconds between two callbacks of the same kind; defaults to 50.
	 */
	private final double				minUpdateIntervalMs;

	/**
	 * Smoothed gravity and magnetic vectors, null until the first event of each type; no azimuth
	 * is computed until both are set.
	 */
	private float[]						gravity;
	private float[]						geomagnetic;
	/**
	 * Output buffers for the SensorManager calls, reused on every event instead of allocated per
	 * event.
	 */
	private final float[]				rotationMatrix	= new float[9];
	private final float[]				inclinationMatrix	= new float[9];
	private final float[]				orientation		= new float[3];

	private ChangeEventListener			changeEventListener;

	/**
	 * NaN means not yet computed, and the getters return NaN until then; trueNorthBearing goes
	 * back to NaN whenever no location is known.
	 */
	private float						magneticNorthAzimuth	= Float.NaN;
	private float						trueNorthBearing	= Float.NaN;

	/**
	 * Last values actually passed to the listener, used by the minimum-change check; NaN lets the
	 * first value through.
	 */
	private float						lastMagneticNorth	= Float.NaN;
	private float						lastTrueNorth		= Float.NaN;

	/**
	 * -1 lets the first interval check pass, because any current time is far above -1 plus the
	 * interval.
	 */
	private long						lastMagneticNorthTime	= -1;
	private long						lastTrueNorthTime	= -1;

	private Location					lastLocation;

	/**
	 * Set when start finds fine location missing, and while set, start skips location updates so
	 * the request is not repeated; only onRequestPermissionsGranted and stop() clear it.
	 */
	private boolean						permissionsRequested;
	/**
	 * Kept through onPause and instance-state saving, so the owner can check getWasStarted and
	 * call start again; onResume itself restarts nothing.
	 */
	private boolean						wasStarted;

	private static final String			locationPermissions[]	= {
			Manifest.permission.ACCESS_FINE_LOCATION };

	public CompassSensor(Context context)
	{
		this(context, null);
	}

	public CompassSensor(Context context, PbPermissionsChecker permissionsChecker)
	{
		this(context, permissionsChecker, 0.5, 50);
	}

	public CompassSensor(Context context, PbPermissionsChecker permissionsChecker, double minChangeDegrees,
		int minUpdateIntervalMs)
	{
		// Both system services and the permission texts come from the context, so a null context
		// is rejected before any of them are used.
		if (context == null)
		{
			throw new java.lang.IllegalArgumentException("context must not be null");
		}
		this.context = context;
		setPermissionsChecker(permissionsChecker);
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		this.minChangeDegrees = minChangeDegrees;
		this.minUpdateIntervalMs = minUpdateIntervalMs;
	}

	public void setPermissionsChecker(PbPermissionsChecker permissionsChecker)
	{
		this.permissionsChecker = permissionsChecker;
	}

	public void onSaveInstanceState(Bundle outState)
	{
		// These keys must match the ones read in onRestoreInstanceState.
		outState.putBoolean("mArePermissionsRequested", permissionsRequested);
		outState.putBoolean("mWasStarted", wasStarted);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		permissionsRequested = savedInstanceState.getBoolean("mArePermissionsRequested");
		wasStarted = savedInstanceState.getBoolean("mWasStarted");
	}

	public void onPause()
	{
		stop(false);
	}

	public void onResume()
	{
	}

	public boolean getWasStarted()
	{
		return wasStarted;
	}

	@Override
	public String[] getRequiredPermissions()
	{
		return locationPermissions;
	}

	@Override
	public void onAllPermissionsGranted()
	{
		start();
	}

	@Override
	public String getPermissionRequiredToText(int requestCode, String permission)
	{
		// Only fine location has a rationale text; any other permission yields null.
		String text = null;
		switch (permission)
		{
			case Manifest.permission.ACCESS_FINE_LOCATION:
				text = context.getString(R.string.location_permission_rationale);
				break;
		}
		return text;
	}

	@Override
	public void onRequestPermissionsDenied(int permissionsRequestCode, String[] deniedPermissions)
	{
		// permissionsRequested stays true here, so later start calls keep skipping location until
		// stop() resets it, while magnetic north keeps working.
		String text = context.getString(R.string.location_permission_rationale);
		text = text + "\n" + context.getString(R.string.the_application_will_not_be_using_true_magnetic_north);
		PbPlatformUtils.toastLong(context, text);
	}

	@Override
	public void onRequestPermissionsGranted(int permissionsRequestCode, String[] grantedPermissions)
	{
		permissionsRequested = false;
		onAllPermissionsGranted();
	}

	public void start()
	{
		// Removes any earlier registrations first, so repeated start calls do not register twice;
		// false keeps the permission flag.
		stop(false);
		wasStarted = true;

		/*
		 * Magnetic North.
		 */
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_UI);

		/*
		 * True North.
		 */
		if (permissionsChecker != null)
		{
			// A permission request is already pending from an earlier call, so only the magnetic
			// sensors run.
			if (permissionsRequested)
			{
				return;
			}
			ArrayList<String> neededPermissions = permissionsChecker.checkPermissions(getRequiredPermissions());
			if (neededPermissions.size() > 0)
			{
				permissionsRequested = true;

				PbLog.w("CompassSensor", "start: Required permissions "
						+ PbStringUtils.toString(getRequiredPermissions()) + " not granted");
				return;
			}
		}
		// getProviders(true) lists only enabled providers, and each enabled GPS, passive or
		// network provider gets its own update request with this object as listener.
		List<String> providers = locationManager.getProviders(true);
		for (String provider : providers)
		{
			if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.PASSIVE_PROVIDER.equals(provider)
				|| LocationManager.NETWORK_PROVIDER.equals(provider))
			{
				// Seeds the first cached fix found so true north can be computed before a fresh
				// fix arrives; later providers do not overwrite it.
				if (lastLocation == null)
				{
					lastLocation = locationManager.getLastKnownLocation(provider);
				}
				// A minTime of 0 means updates are limited only by the 100 m distance.
				int minTime = 0;
				/* Minimum change in distance in meters */
				float minDistance = 100;
				locationManager.requestLocationUpdates(provider, minTime, minDistance, this);
			}
		}
	}

	public void stop()
	{
		stop(true);
	}

	/**
	 * false (from onPause and start) keeps wasStarted and permissionsRequested for a later
	 * restart; true forgets both.
	 */
	public void stop(boolean unsetStarted)
	{
		if (unsetStarted)
		{
			wasStarted = false;
			permissionsRequested = false;
		}
		sensorManager.unregisterListener(this, accelerometer);
		sensorManager.unregisterListener(this, magneticField);

		/*
		 * True North.
		 */
		locationManager.removeUpdates(this);
	}

	public double getMagneticNorthAzimuth()
	{
		return magneticNorthAzimuth;
	}

	public double getTrueNorthBearing()
	{
		return trueNorthBearing;
	}

	public ChangeEventListener getChangeEventListener()
	{
		return changeEventListener;
	}

	public void setChangeEventListener(ChangeEventListener changeEventListener)
	{
		this.changeEventListener = changeEventListener;
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Each event updates only its own vector, and the first event of a type is copied so the
		// stored vector does not share the event's array.
		switch (event.sensor.getType())
		{
			case Sensor.TYPE_MAGNETIC_FIELD:
				if (geomagnetic == null)
				{
					geomagnetic = event.values.clone();
				} else
				{
					// The stored array is never reassigned here, so smoothing relies on the filter
					// writing into it.
					lowPassFilter.update(event.values, geomagnetic);
				}
				break;
			case Sensor.TYPE_ACCELEROMETER:
				if (gravity == null)
				{
					gravity = event.values.clone();
				} else
				{
					lowPassFilter.update(event.values, gravity);
				}
				break;
		}
		if (gravity == null || geomagnetic == null)
		{
			return;
		}

		// getRotationMatrix returns false when no valid matrix can be built, for example in free
		// fall, and the event then changes nothing.
		boolean success = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagnetic);
		if (success == false)
		{
			return;
		}

		/*
		 * Compute the orientation of the device. Values returned are in radians, with orientation[0] given in terms of
		 * "magnetic north azimuth", in the range of (-PI, PI) in radians.
		 * 
		 * Here we just want to know to what extent the device is "rotated clockwise off of magnetic north" as seen by
		 * an observer standing on the ground behind the device, facing away from the observer, and looking up to the
		 * sky as viewed over the top of the device.
		 */
		SensorManager.getOrientation(rotationMatrix, orientation);

		/*
		 * Azimuth in range (-PI, PI), so convert the orientation into degrees bound in the range (0, 360).
		 */
		magneticNorthAzimuth = (float)(Math.toDegrees(orientation[0]) + 360) % 360;
		// The azimuth above is stored before throttling, so getMagneticNorthAzimuth() is current
		// even when no callback fires. Example: orientation[0] = -PI/2 gives (-90 + 360) % 360 =
		// 270, and PI/2 gives 90.
		long now = System.currentTimeMillis();
		// With the 50 ms default, after a callback at t=1000 every event before t=1050 returns
		// here, although the azimuth above is already stored.
		if (now < lastMagneticNorthTime + minUpdateIntervalMs)
		{
			return;
		}
		// Example with 0.5: last reported 120.0, then 120.3 is skipped and 120.6 is reported.
		if (!Float.isNaN(lastMagneticNorth) && Math.abs(lastMagneticNorth - magneticNorthAzimuth) < minChangeDegrees)
		{
			return;
		}
		lastMagneticNorth = magneticNorthAzimuth;
		if (changeEventListener != null)
		{
			changeEventListener.onMagneticNorthChanged(magneticNorthAzimuth);
		}
		// Set only after a value passes both checks, so the interval counts from the last
		// callback, not the last event.
		lastMagneticNorthTime = now;

		/*
		 * Update True North delta on magnetic azimuth change.
		 */
		updateTrueNorth();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	public void onLocationChanged(Location location)
	{
		// Replaces the stored fix and recomputes true north with the current azimuth, under the
		// same throttling.
		lastLocation = location;
		updateTrueNorth();
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	/**
	 * GeomagneticField gives the declination for the fix's latitude, longitude, altitude and the
	 * current time, and that declination is added to the azimuth. Example: azimuth 90 with
	 * declination -4.5 gives 85.5. The computation reads fields into locals so both inputs come
	 * from one moment.
	 */
	private void updateTrueNorth()
	{
		float newTrueNorth;
		float magneticNorthAzimuth = this.magneticNorthAzimuth;
		Location location = this.lastLocation;

		if (Float.isNaN(magneticNorthAzimuth) || location == null)
		{
			newTrueNorth = Float.NaN;
		} else
		{
			if (location == null)
			{
				throw new IllegalArgumentException("location must not be null");
			}
			GeomagneticField field = new GeomagneticField((float)location.getLatitude(),
				(float)location.getLongitude(), (float)location.getAltitude(), System.currentTimeMillis());
			newTrueNorth = magneticNorthAzimuth + field.getDeclination();
		}
		// Stored before throttling so getTrueNorthBearing stays current, and a NaN result returns
		// without a callback.
		trueNorthBearing = newTrueNorth;
		if (Float.isNaN(trueNorthBearing))
		{
			return;
		}
		long now = System.currentTimeMillis();
		// Uses the same interval and minimum-change throttling as magnetic north, with its own
		// timestamp and last value.
		if (now < lastTrueNorthTime + minUpdateIntervalMs)
		{
			return;
		}
		if (!Float.isNaN(lastTrueNorth) && Math.abs(lastTrueNorth - trueNorthBearing) < minChangeDegrees)
		{
			return;
		}
		lastTrueNorth = trueNorthBearing;
		if (changeEventListener != null)
		{
			changeEventListener.onTrueNorthChanged(trueNorthBearing);
		}
		lastTrueNorthTime = now;
	}
}
