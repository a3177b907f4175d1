/*
 * Holds per-axis values named for gyroscope zero rate, accelerometer one rate, and magnetometer
 * minimum and maximum, plus an int magnetometerMask: twelve doubles and one int in all. Both
 * non-default constructors store through setDouble12Int1, which calls every setter in field
 * declaration order. No setter checks its value or compares it with another field, so the class is
 * a plain value holder.
 */
package com.bralara.bluetooth.devices.motion;

import com.bralara.common.logging.PbLog;

public class OrientationTrackingCalibration {
	private static final String TAG = PbLog.TAG("OrientationTrackingCalibration");

	/**
	 * Three gyroscope values, one per axis, stored exactly as passed to the setters.
	 */
	private double gyroscopeZeroRateX;
	private double gyroscopeZeroRateY;
	private double gyroscopeZeroRateZ;

	/**
	 * Three accelerometer values, one per axis; this class does not apply them to any reading.
	 */
	private double accelerometerOneRateX;
	private double accelerometerOneRateY;
	private double accelerometerOneRateZ;

	/**
	 * Lower and upper magnetometer values per axis; nothing here enforces that each minimum is at
	 * most its matching maximum.
	 */
	private double magnetometerMinimumX;
	private double magnetometerMinimumY;
	private double magnetometerMinimumZ;

	private double magnetometerMaximumX;
	private double magnetometerMaximumY;
	private double magnetometerMaximumZ;

	/**
	 * Stored and returned unchanged; this class performs no bit operations on it.
	 */
	private int magnetometerMask;

	/**
	 * All twelve doubles start at 0.0 and the mask starts at 0.
	 */
	public OrientationTrackingCalibration() {
		super();
	}

	/**
	 * Rejects null with IllegalArgumentException, then copies all thirteen primitive fields, so
	 * later changes to either instance do not affect the other.
	 */
	public OrientationTrackingCalibration(OrientationTrackingCalibration calibration) {
		super();

		if (calibration == null)
			throw new IllegalArgumentException(TAG + ".OrientationTrackingCalibration; parameter is null");

		setDouble12Int1(calibration.gyroscopeZeroRateX, calibration.gyroscopeZeroRateY, calibration.gyroscopeZeroRateZ, calibration.accelerometerOneRateX, calibration.accelerometerOneRateY,
				calibration.accelerometerOneRateZ, calibration.magnetometerMinimumX, calibration.magnetometerMinimumY, calibration.magnetometerMinimumZ, calibration.magnetometerMaximumX,
				calibration.magnetometerMaximumY, calibration.magnetometerMaximumZ, calibration.magnetometerMask);
	}

	public OrientationTrackingCalibration(double gyroscopeZeroRateX, double gyroscopeZeroRateY, double gyroscopeZeroRateZ, double accelerometerOneRateX, double accelerometerOneRateY,
			double accelerometerOneRateZ, double magnetometerMinimumX, double magnetometerMinimumY, double magnetometerMinimumZ, double magnetometerMaximumX, double magnetometerMaximumY,
			double magnetometerMaximumZ, int magnetometerMask) {
		super();

		setDouble12Int1(gyroscopeZeroRateX, gyroscopeZeroRateY, gyroscopeZeroRateZ, accelerometerOneRateX, accelerometerOneRateY, accelerometerOneRateZ, magnetometerMinimumX, magnetometerMinimumY,
				magnetometerMinimumZ, magnetometerMaximumX, magnetometerMaximumY, magnetometerMaximumZ, magnetometerMask);
	}

	/**
	 * Arguments follow the field declarations: gyroscope X, Y, Z; accelerometer X, Y, Z;
	 * magnetometer minimum X, Y, Z; magnetometer maximum X, Y, Z; then the mask. The twelve
	 * doubles share one type, so a swapped pair compiles and is stored in the wrong fields.
	 */
	public void setDouble12Int1(double gyroscopeZeroRateX, double gyroscopeZeroRateY, double gyroscopeZeroRateZ, double accelerometerOneRateX, double accelerometerOneRateY, double accelerometerOneRateZ,
			double magnetometerMinimumX, double magnetometerMinimumY, double magnetometerMinimumZ, double magnetometerMaximumX, double magnetometerMaximumY, double magnetometerMaximumZ,
			int magnetometerMask) {

		setGyroscopeZeroRateX(gyroscopeZeroRateX);
		setGyroscopeZeroRateY(gyroscopeZeroRateY);
		setGyroscopeZeroRateZ(gyroscopeZeroRateZ);

		setAccelerometerOneRateX(accelerometerOneRateX);
		setAccelerometerOneRateY(accelerometerOneRateY);
		setAccelerometerOneRateZ(accelerometerOneRateZ);

		setMagnetometerMinimumX(magnetometerMinimumX);
		setMagnetometerMinimumY(magnetometerMinimumY);
		setMagnetometerMinimumZ(magnetometerMinimumZ);

		setMagnetometerMaximumX(magnetometerMaximumX);
		setMagnetometerMaximumY(magnetometerMaximumY);
		setMagnetometerMaximumZ(magnetometerMaximumZ);

		setMagnetometerMask(magnetometerMask);
	}

	public double getGyroscopeZeroRateX() {
		return gyroscopeZeroRateX;
	}

	public void setGyroscopeZeroRateX(double gyroscopeZeroRateX) {
		this.gyroscopeZeroRateX = gyroscopeZeroRateX;
	}

	public double getGyroscopeZeroRateY() {
		return gyroscopeZeroRateY;
	}

	public void setGyroscopeZeroRateY(double gyroscopeZeroRateY) {
		this.gyroscopeZeroRateY = gyroscopeZeroRateY;
	}

	public double getGyroscopeZeroRateZ() {
		return gyroscopeZeroRateZ;
	}

	public void setGyroscopeZeroRateZ(double gyroscopeZeroRateZ) {
		this.gyroscopeZeroRateZ = gyroscopeZeroRateZ;
	}

	public double getAccelerometerOneRateX() {
		return accelerometerOneRateX;
	}

	public void setAccelerometerOneRateX(double accelerometerOneRateX) {
		this.accelerometerOneRateX = accelerometerOneRateX;
	}

	public double getAccelerometerOneRateY() {
		return accelerometerOneRateY;
	}

	public void setAccelerometerOneRateY(double accelerometerOneRateY) {
		this.accelerometerOneRateY = accelerometerOneRateY;
	}

	public double getAccelerometerOneRateZ() {
		return accelerometerOneRateZ;
	}

	public void setAccelerometerOneRateZ(double accelerometerOneRateZ) {
		this.accelerometerOneRateZ = accelerometerOneRateZ;
	}

	public double getMagnetometerMinimumX() {
		return magnetometerMinimumX;
	}

	public void setMagnetometerMinimumX(double magnetometerMinimumX) {
		this.magnetometerMinimumX = magnetometerMinimumX;
	}

	public double getMagnetometerMinimumY() {
		return magnetometerMinimumY;
	}

	public void setMagnetometerMinimumY(double magnetometerMinimumY) {
		this.magnetometerMinimumY = magnetometerMinimumY;
	}

	public double getMagnetometerMinimumZ() {
		return magnetometerMinimumZ;
	}

	public void setMagnetometerMinimumZ(double magnetometerMinimumZ) {
		this.magnetometerMinimumZ = magnetometerMinimumZ;
	}

	public double getMagnetometerMaximumX() {
		return magnetometerMaximumX;
	}

	public void setMagnetometerMaximumX(double magnetometerMaximumX) {
		this.magnetometerMaximumX = magnetometerMaximumX;
	}

	public double getMagnetometerMaximumY() {
		return magnetometerMaximumY;
	}

	public void setMagnetometerMaximumY(double magnetometerMaximumY) {
		this.magnetometerMaximumY = magnetometerMaximumY;
	}

	public double getMagnetometerMaximumZ() {
		return magnetometerMaximumZ;
	}

	public void setMagnetometerMaximumZ(double magnetometerMaximumZ) {
		this.magnetometerMaximumZ = magnetometerMaximumZ;
	}

	public int getMagnetometerMask() {
		return magnetometerMask;
	}

	/**
	 * Accepts any int, including negative values, without masking or range checks.
	 */
	public void setMagnetometerMask(int magnetometerMask) {
		this.magnetometerMask = magnetometerMask;
	}

}
