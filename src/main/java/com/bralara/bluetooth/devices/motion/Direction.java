/*
 * Holds a mutable three-component vector and provides static vector operations that write into a
 * caller-supplied result object. Constructors and setters funnel into setXYZ, which scales to unit
 * length, or into the private assign, which stores components as given; setDirection and negate
 * use assign. Getters getU, getV and getW return x, y and z. The static helpers read their inputs
 * into locals before writing, so the result may be the same object as an input.
 */
package com.bralara.bluetooth.devices.motion;

import com.bralara.common.logging.PbLog;

/**
 * Mutatable class for storing 3D direction of the form X,Y,Z, normalized to unit magnitude.
 */

public class Direction {
	private static final String TAG = PbLog.TAG("Direction");

	private double x;
	private double y;
	private double z;

	/**
	 * All three components start at 0.0, so a new instance has zero length and isZero returns true
	 * until a setter runs.
	 */
	public Direction() {
		super();
	}

	public Direction(Direction direction) {
		super();
		setDirection(direction);
	}

	public Direction(double[] array) {
		super();
		setArray(array);
	}

	public Direction(double x, double y, double z) {
		super();
		setXYZ(x, y, z);
	}

	public void setDirection(Direction direction) {
		if (direction == null)
			throw new IllegalArgumentException(TAG + ".setDirection; parameter is null");

		assign(direction.x, direction.y, direction.z);
	}

	public void setArray(double[] array) {
		if (array == null)
			throw new IllegalArgumentException(TAG + ".setArray; parameter is null");
		if (array.length < 3)
			throw new IllegalArgumentException(TAG + ".setArray; array.length < 3");

		setXYZ(array[0], array[1], array[2]);
	}

	/**
	 * Divides each component by the Euclidean length; for example (3, 0, 4) has length 5 and is
	 * stored as (0.6, 0, 0.8). A length under 0.00001 is stored unscaled with a logged warning,
	 * which avoids dividing by zero.
	 */
	public void setXYZ(double x, double y, double z) {
		double magnitude = Math.sqrt(x * x + y * y + z * z);
		if (magnitude >= 0.00001)
			assign(x / magnitude, y / magnitude, z / magnitude);
		else {
			assign(x, y, z);
			PbLog.w(TAG, ".setXYZ; magnitude is zero");
		}
	}

	private void assign(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Replaces one component and then renormalizes the whole vector, so the stored x generally
	 * differs from value; setting x to 1 on (0, 1, 0) stores (0.7071, 0.7071, 0).
	 */
	public void setX(double value) {
		setXYZ(value, y, z);
	}

	public void setY(double value) {
		setXYZ(x, value, z);
	}

	public void setZ(double value) {
		setXYZ(x, y, value);
	}

	public double getU() {
		return x;
	}

	public double getV() {
		return y;
	}

	public double getW() {
		return z;
	}

	/**
	 * Writes the cross product a × b, normalized; (1, 0, 0) × (0, 1, 0) gives (0, 0, 1). Parallel
	 * inputs give a zero vector, which setXYZ keeps unscaled and logs.
	 */
	public static void cross(Direction a, Direction b, Direction result) {
		if ((a == null) || (b == null) || (result == null))
			throw new IllegalArgumentException(TAG + ".cross; parameter is null");

		double ax = a.x, ay = a.y, az = a.z;
		double bx = b.x, by = b.y, bz = b.z;

		result.setXYZ((ay * bz) - (az * by), //
				(az * bx) - (ax * bz), //
				(ax * by) - (ay * bx));
	}

	/**
	 * Applies the rotation matrix built from the quaternion (i, j, k, w) to the direction, then
	 * normalizes; the quaternion (0, 0, 0.7071, 0.7071) maps (1, 0, 0) to (0, 1, 0).
	 */
	public static void rotate(Orientation orient, Direction direction, Direction result) {
		if ((orient == null) || (direction == null) || (result == null))
			throw new IllegalArgumentException(TAG + ".rotate; parameter is null");

		double i = orient.getI(), j = orient.getJ(), k = orient.getK(), w = orient.getW();
		double x = direction.x, y = direction.y, z = direction.z;

		result.setXYZ((1.0 - 2.0 * j * j - 2.0 * k * k) * x + 2.0 * (i * j - k * w) * y + 2.0 * (i * k + j * w) * z, 2.0 * (i * j + k * w) * x + (1.0 - 2.0 * i * i - 2.0 * k * k) * y + 2.0
				* (j * k - i * w) * z, 2.0 * (i * k - j * w) * x + 2.0 * (j * k + i * w) * y + (1.0 - 2.0 * i * i - 2.0 * j * j) * z);
	}

	public double getMagnitude() {
		return Math.sqrt(x * x + y * y + z * z);
	}

	public static void negate(Direction input, Direction output) {
		if ((input == null) || (output == null))
			throw new IllegalArgumentException(TAG + ".negate; parameter is null");

		output.assign(-input.x, -input.y, -input.z);
	}

	/**
	 * Uses the same 0.00001 threshold as setXYZ, so a vector that setXYZ left unscaled reports
	 * true here.
	 */
	public boolean isZero() {
		return (getMagnitude() < 0.00001);
	}

	public boolean isOne() {
		return (Math.abs(1.0 - getMagnitude()) < 0.00001);
	}

	public boolean isNaN() {
		return (Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(z));
	}

	public boolean isInfinite() {
		return (Double.isInfinite(x) || Double.isInfinite(y) || Double.isInfinite(z));
	}

	public static double dot(Direction direction1, Direction direction2) {
		if ((direction1 == null) || (direction2 == null))
			throw new IllegalArgumentException(TAG + ".dot; parameter is null");

		return (direction1.x * direction2.x + direction1.y * direction2.y + direction1.z * direction2.z);
	}

	/**
	 * Returns the angle in radians, from 0 to π, between two unit directions; Math.acos returns
	 * NaN when the dot product falls outside [-1, 1].
	 */
	public static double angle(Direction projected, Direction reference) {
		return Math.acos(dot(projected, reference));
	}

}
