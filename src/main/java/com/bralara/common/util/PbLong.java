package com.bralara.common.util;

public class PbLong {
	private PbLong() {
	}

	/**
	 * Returns a negative integer, {@code 0}, or a positive integer as the first argument is less than, equal to,
	 * or
	 * greater than the second.
	 *
	 * @param lhs the first {@code long} to compare
	 * @param rhs the second {@code long} to compare
	 * @return a negative integer, {@code 0}, or a positive integer as the first argument is less than, equal to,
	 * or
	 * greater than the second.
	 * @see Long#compare(long, long)
	 */
	public static int compare(final long lhs, final long rhs) {
		// Comparison only, no subtraction, so extremes cannot overflow: compare(Long.MIN_VALUE, 1)
		// gives -1. The result is always exactly -1, 0 or 1.
		return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
	}
}
