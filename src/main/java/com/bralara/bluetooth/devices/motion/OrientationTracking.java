/*
 * Fuses gyroscope, accelerometer and magnetometer samples into an orientation quaternion. Each
 * non-zero sample passed to setRaw is scaled to -1..1 and drives a state machine. After Restart,
 * the first 20 samples only settle. The next 500 are averaged into gyroscope and accelerometer
 * offsets, unless an applied calibration lets tracking start at once. Tracked samples refine the
 * magnetometer extremes and correct the readings, then run one predict step and two corrections of
 * a seven-entry extended Kalman filter, built from flat row-major matrix helpers that each report
 * whether their result is finite. Restart must run before setRaw (both constructors call it), and
 * the getters read the fields that the last setRaw left.
 */
package com.bralara.bluetooth.devices.motion;

import com.bralara.common.logging.PbLog;

import java.util.Arrays;

/**
 * All matrices are flat row-major double arrays allocated once per instance and overwritten on
 * every tracked step, so no call allocates matrices.
 */
public class OrientationTracking
{
	private static final String logTag = PbLog.TAG("OrientationTracking");

	// checks that the input has values and that every value is finite
	private static boolean isFinite(final double[] input)
	{
		// Starts false for an empty array, so an empty buffer counts as failure; the warning for
		// that case is logged after the loop. The whole array is checked, not only the region a
		// caller wrote, so every helper below validates its complete output buffer.
		boolean result = input.length > 0;

		for (int index = 0; index < input.length; index++) {
			final double u = input[index];
			if (Double.isNaN(u) || Double.isInfinite(u)) {
				PbLog.w(logTag, ".isFinite; input is not finite");
				result = false;
				// Stops at the first NaN or infinite entry, so one warning is logged per call
				// however many entries are bad.
				break;
			}
		}

		if (input.length <= 0) {
			PbLog.w(logTag, ".isFinite; input.count <= 0");
		}

		return result;
	}

	// copy matrix (isfinite)
	private static boolean copyMatrix(final double[] input, final int inputU, final int inputV,
			final double[] output)
	{
		// Entry (u, v) sits at v + u * inputV; output needs at least inputU * inputV entries, and
		// any entries past that still take part in the finiteness check.
		for (int u = 0; u < inputU; u++)
			for (int v = 0; v < inputV; v++)
				output[v + (u * inputV)] = input[v + (u * inputV)];

		return isFinite(output);
	}

	// add matrix input (isfinite)
	private static boolean addMatrix(final double[] input1, final double[] input2, final int inputU, final int inputV, final double[] output)
	{
		// Each output entry depends only on the input entries at the same index, so output may be
		// the same array as input1, as the covariance prediction and solveSystem both use it.
		for (int u = 0; u < inputU; u++)
			for (int v = 0; v < inputV; v++)
				output[v + (u * inputV)] = input1[v + (u * inputV)] + input2[v + (u * inputV)];

		return isFinite(output);
	}

	// multiply matrix (isfinite)
	private static boolean multiplyMatrix(final double[] input1, final int input1U, final int input1V,
			final double[] input2, final int input2V, final double[] output)
	{
		// Computes an input1U by input2V product, reading input2 with row stride input2V over
		// input1V rows. Each output entry is cleared before it accumulates, so output must not be
		// either input. Example: a 7x3 gain times a 3x7 Jacobian gives the 7x7 matrix used in
		// updateCovariance.
		for (int u = 0; u < input1U; u++)
			for (int v = 0; v < input2V; v++) {
				output[v + (u * input2V)] = 0.0;
				for (int index = 0; index < input1V; index++)
					output[v + (u * input2V)] += input1[index + (u * input1V)] * input2[v + (index * input2V)];
			}

		return isFinite(output);
	}

	// multiply a 7x7 matrix with the transpose of a matrix of 7 columns (isfinite)
	private static boolean multiplyTransposed(final double[] input1, final int input1U, final int input1V,
			final double[] input2, final int input2U, final int input2V, final double[] output)
	{
		// Result entry (u, v) is the dot product of row u of input1 and row v of input2, both 7
		// wide, stored at v + u * input2U; the loop bounds use the fixed 7 and input2U. A 3-row
		// Jacobian gives a 7x3 result, the 7x7 transition matrix a 7x7 result. Output must differ
		// from both inputs.
		for (int u = 0; u < 7; u++)
			for (int v = 0; v < input2U; v++) {
				output[v + (u * input2U)] = 0.0;
				for (int index = 0; index < 7; index++)
					output[v + (u * input2U)] += input1[index + (u * 7)] * input2[index + (v * 7)];
			}

		return isFinite(output);
	}

	// compute the kalman gain, inverts the innovation covariance by LU decomposition (isfinite)
	private static boolean solveSystem(final double[] systemA, final double[] systemExpressions,
			final double[] measurementNoiseCovariance, final double[] kalmanGain, final double[] workA,
			final double[] workB, final int[] pivotIndice, final double[] workC, final double[] workD,
			final double[] outputJ, final double epsilon)
	{
		// kalmanGain = systemA * systemExpressions' * (systemExpressions * systemA * systemExpressions' + measurementNoiseCovariance)^-1
		boolean success;
		int u;
		int v;

		// Buffer roles: workC gets the 7x3 product, workD the 3x3 innovation covariance, workA its
		// LU factors, workB a right-hand-side vector kept in entries 0, 3 and 6, and outputJ the
		// inverse. Each is cleared first, so values left by the previous correction cannot reach
		// the whole-array finiteness checks.
		Arrays.fill(workC, 0.0);
		Arrays.fill(workD, 0.0);
		Arrays.fill(outputJ, 0.0);

		// C = systemA * systemExpressions'
		success = multiplyTransposed(systemA, 7, 7, systemExpressions, 3, 7, workC);
		// S = systemExpressions * C + measurementNoiseCovariance
		if (success)
			success = multiplyMatrix(systemExpressions, 3, 7, workC, 3, workD);
		// addMatrix writes back into workD. Here measurementNoiseCovariance is the 3x3
		// accelerometer or magnetometer noise that the caller passes.
		if (success)
			success = addMatrix(workD, measurementNoiseCovariance, 3, 3, workD);
		if (!success)
			return false;

		Arrays.fill(workA, 0.0);
		Arrays.fill(workB, 0.0);
		Arrays.fill(pivotIndice, 0);

		// LU decomposition
		success = copyMatrix(workD, 3, 3, workA);
		// Rows are never moved. pivotIndice is a row permutation starting at 0, 1, 2, and every
		// access goes through it, so workA[pivotIndice[r] * 3 + c] is entry (r, c) of the permuted
		// matrix.
		if (success) {
			for (u = 0; u < pivotIndice.length; u++)
				pivotIndice[u] = u;
			for (u = 0; u < 3; u++) {
				// partial pivot
				{
					int pivotIndex = u;
					double maxU = 0.0;

					// Partial pivoting picks, among the rows not yet used, the one whose entry in
					// column u has the largest magnitude. Example: if column 0 holds 1, 3 and 2,
					// row 1 wins and pivotIndice becomes 1, 0, 2.
					for (v = u; v < 3; v++) {
						final double positiveU = (workA[(pivotIndice[v] * 3) + u] > 0.0 ? workA[(pivotIndice[v] * 3) + u] : -workA[(pivotIndice[v] * 3) + u]);
						if (positiveU > maxU) {
							maxU = positiveU;
							pivotIndex = v;
						}
					}
					if (u != pivotIndex) {
						final int tempIndex = pivotIndice[u];
						pivotIndice[u] = pivotIndice[pivotIndex];
						pivotIndice[pivotIndex] = tempIndex;
					}

					// A pivot below epsilon ends the factorization, and the later columns keep
					// their unreduced values.
					if (Math.abs(workA[(pivotIndice[u] * 3) + u]) < epsilon)
						break; // Note: singular!
				}

				// continue
				for (v = u + 1; v < 3; v++) {
					// The multiplier replaces the entry below the pivot, so workA ends up holding
					// L below the diagonal, with an implied unit diagonal, and U on and above it.
					if (Math.abs(workA[(pivotIndice[u] * 3) + u]) >= epsilon)
						workA[(pivotIndice[v] * 3) + u] = workA[(pivotIndice[v] * 3) + u] / workA[(pivotIndice[u] * 3) + u];
					for (int za = u + 1; za < 3; za++)
						workA[(pivotIndice[v] * 3) + za] = workA[(pivotIndice[v] * 3) + za] -
								((workA[(pivotIndice[v] * 3) + u]) *
										(workA[(pivotIndice[u] * 3) + za]));
				}
			}
			// Covers all nine entries, so a factorization that produced NaN or infinity fails
			// here.
			success = isFinite(workA);
		}

		// J = S^-1, one column at a time
		if (success) {
			// Each pass solves S x = e_za for one unit vector and stores x as column za of
			// outputJ, in entries za, 3 + za and 6 + za. Three passes build the full inverse.
			for (int za = 0; za < 3; za++) {
				boolean resultB = success;

				if (resultB) {
					for (u = 0; u < 3; u++)
						for (v = 0; v < 3; v++)
							workB[v + (u * 3)] = 0.0;
					resultB = isFinite(workB);
				}
				// The unit vector is placed unpermuted; forward substitution reads it through
				// pivotIndice, which applies the row exchanges.
				workB[za * 3] = 1.0;

				if (resultB) {
					// forward substitution
					for (u = 0; u < 3; u++) {
						// Applies the inverse of the unit lower factor in pivot order.
						for (v = u + 1; v < 3; v++)
							workB[pivotIndice[v] * 3] = workB[pivotIndice[v] * 3] -
									((workA[(pivotIndice[v] * 3) + u]) *
											(workB[pivotIndice[u] * 3]));
					}

					// back substitution
					outputJ[6 + za] = workB[pivotIndice[2] * 3];
					// Back substitution runs from row 2 up to row 0, and each division is skipped
					// when its diagonal entry is below epsilon. Example: for S = diag(2, 4, 8) and
					// za = 0, rows 2 and 1 give 0 and row 0 gives 1 / 2 = 0.5.
					if (Math.abs(workA[(pivotIndice[2] * 3) + 2]) >= epsilon)
						outputJ[6 + za] = outputJ[6 + za] / workA[(pivotIndice[2] * 3) + 2];
					{
						final double tempY = workA[(pivotIndice[1] * 3) + 2] * outputJ[6 + za] + 0.0;
						outputJ[3 + za] = workB[pivotIndice[1] * 3] - tempY;
						if (Math.abs(workA[(pivotIndice[1] * 3) + 1]) >= epsilon)
							outputJ[3 + za] = outputJ[3 + za] / workA[(pivotIndice[1] * 3) + 1];
					}
					{
						final double tempY = workA[(pivotIndice[0] * 3) + 1] * outputJ[3 + za] + 0.0 + workA[(pivotIndice[0] * 3) + 2] * outputJ[6 + za];
						outputJ[za] = workB[pivotIndice[0] * 3] - tempY;
						if (Math.abs(workA[pivotIndice[0] * 3]) >= epsilon)
							outputJ[za] = outputJ[za] / workA[pivotIndice[0] * 3];
					}
					// Recomputed after each column; resultB starts from it, so a non-finite column
					// makes the remaining passes set success to false.
					success = isFinite(outputJ);
				} else
					success = false;
			}
		}

		// kalmanGain = C * J
		return success && isFinite(outputJ)
				&& multiplyMatrix(workC, 7, 3, outputJ, 3, kalmanGain) && isFinite(kalmanGain);
	}

	// update covariance matrix: updatedCovariance = (I - kalmanGain * systemExpressions) * covariance
	private static boolean updateCovariance(final double[] covariance, final double[] kalmanGain,
			final double[] systemExpressions, final double[] updatedCovariance,
			final double[] workA, final double[] workB)
	{
		// workA and workB must be 7x7 buffers distinct from the inputs and from updatedCovariance.
		// workB becomes the identity, and workA becomes K * H and then I - K * H.
		// updatedCovariance must differ from covariance, because multiplyMatrix clears each output
		// entry before summing; the caller copies the result back.
		boolean resultA;
		int u;
		int v;

		// I...
		Arrays.fill(workA, 0.0);
		Arrays.fill(workB, 0.0);
		workB[0 + (0 * 7)] = 1.0;
		workB[1 + (1 * 7)] = 1.0;
		workB[2 + (2 * 7)] = 1.0;
		workB[3 + (3 * 7)] = 1.0;
		workB[4 + (4 * 7)] = 1.0;
		workB[5 + (5 * 7)] = 1.0;
		workB[6 + (6 * 7)] = 1.0;

		// A = kalmanGain * systemExpressions
		resultA = multiplyMatrix(kalmanGain, 7, 3, systemExpressions, 7, workA);

		// A = I - A
		if (resultA) {
			// K is 7x3 and H is 3x7, so workA holds the 7x7 product K * H until this loop
			// subtracts it from the identity entry by entry.
			for (u = 0; u < 7; u++)
				for (v = 0; v < 7; v++)
					workA[v + (u * 7)] = workB[v + (u * 7)] - workA[v + (u * 7)];
			resultA = isFinite(workA);
		}

		// updatedCovariance = A * covariance
		return resultA && multiplyMatrix(workA, 7, 7, covariance, 7, updatedCovariance) && isFinite(updatedCovariance);
	}

	private final double pi;
	/**
	 * Magnitude limit for the two off-axis magnetometer components when setting the magMask
	 * direction bits in setRaw.
	 */
	private final double magThreshold;

	/**
	 * Gyroscope zero-rate offsets in the range's radian units. They hold sums during state 2 and
	 * averages afterwards, and are subtracted from every tracked rate.
	 */
	private double gyroZeroRateX;
	private double gyroZeroRateY;
	private double gyroZeroRateZ;
	/**
	 * Accelerometer readings averaged over the same samples. Only the length of this vector is
	 * used, as the divisor for tracked accelerometer readings.
	 */
	private double accelOneRateX;
	private double accelOneRateY;
	private double accelOneRateZ;
	/**
	 * Centre of the magnetometer extremes, recomputed on every tracked sample.
	 */
	private double magCenterX;
	private double magCenterY;
	private double magCenterZ;
	/**
	 * Running per-axis extremes of the range-scaled magnetometer reading. Restart sets the
	 * minimums to +16 and the maximums to -16, so the first sample inside that band replaces both.
	 */
	private double magMinX;
	private double magMinY;
	private double magMinZ;
	private double magMaxX;
	private double magMaxY;
	private double magMaxZ;
	/**
	 * Bits 0x01, 0x02 and 0x04 record a positive x, y or z field seen lying mostly along that
	 * axis; 0x08, 0x10 and 0x20 record the negative ones.
	 */
	private int magMask;
	/**
	 * Per-axis half-range divided by the mean half-range, so the three values average to one.
	 */
	private double magRadiusX;
	private double magRadiusY;
	private double magRadiusZ;

	private int state; // one: settle, two: average zero-rate offsets, three: track
	/**
	 * Updates per second, the inverse of timeBetweenUpdates.
	 */
	private double sampleRate;
	/**
	 * Number of samples summed in state 2; it is 500 when the averaging ends.
	 */
	private int sampleCount;
	/**
	 * Gyroscope rates less the zero-rate offsets, set on each tracked sample.
	 */
	private double gyroErrorX;
	private double gyroErrorY;
	private double gyroErrorZ;
	/**
	 * Accelerometer reading divided by the length of the averaged reading.
	 */
	private double accelUnitX;
	private double accelUnitY;
	private double accelUnitZ;
	/**
	 * After a complete tracked step, this holds the horizontal projection of the field turned by
	 * the heading angle.
	 */
	private double magFieldX;
	private double magFieldY;
	private double magFieldZ;
	/**
	 * Diagonal values of the accelerometer and magnetometer noise matrices magNoiseA and
	 * magNoiseB.
	 */
	private double magProcessNoise;
	private double magMeasurementNoise;
	/**
	 * Heading angle, converted from degrees in Restart; the projected magnetic field is turned by
	 * it about the accelerometer direction.
	 */
	private double headingAngleRad;

	/**
	 * Holds the 7x7 transition matrix, whatever the name. Restart makes it the identity, and each
	 * tracked step rewrites the off-diagonal entries of rows 0 to 3, leaving rows 4 to 6 as
	 * identity.
	 */
	private final double[] stateCovariance = new double[7 * 7]; // [u*7+v]
	/**
	 * Receives predicted and corrected covariances before they are copied back into
	 * gyroNoiseCovariance.
	 */
	private final double[] predictCovariance = new double[7 * 7]; // [u*7+v]
	/**
	 * The filter's 7x7 state covariance: 0.1 on the diagonal after Restart, then replaced after
	 * each prediction and correction.
	 */
	private final double[] gyroNoiseCovariance = new double[7 * 7]; // [u*7+v]
	/**
	 * Process noise added to the covariance at every prediction, 0.0000005 on the diagonal.
	 */
	private final double[] measurementNoiseCovariance = new double[7 * 7]; // [u*7+v]
	/**
	 * Kalman gain of the accelerometer correction, 7 rows of 3.
	 */
	private final double[] jacobianA = new double[7 * 3]; // [u*3+v]
	/**
	 * Kalman gain of the magnetometer correction, 7 rows of 3.
	 */
	private final double[] jacobianB = new double[7 * 3]; // [u*3+v]
	/**
	 * Accelerometer measurement Jacobian, 3 rows of 7. Only columns 0 to 3 are ever written, so
	 * the bias columns stay zero.
	 */
	private final double[] jacobianC = new double[7 * 3]; // [u*7+v]
	/**
	 * Magnetometer measurement Jacobian, laid out like jacobianC.
	 */
	private final double[] jacobianD = new double[7 * 3]; // [u*7+v]
	/**
	 * Accelerometer noise, a 3x3 diagonal of magProcessNoise.
	 */
	private final double[] magNoiseA = new double[3 * 3]; // [u*3+v]
	/**
	 * Magnetometer noise, a 3x3 diagonal of magMeasurementNoise.
	 */
	private final double[] magNoiseB = new double[3 * 3]; // [u*3+v]
	/**
	 * Seven-entry filter state. Restart sets it to 1, 0, 0, 0, 0, 0, 0, and only entries 0 to 3
	 * are renormalized after each step.
	 */
	private final double[] quaternion = new double[1 * 7]; // [u*1+v]
	/**
	 * Number of set bits among the six magMask bits, recomputed on each tracked sample; zero logs
	 * a warning.
	 */
	private double magOutputSum = 0;
	/**
	 * Per-axis half-range of the magnetometer extremes, scratch for each tracked sample.
	 */
	private final double[] magHalfRange = new double[3];
	private final double[] magCenterScratch = new double[3];

	//
	//// private variables (run-time; scratch)
	//
	private final double[] workA = new double[3 * 3]; // [u*3+v]
	/**
	 * workA and workB hold the LU factors and right-hand side inside solveSystem; pivotIndice
	 * holds its row permutation.
	 */
	private final double[] workB = new double[3 * 3]; // [u*3+v]
	private final int[] pivotIndice = new int[3];
	/**
	 * Holds F * P during prediction.
	 */
	private final double[] tmpCovariance = new double[7 * 7]; // [u*7+v]
	/**
	 * Holds P * H' (7x3) inside solveSystem.
	 */
	private final double[] tmpJacobian = new double[7 * 3]; // [u*3+v]
	/**
	 * tmpA holds the 3x3 innovation covariance, and tmpB holds its inverse.
	 */
	private final double[] tmpA = new double[3 * 3]; // [u*3+v]
	private final double[] tmpB = new double[3 * 3]; // [u*3+v]
	/**
	 * Both passed to updateCovariance: the first becomes I - K * H, and the second the identity.
	 */
	private final double[] outCovariance = new double[7 * 7];
	private final double[] outCovarianceAlt = new double[7 * 7];

	/**
	 * Latest sample scaled to -1..1, with the gyroscope and accelerometer x and y negated.
	 */
	private double rawGyroX;
	private double rawGyroY;
	private double rawGyroZ;
	private double rawAccelX;
	private double rawAccelY;
	private double rawAccelZ;
	private double rawMagX;
	private double rawMagY;
	private double rawMagZ;
	/**
	 * Counts setRaw calls with non-zero input since Restart, starting from 1; the state thresholds
	 * 20 and 520 compare against it.
	 */
	private long updateCount;

	/**
	 * Full-scale ranges: gyroscope values converted from degrees to radians, the others as given.
	 * A scaled sample times its range gives the physical reading.
	 */
	private double gyroRangeY;
	private double gyroRangeZ;
	private double accelRangeX;
	private double accelRangeY;
	private double accelRangeZ;
	private double magRangeX;
	private double magRangeY;
	private double magRangeZ;
	private double gyroRangeX;

	/**
	 * Vectors reused on each tracked step for the magnetic field projection; their contents are
	 * overwritten every time.
	 */
	private final Direction accelDirection = new Direction();
	private final Direction magDirection = new Direction();
	private final Direction crossAccelMag = new Direction();
	private final Direction crossCrossAccel = new Direction();
	private final Orientation rotation = new Orientation();
	private final Direction rotatedDirection = new Direction();

	/**
	 * Throws when Restart rejects timeBetweenUpdates or reports failure.
	 */
	public OrientationTracking(OrientationTrackingRange range, double angleDegrees, double timeBetweenUpdates)
	{
		new Orientation();
		pi = Math.PI;
		magThreshold = 110.0;
		// reference orientations; constructed but not kept
		new Orientation(new Direction(1.0, 1.0, 1.0), 1.0471975511965976);
		new Orientation(new Direction(0.0, 0.0, 1.0), -1.5707963267948966);
		new Orientation(new Direction(1.0, 0.0, 0.0), 3.141592653589793);
		new Orientation(new Direction(0.0, 1.0, 0.0), 3.141592653589793);
		new Orientation(new Direction(0.0, 0.0, 1.0), 3.141592653589793);
		new Orientation(new Direction(1.0, 0.0, 0.0), -1.5707963267948966);

		if (!Restart(range, angleDegrees, timeBetweenUpdates))
			throw new RuntimeException(logTag + ".OrientationTracking; Restart; failure");
	}

	/**
	 * Constructor with a set of calibration variables
	 */
	public OrientationTracking(OrientationTrackingRange range, OrientationTrackingCalibration calibration,
			double angleDegrees, double timeBetweenUpdates)
	{
		// Restart clears calibration, so the calibration has to be applied after delegation. A
		// calibration with non-zero offsets then makes state 1 skip the averaging.
		this(range, angleDegrees, timeBetweenUpdates); // standard constructor
		applyCalibration(calibration); // apply previous calibration step
	}

	/**
	 * Sets this object calibration to the given calibration
	 */
	private boolean applyCalibration(OrientationTrackingCalibration calibration)
	{
		// Copies the offsets, extremes and mask, and leaves magCenter and magRadius at zero; the
		// first tracked sample rebuilds them from the copied extremes. A null calibration throws
		// NullPointerException here.
		gyroZeroRateX = calibration.getGyroscopeZeroRateX();
		gyroZeroRateY = calibration.getGyroscopeZeroRateY();
		gyroZeroRateZ = calibration.getGyroscopeZeroRateZ();
		accelOneRateX = calibration.getAccelerometerOneRateX();
		accelOneRateY = calibration.getAccelerometerOneRateY();
		accelOneRateZ = calibration.getAccelerometerOneRateZ();

		magMinX = calibration.getMagnetometerMinimumX();
		magMinY = calibration.getMagnetometerMinimumY();
		magMinZ = calibration.getMagnetometerMinimumZ();
		magMaxX = calibration.getMagnetometerMaximumX();
		magMaxY = calibration.getMagnetometerMaximumY();
		magMaxZ = calibration.getMagnetometerMaximumZ();
		magMask = calibration.getMagnetometerMask();

		return true;
	}

	/**
	 * Resets every field and matrix, initializes the filter and moves to state 1. Calibration is
	 * cleared, which is why the four-argument overload applies it again. It returns true or
	 * throws.
	 */
	public boolean Restart(final OrientationTrackingRange range,
			final double angleDegrees, final double timeBetweenUpdates)
	{
		updateCount += 1;
		// The negated comparison also rejects NaN, because every comparison with NaN is false; for
		// example 0.000005 and NaN both throw.
		if (!(Math.abs(timeBetweenUpdates) >= 0.00001))
			throw new RuntimeException(logTag + ".Restart; timeBetweenUpdates is zero");

		state = 0;
		// Reset here and incremented once below, so the first non-zero setRaw sees 2.
		updateCount = 0;

		rawGyroX = 0.0;
		rawGyroY = 0.0;
		rawGyroZ = 0.0;
		rawAccelX = 0.0;
		rawAccelY = 0.0;
		rawAccelZ = 0.0;
		rawMagX = 0.0;
		rawMagY = 0.0;
		rawMagZ = 0.0;
		gyroRangeX = 0.0;
		gyroRangeY = 0.0;
		gyroRangeZ = 0.0;
		accelRangeX = 0.0;
		accelRangeY = 0.0;
		accelRangeZ = 0.0;
		magRangeX = 0.0;
		magRangeY = 0.0;
		magRangeZ = 0.0;
		magRadiusX = 0.0;
		magRadiusY = 0.0;
		magRadiusZ = 0.0;

		gyroZeroRateX = 0.0;
		gyroZeroRateY = 0.0;
		gyroZeroRateZ = 0.0;
		accelOneRateX = 0.0;
		accelOneRateY = 0.0;
		accelOneRateZ = 0.0;
		sampleCount = 0;

		magCenterX = 0.0;
		magCenterY = 0.0;
		magCenterZ = 0.0;
		magMinX = 0.0;
		magMinY = 0.0;
		magMinZ = 0.0;
		magMaxX = 0.0;
		magMaxY = 0.0;
		magMaxZ = 0.0;
		magMask = 0;

		sampleRate = 0.0;
		gyroErrorX = 0.0;
		gyroErrorY = 0.0;
		gyroErrorZ = 0.0;
		accelUnitX = 0.0;
		accelUnitY = 0.0;
		accelUnitZ = 0.0;
		magFieldX = 0.0;
		magFieldY = 0.0;
		magFieldZ = 0.0;
		magProcessNoise = 0.0;
		magMeasurementNoise = 0.0;
		headingAngleRad = 0.0;

		Arrays.fill(stateCovariance, 0.0);
		Arrays.fill(predictCovariance, 0.0);
		Arrays.fill(gyroNoiseCovariance, 0.0);
		Arrays.fill(measurementNoiseCovariance, 0.0);
		Arrays.fill(jacobianA, 0.0);
		Arrays.fill(jacobianB, 0.0);
		Arrays.fill(jacobianC, 0.0);
		Arrays.fill(jacobianD, 0.0);
		Arrays.fill(magNoiseA, 0.0);
		Arrays.fill(magNoiseB, 0.0);
		Arrays.fill(quaternion, 0.0);

		//
		//// Entry zero
		//
		updateCount = updateCount + 1;

		// state was just set to 0, so this check passes on every Restart.
		if ((state == 0))
			;
		else
			throw new RuntimeException(logTag + ".EntryZero; state is invalid");

		{
			gyroZeroRateX = 0.0;
			gyroZeroRateY = 0.0;
			gyroZeroRateZ = 0.0;
			accelOneRateX = 0.0;
			accelOneRateY = 0.0;
			accelOneRateZ = 0.0;
			magCenterX = 0.0;
			magCenterY = 0.0;
			magCenterZ = 0.0;
			magRadiusX = 0.0;
			magRadiusY = 0.0;
			magRadiusZ = 0.0;

			// The extremes start inside out, so the first tracked samples pull them toward the
			// real range.
			magMinX = +16.0;
			magMinY = +16.0;
			magMinZ = +16.0;
			magMaxX = -16.0;
			magMaxY = -16.0;
			magMaxZ = -16.0;
			magMask = 0;

			// 0.001 becomes the accelerometer noise in magNoiseA and 0.0001 the magnetometer noise
			// in magNoiseB.
			magProcessNoise = 0.001;
			magMeasurementNoise = 0.0001;
			// Initial diagonal of the state covariance.
			gyroNoiseCovariance[0 + (0 * 7)] = 0.1;
			gyroNoiseCovariance[1 + (1 * 7)] = 0.1;
			gyroNoiseCovariance[2 + (2 * 7)] = 0.1;
			gyroNoiseCovariance[3 + (3 * 7)] = 0.1;
			gyroNoiseCovariance[4 + (4 * 7)] = 0.1;
			gyroNoiseCovariance[5 + (5 * 7)] = 0.1;
			gyroNoiseCovariance[6 + (6 * 7)] = 0.1;
			// Identity; tracked steps overwrite only off-diagonal entries of rows 0 to 3.
			stateCovariance[0 + (0 * 7)] = 1.0;
			stateCovariance[1 + (1 * 7)] = 1.0;
			stateCovariance[2 + (2 * 7)] = 1.0;
			stateCovariance[3 + (3 * 7)] = 1.0;
			stateCovariance[4 + (4 * 7)] = 1.0;
			stateCovariance[5 + (5 * 7)] = 1.0;
			stateCovariance[6 + (6 * 7)] = 1.0;
			// Process noise added at each prediction.
			measurementNoiseCovariance[0 + (0 * 7)] = 0.0000005;
			measurementNoiseCovariance[1 + (1 * 7)] = 0.0000005;
			measurementNoiseCovariance[2 + (2 * 7)] = 0.0000005;
			measurementNoiseCovariance[3 + (3 * 7)] = 0.0000005;
			measurementNoiseCovariance[4 + (4 * 7)] = 0.0000005;
			measurementNoiseCovariance[5 + (5 * 7)] = 0.0000005;
			measurementNoiseCovariance[6 + (6 * 7)] = 0.0000005;

			magNoiseA[0 + (0 * 3)] = magProcessNoise;
			magNoiseA[1 + (1 * 3)] = magProcessNoise;
			magNoiseA[2 + (2 * 3)] = magProcessNoise;
			magNoiseB[0 + (0 * 3)] = magMeasurementNoise;
			magNoiseB[1 + (1 * 3)] = magMeasurementNoise;
			magNoiseB[2 + (2 * 3)] = magMeasurementNoise;

			// Unit quaternion with the scalar first and zero bias estimates.
			quaternion[0 + (0 * 1)] = 1.0;
			gyroErrorX = 0.0;
			gyroErrorY = 0.0;
			gyroErrorZ = 0.0;
			accelUnitX = 0.0;
			accelUnitY = 0.0;
			accelUnitZ = 0.0;
			magFieldX = 0.0;
			magFieldY = 0.0;
			magFieldZ = 0.0;
		}
		state = 1;

		{
			// Example: a timeBetweenUpdates of 0.01 gives a sampleRate of 100.
			sampleRate = 1.0 / timeBetweenUpdates;
			headingAngleRad = (angleDegrees * Math.PI) / 180.0;

			// A gyroscope range of 2000 degrees becomes about 34.9 radians.
			gyroRangeX = (range.getGyroscopeX() * Math.PI) / 180.0;
			gyroRangeY = (range.getGyroscopeY() * Math.PI) / 180.0;
			gyroRangeZ = (range.getGyroscopeZ() * Math.PI) / 180.0;
			accelRangeX = range.getAccelerometerX();
			accelRangeY = range.getAccelerometerY();
			accelRangeZ = range.getAccelerometerZ();
			magRangeX = range.getMagnetometerX();
			magRangeY = range.getMagnetometerY();
			magRangeZ = range.getMagnetometerZ();
		}

		return true;
	}

	/**
	 * Sets this object up again
	 */
	public boolean Restart(final OrientationTrackingRange range, final OrientationTrackingCalibration calibration,
			final double angleDegrees, final double timeBetweenUpdates)
	{
		// Calibration is applied only after a successful Restart, since Restart clears it.
		boolean result = false;
		if (Restart(range, angleDegrees, timeBetweenUpdates)) {
			applyCalibration(calibration);
			result = true;
		}
		return result;
	}

	/**
	 * Updates this object orientation tracking raw data
	 */
	public boolean setRaw(final OrientationTrackingRaw input)
	{
		// Returns false without changing any field when all inputs are zero.
		boolean result = false;

		if (!input.areAllZero()) {

			// set to raw
			rawGyroX = -input.getGyroscopeX();
			// Gyroscope and accelerometer x and y are negated before scaling; z and the
			// magnetometer axes are not.
			rawGyroY = -input.getGyroscopeY();
			rawAccelX = -input.getAccelerometerX();
			rawAccelY = -input.getAccelerometerY();
			// (raw + 0.5) / 32767.5 maps the signed 16-bit range onto -1..1: 32767 gives 1, -32768
			// gives -1 and 0 gives about 0.0000153.
			rawGyroX = (rawGyroX + 0.5) / 32767.5;
			rawGyroY = (rawGyroY + 0.5) / 32767.5;
			rawGyroZ = (input.getGyroscopeZ() + 0.5) / 32767.5;
			rawAccelX = (rawAccelX + 0.5) / 32767.5;
			rawAccelY = (rawAccelY + 0.5) / 32767.5;
			rawAccelZ = (input.getAccelerometerZ() + 0.5) / 32767.5;
			rawMagX = (input.getMagnetometerX() + 0.5) / 32767.5;
			rawMagY = (input.getMagnetometerY() + 0.5) / 32767.5;
			rawMagZ = (input.getMagnetometerZ() + 0.5) / 32767.5;

			// Counts only non-zero samples; after Restart the first one makes it 2.
			updateCount = updateCount + 1;

			switch (state) {

			case 1:
				result = true;
				// Reached on the 20th sample after Restart. If both offset norms are near zero, no
				// calibration was applied and averaging starts; otherwise tracking begins at once.
				// NaN norms also fail the >= test and lead to averaging.
				if (((updateCount > 20))) {
					// decide if we really need to measure the rotation offsets
					final double mag1 = Math.sqrt((gyroZeroRateX * gyroZeroRateX) + (gyroZeroRateY * gyroZeroRateY) + (gyroZeroRateZ * gyroZeroRateZ));
					final double accel1 = Math.sqrt((accelOneRateX * accelOneRateX) + (accelOneRateY * accelOneRateY) + (accelOneRateZ * accelOneRateZ));

					if (!(mag1 >= 0.00001) && !(accel1 >= 0.00001))
						state = 2;
					else
						state = 3;
				}
				break;

			case 2:
				// Sums range-scaled readings; the sample that left state 1 is not included.
				gyroZeroRateX = gyroZeroRateX + (rawGyroX * gyroRangeX);
				gyroZeroRateY = gyroZeroRateY + (rawGyroY * gyroRangeY);
				gyroZeroRateZ = gyroZeroRateZ + (rawGyroZ * gyroRangeZ);
				accelOneRateX = accelOneRateX + (rawAccelX * accelRangeX);
				accelOneRateY = accelOneRateY + (rawAccelY * accelRangeY);
				accelOneRateZ = accelOneRateZ + (rawAccelZ * accelRangeZ);
				sampleCount = sampleCount + 1;

				result = true;
				// updateCount runs from 22 to 521 in this state, so 500 samples are summed before
				// the averages are taken on the last of them.
				if (((updateCount > 520))) {
					state = 3;

					{
						gyroZeroRateX = (gyroZeroRateX) / (double) sampleCount;
						gyroZeroRateY = (gyroZeroRateY) / (double) sampleCount;
						gyroZeroRateZ = (gyroZeroRateZ) / (double) sampleCount;
						accelOneRateX = (accelOneRateX) / (double) sampleCount;
						accelOneRateY = (accelOneRateY) / (double) sampleCount;
						accelOneRateZ = (accelOneRateZ) / (double) sampleCount;
					}
				}
				break;

			case 3: {
				// magnetometer calibration from the extremes seen so far
				{
					// magField is reused here for the range-scaled reading and overwritten with
					// the corrected value further down.
					Arrays.fill(magHalfRange, 0.0);
					Arrays.fill(magCenterScratch, 0.0);

					magFieldX = rawMagX * magRangeX;
					magFieldY = rawMagY * magRangeY;
					magFieldZ = rawMagZ * magRangeZ;
					magOutputSum = 0.0;

					// The extremes only widen, so the centre and radii settle as the device is
					// turned through more directions.
					if (magFieldX < (magMinX))
						magMinX = magFieldX;
					if (magFieldY < (magMinY))
						magMinY = magFieldY;
					if (magFieldZ < (magMinZ))
						magMinZ = magFieldZ;
					if (magFieldX > (magMaxX))
						magMaxX = magFieldX;
					if (magFieldY > (magMaxY))
						magMaxY = magFieldY;
					if (magFieldZ > (magMaxZ))
						magMaxZ = magFieldZ;

					// Example: x readings from -30 to 50 give a half-range of 40 and a centre of
					// 10.
					magHalfRange[0] = ((magMaxX) - (magMinX)) / 2;
					magHalfRange[1] = ((magMaxY) - (magMinY)) / 2;
					magHalfRange[2] = ((magMaxZ) - (magMinZ)) / 2;
					magCenterScratch[0] = ((magMaxX) + (magMinX)) / 2;
					magCenterScratch[1] = ((magMaxY) + (magMinY)) / 2;
					magCenterScratch[2] = ((magMaxZ) + (magMinZ)) / 2;

					// mark each axis direction once the field lies mostly along it
					if ((Math.abs(magFieldZ) < magThreshold) && (Math.abs(magFieldY) < magThreshold)) {
						// A bit is set only when the two other components are below magThreshold
						// and this one is at least 0.00001 away from zero.
						if (magFieldX >= 0.00001)
							magMask |= 0x01;
						else if (magFieldX <= -0.00001)
							magMask |= 0x08;
					}

					if ((Math.abs(magFieldX) < magThreshold) && (Math.abs(magFieldZ) < magThreshold)) {
						if (magFieldY >= 0.00001)
							magMask |= 0x02;
						else if (magFieldY <= -0.00001)
							magMask |= 0x10;
					}

					if ((Math.abs(magFieldY) < magThreshold) && (Math.abs(magFieldX) < magThreshold)) {
						if (magFieldZ >= 0.00001)
							magMask |= 0x04;
						else if (magFieldZ <= -0.00001)
							magMask |= 0x20;
					}
					// Counts how many of the six direction bits are set.
					magOutputSum = magOutputSum + (double) (magMask & 0x01);
					magOutputSum = magOutputSum + (double) ((magMask >> 1) & 0x01);
					magOutputSum = magOutputSum + (double) ((magMask >> 2) & 0x01);
					magOutputSum = magOutputSum + (double) ((magMask >> 3) & 0x01);
					magOutputSum = magOutputSum + (double) ((magMask >> 4) & 0x01);
					magOutputSum = magOutputSum + (double) ((magMask >> 5) & 0x01);

					// Tested here but acted on after the centre and radii are stored, so they
					// change even when this sample then returns false.
					final boolean magFinite = isFinite(magHalfRange) && isFinite(magCenterScratch);

					if (Math.abs(magOutputSum) < 0.00001)
						PbLog.w(logTag, ".MagnetometerCalibrationRun; output is zero");
					{
						// Example: half-ranges of 40, 50 and 60 give a mean of 50 and radii of
						// 0.8, 1.0 and 1.2. A mean below 0.00001 keeps the raw half-ranges.
						final double radiusMean = ((magHalfRange[0]) + (magHalfRange[1]) + (magHalfRange[2])) / 3;

						if (Math.abs(radiusMean) >= 0.00001) {
							magRadiusX = (magHalfRange[0]) / radiusMean;
							magRadiusY = (magHalfRange[1]) / radiusMean;
							magRadiusZ = (magHalfRange[2]) / radiusMean;
						} else {
							magRadiusX = (magHalfRange[0]);
							magRadiusY = (magHalfRange[1]);
							magRadiusZ = (magHalfRange[2]);
							PbLog.w(logTag, ".MagnetometerCalibrationPerform; radiusMean is zero");
						}
					}

					magCenterX = magCenterScratch[0];
					magCenterY = magCenterScratch[1];
					magCenterZ = magCenterScratch[2];
					if (!magFinite) {
						result = false;
						// Leaves the switch: the filter does not run and this sample returns
						// false.
						break;
					}
				}

				// normalize the accelerometer by the averaged one-g reading
				{
					// Dividing by the averaged reading's length brings a resting reading near unit
					// length; with no average, the range-scaled values pass through unchanged.
					final double n = Math.sqrt((accelOneRateX * accelOneRateX) + (accelOneRateY * accelOneRateY) + (accelOneRateZ * accelOneRateZ));

					if (n >= 0.00001) {
						accelUnitX = (rawAccelX * accelRangeX) / n;
						accelUnitY = (rawAccelY * accelRangeY) / n;
						accelUnitZ = (rawAccelZ * accelRangeZ) / n;
					} else {
						accelUnitX = (rawAccelX * accelRangeX);
						accelUnitY = (rawAccelY * accelRangeY);
						accelUnitZ = (rawAccelZ * accelRangeZ);
					}
				}

				// gyroscope rates less the zero-rate offsets
				gyroErrorX = rawGyroX * gyroRangeX - gyroZeroRateX;
				gyroErrorY = rawGyroY * gyroRangeY - gyroZeroRateY;
				gyroErrorZ = rawGyroZ * gyroRangeZ - gyroZeroRateZ;

				// The centre is removed and the per-axis radius divided out; a radius near zero
				// skips the division.
				if (Math.abs(magRadiusX) >= 0.00001)
					magFieldX = (rawMagX * magRangeX - magCenterX) / magRadiusX;
				else
					magFieldX = rawMagX * magRangeX - magCenterX;
				if (Math.abs(magRadiusY) >= 0.00001)
					magFieldY = (rawMagY * magRangeY - magCenterY) / magRadiusY;
				else
					magFieldY = rawMagY * magRangeY - magCenterY;
				if (Math.abs(magRadiusZ) >= 0.00001)
					magFieldZ = (rawMagZ * magRangeZ - magCenterZ) / magRadiusZ;
				else
					magFieldZ = rawMagZ * magRangeZ - magCenterZ;

				// NOTE: extended Kalman filter; state is the quaternion followed by three gyroscope biases
				final double dt = 1.0 / (2.0 * sampleRate);
				// dt is 1/(2*sampleRate), i.e. timeBetweenUpdates/2; 0.01 gives 0.005. The bias
				// estimates in entries 4-6 are subtracted from each rate.
				final double halfQx = (gyroErrorX - quaternion[4]) * dt;
				final double halfQy = (gyroErrorY - quaternion[5]) * dt;
				final double halfQz = (gyroErrorZ - quaternion[6]) * dt;

				// state transition matrix
				stateCovariance[1] = -halfQx;
				// Fills rows 0 to 3 of the transition matrix held in stateCovariance. Columns 0 to
				// 3 come from the corrected rates, and columns 4 to 6 come from the quaternion
				// times dt, as derivatives with respect to the biases. The diagonal and rows 4 to
				// 6 keep their identity values.
				stateCovariance[2] = -halfQy;
				stateCovariance[3] = -halfQz;
				stateCovariance[7] = halfQx;
				stateCovariance[9] = halfQz;
				stateCovariance[10] = -halfQy;
				stateCovariance[14] = halfQy;
				stateCovariance[15] = -halfQz;
				stateCovariance[17] = halfQx;
				stateCovariance[21] = halfQz;
				stateCovariance[22] = halfQy;
				stateCovariance[23] = -halfQx;
				stateCovariance[4] = quaternion[1] * dt;
				stateCovariance[5] = quaternion[2] * dt;
				stateCovariance[6] = quaternion[3] * dt;
				stateCovariance[11] = -quaternion[0] * dt;
				stateCovariance[12] = quaternion[3] * dt;
				stateCovariance[13] = -quaternion[2] * dt;
				stateCovariance[18] = -quaternion[3] * dt;
				stateCovariance[19] = -quaternion[0] * dt;
				stateCovariance[20] = quaternion[1] * dt;
				stateCovariance[25] = quaternion[2] * dt;
				stateCovariance[26] = -quaternion[1] * dt;
				stateCovariance[27] = -quaternion[0] * dt;

				// predict the quaternion
				{
					// First-order integration: q plus the product of q and the rotation rate, with
					// the half folded into dt. All four values are computed before any is stored,
					// because each reads the old quaternion.
					final double q0 = quaternion[0] - quaternion[1] * halfQx - quaternion[2] * halfQy - quaternion[3] * halfQz;
					final double q1 = quaternion[1] + quaternion[0] * halfQx - quaternion[3] * halfQy + quaternion[2] * halfQz;
					final double q2 = quaternion[2] + quaternion[3] * halfQx + quaternion[0] * halfQy - quaternion[1] * halfQz;
					final double q3 = quaternion[3] - halfQx * quaternion[2] + halfQy * quaternion[1] + halfQz * quaternion[0];
					quaternion[0] = q0;
					quaternion[1] = q1;
					quaternion[2] = q2;
					quaternion[3] = q3;
				}

				// predict the covariance
				Arrays.fill(tmpCovariance, 0.0);
				// P = F P F' + Q, written to predictCovariance and then copied into
				// gyroNoiseCovariance. The chain stops at the first non-finite result, and every
				// later covariance stage is gated on predicted.
				final boolean predicted = multiplyMatrix(stateCovariance, 7, 7, gyroNoiseCovariance, 7, tmpCovariance)
						&& multiplyTransposed(tmpCovariance, 7, 7, stateCovariance, 7, 7, predictCovariance)
						&& addMatrix(predictCovariance, measurementNoiseCovariance, 7, 7, predictCovariance)
						&& isFinite(predictCovariance)
						&& copyMatrix(predictCovariance, 7, 7, gyroNoiseCovariance);

				// accelerometer correction
				jacobianC[0] = quaternion[2] * 2.0;
				// Partial derivatives of the expected accelerometer vector below with respect to
				// the quaternion; columns 4 to 6 stay zero.
				jacobianC[1] = quaternion[3] * -2.0;
				jacobianC[2] = quaternion[0] * 2.0;
				jacobianC[3] = quaternion[1] * -2.0;
				jacobianC[7] = quaternion[1] * -2.0;
				jacobianC[8] = quaternion[0] * -2.0;
				jacobianC[9] = quaternion[3] * -2.0;
				jacobianC[10] = quaternion[2] * -2.0;
				jacobianC[14] = quaternion[0] * -2.0;
				jacobianC[15] = quaternion[1] * 2.0;
				jacobianC[16] = quaternion[2] * 2.0;
				jacobianC[17] = quaternion[3] * -2.0;
				// Gain from the predicted covariance and the accelerometer noise magNoiseA,
				// computed only if the prediction succeeded.
				final boolean accelSolved = predicted && solveSystem(gyroNoiseCovariance, jacobianC, magNoiseA, jacobianA,
						workA, workB, pivotIndice, tmpJacobian, tmpA, tmpB, 0.00001);
				{
					// Expected accelerometer reading for the current quaternion; for 1, 0, 0, 0 it
					// is 0, 0, -1. The residual times the gain corrects all seven entries, bias
					// estimates included.
					final double expectedX = (quaternion[1] * quaternion[3] - quaternion[0] * quaternion[2]) * -2.0;
					final double expectedY = (quaternion[0] * quaternion[1] + quaternion[2] * quaternion[3]) * -2.0;
					final double expectedZ = -quaternion[0] * quaternion[0] + quaternion[1] * quaternion[1] + quaternion[2] * quaternion[2] - quaternion[3] * quaternion[3];
					for (int index = 0; index < 7; index++)
						quaternion[index] += jacobianA[index * 3] * (accelUnitX - expectedX) + jacobianA[index * 3 + 1] * (accelUnitY - expectedY) + jacobianA[index * 3 + 2] * (accelUnitZ - expectedZ);
				}
				// The covariance correction and the copy back happen only when the gain was
				// solved.
				final boolean accelUpdated = accelSolved
						&& updateCovariance(gyroNoiseCovariance, jacobianA, jacobianC, predictCovariance, outCovariance, outCovarianceAlt)
						&& copyMatrix(predictCovariance, 7, 7, gyroNoiseCovariance);

				// project the magnetic field onto the horizontal plane and turn it by the heading angle
				accelDirection.setXYZ(accelUnitX, accelUnitY, accelUnitZ);
				// Crossing accel with mag and then with accel again keeps the part of the field
				// perpendicular to the accelerometer direction. That vector is then turned by
				// headingAngleRad about the accelerometer direction.
				magDirection.setXYZ(magFieldX, magFieldY, magFieldZ);
				Direction.cross(accelDirection, magDirection, crossAccelMag);
				Direction.cross(crossAccelMag, accelDirection, crossCrossAccel);
				rotation.setDirectionAngle(accelDirection, headingAngleRad);
				Direction.rotate(rotation, crossCrossAccel, rotatedDirection);
				// isOne decides whether the rotated direction is scaled by the original field
				// length or used as it is.
				if (rotatedDirection.isOne()) {
					final double magLength = Math.sqrt(magFieldX * magFieldX + magFieldY * magFieldY + magFieldZ * magFieldZ);
					magFieldX = rotatedDirection.getU() * magLength;
					magFieldY = rotatedDirection.getV() * magLength;
					magFieldZ = rotatedDirection.getW() * magLength;
				} else {
					magFieldX = rotatedDirection.getU();
					magFieldY = rotatedDirection.getV();
					magFieldZ = rotatedDirection.getW();
				}

				// magnetometer correction
				jacobianD[0] = quaternion[0] * 2.0;
				// Same layout as the accelerometer Jacobian, for the expected magnetic vector
				// below.
				jacobianD[1] = quaternion[1] * 2.0;
				jacobianD[2] = quaternion[2] * -2.0;
				jacobianD[3] = quaternion[3] * -2.0;
				jacobianD[7] = quaternion[3] * -2.0;
				jacobianD[8] = quaternion[2] * 2.0;
				jacobianD[9] = quaternion[1] * 2.0;
				jacobianD[10] = quaternion[0] * -2.0;
				jacobianD[14] = quaternion[2] * 2.0;
				jacobianD[15] = quaternion[3] * 2.0;
				jacobianD[16] = quaternion[0] * 2.0;
				jacobianD[17] = quaternion[1] * 2.0;
				final boolean magSolved = accelUpdated && solveSystem(gyroNoiseCovariance, jacobianD, magNoiseB, jacobianB,
						workA, workB, pivotIndice, tmpJacobian, tmpA, tmpB, 0.00001);
				{
					// Expected field for the quaternion; for the identity it is 1, 0, 0, so the
					// projected field is compared with a reference along x.
					final double expectedX = quaternion[0] * quaternion[0] + quaternion[1] * quaternion[1] - quaternion[2] * quaternion[2] - quaternion[3] * quaternion[3];
					final double expectedY = (quaternion[1] * quaternion[2] - quaternion[3] * quaternion[0]) * 2.0;
					final double expectedZ = (quaternion[1] * quaternion[3] + quaternion[2] * quaternion[0]) * 2.0;
					for (int index = 0; index < 7; index++)
						quaternion[index] += jacobianB[index * 3] * (magFieldX - expectedX) + jacobianB[index * 3 + 1] * (magFieldY - expectedY) + jacobianB[index * 3 + 2] * (magFieldZ - expectedZ);
				}
				// Attempted only when every stage before it succeeded; otherwise the magnetometer
				// gain is not folded into the covariance.
				if (magSolved && updateCovariance(gyroNoiseCovariance, jacobianB, jacobianD, predictCovariance, outCovariance, outCovarianceAlt)) {
					copyMatrix(predictCovariance, 7, 7, gyroNoiseCovariance);
				}

				// normalize
				{
					// Only the quaternion part is rescaled; entries 4 to 6 keep their values, and
					// a norm below 0.00001 leaves everything unchanged.
					final double qnorm = Math.sqrt(quaternion[0] * quaternion[0] + quaternion[1] * quaternion[1] + quaternion[2] * quaternion[2] + quaternion[3] * quaternion[3]);

					if (qnorm >= 0.00001) {
						quaternion[0] = (quaternion[0]) / qnorm;
						quaternion[1] = (quaternion[1]) / qnorm;
						quaternion[2] = (quaternion[2]) / qnorm;
						quaternion[3] = (quaternion[3]) / qnorm;
					}
				}
				// A tracked sample returns true once the magnetometer values are finite, even if a
				// filter stage stopped on a non-finite result.
				result = true;
				break;
			}

			default:
				throw new RuntimeException(logTag + ".EntryOneTwoThree; state is invalid");
			}
		}
		return result;
	}

	/**
	 * Updates the given uncalibrated reference with this uncalibrated data
	 */
	public boolean getUncalibrated(OrientationTrackingUncalibrated output)
	{
		// Reports the last scaled raw sample, before ranges or offsets are applied; all nine are
		// zero right after Restart.
		boolean result = true;

		output.setDouble9(rawGyroX, rawGyroY, rawGyroZ, rawAccelX, rawAccelY, rawAccelZ, rawMagX, rawMagY, rawMagZ);

		return result;
	}

	/**
	 * Reports offset-corrected rates, the normalized accelerometer and the magnetic field; before
	 * the first tracked sample all nine are zero from Restart.
	 */
	public boolean getCalibrated(OrientationTrackingCalibrated output)
	{
		boolean result = true;

		output.setDouble9(gyroErrorX, gyroErrorY, gyroErrorZ, accelUnitX, accelUnitY, accelUnitZ, magFieldX, magFieldY, magFieldZ);

		return result;
	}

	/**
	 * Only state 3 yields data. The result can be passed to the calibrating constructor or to
	 * Restart, so that state 1 skips the averaging. The centre and radii are not included, because
	 * they are rebuilt from the extremes. Other states zero the output and return false.
	 */
	public boolean getCalibration(OrientationTrackingCalibration output)
	{
		boolean result;
		if ((3 == state)) {
			result = true;
			output.setDouble12Int1(gyroZeroRateX, gyroZeroRateY, gyroZeroRateZ, accelOneRateX, accelOneRateY, accelOneRateZ,
					magMinX, magMinY, magMinZ, magMaxX, magMaxY, magMaxZ, magMask);
		} else {
			result = false;
			output.setDouble12Int1(0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
					0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0);
		}

		return result;
	}

	/**
	 * The finiteness check covers all seven state entries, bias estimates included, and a failure
	 * writes zeros and returns false. Before tracking starts, the quaternion is 1, 0, 0, 0.
	 */
	public boolean getOrientation(Orientation output)
	{
		boolean result;
		final double A;
		final double U;
		final double V;
		final double W;

		final boolean finite = isFinite(quaternion);
		if (!(finite)) {
			A = 0.0;
			U = 0.0;
			V = 0.0;
			W = 0.0;
			result = false;
		} else {
			{
				A = quaternion[0 + (0 * 1)];
				U = quaternion[1 + (0 * 1)];
				V = quaternion[2 + (0 * 1)];
				W = quaternion[3 + (0 * 1)];
			}
			result = true;
		}
		// The scalar part A is passed first, followed by U, V and W.
		output.setXYZA(A, U, V, W);

		return result;
	}
}
