package com.bralara.common.util;

import android.content.Context;
import android.net.Uri;

import com.bralara.common.R;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * String helpers.
 */
public final class PbStringUtils {

    public static final String LINEFEED = "\n";

    /** The units of a duration text, largest first; each with its plurals resource. */
    private static final TimeUnit[] DURATION_UNITS = {
            TimeUnit.DAYS, TimeUnit.HOURS, TimeUnit.MINUTES, TimeUnit.SECONDS, TimeUnit.MILLISECONDS };
    private static final int[] DURATION_PLURALS = {
            R.plurals.common_duration_days, R.plurals.common_duration_hours, R.plurals.common_duration_minutes,
            R.plurals.common_duration_seconds, R.plurals.common_duration_milliseconds };

    private PbStringUtils() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNullOrEmpty(Uri value) {
        return value == null || Uri.EMPTY.equals(value) || value.toString().isEmpty();
    }

    /**
     * Returns the value in double quotes, or null (unquoted) for null.
     */
    public static String quote(Object value) {
        return (value == null) ? "null" : "\"" + value + "\"";
    }

    /**
     * Returns e.g. ["a", "b"], or null for null.
     */
    public static String toString(String[] values) {
        if (values == null) {
            return "null";
        }
        final StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(quote(values[i]));
        }
        return sb.append(']').toString();
    }

    /**
     * Upper-cases the first character.
     */
    public static String capitalize(String value) {
        if (isNullOrEmpty(value)) {
            return value;
        }
        return value.substring(0, 1).toUpperCase(Locale.getDefault()) + value.substring(1);
    }

    public static String getShortClassName(Object value) {
        return (value == null) ? "null" : getShortClassName(value.getClass());
    }

    /**
     * The class name without its package; a nested class keeps its outer class, e.g. "Outer$Inner".
     */
    public static String getShortClassName(Class<?> cls) {
        if (cls == null) {
            return "null";
        }
        final String name = cls.getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * Same as {@link #getTimeDurationString(Context, long, boolean, TimeUnit)} without rounding.
     */
    public static String getTimeDurationString(Context context, long durationMillis, TimeUnit smallestUnit) {
        return getTimeDurationString(context, durationMillis, false, smallestUnit);
    }

    /**
     * Returns a duration as words, e.g. "1 hour 5 minutes", from days down to smallestUnit. Parts that are zero are
     * left out; a duration below one smallestUnit gives "0" of that unit.
     *
     * @param round true to round to the nearest smallestUnit, false to drop what is below it.
     */
    public static String getTimeDurationString(Context context, long durationMillis, boolean round, TimeUnit smallestUnit) {
        final long unitMillis = smallestUnit.toMillis(1);
        long remaining = (round ? durationMillis + unitMillis / 2 : durationMillis) / unitMillis * unitMillis;
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < DURATION_UNITS.length && DURATION_UNITS[i].compareTo(smallestUnit) >= 0; i++) {
            final long count = DURATION_UNITS[i].convert(remaining, TimeUnit.MILLISECONDS);
            remaining -= DURATION_UNITS[i].toMillis(count);
            if (count != 0 || (sb.length() == 0 && DURATION_UNITS[i] == smallestUnit)) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(context.getResources().getQuantityString(DURATION_PLURALS[i], (int) count, count));
            }
        }
        return sb.toString();
    }

    /**
     * Returns the low nBytes bytes of value in lowercase hex.
     *
     * @param bigEndian true for the most significant byte first, so (0x0E0A, 2, true) gives "0e0a".
     */
    public static String bytesToHexString(short value, int nBytes, boolean bigEndian) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nBytes; i++) {
            final int shift = 8 * (bigEndian ? nBytes - 1 - i : i);
            sb.append(String.format(Locale.US, "%02x", (value >> shift) & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Returns value in lowercase hex, zero-padded to at least digits digits.
     */
    public static String toHexString(int value, int digits) {
        return String.format(Locale.US, "%0" + digits + "x", value);
    }

    /**
     * Returns up to max bytes from offset in lowercase hex, e.g. "0a1b2c", followed by "..." when showOverflow is
     * set and bytes were left out; null gives "null".
     */
    public static String toHexString(byte[] bytes, int offset, int max, boolean showOverflow) {
        if (bytes == null) {
            return "null";
        }
        final int end = Math.min(bytes.length, offset + max);
        final StringBuilder sb = new StringBuilder();
        for (int i = offset; i < end; i++) {
            sb.append(String.format(Locale.US, "%02x", bytes[i] & 0xFF));
        }
        if (showOverflow && end < bytes.length) {
            sb.append("...");
        }
        return sb.toString();
    }

    /**
     * True when both are non-null and equal.
     */
    public static boolean equalsNotNull(String a, String b) {
        return a != null && a.equals(b);
    }

    /**
     * The UTF-8 bytes of value.
     */
    public static byte[] getBytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
