/*
 * Models a BLE buzzer device that is not kept connected. Beep and flash requests open a GATT
 * connection, write an alert level (0 off, 1 flash, 2 beep and flash) to the immediate-alert
 * characteristic, then disconnect. Three feature objects hold the short-click, beeping and
 * flashing state and their listeners, and the device's feature methods delegate to them. State
 * comes either from triggers handled in update() or from the request methods once a connect is
 * accepted. A runnable posted on mHandler clears the beeping flag after a delay.
 */
package com.bralara.bluetooth.devices;

import android.os.Looper;
import android.support.annotation.NonNull;

import com.bralara.bluetooth.devices.PbBleDevice.IPbBleDeviceListener;
import com.bralara.bluetooth.devices.PbBleDevice.PbBleDeviceCallbacks;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.FeatureBeep;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.FeatureFlash;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.FeatureShortClick;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureBeep;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureBeepListener;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureFlash;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureFlashListener;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureShortClick;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureShortClickListener;
import com.bralara.bluetooth.devices.PbBleDeviceTriggers.TriggerAlertLevel;
import com.bralara.bluetooth.devices.PbBleDeviceTriggers.TriggerShortClick;
import com.bralara.bluetooth.gatt.GattHandler;
import com.bralara.common.bluetooth.PbGattUuids;
import com.bralara.common.logging.PbLog;

import java.util.UUID;

import static com.bralara.bluetooth.gatt.GattHandler.CharacteristicWriteType.DefaultWithResponse;

public class PbBleDeviceBuzzer1
	extends PbBleDevice
	implements
	IFeatureBeep, IFeatureFlash, IFeatureShortClick
{
	private static final String tag = PbLog.TAG(PbBleDeviceBuzzer1.class);

	/**
	 * Each feature object is created per instance, so a copy made with the copy constructor never
	 * shares one with its source.
	 */
	private final FeatureShortClick mFeatureShortClick;
	private final FeatureBeep mFeatureBeep;
	private final FeatureFlash mFeatureFlash;

	PbBleDeviceBuzzer1(int modelNumber, @NonNull GattHandler gattHandler, @NonNull PbBleDeviceCallbacks callbacks, Looper looper) {
		super(tag, modelNumber, gattHandler, callbacks, looper);

		mFeatureShortClick = new FeatureShortClick(mHandler, this, 8800L);
		mFeatureBeep = new FeatureBeep(this, this);
		mFeatureFlash = new FeatureFlash(this, this);
	}

	/**
	 * Builds new feature objects bound to this instance and its handler, then calls copy() on each
	 * with the source's matching feature.
	 */
	PbBleDeviceBuzzer1(PbBleDeviceBuzzer1 pbBleDeviceBuzzer1) {
		super(pbBleDeviceBuzzer1);

		mFeatureShortClick = new FeatureShortClick(mHandler, this, 8800L);
		mFeatureBeep = new FeatureBeep(this, this);
		mFeatureFlash = new FeatureFlash(this, this);

		mFeatureShortClick.copy(pbBleDeviceBuzzer1.mFeatureShortClick);
		mFeatureBeep.copy(pbBleDeviceBuzzer1.mFeatureBeep);
		mFeatureFlash.copy(pbBleDeviceBuzzer1.mFeatureFlash);
	}

	@Override
	public String toString() {
		return super.toString() + "{ " +
			"mFeatureShortClick=" + mFeatureShortClick +
			", mFeatureBeep=" + mFeatureBeep +
			", mFeatureFlash=" + mFeatureFlash +
			"}";
	}

	@Override
	public void reset(boolean resetBondState) {
		super.reset(resetBondState);

		mFeatureShortClick.reset();
		mFeatureBeep.reset();
		mFeatureFlash.reset();
	}

	@Override
	protected boolean update(PbBleDeviceTriggers.Trigger<?> trigger) {
		boolean success = super.update(trigger);

		// Only triggers the base class did not take are handled here; success reports whether any
		// handler took the trigger.
		if (!success) {
			if (trigger instanceof TriggerShortClick) {
				mFeatureShortClick.setIsShortClicked((TriggerShortClick)trigger);
				success = true;
			} else if (trigger instanceof TriggerAlertLevel) {
				int alertLevel = ((TriggerAlertLevel)trigger).getValue();

				// Maps the level reported by the device onto both states; for example, 1 means
				// flashing without beeping. Any other value is logged and leaves the states
				// unchanged, but still counts as handled.
				switch (alertLevel) {
					case 0: {
						mFeatureBeep.setIsBeeping(false);
						mFeatureFlash.setIsFlashing(false);
						break;
					}
					case 1: {
						mFeatureBeep.setIsBeeping(false);
						mFeatureFlash.setIsFlashing(true);
						break;
					}
					case 2: {
						mFeatureBeep.setIsBeeping(true);
						mFeatureFlash.setIsFlashing(true);
						break;
					}
					default: {
						PbLog.w(tag, mMacAddressStringPretty + " update: " +
							"#BUZZER1 Unhandled alertLevel == " + alertLevel
						);
						break;
					}
				}

				success = true;
			}
		}

		return success;
	}


	/**
	 * Registers one combined listener with the base device and with each feature. The casts select
	 * the feature-specific overloads, so these calls do not come back into this method.
	 */
	public void addListener(IPbBleDeviceBuzzer1Listener listener) {
		super.addListener(listener);
		addListener((IFeatureShortClickListener)listener);
		addListener((IFeatureBeepListener)listener);
		addListener((IFeatureFlashListener)listener);
	}

	public void removeListener(IPbBleDeviceBuzzer1Listener listener) {
		super.removeListener(listener);
		removeListener((IFeatureShortClickListener)listener);
		removeListener((IFeatureBeepListener)listener);
		removeListener((IFeatureFlashListener)listener);
	}

	// -------------------------------------------------------------------------------------------
	// IFeatureShortClick
	// -------------------------------------------------------------------------------------------

	@Override
	public void addListener(@NonNull IFeatureShortClickListener listener) {
		mFeatureShortClick.addListener(listener);
	}

	@Override
	public void removeListener(@NonNull IFeatureShortClickListener listener) {
		mFeatureShortClick.removeListener(listener);
	}

	@Override
	public boolean getIsShortClicked() {
		return mFeatureShortClick.getIsShortClicked();
	}

	// -------------------------------------------------------------------------------------------
	// IFeatureBeep
	// -------------------------------------------------------------------------------------------

	@Override
	public void addListener(@NonNull IFeatureBeepListener listener) {
		mFeatureBeep.addListener(listener);
	}

	@Override
	public void removeListener(@NonNull IFeatureBeepListener listener) {
		mFeatureBeep.removeListener(listener);
	}

	@Override
	public boolean getIsBeeping() {
		return mFeatureBeep.getIsBeeping();
	}

	@Override
	public int getBeepDurationMillis() {
		return 6000;
	}

    @Override
	public boolean requestBeep(boolean beepOn) {
		// Level 2 turns both beep and flash on, and 0 turns both off. Beeping is recorded only
		// when the request was accepted: beepOn true with a refused connect leaves both states
		// false.
		boolean success = requestAlertLevel(beepOn ? 2 : 0);
		boolean beeping = beepOn && success;

		if (beeping) {
			// Starts the auto-off timer when the request is made; the connect runnable starts it
			// again when it runs.
			startBeepOffTimer();
		}

		mFeatureBeep.setIsBeeping(beeping);
		// Flashing follows beeping because level 2 also flashes.
		mFeatureFlash.setIsFlashing(beeping);

		return success;
	}


	// (Re)schedules turning the beep state off after the beep duration, or the connect timeout while services are not yet discovered.
	private void startBeepOffTimer() {
		mHandler.removeCallbacks(mRunnableDelayedBeepOff);
		// Before service discovery the delay is the connect timeout instead of the fixed 6000 ms
		// beep duration.
		long delayMillis = getAreServicesDiscovered() ? getBeepDurationMillis() : getConnectTimeoutMillis();
		mHandler.postDelayed(mRunnableDelayedBeepOff, delayMillis);
	}

	private final Runnable mRunnableDelayedBeepOff = new Runnable() {
		@Override
		public final void run() {
			PbLog.v(tag, mMacAddressStringPretty + " #BUZZER1 +mRunnableDelayedBeepOff.run()");

			// Runs on mHandler's thread and clears only the beep flag.
			mFeatureBeep.setIsBeeping(false);

			PbLog.v(tag, mMacAddressStringPretty + " #BUZZER1 -mRunnableDelayedBeepOff.run()");
		}
	};

	// -------------------------------------------------------------------------------------------
	// IFeatureFlash
	// -------------------------------------------------------------------------------------------

	@Override
	public void addListener(@NonNull IFeatureFlashListener listener) {
		mFeatureFlash.addListener(listener);
	}

	@Override
	public void removeListener(@NonNull IFeatureFlashListener listener) {
		mFeatureFlash.removeListener(listener);
	}

	@Override
	public boolean getIsFlashing() {
		return mFeatureFlash.getIsFlashing();
	}

	@Override
	public int getFlashDurationMillis() {
		return 6000;
	}

	@Override
	public boolean requestFlash(boolean flash) {
		// Level 1 flashes without beeping, so the beep flag is not changed here.
		boolean success = requestAlertLevel(flash ? 1 : 0);
		flash = flash && success;
		mFeatureFlash.setIsFlashing(flash);

		return success;
	}

	/**
	 * Refuses the request and returns false unless mGattHandler reports disconnected, so nothing
	 * is sent while a connection exists. Otherwise the result is what connect() returns.
	 */
	private boolean requestAlertLevel(final int alertLevel) {
		try {
			PbLog.v(tag, "+requestAlertLevel(alertLevel=" + alertLevel + ")");

			boolean success = mGattHandler.isDisconnected();

			if (success) {
				final Runnable runDisconnect = new Runnable() {
					@Override
					public final void run() {
						PbLog.v(tag, "requestAlertLevel: +runDisconnect.run()");

						mGattHandler.disconnect();

						PbLog.v(tag, "requestAlertLevel: -runDisconnect.run()");
					}
				};

				// Connects, writes the alert level, then disconnects
				final Runnable run = new Runnable() {
					@Override
					public final void run() {
						// Any non-zero level, including flash-only level 1, restarts the beep-off
						// timer when this runnable runs.
						if (alertLevel != 0) {
							startBeepOffTimer();
						}

						// runDisconnect is handed over as the action to run after the write. If
						// the write is not issued, it is run directly so the connection is still
						// closed.
						if (!writeAlertLevel(alertLevel, runDisconnect)) {
							runDisconnect.run();
						}

					}
				};

				// connect() receives run as the work to do for this request, and its return value
				// becomes the request's result.
				success = mGattHandler.connect(run);
			}

			return success;
		} finally {
			PbLog.v(tag, "-requestAlertLevel(alertLevel=" + alertLevel + ")");
		}
	}

	private boolean writeAlertLevel(final int alertLevel, final Runnable runAfterRequest) {
		try {
			PbLog.v(tag, "+requestAlertLevel(alertLevel=" + alertLevel + ", runAfterRequest=" + runAfterRequest + ")");

			final UUID serviceUuid = PbGattUuids.IMMEDIATE_ALERT_SERVICE.getUuid();
			final UUID characteristicUuid = PbGattUuids.ALERT_LEVEL.getUuid();

			final byte[] characteristicValue;

			// Only levels 0 to 2 are valid, and the byte written equals the level; any other value
			// throws before any GATT call.
			switch (alertLevel) {
				case 0: {
					characteristicValue = new byte[] { 0x00 };
					break;
				}
				case 1: {
					characteristicValue = new byte[] { 0x01 };
					break;
				}
				case 2: {
					characteristicValue = new byte[] { 0x02 };
					break;
				}
				default: {
					throw new IllegalArgumentException("Unhandled alertLevel == " + alertLevel);
				}
			}

			// Writes with response and passes runAfterRequest on to mGattHandler. When this
			// returns false, the caller in requestAlertLevel runs the disconnect itself.
			final boolean success = mGattHandler.characteristicWrite(serviceUuid, characteristicUuid, characteristicValue, DefaultWithResponse, runAfterRequest);

			return success;
		} finally {
			PbLog.v(tag, "-requestAlertLevel(alertLevel=" + alertLevel + ", runAfterRequest=" + runAfterRequest + ")");
		}
	}

	/**
	 * Reported as not connectable and with no connection state to show; requestAlertLevel opens a
	 * connection only for a single alert write.
	 */
	@Override
	public boolean isConnectable() {
		return false;
	}

	@Override
	public boolean showConnectionState() {
		return false;
	}

	/**
	 * One listener type covering base device events and all three feature events, for use with the
	 * combined addListener and removeListener methods.
	 */
	public interface IPbBleDeviceBuzzer1Listener
		extends
			IPbBleDeviceListener,
			IFeatureBeepListener,
			IFeatureFlashListener,
			IFeatureShortClickListener
	{
	}
}
