/*
 * Holds nine doubles named for the X, Y and Z axes of a gyroscope, an accelerometer and a
 * magnetometer, with no validation or derived values. The nine-argument constructor and the copy
 * constructor both store through setDouble9. setDouble9 calls each individual setter, in
 * gyroscope, accelerometer, magnetometer order.
 */
package com.bralara.bluetooth.devices.motion;

import com.bralara.common.logging.PbLog;

public class OrientationTrackingCalibrated {
	private static final String TAG = PbLog.TAG("OrientationTrackingCalibrated");

	/**
	 * Each triple is stored exactly as given; this class does no unit conversion or scaling.
	 */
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
	 * All nine values start at 0.0.
	 */
	public OrientationTrackingCalibrated() {
		super();
	}

	/**
	 * Rejects null with IllegalArgumentException, then copies the nine primitive values, so the
	 * two instances change independently afterwards.
	 */
	public OrientationTrackingCalibrated(OrientationTrackingCalibrated calibrated) {
		super();

		if (calibrated == null)
			throw new IllegalArgumentException(TAG + ".OrientationTrackingCalibrated; parameter is null");

		setDouble9(calibrated.gyroscopeX, calibrated.gyroscopeY, calibrated.gyroscopeZ, calibrated.accelerometerX, calibrated.accelerometerY, calibrated.accelerometerZ, calibrated.magnetometerX,
				calibrated.magnetometerY, calibrated.magnetometerZ);
	}

	public OrientationTrackingCalibrated(double gyroscopeX, double gyroscopeY, double gyroscopeZ, double accelerometerX, double accelerometerY, double accelerometerZ, double magnetometerX,
			double magnetometerY, double magnetometerZ) {
		super();

		setDouble9(gyroscopeX, gyroscopeY, gyroscopeZ, accelerometerX, accelerometerY, accelerometerZ, magnetometerX, magnetometerY, magnetometerZ);
	}

	/**
	 * Parameters come in this order: the three gyroscope axes, then the three accelerometer axes,
	 * then the three magnetometer axes. All nine are double, so a swapped pair compiles and is
	 * silently stored in the wrong fields.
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
