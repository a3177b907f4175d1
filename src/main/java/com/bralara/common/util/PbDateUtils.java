package com.bralara.common.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;

import com.bralara.common.PbRuntime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PbDateUtils {

	/**
	 * Locale.US keeps the digits and separators fixed whatever the device locale is. Example
	 * output: 2020/01/31 13:05:09.
	 */
	public static final SimpleDateFormat DATE_FORMAT_YMD_HMS = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

	private PbDateUtils() {

	}

	/**
	 * @param date The input {@link Date}.
	 * @return The {@link Date}'s {@link Date#getTime() time}, or null if the input is null.
	 */
	public static Long getTime(final Date date) {
		if (date != null) {
			return date.getTime();
		}

		return null;
	}

	/**
	 * @param date The input {@link Date date}.
	 * @return The date formatted as a {@link #DATE_FORMAT_YMD_HMS} string, with optional raw long time, or null if the input is null.
	 */
	public static String toString(final Date date, final boolean withRawTime) {
		// A null date gives null rather than throwing.
		if (date != null) {
			return toString(date.getTime(), withRawTime);
		}

		return null;
	}

	/**
	 * @param time The input {@link Date#getTime() date time} (in milliseconds);
	 * @return The date formatted as a {@link #DATE_FORMAT_YMD_HMS} string, with optional raw long time, or null if the input is null.
	 */
	public static String toString(final Long time, final boolean withRawTime) {
		return toString(time, DATE_FORMAT_YMD_HMS, withRawTime);
	}

	/**
	 * @param time The input {@link Date#getTime() date time} (in milliseconds);
	 * @return The date formatted with {@code dateFormat}, with optional raw long time, or null if the input is null.
	 */
	public static String toString(final Long time, final SimpleDateFormat dateFormat, final boolean withRawTime) {
		if (time == null) {
			return null;
		}

		// The Long is auto-unboxed and formatted as epoch milliseconds.
		String result = dateFormat.format(time);

		if (withRawTime) {
			// Appends the raw value, for example "2020/01/31 13:05:09 (1580475909000)".
			result += " (" + time + ")";
		}

		return result;
	}

	/**
	 * A null date passes through getTime as null, so the result is null.
	 */
	public static String formatDateTime(@NonNull final Context context, final Date date) {
		return formatDateTime(context, getTime(date));
	}

	public static String formatDateTime(@NonNull final Context context, final Date date, final int flags) {
		return formatDateTime(context, getTime(date), flags);
	}

	public static String formatDateTime(@NonNull final Context context, final Long time) {
		// Default flags show date, time and year.
		return formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR);
	}

	public static String formatDateTime(@NonNull final Context context, final Long time, final int flags) {
		// Null time yields null instead of a formatted string.
		if (time != null) {
			return DateUtils.formatDateTime(PbRuntime.getContext(context), time, flags);
		}

		return null;
	}
}
