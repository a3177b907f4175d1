package com.bralara.common.util;

import android.content.Context;

import com.bralara.common.R;

import java.text.DecimalFormat;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class PbMetricUtils {
	/**
	 * Used by metersToMiles; 1609.34 meters is one mile.
	 */
	public static final double METERS_PER_MILE = 1609.34;

	/**
	 * Country codes compared with Locale.getCountry(). The set is public and mutable, so adding a
	 * code changes isMetric for that country.
	 */
	public static final Set<String> IMPERIAL_LOCALES = new LinkedHashSet<>();

	static {
		IMPERIAL_LOCALES.add("US");
		IMPERIAL_LOCALES.add("LR");
		IMPERIAL_LOCALES.add("MM");
	}

	private PbMetricUtils() {

	}

	public static boolean isMetric() {
		return isMetric((Locale) null);
	}

	/**
	 * @param locale A locale to check for imperial usage.
	 * @return True if the metric system is in use for the specified locale; false for imperial units.
	 */
	public static boolean isMetric(Locale locale) {
		// Null means use the device's current default locale.
		if (locale == null) {
			locale = Locale.getDefault();
		}

		// Only the country part of the locale decides; language is ignored.
		return !IMPERIAL_LOCALES.contains(locale.getCountry());
	}

	/**
	 * @see #getTemperatureText(Context, int, boolean, boolean)
	 */
	public static String getTemperatureText(final Context context, final int temperature, final boolean metric) {
		return getTemperatureText(context, temperature, metric, true);
	}

	/**
	 * @param context        A context to use for obtaining String resources.
	 * @param temperature    A temperature in degrees Celsius.
	 * @param metric         Use metric units in output.
	 * @param includeSymbol  Include symbol.
	 * @return A human readable temperature in metric or imperial units, from an integer input in degrees Celsius.
	 */
	public static String getTemperatureText(final Context context, final int temperature, final boolean metric, final boolean includeSymbol) {

		String temperatureText;

		// Integer.MIN_VALUE marks an unknown reading and prints as "?". The unit symbol is still
		// added if requested.
		if (temperature == Integer.MIN_VALUE) {
			temperatureText = "?";
		} else {
			int temperatureValue = temperature;

			if (!metric) {
				final double temperatureFahrenheit = celsiusToFahrenheit(temperatureValue);
				// Rounded to the nearest whole degree after conversion: 21 C gives 69.8, shown as
				// +70.
				temperatureValue = (int) Math.round(temperatureFahrenheit);
			}

			// The pattern always shows a sign on non-zero values: 5 gives "+5" and -3 gives "-3".
			final DecimalFormat formatter = new DecimalFormat("+#;-#");
			temperatureText = formatter.format(temperatureValue);
		}

		if (includeSymbol) {
			if (metric) {
				// The resource strings wrap the number with the unit symbol.
				temperatureText = context.getString(R.string.temperature_metric_celsius, temperatureText);
			} else {
				temperatureText = context.getString(R.string.temperature_imperial_fahrenheit, temperatureText);
			}

		}

		return temperatureText;
	}

	/**
	 * Convert meters per second to miles per hour.
	 *
	 * @param metersPerSecond The speed in meters per second.
	 * @return The speed in miles per hour.
	 */
	public static double metersPerSecondToMilesPerHour(final double metersPerSecond) {
		// Take distance per second and multiply it out for an hour
		return metersToMiles(metersPerSecond) * 60.0 * 60.0;
	}

	/**
	 * @param metersPerSecond The speed, in meters per second.
	 * @param metric          Use metric units in output.
	 * @return A human readable speed in metric or imperial units, from a double input in meters per second.
	 */
	public static String getSpeedText(final double metersPerSecond, final boolean metric) {
		final String speedText;

		// NaN and infinities print as "?.?" instead of a number.
		if (Double.isNaN(metersPerSecond) || Double.isInfinite(metersPerSecond)) {
			speedText = "?.?";
		} else {
			final double speedValue;

			if (metric) {
				speedValue = metersPerSecondToKilometersPerHour(metersPerSecond);
			} else {
				speedValue = metersPerSecondToMilesPerHour(metersPerSecond);
			}

			// One decimal in the default locale, so some locales use a comma. 10 m/s gives "36.0"
			// km/h or "22.4" mph.
			speedText = String.format(Locale.getDefault(), "%.1f", speedValue);
		}

		return speedText;
	}

	/**
	 * @param metersPerSecondSquared The acceleration, in meters per second squared.
	 * @return A human readable acceleration from a double input in meters per second squared.
	 */
	public static String getAccelerationText(final double metersPerSecondSquared) {
		final String accelerationText;

		if (Double.isNaN(metersPerSecondSquared) || Double.isInfinite(metersPerSecondSquared)) {
			accelerationText = "?.?";
		} else {
			accelerationText = String.format(Locale.getDefault(), "%.1f", metersPerSecondSquared);
		}

		return accelerationText;
	}

	/**
	 * Convert degrees Celsius to degrees Fahrenheit.
	 *
	 * @param celsius the temperature in degrees Celsius
	 * @return the temperature in degrees Fahrenheit
	 */
	public static double celsiusToFahrenheit(final double celsius) {

		final double offset = 32;       // Offset for Celsius to Fahrenheit difference

		// For example 20 C gives 68 F, and -40 C gives -40 F.
		return celsius * 9.0 / 5.0 + offset;
	}

	/**
	 * Convert meters per second to kilometers per hour.
	 *
	 * @param metersPerSecond The speed in meters per second.
	 * @return The speed in kilometers per hour.
	 */
	public static double metersPerSecondToKilometersPerHour(final double metersPerSecond) {
		// Dividing by 1000 and multiplying by 3600 means 1 m/s gives 3.6 km/h.
		return metersPerSecond / 1000.0 * 60.0 * 60.0;
	}

	/**
	 * Convert meters to miles.
	 *
	 * @param meters The distance in meters.
	 * @return The distance in miles.
	 */
	public static double metersToMiles(final double meters) {
		return meters / METERS_PER_MILE;
	}
}
