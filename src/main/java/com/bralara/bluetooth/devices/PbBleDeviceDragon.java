/*
 * Models one BLE device type that adds motion sensing, a push button, temperature and battery
 * reporting to the PbBleDeviceHoney base it extends. GATT discovery callbacks route each
 * characteristic to a handler that reads it or enables its notifications. Later value callbacks
 * feed motion data into an orientation tracker, which a background scheduled executor samples to
 * publish a quaternion through mFeatureMotion. Motion event notifications set a moved flag that a
 * handler timeout message clears. reset() stops the executor, and the next motion data packet
 * starts tracking again.
 */
package com.bralara.bluetooth.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.bralara.bluetooth.devices.motion.Orientation;
import com.bralara.bluetooth.devices.motion.OrientationTracking;
import com.bralara.bluetooth.devices.motion.OrientationTrackingRange;
import com.bralara.bluetooth.devices.motion.OrientationTrackingRaw;
import com.bralara.bluetooth.gatt.GattHandler;
import com.bralara.common.bluetooth.PbBluetoothUtils;
import com.bralara.common.bluetooth.PbGattUuids;
import com.bralara.common.logging.PbLog;
import com.bralara.common.math.Quaternion;
import com.bralara.common.os.PbHandler;
import com.bralara.common.util.PbBoolean;
import com.bralara.common.util.PbStringUtils;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PbBleDeviceDragon extends PbBleDeviceHoney
            implements PbBleDeviceFeatures.IFeatureMotion
{
    private static final String LOG_TAG = PbLog.TAG(PbBleDeviceDragon.class);

    /**
     * Holds the motion state (orientation, moved flag, listeners, requested event types) that the
     * public motion getters read and the GATT callbacks below update.
     */
    private @NonNull final PbBleDeviceFeatures.FeatureMotion mFeatureMotion;

    /**
     * These fixed service/characteristic UUIDs let the temperature read and the motion event
     * writes address the characteristic by UUID at any time, not just inside a discovery callback.
     */
    private static final UUID mUuidTemperatureCharacteristic = PbGattUuids.TEMPERATURE_CHARACTERISTIC.getUuid();
    private static final UUID mUuidTemperatureService = PbGattUuids.ENVIRONMENTAL_SENSING_SERVICE.getUuid();
    private final static UUID mUuidBralaRaMotionAndEventService = PbGattUuids.BRALARA_MOTION_EVENT_SERVICE.getUuid();
    private final static UUID mUuidBralaRaMotionAndEventCharacteristic = PbGattUuids.BRALARA_MOTION_EVENT_CHARACTERISTIC.getUuid();

    /**
     * Returned by getBatteryLevelsLowToHigh(); both entries lie between
     * BATTERY_LEVEL_MILLIVOLTS_MIN and BATTERY_LEVEL_MILLIVOLTS_MAX and must stay in ascending
     * order, as the name requires.
     */
    public static final int[] BATTERY_LEVELS_LOW_TO_HIGH = {
       3300,
       3600};

    public static final int BATTERY_LEVEL_MILLIVOLTS_MIN = 3000;
    public static final int BATTERY_LEVEL_MILLIVOLTS_MAX = 4200;

    /**
     * Single-bit masks for the 16-bit motion event notification value; a notification may carry
     * several bits at once, so they are tested with AND and not with equality.
     */
    public abstract static class MotionEventNotificationType
    {
        public static final int SingleTap = 1;
        public static final int DoubleTap = 2;
        public static final int SignificantMotion = 4;
        public static final int TiltMotion = 8;
        public static final int PedometerStep = 16;
        public static final int GoToSleep = 32;
        public static final int SixDMotion = 64;
        public static final int FourDMotion = 128;
        public static final int GeneralMotion = 256;
        public static final int FreeFall = 512;
        public static final int WakeUpFromSleep = 1024;

        /**
         * Builds a readable list of set bits, for example 2049 gives SingleTap (bit 1) and then
         * one UNKNOWN entry for the leftover 2048, wrapped in parentheses and joined with '|'.
         */
        public static String flagsToString(int flags)
        {
            final List<String> flagNames = new LinkedList<>();
            // Known bits are cleared from this copy one by one, so whatever is still set after all
            // eleven checks is the undocumented remainder.
            int unknownFlags = flags;

            // Zero has no bits to match, so it is reported as a single "None" entry instead of an
            // empty pair of parentheses.
            if (flags == 0)
            {
                flagNames.add(flagName(0));
            }
            else
            {
                unknownFlags = addFlag(unknownFlags, SingleTap, flagNames);
                unknownFlags = addFlag(unknownFlags, DoubleTap, flagNames);
                unknownFlags = addFlag(unknownFlags, SignificantMotion, flagNames);
                unknownFlags = addFlag(unknownFlags, TiltMotion, flagNames);
                unknownFlags = addFlag(unknownFlags, PedometerStep, flagNames);
                unknownFlags = addFlag(unknownFlags, GoToSleep, flagNames);
                unknownFlags = addFlag(unknownFlags, SixDMotion, flagNames);
                unknownFlags = addFlag(unknownFlags, FourDMotion, flagNames);
                unknownFlags = addFlag(unknownFlags, GeneralMotion, flagNames);
                unknownFlags = addFlag(unknownFlags, FreeFall, flagNames);
                unknownFlags = addFlag(unknownFlags, WakeUpFromSleep, flagNames);
                // All unknown bits are reported together as one UNKNOWN entry that carries their
                // combined value, not one entry per bit.
                if (unknownFlags != 0)
                    flagNames.add(flagName(unknownFlags));
            }
            StringBuilder builder = new StringBuilder();
            builder.append('(');
            for (int i = 0; i < flagNames.size(); i++)
            {
                String flagName = flagNames.get(i);
                if (i != 0)
                    builder.append('|');
                builder.append(flagName);
            }
            builder.append(')');
            return builder.toString();
        }

        /**
         * Clears the bit and records its name only when every bit of flag is set; returns the
         * updated remainder so the caller can chain calls.
         */
        private static int addFlag(int flags, int flag, List<String> flagNames)
        {
            if ((flags & flag) == flag)
            {
                flags &= ~flag;
                flagNames.add(flagName(flag));
            }
            return flags;
        }

        /**
         * Values that match no constant, including combined leftover bits, map to "UNKNOWN"; the
         * hex value is always appended so the raw bits stay visible.
         */
        private static String flagName(int flag)
        {
            String name;
            switch (flag)
            {
                case 0:
                    name = "None";
                    break;
                case SingleTap:
                    name = "SingleTap";
                    break;
                case DoubleTap:
                    name = "DoubleTap";
                    break;
                case SignificantMotion:
                    name = "SignificantMotion";
                    break;
                case TiltMotion:
                    name = "TiltMotion";
                    break;
                case PedometerStep:
                    name = "PedometerStep";
                    break;
                case GoToSleep:
                    name = "GoToSleep";
                    break;
                case SixDMotion:
                    name = "SixDMotion";
                    break;
                case FourDMotion:
                    name = "FourDMotion";
                    break;
                case GeneralMotion:
                    name = "GeneralMotion";
                    break;
                case FreeFall:
                    name = "FreeFall";
                    break;
                case WakeUpFromSleep:
                    name = "WakeUpFromSleep";
                    break;
                default:
                    name = "UNKNOWN";
                    break;
            }
            return name + "(0x" + PbStringUtils.toHexString(flag, 2) + ")";
        }
    }

    /**
     * Ordinal codes written as the first byte of a motion event request. For every entry the
     * notification bit equals 1 shifted left by (request code - 1), for example FreeFall 10 maps
     * to 512.
     */
    public abstract static class MotionEventRequestType
    {
        public static final byte SingleTap = 1;
        public static final byte DoubleTap = 2;
        public static final byte SignificantMotion = 3;
        public static final byte TiltMotion = 4;
        public static final byte PedometerStep = 5;
        public static final byte GoToSleep = 6;
        public static final byte SixDMotion = 7;
        public static final byte FourDMotion = 8;
        public static final byte GeneralMotion = 9;
        public static final byte FreeFall = 10;
        public static final byte WakeUpFromSleep = 11;
    }

    /**
     * Java runs the field initializers below after super() returns, so mTimeoutMessage and the
     * tracking objects see the mHandler set up by the base class.
     */
    PbBleDeviceDragon(final int deviceModelNumber, final @NonNull GattHandler deviceGattHandler,
                      final @NonNull PbBleDeviceCallbacks deviceCallbacks, final @NonNull Looper deviceLooper)
    {
        super(LOG_TAG, deviceModelNumber, deviceGattHandler, deviceCallbacks, deviceLooper);
        mFeatureMotion = new PbBleDeviceFeatures.FeatureMotion(mHandler, this, this, PbBleDeviceFeatures.TimeoutFeature.DEFAULT_TIMEOUT_MILLIS);
    }

    /**
     * Builds a fresh motion feature bound to this instance's own handler, then copies the feature
     * state; the tracking objects and executor are new, not shared with copyFrom.
     */
    PbBleDeviceDragon(PbBleDeviceDragon copyFrom)
    {
        super(copyFrom);
        mFeatureMotion = new PbBleDeviceFeatures.FeatureMotion(mHandler, this, this, PbBleDeviceFeatures.TimeoutFeature.DEFAULT_TIMEOUT_MILLIS);
        mFeatureMotion.copy(copyFrom.mFeatureMotion);
    }

    @Override
    public String toString()
    {
        return super.toString() + "{mFeatureMotion=" + mFeatureMotion + "}";
    }

    /**
     * The base class gets the first chance at every message; only messages it does not handle are
     * checked against the motion timeout code.
     */
    @Override
    protected boolean handleMessage(Message msg)
    {
        // Test if the msg was handled.
        if (super.handleMessage(msg))
            return true;

        // This code is sent 5000 ms after the latest GeneralMotion notification, so it arrives
        // only after five quiet seconds and then clears the moved flag.
        if (mTimeoutMessage.code == msg.what)
        {
            PbLog.w(LOG_TAG, "#MOTION onMotionEventGeneralMotionTimeout()");
            mFeatureMotion.setIsMoved(false);
        }
        return false;
    }

    /**
     * The cast selects the IFeatureMotionListener overload; without it the call would resolve to
     * this same method and recurse forever.
     */
    public void addListener(IPbBleDeviceDragonListener listener)
    {
        super.addListener(listener);
        addListener((PbBleDeviceFeatures.IFeatureMotionListener) listener);
    }

    public void removeListener(IPbBleDeviceDragonListener listener)
    {
        super.removeListener(listener);
        removeListener((PbBleDeviceFeatures.IFeatureMotionListener) listener);
    }

    /**
     * Motion listeners live only in mFeatureMotion, so events it raises reach them without going
     * through the base listener list.
     */
    @Override
    public void addListener(@NonNull PbBleDeviceFeatures.IFeatureMotionListener listener)
    {
        mFeatureMotion.addListener(listener);
    }

    @Override
    public void removeListener(@NonNull PbBleDeviceFeatures.IFeatureMotionListener listener)
    {
        mFeatureMotion.removeListener(listener);
    }

    /**
     * After the base reset, support for motion event requests is forgotten until the event
     * characteristic is discovered again.
     */
    @Override
    public void reset(final boolean callListenerOnStateChanged)
    {
        super.reset(callListenerOnStateChanged);
        {
            mMotionEventRequestTypeSupported = false;
            mFeatureMotion.reset();
        }
        // Stopping the executor and nulling the field ends MotionUpdater work, and the null field
        // is what makes the next motion data packet restart tracking.
        if (null != mExecutorMotionEventTimeout)
        {
            mExecutorMotionEventTimeout.shutdownNow();
            mExecutorMotionEventTimeout = null;
        }
    }

    /**
     * Returns true when this class handles the characteristic by reading it or enabling its
     * notifications, false when no branch matches.
     */
    @Override
    public boolean onCharacteristicDiscovered(BluetoothGattCharacteristic characteristic)
    {
        try
        {
            PbLog.v(LOG_TAG, mMacAddressStringPretty + " +onCharacteristicDiscovered(characteristic=" +
                    PbBluetoothUtils.getDescription(characteristic) + ")");
            final BluetoothGattService service = characteristic.getService();
            // Battery and temperature are checked first; a Device Information characteristic
            // outside the five listed ones falls through to the checks below instead of returning.
            if (mFeatureBatteryLevel.isBatteryLevelCharacteristic(service, characteristic))
            {
                mFeatureBatteryLevel.onBatteryLevelCharacteristicDiscovered(service, characteristic);
                return true;
            }
            else if (mFeatureTemperatureCelsius.isTemperatureCharacteristic(service, characteristic))
            {
                mFeatureTemperatureCelsius.onTemperatureCharacteristicDiscovered(service, characteristic);
                return true;
            }
            else if (PbGattUuids.DEVICE_INFORMATION_SERVICE.equals(service))
            {
                // Check for Manufacturer Name.
                if (PbGattUuids.MANUFACTURER_NAME.equals(characteristic))
                {   // Read the Manufacturer Name Characteristic.
                    mGattHandler.characteristicRead(service.getUuid(), characteristic.getUuid());
                    return true;
                }
                else if (PbGattUuids.SERIAL_NUMBER.equals(characteristic))
                {   // Read the Serial Number Characteristic.
                    mGattHandler.characteristicRead(service.getUuid(), characteristic.getUuid());
                    return true;
                }
                else if (PbGattUuids.HARDWARE_REVISION.equals(characteristic))
                {   // Read the Hardware Revision Characteristic.
                    mGattHandler.characteristicRead(service.getUuid(), characteristic.getUuid());
                    return true;
                }
                else if (PbGattUuids.FIRMWARE_REVISION.equals(characteristic))
                {   // Read the Firmware Revision Characteristic.
                    mGattHandler.characteristicRead(service.getUuid(), characteristic.getUuid());
                    return true;
                }
                else if (PbGattUuids.SOFTWARE_REVISION.equals(characteristic))
                {   // Read the Software Revision Characteristic.
                    mGattHandler.characteristicRead(service.getUuid(), characteristic.getUuid());
                    return true;
                }
            }
            // Button presses arrive as ALERT_LEVEL notifications; their values reach onButtonPress
            // through the base class.
            if (PbGattUuids.LINK_LOSS_SERVICE.equals(service) && PbGattUuids.ALERT_LEVEL.equals(characteristic))
            {   // Enable notifications for ALERT_LEVEL (button press) events.
                PbLog.i(LOG_TAG, "onCharacteristicDiscovered: " + "Setting notification for button press");
                if (mCallbacks.isDebugSpeakEnabled()) PbLog.s(null, "Setting notification for button press");
                mGattHandler.characteristicSetNotification(service.getUuid(), characteristic.getUuid(),
                        GattHandler.CharacteristicNotificationDescriptorType.EnableWithResponse);
                return true;
            }
            else if (mFeatureMotion.isMotionDataCharacteristic(service, characteristic))
            {   // Notify the feature's characteristic-discovered handler.
                mFeatureMotion.onMotionDataCharacteristicDiscovered(service, characteristic);
                return true;
            }
            else if (mFeatureMotion.isMotionEventCharacteristic(service, characteristic))
            {   // Notify the feature's characteristic-discovered handler.
                mFeatureMotion.onMotionEventCharacteristicDiscovered(service, characteristic);
                return true;
            }
            // Reached for any characteristic no branch matched.
            return false;
        }
        finally
        {
            // Runs on every return path, so the entry and exit log lines stay paired.
            PbLog.v(LOG_TAG, mMacAddressStringPretty + " -onCharacteristicDiscovered(characteristic=" +
                    PbBluetoothUtils.getDescription(characteristic) + ")");
        }
    }

    /**
     * Motion characteristics are claimed here first; all others go to the base implementation,
     * whose result is returned.
     */
    @Override
    public boolean onCharacteristicValue(BluetoothGattCharacteristic characteristic)
    {
        final BluetoothGattService service = characteristic.getService();
        if (mFeatureMotion.isMotionDataCharacteristic(service, characteristic))
        {
            mFeatureMotion.onMotionDataCharacteristicValue(service, characteristic);
            return true;
        }
        else if (mFeatureMotion.isMotionEventCharacteristic(service, characteristic))
        {
            mFeatureMotion.onMotionEventCharacteristicValue(service, characteristic);
            return true;
        }
        else if (super.onCharacteristicValue(characteristic))
            return true;
        else
            return false;
    }

    /**
     * Raw ALERT_LEVEL values: 172 means pressed and 173 means released; any other value is logged
     * and ignored by onButtonPress.
     */
    private static final Set<Integer> mButtonPressValues = new LinkedHashSet<Integer>();
    private static final Set<Integer> mButtonReleaseValues = new LinkedHashSet<Integer>();

    static
    {
        mButtonPressValues.add(172);
        mButtonReleaseValues.add(173);
    }

    /**
     * Translates the raw value into a ShortClick trigger; a press also starts the delayed release
     * helper, and a real release value updates the trigger with false.
     */
    @Override
    protected void onButtonPress(int buttonValue)
    {
        PbLog.i(LOG_TAG, mMacAddressStringPretty + " onButtonPress(buttonValue=" + buttonValue + ")");

        final String buttonUpDown;
        final boolean pressed;
        if (mButtonPressValues.contains(buttonValue))
        {   // Button press.
            buttonUpDown = "Button Pressed";
            pressed = true;
        }
        else if (mButtonReleaseValues.contains(buttonValue))
        {   // Button release.
            buttonUpDown = "Button Release";
            pressed = false;
        }
        else
        {   // Unknown value; log and return without further response.
            PbLog.w(LOG_TAG, mMacAddressStringPretty + " onButtonPress: unhandled buttonValue=" + buttonValue);
            return;
        }
        if (mCallbacks.isDebugSpeakEnabled()) PbLog.s(null, buttonUpDown);

        // Update the Short Click trigger.
        update(new PbBleDeviceTriggers.TriggerShortClick(pressed));

        // If the button was pressed, start a delayed task to generate the release.
        if (pressed)
            delayedButtonReleaseStart();
    }

    /**
     * The same shared array is returned each time, not a copy, so callers must not modify it.
     */
    @Override
    @NonNull
    public int[] getBatteryLevelsLowToHigh()
    {
        return BATTERY_LEVELS_LOW_TO_HIGH;
    }

    /**
     * Enabling notifications after the base handling makes later level changes arrive as value
     * callbacks with no polling.
     */
    @Override
    public void onBatteryLevelCharacteristicDiscovered(@NonNull BluetoothGattService service, @NonNull
            BluetoothGattCharacteristic characteristic)
    {
        super.onBatteryLevelCharacteristicDiscovered(service, characteristic);
        // Enable notifications for battery level events.
        PbLog.i(LOG_TAG, "onCharacteristicDiscovered: " + "Setting notification for battery level");
        if (mCallbacks.isDebugSpeakEnabled()) PbLog.s(null, "Setting notification for battery level");
        mGattHandler.characteristicSetNotification(service.getUuid(), characteristic.getUuid(),
                GattHandler.CharacteristicNotificationDescriptorType.EnableWithResponse);
    }

    @Override
    public void onBatteryLevelCharacteristicValue(@NonNull BluetoothGattService service, @NonNull
            BluetoothGattCharacteristic characteristic)
    {
        // Reads the first byte as unsigned 8-bit, so the value passed on is 0 to 255.
        onBatteryLevel(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
    }

    /**
     * The runnable reads by fixed UUIDs and skips the read while services are not yet discovered,
     * so running it early does nothing.
     */
    @Override
    protected Runnable initTemperatureReadOperation()
    {
        final PbBleDeviceDragon self = this;
        return new Runnable()
        {
            @Override
            public final void run()
            {
                PbLog.v(LOG_TAG, "+mRunnableReadTemperature.run()");
                if (self.getAreServicesDiscovered())
                    self.mGattHandler.characteristicRead(mUuidTemperatureService, mUuidTemperatureCharacteristic);
                PbLog.v(LOG_TAG, "-mRunnableReadTemperature.run()");
            }
        };
    }

    /**
     * Matches by UUID on both the service and the characteristic, so the same UUID under another
     * service is not treated as temperature.
     */
    @Override
    public boolean isTemperatureCharacteristic(@NonNull BluetoothGattService service,
                                               @NonNull BluetoothGattCharacteristic characteristic)
    {
        return mUuidTemperatureService.equals(service.getUuid()) &&
                mUuidTemperatureCharacteristic.equals(characteristic.getUuid());
    }

    /**
     * Delegates to requestTemperature(), which triggers an immediate read once the characteristic
     * exists.
     */
    @Override
    public void onTemperatureCharacteristicDiscovered(@NonNull BluetoothGattService service,
                                                      @NonNull BluetoothGattCharacteristic characteristic)
    {
        // Read the temperature.
        requestTemperature();
    }

    @Override
    public void onTemperatureCharacteristicValue(@NonNull BluetoothGattService service,
                                                 @NonNull BluetoothGattCharacteristic characteristic)
    {
        // Decodes a signed 16-bit value from offset 0 (little-endian in the Android API), giving a
        // range of -32768 to 32767.
        onTemperatureLevel(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0));
    }

    /**
     * Fixed configuration objects, passed again to Restart() each time tracking starts.
     */
    private final OrientationTrackingRange mOrientationTrackingRange =
            new OrientationTrackingRange(500.0, 500.0, 500.0,
                    2.0, 2.0, 2.0,
                    4.0, 4.0, 4.0);
    /**
     * Written by the GATT callback thread and read by the executor thread; both sides lock on this
     * object itself.
     */
    private final OrientationTrackingRaw mOrientationTrackingRaw = new OrientationTrackingRaw();
    private double mOrientationTrackingGain = 16.0;
    private long mOrientationTrackingPeriod = 8800;
    /**
     * Must stay after mOrientationTrackingPeriod, which is in microseconds: 1000000 / 8800 gives
     * about 113.6 samples per second.
     */
    private double mOrientationTrackingSampleRate = (1000000.0 / mOrientationTrackingPeriod);
    /**
     * Built from the three fields above, so it must stay declared after them.
     */
    private final OrientationTracking mOrientationTracking = new OrientationTracking(mOrientationTrackingRange, mOrientationTrackingGain, mOrientationTrackingSampleRate);
    private final Orientation mOrientationCurrent = new Orientation();
    private final Quaternion mOrientationExternal = new Quaternion();

    private MotionUpdater mMotionUpdater = new MotionUpdater();
    /**
     * Null means tracking is stopped; non-null means a single-thread executor is running
     * MotionUpdater every 8800 microseconds.
     */
    private ScheduledExecutorService mExecutorMotionEventTimeout;

    /**
     * Reserves a message code unique within mHandler for the moved-flag timeout.
     */
    private final TimeoutMessage mTimeoutMessage = new TimeoutMessage(mHandler);

    private static final class TimeoutMessage
    {
        public final int code;

        public TimeoutMessage(PbHandler handler)
        {
            code = handler.getNextMessageCode();
        }
    }

    /**
     * Runs on the executor thread at each tracking period, turning the latest raw motion sample
     * into the published orientation.
     */
    private final class MotionUpdater implements Runnable
    {
        private PbBleDeviceDragon self = PbBleDeviceDragon.this;

        private MotionUpdater()
        {
        }

        @Override
        public final void run()
        {
            // Skips work once reset() has nulled the executor field, in case a run is still in
            // progress when shutdown happens.
            if (self.mExecutorMotionEventTimeout != null)
            {
                // Only the copy into the tracker is locked, so GATT callbacks are blocked for the
                // shortest possible time.
                synchronized (self.mOrientationTrackingRaw)
                {
                    self.mOrientationTracking.setRaw(self.mOrientationTrackingRaw);
                }

                self.mOrientationTracking.getOrientation(self.mOrientationCurrent);

                // The orientation is published only when isOne() holds; otherwise the last
                // published value is left unchanged.
                if (self.mOrientationCurrent.isOne())
                {
                    Orientation.transform(self.mOrientationCurrent, self.mOrientationCurrent);
                    Orientation.scale(self.mOrientationCurrent, 1.0, self.mOrientationExternal);
                    self.mFeatureMotion.setOrientation(self.mOrientationExternal);
                }
            }
        }
    }

    /**
     * Set true only when the motion event characteristic is discovered, and cleared by reset().
     */
    private boolean mMotionEventRequestTypeSupported;

    @Override
    @NonNull
    public Quaternion getOrientation()
    {
        return mFeatureMotion.getOrientation();
    }

    @Override
    public boolean getIsMoved()
    {
        return mFeatureMotion.getIsMoved();
    }

    /**
     * Both the service and the characteristic must match.
     */
    @Override
    public boolean isMotionDataCharacteristic(@NonNull BluetoothGattService service,
                                              @NonNull BluetoothGattCharacteristic characteristic)
    {
        return PbGattUuids.BRALARA_MOTION_DATA_SERVICE.equals(service) &&
                PbGattUuids.BRALARA_MOTION_DATA_CHARACTERISTIC.equals(characteristic);
    }

    /**
     * Motion data uses EnableWithoutResponse, unlike the other notifications here, which use
     * EnableWithResponse.
     */
    @Override
    public void onMotionDataCharacteristicDiscovered(@NonNull BluetoothGattService service,
                                                     @NonNull BluetoothGattCharacteristic characteristic)
    {
        PbLog.i(LOG_TAG, "onMotionDataCharacteristicDiscovered: " + "#MOTION DATA " +
                "Setting notification for motion data");
        if (mCallbacks.isDebugSpeakEnabled()) PbLog.s(null, "Setting notification for motion data");
        mGattHandler.characteristicSetNotification(service.getUuid(), characteristic.getUuid(),
                GattHandler.CharacteristicNotificationDescriptorType.EnableWithoutResponse);
    }

    /**
     * Every packet replaces the stored raw sample; only the first packet after a start or reset
     * launches the tracker and executor.
     */
    @Override
    public void onMotionDataCharacteristicValue(@NonNull BluetoothGattService service,
                                                @NonNull BluetoothGattCharacteristic characteristic)
    {
        final byte[] bytes = characteristic.getValue();
        // Locks the same object as MotionUpdater so the tracker never copies a partly written
        // sample.
        synchronized (mOrientationTrackingRaw)
        {
            mOrientationTrackingRaw.setByteArray(bytes);
        }
        // A non-null executor means tracking already runs, so the new sample is simply picked up
        // on the next tick.
        if (mExecutorMotionEventTimeout != null)
        {
            //Orientation Tracking already started.
            return;
        }

        // Restart clears the tracker with the fixed range, gain and sample rate before the first
        // tick reads the new sample.
        mOrientationTracking.Restart(mOrientationTrackingRange, mOrientationTrackingGain,
                mOrientationTrackingSampleRate);
        // The initial delay is 0, so the first update runs at once and then every 8800
        // microseconds.
        mExecutorMotionEventTimeout = Executors.newScheduledThreadPool(1);
        mExecutorMotionEventTimeout.scheduleAtFixedRate(mMotionUpdater, 0, mOrientationTrackingPeriod,
                TimeUnit.MICROSECONDS);
    }

    /**
     * Matches by the UUID constants, the same ones requestMotionEvent writes to.
     */
    @Override
    public boolean isMotionEventCharacteristic(@NonNull BluetoothGattService service,
                                               @NonNull BluetoothGattCharacteristic characteristic)
    {
        return mUuidBralaRaMotionAndEventService.equals(service.getUuid()) &&
                mUuidBralaRaMotionAndEventCharacteristic.equals(characteristic.getUuid());
    }

    /**
     * Marks requests as supported, then enables every event type the feature lists, each through
     * requestMotionEvent.
     */
    @Override
    public void onMotionEventCharacteristicDiscovered(@NonNull BluetoothGattService service,
                                                      @NonNull BluetoothGattCharacteristic characteristic)
    {
        PbLog.i(LOG_TAG, "onMotionEventCharacteristicDiscovered: " + "#MOTION EVENT");
        mMotionEventRequestTypeSupported = true;
        Iterable<Byte> types = mFeatureMotion.getMotionEventRequestTypes();
        for (Byte type : types)
        {
            requestMotionEvent(type, true);
        }
    }

    /**
     * Enables notifications on each call, then writes a two-byte payload {type, enabled}; for
     * example DoubleTap enabled gives {2, PbBoolean.toByte(true)}. Always returns true.
     */
    @Override
    public boolean requestMotionEvent(byte motionEventRequestType, boolean enabled)
    {
        final String msg = new StringBuilder()
                .append("Setting notification for motion event ").append(motionEventRequestType)
                .append(' ').append(enabled ? "enabled" : "disabled")
                .toString();
        PbLog.i(LOG_TAG, "onMotionEventCharacteristicDiscovered: " + "#MOTION EVENT " + msg);
        if (mCallbacks.isDebugSpeakEnabled()) PbLog.s(null, msg);
        // Notifications are enabled before the write so the device's event replies can reach
        // onMotionEventCharacteristicValue.
        mGattHandler.characteristicSetNotification(mUuidBralaRaMotionAndEventService,
                mUuidBralaRaMotionAndEventCharacteristic,
                GattHandler.CharacteristicNotificationDescriptorType.EnableWithResponse);
        // Byte 0 is a MotionEventRequestType code and byte 1 is the on/off state.
        final byte[] bytes = new byte[2];
        bytes[0] = motionEventRequestType;
        bytes[1] = PbBoolean.toByte(enabled);
        mGattHandler.characteristicWrite(mUuidBralaRaMotionAndEventService,
                mUuidBralaRaMotionAndEventCharacteristic, bytes, GattHandler.CharacteristicWriteType
                        .DefaultWithResponse);
        return true;
    }

    /**
     * Decodes the event bit mask; of all the bits, only GeneralMotion changes state, the rest are
     * only logged.
     */
    @Override
    public void onMotionEventCharacteristicValue(@NonNull BluetoothGattService service,
                                                 @NonNull BluetoothGattCharacteristic characteristic)
    {
        // Unsigned 16-bit, so the value is 0 to 65535 and covers all the defined bits up to 1024.
        final int motionFlags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        PbLog.i(LOG_TAG, "#MOTION " + "onMotionEventCharacteristicValue: " + "motionFlags=" +
                MotionEventNotificationType.flagsToString(motionFlags));

        if ((motionFlags & MotionEventNotificationType.GeneralMotion) != 0)
        {
            // Removing the pending timeout before sending a new one restarts the 5000 ms window,
            // so the moved flag stays true while GeneralMotion events keep arriving.
            mHandler.removeMessages(mTimeoutMessage.code);
            mHandler.sendEmptyMessageDelayed(mTimeoutMessage.code, 5000L);
            mFeatureMotion.setIsMoved(true);
        }
    }

    /**
     * Reflects whether the event characteristic was seen since the last reset.
     */
    @Override
    public boolean isMotionEventRequestSupported()
    {
        return mMotionEventRequestTypeSupported;
    }

    @Override
    public int getBatteryLevelMilliVoltsMax()
    {
        return BATTERY_LEVEL_MILLIVOLTS_MAX;
    }

    @Override
    public int getBatteryLevelMilliVoltsMin()
    {
        return BATTERY_LEVEL_MILLIVOLTS_MIN;
    }

    /** Interface for callback methods from {@link PbBleDeviceDragon}. */
    public static interface IPbBleDeviceDragonListener extends PbBleDeviceFeatures.IFeatureMotionListener,
            PbBleDeviceHoney.IPbBleDeviceHoneyListener
    {
    }
}
