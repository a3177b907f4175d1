/*
 * Represents one BLE device model that reports battery level, temperature and button presses and
 * can be asked to beep or flash. GATT discovery enters through onCharacteristicDiscovered, which
 * starts battery and temperature polling and turns on notifications. Incoming values pass through
 * onCharacteristicValue to onBatteryLevel, onTemperatureLevel or onButtonPress; these update the
 * feature objects and, for battery and temperature, schedule the next read. Beep and flash
 * requests write an alert level, connecting first when the link is down, and post an off timer.
 * Every timer runs on the shared mHandler, and the timers are cancelled when the connection starts
 * to drop.
 */
package com.bralara.bluetooth.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.bralara.bluetooth.gatt.GattHandler;
import com.bralara.common.bluetooth.PbBluetoothUtils;
import com.bralara.common.bluetooth.PbGattUuids;
import com.bralara.common.logging.PbLog;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class PbBleDeviceHoney extends PbBleDevice implements 
	PbBleDeviceFeatures.IFeatureBatteryLevel,
	PbBleDeviceFeatures.IFeatureBeep,
        PbBleDeviceFeatures.IFeatureFlash,
        PbBleDeviceFeatures.IFeatureShortClick,
	PbBleDeviceFeatures.IFeatureTemperatureCelsius {
	
	/**
	 * A single listener type that covers the base device events and every feature this class
	 * implements, so one object can be registered through addListener(IPbBleDeviceHoneyListener)
	 * instead of six separate calls.
	 */
	public static interface IPbBleDeviceHoneyListener extends 
		IPbBleDeviceListener, 
		PbBleDeviceFeatures.IFeatureBatteryLevelListener, 
		PbBleDeviceFeatures.IFeatureBeepListener, 
		PbBleDeviceFeatures.IFeatureFlashListener, 
		PbBleDeviceFeatures.IFeatureShortClickListener, 
		PbBleDeviceFeatures.IFeatureTemperatureCelsiusListener {}
	
	private static final String LOG_TAG = PbLog.TAG(PbBleDeviceHoney.class);
	
	/**
	 * Returned unchanged by getBatteryLevelsLowToHigh; the name says the two thresholds are
	 * ordered from low to high.
	 */
	public static final int[] BATTERY_LEVELS_LOW_TO_HIGH = new int[] {2400, 2600};
	
	/**
	 * Model number 0 uses this 1800–3000 pair and every other model number uses the 2000–3200 pair
	 * below; getBatteryLevelMilliVoltsMin and getBatteryLevelMilliVoltsMax choose between them.
	 */
	public static final int HONEY_0_BATTERY_LEVEL_MILLIVOLTS_MIN = 1800;
	public static final int HONEY_0_BATTERY_LEVEL_MILLIVOLTS_MAX = 3000;
	public static final int HONEY_1_BATTERY_LEVEL_MILLIVOLTS_MIN = 2000;
	public static final int HONEY_1_BATTERY_LEVEL_MILLIVOLTS_MAX = 3200;
	
	/**
	 * Bounds returned by getTemperatureCelsiusMin and getTemperatureCelsiusMax; this class does
	 * not clamp incoming readings to them.
	 */
	public static final int HONEY_OPERATING_TEMPERATURE_CELSIUS_MIN = -30;
	public static final int HONEY_OPERATING_TEMPERATURE_CELSIUS_MAX = 85;
	
	// Alert level values that the device sends when its button is pressed
	private static final Set<Integer> BUTTON_PRESS_VALUES = new LinkedHashSet<Integer>();
	static {
		// onButtonPress matches against this set. A value read as FORMAT_UINT8 falls between 0 and
		// 255, so a reading from the characteristic can match 85 or 171, while -85 can only arrive
		// through a direct call to onButtonPress.
		BUTTON_PRESS_VALUES.add(85);
		BUTTON_PRESS_VALUES.add(-85);
		BUTTON_PRESS_VALUES.add(171);
	}
	
	// Number of millis between reads of temperature & battery level while connected
	private static final int READ_TEMPERTURE_INTERVAL_MILLIS = 60 * 1000; // 1 read/minute
	/**
	 * 15 × 60 × 1000 = 900000 ms. Each value that arrives schedules the next read this far ahead,
	 * so polling continues only while values keep arriving.
	 */
	private static final int READ_BATTERY_INTERVAL_MILLIS = 15 * (60 * 1000); // 1 read/15 minutes
	
	/**
	 * Matched against the service and characteristic UUIDs in isTemperatureCharacteristic, which
	 * compares getUuid() values.
	 */
	private static final UUID TEMPERATURE_SERVICE_UUID = PbGattUuids.BRALARA_HONEY_TEMPERATURE_SERVICE.getUuid();
	private static final UUID TEMPERATURE_CHARACTERISTIC_UUID = PbGattUuids.BRALARA_HONEY_TEMPERATURE_CHARACTERISTIC.getUuid();
	
	/**
	 * Stored and returned through the temperature offset getter and setter; it starts at 0 and
	 * neither constructor sets it.
	 */
	private int temperatureCelsiusOffset;
	
	//////////////////////////////////////////
	// MARK: Private Fields
	
	private final Runnable runnableDelayedBeepOff = new Runnable() { @Override public final void run() {
		// Runs when the beep-off timer fires. It only clears the beeping flag and writes nothing
		// to the device, which the flash-off runnable below does not share.
		PbLog.v(LOG_TAG, "+mRunnableDelayedBeepOff.run()");
		mFeatureBeep.setIsBeeping(false);
		PbLog.v(LOG_TAG, "-mRunnableDelayedBeepOff.run()");
	} };
	private final Runnable runnableDelayedFlashOff = new Runnable() { @Override public final void run() {
		PbLog.v(LOG_TAG, "+mRunnableDelayedFlashOff.run()");
		// Unlike the beep-off runnable, this one calls requestFlash(false), which writes alert
		// level 0. The write can reconnect through doFlash when the link is down.
		requestFlash(false);
		PbLog.v(LOG_TAG, "-mRunnableDelayedFlashOff.run()");
	} };
	private final Runnable runnableButtonRelease = new Runnable() { @Override public final void run() {
		try {
			PbLog.v(LOG_TAG, "+mRunnableButtonRelease.run()");
			// Posted 5000 ms after a press by delayedButtonReleaseStart. It turns the short-click
			// state back to false through update(). If services are not discovered at that time,
			// the release is logged and dropped, and the short-click feature keeps its pressed
			// state until its own reset.
			if(getAreServicesDiscovered()) {
                if (mCallbacks.isDebugSpeakEnabled())
                    PbLog.s(null, "Button Released");
				PbBleDeviceTriggers.TriggerShortClick t = new PbBleDeviceTriggers.TriggerShortClick(false);
				PbBleDeviceHoney.this.update(t);
			}
			else {
				PbLog.w(LOG_TAG, "mRunnableButtonRelease: getAreServicesDiscovered() == false; ignoring");
			}
		}
		finally {
			PbLog.v(LOG_TAG, "-mRunnableButtonRelease.run()");
		}
	} };

	
	//////////////////////////////////////////
	// MARK: Constructors

	PbBleDeviceHoney(String logTag, int modelNumber, GattHandler gattHandler, PbBleDeviceCallbacks callbacks, Looper looper) {
		// The feature objects receive this device as both arguments, and the short-click feature
		// also receives mHandler and the default timeout. The two read runnables are created here
		// because they are final fields and capture this instance.
		super(logTag, modelNumber, gattHandler, callbacks, looper);

		mFeatureBatteryLevel = new PbBleDeviceFeatures.FeatureBatteryLevel(this, this);
		mFeatureTemperatureCelsius = new PbBleDeviceFeatures.FeatureTemperatureCelsius(this, this);
		
		mFeatureShortClick = new PbBleDeviceFeatures.FeatureShortClick(mHandler, this, PbBleDeviceFeatures.TimeoutFeature.DEFAULT_TIMEOUT_MILLIS);
		
		mFeatureBeep = new PbBleDeviceFeatures.FeatureBeep(this, this);
		mFeatureFlash = new PbBleDeviceFeatures.FeatureFlash(this, this);
        runnableReadBattery = initBatteryReadOperation();
        runnableReadTemperature = initTemperatureReadOperation();
	}
	
	/**
	 * Copy constructor. It first builds fresh feature objects and read runnables bound to the new
	 * instance, then copies each feature's state from the source. This order means copy() always
	 * has a target object, and the new runnables act on the copy instead of on the original.
	 */
	PbBleDeviceHoney(PbBleDeviceHoney that) {
		super(that);
		
		mFeatureBatteryLevel = new PbBleDeviceFeatures.FeatureBatteryLevel(this, this);
		mFeatureTemperatureCelsius = new PbBleDeviceFeatures.FeatureTemperatureCelsius(this, this);
		
		mFeatureShortClick = new PbBleDeviceFeatures.FeatureShortClick(mHandler, this, PbBleDeviceFeatures.TimeoutFeature.DEFAULT_TIMEOUT_MILLIS);

		mFeatureBeep = new PbBleDeviceFeatures.FeatureBeep(this, this);
		mFeatureFlash = new PbBleDeviceFeatures.FeatureFlash(this, this);
        runnableReadBattery = initBatteryReadOperation();
        runnableReadTemperature = initTemperatureReadOperation();

		mFeatureBatteryLevel.copy(that.mFeatureBatteryLevel);
		mFeatureTemperatureCelsius.copy(that.mFeatureTemperatureCelsius);
		
		mFeatureShortClick.copy(that.mFeatureShortClick);

		mFeatureBeep.copy(that.mFeatureBeep);
		mFeatureFlash.copy(that.mFeatureFlash);
	}
	
	PbBleDeviceHoney(int modelNumber, GattHandler gattHandler, PbBleDeviceCallbacks callbacks, Looper looper) {
		// Uses this class's own LOG_TAG.
		this(LOG_TAG, modelNumber, gattHandler, callbacks, looper);
	}
	
	//////////////////////////////////////////
	// MARK: Public Methods
	
	@Override
	public String toString() {
		// Adds the five feature objects to the base description inside one pair of braces.
		return super.toString() + "" +
			"{" +
				"mFeatureBatteryLevel=" + mFeatureBatteryLevel +
				", mFeatureTemperatureCelsius=" + mFeatureTemperatureCelsius +
				", mFeatureShortClick=" + mFeatureShortClick +
				", mFeatureBeep=" + mFeatureBeep + 
				", mFeatureFlash=" + mFeatureFlash + 
			"}";
	}
	
	/**
	 * Registers l with the base device, then with each feature. The casts pick the
	 * feature-specific overloads at compile time. Without them the call would resolve back to this
	 * method and recurse.
	 */
	public void addListener(IPbBleDeviceHoneyListener l) {
		super.addListener(l);
		
		addListener((PbBleDeviceFeatures.IFeatureBatteryLevelListener) l);
		addListener((PbBleDeviceFeatures.IFeatureTemperatureCelsiusListener) l);
		
		addListener((PbBleDeviceFeatures.IFeatureShortClickListener) l);
		
		addListener((PbBleDeviceFeatures.IFeatureBeepListener) l);
		addListener((PbBleDeviceFeatures.IFeatureFlashListener) l);
	}
	
	/**
	 * Mirrors addListener(IPbBleDeviceHoneyListener): it removes l from the base and from each of
	 * the five features through the cast-selected overloads.
	 */
	public void removeListener(IPbBleDeviceHoneyListener l) {
		super.removeListener(l);
		
		removeListener((PbBleDeviceFeatures.IFeatureBatteryLevelListener) l);
		removeListener((PbBleDeviceFeatures.IFeatureTemperatureCelsiusListener) l);
		
		removeListener((PbBleDeviceFeatures.IFeatureShortClickListener) l);
		
		removeListener((PbBleDeviceFeatures.IFeatureBeepListener) l);
		removeListener((PbBleDeviceFeatures.IFeatureFlashListener) l);
	}
	
	/** {@inheritDoc} */
	@Override
	public void addListener(@NonNull PbBleDeviceFeatures.IFeatureBatteryLevelListener l) {
		// Each single-feature overload below only forwards to the matching feature object's
		// listener list.
		mFeatureBatteryLevel.addListener(l);
	}
	
	/** {@inheritDoc} */
	@Override
	public void removeListener(@NonNull PbBleDeviceFeatures.IFeatureBatteryLevelListener l) {
		mFeatureBatteryLevel.removeListener(l);
		
	}
	
	/** {@inheritDoc} */
	@Override
	public void addListener(@NonNull PbBleDeviceFeatures.IFeatureTemperatureCelsiusListener l) {
		mFeatureTemperatureCelsius.addListener(l);
	}
	
	/** {@inheritDoc} */
	@Override
	public void removeListener(@NonNull PbBleDeviceFeatures.IFeatureTemperatureCelsiusListener l) {
        mFeatureTemperatureCelsius.removeListener(l);
	}
	
	/** {@inheritDoc} */
	@Override
	public void addListener(@NonNull PbBleDeviceFeatures.IFeatureShortClickListener l) {
		mFeatureShortClick.addListener(l);

	}
	
	/** {@inheritDoc} */
	@Override
	public void removeListener(@NonNull PbBleDeviceFeatures.IFeatureShortClickListener l) {
		mFeatureShortClick.removeListener(l);
	}
	
	/** {@inheritDoc} */
	@Override
	public void addListener(@NonNull PbBleDeviceFeatures.IFeatureBeepListener l) {
		mFeatureBeep.addListener(l);
	}

	/** {@inheritDoc} */
	@Override
	public void removeListener(@NonNull PbBleDeviceFeatures.IFeatureBeepListener l) {
		mFeatureBeep.removeListener(l);
	}
	
	/** {@inheritDoc} */
	@Override
	public void addListener(@NonNull PbBleDeviceFeatures.IFeatureFlashListener l) {
		mFeatureFlash.addListener(l);
	}

	/** {@inheritDoc} */
	@Override
	public void removeListener(@NonNull PbBleDeviceFeatures.IFeatureFlashListener l) {
		mFeatureFlash.removeListener(l);
	}
	
	//////////////////////////////////////////
	// MARK: PbBleDevice Methods
	
	@Override
	public void reset(boolean isNormalDisconnect) {
		// After the base reset, only the short-click, beep and flash states are reset here.
		// Battery and temperature feature values are left as they were.
		super.reset(isNormalDisconnect);

		mFeatureShortClick.reset();
		mFeatureBeep.reset();
		mFeatureFlash.reset();
	}

	//////////////////////////////////////////
	// MARK: PbBleDeviceFeatures Trigger Methods

    @Override
    protected boolean update(PbBleDeviceTriggers.Trigger<?> trigger) {
        // Chain of responsibility: the base class sees each trigger first, and any trigger it
        // handles stops here. A true return means some level consumed the trigger, and false lets
        // a caller try further handling.
        if (super.update(trigger))
            return true;

        // Battery, temperature and short-click triggers are each routed to their feature. The
        // short-click path is the one that onButtonPress and runnableButtonRelease use.
        if (trigger instanceof PbBleDeviceTriggers.TriggerBatteryLevelPercent) {
            mFeatureBatteryLevel.setBatteryLevelPercent((PbBleDeviceTriggers.TriggerBatteryLevelPercent) trigger);
            return true;
        }

        if (trigger instanceof PbBleDeviceTriggers.TriggerTemperatureCelsius) {
            mFeatureTemperatureCelsius.setTemperatureCelsiusRaw((PbBleDeviceTriggers.TriggerTemperatureCelsius) trigger);
            return true;
        }

        if (trigger instanceof PbBleDeviceTriggers.TriggerShortClick) {
            mFeatureShortClick.setIsShortClicked((PbBleDeviceTriggers.TriggerShortClick) trigger);
            return true;
        }

        return false;
    }
	
	//////////////////////////////////////////
	// MARK: PbBleDevice Methods
	
	@Override
	protected boolean onBeforeDeviceConnectionStateChanged(PbBleDeviceConnectionState newConnectionState) {
		// Cancels the read timers and the alert-off timers before the base class processes a
		// disconnect. Without this, a pending read or off runnable could fire on mHandler after
		// the link is gone. The beep and flash flags are not cleared here, because reset() clears
		// those.
		switch (newConnectionState) {
		case Disconnected:
		case Disconnecting:
            // Stop all pending read and alert-off timers
            stopReadBatteryTimer();
            stopReadTemperatureTimer();
            stopBeepOffTimer();
            stopFlashOffTimer();
			break;
		default:
			break;
		}
		
		return super.onBeforeDeviceConnectionStateChanged(newConnectionState);
	}

    //////////////////////////////////////////
    // MARK: HONEY Private Fields

    private final Runnable runnableReadBattery;
    /**
     * Created once per instance by the init methods and never reassigned. The null checks in the
     * timer methods therefore only matter during construction.
     */
    private final Runnable runnableReadTemperature;

    /**
     * Removes any pending battery read that is queued on mHandler; nothing is done if none is
     * queued.
     */
    private void stopReadBatteryTimer() {
        PbLog.v(LOG_TAG, mMacAddressStringPretty + " +readBatteryTimerStop()");

        if (runnableReadBattery != null)
            mHandler.removeCallbacks(runnableReadBattery);

        PbLog.v(LOG_TAG, mMacAddressStringPretty + " -readBatteryTimerStop()");
    }

    /**
     * Keeps at most one pending battery read by cancelling the old one before posting. A negative
     * delay is clamped, so -500 becomes 0 and the read is posted to run as soon as the handler
     * gets to it.
     */
    private void startReadBatteryTimer(int delayMillis) {
        PbLog.v(LOG_TAG, mMacAddressStringPretty + " +readBatteryTimerStart(delayMillis=" + delayMillis + ")");

        // 1st stop any previously scheduled read
        stopReadBatteryTimer();

        if (runnableReadBattery != null) {
            delayMillis = delayMillis > 0 ? delayMillis : 0;
            mHandler.postDelayed(runnableReadBattery,
                    delayMillis);
        }

        PbLog.v(LOG_TAG, mMacAddressStringPretty + " -readBatteryTimerStart(delayMillis=" + delayMillis + ")");
    }

    //////////////////////////////////////////
    // MARK: HONEY IFeatureBatteryLevel Fields

    protected final PbBleDeviceFeatures.FeatureBatteryLevel mFeatureBatteryLevel;

    ////////////////////////////
    // MARK: HONEY - Protected Battery Level Methods

    protected void onBatteryLevel(int batteryLevelRaw) {
        // Called with the raw UINT8 battery value. It stores the value as a percent in the feature
        // and then schedules the next read 900000 ms later. That rescheduling is what keeps
        // battery polling going.
        PbLog.d(LOG_TAG, mMacAddressStringPretty + " onBatteryLevel(batteryLevelRaw=" + batteryLevelRaw + ")");

        final String desc = "batteryLevelRaw=" + batteryLevelRaw + "%";

        PbLog.i(LOG_TAG, mMacAddressStringPretty + " onBatteryLevel: " + desc);

        if (mCallbacks.isDebugSpeakEnabled())
            PbLog.s(null, "red battery Level Raw = " + batteryLevelRaw);

        mFeatureBatteryLevel.setBatteryLevelPercent(batteryLevelRaw);
        startReadBatteryTimer(READ_BATTERY_INTERVAL_MILLIS);
    }

    /**
     * Builds the runnable that the battery timer posts. It reads the standard battery level
     * characteristic only when services are discovered. Otherwise it does nothing and schedules
     * nothing, so polling stops until requestBatteryLevel runs again.
     */
    private Runnable initBatteryReadOperation() {
        return new Runnable() {
            @Override
            public final void run() {
                PbLog.v(LOG_TAG, mMacAddressStringPretty + " +mRunnableReadBattery.run()");

                if (getAreServicesDiscovered())
                    mGattHandler.characteristicRead(
                            PbGattUuids.BATTERY_SERVICE.getUuid(),
                            PbGattUuids.BATTERY_LEVEL.getUuid());

                PbLog.v(LOG_TAG, mMacAddressStringPretty + " -mRunnableReadBattery.run()");
            }
        };
    }

    ////////////////////////////
    // MARK: HONEY OnServiceDiscovery/Gatt Methods

    @Override
    public boolean isBatteryLevelCharacteristic(@NonNull BluetoothGattService service, @NonNull BluetoothGattCharacteristic characteristic) {
        // Matches only the battery level characteristic of the battery service, using PbGattUuids'
        // equals against the GATT objects.
        return PbGattUuids.BATTERY_SERVICE.equals(service) && PbGattUuids.BATTERY_LEVEL.equals(characteristic);
    }

    /**
     * Discovery of the battery characteristic starts polling at once through requestBatteryLevel,
     * which posts a read with delay 0.
     */
    @Override
    public void onBatteryLevelCharacteristicDiscovered(@NonNull BluetoothGattService service, @NonNull BluetoothGattCharacteristic characteristic) {
        requestBatteryLevel();
    }

    /**
     * The battery level is read as one unsigned byte at offset 0, giving a value from 0 to 255,
     * and is passed on unchanged as the percent value.
     */
    @Override
    public void onBatteryLevelCharacteristicValue(@NonNull BluetoothGattService service, @NonNull BluetoothGattCharacteristic characteristic) {
        final int batteryLevelRaw = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0/*offset*/);
        onBatteryLevel(batteryLevelRaw);
    }

    ////////////////////////////
    // MARK: HONEY Public Methods

    /** {@inheritDoc} */
    @Override
    public boolean isBatteryLevelRequestSupported() { return true; }

    /** {@inheritDoc} */
    @Override
    public boolean requestBatteryLevel() {
        // Does not read directly. It posts the read runnable with delay 0 and returns true even if
        // no read is made later.
        PbLog.i(LOG_TAG, mMacAddressStringPretty + " requestBatteryLevel: Starting battery read timer");

        if (mCallbacks.isDebugSpeakEnabled())
            PbLog.s(null, "Starting battery read timer");

        startReadBatteryTimer(0/*delayMillis*/);

        return true;
    }

    ////////////////////////////
    // MARK: HONEY IFeatureBatteryLevel Methods

    /** {@inheritDoc} */
    @Override
    public int getBatteryLevelMilliVoltsMin() {
        // Any nonzero model number picks the model-1 limits. For example, model 0 gives 1800 and
        // model 1 or 2 gives 2000.
        return getModelNumber() != 0
                ? HONEY_1_BATTERY_LEVEL_MILLIVOLTS_MIN
                : HONEY_0_BATTERY_LEVEL_MILLIVOLTS_MIN;
    }

    /** {@inheritDoc} */
    @Override
    public int getBatteryLevelMilliVoltsMax() {
        // Same choice as the minimum: model 0 gives 3000 and any other model number gives 3200.
        return getModelNumber() != 0
                ? HONEY_1_BATTERY_LEVEL_MILLIVOLTS_MAX
                : HONEY_0_BATTERY_LEVEL_MILLIVOLTS_MAX;
    }

    /** {@inheritDoc} */
    @Override
    public int[] getBatteryLevelsLowToHigh() { return BATTERY_LEVELS_LOW_TO_HIGH; }

    /** {@inheritDoc} */
    @Override
    public int getBatteryLevelMilliVolts() { return mFeatureBatteryLevel.getBatteryLevelMilliVolts(); }

    /** {@inheritDoc} */
    @Override
    public int getBatteryLevelPercent() { return mFeatureBatteryLevel.getBatteryLevelPercent(); }

    /** {@inheritDoc} */
    @Override
    public boolean getIsBatteryCharging() { return mFeatureBatteryLevel.getIsBatteryCharging(); }

    //////////////////////////////////////////
    // MARK: HONEY IFeatureTemperatureCelsius Fields

    protected final PbBleDeviceFeatures.FeatureTemperatureCelsius mFeatureTemperatureCelsius;

    ////////////////////////////
    // MARK: HONEY - Protected Temperature Level Methods

    private void stopReadTemperatureTimer() {
        // Removes the pending temperature read from mHandler, if one is queued.
        PbLog.v(LOG_TAG, mMacAddressStringPretty + " +readTemperatureTimerStop()");

        if (runnableReadTemperature != null)
            mHandler.removeCallbacks(runnableReadTemperature);

        PbLog.v(LOG_TAG, mMacAddressStringPretty + " -readTemperatureInitialize()");
    }

    /**
     * Same pattern as startReadBatteryTimer: it cancels the earlier post, clamps a negative delay
     * to 0 and posts a single temperature read.
     */
    private void startReadTemperatureTimer(int delayMillis) {
        PbLog.v(LOG_TAG, mMacAddressStringPretty + " +readTemperatureTimerStart(delayMillis=" + delayMillis + ")");

        // 1st stop any previously scheduled read
        stopReadTemperatureTimer();

        if (runnableReadTemperature != null) {
            delayMillis = delayMillis > 0 ? delayMillis : 0;
            mHandler.postDelayed(runnableReadTemperature, delayMillis);
        }

        PbLog.v(LOG_TAG, mMacAddressStringPretty + " -readTemperatureTimerStart(delayMillis=" + delayMillis + ")");
    }

    /**
     * Stores the corrected reading as the raw value in the temperature feature and schedules the
     * next request 60000 ms later. Each notification therefore sets the polling rate.
     */
    protected void onTemperatureLevel(int temperatureCelsiusRaw) {
        PbLog.d(LOG_TAG, mMacAddressStringPretty + " onTemperatureLevel(temperatureCelsiusRaw=" + temperatureCelsiusRaw + ")");

        final String desc = "temperatureCelsiusRaw=" + temperatureCelsiusRaw;

        PbLog.i(LOG_TAG, mMacAddressStringPretty + " onTemperatureLevel: " + desc);

        if (mCallbacks.isDebugSpeakEnabled())
            PbLog.s(null, "red temperature Celsius Raw  = " + temperatureCelsiusRaw);

        mFeatureTemperatureCelsius.setTemperatureCelsiusRaw(temperatureCelsiusRaw);
        startReadTemperatureTimer(READ_TEMPERTURE_INTERVAL_MILLIS);
    }

    /**
     * The temperature is not read from the temperature characteristic. The runnable writes to the
     * immediate alert level, and the answer comes back as a notification on the temperature
     * characteristic, which onTemperatureCharacteristicDiscovered enabled. The write happens only
     * when services are discovered.
     */
    protected Runnable initTemperatureReadOperation() {
        return new Runnable() {
            @Override
            public final void run() {
                PbLog.v(LOG_TAG, mMacAddressStringPretty + " +mRunnableReadTemperature.run()");

                if (getAreServicesDiscovered()) {
                    // A temperature read is requested by writing 0x0B to the immediate alert level
                    mGattHandler.characteristicWrite(
                            PbGattUuids.IMMEDIATE_ALERT_SERVICE.getUuid(),
                            PbGattUuids.ALERT_LEVEL.getUuid(),
                            0x0B/*value*/,
                            BluetoothGattCharacteristic.FORMAT_UINT8,
                            0/*offset*/);
                }

                PbLog.v(LOG_TAG, mMacAddressStringPretty + " -mRunnableReadTemperature.run()");
            }
        };
    }

    ////////////////////////////
    // MARK: HONEY OnServiceDiscovery/Gatt Methods

    @Override
    public boolean isTemperatureCharacteristic(@NonNull BluetoothGattService service, @NonNull BluetoothGattCharacteristic characteristic) {
        // Compares UUIDs directly, unlike the battery check, which compares through PbGattUuids.
        return TEMPERATURE_SERVICE_UUID.equals(service.getUuid()) &&
                TEMPERATURE_CHARACTERISTIC_UUID.equals(characteristic.getUuid());

    }

    /**
     * Notifications are enabled before requestTemperature, because the reply to the request's
     * alert-level write arrives only as a temperature notification.
     */
    @Override
    public void onTemperatureCharacteristicDiscovered(@NonNull BluetoothGattService service, @NonNull BluetoothGattCharacteristic characteristic) {
        // Enable notifications without waiting for a response
        mGattHandler.characteristicSetNotification(service.getUuid(),
                characteristic.getUuid(),
                GattHandler.CharacteristicNotificationDescriptorType.EnableWithoutResponse,
                false);
        // Posts the first temperature request with delay 0. Later requests come from
        // onTemperatureLevel.
        requestTemperature();
    }

    /**
     * Reads the value as signed 16 bits at offset 0, narrows it to a short and swaps its two
     * bytes.
     */
    @Override
    public void onTemperatureCharacteristicValue(@NonNull BluetoothGattService service, @NonNull BluetoothGattCharacteristic characteristic) {
        int temperatureRaw = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0/*offset*/);

        // The Honey sends the 16 bits of temperature in the reverse order.  Correct here
        short temperatureLittle = (short) temperatureRaw;
        // Worked example: the bytes 0x00, 0x19 read as SINT16 give 0x1900 = 6400, and reverseBytes
        // turns that into 0x0019 = 25. The short return value widens to int with its sign kept, so
        // 0xFFF6 becomes -10.
        temperatureRaw = Short.reverseBytes(temperatureLittle);

        onTemperatureLevel(temperatureRaw);
    }

    ////////////////////////////
    // MARK: HONEY Public Methods

    /** {@inheritDoc} */
    @Override
    public boolean isTemperatureRequestSupported() { return true; }

    /** {@inheritDoc} */
    @Override
    public boolean requestTemperature() {
        // Like requestBatteryLevel, it posts the temperature runnable with delay 0 and reports
        // true whether or not a write happens later.
        PbLog.i(LOG_TAG, mMacAddressStringPretty + " requestTemperature: Starting temperature read timer");

        if (mCallbacks.isDebugSpeakEnabled())
            PbLog.s(null, "Starting temperature read timer");

        startReadTemperatureTimer(0/*delayMillis*/);

        return true;
    }

    ////////////////////////////
    // MARK: HONEY IFeatureTemperatureCelsius Methods

    /** {@inheritDoc} */
    @Override
    public int getTemperatureCelsiusMin() { return HONEY_OPERATING_TEMPERATURE_CELSIUS_MIN; }

    /** {@inheritDoc} */
    @Override
    public int getTemperatureCelsiusMax() { return HONEY_OPERATING_TEMPERATURE_CELSIUS_MAX; }

    /** {@inheritDoc} */
    @Override
    public int getTemperatureCelsiusOffset() { return temperatureCelsiusOffset; }

    /** {@inheritDoc} */
    @Override
    public void setTemperatureCelsiusOffset(int temperatureCelsiusOffset) { this.temperatureCelsiusOffset = temperatureCelsiusOffset; }

    /** {@inheritDoc} */
    @Override
    public int getTemperatureCelsius() { return mFeatureTemperatureCelsius.getTemperatureCelsius(); }

    /** {@inheritDoc} */
    @Override
    public int getTemperatureCelsiusRaw() { return mFeatureTemperatureCelsius.getTemperatureCelsiusRaw(); }

    //////////////////////////////////////////
    // MARK: HONEY IFeatureShortClick Fields

    protected final PbBleDeviceFeatures.FeatureShortClick mFeatureShortClick;

    //////////////////////////////////////////
    // MARK: HONEY IFeatureShortClick Methods

    @Override
    public boolean getIsShortClicked() { return mFeatureShortClick.getIsShortClicked(); }

    //////////////////////////////////////////
    // MARK: HONEY IFeatureBeep Fields

    protected final PbBleDeviceFeatures.FeatureBeep mFeatureBeep;

    ////////////////////////////
    // MARK: HONEY IFeatureBeep Methods

    /** {@inheritDoc} */
    @Override public int getBeepDurationMillis() { return 7000; }

    /** {@inheritDoc} */
    @Override
    public boolean getIsBeeping() { return mFeatureBeep.getIsBeeping(); }

    ////////////////////////////
    // MARK: HONEY IFeatureFlash Methods

    protected final PbBleDeviceFeatures.FeatureFlash mFeatureFlash;

    /**
     * Used by startFlashOffTimer as the off delay when services are discovered.
     */
    @Override
    public int getFlashDurationMillis() { return 7000; }

    /**
     * Both this flag and the beeping flag feed isAlerting, which blocks a new beep or flash while
     * either is active.
     */
    @Override
    public boolean getIsFlashing() { return mFeatureFlash.getIsFlashing(); }

    //////////////////////////////////////////
    // MARK: HONEY PbBleDevice Capability Methods

    @Override
    public boolean isConnectable() { return true; }

    /**
     * Both capability flags are fixed to true for this device.
     */
    @Override
    public boolean showConnectionState() { return true; }

    //////////////////////////////////////////
    // MARK: HONEY GattServiceDiscovery/Gatt Methods

    @Override
    public boolean onCharacteristicDiscovered(BluetoothGattCharacteristic characteristic) {
        // The try/finally makes every return path log the exit.
        try {
            PbLog.v(LOG_TAG, "+onCharacteristicDiscovered(characteristic=" + PbBluetoothUtils.getDescription(characteristic) + ")");

            // The base handler runs for its side effects, but its result is ignored, so the checks
            // below still run even when the base class handled the characteristic.
            // onCharacteristicValue works the other way and returns early when the base class
            // handles a value.
            super.onCharacteristicDiscovered(characteristic);

            final BluetoothGattService service = characteristic.getService();

            ////////////
            // Battery Service

            if (mFeatureBatteryLevel.isBatteryLevelCharacteristic(service, characteristic)) {
                // The checks go through the feature objects, which were built with this device
                // passed in, and the first match returns true.
                mFeatureBatteryLevel.onBatteryLevelCharacteristicDiscovered(service, characteristic);
                return true;
            }

            ////////////
            // Temperature Service

            if (mFeatureTemperatureCelsius.isTemperatureCharacteristic(service, characteristic)) {
                // A temperature match triggers the notification enable and the first temperature
                // request.
                mFeatureTemperatureCelsius.onTemperatureCharacteristicDiscovered(service, characteristic);
                return true;
            }

            ////////////
            // Link Loss Service

            if (PbGattUuids.LINK_LOSS_SERVICE.equals(service) && PbGattUuids.ALERT_LEVEL.equals(characteristic)) {
                // If this is a legacy Honey send security handshake
                if(getModelNumber() == 0x00) {
                    // Only model number 0 gets the 0xAA write, which the log calls a legacy
                    // security handshake. Every model reaches the notification setup below.
                    PbLog.i(LOG_TAG, "onCharacteristicDiscovered: " + "Legacy device; " +
                            "Sending legacy security handshake");

                    if (mCallbacks.isDebugSpeakEnabled())
                        PbLog.s(null, "Legacy device; Sending legacy security handshake");

                    mGattHandler.characteristicWrite(
                            service.getUuid(),
                            characteristic.getUuid(),
                            0xAA,
                            BluetoothGattCharacteristic.FORMAT_UINT8,
                            0/*offset*/);
                }
                else {
                    PbLog.i(LOG_TAG, "onCharacteristicDiscovered: " + "Non-Legacy device; " +
                            "NOT sending legacy security handshake");

                    if (mCallbacks.isDebugSpeakEnabled())
                        PbLog.s(null, "Non-Legacy device; NOT sending legacy security handshake");
                }

                // Register to receive button press notifications
                PbLog.i(LOG_TAG, "onCharacteristicDiscovered: " + "Setting notification for button press");

                if (mCallbacks.isDebugSpeakEnabled())
                    PbLog.s(null, "Setting notification for button press");

                // Button presses arrive as notifications on this link-loss alert level
                // characteristic, and onCharacteristicValue routes them to
                // onButtonCharacteristicValue.
                mGattHandler.characteristicSetNotification(service.getUuid(),
                        characteristic.getUuid(),
                        GattHandler.CharacteristicNotificationDescriptorType.EnableWithoutResponse,
                        false);

                return true;
            }

            return false;
        }
        finally {
            PbLog.v(LOG_TAG, "-onCharacteristicDiscovered(characteristic=" + PbBluetoothUtils.getDescription(characteristic) + ")");
        }
    }

    /**
     * Unlike discovery, a value already handled by the base class is not processed again here.
     */
    @Override
    public boolean onCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        if(super.onCharacteristicValue(characteristic))
            return true;

        BluetoothGattService service = characteristic.getService();

        // Battery Service

        if (mFeatureBatteryLevel.isBatteryLevelCharacteristic(service, characteristic)) {
            mFeatureBatteryLevel.onBatteryLevelCharacteristicValue(service, characteristic);
            return true;
        }

        // Temperature Service

        if (mFeatureTemperatureCelsius.isTemperatureCharacteristic(service, characteristic)) {
            mFeatureTemperatureCelsius.onTemperatureCharacteristicValue(service, characteristic);
            return true;
        }

        // Link Loss Service

        if (PbGattUuids.LINK_LOSS_SERVICE.equals(service) && PbGattUuids.ALERT_LEVEL.equals(characteristic)) {
            // Button press notification
            onButtonCharacteristicValue(characteristic);
            // Every value on the link-loss alert level counts as a button event. onButtonPress
            // then drops anything that is not in BUTTON_PRESS_VALUES.
            return true;
        }

        return false;
    }

    //////////////////////////////////////////
    // MARK: PbBleDeviceHoney Broadcast Level Methods

    public boolean setBroadcastLevel(BroadcastLevel broadcastLevel) {
        // Convenience overload that passes no completion callback.
        return setBroadcastLevel(broadcastLevel, null);
    }

    /**
     * Writes broadcastLevel's value as one unsigned byte to the link-loss alert level, the same
     * characteristic that carries button notifications. It returns the write call's result, and
     * onComplete is passed through to the GATT handler.
     */
    public boolean setBroadcastLevel(BroadcastLevel broadcastLevel, final Runnable onComplete) {
        int value = broadcastLevel.getValue();

        return mGattHandler.characteristicWrite(
                PbGattUuids.LINK_LOSS_SERVICE.getUuid(),
                PbGattUuids.ALERT_LEVEL.getUuid(),
                value,
                BluetoothGattCharacteristic.FORMAT_UINT8,
                0/*offset*/,
                onComplete);
    }

    //////////////////////////////////////////
    // MARK: HONEY PbBleDeviceFeaturesBeep Methods

    private boolean isAlerting() { return mFeatureBeep.getIsBeeping() || mFeatureFlash.getIsFlashing(); }

    /**
     * An alert is allowed only after service discovery and while neither a beep nor a flash is
     * active.
     */
    public boolean isAlertAllowed() {
        return getAreServicesDiscovered() && !isAlerting();
    }

    /**
     * Returns true without writing when a beep is asked for while another alert is active, so
     * requestBeep then marks the beep as on. A beep-off request is never blocked by this check.
     */
    private boolean doBeep(final boolean on) {
        try {
            PbLog.v(LOG_TAG, "+doBeep(on=" + on + ")");

            if(on) {
                if (isAlerting()) {
                    PbLog.w(LOG_TAG, "doBeep: on && isAlerting(); ignoring");
                    return true;
                }
            }

            // When the link is down, the beep is sent over a temporary connection. The disconnect
            // runnable goes to the write as its completion, so that connection is closed after the
            // write.
            final boolean disconnected = mGattHandler.isDisconnected();

            Runnable disconnect = null;

            if(disconnected) {
                disconnect = new Runnable() { @Override public final void run() {
                    PbLog.v(LOG_TAG, "doBeep: +runDisconnect.run()");
                    disconnect();
                    PbLog.v(LOG_TAG, "doBeep: -runDisconnect.run()");
                } };
            }

            final Runnable finalDisconnect = disconnect;
            final Runnable runWriteBeep = new Runnable() {
                @Override
                public final void run() {
                    // The off timer starts before the write is issued. Its delay depends on
                    // whether services are discovered at that moment.
                    if(on)
                        startBeepOffTimer();

                    // Alert level 2 = beep, 0 = off
                    boolean result = mGattHandler.characteristicWrite(
                            PbGattUuids.IMMEDIATE_ALERT_SERVICE.getUuid(),
                            PbGattUuids.ALERT_LEVEL.getUuid(),
                            on
                                    ? 2
                                    : 0,
                            BluetoothGattCharacteristic.FORMAT_UINT8,
                            0,
                            finalDisconnect);
                    // A write that fails to queue never calls its completion, so the disconnect
                    // runs here instead. Without this, a temporary connection would stay open.
                    if (!result && finalDisconnect != null)
                        finalDisconnect.run();
                }
            };

            // When connected but not yet discovered, the request is refused with false. Only the
            // fully disconnected case goes through connect().
            if(!disconnected) {
                if(getAreServicesDiscovered()) {
                    runWriteBeep.run();
                    return true;
                }

                PbLog.w(LOG_TAG, "doBeep: getAreServicesDiscovered() == false; ignoring");

                return false;
            }

            // The write runs inside connect's callback once connected. The returned value is
            // connect's result, not the write's.
            return connect(runWriteBeep);
        }
        finally {
            PbLog.v(LOG_TAG, "-doBeep(on=" + on + ")");
        }
    }

    private void startBeepOffTimer() {
        // Remove earlier beep off timer
        stopBeepOffTimer();

        // If connected, the beep off delay is the beep duration, otherwise its the connect timeout
        final long localDurationMillis = getAreServicesDiscovered()
                ? getBeepDurationMillis()
                : getConnectTimeoutMillis();

        // Example: when services are discovered the delay is 7000 ms. Before discovery the connect
        // timeout is used instead, which covers the time spent connecting.
        mHandler.postDelayed(runnableDelayedBeepOff, localDurationMillis);
    }

    /**
     * Removes a pending beep-off runnable without running it, so the beeping flag keeps its value.
     */
    private void stopBeepOffTimer() {
        mHandler.removeCallbacks(runnableDelayedBeepOff);
    }

    //////////////////////////////////////////
    // MARK: HONEY PbBleDeviceFeaturesBeep IFeatureBeep Methods

    @Override
    public boolean requestBeep(boolean on) {
        // The flag follows on && result, so beep-off requests and failed beep-on requests both
        // clear it.
        boolean result = doBeep(on);

        final boolean isBeeping = on && result;

        // This posts the beep-off timer again after doBeep's runnable may already have posted it.
        // startBeepOffTimer cancels the earlier post, so only one off runnable stays queued.
        if(isBeeping)
            startBeepOffTimer();

        mFeatureBeep.setIsBeeping(isBeeping);

        return result;
    }

    //////////////////////////////////////////
    // MARK: HONEY PbBleDeviceFeaturesFlash Methods

    private boolean doFlash(final boolean on) {
        // Same flow as doBeep, but it writes alert level 1, uses the flash-off timer and closes a
        // temporary connection by calling mGattHandler.disconnect() directly.
        try {
            PbLog.v(LOG_TAG, "+doFlash(on=" + on + ")");

            if (on) {
                if (isAlerting()) {
                    PbLog.w(LOG_TAG, "doFlash: on && isAlerting(); ignoring");
                    return true;
                }
            }

            final boolean disconnected = mGattHandler.isDisconnected();

            Runnable disconnect = null;

            if (disconnected) {
                disconnect = new Runnable() {
                    @Override
                    public final void run() {
                        PbLog.v(LOG_TAG, "doFlash: +runDisconnect.run()");
                        // Runs either as the write's completion or straight away when the write
                        // fails to queue, which is the same pattern as doBeep.
                        mGattHandler.disconnect();
                        PbLog.v(LOG_TAG, "doFlash: -runDisconnect.run()");
                    }
                };
            }

            final Runnable finalDisconnect = disconnect;
            final Runnable runWriteFlash = new Runnable() {
                @Override
                public final void run() {

                    // The flash-off timer is posted before the write, so the flash ends even if
                    // the write never completes. A later requestFlash(true) posts it again.
                    if(on)
                        startFlashOffTimer();

                    // Alert level 1 = flash, 0 = off
                    boolean result = mGattHandler.characteristicWrite(
                            PbGattUuids.IMMEDIATE_ALERT_SERVICE.getUuid(),
                            PbGattUuids.ALERT_LEVEL.getUuid(),
                            on
                                    ? 1
                                    : 0,
                            BluetoothGattCharacteristic.FORMAT_UINT8,
                            0,
                            finalDisconnect);
                    if (!result && finalDisconnect != null)
                        finalDisconnect.run();
                }
            };

            if(!disconnected) {
                if(getAreServicesDiscovered()) {
                    runWriteFlash.run();
                    return true;
                }

                PbLog.w(LOG_TAG, "doFlash: getAreServicesDiscovered() == false; ignoring");

                return false;
            }

            // The result reports whether connect accepted the request; the flash write happens
            // later inside the connect callback.
            return connect(runWriteFlash);
        }
        finally {
            PbLog.v(LOG_TAG, "-doFlash(on=" + on + ")");
        }
    }

    private void startFlashOffTimer() {
        // Remove earlier flash off timer
        stopFlashOffTimer();

        // If connected, the flash off delay is the flash duration, otherwise its the connect timeout
        final long localDurationMillis = getAreServicesDiscovered()
                ? getFlashDurationMillis()
                : getConnectTimeoutMillis();

        // The delay is 7000 ms after discovery; otherwise the connect timeout is used. When it
        // fires, requestFlash(false) writes alert level 0.
        mHandler.postDelayed(runnableDelayedFlashOff, localDurationMillis);
    }

    private void stopFlashOffTimer() {
        mHandler.removeCallbacks(runnableDelayedFlashOff);
    }

    //////////////////////////////////////////
    // MARK: HONEY PbBleDeviceFeaturesFlash IFeatureFlash Methods

    @Override
    public boolean requestFlash(boolean on) {
        // Same bookkeeping as requestBeep: the flashing flag is true only for a successful on
        // request, and in that case the off timer is posted again.
        boolean result = doFlash(on);

        final boolean isFlashing = on && result;

        if(isFlashing)
            startFlashOffTimer();

        mFeatureFlash.setIsFlashing(isFlashing);

        return result;
    }

    //////////////////////////////////////////
    // MARK: HONEY Protected Methods

    protected void onButtonCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        // Reads one unsigned byte at offset 0 and passes it on without filtering; onButtonPress
        // does the filtering.
        int buttonValue;

        // The button value arrives on the link loss alert level characteristic
        buttonValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        onButtonPress(buttonValue);
    }

    protected void onButtonPress(int buttonValue) {
        PbLog.i(LOG_TAG, mMacAddressStringPretty + " onButtonPress(buttonValue=" + buttonValue + ")");

        // Values outside the set are logged and dropped with no trigger. For example, 85 produces
        // a press and 0 is ignored.
        if (!BUTTON_PRESS_VALUES.contains(buttonValue)) {
            PbLog.w(LOG_TAG, mMacAddressStringPretty + " onButtonPress: unhandled buttonValue=" + buttonValue);
            return;
        }

        if (mCallbacks.isDebugSpeakEnabled())
            PbLog.s(null, "Button Pressed");

        // Sends a short click of true through the same update() chain that the release runnable
        // uses.
        PbBleDeviceTriggers.TriggerShortClick t = new PbBleDeviceTriggers.TriggerShortClick(true);
        update(t);

        // Every accepted press starts or restarts the release countdown.
        delayedButtonReleaseStart();
    }

    protected void delayedButtonReleaseStart() {
        // Release is simulated rather than reported: the short click is set back to false 5000 ms
        // after the last accepted press.
        final int delayMillis = 5000;

        // Cancelling before posting means repeated presses extend the hold. For example, presses
        // at 0 ms and 3000 ms give one release at 8000 ms instead of two.
        mHandler.removeCallbacks(runnableButtonRelease);
        mHandler.postDelayed(runnableButtonRelease, delayMillis);
    }

}
