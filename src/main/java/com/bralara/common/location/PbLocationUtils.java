/*
 * Static helpers for android.location.Location: factories that stamp a fixed provider name on
 * locations built from doubles, numeric strings or a LatLng; a debug formatter; a pipe-delimited
 * text form that locationToString writes and locationFromString reads back; equality on
 * coordinates with optional time; and latitude/longitude text in decimal or
 * degrees-minutes-seconds. Most factory overloads funnel into newLocation(double, double, Long). A
 * second part queries the Google Maps Distance Matrix web service through Android Networking. It
 * parses the first origin/destination pair into a parcelable DrivingDirectionsInfo and reports
 * that, or a failure, through a DrivingDirectionsETACallback.
 */
package com.bralara.common.location;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.gms.maps.model.LatLng;
import com.bralara.common.annotations.NonNullNonEmpty;
import com.bralara.common.content.PbJsonUtils;
import com.bralara.common.logging.PbLog;
import com.bralara.common.network.PbWebAddress;
import com.bralara.common.util.PbLong;
import com.bralara.common.util.PbUtils;

import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PbLocationUtils {
	private static final String logTag = PbLog.TAG(PbLocationUtils.class);

	public static final String DEFAULT_PROVIDER = "Bralara";

	public static final LatLng LATLNG_SEATTLE = new LatLng(47.6220926, -122.1809301);

	/**
	 * Static initializers run in textual order, so LATLNG_SEATTLE is already set here; declared
	 * after this line it would still be null and this would become a 0,0 location. This is one
	 * shared mutable instance, so a setter called on it is seen by every user.
	 */
	public static final Location LOCATION_SEATTLE = PbLocationUtils.newLocation(LATLNG_SEATTLE);

	private PbLocationUtils() {
	}

	public static Location newLocation() {
		return new Location(DEFAULT_PROVIDER);
	}

	public static Location newLocation(LatLng latlng) {
		// A null LatLng yields a location at the default 0,0 with the default provider, not null.
		return (latlng != null) ? newLocation(latlng.latitude, latlng.longitude) : newLocation();
	}

	public static Location newLocation(String lat, String lng) {
		return newLocation(lat, lng, (Long) null);
	}

	public static Location newLocation(String lat, String lng, String timeMs) {
		// Whatever PbUtils.parseStringToLong returns is passed on; a null result leaves the time
		// unset.
		return newLocation(lat, lng, PbUtils.parseStringToLong(timeMs));
	}

	public static Location newLocation(String lat, String lng, Long timeMs) {
		// If parseStringToDouble returns null for either string, the doubleValue() unboxing throws
		// NullPointerException.
		return newLocation(PbUtils.parseStringToDouble(lat).doubleValue(),
				PbUtils.parseStringToDouble(lng).doubleValue(), timeMs);
	}

	public static Location newLocation(double lat, double lng) {
		return newLocation(lat, lng, null);
	}

	public static Location newLocation(double lat, double lng, Long timeMs) {
		Location l = newLocation();
		l.setLatitude(lat);
		l.setLongitude(lng);
		// With no time given, the Location keeps its default time of 0.
		if (timeMs != null)
			l.setTime(timeMs.longValue());
		return l;
	}

	public static String toString(Location l) {
		if (l == null)
			return "null";

		StringBuilder sb = new StringBuilder();
		sb.append("Location[");
		sb.append(l.getProvider());
		if (l.isFromMockProvider())
			sb.append(" mock");
		// Locale.US keeps a dot as decimal separator on any device; six decimals turn 47.6220926
		// into 47.622093.
		sb.append(String.format(Locale.US, " %.6f,%.6f", l.getLatitude(), l.getLongitude()));

		final long time = l.getTime();
		sb.append(" t=");
		// Date.toString uses the default time zone, so the raw milliseconds follow in parentheses.
		sb.append(new Date(time));
		sb.append('(');
		sb.append(time);
		sb.append(')');

		sb.append(" et=");
		sb.append(l.getElapsedRealtimeNanos());

		if (l.hasAccuracy())
			sb.append(String.format(Locale.US, " acc=%.0f", l.getAccuracy()));
		else
			sb.append(" acc=?");
		if (l.hasAltitude())
			sb.append(" alt=").append(l.getAltitude());
		if (l.hasSpeed())
			sb.append(" vel=").append(l.getSpeed());
		if (l.hasBearing())
			sb.append(" bear=").append(l.getBearing());
		Bundle b = l.getExtras();
		sb.append(" extras=");
		if (b == null)
			sb.append("null");
		else
			sb.append(" {").append(b).append('}');

		sb.append(']');
		return sb.toString();
	}

	public static Location locationFromString(@NonNullNonEmpty String provider,
			String s) {
		if (s == null)
			return null;

		Location l = null;
		// split takes a regex in which a bare "|" matches the empty string and would split between
		// every character; quoting makes it a literal pipe.
		String fields[] = s.split(Pattern.quote("|"));
		// Any other field count returns null; split drops trailing empty strings, so "1|2|" gives
		// two fields and also yields null.
		if (fields.length == 3) {
			double lat = PbUtils.parseStringToDouble(fields[0]).doubleValue();
			double lng = PbUtils.parseStringToDouble(fields[1]).doubleValue();
			// Time is parsed as a double and truncated by longValue(); the latitude and longitude
			// unboxing above throws on a null parse result.
			Double timeMs = PbUtils.parseStringToDouble(fields[2]);
			l = new Location(provider);
			l.setLatitude(lat);
			l.setLongitude(lng);
			if (timeMs != null)
				l.setTime(timeMs.longValue());
		}
		return l;
	}

	public static String locationToString(Location l) {
		if (l == null)
			return null;
		// %f rounds to six decimals, so 47.6220926 with time 0 becomes "47.622093|-122.180930|0",
		// and a location read back from it may not pass equals() against the one written.
		return String.format(Locale.US, "%f|%f|%d", l.getLatitude(), l.getLongitude(), l.getTime());
	}

	public static boolean equalsIgnoreTime(Location l1, Location l2) {
		return equals(l1, l2, true);
	}

	public static boolean equals(Location l1, Location l2) {
		return equals(l1, l2, false);
	}

	public static boolean equals(Location l1, Location l2, boolean ignoreTime) {
		if (l1 == l2)
			return true;
		if (l1 == null || l2 == null)
			return false;

		// Double.compare, unlike ==, treats NaN as equal to NaN and 0.0 as different from -0.0.
		boolean equal = Double.compare(l1.getLatitude(), l2.getLatitude()) == 0
				&& Double.compare(l1.getLongitude(), l2.getLongitude()) == 0;

		if (equal && !ignoreTime) {
			// Time is checked only after the coordinates match; provider, accuracy, altitude and
			// the other fields are never compared.
			equal = PbLong.compare(l1.getTime(), l2.getTime()) == 0;
		}

		return equal;
	}

	public static String toLatLongString(Location location) {
		return toLatLongString(location, false);
	}

	public static String toLatLongString(Location location, boolean convertToDegreesMinutesSeconds) {

		if (location == null)
			return null;
		return toLatLongString(location.getLatitude(), location.getLongitude(), convertToDegreesMinutesSeconds);
	}

	public static String toLatLongString(LatLng latLng) {
		return toLatLongString(latLng, false);
	}

	public static String toLatLongString(LatLng latLng, boolean convertToDegreesMinutesSeconds) {
		if (latLng == null)
			return null;
		return toLatLongString(latLng.latitude, latLng.longitude, convertToDegreesMinutesSeconds);
	}

	public static String toLatLongString(double latDecimal, double lngDecimal) {
		return toLatLongString(latDecimal, lngDecimal, false);
	}

	public static String toLatLongString(final double latDecimal, final double lngDecimal, boolean convertToDeg) {
		// Unlike toString and locationToString, this uses the device locale; in a comma-decimal
		// locale the decimal form reads "47,62209,-122,18093".
		final Locale l = Locale.getDefault();

		if (convertToDeg) {
			/*
			 * Convert decimal degrees to Degrees Minutes Seconds
			 */
			boolean northLatitude = latDecimal >= 0d;
			// The sign is kept as the hemisphere letter and the magnitude is split up: 47.6220926
			// gives 47 degrees, fraction 0.6220926, 37 whole minutes, and (0.6220926 - 37/60) *
			// 3600 = 19.53 seconds, so 47°37'19.53"N.
			double lat = Math.abs(latDecimal);
			// Get the degrees. Degrees are integer portion basically
			int latDeg = (int) lat;
			// Fractional part of a degree
			double latFraction = lat - latDeg;
			// Whole minutes
			int latMin = (int) (latFraction * 60.0);
			// Remaining seconds
			double latSec = (latFraction - latMin / 60.0) * 3600.0;

			// The same process for Longitude
			boolean eastLongitude = lngDecimal >= 0d;
			// Likewise -122.1809301 becomes W with 122 degrees, 10 minutes and 51.35 seconds.
			double lng = Math.abs(lngDecimal);
			// Get the degrees. Degrees are integer portion basically
			int lngDeg = (int) lng;
			// Fractional part of a degree
			double lngFraction = lng - lngDeg;
			// Whole minutes
			int lngMin = (int) (lngFraction * 60.0);
			// Remaining seconds
			double lngSec = (lngFraction - lngMin / 60.0) * 3600.0;

			return String.format(l, "%d\u00b0%d'%.2f\"%s,%d\u00b0%d'%.2f\"%s", latDeg, latMin, latSec,
					northLatitude ? "N" : "S", lngDeg, lngMin, lngSec, eastLongitude ? "E" : "W");
		} else {
			/*
			 * No degree-decimal conversion, just return decimal string in set
			 * format #,#
			 */
			return String.format(l, "%.5f,%.5f", latDecimal, lngDecimal);
		}
	}

	/**
	 * Immutable result of one Distance Matrix lookup: the resolved addresses, plus distance and
	 * duration both as display text and as numbers in meters and seconds.
	 */
	public static class DrivingDirectionsInfo implements Parcelable {
		public final String mAddressOrigin;
		public final String mAddressDestination;
		public final String mDistanceText;
		public final int mDistanceMeters;
		public final String mDurationText;
		public final int mDurationSeconds;

		/**
		 * Package-private, so outside this class instances come from the response parser or a
		 * parcel.
		 */
		DrivingDirectionsInfo(String originAddress, String destinationAddress,
				String distanceText, int distanceMeters, String durationText,
				int durationSeconds) {
			mAddressOrigin = originAddress;
			mAddressDestination = destinationAddress;
			mDistanceText = distanceText;
			mDistanceMeters = distanceMeters;
			mDurationText = durationText;
			mDurationSeconds = durationSeconds;
		}

		@Override
		public int describeContents() {
			// No file descriptors are held, so no content flags are reported.
			return 0;
		}

		/**
		 * Reads the contents of this object from a parcel, in the same order
		 * as they were written by {@link #writeToParcel(Parcel, int)}.
		 * 
		 * @param parcel
		 */
		DrivingDirectionsInfo(Parcel parcel) {
			// Reads must follow exactly the order and types written at writeToParcel; reordering
			// either side silently shifts every later field.
			mAddressOrigin = parcel.readString();
			mAddressDestination = parcel.readString();
			mDistanceText = parcel.readString();
			mDistanceMeters = parcel.readInt();
			mDurationText = parcel.readString();
			mDurationSeconds = parcel.readInt();
		}

		/**
		 * Write out the contents of this object to the provided parcel
		 * 
		 * @param parcel
		 *            Where to write the data
		 * @param flags
		 *            Additional flags about how the object should be written
		 */
		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			parcel.writeString(mAddressOrigin);
			parcel.writeString(mAddressDestination);
			parcel.writeString(mDistanceText);
			parcel.writeInt(mDistanceMeters);
			parcel.writeString(mDurationText);
			parcel.writeInt(mDurationSeconds);
		}

		/**
		 * Implements the Parcelable.Creator interface, required for your object
		 * to be able to construct itself from a parcel, e.g. when intents or
		 * bundles are passing data
		 */
		public static final Parcelable.Creator<DrivingDirectionsInfo> CREATOR = new Parcelable.Creator<DrivingDirectionsInfo>() {
			/**
			 * Given a parcel, create a new instance of this type
			 * 
			 * @param in
			 *            The parcel to use
			 * @return new instance of this type
			 */
			@Override
			public DrivingDirectionsInfo createFromParcel(Parcel in) {
				return new DrivingDirectionsInfo(in);
			}

			@Override
			public DrivingDirectionsInfo[] newArray(int size) {
				return new DrivingDirectionsInfo[size];
			}
		};
	}

	public interface DrivingDirectionsETACallback {
		void onFailure();

		void onSuccess(DrivingDirectionsInfo directionsInfo);
	}

	/**
	 * Make a driving distance and time matrix request to the Google Maps
	 * Distance Matrix API. Callback with the distance and time if successful.
	 * 
	 * @param origins
	 * @param destinations
	 *            Both are usually lat,lng but can be a human readable address
	 * @param useMetricUnits
	 *            true for metric units, false for imperial units
	 * @param callback
	 */
	public static void getDrivingDirectionsETA(@NonNull String origins, @NonNull String destinations, boolean useMetricUnits, DrivingDirectionsETACallback callback) {
		String units = useMetricUnits ? "metric" : "imperial";
		// The endpoint URL is passed through PbWebAddress.onServerSetting before use; units
		// selects how the text fields are worded, while the numeric values stay in meters and
		// seconds.
		ANRequest anReq = AndroidNetworking.get(PbWebAddress.onServerSetting("https://maps.googleapis.com/maps/api/distancematrix/json"))
				.addQueryParameter("units", units)
				.addQueryParameter("origins", origins)
				.addQueryParameter("destinations", destinations)
				.build();
		PbLog.i(logTag, "triggerAction: SendTextAction request=" + anReq.getUrl());
		anReq.getAsJSONObject(new JSONObjectRequestListener() {
			// Both the response status and the element status are compared against this
			// case-insensitively.
			private static final String STATUS_OK = "OK";

			@Override
			public void onResponse(JSONObject response) {
				PbLog.i(logTag, "onResponse: response=" + PbJsonUtils.toString(response, 2));

				DrivingDirectionsInfo directionsInfo = null;
				try {
					// Any top-level status other than OK leaves directionsInfo null and leads to
					// onFailure below.
					if (STATUS_OK.equalsIgnoreCase(response.getString("status"))) {
						// Empty address arrays make getString(0) throw JSONException, which is
						// caught below.
						String originAddr = response.getJSONArray("origin_addresses").getString(0);
						String destinationAddr = response.getJSONArray("destination_addresses").getString(0);

						/*
						 * Only the first row (first origin) and its first
						 * element (first destination) are used.
						 */
						JSONObject firstElement = response.getJSONArray("rows").getJSONObject(0)
								.getJSONArray("elements").getJSONObject(0);
						/*
						 * Each element has its own status
						 */
						if (STATUS_OK.equalsIgnoreCase(firstElement.getString("status"))) {
							// An element whose own status is not OK, such as a pair with no route,
							// also leaves directionsInfo null.
							JSONObject distanceObj = firstElement.getJSONObject("distance");
							String distanceTxt = distanceObj.getString("text");
							int distanceMeters = distanceObj.getInt("value");

							JSONObject durationObj = firstElement.getJSONObject("duration");
							String durationTxt = durationObj.getString("text");
							int durationSeconds = durationObj.getInt("value");

							directionsInfo = new DrivingDirectionsInfo(originAddr, destinationAddr,
									distanceTxt, distanceMeters, durationTxt, durationSeconds);
						}
					}

				} catch (JSONException e) {
					// Missing keys or wrong types land here, are logged, and fall through to the
					// failure branch.
					PbLog.w(logTag, "onResponse: EXCEPTION", e);
				}

				// Each response triggers exactly one callback, onSuccess or onFailure.
				if (directionsInfo != null) {
					callback.onSuccess(directionsInfo);
				} else {
					PbLog.w(logTag, "onResponse: Failed to parse ETA response");
					callback.onFailure();
				}
			}

			@Override
			public void onError(ANError anError) {
				PbLog.w(logTag, "onError: error=" + anError);
				PbLog.w(logTag, "onError: Failed to get ETA response");
				// Network and HTTP errors reach the caller only as onFailure; the ANError details
				// are only logged.
				callback.onFailure();
			}
		});
	}
}
