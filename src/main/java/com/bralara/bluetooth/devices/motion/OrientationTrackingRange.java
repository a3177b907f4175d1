/*
 * Holds nine doubles named for the X, Y and Z axes of a gyroscope, an accelerometer and a
 * magnetometer; areAnyZero reports whether any of them is effectively zero. The constructors store
 * through setDouble9, which calls each setter in gyroscope, accelerometer, magnetometer order. No
 * setter validates its value.
 */
package com.bralara.bluetooth.devices.motion;

import com.bralara.common.logging.PbLog;

public class OrientationTrackingRange {
	private static final String TAG = PbLog.TAG("OrientationTrackingRange");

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
	 * Returns true when at least one of the nine values has an absolute value under 0.00001, and
	 * false only when all nine clear that threshold. A default instance returns true, as does
	 * gyroscope (2000, 2000, 0) with every other value nonzero. Negative values are judged by
	 * magnitude, and NaN never counts as zero because every comparison with NaN is false.
	 */
	public boolean areAnyZero() {
		boolean gx = Math.abs(gyroscopeX) < 0.00001, gy = Math.abs(gyroscopeY) < 0.00001, gz = Math.abs(gyroscopeZ) < 0.00001;
		boolean ax = Math.abs(accelerometerX) < 0.00001, ay = Math.abs(accelerometerY) < 0.00001, az = Math.abs(accelerometerZ) < 0.00001;
		boolean mx = Math.abs(magnetometerX) < 0.00001, my = Math.abs(magnetometerY) < 0.00001, mz = Math.abs(magnetometerZ) < 0.00001;
		return ((gx || gy || gz) || (ax || ay || az) || (mx || my || mz));
	}

	/**
	 * All nine values start at 0.0, so areAnyZero returns true until every value is set to a
	 * nonzero number.
	 */
	public OrientationTrackingRange() {
		super();
	}

	/**
	 * Rejects null with IllegalArgumentException, then copies the nine primitive values through
	 * setDouble9.
	 */
	public OrientationTrackingRange(OrientationTrackingRange range) {
		super();
		if (range == null)
			throw new IllegalArgumentException(TAG + ".OrientationTrackingRange; parameter is null");
		setDouble9(range.gyroscopeX, range.gyroscopeY, range.gyroscopeZ, range.accelerometerX, range.accelerometerY, range.accelerometerZ, range.magnetometerX, range.magnetometerY, range.magnetometerZ);
	}

	public OrientationTrackingRange(double gyroscopeX, double gyroscopeY, double gyroscopeZ, double accelerometerX, double accelerometerY, double accelerometerZ, double magnetometerX,
			double magnetometerY, double magnetometerZ) {
		super();
		setDouble9(gyroscopeX, gyroscopeY, gyroscopeZ, accelerometerX, accelerometerY, accelerometerZ, magnetometerX, magnetometerY, magnetometerZ);
	}

	/**
	 * Takes the same argument order as the nine-argument constructor. All nine are double, so
	 * swapped arguments compile and land in the wrong fields.
	 */
	public void setDouble9(double gyroscopeX, double gyroscopeY, double gyroscopeZ, double accelerometerX, double accelerometerY, double accelerometerZ, double magnetometerX, double magnetometerY,
			double magnetometerZ) {

		setGyroscopeX(gyroscopeX);
		setGyroscopeY(gyroscopeY);
		setGyroscopeZ(gyroscopeZ);

		setAccelerometerX(accelerometerX);
		setAccelerometerY(accelerometerY);
		setAccelerometerZ(accelerometerZ);

		setMagnetometerX(magnetometerX);
		setMagnetometerY(magnetometerY);
		setMagnetometerZ(magnetometerZ);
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
