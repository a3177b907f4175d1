package com.bralara.bluetooth.devices.motion;

import com.bralara.common.logging.PbLog;

/**
 * POJO that holds raw orientation data (gyroscope, accelerometer,
 * magnetometer).
 */
public class OrientationTrackingRaw {
	/**
	 * Prefixes the IllegalArgumentException messages thrown by this class.
	 */
	private static final String logTag = PbLog.TAG("OrientationTrackingRaw");

	/**
	 * Every axis is written only from a short, so all nine fields hold whole numbers in
	 * -32768..32767, and a new default instance holds all zeros.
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
	 * True only when the gyroscope, accelerometer and magnetometer vector lengths are each below
	 * 1e-5. With whole-number axes, that means every axis is exactly 0.
	 */
	public boolean areAllZero() {
		double gLen = Math.sqrt(gyroscopeX * gyroscopeX + gyroscopeY * gyroscopeY + gyroscopeZ * gyroscopeZ);
		double aLen = Math.sqrt(accelerometerX * accelerometerX + accelerometerY * accelerometerY + accelerometerZ * accelerometerZ);
		double muLen = Math.sqrt(magnetometerX * magnetometerX + magnetometerY * magnetometerY + magnetometerZ * magnetometerZ);
		double epsilon = 0.00001;
		return gLen < epsilon && aLen < epsilon && muLen < epsilon;
	}

	public OrientationTrackingRaw() {
	}

	/**
	 * Copy constructor.
	 */
	public OrientationTrackingRaw(OrientationTrackingRaw origin) {
		// Null is rejected with IllegalArgumentException rather than a NullPointerException.
		if (origin == null) {
			throw new IllegalArgumentException(logTag + ".OrientationTrackingRaw; parameter is null");
		}

		gyroscopeX = origin.gyroscopeX;
		gyroscopeY = origin.gyroscopeY;
		gyroscopeZ = origin.gyroscopeZ;
		accelerometerX = origin.accelerometerX;
		accelerometerY = origin.accelerometerY;
		accelerometerZ = origin.accelerometerZ;
		magnetometerX = origin.magnetometerX;
		magnetometerY = origin.magnetometerY;
		magnetometerZ = origin.magnetometerZ;
	}

	public OrientationTrackingRaw(short gx, short gy, short gz, short ax, short ay, short az, short mx, short my, short mz) {
		this.setShort9(gx, gy, gz, ax, ay, az, mx, my, mz);
	}

	/**
	 * Throws IllegalArgumentException if the array is null or shorter than 18 bytes.
	 */
	public OrientationTrackingRaw(byte[] bytes) {
		this.setByteArray(bytes);
	}

	public OrientationTrackingRaw(short[] shorts) {
		this.setShortArray(shorts);
	}

	/**
	 * Sets 9 short values (gyro, accelerometer, magnetometer).
	 */
	public void setShort9(short gx, short gy, short gz, short ax, short ay, short az, short mx, short my, short mz) {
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

	/**
	 * Sets 9 short values (gyro, accelerometer, magnetometer) from 18
	 * bytes in a specific order. The order is little-endian (least significant
	 * byte first) within each short value.
	 */
	public void setByteArray(byte[] array) {
		// Pair i uses bytes 2i (low) and 2i+1 (high), in the order gyro X,Y,Z, accel X,Y,Z, mag
		// X,Y,Z. Bytes 16 and 17 become magnetometer Z, and bytes past index 17 are ignored.
		if (array == null) {
			throw new IllegalArgumentException(logTag + ".setByteArray; parameter is null");
		}
		if (array.length < 18) {
			throw new IllegalArgumentException(logTag + ".setByteArray; array.length < 18");
		}

		setShort9(
				bytesToShort(array[0], array[1]),
				bytesToShort(array[2], array[3]),
				bytesToShort(array[4], array[5]),
				bytesToShort(array[6], array[7]),
				bytesToShort(array[8], array[9]),
				bytesToShort(array[10], array[11]),
				bytesToShort(array[12], array[13]),
				bytesToShort(array[14], array[15]),
				bytesToShort(array[16], array[17]));
	}

	/**
	 * Sets 9 short values (gyro, accelerometer, magnetometer) in a
	 * specific order.
	 */
	public void setShortArray(short[] array) {
		// Elements past index 8 are ignored. The first nine map to gyro X,Y,Z, accel X,Y,Z, mag
		// X,Y,Z.
		if (array == null) {
			throw new IllegalArgumentException(logTag + ".setShortArray; parameter is null");
		}
		if (array.length < 9) {
			throw new IllegalArgumentException(logTag + ".setShortArray; array.length < 9");
		}

		setShort9(
				array[0],
				array[1],
				array[2],
				array[3],
				array[4],
				array[5],
				array[6],
				array[7],
				array[8]);
	}

	/**
	 * Returns the short value from the gyroscope X axis.
	 */
	public double getGyroscopeX() {
		// Returned as a double, but only ever holds a short value.
		return gyroscopeX;
	}

	/**
	 * Sets the short value for the gyroscope X axis.
	 */
	public void setGyroscopeX(short gyroscopeX) {
		this.gyroscopeX = gyroscopeX;
	}

	/**
	 * Returns the short value from the gyroscope Y axis.
	 */
	public double getGyroscopeY() {
		return gyroscopeY;
	}

	/**
	 * Sets the short value for the gyroscope Y axis.
	 */
	public void setGyroscopeY(short gyroscopeY) {
		this.gyroscopeY = gyroscopeY;
	}

	/**
	 * Returns the short value from the gyroscope Z axis.
	 */
	public double getGyroscopeZ() {
		return gyroscopeZ;
	}

	/**
	 * Sets the short value for the gyroscope Z axis.
	 */
	public void setGyroscopeZ(short gyroscopeZ) {
		this.gyroscopeZ = gyroscopeZ;
	}

	/**
	 * Returns the short value from the accelerometer X axis.
	 */
	public double getAccelerometerX() {
		return accelerometerX;
	}

	/**
	 * Sets the short value for the accelerometer X axis.
	 */
	public void setAccelerometerX(short accelerometerX) {
		this.accelerometerX = accelerometerX;
	}

	/**
	 * Returns the short value from the accelerometer Y axis.
	 */
	public double getAccelerometerY() {
		return accelerometerY;
	}

	/**
	 * Sets the short value for the accelerometer Y axis.
	 */
	public void setAccelerometerY(short accelerometerY) {
		this.accelerometerY = accelerometerY;
	}

	/**
	 * Returns the short value from the accelerometer Z axis.
	 */
	public double getAccelerometerZ() {
		return accelerometerZ;
	}

	/**
	 * Sets the short value for the accelerometer Z axis.
	 */
	public void setAccelerometerZ(short accelerometerZ) {
		this.accelerometerZ = accelerometerZ;
	}

	/**
	 * Returns the short value from the magnetometer X axis.
	 */
	public double getMagnetometerX() {
		return magnetometerX;
	}

	/**
	 * Sets the short value for the magnetometer X axis.
	 */
	public void setMagnetometerX(short magnetometerX) {
		this.magnetometerX = magnetometerX;
	}

	/**
	 * Returns the short value from the magnetometer Y axis.
	 */
	public double getMagnetometerY() {
		return magnetometerY;
	}

	/**
	 * Sets the short value for the magnetometer Y axis.
	 */
	public void setMagnetometerY(short magnetometerY) {
		this.magnetometerY = magnetometerY;
	}

	/**
	 * Returns the short value from the magnetometer Z axis.
	 */
	public double getMagnetometerZ() {
		return magnetometerZ;
	}

	/**
	 * Sets the short value for the magnetometer Z axis.
	 */
	public void setMagnetometerZ(short magnetometerZ) {
		this.magnetometerZ = magnetometerZ;
	}

	/**
	 * Little-endian two's-complement decode. For example, 0x34, 0x12 gives 0x1234 = 4660, and
	 * 0xFE, 0xFF gives -2.
	 */
	private static short bytesToShort(byte firstByte, byte secondByte) {
		short value;
		// msb of the second (high) byte is the sign bit
		boolean isUnsigned = (0 == (secondByte & (short) 0x80));
		int unshiftedByte0 = firstByte & 0xFF;
		int unshiftedByte1 = secondByte & 0xFF;
		// Masking each byte with 0xFF stops sign extension of negative bytes from spilling into
		// the other byte.
		int unsignedValue = (unshiftedByte1 << 8 & 0xFF00) | unshiftedByte0;
		if (isUnsigned) {
			value = (short) ((unsignedValue) & 0x7FFF);
		} else {
			// Combine two complement bits with sign bit.
			value = (short) (-1 - (~(unsignedValue) & 0x7FFF));
		}
		return value;
	}

}
