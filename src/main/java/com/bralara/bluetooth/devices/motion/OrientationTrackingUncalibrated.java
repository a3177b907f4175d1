/*
 * Holds one uncalibrated sample as nine doubles: X, Y and Z for a gyroscope, an accelerometer and
 * a magnetometer. The copy constructor and the nine-value constructor both pass their values
 * through setDouble9, which writes each axis through its own setter. The only state is these nine
 * instance fields, and each getter returns its field unchanged.
 */
package com.bralara.bluetooth.devices.motion;

import com.bralara.common.logging.PbLog;

/**
 * POJO that holds uncalibrated orientation data (gyroscope, accelerometer,
 * magnetometer).
 */
public class OrientationTrackingUncalibrated {

	/**
	 * Prefixes the exception message so that it names this class and the failing method.
	 */
	private static final String logTag = PbLog.TAG("OrientationTrackingUncalibrated");

	private double gyroscopeX;
	private double gyroscopeY;
	private double gyroscopeZ;
	private double accelerometerX;
	private double accelerometerY;
	private double accelerometerZ;
	private double magnetometerX;
	private double magnetometerY;
	private double magnetometerZ;

	/**
	 * Every axis stays at 0.0 until setDouble9 or the individual setters are called.
	 */
	public OrientationTrackingUncalibrated() {
	}

	/**
	 * A null origin throws IllegalArgumentException before any field is read. The nine primitive
	 * values are copied, so later changes to origin leave this object unchanged.
	 */
	public OrientationTrackingUncalibrated(OrientationTrackingUncalibrated origin) {
		if (origin == null) {
			throw new IllegalArgumentException(logTag + ".OrientationTrackingUncalibrated; parameter is null");
		}
		setDouble9(origin.gyroscopeX,
				origin.gyroscopeY,
				origin.gyroscopeZ,
				origin.accelerometerX,
				origin.accelerometerY,
				origin.accelerometerZ,
				origin.magnetometerX,
				origin.magnetometerY,
				origin.magnetometerZ);
	}

	public OrientationTrackingUncalibrated(double gx, double gy, double gz, double ax, double ay, double az, double mx, double my, double mz) {
		setDouble9(gx, gy, gz, ax, ay, az, mx, my, mz);
	}

	/**
	 * The arguments must come in the order gyroscope X, Y, Z, then accelerometer, then
	 * magnetometer. Since every argument is a double, a swapped pair still compiles but mislabels
	 * the axes. Values are stored without any range check, so NaN or infinity is kept as given.
	 */
	public void setDouble9(double gx, double gy, double gz, double ax, double ay, double az, double mx, double my, double mz) {
		setGyroscopeX(gx);
		setGyroscopeY(gy);
		setGyroscopeZ(gz);
		setAccelerometerX(ax);
		setAccelerometerY(ay);
		setAccelerometerZ(az);
		setMagnetometerX(mx);
		setMagnetometerY(my);
		setMagnetometerZ(mz);
	}

	public double getGyroscopeX() {
		return gyroscopeX;
	}

	public void setGyroscopeX(double gyroscopeX) {
		this.gyroscopeX = gyroscopeX;
	}

	public double getGyroscopeY() {
		return gyroscopeY;
	}

	public void setGyroscopeY(double gyroscopeY) {
		this.gyroscopeY = gyroscopeY;
	}

	public double getGyroscopeZ() {
		return gyroscopeZ;
	}

	public void setGyroscopeZ(double gyroscopeZ) {
		this.gyroscopeZ = gyroscopeZ;
	}

	public double getAccelerometerX() {
		return accelerometerX;
	}

	public void setAccelerometerX(double accelerometerX) {
		this.accelerometerX = accelerometerX;
	}

	public double getAccelerometerY() {
		return accelerometerY;
	}

	public void setAccelerometerY(double accelerometerY) {
		this.accelerometerY = accelerometerY;
	}

	public double getAccelerometerZ() {
		return accelerometerZ;
	}

	public void setAccelerometerZ(double accelerometerZ) {
		this.accelerometerZ = accelerometerZ;
	}

	public double getMagnetometerX() {
		return magnetometerX;
	}

	public void setMagnetometerX(double magnetometerX) {
		this.magnetometerX = magnetometerX;
	}

	public double getMagnetometerY() {
		return magnetometerY;
	}

	public void setMagnetometerY(double magnetometerY) {
		this.magnetometerY = magnetometerY;
	}

	public double getMagnetometerZ() {
		return magnetometerZ;
	}

	public void setMagnetometerZ(double magnetometerZ) {
		this.magnetometerZ = magnetometerZ;
	}
}
