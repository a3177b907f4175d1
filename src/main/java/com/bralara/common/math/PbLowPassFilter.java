package com.bralara.common.math;

/**
 * A low pass filter. Values can be passed in and an average (over time) value is returned.
 * It uses the formula:<br />
 * <code>out = alpha * in + (1 - alpha) * out</code>
 * <p>
 * where alpha is a value between 0 to 1.
 */
public class PbLowPassFilter {
	/**
	 * Default alpha value is {@value #DEFAULT_ALPHA}.
	 */
	public static final double DEFAULT_ALPHA = 0.5;
	/**
	 * Very little lowpass. Lowpass alpha is {@value #ALPHA_HIGH}.
	 */
	public static final double ALPHA_HIGH = 0.8f;
	/**
	 * Medium lowpass. Lowpass alpha is {@value #ALPHA_MEDIUM}.
	 */
	public static final double ALPHA_MEDIUM = 0.5f;
	/**
	 * Large lowpass. Lowpass alpha is {@value #ALPHA_LOW}.
	 */
	public static final double ALPHA_LOW = 0.1f;

	/**
	 * The alpha value.
	 */
	private double alpha;

	/**
	 * Creates a {@link PbLowPassFilter} with the {@link #DEFAULT_ALPHA}.
	 */
	public PbLowPassFilter() {
		this(DEFAULT_ALPHA);
	}

	/**
	 * Creates a LowPassFilter with a specified alpha.
	 *
	 * @param alpha The alpha value, which must be between 0 and 1 (inclusive).
	 */
	public PbLowPassFilter(double alpha) {
		setAlpha(alpha);
	}

	/**
	 * Sets the alpha of the filter.
	 *
	 * @param alpha The alpha value, which must be between 0 and 1 (inclusive).
	 */
	public void setAlpha(double alpha) {
		if ((alpha < 0.0f) || (alpha > 1.0f)) {
			throw new IllegalArgumentException("alpha must be >= 0 and <= 1");
		}
		// An alpha of 0 always returns the previous output, and an alpha of 1 always returns the
		// input.
		this.alpha = alpha;
	}

	/**
	 * Update the LowPass filter with the current values and returns a rounded long of the dampened value.
	 *
	 * @param input the current input value.
	 * @param output the previous output value (previous value calculated from this class).
	 * @return the filtered value.
	 */
	public long update(long input, long output) {
		// Same as alpha * input + (1 - alpha) * output, but with a single multiply. For example,
		// alpha 0.5, input 3 and output 0 give 1.5, which Math.round takes up to 2.
		return Math.round(output + alpha * (input - output));
	}

	/**
	 * Update the LowPass filter with the current values and returns a dampened value.
	 *
	 * @param input the current input value.
	 * @param output the previous output value (previous value calculated from this class).
	 * @return the filtered value.
	 */
	public double update(double input, double output) {
		return output + alpha * (input - output);
	}

	/**
	 * Update the LowPass filter with the current values. The returned output here is the {@code float[] output} array.
	 *
	 * @param input the current input values.
	 * @param output the previous output value (previous value calculated from this class) array.
	 */
	public void update(float[] input, float[] output) {
		// The loop runs over input's length, so output must be at least as long or this throws.
		// Any extra output entries are left as they are.
		int length = input.length;
		for (int i = 0; i < length; i++) {
			// The float values widen to double, so this calls the double overload and then narrows
			// the result back to float.
			output[i] = (float) update(input[i], output[i]);
		}
	}

	/**
	 * Update the LowPass filter with the current values. The returned output here is the {@code double[] output} array.
	 *
	 * @param input the current input values.
	 * @param output the previous output value (previous value calculated from this class) array.
	 */
	public void update(double[] input, double[] output) {
		int length = input.length;
		for (int i = 0; i < length; i++) {
			output[i] = update(input[i], output[i]);
		}
	}
}
