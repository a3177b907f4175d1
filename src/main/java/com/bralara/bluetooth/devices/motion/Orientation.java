/*
 * Holds a mutable quaternion (i, j, k, w) that setXYZA scales to unit length, built from arrays, a
 * Quaternion, or an axis and angle. Static helpers multiply, conjugate, negate and compare
 * orientations, writing into a caller-supplied result. The multiplication variants copy both
 * operands into locals first, so the result may alias either one. Values stored through assign
 * (copy, conjugate, negate, transform) are not renormalized. Direction.rotate reads the components
 * through getI, getJ, getK and getW.
 */
package com.bralara.bluetooth.devices.motion;

import com.bralara.common.logging.PbLog;
import com.bralara.common.math.Quaternion;

/**
 * Mutatable class for storing 3D orientations as quaternion, normalized to unit magnitude.
 */

public class Orientation {
	private static final String TAG = PbLog.TAG("Orientation");

	private double i;
	private double j;
	private double k;
	private double w;

	/**
	 * All four components start at 0.0, so isZero returns true until a setter runs.
	 */
	public Orientation() {
		super();
	}

	public Orientation(Orientation orientation) {
		super();
		setOrientation(orientation);
	}

	public Orientation(double[] array) {
		super();
		setArray(array);
	}

	public Orientation(double x, double y, double z, double a) {
		super();
		setXYZA(x, y, z, a);
	}

	public Orientation(Direction direction, double angle) {
		super();
		setDirectionAngle(direction, angle);
	}

	public Orientation(Quaternion quaternion) {
		super();
		setQuaternion(quaternion);
	}

	public void setOrientation(Orientation orientation) {
		if (orientation == null)
			throw new IllegalArgumentException(TAG + ".setOrientation; parameter is null");

		assign(orientation.i, orientation.j, orientation.k, orientation.w);
	}

	public void setArray(double[] array) {
		if (array == null)
			throw new IllegalArgumentException(TAG + ".setArray; parameter is null");
		if (array.length < 4)
			throw new IllegalArgumentException(TAG + ".setArray; array.length < 4");

		setXYZA(array[0], array[1], array[2], array[3]);
	}

	/**
	 * Divides by the four-component length; (0, 0, 1, 1) is stored as (0, 0, 0.7071, 0.7071). A
	 * length under 0.00001 is stored unscaled with a logged warning.
	 */
	public void setXYZA(double x, double y, double z, double a) {
		double magnitude = Math.sqrt(x * x + y * y + z * z + a * a);
		if (magnitude >= 0.00001)
			assign(x / magnitude, y / magnitude, z / magnitude, a / magnitude);
		else {
			assign(x, y, z, a);
			PbLog.w(TAG, ".setXYZA; magnitude is zero");
		}
	}

	private void assign(double i, double j, double k, double w) {
		this.i = i;
		this.j = j;
		this.k = k;
		this.w = w;
	}

	/**
	 * Builds (sin(angle/2)·axis, cos(angle/2)); an angle of π/2 about (0, 0, 1) gives about (0, 0,
	 * 0.7071, 0.7071). When |sin(angle/2)| is under 0.00001, as for angles of 0 or 2π, the axis is
	 * dropped, giving (0, 0, 0, 1) or (0, 0, 0, -1). setXYZA renormalizes in both branches.
	 */
	public void setDirectionAngle(Direction direction, double angle) {
		if (direction == null)
			throw new IllegalArgumentException(TAG + ".setDirectionAngle; parameter is null");

		double halfAngle = angle / 2.0;
		double input_sin = Math.sin(halfAngle);
		double input_cos = Math.cos(halfAngle);
		if (Math.abs(input_sin) >= 0.00001)
			setXYZA(input_sin * direction.getU(), input_sin * direction.getV(), input_sin * direction.getW(), input_cos);
		else {
			setXYZA(0.0, 0.0, 0.0, input_cos);
			PbLog.w(TAG, ".setDirectionAngle; sin(angle / 2.0) is zero");
		}
	}

	public void setQuaternion(Quaternion quaternion) {
		if (quaternion == null)
			throw new IllegalArgumentException(TAG + ".setQuaternion; parameter is null");

		setXYZA(quaternion.x, quaternion.y, quaternion.z, quaternion.w);
	}

	public void setX(double x) {
		setXYZA(x, j, k, w);
	}

	public void setY(double y) {
		setXYZA(i, y, k, w);
	}

	public void setZ(double z) {
		setXYZA(i, j, z, w);
	}

	/**
	 * Replaces the w component with the given value and renormalizes all four; the value is not
	 * converted from an angle.
	 */
	public void setA(double radians) {
		setXYZA(i, j, k, radians);
	}

	public double getI() {
		return i;
	}

	public double getJ() {
		return j;
	}

	public double getK() {
		return k;
	}

	public double getW() {
		return w;
	}

	/**
	 * Recovers the rotation angle as 2·atan2(|(i, j, k)|, w), which lies in [0, 2π]; (0, 0,
	 * 0.7071, 0.7071) gives π/2.
	 */
	public double getAngle() {
		return (2.0 * Math.atan2(Math.sqrt(i * i + j * j + k * k), w));
	}

	/**
	 * Multiplies every component by factor and passes them to output with w first. When |factor|
	 * is under 0.00001, the components are written unscaled instead of zeroed.
	 */
	public static void scale(Orientation orient, double factor, Quaternion output) {
		if ((orient == null) || (output == null))
			throw new IllegalArgumentException(TAG + ".scale; parameter is null");

		if (Math.abs(factor) >= 0.00001) {
			output.setAll(orient.w * factor, orient.i * factor, orient.j * factor, orient.k * factor);
		} else {
			output.setAll(orient.w, orient.i, orient.j, orient.k);
		}
	}

	/**
	 * Computes the Hamilton product lhs·rhs and normalizes it; lhs (1, 0, 0, 0) and rhs (0, 1, 0,
	 * 0) give (0, 0, 1, 0). Swapping the operands flips the sign of that result.
	 */
	public static void multiplication(Orientation lhs, Orientation rhs, Orientation result) {
		if ((lhs == null) || (rhs == null) || (result == null))
			throw new IllegalArgumentException(TAG + ".multiplication; parameter is null");

		double i1 = lhs.i, j1 = lhs.j, k1 = lhs.k, w1 = lhs.w;
		double i2 = rhs.i, j2 = rhs.j, k2 = rhs.k, w2 = rhs.w;

		result.setXYZA(w2 * i1 + i2 * w1 - j2 * k1 + k2 * j1, w2 * j1 + i2 * k1 + j2 * w1 - k2 * i1, w2 * k1 - i2 * j1 + j2 * i1 + k2 * w1, w2 * w1 - i2 * i1 - j2 * j1 - k2 * k1);
	}

	/**
	 * Computes conj(lhs)·rhs by negating lhs's vector part in the locals, so no intermediate
	 * object is created.
	 */
	public static void multiplicationConjugateLhs(Orientation lhs, Orientation rhs, Orientation result) {
		if ((lhs == null) || (rhs == null) || (result == null))
			throw new IllegalArgumentException(TAG + ".multiplicationConjugateLhs; parameter is null");

		double i1 = -lhs.i, j1 = -lhs.j, k1 = -lhs.k, w1 = lhs.w;
		double i2 = rhs.i, j2 = rhs.j, k2 = rhs.k, w2 = rhs.w;

		result.setXYZA(w2 * i1 + i2 * w1 - j2 * k1 + k2 * j1, w2 * j1 + i2 * k1 + j2 * w1 - k2 * i1, w2 * k1 - i2 * j1 + j2 * i1 + k2 * w1, w2 * w1 - i2 * i1 - j2 * j1 - k2 * k1);
	}

	public static void multiplicationConjugateRhs(Orientation lhs, Orientation rhs, Orientation result) {
		if ((lhs == null) || (rhs == null) || (result == null))
			throw new IllegalArgumentException(TAG + ".multiplicationConjugateRhs; parameter is null");

		double i1 = lhs.i, j1 = lhs.j, k1 = lhs.k, w1 = lhs.w;
		double i2 = -rhs.i, j2 = -rhs.j, k2 = -rhs.k, w2 = rhs.w;

		result.setXYZA(w2 * i1 + i2 * w1 - j2 * k1 + k2 * j1, w2 * j1 + i2 * k1 + j2 * w1 - k2 * i1, w2 * k1 - i2 * j1 + j2 * i1 + k2 * w1, w2 * w1 - i2 * i1 - j2 * j1 - k2 * k1);
	}

	/**
	 * Computes target = transform·source·conj(transform) in two steps, using target as scratch.
	 * Target may be source, but it must not be transform, because the first step would overwrite
	 * transform before the second step reads it.
	 */
	public static void conjugationForward(Orientation transform, Orientation source, Orientation target) {
		multiplicationConjugateRhs(source, transform, target);
		multiplication(transform, target, target);
	}

	/**
	 * Computes the reverse mapping, target = conj(transform)·source·transform. It follows the same
	 * rule that target must not be transform.
	 */
	public static void conjugationBackward(Orientation transform, Orientation source, Orientation target) {
		multiplication(source, transform, target);
		multiplicationConjugateLhs(transform, target, target);
	}

	/**
	 * Remaps the components to (-j, k, -i, w) without renormalizing. The arguments are read before
	 * assign writes, so input and output may be the same object.
	 */
	public static void transform(Orientation input, Orientation output) {
		if ((input == null) || (output == null))
			throw new IllegalArgumentException(TAG + ".transform; parameter is null");

		output.assign(-input.j, input.k, -input.i, input.w);
	}

	public double getMagnitude() {
		return Math.sqrt(i * i + j * j + k * k + w * w);
	}

	public static void conjugate(Orientation input, Orientation output) {
		if ((input == null) || (output == null))
			throw new IllegalArgumentException(TAG + ".conjugate; parameter is null");

		output.assign(-input.i, -input.j, -input.k, input.w);
	}

	public static void negate(Orientation input, Orientation output) {
		if ((input == null) || (output == null))
			throw new IllegalArgumentException(TAG + ".negate; parameter is null");

		output.assign(-input.i, -input.j, -input.k, -input.w);
	}

	public boolean isZero() {
		return (getMagnitude() < 0.00001);
	}

	public boolean isOne() {
		return (Math.abs(1.0 - getMagnitude()) < 0.00001);
	}

	public boolean isNaN() {
		return (Double.isNaN(i) || Double.isNaN(j) || Double.isNaN(k) || Double.isNaN(w));
	}

	public boolean isInfinite() {
		return (Double.isInfinite(i) || Double.isInfinite(j) || Double.isInfinite(k) || Double.isInfinite(w));
	}

	public static double dot(Orientation quaternion1, Orientation quaternion2) {
		if ((quaternion1 == null) || (quaternion2 == null))
			throw new IllegalArgumentException(TAG + ".dot; parameter is null");

		return (quaternion1.i * quaternion2.i + quaternion1.j * quaternion2.j + quaternion1.k * quaternion2.k + quaternion1.w * quaternion2.w);
	}

	/**
	 * Takes Math.acos of the four-component dot product. For unit quaternions, q and -q give
	 * results π apart, and dot values outside [-1, 1] give NaN.
	 */
	public static double angle(Orientation transformed, Orientation reference) {
		return Math.acos(dot(transformed, reference));
	}

}
