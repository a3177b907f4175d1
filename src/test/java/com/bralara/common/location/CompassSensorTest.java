/*
 * Feeds synthetic accelerometer and magnetometer readings and a simulated location to
 * CompassSensor, then checks both headings it reports through its ChangeEventListener. The sensors
 * are added to the shadow SensorManager before the compass is built and started. Magnetic north
 * comes from the two sensor events alone. True north is expected only after a location arrives,
 * and then it equals the magnetic heading plus the platform's declination for that place and the
 * current time.
 */
package com.bralara.common.location;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CompassSensorTest {

    @Test
    public void reportsMagneticAndTrueNorthFromSensorsAndLocation() {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted up front so the simulated location further down can reach the
        // started compass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magneticField = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magneticField);

        // NaN means not reported yet. assertEquals with delta 0 treats NaN as equal to NaN, so the
        // true-north check below passes only while nothing has been reported.
        final float[] reported = {Float.NaN, Float.NaN};
        CompassSensor compass = new CompassSensor(app);
        compass.setChangeEventListener(new CompassSensor.ChangeEventListener() {
            @Override
            public void onMagneticNorthChanged(float azimuth) {
                reported[0] = azimuth;
            }

            @Override
            public void onTrueNorthChanged(float bearing) {
                reported[1] = bearing;
            }
        });
        compass.start();

        // Lying flat, with the magnetic field along the device's x axis: its top points west.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.81f}).build());
        // For gravity (0, 0, 9.81) and field (20, 0, -40), the platform's
        // SensorManager.getRotationMatrix and getOrientation give an azimuth of -90 degrees. The
        // test expects that heading as 270, in the 0 to 360 range.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magneticField, new float[]{20, 0, -40}).build());
        assertEquals(270, reported[0], 0.01);
        // With no location there is no declination yet, so true north must still be unreported.
        assertEquals(Float.NaN, reported[1], 0);

        // A location adds its declination.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(47.6);
        location.setLongitude(-122.3);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        // The expected declination is computed from the same coordinates, at altitude 0 and the
        // current time, so the expectation follows the platform's field model instead of a fixed
        // number.
        float declination = new GeomagneticField(47.6f, -122.3f, 0, System.currentTimeMillis()).getDeclination();
        assertEquals(270 + declination, reported[1], 0.01);
    }
}
