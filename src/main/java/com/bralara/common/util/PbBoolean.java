package com.bralara.common.util;

/**
 * Static conversions between Boolean, numbers, strings and bytes; null maps to a caller default.
 */
public class PbBoolean {
	private PbBoolean() {
	}

	/**
	 * @see #toBoolean(Boolean, boolean)
	 */
	public static boolean toBoolean(final Boolean value) {
		return toBoolean(value, false);
	}

	/**
	 * @param value        The input value.
	 * @param defaultValue The default value to return when the input {@code value} is {@code null}.
	 * @return The result.
	 */
	public static boolean toBoolean(final Boolean value, final boolean defaultValue) {
		if (value == null) {
			return defaultValue;
		}

		return value;
	}

	/**
	 * @param value The input value.
	 * @return A {@link Byte#TYPE primitive byte}, where non-null, non-false {@link Boolean Boolean} values return 1, and null or false values return 0.
	 */
	public static byte toByte(final Boolean value) {
		// Null and false both give 0.
		return toByte(value != null && value);
	}

	public static boolean toBoolean(final Number value) {
		return toBoolean(value, false);
	}

	public static boolean toBoolean(final Number value, final boolean defaultValue) {
		if (value == null) {
			return defaultValue;
		}

		// Any non-zero value is true, so -1 gives true.
		return value.doubleValue() != 0;
	}

	/**
	 * @see #toBoolean(String, boolean)
	 */
	public static boolean toBoolean(final String value) {
		return toBoolean(value, false);
	}

	/**
	 * @param value        The input {@link String}.
	 * @param defaultValue The default value to return when the input {@link String} is {@code null}.
	 * @return The boolean value of an integer string, or of "true"/"false", "yes"/"no", "y"/"n" (ignoring case).
	 * @throws IllegalArgumentException if the string is none of those.
	 */
	public static boolean toBoolean(final String value, final boolean defaultValue) {
		if (value == null) {
			return defaultValue;
		}

		// Integer strings are tried first: "0" gives false, "5" and "-1" give true.
		try {
			final long longValue = Long.parseLong(value);
			return toBoolean(longValue);
		} catch (final NumberFormatException ignored) {
		}

		// Matching ignores case but not surrounding spaces, so " yes" throws.
		if ("true".equalsIgnoreCase(value)) {
			return true;
		} else if ("false".equalsIgnoreCase(value)) {
			return false;
		} else if ("yes".equalsIgnoreCase(value)) {
			return true;
		} else if ("no".equalsIgnoreCase(value)) {
			return false;
		} else if ("y".equalsIgnoreCase(value)) {
			return true;
		} else if ("n".equalsIgnoreCase(value)) {
			return false;
		}

		throw new IllegalArgumentException("value must be an integer string, \"true\", \"false\", \"yes\", \"no\", \"y\", or \"n\"");
	}

	/**
	 * @param value The input value.
	 * @return A {@link Byte#TYPE primitive byte}, where {@code true} returns 1, and {@code false} returns 0.
	 */
	public static byte toByte(final boolean value) {
		return (byte) (value ? 1 : 0);
	}

	public static String toString(final boolean value) {
		if (value) {
			return "true";
		} else {
			return "false";
		}
	}
}
