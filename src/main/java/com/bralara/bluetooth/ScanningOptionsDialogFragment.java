/*
 * Shows a dialog for editing BLE scan settings. newInstance stores the current scan duration,
 * pause, SDK version, scan mode and minimum RSSI as fragment arguments, and onCreateDialog reads
 * them back under the same keys to preset spinners, a radio group and a seek bar. Listeners show
 * or hide the pause and scan mode groups as choices change. On OK, each hidden group is reported
 * as -1, and the collected values go to onScanOptions on the superclass's mCallback; Cancel only
 * closes the dialog.
 */
package com.bralara.bluetooth;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bralara.common.app.CallbackDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A scanning options dialog fragment implementation.
 * 
 */
public class ScanningOptionsDialogFragment extends CallbackDialogFragment<ScanningOptionsDialogFragmentCallbacks> {

	/**
	 * These two bounds set the range of the minimum RSSI slider; the 110-unit span between them is
	 * mapped onto seek bar progress 0 to 100.
	 */
	public static final int RSSI_MIN_VALUE = -120;
	public static final int RSSI_MAX_VALUE = -10;

	/**
	 * These keys must match the ones onCreateDialog reads, because a key missing there reads as 0
	 * from Bundle.getInt.
	 */
	public static ScanningOptionsDialogFragment newInstance(int bleScanDurationMillis, int bleScanPauseMillis,
	        int bleSdkVersion, int bleScanMode, int bleScanRssiMin) {
		Bundle args = new Bundle();
		args.putInt("ARG_BLE_SCAN_DURATION_MILLIS", bleScanDurationMillis);
		args.putInt("ARG_BLE_SCAN_PAUSE_MILLIS", bleScanPauseMillis);
		args.putInt("ARG_BLE_SDK_VERSION", bleSdkVersion);
		args.putInt("ARG_BLE_SCAN_MODE", bleScanMode);
		args.putInt("ARG_BLE_SCAN_RSSI_MIN", bleScanRssiMin);
		ScanningOptionsDialogFragment fragment = new ScanningOptionsDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Instantiates a new dialog fragment object. Required empty constructor per the Fragment documentation.
	 */
	public ScanningOptionsDialogFragment() {
		// Gives the superclass a callback whose onScanOptions does nothing, so the no-argument
		// constructor can build the fragment without a listener.
		super(new ScanningOptionsDialogFragmentCallbacks() {
			@Override
			public void onScanOptions(int scanDurationMillis, int scanPauseMillis, int sdkVersion, int scanMode,
			        int rssiMin) {
				/* no-op */
			}
		});
	}

	/**
	 * Called to create instance of dialog that will be shown.
	 * 
	 * @param savedInstanceState
	 *            The previously saved state object, or null if the fragment is being created anew.
	 * 
	 * @return The newly created dialog instance.
	 */
	@SuppressLint("InlinedApi")
	@Override
	public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {

		// Get arguments
		Bundle args = getArguments();
		final int bleScanDurationMillis = args.getInt("ARG_BLE_SCAN_DURATION_MILLIS");
		final int bleScanPauseMillis = args.getInt("ARG_BLE_SCAN_PAUSE_MILLIS");
		final int bleSdkVersion = args.getInt("ARG_BLE_SDK_VERSION");
		final int bleScanMode = args.getInt("ARG_BLE_SCAN_MODE");
		final int bleScanRssiMin = args.getInt("ARG_BLE_SCAN_RSSI_MIN");

		// Create list of unique durations (-1 means continuous)
		Set<Integer> scanDurationsSet = new LinkedHashSet<Integer>();
		// -1 is the Continuous entry. The current scan and pause values are added so that indexOf
		// below finds them even off the fixed grid, and the LinkedHashSet drops duplicates such as
		// a current value of 5000.
		scanDurationsSet.add(-1);
		scanDurationsSet.add(Integer.valueOf(bleScanDurationMillis));
		scanDurationsSet.add(Integer.valueOf(bleScanPauseMillis));
		// The fixed grid is 1000 to 9000 in steps of 1000, then 10000 to 55000 in steps of 5000,
		// then 60000, 90000 and 120000.
		for (int millis = 1000; millis < 10000; millis += 1000) {
			scanDurationsSet.add(Integer.valueOf(millis));
		}
		for (int millis = 10000; millis < 60000; millis += 5000) {
			scanDurationsSet.add(Integer.valueOf(millis));
		}
		for (int millis = 60000; millis <= 120000; millis += 30000) {
			scanDurationsSet.add(Integer.valueOf(millis));
		}

		// Sort scan durations list
		final ArrayList<Integer> scanDurations = new ArrayList<Integer>(scanDurationsSet);
		// Sorting puts -1 first and slots custom values into place; for example, a current
		// duration of 2500 gives -1, 1000, 2000, 2500, 3000 and so on.
		Collections.sort(scanDurations);

		// Create scan durations labels list
		ArrayList<String> scanDurationsLabels = new ArrayList<String>(scanDurationsSet.size());
		// Labels are built from the sorted list, so one spinner position indexes both lists. The
		// pause spinner shares these lists, so it also offers Continuous.
		for (int index = 0; index < scanDurations.size(); index++) {
			int scanDuration = scanDurations.get(index);
			String scanDurationString;
			if (scanDuration == -1) {
				scanDurationString = "Continuous";
			} else {
				scanDurationString = Integer.toString(scanDuration) + "ms";
			}
			scanDurationsLabels.add(scanDurationString);
		}

		// Create BLE scan mode values list (-1 means unspecified)
		final ArrayList<Integer> scanModes = new ArrayList<Integer>();
		// Positions here must match the label order below, because the OK handler maps a spinner
		// position back through this list.
		scanModes.add(-1);
		scanModes.add(ScanSettings.SCAN_MODE_LOW_POWER);
		scanModes.add(ScanSettings.SCAN_MODE_BALANCED);
		scanModes.add(ScanSettings.SCAN_MODE_LOW_LATENCY);

		// Create BLE scan mode labels list
		ArrayList<String> scanModesLabels = new ArrayList<String>();
		scanModesLabels.add("Unspecified");
		scanModesLabels.add(PbBleScanner.scanModeToString(ScanSettings.SCAN_MODE_LOW_POWER, true));
		scanModesLabels.add(PbBleScanner.scanModeToString(ScanSettings.SCAN_MODE_BALANCED, true));
		scanModesLabels.add(PbBleScanner.scanModeToString(ScanSettings.SCAN_MODE_LOW_LATENCY, true));

		final Context activity = getActivity();

		// Inflate main scanning control layout
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogView = inflater.inflate(R.layout.dialog_set_scan_options, null, false);
		final Spinner spinnerScanDuration = (Spinner) dialogView.findViewById(R.id.spinner_scan_duration);
		final View groupPauseDuration = dialogView.findViewById(R.id.group_pause_duration);
		final Spinner spinnerPauseDuration = (Spinner) dialogView.findViewById(R.id.spinner_pause_duration);
		final View groupBleSdkVersion = dialogView.findViewById(R.id.group_ble_sdk);
		final RadioGroup radioGroupBleSdkVersion = (RadioGroup) dialogView.findViewById(R.id.radio_group_ble_sdk);
		final View groupScanMode = dialogView.findViewById(R.id.group_scan_mode);
		final Spinner spinnerScanMode = (Spinner) dialogView.findViewById(R.id.spinner_scan_mode);
		final SeekBar seekBarRssi = (SeekBar) dialogView.findViewById(R.id.seekBarRssi);
		final TextView textViewRssiMinValue = (TextView) dialogView.findViewById(R.id.textViewRssiMinValue);
		// These are aliases of the views above, captured by the listeners and the OK handler.
		final View groupPauseDurationFinal = groupPauseDuration;
		final Spinner spinnerScanDurationFinal = spinnerScanDuration;
		final Spinner spinnerPauseDurationFinal = spinnerPauseDuration;
		final View groupBleSdkVersionFinal = groupBleSdkVersion;
		final RadioGroup radioGroupBleSdkVersionFinal = radioGroupBleSdkVersion;
		final View groupScanModeFinal = groupScanMode;
		final Spinner spinnerScanModeFinal = spinnerScanMode;

		// Setup scan duration and pause duration views
		spinnerScanDuration.setAdapter(new ArrayAdapter<String>(activity,
		        android.R.layout.simple_spinner_dropdown_item, scanDurationsLabels));
		// Both current values were put into the set, so indexOf finds a position for them.
		spinnerScanDuration.setSelection(scanDurations.indexOf(bleScanDurationMillis));
		spinnerScanDuration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				final Spinner spinner = spinnerScanDurationFinal;
				int scanDuration = scanDurations.get(spinner.getSelectedItemPosition());
				// Only a positive duration shows the pause setting. Continuous (-1) hides it, and
				// OK then reports the pause as -1.
				groupPauseDurationFinal.setVisibility(scanDuration > 0 ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				/* no-op */
			}
		});
		spinnerPauseDuration.setAdapter(new ArrayAdapter<String>(activity,
		        android.R.layout.simple_spinner_dropdown_item, scanDurationsLabels));
		spinnerPauseDuration.setSelection(scanDurations.indexOf(bleScanPauseMillis));

		// Setup Bluetooth version views
		if (bleSdkVersion >= 21) {
			radioGroupBleSdkVersion.check(R.id.radio_button_ble_sdk_21);
		} else if (bleSdkVersion >= 18) {
			radioGroupBleSdkVersion.check(R.id.radio_button_ble_sdk_18);
		}
		// Before Lollipop the SDK choice is hidden, so OK reports the SDK version as -1 there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			groupBleSdkVersion.setVisibility(View.GONE);
		}
		radioGroupBleSdkVersion.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.radio_button_ble_sdk_18) {
					groupScanModeFinal.setVisibility(View.GONE);
				} else if (checkedId == R.id.radio_button_ble_sdk_21) {
					groupScanModeFinal.setVisibility(View.VISIBLE);
				}
			}
		});

		// Setup ScanMode views
		final Locale locale = Locale.getDefault();
		spinnerScanMode.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item,
		        scanModesLabels));
		spinnerScanMode.setSelection(scanModes.indexOf(bleScanMode));
		// This starting state matches the radio buttons: scan mode is visible only when the stored
		// version is 21 or more.
		if (bleSdkVersion < 21) {
			groupScanMode.setVisibility(View.GONE);
		}

		// Setup BLE Rssi min seek bar
		textViewRssiMinValue.setText(String.format(locale, "%d", bleScanRssiMin));
		// Maps the RSSI onto 0 to 100 with integer division; for example, -70 gives (50 * 100) /
		// 110 = 45.
		int progress = ((bleScanRssiMin - RSSI_MIN_VALUE) * 100) / (RSSI_MAX_VALUE - RSSI_MIN_VALUE);
		seekBarRssi.setProgress(progress);
		// The listener is attached after setProgress, so the exact starting value in the text view
		// is not replaced by the rounded round-trip value; OK with an untouched slider returns
		// bleScanRssiMin unchanged.
		seekBarRssi.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				/* no-op */
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				/* no-op */
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				double normValue = (progress / 100.0);
				// This inverts the mapping above: progress 45 gives -120 + 0.45 * 110 = -70.5,
				// which Math.round takes to -70.
				int rssiMin = (int) Math.round(RSSI_MIN_VALUE + (normValue * (RSSI_MAX_VALUE - RSSI_MIN_VALUE)));
				textViewRssiMinValue.setText(String.format(locale, "%d", rssiMin));

			}
		});

		// Build the dialog
		AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.action_set_scan_options)
		        .setView(dialogView)
		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			        private ScanningOptionsDialogFragment fragment = ScanningOptionsDialogFragment.this;
			        private Spinner durationSpinner = spinnerScanDurationFinal;
			        private ArrayList<Integer> sortedDurations = scanDurations;
			        private View pauseGroupView = groupPauseDurationFinal;
			        private Spinner pauseSpinner = spinnerPauseDurationFinal;
			        private View sdkGroup = groupBleSdkVersionFinal;
			        private RadioGroup sdkRadioGroup = radioGroupBleSdkVersionFinal;
			        private View scanModeGroup = groupScanModeFinal;
			        private Spinner scanModeSpinner = spinnerScanModeFinal;
			        private ArrayList<Integer> scanModeValues = scanModes;
			        private TextView rssiMinText = textViewRssiMinValue;

			        @Override
			        public void onClick(DialogInterface dialog, int which) {
				        // -1 remains for any setting whose group is hidden, and for the SDK
				        // version when no radio button is checked.
				        int scanDuration = -1;
				        int pauseDuration = -1;
				        int sdkVersion = -1;
				        int scanMode = -1;
				        int rssiMin;

				        {
					        // Get scan duration
					        int scanDurationIndex = this.durationSpinner.getSelectedItemPosition();
					        scanDuration = sortedDurations.get(scanDurationIndex);
				        }
				        {
					        // Get pause duration if shown (scan duration is not continuous)
					        if (this.pauseGroupView.getVisibility() == View.VISIBLE) {
						        int pauseDurationIndex = this.pauseSpinner.getSelectedItemPosition();
						        pauseDuration = sortedDurations.get(pauseDurationIndex);
					        }
				        }
				        {
					        // Get SDK version if selected
					        if (this.sdkGroup.getVisibility() == View.VISIBLE) {
						        int checkedId = this.sdkRadioGroup.getCheckedRadioButtonId();
						        if (checkedId == R.id.radio_button_ble_sdk_18) {
							        sdkVersion = 18;
						        } else if (checkedId == R.id.radio_button_ble_sdk_21) {
							        sdkVersion = 21;
						        }
					        }
				        }
				        {
					        // Get scan mode if enabled (>= SDK 21)
					        if (this.scanModeGroup.getVisibility() == View.VISIBLE) {
						        int scanModeIndex = this.scanModeSpinner.getSelectedItemPosition();
						        // Choosing Unspecified at position 0 also yields -1.
						        scanMode = this.scanModeValues.get(scanModeIndex);
					        }
				        }
				        {
					        // Get RSSI min value
					        rssiMin = Integer.parseInt(this.rssiMinText.getText().toString());
				        }

				        // Send callback
				        this.fragment.mCallback.onScanOptions(scanDuration, pauseDuration, sdkVersion, scanMode, rssiMin);
			        }
		        }).setNegativeButton(android.R.string.cancel, null).create();
		// Touching outside no longer closes the dialog; the Cancel button's null listener only
		// dismisses it.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

}
