/*
 * Models a Bluetooth LE tag that is reached only by short connect, write and disconnect cycles.
 * Beep and flash requests pass through requestBeepWithMode and requestAlertLevel, which pick a
 * fixed byte payload for an alert level, open a connection and hand the write to
 * PbBleDeviceBuzzer2AlertConnectRunnable. Battery, temperature, beep, flash and
 * advertisement-speed state live in feature objects, which update() fills from incoming triggers
 * and the getters read. Timers on mHandler clear the beeping and flashing flags 26 seconds after a
 * successful request. While the device is foregrounded, a self-rescheduling timer reconnects every
 * 240 seconds to ask for fast advertising.
 */
package com.bralara.bluetooth.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.bralara.bluetooth.gatt.GattHandler;
import com.bralara.common.bluetooth.PbGattUuid;
import com.bralara.common.bluetooth.PbGattUuids;
import com.bralara.common.logging.PbLog;

/**
 * Implementation for Buzzer2 hardware
 */
public class PbBleDeviceBuzzer2 extends PbBleDevice implements PbBleDeviceFeatures.IFeatureAdvertisementSpeed, PbBleDeviceFeatures.IFeatureBatteryLevel, PbBleDeviceFeatures.IFeatureBeep, PbBleDeviceFeatures.IFeatureFlash, PbBleDeviceFeatures.IFeatureTemperatureCelsius  {
    /** Interfaces whose methods are called back for this instance */
    public interface IPbBleDeviceBuzzer2Listener extends PbBleDevice.IPbBleDeviceListener, PbBleDeviceFeatures.IFeatureAdvertisementSpeedListener, PbBleDeviceFeatures.IFeatureBatteryLevelListener, PbBleDeviceFeatures.IFeatureBeepListener, PbBleDeviceFeatures.IFeatureTemperatureCelsiusListener {
    }

    /** Log tag. */
    static final String LOG_TAG = PbLog.TAG(PbBleDeviceBuzzer2.class);
    /** Max value (in millivolts) for battery levels on this hardware. */
    static public final int BATTERY_LEVEL_MILLIVOLTS_MAX = 3200;
    /** Min value (in millivolts) for battery levels on this hardware. */
    static public final int BATTERY_LEVEL_MILLIVOLTS_MIN = 2000;
    /** Ordered list of battery levels (in millivolts) for this hardware. */
    static public final int[] BATTERY_LEVELS_LOW_TO_HIGH = { 2400, 2600 };
    /** Operating temperature (Celsius) maximum */
    static public final int OPERATING_TEMPERATURE_CELSIUS_MAX = 85;
    /** Operating temperature (Celsius) minimum */
    static public final int OPERATING_TEMPERATURE_CELSIUS_MIN = -30;

    /** Different types of alerts this device supports. */
    protected enum AlertLevel {
        /** Turn off all alerts */
        Off,
        /** Flash LED Only */
        FlashOnly,
        /** Beep and Flash LED */
        BeepAndFlash
    }
    
    /** How device beeps are requested */
    private enum BeepRequestMode {
        /** Directly connect to remote device and send command. */
        DirectConnectOnly
    }

    // Feature instances
    private final PbBleDeviceFeatures.FeatureAdvertisementSpeed advertisementSpeedFeature;
    private final PbBleDeviceFeatures.FeatureBatteryLevel batteryLevelFeature;
    private final PbBleDeviceFeatures.FeatureBeep beepFeature;
    private final PbBleDeviceFeatures.FeatureFlash flashFeature;
    private final PbBleDeviceFeatures.FeatureTemperatureCelsius temperatureCelsiusFeature;
    /**
     * Appended to every log line of this instance; subclasses supply their own value through the
     * tag/hashtag constructor.
     */
    protected final String mHashtag;
    /**
     * Only stored and returned by the offset getter and setter here, and carried over by the copy
     * constructor.
     */
    private int temperatureCelsiusOffset;
    /**
     * When true, setIsForegrounded and slow-speed triggers start the repeating fast-advertisement
     * requests; reset(true) clears it, which also cancels the pending repeat.
     */
    private boolean isForegrounded;
    
    /** Runnable delayed when {@link #requestBeep(boolean)} succeeds */
    private final Runnable delayedBeepOffRunnable = new Runnable() {
        @Override
        public final void run() {
            PbLog.v(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " +mRunnableDelayedBeepOff.run()");
            // Both flags are cleared because a beep request sends BeepAndFlash and sets both flags
            // on success.
            beepFeature.setIsBeeping(false);
            flashFeature.setIsFlashing(false);
            PbLog.v(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " -mRunnableDelayedBeepOff.run()");
        }
    };
    
    /** Runnable delayed when {@link #requestFlash(boolean)} succeeds */
    private final Runnable delayedFlashOffRunnable = new Runnable() {
        @Override
        public final void run() {
            PbLog.v(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " +mRunnableDelayedFlashOff.run()");
            // Only the flashing flag is cleared, matching requestFlash, which never touches the
            // beep flag.
            flashFeature.setIsFlashing(false);
            PbLog.v(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " -mRunnableDelayedFlashOff.run()");
        }
    };
    
    /** Runnable delayed when repeating fast advertisements are requested */
    private final Runnable fastAdvertisementRunnable = new Runnable() {
        @Override
        public final void run() {
            PbLog.i(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " #FAST +mRunnableRequestFastAdvertisementSpeed.run()");
            // With repeating set to true, each run reschedules itself 240000 ms later when the
            // connect is started, so the loop runs until the callback is removed or a connect is
            // not started.
            requestFastAdvertisementSpeed(true);
            PbLog.i(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " #FAST -mRunnableRequestFastAdvertisementSpeed.run()");
        }
    };
    
    /**
     * Copy constructor
     * 
     * @param other the instance to copy
     */
    PbBleDeviceBuzzer2(PbBleDeviceBuzzer2 other) {
        super(other);
        // New feature objects bound to this instance are built before copy() takes other's state,
        // so the two devices do not share feature objects; the pending timer runnables are this
        // instance's own fields and are not copied.
        this.batteryLevelFeature = new PbBleDeviceFeatures.FeatureBatteryLevel(this, this);
        this.temperatureCelsiusFeature = new PbBleDeviceFeatures.FeatureTemperatureCelsius(this, this);
        this.beepFeature = new PbBleDeviceFeatures.FeatureBeep(this, this);
        this.flashFeature = new PbBleDeviceFeatures.FeatureFlash(this, this);
        this.advertisementSpeedFeature = new PbBleDeviceFeatures.FeatureAdvertisementSpeed(this, this);
        mHashtag = other.mHashtag;
        this.batteryLevelFeature.copy(other.batteryLevelFeature);
        this.temperatureCelsiusFeature.copy(other.temperatureCelsiusFeature);
        this.beepFeature.copy(other.beepFeature);
        this.flashFeature.copy(other.flashFeature);
        this.advertisementSpeedFeature.copy(other.advertisementSpeedFeature);
        this.temperatureCelsiusOffset = other.temperatureCelsiusOffset;
        this.isForegrounded = other.isForegrounded;
    }

    /**
     * Constructor for this device type and its subclasses
     * 
     * @param tag the tag passed to the superclass
     * @param hashtag the hashtag used in log messages
     */
    /* package */PbBleDeviceBuzzer2(String tag, String hashtag, int modelNumber, @NonNull GattHandler gattHandler, @NonNull PbBleDeviceCallbacks callbacks, Looper looper) {
        super(tag, modelNumber, gattHandler, callbacks, looper);
        this.batteryLevelFeature = new PbBleDeviceFeatures.FeatureBatteryLevel(this, this);
        this.temperatureCelsiusFeature = new PbBleDeviceFeatures.FeatureTemperatureCelsius(this, this);
        this.beepFeature = new PbBleDeviceFeatures.FeatureBeep(this, this);
        this.flashFeature = new PbBleDeviceFeatures.FeatureFlash(this, this);
        this.advertisementSpeedFeature = new PbBleDeviceFeatures.FeatureAdvertisementSpeed(this, this);
        mHashtag = hashtag;
    }

    /** Default constructor */
    /* package */PbBleDeviceBuzzer2(int modelNumber, @NonNull GattHandler gattHandler, @NonNull PbBleDeviceCallbacks callbacks, Looper looper) {
        // Uses the class log tag and the "#BUZZER2" hashtag; subclasses call the full constructor
        // with their own values.
        this(LOG_TAG, "#BUZZER2", modelNumber, gattHandler, callbacks, looper);
    }

    @NonNull
    protected PbGattUuid getServiceUuid() {
        // The alert connect runnable also uses this UUID as the service for its characteristic
        // write.
        return PbGattUuids.BRALARA_BUZZER2_SERVICE;
    }

    @Override
    public String toString() {
        return super.toString() + "{mFeatureBatteryLevel=" + batteryLevelFeature + ", mFeatureTemperatureCelsius=" + temperatureCelsiusFeature + ", mFeatureBeep=" + beepFeature + ", "
                + "mFeatureFlash=" + flashFeature + ", mFeatureAdvertisementSpeed=" + advertisementSpeedFeature + ", " + "mIsForegrounded=" + isForegrounded + "}";
    }

    @Override
    public void reset(boolean includingUserConfigurableData) {
        super.reset(includingUserConfigurableData);

        // Foreground state, beep state and flash state count as user-configurable;
        // setIsForegrounded(false) also cancels any pending fast-advertisement repeat.
        if (includingUserConfigurableData) {
            setIsForegrounded(false);
            beepFeature.reset();
            flashFeature.reset();
        }
        // Advertisement speed is reset on every call, whatever the flag says.
        advertisementSpeedFeature.reset();
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////
    // Listener callback mechanism

    public void addListener(IPbBleDeviceBuzzer2Listener listener) {
        // Registers one object with the base and with every feature whose listener it implements.
        // removeListener must mirror this list, or the object stays registered with a feature.
        super.addListener(listener);
        addListener((PbBleDeviceFeatures.IFeatureBatteryLevelListener) listener);
        addListener((PbBleDeviceFeatures.IFeatureTemperatureCelsiusListener) listener);
        addListener((PbBleDeviceFeatures.IFeatureBeepListener) listener);
        // IPbBleDeviceBuzzer2Listener does not extend IFeatureFlashListener, so flash events reach
        // a listener only when it also implements that interface.
        if (listener instanceof PbBleDeviceFeatures.IFeatureFlashListener) {
            addListener((PbBleDeviceFeatures.IFeatureFlashListener) listener);
        }
        addListener((PbBleDeviceFeatures.IFeatureAdvertisementSpeedListener) listener);
    }

    /**
     * Mirrors addListener step for step, including the optional flash listener check.
     */
    public void removeListener(IPbBleDeviceBuzzer2Listener listener) {
        super.removeListener(listener);
        removeListener((PbBleDeviceFeatures.IFeatureBatteryLevelListener) listener);
        removeListener((PbBleDeviceFeatures.IFeatureTemperatureCelsiusListener) listener);
        removeListener((PbBleDeviceFeatures.IFeatureBeepListener) listener);
        if (listener instanceof PbBleDeviceFeatures.IFeatureFlashListener) {
            removeListener((PbBleDeviceFeatures.IFeatureFlashListener) listener);
        }
        removeListener((PbBleDeviceFeatures.IFeatureAdvertisementSpeedListener) listener);
    }

    @Override
    public void addListener(@NonNull PbBleDeviceFeatures.IFeatureBatteryLevelListener listener) {
        batteryLevelFeature.addListener(listener);
    }

    @Override
    public void removeListener(@NonNull PbBleDeviceFeatures.IFeatureBatteryLevelListener listener) {
        batteryLevelFeature.removeListener(listener);
    }

    @Override
    public void addListener(@NonNull PbBleDeviceFeatures.IFeatureTemperatureCelsiusListener listener) {
        temperatureCelsiusFeature.addListener(listener);
    }

    @Override
    public void removeListener(@NonNull PbBleDeviceFeatures.IFeatureTemperatureCelsiusListener listener) {
        temperatureCelsiusFeature.removeListener(listener);
    }

    @Override
    public void addListener(@NonNull PbBleDeviceFeatures.IFeatureBeepListener listener) {
        beepFeature.addListener(listener);
    }

    @Override
    public void removeListener(@NonNull PbBleDeviceFeatures.IFeatureBeepListener listener) {
        beepFeature.removeListener(listener);
    }

    @Override
    public void addListener(@NonNull PbBleDeviceFeatures.IFeatureFlashListener listener) {
        flashFeature.addListener(listener);
    }

    @Override
    public void removeListener(@NonNull PbBleDeviceFeatures.IFeatureFlashListener listener) {
        flashFeature.removeListener(listener);
    }

    @Override
    public void addListener(@NonNull PbBleDeviceFeatures.IFeatureAdvertisementSpeedListener listener) {
        advertisementSpeedFeature.addListener(listener);
    }

    @Override
    public void removeListener(@NonNull PbBleDeviceFeatures.IFeatureAdvertisementSpeedListener listener) {
        advertisementSpeedFeature.removeListener(listener);
    }

    @Override
    protected boolean update(PbBleDeviceTriggers.Trigger<?> t) {
        // The base class gets the first chance at the trigger; true means a handler consumed it,
        // and false means none of the branches here matched.
        if (super.update(t)) {
            return true;
        } else if (t instanceof PbBleDeviceTriggers.TriggerBatteryLevelMilliVolts) {
            batteryLevelFeature.setBatteryLevelMilliVolts((PbBleDeviceTriggers.TriggerBatteryLevelMilliVolts) t);
            return true;
        } else if (t instanceof PbBleDeviceTriggers.TriggerBatteryLevelPercent) {
            batteryLevelFeature.setBatteryLevelPercent((PbBleDeviceTriggers.TriggerBatteryLevelPercent) t);
            return true;
        } else if (t instanceof PbBleDeviceTriggers.TriggerTemperatureCelsius) {
            temperatureCelsiusFeature.setTemperatureCelsiusRaw((PbBleDeviceTriggers.TriggerTemperatureCelsius) t);
            return true;
        } else if (t instanceof PbBleDeviceTriggers.TriggerBeepingAndFlashing) {
            // The device reports one combined value, so a single trigger drives both the beep and
            // flash flags.
            final boolean beepingAndFlashing = ((PbBleDeviceTriggers.TriggerBeepingAndFlashing) t).getValue();
            beepFeature.setIsBeeping(beepingAndFlashing);
            flashFeature.setIsFlashing(beepingAndFlashing);
            return true;
        } else if (t instanceof PbBleDeviceTriggers.TriggerAdvertisementSpeed) {
            advertisementSpeedFeature.setAdvertisementSpeed((PbBleDeviceTriggers.TriggerAdvertisementSpeed) t);
            // Example: while foregrounded, a trigger reporting speed 1 calls
            // requestFastAdvertisementSpeed(true) at once, which also restarts the 240000 ms
            // repeat. When not foregrounded, the speed is still stored but nothing is requested.
            if (isForegrounded) {
                // 1 == slow advertisement speed
                if (advertisementSpeedFeature.getAdvertisementSpeed() == 1) {
                    PbLog.i(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " #FAST update: mIsForegrounded == true && mFeatureAdvertisementSpeed == SLOW; calling requestFastAdvertisementSpeed()");
                    requestFastAdvertisementSpeed(true);
                }
            } else {
                PbLog.v(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " #FAST update: mIsForegrounded == false; ignoring");
            }
            return true;
        }
        return false;
    }

    @Override
    public int[] getBatteryLevelsLowToHigh() {
        return BATTERY_LEVELS_LOW_TO_HIGH;
    }

    @Override
    public int getBatteryLevelMilliVolts() {
        return batteryLevelFeature.getBatteryLevelMilliVolts();
    }

    @Override
    public int getBatteryLevelMilliVoltsMax() {
        return BATTERY_LEVEL_MILLIVOLTS_MAX;
    }

    @Override
    public int getBatteryLevelMilliVoltsMin() {
        return BATTERY_LEVEL_MILLIVOLTS_MIN;
    }

    @Override
    public int getBatteryLevelPercent() {
        return batteryLevelFeature.getBatteryLevelPercent();
    }

    @Override
    public boolean getIsBatteryCharging() {
        return batteryLevelFeature.getIsBatteryCharging();
    }

    /**
     * Returning false means no characteristic is handled as battery level; battery values arrive
     * only through triggers in update().
     */
    @Override
    public boolean isBatteryLevelCharacteristic(@NonNull BluetoothGattService service, @NonNull BluetoothGattCharacteristic characteristic) {
        // No hw services
        return false;
    }

    @Override
    public void onBatteryLevelCharacteristicDiscovered(@NonNull BluetoothGattService service, @NonNull BluetoothGattCharacteristic characteristic) {
        // No hw services
    }

    @Override
    public void onBatteryLevelCharacteristicValue(@NonNull BluetoothGattService service, @NonNull BluetoothGattCharacteristic characteristic) {
        // No hw services
    }

    @Override
    public boolean isBatteryLevelRequestSupported() {
        return false;
    }

    /**
     * No read is issued; callers get false, consistent with isBatteryLevelRequestSupported().
     */
    @Override
    public boolean requestBatteryLevel() {
        return false;
    }

    @Override
    public int getTemperatureCelsiusOffset() {
        return temperatureCelsiusOffset;
    }

    @Override
    public void setTemperatureCelsiusOffset(final int offset) {
        // Any int is accepted without range checks against the operating temperature limits.
        temperatureCelsiusOffset = offset;
    }

    @Override
    public int getTemperatureCelsius() {
        return temperatureCelsiusFeature.getTemperatureCelsius();
    }

    @Override
    public int getTemperatureCelsiusRaw() {
        return temperatureCelsiusFeature.getTemperatureCelsiusRaw();
    }

    @Override
    public int getTemperatureCelsiusMax() {
        return OPERATING_TEMPERATURE_CELSIUS_MAX;
    }

    @Override
    public int getTemperatureCelsiusMin() {
        return OPERATING_TEMPERATURE_CELSIUS_MIN;
    }

    @Override
    public boolean isTemperatureCharacteristic(@NonNull BluetoothGattService service, @NonNull BluetoothGattCharacteristic characteristic) {
        // No hw services
        return false;
    }

    @Override
    public void onTemperatureCharacteristicDiscovered(@NonNull BluetoothGattService service, @NonNull BluetoothGattCharacteristic characteristic) {
        // No hw services
    }

    @Override
    public void onTemperatureCharacteristicValue(@NonNull BluetoothGattService service, @NonNull BluetoothGattCharacteristic characteristic) {
        // No hw services
    }

    @Override
    public boolean isTemperatureRequestSupported() {
        // No hw support
        return false;
    }

    @Override
    public boolean requestTemperature() {
        // No hw support
        return false;
    }

    @Override
    public boolean getIsBeeping() {
        return beepFeature.getIsBeeping();
    }

    @Override
    public int getBeepDurationMillis() {
        // Matches the 26000 ms delay after which delayedBeepOffRunnable clears the flags.
        return 26000;
    }

    @Override
    public boolean requestBeep(boolean on) {
        PbLog.i(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " requestBeep(on=" + on + ")");
        // Example: when already beeping and on is true, false comes back and nothing is written;
        // on == false always goes on to send the Off payload.
        if (getIsBeeping() & on) {
            return false;
        }

        // A null mode selects the default DirectConnectOnly path in requestBeepWithMode.
        boolean success = requestBeepWithMode(null, on ? AlertLevel.BeepAndFlash : AlertLevel.Off);

        if (success) {
            // Removing before posting makes a later successful request restart the 26000 ms window
            // instead of leaving an earlier timer that would clear the flags sooner.
            mHandler.removeCallbacks(delayedBeepOffRunnable);
            mHandler.postDelayed(delayedBeepOffRunnable, 26000L);
        }
        // Example: on == true with a failed request leaves both flags false, and a successful Off
        // request also leaves them false.
        final boolean beeping = on && success;
        beepFeature.setIsBeeping(beeping);
        flashFeature.setIsFlashing(beeping);
        return success;
    }

    private boolean requestBeepWithMode(BeepRequestMode requestBeepMode, AlertLevel alertLevel) {
        PbLog.w(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " requestBeep(requestBeepMode=" + requestBeepMode + ", alertLevel=" + alertLevel + ")");

        BeepRequestMode mode;
        // Null falls back to DirectConnectOnly, the only mode the enum defines.
        if (requestBeepMode == null) {
            mode = BeepRequestMode.DirectConnectOnly;
        } else {
            mode = requestBeepMode;
        }

        switch (mode) {
        case DirectConnectOnly:
            PbLog.i(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " requestBeep: connecting to beep");
            return requestAlertLevel(alertLevel);
        default:
            // Reached only if a mode is added to BeepRequestMode without a matching case here.
            throw new IllegalArgumentException("Unsupported requestBeepMode=" + mode);
        }
    }

    @Override
    public int getFlashDurationMillis() {
        // Matches the 26000 ms delay used for delayedFlashOffRunnable.
        return 26000;
    }

    @Override
    public boolean getIsFlashing() {
        return flashFeature.getIsFlashing();
    }

    @Override
    public boolean requestFlash(boolean on) {
        PbLog.i(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " requestFlash(on=" + on + ")");
        // Same guard as requestBeep: a repeated on request while flashing returns false without
        // sending anything.
        if (on && getIsFlashing()) {
            return false;
        }

        // On uses FlashOnly rather than BeepAndFlash, so only the flash flag is updated below.
        boolean success = requestBeepWithMode(null, on ? AlertLevel.FlashOnly : AlertLevel.Off);

        if (success) {
            mHandler.removeCallbacks(delayedFlashOffRunnable);
            mHandler.postDelayed(delayedFlashOffRunnable, 26000L);
        }
        // The beep flag is not changed here, even when Off is sent.
        flashFeature.setIsFlashing(on && success);
        return success;
    }

    @Override
    public boolean setIsForegrounded(boolean isForegrounded) {
        // An unchanged value returns false at once, so repeated calls do not start extra
        // connections or repeat timers.
        if (this.isForegrounded == isForegrounded) {
            return false;
        }
        this.isForegrounded = isForegrounded;
        boolean success = false;
        if (this.isForegrounded) {
            // Entering the foreground requests fast advertising at once and starts the repeat
            // loop, returning whether the connect was started; leaving it only cancels the pending
            // repeat and returns false.
            success = requestFastAdvertisementSpeed(true);
        } else {
            mHandler.removeCallbacks(fastAdvertisementRunnable);
        }
        return success;
    }

    
    @Override
    public boolean requestFastAdvertisementSpeed(boolean repeating) {
        boolean success = false;

        try {
            PbLog.i(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " #FAST +requestFastAdvertisementSpeed(repeat=" + repeating + ")");
            // Any pending repeat is cancelled first, so at most one fastAdvertisementRunnable is
            // ever queued by this method.
            mHandler.removeCallbacks(fastAdvertisementRunnable);

            // When a connection is already open nothing is sent, success stays false, and so no
            // repeat is scheduled; the loop stops until something calls this again.
            if (mGattHandler.isDisconnected()) {
                // Advertisement speed requests initiate a
                // connection which is immediately disconnected
                final PbBleDeviceBuzzer2 owner = this;

                // success is whatever mGattHandler.connect returns, so it shows the connect was
                // started, not that it finished.
                success = mGattHandler.connect(new Runnable() {
                    @Override
                    public final void run() {
                        PbLog.v(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " #FAST requestFastAdvertisementSpeed: +runAfterConnect.run()");
                        owner.mGattHandler.disconnect();
                        PbLog.v(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " #FAST requestFastAdvertisementSpeed: -runAfterConnect.run()");
                    }
                });
            }

            if (success && repeating) {
                // 240000 ms is four minutes between fast-advertisement requests.
                mHandler.postDelayed(fastAdvertisementRunnable, 240000L);
            }
        } finally {
            // Logged in finally so the exit line appears even if connect throws.
            PbLog.i(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " #FAST -requestFastAdvertisementSpeed(repeat="+ repeating+")");
        }

        return success;
    }

    @Override
    public int getAdvertisementSpeed() {
        return advertisementSpeedFeature.getAdvertisementSpeed();
    }

    @Override
    public boolean isConnectable() {
        // Returning false marks the device as one the app does not keep connected; connections are
        // opened only for single requests.
        return false;
    }

    @Override
    public boolean showConnectionState() {
        return false;
    }

    /**
     * Empty override, so no RSSI read timer is started for this device.
     */
    @Override
    protected void readRssiTimerStart(int delayMillis) {
    }
    
    /** Connects to the device and writes the data for the given alert level. */
    private boolean requestAlertLevel(@NonNull final AlertLevel alertLevel) {
        boolean success = false;

        try {
            PbLog.i(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " +requestAlertLevel(alertLevel=" + alertLevel + ")");

            // Only sent from a disconnected state; when a connection is open, for example during
            // an earlier alert write, false is returned and the caller leaves its flags off.
            if (mGattHandler.isDisconnected()) {
                byte[] alertLevelData = getRequestAlertLevelData(alertLevel);
                if (alertLevelData != null) {
                    // The inherited connect() runs the runnable after the link is up; the runnable
                    // then writes the payload and disconnects.
                    success = connect(new PbBleDeviceBuzzer2AlertConnectRunnable(this, alertLevelData));
                }
            }
        } finally {
            PbLog.i(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " -requestAlertLevel(alertLevel=" + alertLevel + ")");
        }

        return success;
    }

    /**
     * Get the byte[] data to be written to the peripheral characteristic value
     * 
     * @return The byte[] value to directly write to the device
     */
    protected byte[] getRequestAlertLevelData(@NonNull final AlertLevel alertLevel) {
        final byte[] alertLevelData;
        // Each alert level maps to one of the fixed arrays below; the same array instance is
        // returned on every call.
        switch (alertLevel) {
        case Off:
            alertLevelData = alertOffData;
            break;
        case FlashOnly:
            alertLevelData = alertFlashOnlyData;
            break;
        case BeepAndFlash:
            alertLevelData = alertBeepAndFlashData;
            break;
        default:
            // Reached only if AlertLevel gains a value without a case here.
            throw new IllegalArgumentException("Unexpected alertLevel == " + alertLevel);
        }
        return alertLevelData;
    }

    /** Pre-defined data to turn off alerts */
    private final byte[] alertOffData = { (byte) 0x02, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01 };

    /** Pre-defined data to flash the alert light only */
    private final byte[] alertFlashOnlyData = { (byte) 0x01 };

    /** Pre-defined data to flash the alert light as well as beep */
    private final byte[] alertBeepAndFlashData = { (byte) 0x01, (byte) 0x01, (byte) 0x01 };

}
