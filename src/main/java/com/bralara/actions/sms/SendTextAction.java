/*
 * Sends a user-written SMS to one or more numbers when triggered. The text can be prefixed with a
 * map link for a given position and a line giving distance, arrival time and trip duration. The
 * numbers, the message and the switches live in fields that loadConfiguration and
 * saveConfiguration move to and from the configuration bundle, while the nested view holder copies
 * them into its widgets on bind and back on save. Contact picking appends numbers to the stored
 * list, and place picking stores or clears an ETA location string. The trigger either sends
 * directly through SmsManager or hands the text to an SMS app through an intent.
 */
package com.bralara.actions.sms;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v7.widget.SwitchCompat;
import android.telephony.SmsManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.bralara.actions.Action;
import com.bralara.actions.ActionsAdapter;
import com.bralara.actions.R;
import com.bralara.common.location.PbLocationUtils;
import com.bralara.common.logging.PbLog;
import com.bralara.common.os.PbPlatformManager;
import com.bralara.common.os.PbPlatformUtils;
import com.bralara.common.util.PbDateUtils;
import com.bralara.common.util.PbMetricUtils;
import com.bralara.common.util.PbStringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SendTextAction extends Action {
	public static final String		ID = "SendTextAction";
	/**
	 * Extras key for the epoch time in milliseconds at which the ETA was requested; without it no
	 * ETA line is written.
	 */
	public static final String			EXTRA_ETA_REQUEST_TIME_MILLIS = ID
			+ ".EXTRA_ETA_REQUEST_TIME_MILLIS";
	/**
	 * Extras key choosing kilometres when true and miles otherwise; a missing key means miles.
	 */
	public static final String			EXTRA_ETA_METRIC = ID + ".EXTRA_ETA_METRIC";
	/**
	 * Extras key for a parcelable PbLocationUtils.DrivingDirectionsInfo that supplies the distance
	 * and the duration.
	 */
	public static final String			EXTRA_DRIVING_DIRECTIONS_INFO = ID + ".EXTRA_DRIVING_DIRECTIONS_INFO";
	private static final String[]	PERMISSIONS_TRIGGER = new String[] { Manifest.permission.SEND_SMS };
	private static final String		TAG = PbLog.TAG(SendTextAction.class);
	private String								mTextMobilePhoneNumbers;
	private String								mTextMessage;
	private boolean								mTextLocation;
	private boolean								mTextDirect;
	private static final String		KEY_TEXT_MOBILE_PHONE_NUMBERS = "TextMobilePhoneNumbers";
	private static final String		KEY_TEXT_MESSAGE = "TextMessage";
	private static final String		KEY_TEXT_LOCATION = "TextLocation";
	private static final String		KEY_TEXT_DIRECT = "TextDirect";
	private static final String		KEY_TEXT_ETA_LOCATION = "TextETALocation";
	/**
	 * Latitude/longitude string from the place picker, or null when no ETA destination is set.
	 */
	private String								mTextETALocation;

	public SendTextAction(final PbPlatformManager platformManager) {
		super(platformManager, ID, R.string.action_send_text_title,
				R.string.action_send_text_subtitle, R.drawable.button_action_send_text,
				R.string.action_send_text_information);
	}

	public String getTextETALocation() {
		return mTextETALocation;
	}

	@Override
	public String[] getTriggerPermissions() {
		return PERMISSIONS_TRIGGER;
	}

	@Override
	public String getTriggerPermissionRequiredToText(final String permission) {
		String result = null;

		// Return null if we don't have rationale for requesting the given permission.
		switch (permission) {
		case Manifest.permission.SEND_SMS:
			result = getString(R.string.action_send_text_trigger_permission_rationale);
		}

		return result;
	}

	@Override
	@NonNull
	protected Bundle loadConfiguration(@NonNull final Bundle configuration) {
		super.loadConfiguration(configuration);

		mTextMobilePhoneNumbers = configuration.getString(KEY_TEXT_MOBILE_PHONE_NUMBERS, "");
		mTextMessage = configuration.getString(KEY_TEXT_MESSAGE, "");
		// In a fresh configuration, the location link and direct sending both start on and the ETA
		// location starts as null.
		mTextLocation = configuration.getBoolean(KEY_TEXT_LOCATION, true);
		mTextETALocation = configuration.getString(KEY_TEXT_ETA_LOCATION, null);
		mTextDirect = configuration.getBoolean(KEY_TEXT_DIRECT, true);
		return configuration;
	}

	@Override
	@NonNull
	protected Bundle saveConfiguration(@NonNull final Bundle configuration) {
		super.saveConfiguration(configuration);

		configuration.putString(KEY_TEXT_MOBILE_PHONE_NUMBERS, mTextMobilePhoneNumbers);
		configuration.putString(KEY_TEXT_MESSAGE, mTextMessage);
		configuration.putBoolean(KEY_TEXT_LOCATION, mTextLocation);
		configuration.putString(KEY_TEXT_ETA_LOCATION, mTextETALocation);
		configuration.putBoolean(KEY_TEXT_DIRECT, mTextDirect);
		return configuration;
	}

	@NonNull
	@Override
	protected ActionTriggerResult triggerInternal(@NonNull final ActionTriggerCallbacks callbacks,
			final Bundle extras) {

		// -1 marks a value as absent, and the ETA block below runs only when both the request time
		// and the duration were supplied.
		String latlong = null;
		String locationString = "";
		long requestTimeMillis = -1;
		boolean etaMetric = false;
		int distanceMeters = -1;
		int durationSeconds = -1;
		String durationText = "";
		long arrivalTime = -1;
		if (extras != null) {
			latlong = extras.getString("Action.EXTRA_LATITUDE_LONGITUDE");
			requestTimeMillis = extras.getLong(EXTRA_ETA_REQUEST_TIME_MILLIS, -1L);
			etaMetric = extras.getBoolean(EXTRA_ETA_METRIC, false);

			final PbLocationUtils.DrivingDirectionsInfo info = (PbLocationUtils.DrivingDirectionsInfo) extras
					.getParcelable(EXTRA_DRIVING_DIRECTIONS_INFO);
			if (info != null) {
				final String addressOrigin = info.mAddressOrigin;
				final String addressDestination = info.mAddressDestination;
				final String distanceText = info.mDistanceText;
				distanceMeters = info.mDistanceMeters;
				durationText = info.mDurationText;
				durationSeconds = info.mDurationSeconds;
			}
		}
		if (mTextLocation) {
			if (latlong != null) {
				// The coordinate string goes in as the q query parameter, so appendQueryParameter
				// percent-encodes characters a URI cannot hold raw.
				final Uri uri = Uri.parse("http://maps.apple.com/").buildUpon()
						.appendQueryParameter("q", latlong).build();
				locationString += uri.toString();
				locationString += " ";
			}
		}
		if (requestTimeMillis != -1) {
			if (durationSeconds != -1) {
				// Seconds are widened to milliseconds in long arithmetic; a request at time T with
				// 1500 seconds of driving gives an arrival at T + 1,500,000 ms.
				arrivalTime = requestTimeMillis + durationSeconds * 1000L;
				String distanceString;
				if (etaMetric) {
					// Kilometers
					final double distanceKilometers = (((double) distanceMeters) / 1000.0);
					distanceString = getString(R.string.action_send_text_eta_kilometer,
							distanceKilometers);
				} else {
					// Miles
					final double distanceMiles = PbMetricUtils.metersToMiles(distanceMeters);
					// One mile or less uses the singular string, so 0.8 and 1.0 both take the
					// singular form while 1.2 takes the plural.
					if (distanceMiles > 1.0) {
						distanceString = getString(R.string.action_send_text_eta_miles_plural,
								distanceMiles);
					} else {
						distanceString = getString(R.string.action_send_text_eta_mile_single,
								distanceMiles);
					}
				}

				final Calendar requestDate = Calendar.getInstance();
				requestDate.setTime(new Date(requestTimeMillis));

				final Calendar arrivalDate = Calendar.getInstance();
				arrivalDate.setTime(new Date(arrivalTime));

				// The time is always shown, and the date and year are added only when the arrival
				// falls on another day of the year or in another year. A request ten minutes
				// before midnight on a year's last day with a 20-minute drive adds both flags,
				// while a 10-minute drive that ends on the same day shows only the time.
				int flags = DateUtils.FORMAT_SHOW_TIME;
				if (requestDate.get(Calendar.DAY_OF_YEAR) != arrivalDate.get(Calendar.DAY_OF_YEAR)) {
					flags |= DateUtils.FORMAT_SHOW_DATE;
				}
				if (requestDate.get(Calendar.YEAR) != arrivalDate.get(Calendar.YEAR)) {
					flags |= DateUtils.FORMAT_SHOW_YEAR;
				}

				final Context context = callbacks.getContext();

				final String arrivalString = PbDateUtils.formatDateTime(context, arrivalTime, flags);

				final TimeUnit units;
				// Trips under a minute are formatted in seconds and longer ones in minutes, so 45
				// seconds uses seconds and 1500 seconds uses minutes.
				if (durationSeconds < 60) {
					units = TimeUnit.SECONDS;
				} else {
					units = TimeUnit.MINUTES;
				}
				final String durationString = PbStringUtils.getTimeDurationString(context,
						durationSeconds * 1000L, true, units);

				// The ETA text comes after any map link, and each piece ends in a space so the
				// pieces and the message stay separated.
				locationString += getString(
						R.string.action_send_text_eta_distance_away_time_duration, distanceString,
						arrivalString, durationString);
				locationString += " ";
			}
		}
		// The custom message always comes last; with an empty message, trim removes the space left
		// after the last prefix piece, and with no prefix the message stands alone.
		final String message = (locationString + mTextMessage).trim();
		// The direct path sends the message to each number of the stored list, which the contact
		// picker separates with ", ". The other path opens an SMS composer with the numbers encoded
		// into an smsto: URI and the body in "sms_body".
		if (mTextDirect) {
			final SmsManager smsManager = SmsManager.getDefault();
			// Splitting on commas and trimming turns "a, b" into "a" and "b", and each gets its
			// own multipart send, so long texts are divided into SMS-sized parts.
			for (String number : mTextMobilePhoneNumbers.split(",")) {
				number = number.trim();
				PbLog.v(TAG, "+smsManager.sendMultipartTextMessage(" + PbStringUtils.quote(number) + ", null, "
						+ PbStringUtils.quote(message) + ", null, null)");
				smsManager.sendMultipartTextMessage(number, null, smsManager.divideMessage(message),
						null, null);
				PbLog.v(TAG, "-smsManager.sendMultipartTextMessage(" + PbStringUtils.quote(number) + ", null, "
						+ PbStringUtils.quote(message) + ", null, null)");
			}
		} else {
			// The whole list is encoded into one URI, so its commas and spaces are percent-escaped
			// and left for the receiving app to interpret.
			final Uri uri = Uri.parse("smsto:" + Uri.encode(mTextMobilePhoneNumbers));
			final Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(uri);
			intent.putExtra("sms_body", message);
			callbacks.startActivity(intent);
		}
		// The toast shows the stored list as typed, on both paths.
		final String toastMessage = mPlatformManager.getString(R.string.action_sent_text_toast,
				mTextMobilePhoneNumbers);
		return new ActionTriggerResult(this, extras, null, true, toastMessage);
	}

	@Override
	public ActionViewHolder onCreateViewHolder(final ViewGroup parent) {
		return new SendTextActionViewHolder(parent);
	}

	@Override
	public void onSelectContactActivityResult(final Intent data, final Bundle map) {
		super.onSelectContactActivityResult(data, map);
		final String value = map.getString(ContactsContract.CommonDataKinds.Phone.NUMBER);
		if (mTextMobilePhoneNumbers == null) {
			mTextMobilePhoneNumbers = "";
		}
		// The separator is inserted only when the list already has content, so one pick into an
		// empty list gives just the number and a second pick gives "first, second".
		if (mTextMobilePhoneNumbers.length() > 0) {
			mTextMobilePhoneNumbers += ", ";
		}
		mTextMobilePhoneNumbers += value;
	}

	@Override
	public Place onPlacePickerResult(final Intent data, final int resultCode, final Bundle map) {
		Place place = super.onPlacePickerResult(data, resultCode, map);

		PbLog.i(TAG, "onPlacePickerResult: place=" + place);
		// A null place clears the ETA location, which leaves the ETA switch unchecked on the next
		// bind.
		if (place != null) {
			final CharSequence address = place.getAddress();
			PbLog.i(TAG, "onPlacePickerResult: address=" + PbStringUtils.quote(address));
			final LatLng latLng = place.getLatLng();
			PbLog.i(TAG, "onPlacePickerResult: latlng=" + latLng);
			// Stored as a string so that it fits the configuration bundle through putString.
			mTextETALocation = PbLocationUtils.toLatLongString(latLng);
			PbLog.i(TAG, "onPlacePickerResult: mTextETALocation=" + PbStringUtils.quote(mTextETALocation));
		} else {
			mTextETALocation = null;
		}

		return place;
	}

	public static class SendTextActionViewHolder extends ActionViewHolder {
		private EditText			mEditTextMobilePhoneNumbers;
		private EditText			mEditTextMessage;
		private SwitchCompat	mSwitchTextLocation;
		private SwitchCompat	mSwitchTextDirect;
		private SwitchCompat	mSwitchTextETA;

		public SendTextActionViewHolder(final ViewGroup parent) {
			super(parent);
		}

		@NonNull
		@Override
		protected SendTextAction getAction() {
			return (SendTextAction) super.getAction();
		}

		@Override
		public void onBind(@NonNull final ActionsAdapter adapter,
				@NonNull final LayoutInflater inflater, @NonNull final Action action,
				@NonNull final ActionUiCallbacks callbacks) {
			super.onBind(adapter, inflater, action, callbacks);

			final View root = inflateContent(inflater, R.layout.action_config_text);

			mEditTextMobilePhoneNumbers = (EditText) root.findViewById(R.id.editTextContacts);
			mEditTextMessage = (EditText) root.findViewById(R.id.editTextMessage);
			mSwitchTextLocation = (SwitchCompat) root.findViewById(R.id.switchLocation);
			mSwitchTextETA = (SwitchCompat) root.findViewById(R.id.switchETA);
			mSwitchTextDirect = (SwitchCompat) root.findViewById(R.id.switchDirect);

			final ImageButton addButton = (ImageButton) root.findViewById(R.id.buttonAddContact);
			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Saved first so typed numbers and text are in the action's fields before the
					// picked number is appended to its list.
					actionSave();
					final SendTextAction textAction = getAction();
					textAction.startSelectContactActivityForResult();
				}
			});

			mSwitchTextETA.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					boolean checked = mSwitchTextETA.isChecked();
					if (checked) {
						// Only checking the switch starts the place picker. Unchecking clears the
						// stored ETA location. The current edits are saved first, as
						// the fields are reloaded from the action when the picker answers.
						actionSave();
						action.startPlacePickerActivityForResult();
					} else {
						getAction().mTextETALocation = null;
					}
				}
			});

			final SendTextAction textAction = getAction();

			mEditTextMobilePhoneNumbers.setText(textAction.mTextMobilePhoneNumbers);
			mEditTextMessage.setText(textAction.mTextMessage);
			mSwitchTextLocation.setChecked(textAction.mTextLocation);
			// The ETA switch has no stored boolean of its own; it is checked exactly when an ETA
			// location is set.
			mSwitchTextETA.setChecked(textAction.mTextETALocation != null);
			mSwitchTextDirect.setChecked(textAction.mTextDirect);
		}

		@Override
		protected boolean actionSave() {
			final SendTextAction action = getAction();
			// The ETA location is not copied here; only the ETA switch listener and the place
			// picker result change it.
			action.mTextMobilePhoneNumbers = mEditTextMobilePhoneNumbers.getText().toString();
			action.mTextMessage = mEditTextMessage.getText().toString();
			action.mTextLocation = mSwitchTextLocation.isChecked();
			action.mTextDirect = mSwitchTextDirect.isChecked();
			return super.actionSave();
		}

		@Override
		protected boolean actionValidate() {
			// Both the number list and the message must be non-empty before the base validation
			// runs; the first empty field found shows its toast and stops the check.
			if (mEditTextMobilePhoneNumbers.getText().toString().length() == 0) {
				PbPlatformUtils.toastLong(getContext(), R.string.please_enter_at_least_one_mobile_phone_number);
				return false;
			}
			if (mEditTextMessage.getText().toString().length() == 0) {
				PbPlatformUtils.toastLong(getContext(), R.string.please_enter_a_message);
				return false;
			}
			return super.actionValidate();
		}
	}
}
