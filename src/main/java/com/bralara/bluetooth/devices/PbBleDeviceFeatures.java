/*
 * Models the capabilities of a Bluetooth LE peripheral as feature objects. Each capability pairs a
 * query interface with a listener interface and has one implementation that keeps the last known
 * value. Setters store a new value and, only when it differs, call the registered listeners in the
 * order they were added until one returns true; most of them take or build a PbBleDeviceTriggers
 * object and record on it whether the value changed. Where a feature has a configuration object,
 * recognising and decoding GATT characteristics and sending requests are forwarded to that object
 * unchanged. Click and motion features extend TimeoutFeature, which posts a runnable on a
 * PbHandler when their flag turns true and calls reset() when it fires. Every implementation calls
 * reset() from its constructor, so a new feature starts in its undefined or false state.
 */
package com.bralara.bluetooth.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.NonNull;

import com.bralara.common.PbRuntime;
import com.bralara.common.annotations.NonNullNonEmpty;
import com.bralara.common.logging.PbLog;
import com.bralara.common.math.PbLowPassFilter;
import com.bralara.common.math.Quaternion;
import com.bralara.common.os.PbHandler;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * BLE device "Features" extend {@link PbBleDevice} capabilities. Various features support configuration parameters
 * and/or listener interfaces.
 * 
 * {@link IFeature} interfaces are laid out first, each with its configuration and listener interfaces, followed by
 * all {@link Feature} implementations.
 */
public class PbBleDeviceFeatures
{
    // ==============================================================================================
    // Feature Interfaces
    // ==============================================================================================
    /**
     * Interface for all features.
     */
    public interface IFeature
    {
        /**
         * Each implementation in this file returns the device it was constructed with, which the
         * Feature base class stores after passing it through PbRuntime.toNonNull.
         */
        @NonNull
        PbBleDevice getDevice();
    }
    
    
    
    /**
     * Device-specific advertising control. FeatureAdvertisementSpeed forwards both calls here and
     * returns their results as they are, so the meaning of each returned boolean is set by the
     * implementing class.
     */
    public interface IFeatureAdvertisementConfiguration
    {
        /**
         * @param isForegrounded true if the app is foregrounded; otherwise false.
         */
        public boolean setIsForegrounded(boolean isForegrounded);
        
        /**
         * Requests fast or slow advertising.
         * 
         * @param isFastAdvertisementSpeed True is used to request fast advertisement speed, and false is for slow.
         */
        public boolean requestFastAdvertisementSpeed(boolean isFastAdvertisementSpeed);
    }
    
    /**
     * Reports the advertisement speed last recorded by the feature, one of the AdvertisementSpeed
     * constants, next to the configuration calls. Listeners hear about changes to the recorded
     * value, not about requests made through requestFastAdvertisementSpeed.
     */
    public interface IFeatureAdvertisementSpeed
            extends IFeature,
                IFeatureAdvertisementConfiguration
    {
        public int getAdvertisementSpeed();
        
        public void addListener(@NonNull IFeatureAdvertisementSpeedListener listener);
        
        public void removeListener(@NonNull IFeatureAdvertisementSpeedListener listener);
    }
    
    /**
     * FeatureAdvertisementSpeed calls listeners in the order they were added. Returning true stops
     * the remaining listeners from being called for that change.
     */
    public interface IFeatureAdvertisementSpeedListener
    {
        /**
         * Called when the feature value has changed.
         * 
         * @param feature to which the change applies.
         */
        public boolean onFeatureChanged(@NonNull IFeatureAdvertisementSpeed feature);
    }
    
    
    
    /**
     * Device-specific handling for the two kinds of motion characteristic, data and event.
     * FeatureMotion forwards every call here unchanged, so recognising, setting up and decoding
     * those characteristics happens entirely in the implementing class.
     */
    public interface IFeatureMotionConfiguration
    {
        /**
         * Implementations use this method to determine if the given {@link BluetoothGattCharacteristic} as part of the given
         * {@link BluetoothGattService} is a Motion Data characteristic.
         * 
         * @param service to which the characteristic belongs.
         * @param characteristic BLE characteristic to test.
         * @return True if the characteristic is the correct type; otherwise false.
         */
        public boolean isMotionDataCharacteristic(@NonNull BluetoothGattService service,
                @NonNull BluetoothGattCharacteristic characteristic);
        
        /**
         * Implementations can use this method to perform one-time setup upon Motion Data characteristic discovery.
         * 
         * @param service to which the characteristic belongs.
         * @param characteristic to which the discovery applies.
         */
        public void onMotionDataCharacteristicDiscovered(@NonNull BluetoothGattService service,
                @NonNull BluetoothGattCharacteristic characteristic);
        
        /**
         * Called with a Motion Data characteristic value.
         * 
         * @param service to which the characteristic belongs.
         * @param characteristic holding the value.
         */
        public void onMotionDataCharacteristicValue(@NonNull BluetoothGattService service,
                @NonNull BluetoothGattCharacteristic characteristic);
        
        
        /**
         * Implementations use this method to determine if the given {@link BluetoothGattCharacteristic} as part of the given
         * {@link BluetoothGattService} is a Motion Event characteristic.
         * 
         * @param service to which the characteristic belongs.
         * @param characteristic BLE characteristic to test.
         * @return True if the characteristic is the correct type; otherwise false.
         */
        public boolean isMotionEventCharacteristic(@NonNull BluetoothGattService service,
                @NonNull BluetoothGattCharacteristic characteristic);
        
        /**
         * Implementations can use this method to perform one-time setup upon Motion Event characteristic discovery.
         * 
         * @param service to which the characteristic belongs.
         * @param characteristic to which the discovery applies.
         */
        public void onMotionEventCharacteristicDiscovered(@NonNull BluetoothGattService service,
                @NonNull BluetoothGattCharacteristic characteristic);
        
        /**
         * Called with a Motion Event characteristic value.
         * 
         * @param service to which the characteristic belongs.
         * @param characteristic holding the value.
         */
        public void onMotionEventCharacteristicValue(@NonNull BluetoothGattService service,
                @NonNull BluetoothGattCharacteristic characteristic);
        
        
        /**
         * FeatureMotion checks this before each requestMotionEvent. It skips the configuration's
         * requestMotionEvent, and returns false, when this is false.
         */
        public boolean isMotionEventRequestSupported();
        
        /**
         * Requests one of the available motion events.
         * 
         * Use {@link #isMotionEventRequestSupported()} first to know whether any motion events can be requested.
         * 
         * @param motionEvent indicates the motion event to request.
         * @param enable indicates whether to enable or disable the particular motion event.
         * @return true if the request was made; otherwise false.
         */
        public boolean requestMotionEvent(byte motionEvent, boolean enable);
    }
    
    /**
     * Adds the last known moved flag and orientation to the motion configuration. In FeatureMotion
     * the moved flag drops back to false when its timeout fires without a report that clears it.
     */
    public interface IFeatureMotion
            extends IFeature,
                IFeatureMotionConfiguration
    {
        public boolean getIsMoved();
        
        /**
         * FeatureMotion returns a new Quaternion built from its stored one, so a caller changing
         * the result does not change the feature.
         */
        @NonNull
        public Quaternion getOrientation();
        
        public void addListener(@NonNull IFeatureMotionListener listener);
        
        public void removeListener(@NonNull IFeatureMotionListener listener);
    }
    
    public interface IFeatureMotionListener
    {
        /**
         * FeatureMotion passes one set, empty at first, to each listener in turn. Listeners add
         * the motion event codes they offer, and a true return keeps later listeners from adding
         * to it.
         */
        public boolean onMotionEventDiscovered(@NonNull IFeatureMotion feature, @NonNull Set<Byte> motionEvents);
        
        public boolean onFeatureMotionIsMovedChanged(@NonNull IFeatureMotion feature, boolean isMoved);
        
        /**
         * FeatureMotion passes its stored Quaternion itself here, not a copy. Changing it inside
         * the callback changes the feature's orientation without any further notification.
         */
        public boolean onFeatureMotionOrientationChanged(@NonNull IFeatureMotion feature, @NonNull Quaternion quaternion);
    }
    
    
    
    /**
     * FeatureFlash forwards both calls. requestFlash leaves the flashing flag kept by FeatureFlash
     * untouched; only setIsFlashing changes that flag.
     */
    public interface IFeatureFlashConfiguration
    {
        public int getFlashDurationMillis();
        
        public boolean requestFlash(boolean isOn);
    }
    
    /**
     * getIsFlashing reports the flag last set through FeatureFlash.setIsFlashing, false after
     * reset.
     */
    public interface IFeatureFlash
            extends IFeature,
                IFeatureFlashConfiguration
    {
        public boolean getIsFlashing();
        
        public void addListener(@NonNull IFeatureFlashListener listener);
        
        public void removeListener(@NonNull IFeatureFlashListener listener);
    }
    
    /**
     * Called once per change of the flashing flag; a true return stops later listeners from being
     * called.
     */
    public interface IFeatureFlashListener
    {
        public boolean onFeatureChanged(@NonNull IFeatureFlash feature);
    }
    
    
    
    /**
     * FeatureBeep forwards both calls. requestBeep leaves the beeping flag kept by FeatureBeep
     * untouched; only setIsBeeping changes that flag.
     */
    public interface IFeatureBeepConfiguration
    {
        public int getBeepDurationMillis();
        
        public boolean requestBeep(boolean isOn);
    }
    
    /**
     * getIsBeeping reports the flag last set through FeatureBeep.setIsBeeping, false after reset.
     */
    public interface IFeatureBeep
            extends IFeature,
                IFeatureBeepConfiguration
    {
        public boolean getIsBeeping();
        
        public void addListener(@NonNull IFeatureBeepListener listener);
        
        public void removeListener(@NonNull IFeatureBeepListener listener);
    }
    
    public interface IFeatureBeepListener
    {
        public boolean onFeatureChanged(@NonNull IFeatureBeep feature);
    }
    
    
    
    /**
     * The flag is true from a trigger that sets it until a trigger clears it or
     * FeatureShortClick's timeout calls reset.
     */
    public interface IFeatureShortClick extends IFeature
    {
        public boolean getIsShortClicked();
        
        public void addListener(@NonNull IFeatureShortClickListener listener);
        
        public void removeListener(@NonNull IFeatureShortClickListener listener);
    }
    
    public interface IFeatureShortClickListener
    {
        public boolean onFeatureChanged(@NonNull IFeatureShortClick feature);
    }
    
    
    
    /**
     * Same life cycle as the short click flag, driven by FeatureLongClick and its own timeout.
     */
    public interface IFeatureLongClick
            extends IFeature
    {
        boolean getIsLongClicked();
        
        public void addListener(@NonNull IFeatureLongClickListener listener);
        
        public void removeListener(@NonNull IFeatureLongClickListener listener);
    }
    
    public interface IFeatureLongClickListener
    {
        public boolean onFeatureChanged(@NonNull IFeatureLongClick feature);
    }
    
    
    
    /**
     * Same life cycle as the short click flag, driven by FeatureDoubleClick and its own timeout.
     */
    public interface IFeatureDoubleClick
            extends IFeature
    {
        boolean getIsDoubleClicked();
        
        public void addListener(@NonNull IFeatureDoubleClickListener listener);
        
        public void removeListener(@NonNull IFeatureDoubleClickListener listener);
    }
    
    public interface IFeatureDoubleClickListener
    {
        public boolean onFeatureChanged(@NonNull IFeatureDoubleClick feature);
    }
    
    
    
    /**
     * Holds the temperature range, the characteristic handling and the offset.
     * FeatureTemperatureCelsius keeps only the raw reading and asks for the offset each time the
     * corrected value is read, so changing the offset changes getTemperatureCelsius at once
     * without notifying listeners.
     */
    public interface IFeatureTemperatureCelsiusConfiguration
    {
        public int getTemperatureCelsiusMin();
        
        public int getTemperatureCelsiusMax();
        
        public boolean isTemperatureRequestSupported();
        
        public void onTemperatureCharacteristicDiscovered(@NonNull BluetoothGattService service,
                @NonNull BluetoothGattCharacteristic characteristic);
        
        public void onTemperatureCharacteristicValue(@NonNull BluetoothGattService service,
                @NonNull BluetoothGattCharacteristic characteristic);
        
        public boolean isTemperatureCharacteristic(@NonNull BluetoothGattService service,
                @NonNull BluetoothGattCharacteristic characteristic);
        
        public boolean requestTemperature();
        
        /**
         * @return The offset to add to the given value reported from the peripheral.
         */
        public int getTemperatureCelsiusOffset();
        
        /**
         * @param offset The offset to add to given values reported from the peripheral.
         */
        public void setTemperatureCelsiusOffset(int offset);
    }
    
    /**
     * In FeatureTemperatureCelsius, getTemperatureCelsius is the raw value plus the configured
     * offset, while getTemperatureCelsiusRaw is the stored reading. Both equal
     * TEMPERATURE_CELSIUS_UNDEFINED when no reading is known.
     */
    public interface IFeatureTemperatureCelsius
            extends IFeature,
                IFeatureTemperatureCelsiusConfiguration
    {
        public int getTemperatureCelsius();
        
        public int getTemperatureCelsiusRaw();
        
        public void addListener(@NonNull IFeatureTemperatureCelsiusListener listener);
        
        public void removeListener(@NonNull IFeatureTemperatureCelsiusListener listener);
    }
    
    public interface IFeatureTemperatureCelsiusListener
    {
        public boolean onFeatureChanged(@NonNull IFeatureTemperatureCelsius feature);
    }
    
    
    
    /**
     * The millivolt minimum and maximum define the range that FeatureBatteryLevel maps linearly to
     * and from percent; getBatteryLevelsLowToHigh is only passed through by the feature.
     */
    public interface IFeatureBatteryLevelConfiguration
    {
        public boolean isBatteryLevelCharacteristic(@NonNull BluetoothGattService service,
                @NonNull BluetoothGattCharacteristic characteristic);
        
        public void onBatteryLevelCharacteristicDiscovered(@NonNull BluetoothGattService service,
                @NonNull BluetoothGattCharacteristic characteristic);
        
        public void onBatteryLevelCharacteristicValue(@NonNull BluetoothGattService service,
                @NonNull BluetoothGattCharacteristic characteristic);
        
        public boolean isBatteryLevelRequestSupported();
        
        public boolean requestBatteryLevel();
        
        public int getBatteryLevelMilliVoltsMin();
        
        public int getBatteryLevelMilliVoltsMax();
        
        public int[] getBatteryLevelsLowToHigh();
    }
    
    /**
     * In FeatureBatteryLevel the stored value is in millivolts. The percent is computed from it on
     * each call, and both are -1 when unknown.
     */
    public interface IFeatureBatteryLevel
            extends IFeature,
                IFeatureBatteryLevelConfiguration
    {
        public int getBatteryLevelMilliVolts();
        
        public int getBatteryLevelPercent();
        
        public boolean getIsBatteryCharging();
        
        public void addListener(@NonNull IFeatureBatteryLevelListener listener);
        
        public void removeListener(@NonNull IFeatureBatteryLevelListener listener);
    }
    
    /**
     * Millivolt changes and charging changes arrive through separate callbacks. A percent set on
     * FeatureBatteryLevel reaches listeners as a millivolt change, since the percent is converted
     * before it is stored.
     */
    public interface IFeatureBatteryLevelListener
    {
        public boolean onBatteryLevelMilliVoltsChanged(@NonNull IFeatureBatteryLevel feature);
        
        public boolean onBatteryChargingChanged(@NonNull IFeatureBatteryLevel feature);
    }
    
    
    
    /**
     * In FeatureSignalLevelRssi, realtime is the last reported value, and smoothed is that value
     * run through a low-pass filter. Either one is -1 when undefined.
     */
    public interface IFeatureSignalLevelRssi
            extends IFeature
    {
        public int getSignalLevelRssiRealtime();
        
        public int getSignalLevelRssiSmoothed();
        
        public void addListener(@NonNull IFeatureSignalLevelRssiListener listener);
        
        public void removeListener(@NonNull IFeatureSignalLevelRssiListener listener);
    }
    
    /**
     * Whether realtime-only changes trigger this depends on PbLog.isEnabled() in
     * FeatureSignalLevelRssi; smoothed changes always do.
     */
    public interface IFeatureSignalLevelRssiListener
    {
        public boolean onFeatureChanged(@NonNull IFeatureSignalLevelRssi feature);
    }
    
    
    
    
    // ==============================================================================================
    // Feature Implementations
    // ==============================================================================================
    public abstract static class Feature implements IFeature {
        /**
         * The device this feature belongs to, fixed at construction; subclasses reach it only
         * through getDevice.
         */
        @NonNull
        private final PbBleDevice device;
        
        /**
         * @param device to which this feature applies.
         */
        Feature(@NonNull PbBleDevice device) {
            super();
            // Stored after passing through PbRuntime.toNonNull with the label "device"; getDevice
            // hands out this same reference.
            this.device = PbRuntime.toNonNull(device, "device");
        }
        
        @Override
        public String toString() {
            // Describes the device by simple class name and hash code in hex instead of calling
            // its toString, which keeps the feature's text to one short line.
            final String deviceStr = device.getClass().getSimpleName() + "@" + Integer.toHexString(device.hashCode());
            // Gives the form Name@hex{mDevice=DeviceName@hex{...}}; subclasses append their own
            // state in braces after it.
            return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) + "{mDevice=" + deviceStr + "{...}}";
        }
        
        /* (non-Javadoc)
         * @see com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeature#getDevice() */
        @NonNull
        @Override
        public PbBleDevice getDevice() {
            return device;
        }
        
        /**
         * Puts the feature back to its undefined or false state. Subclasses do this through their
         * normal setters, so listeners hear about the change; constructors call it, and so does
         * TimeoutFeature's runnable when a timeout fires.
         */
        public abstract void reset();
    }
    
    /**
     * Base for features that reset themselves when a timeout posted on the given handler elapses.
     */
    public abstract static class TimeoutFeature extends Feature {
        /**
         * Default delay of 5500 ms. The constructors in this file take the timeout as a parameter
         * instead of reading this value.
         */
        public final static int DEFAULT_TIMEOUT_MILLIS = 5500;
        
        /**
         * Time of the most recent startTimeout, used only to log how long the timeout actually
         * took.
         */
        private long startMillis;
        
        /**
         * Log tag used for the timeout warning; the subclass passes its own static tag here.
         */
        @NonNull
        @NonNullNonEmpty
        private final String tag;
        
        /**
         * The handler on which the timeout runnable is posted, so reset runs wherever this handler
         * runs its callbacks, and listeners are called there too.
         */
        @NonNull
        private final PbHandler handler;
        
        /**
         * Delay handed to postDelayed; it is taken as given with no range check.
         */
        private final long timeoutMillis;
        
        /**
         * A single Runnable instance is reused for every start so that removeCallbacks can find
         * and cancel the pending one.
         */
        @NonNull
        private final Runnable timeoutRunnable;
        
        /**
         * @param device to which this feature applies.
         */
        TimeoutFeature(@NonNull String TAG,
                @NonNull PbHandler handler,
                @NonNull PbBleDevice device,
                long timeoutMillis) {
            super(device);
            
            this.tag = PbRuntime.toNonNullNonEmpty(TAG, "TAG");
            this.handler = PbRuntime.toNonNull(handler, "handler");
            this.timeoutMillis = timeoutMillis;
            
            // Captured so that the anonymous Runnable reads the outer instance's fields and calls
            // its reset explicitly.
            final TimeoutFeature self = this;
            
            timeoutRunnable = new Runnable() {
                @Override
                public final void run() {
                    // For example, if startTimeout ran at 1000 and the runnable fires at 6500,
                    // this logs 5500.
                    long elapsedMillis = System.currentTimeMillis() - self.startMillis;
                    
                    PbLog.w(self.tag, "mTimeoutRunnable: TIMEOUT elapsedMillis=" + elapsedMillis + "; reset();");
                    
                    // Each subclass's reset clears its flag through its setter, which calls
                    // cancelTimeout and notifies listeners on the handler's thread.
                    self.reset();
                }
            };
        }
        
        /**
         * Cancels first so that at most one runnable is pending and the timeout window restarts
         * from now. Subclasses call this only when their flag turns from false to true, so
         * repeated true reports do not extend the window.
         */
        final void startTimeout() {
            cancelTimeout();
            
            startMillis = System.currentTimeMillis();
            
            // After timeoutMillis, the runnable logs the elapsed time and calls reset.
            handler.postDelayed(timeoutRunnable, timeoutMillis);
        }
        
        /**
         * Removes the pending runnable, if one is pending; when nothing is pending, this does
         * nothing.
         */
        final void cancelTimeout() {
            handler.removeCallbacks(timeoutRunnable);
        }
    }
    
    /**
     * Indicates Advertisement Speed: {@link AdvertisementSpeed#FAST} or {@link AdvertisementSpeed#SLOW}.
     */
    public static class FeatureAdvertisementSpeed
            extends Feature
            implements IFeatureAdvertisementSpeed
    {
        /**
         * Decides support from the model number, or, when the model number is not known, from the
         * default model number derived from the device name.
         */
        public static boolean isSupported(String deviceName, int modelNumber) {
            if (!PbBleDeviceModelNumbers.isKnown(modelNumber)) {
                // Replaces an unknown model number before the comparison, so a device with an
                // unrecognised number is judged by its name.
                modelNumber = PbBleDeviceModelNumbers.getDefaultModelNumber(deviceName);
            }
            
            // Only model numbers 5 and 8 are supported. For example, an unknown number whose name
            // maps to 8 gives true, and a known number of 6 gives false.
            boolean isSupported = (false
                    || (modelNumber == 5)
                    || (modelNumber == 8));
            
            return isSupported;
        }
        
        public static boolean isSupported(PbBleDevice device) {
            // Checks the device instance itself, so the result follows from the interfaces the
            // device class implements, not from its model number.
            return (device instanceof IFeatureAdvertisementSpeed);
        }
        
        static {
            PbLog.TAG(FeatureAdvertisementSpeed.class);
        }
        
        public static final class AdvertisementSpeed {
            /**
             * Fast advertisement speed setting.
             */
            public final static int FAST = 0;
            
            /**
             * Slow advertisement speed setting.
             */
            public final static int SLOW = 1;
            
            /**
             * Produces the name with the raw number in parentheses, e.g. 1 gives "SLOW(1)" and 7
             * gives "UNKNOWN(7)".
             */
            public static String toString(int advertisementSpeed) {
                final String advertisementSpeedStr;
                
                switch (advertisementSpeed) {
                case FAST:
                    advertisementSpeedStr = "FAST(";
                    break;
                case SLOW:
                    advertisementSpeedStr = "SLOW(";
                    break;
                default:
                    advertisementSpeedStr = "UNKNOWN(";
                    break;
                }
                
                return advertisementSpeedStr + advertisementSpeed + ")";
            }
        }
        
        /**
         * Listeners are kept in insertion order and added once each; every access is guarded by
         * the set's own monitor.
         */
        private final Set<IFeatureAdvertisementSpeedListener> listeners = new LinkedHashSet<IFeatureAdvertisementSpeedListener>();
        
        /**
         * Receives the foreground and speed requests; it is never consulted when recording the
         * speed reported back.
         */
        private final IFeatureAdvertisementConfiguration configuration;
        
        /**
         * Starts at 0, which is FAST, until the constructor's reset records SLOW.
         */
        private int speed;
        
        /**
         * @param device to which this feature applies.
         */
        FeatureAdvertisementSpeed(@NonNull PbBleDevice device,
                @NonNull IFeatureAdvertisementConfiguration configuration) {
            super(device);
            
            this.configuration = PbRuntime.toNonNull(configuration, "configuration");
            
            // Moves speed from 0 to SLOW (1), so the trigger reports a change; no listeners exist
            // yet, so nobody is called.
            reset();
        }
        
        @Override
        public String toString() {
            return super.toString() + "{mAdvertisementSpeed=" + AdvertisementSpeed.toString(speed) + "}";
        }
        
        @Override
        public void addListener(@NonNull IFeatureAdvertisementSpeedListener listener) {
            synchronized (this.listeners) {
                this.listeners.add(listener);
            }
        }
        
        @Override
        public void removeListener(@NonNull IFeatureAdvertisementSpeedListener listener) {
            synchronized (this.listeners) {
                this.listeners.remove(listener);
            }
        }
        
        @Override
        public void reset() {
            // Goes through the same trigger path as device reports, so listeners hear of a change
            // back to SLOW.
            setAdvertisementSpeed(new PbBleDeviceTriggers.TriggerAdvertisementSpeed(AdvertisementSpeed.SLOW));
        }
        
        /**
         * Copies the value directly, without building a trigger or notifying listeners.
         */
        public void copy(@NonNull FeatureAdvertisementSpeed that) {
            this.speed = that.speed;
        }
        
        /**
         * Compares the trigger's value with the stored speed, records the result on the trigger,
         * and stores the value and notifies listeners only when they differ. For example, FAST
         * arriving while SLOW is stored returns true, while a second FAST returns false.
         */
        public boolean setAdvertisementSpeed(@NonNull PbBleDeviceTriggers.TriggerAdvertisementSpeed trigger) {
            final int advertisementSpeed = trigger.getValue();
            
            boolean isChanged = (this.speed != advertisementSpeed);
            
            trigger.setIsChanged(isChanged);
            
            if (isChanged) {
                // Update only the values that have changed.
                this.speed = advertisementSpeed;
                
                // Notify listeners until one of them returns true.
                synchronized (this.listeners) {
                    // Listeners run while the set's monitor is held. A listener must not add or
                    // remove listeners on this feature from inside the callback, since that would
                    // change the set during iteration.
                    for (IFeatureAdvertisementSpeedListener listener : this.listeners) {
                        if (listener.onFeatureChanged(this)) {
                            break;
                        }
                    }
                }
            }
            
            return isChanged;
        }
        
        @Override
        public int getAdvertisementSpeed() {
            return speed;
        }
        
        @Override
        public boolean setIsForegrounded(boolean isForegrounded) {
            // The result comes from the configuration unchanged; the stored speed is not touched
            // here.
            return this.configuration.setIsForegrounded(isForegrounded);
        }
        
        @Override
        public boolean requestFastAdvertisementSpeed(boolean isFastAdvertisementSpeed) {
            // Only a request: the stored speed changes when a trigger later reports the new speed
            // through setAdvertisementSpeed.
            return this.configuration.requestFastAdvertisementSpeed(isFastAdvertisementSpeed);
        }
    }
    
    /**
     * Tracks whether the device is moved and its orientation; the moved state resets itself after a timeout.
     */
    public static class FeatureMotion
            extends TimeoutFeature
            implements IFeatureMotion
    {
        /**
         * Listeners in insertion order, each added once, guarded by the set's monitor; the same
         * set also serves getMotionEventRequestTypes.
         */
        private final Set<IFeatureMotionListener> listeners = new LinkedHashSet<IFeatureMotionListener>();
        
        private final IFeatureMotionConfiguration configuration;
        
        /**
         * Cleared by reset, including the reset that TimeoutFeature runs when no report clears the
         * flag in time.
         */
        private boolean isMoved;
        
        /**
         * A single stored instance that is updated in place by setAll, so getOrientation must copy
         * it.
         */
        private final Quaternion orientation = new Quaternion();
        
        /**
         * Static, so it is ready when the constructor passes it to TimeoutFeature's constructor.
         */
        private final static String tag = PbLog.TAG(FeatureMotion.class);
        
        /**
         * @param device to which this feature applies.
         */
        FeatureMotion(@NonNull PbHandler handler,
                @NonNull PbBleDevice device,
                @NonNull IFeatureMotionConfiguration configuration,
                long timeoutMillis) {
            super(tag, handler, device, timeoutMillis);
            
            this.configuration = PbRuntime.toNonNull(configuration, "configuration");
            
            // Runs after TimeoutFeature has set up the handler and runnable, which setIsMoved may
            // need through cancelTimeout.
            reset();
        }
        
        @Override
        public String toString() {
            return super.toString() + "{mIsMoved=" + isMoved + ", mOrientation=" + orientation + "}";
        }
        
        @Override
        public void addListener(@NonNull IFeatureMotionListener listener) {
            synchronized (this.listeners) {
                this.listeners.add(listener);
            }
        }
        
        @Override
        public void removeListener(@NonNull IFeatureMotionListener listener) {
            synchronized (this.listeners) {
                this.listeners.remove(listener);
            }
        }
        
        @Override
        public void reset() {
            // Clears the moved flag first, which cancels any pending timeout, and then returns the
            // orientation to a default Quaternion; each part notifies listeners only if its value
            // changes.
            setIsMoved(false);
            setOrientation(null);
        }
        
        /**
         * Copies the flag and orientation without notifying listeners and without starting or
         * cancelling the timeout.
         */
        public void copy(@NonNull FeatureMotion that) {
            this.isMoved = that.isMoved;
            this.orientation.setAll(that.orientation);
        }
        
        public boolean setIsMoved(boolean isMoved) {
            // Wraps the flag in a trigger so that plain calls and device reports share one code
            // path.
            return setIsMoved(new PbBleDeviceTriggers.TriggerMotion(isMoved));
        }
        
        /**
         * Stores the flag only when it changes, records the result on the trigger, and returns it.
         */
        public boolean setIsMoved(@NonNull PbBleDeviceTriggers.TriggerMotion trigger) {
            
            final boolean isMoved = trigger.getValue();
            
            boolean isChanged = (this.isMoved != isMoved);
            
            trigger.setIsChanged(isChanged);
            
            if (isChanged) {
                // Update only the values that have changed.
                this.isMoved = isMoved;
                
                // A change to true starts the timeout, and a change to false cancels it. For
                // example, with a 5500 ms timeout and no later false report, reset runs 5500 ms
                // after the flag turned true and sets the flag back to false.
                if (this.isMoved) {
                    startTimeout();
                } else {
                    cancelTimeout();
                }
                
                // Notify listeners until one of them returns true.
                synchronized (this.listeners) {
                    for (IFeatureMotionListener listener : this.listeners) {
                        // Listeners receive the new flag; a true return stops later listeners from
                        // being called.
                        if (listener.onFeatureMotionIsMovedChanged(this, this.isMoved)) {
                            break;
                        }
                    }
                }
            }
            
            return isChanged;
        }
        
        @Override
        public boolean getIsMoved() {
            return this.isMoved;
        }
        
        @NonNull
        @Override
        public Quaternion getOrientation() {
            // Returns a fresh copy so callers cannot change the stored orientation.
            return new Quaternion(this.orientation);
        }
        
        public void setOrientation(Quaternion orientation) {
            if (orientation == null) {
                // Null stands for the default orientation, which is what reset passes.
                orientation = new Quaternion();
            }
            // The stored orientation is overwritten and listeners are called only when the
            // two-argument equals, given 1e-5, reports the two as different.
            if (!orientation.equals(this.orientation, 1e-5)) {
                this.orientation.setAll(orientation);
                
                // Notify listeners until one of them returns true.
                synchronized (this.listeners) {
                    for (IFeatureMotionListener listener : this.listeners) {
                        // Listeners get the stored instance itself, not a copy.
                        if (listener.onFeatureMotionOrientationChanged(this, this.orientation)) {
                            break;
                        }
                    }
                }
            }
        }
        
        @Override
        public boolean isMotionDataCharacteristic(@NonNull BluetoothGattService service,
                @NonNull BluetoothGattCharacteristic characteristic) {
            // This and the following characteristic and request-support methods only forward to
            // the configuration, so decoding motion values is done there.
            return this.configuration.isMotionDataCharacteristic(service, characteristic);
        }
        
        @Override
        public void onMotionDataCharacteristicDiscovered(@NonNull BluetoothGattService service,
                @NonNull BluetoothGattCharacteristic characteristic) {
            this.configuration.onMotionDataCharacteristicDiscovered(service, characteristic);
        }
        
        @Override
        public void onMotionDataCharacteristicValue(@NonNull BluetoothGattService service,
                @NonNull BluetoothGattCharacteristic characteristic) {
            this.configuration.onMotionDataCharacteristicValue(service, characteristic);
        }
        
        @Override
        public boolean isMotionEventCharacteristic(@NonNull BluetoothGattService service,
                @NonNull BluetoothGattCharacteristic characteristic) {
            return this.configuration.isMotionEventCharacteristic(service, characteristic);
        }
        
        @Override
        public void onMotionEventCharacteristicDiscovered(@NonNull BluetoothGattService service,
                @NonNull BluetoothGattCharacteristic characteristic) {
            this.configuration.onMotionEventCharacteristicDiscovered(service, characteristic);
        }
        
        @Override
        public void onMotionEventCharacteristicValue(@NonNull BluetoothGattService service,
                @NonNull BluetoothGattCharacteristic characteristic) {
            this.configuration.onMotionEventCharacteristicValue(service, characteristic);
        }
        
        @Override
        public boolean isMotionEventRequestSupported() {
            return this.configuration.isMotionEventRequestSupported();
        }
        
        /**
         * Collects the motion event codes by asking the listeners. With no listeners the result is
         * empty, and a LinkedHashSet keeps codes in the order they were added.
         */
        public Set<Byte> getMotionEventRequestTypes() {
            final Set<Byte> motionEvents = new LinkedHashSet<Byte>();
            
            synchronized (this.listeners) {
                for (IFeatureMotionListener listener : this.listeners) {
                    if (listener.onMotionEventDiscovered(this, motionEvents)) {
                        break;
                    }
                }
            }
            
            return motionEvents;
        }
        
        @Override
        public boolean requestMotionEvent(byte motionEvent, boolean enable) {
            // Short-circuits, so the configuration's request is made only when requests are
            // supported; otherwise the result is false.
            return (true
                    && isMotionEventRequestSupported()
                    && this.configuration.requestMotionEvent(motionEvent, enable));
        }
    }
    
    /**
     * Tracks whether the device is flashing.
     */
    public static class FeatureFlash
            extends Feature
            implements IFeatureFlash
    {
        static {
            PbLog.TAG(FeatureFlash.class);
        }
        
        private final Set<IFeatureFlashListener> listeners = new LinkedHashSet<IFeatureFlashListener>();
        
        private final IFeatureFlashConfiguration configuration;
        
        /**
         * Starts as false; reset in the constructor therefore finds no change.
         */
        private boolean isFlashing;
        
        /**
         * @param device to which this feature applies.
         */
        FeatureFlash(@NonNull PbBleDevice device,
                @NonNull IFeatureFlashConfiguration configuration) {
            super(device);
            
            this.configuration = PbRuntime.toNonNull(configuration, "configuration");
            
            reset();
        }
        
        @Override
        public String toString() {
            return super.toString() + "{ mIsFlashing == " + this.isFlashing + " }";
        }
        
        @Override
        public void addListener(@NonNull IFeatureFlashListener listener) {
            synchronized (this.listeners) {
                this.listeners.add(listener);
            }
        }
        
        @Override
        public void removeListener(@NonNull IFeatureFlashListener listener) {
            synchronized (this.listeners) {
                this.listeners.remove(listener);
            }
        }
        
        @Override
        public void reset() {
            setIsFlashing(false);
        }
        
        public void copy(@NonNull FeatureFlash that) {
            this.isFlashing = that.isFlashing;
        }
        
        /**
         * Unlike the trigger-based setters, this takes the flag directly, records nothing on a
         * trigger, and returns nothing; listeners are called only on a change.
         */
        public void setIsFlashing(boolean isFlashing) {
            if (this.isFlashing != isFlashing) {
                this.isFlashing = isFlashing;
                
                // Notify listeners until one of them returns true.
                synchronized (this.listeners) {
                    // A true return stops later listeners from being called; listeners run under
                    // the set's monitor.
                    for (IFeatureFlashListener listener : this.listeners) {
                        if (listener.onFeatureChanged(this)) {
                            break;
                        }
                    }
                }
            }
        }
        
        @Override
        public boolean getIsFlashing() {
            return isFlashing;
        }
        
        @Override
        public int getFlashDurationMillis() {
            return this.configuration.getFlashDurationMillis();
        }
        
        @Override
        public boolean requestFlash(boolean isOn) {
            // Returns the configuration's result; the flashing flag here is updated only by
            // setIsFlashing.
            return this.configuration.requestFlash(isOn);
        }
    }
    
    /**
     * Tracks whether the device is beeping.
     */
    public static class FeatureBeep
            extends Feature
            implements IFeatureBeep
    {
        static {
            PbLog.TAG(FeatureBeep.class);
        }
        
        private final Set<IFeatureBeepListener> listeners = new LinkedHashSet<IFeatureBeepListener>();
        
        private final IFeatureBeepConfiguration configuration;
        
        /**
         * Starts as false; reset in the constructor therefore finds no change.
         */
        private boolean isBeeping;
        
        /**
         * @param device to which this feature applies.
         */
        FeatureBeep(@NonNull PbBleDevice device,
                @NonNull IFeatureBeepConfiguration configuration) {
            super(device);
            
            this.configuration = PbRuntime.toNonNull(configuration, "configuration");
            
            reset();
        }
        
        @Override
        public String toString() {
            return super.toString() + "{ mIsBeeping == " + this.isBeeping + " }";
        }
        
        @Override
        public void addListener(@NonNull IFeatureBeepListener listener) {
            synchronized (this.listeners) {
                this.listeners.add(listener);
            }
        }
        
        @Override
        public void removeListener(@NonNull IFeatureBeepListener listener) {
            synchronized (this.listeners) {
                this.listeners.remove(listener);
            }
        }
        
        @Override
        public void reset() {
            setIsBeeping(false);
        }
        
        public void copy(@NonNull FeatureBeep that) {
            this.isBeeping = that.isBeeping;
        }
        
        /**
         * Takes the flag directly, records nothing on a trigger, and returns nothing; listeners
         * are called only on a change.
         */
        public void setIsBeeping(boolean isBeeping) {
            if (this.isBeeping != isBeeping) {
                this.isBeeping = isBeeping;
                
                // Notify listeners until one of them returns true.
                synchronized (this.listeners) {
                    // A true return stops later listeners from being called; listeners run under
                    // the set's monitor.
                    for (IFeatureBeepListener listener : this.listeners) {
                        if (listener.onFeatureChanged(this)) {
                            break;
                        }
                    }
                }
            }
        }
        
        @Override
        public boolean getIsBeeping() {
            return isBeeping;
        }
        
        @Override
        public int getBeepDurationMillis() {
            return this.configuration.getBeepDurationMillis();
        }
        
        @Override
        public boolean requestBeep(boolean isOn) {
            // Returns the configuration's result; the beeping flag here is updated only by
            // setIsBeeping.
            return this.configuration.requestBeep(isOn);
        }
    }
    
    /**
     * Tracks the short click state of the device button; the clicked state resets itself after a timeout.
     */
    public static class FeatureShortClick
            extends TimeoutFeature
            implements IFeatureShortClick
    {
        /**
         * Static, so it can be passed to TimeoutFeature's constructor before instance fields
         * exist.
         */
        private final static String tag = PbLog.TAG(FeatureShortClick.class);
        
        private final Set<IFeatureShortClickListener> listeners = new LinkedHashSet<IFeatureShortClickListener>();
        
        private boolean isShortClicked;
        
        /**
         * Copied from the trigger's mSequence on every call. Here it is only stored, copied and
         * shown in toString.
         */
        private int sequence;
        
        /**
         * Copied from the trigger's mCounter on every call. Here it is only stored, copied and
         * shown in toString.
         */
        private int counter;
        
        /**
         * @param device to which this feature applies.
         */
        FeatureShortClick(@NonNull PbHandler handler,
                @NonNull PbBleDevice device,
                long timeoutMillis) {
            super(tag, handler, device, timeoutMillis);
            
            reset();
        }
        
        @Override
        public String toString() {
            return super.toString()
                    + "{mIsShortClicked=" + this.isShortClicked
                    + ", mSequence=" + this.sequence
                    + ", mCounter=" + this.counter
                    + "}";
        }
        
        @Override
        public void addListener(@NonNull IFeatureShortClickListener listener) {
            synchronized (this.listeners) {
                this.listeners.add(listener);
            }
        }
        
        @Override
        public void removeListener(@NonNull IFeatureShortClickListener listener) {
            synchronized (this.listeners) {
                this.listeners.remove(listener);
            }
        }
        
        /**
         * Copies all three fields without notifying listeners and without touching the timeout.
         */
        public void copy(@NonNull FeatureShortClick that) {
            this.isShortClicked = that.isShortClicked;
            this.sequence = that.sequence;
            this.counter = that.counter;
        }
        
        /**
         * Only a change of the flag counts as a change, even though sequence and counter are
         * stored on every call.
         */
        public boolean setIsShortClicked(@NonNull PbBleDeviceTriggers.TriggerShortClick trigger) {
            final boolean isShortClicked = trigger.getValue();
            final int sequence = trigger.mSequence;
            final int counter = trigger.mCounter;
            
            boolean isChanged = (this.isShortClicked != isShortClicked);
            
            trigger.setIsChanged(isChanged);
            
            // Stored even when unchanged, so a repeated true report still updates sequence and
            // counter without notifying anyone.
            this.isShortClicked = isShortClicked;
            this.sequence = sequence;
            this.counter = counter;
            
            if (isChanged) {
                // A change to true starts the timeout, and a change to false cancels it. Repeated
                // true reports leave the running timeout as it is.
                if (this.isShortClicked) {
                    startTimeout();
                } else {
                    cancelTimeout();
                }
                
                // Notify listeners until one of them returns true.
                synchronized (this.listeners) {
                    for (IFeatureShortClickListener listener : this.listeners) {
                        if (listener.onFeatureChanged(this)) {
                            break;
                        }
                    }
                }
            }
            
            return isChanged;
        }
        
        @Override
        public boolean getIsShortClicked() {
            return isShortClicked;
        }
        
        @Override
        public void reset() {
            // A trigger with false clears the flag, cancels any pending timeout on a change, and
            // sets sequence and counter to whatever that trigger holds.
            setIsShortClicked(new PbBleDeviceTriggers.TriggerShortClick(false));
        }
    }
    
    /**
     * Tracks the long click state of the device button; the clicked state resets itself after a timeout.
     */
    public static class FeatureLongClick
            extends TimeoutFeature
            implements IFeatureLongClick
    {
        /**
         * Static, so it can be passed to TimeoutFeature's constructor before instance fields
         * exist.
         */
        private final static String tag = PbLog.TAG(FeatureLongClick.class);
        
        private final Set<IFeatureLongClickListener> listeners = new LinkedHashSet<IFeatureLongClickListener>();
        
        private boolean isLongClicked;
        
        private int sequence;
        
        private int counter;
        
        /**
         * @param device to which this feature applies.
         */
        FeatureLongClick(@NonNull PbHandler handler,
                @NonNull PbBleDevice device,
                long timeoutMillis) {
            super(tag, handler, device, timeoutMillis);
            
            reset();
        }
        
        @Override
        public String toString() {
            return super.toString()
                    + "{mIsLongClicked=" + this.isLongClicked
                    + ", mSequence=" + this.sequence
                    + ", mCounter=" + this.counter
                    + "}";
        }
        
        @Override
        public void addListener(@NonNull IFeatureLongClickListener listener) {
            synchronized (this.listeners) {
                this.listeners.add(listener);
            }
        }
        
        @Override
        public void removeListener(@NonNull IFeatureLongClickListener listener) {
            synchronized (this.listeners) {
                this.listeners.remove(listener);
            }
        }
        
        public void copy(@NonNull FeatureLongClick that) {
            this.isLongClicked = that.isLongClicked;
            this.sequence = that.sequence;
            this.counter = that.counter;
        }
        
        /**
         * Works like the short click setter. For example, false then true starts the timeout and
         * notifies listeners, while a second true only updates sequence and counter.
         */
        public boolean setIsLongClicked(@NonNull PbBleDeviceTriggers.TriggerLongClick trigger) {
            final boolean isLongClicked = trigger.getValue();
            final int sequence = trigger.mSequence;
            final int counter = trigger.mCounter;
            
            boolean isChanged = (this.isLongClicked != isLongClicked);
            
            trigger.setIsChanged(isChanged);
            
            this.isLongClicked = isLongClicked;
            this.sequence = sequence;
            this.counter = counter;
            
            if (isChanged) {
                if (this.isLongClicked) {
                    // A change to true starts the timeout and a change to false cancels it; if the
                    // timeout fires, reset clears the flag.
                    startTimeout();
                } else {
                    cancelTimeout();
                }
                
                // Notify listeners until one of them returns true.
                synchronized (this.listeners) {
                    for (IFeatureLongClickListener listener : this.listeners) {
                        if (listener.onFeatureChanged(this)) {
                            break;
                        }
                    }
                }
            }
            
            return isChanged;
        }
        
        @Override
        public boolean getIsLongClicked() {
            return isLongClicked;
        }
        
        @Override
        public void reset() {
            // A trigger with false clears the flag and cancels any pending timeout if the flag was
            // set.
            setIsLongClicked(new PbBleDeviceTriggers.TriggerLongClick(false));
        }
    }
    
    /**
     * Tracks the double click state of the device button; the clicked state resets itself after a timeout.
     */
    public static class FeatureDoubleClick
            extends TimeoutFeature
            implements IFeatureDoubleClick
    {
        /**
         * Static, so it can be passed to TimeoutFeature's constructor before instance fields
         * exist.
         */
        private final static String tag = PbLog.TAG(FeatureDoubleClick.class);
        
        private final Set<IFeatureDoubleClickListener> listeners = new LinkedHashSet<IFeatureDoubleClickListener>();
        
        private boolean isDoubleClicked;
        
        private int sequence;
        
        private int counter;
        
        /**
         * @param device to which this feature applies.
         */
        FeatureDoubleClick(@NonNull PbHandler handler,
                @NonNull PbBleDevice device,
                long timeoutMillis) {
            // The given timeout applies, as in the other click features.
            super(tag, handler, device, timeoutMillis);
            
            reset();
        }
        
        @Override
        public String toString() {
            return super.toString()
                    + "{mIsDoubleClicked=" + this.isDoubleClicked
                    + ", mSequence=" + this.sequence
                    + ", mCounter=" + this.counter
                    + "}";
        }
        
        @Override
        public void addListener(@NonNull IFeatureDoubleClickListener listener) {
            synchronized (this.listeners) {
                this.listeners.add(listener);
            }
        }
        
        @Override
        public void removeListener(@NonNull IFeatureDoubleClickListener listener) {
            synchronized (this.listeners) {
                this.listeners.remove(listener);
            }
        }
        
        public void copy(@NonNull FeatureDoubleClick that) {
            this.isDoubleClicked = that.isDoubleClicked;
            this.sequence = that.sequence;
            this.counter = that.counter;
        }
        
        /**
         * Works like the short click setter: the flag decides the change, and sequence and counter
         * are stored on every call.
         */
        public boolean setIsDoubleClicked(@NonNull PbBleDeviceTriggers.TriggerDoubleClick trigger) {
            final boolean isDoubleClicked = trigger.getValue();
            final int sequence = trigger.mSequence;
            final int counter = trigger.mCounter;
            
            boolean isChanged = (this.isDoubleClicked != isDoubleClicked);
            
            trigger.setIsChanged(isChanged);
            
            this.isDoubleClicked = isDoubleClicked;
            this.sequence = sequence;
            this.counter = counter;
            
            if (isChanged) {
                // A change to true starts the timeout and a change to false cancels it; if the
                // timeout fires, reset clears the flag.
                if (this.isDoubleClicked) {
                    startTimeout();
                } else {
                    cancelTimeout();
                }
                
                // Notify listeners until one of them returns true.
                synchronized (this.listeners) {
                    for (IFeatureDoubleClickListener listener : this.listeners) {
                        if (listener.onFeatureChanged(this)) {
                            break;
                        }
                    }
                }
            }
            
            return isChanged;
        }
        
        @Override
        public boolean getIsDoubleClicked() {
            return isDoubleClicked;
        }
        
        @Override
        public void reset() {
            // A trigger with false clears the flag and cancels any pending timeout if the flag was
            // set.
            setIsDoubleClicked(new PbBleDeviceTriggers.TriggerDoubleClick(false));
        }
    }
    
    /**
     * Tracks the raw temperature in Celsius; the configured offset is added when reading it.
     */
    public static class FeatureTemperatureCelsius
            extends Feature
            implements IFeatureTemperatureCelsius
    {
        static {
            PbLog.TAG(FeatureTemperatureCelsius.class);
        }
        
        /**
         * Temperature value that signals that no temperature is known.
         */
        public static final int TEMPERATURE_CELSIUS_UNDEFINED = Integer.MIN_VALUE;
        
        /**
         * @param temperatureCelsius Temperature value to compare.
         * @return true if temperatureCelsius is null or TEMPERATURE_CELSIUS_UNDEFINED; otherwise false.
         */
        public static boolean isUndefined(Integer temperatureCelsius) {
            // A null value and Integer.MIN_VALUE both count as undefined; any other value,
            // including 0, is defined.
            return ((temperatureCelsius == null)
                    || ((temperatureCelsius != null)
                            && (temperatureCelsius == TEMPERATURE_CELSIUS_UNDEFINED)));
        }
        
        private final Set<IFeatureTemperatureCelsiusListener> listeners = new LinkedHashSet<IFeatureTemperatureCelsiusListener>();
        
        private final IFeatureTemperatureCelsiusConfiguration configuration;
        
        /**
         * Starts at 0 until the constructor's reset sets the undefined marker, which is a change,
         * but no listeners exist yet.
         */
        private int temperatureCelsiusRaw;
        
        /**
         * @param device to which this feature applies.
         */
        FeatureTemperatureCelsius(@NonNull PbBleDevice device,
                @NonNull IFeatureTemperatureCelsiusConfiguration configuration) {
            super(device);
            
            this.configuration = PbRuntime.toNonNull(configuration, "configuration");
            
            reset();
        }
        
        @Override
        public String toString() {
            return super.toString()
                    + "{mTemperatureCelsiusRaw=" + temperatureCelsiusRaw
                    + ", getTemperatureCelsiusOffset()=" + getTemperatureCelsiusOffset()
                    + ", getTemperatureCelsius()=" + getTemperatureCelsius()
                    + "}";
        }
        
        @Override
        public void addListener(@NonNull IFeatureTemperatureCelsiusListener listener) {
            synchronized (this.listeners) {
                this.listeners.add(listener);
            }
        }
        
        @Override
        public void removeListener(@NonNull IFeatureTemperatureCelsiusListener listener) {
            synchronized (this.listeners) {
                this.listeners.remove(listener);
            }
        }
        
        @Override
        public void reset() {
            // Reset goes through the trigger path, so listeners hear when a known reading becomes
            // undefined.
            setTemperatureCelsiusRaw(TEMPERATURE_CELSIUS_UNDEFINED);
        }
        
        public void copy(@NonNull FeatureTemperatureCelsius that) {
            // Copies only the raw value; the offset stays with each feature's own configuration.
            this.temperatureCelsiusRaw = that.temperatureCelsiusRaw;
        }
        
        public boolean setTemperatureCelsiusRaw(int temperatureCelsiusRaw) {
            return setTemperatureCelsiusRaw(new PbBleDeviceTriggers.TriggerTemperatureCelsius(temperatureCelsiusRaw));
        }
        
        /**
         * Compares raw values only. An offset change is not a change here, and listeners are
         * called only when the raw reading differs.
         */
        public boolean setTemperatureCelsiusRaw(@NonNull PbBleDeviceTriggers.TriggerTemperatureCelsius trigger) {
            final int temperatureCelsiusRaw = trigger.getValue();
            
            boolean isChanged = (this.temperatureCelsiusRaw != temperatureCelsiusRaw);
            
            trigger.setIsChanged(isChanged);
            
            if (isChanged) {
                // Update only the values that have changed.
                this.temperatureCelsiusRaw = temperatureCelsiusRaw;
                
                // Notify listeners until one of them returns true.
                synchronized (this.listeners) {
                    for (IFeatureTemperatureCelsiusListener listener : this.listeners) {
                        if (listener.onFeatureChanged(this)) {
                            break;
                        }
                    }
                }
            }
            
            return isChanged;
        }
        
        @Override
        public int getTemperatureCelsiusMin() {
            return this.configuration.getTemperatureCelsiusMin();
        }
        
        @Override
        public int getTemperatureCelsiusMax() {
            return this.configuration.getTemperatureCelsiusMax();
        }
        
        @Override
        public boolean isTemperatureCharacteristic(@NonNull BluetoothGattService service,
                @NonNull BluetoothGattCharacteristic characteristic) {
            return this.configuration.isTemperatureCharacteristic(service, characteristic);
        }
        
        @Override
        public void onTemperatureCharacteristicDiscovered(@NonNull BluetoothGattService service,
                @NonNull BluetoothGattCharacteristic characteristic) {
            this.configuration.onTemperatureCharacteristicDiscovered(service, characteristic);
        }
        
        @Override
        public void onTemperatureCharacteristicValue(@NonNull BluetoothGattService service,
                @NonNull BluetoothGattCharacteristic characteristic) {
            this.configuration.onTemperatureCharacteristicValue(service, characteristic);
        }
        
        @Override
        public boolean isTemperatureRequestSupported() {
            return this.configuration.isTemperatureRequestSupported();
        }
        
        @Override
        public boolean requestTemperature() {
            return this.configuration.requestTemperature();
        }
        
        @Override
        public int getTemperatureCelsiusOffset() {
            // Read from the configuration on every call, so no copy of it is kept in this feature.
            return this.configuration.getTemperatureCelsiusOffset();
        }
        
        @Override
        public void setTemperatureCelsiusOffset(int offset) {
            this.configuration.setTemperatureCelsiusOffset(offset);
        }
        
        @Override
        public int getTemperatureCelsius() {
            final int temperatureCelsius;
            
            // The undefined marker is returned without the offset, so it never turns into an
            // ordinary number. Adding, say, -1 to Integer.MIN_VALUE would wrap around to
            // Integer.MAX_VALUE.
            if (this.temperatureCelsiusRaw == TEMPERATURE_CELSIUS_UNDEFINED) {
                temperatureCelsius = this.temperatureCelsiusRaw;
            } else {
                final int offset = getTemperatureCelsiusOffset();
                
                // For example, a raw value of 21 with an offset of -2 gives 19.
                temperatureCelsius = this.temperatureCelsiusRaw + offset;
            }
            
            return temperatureCelsius;
        }
        
        @Override
        public int getTemperatureCelsiusRaw() {
            return this.temperatureCelsiusRaw;
        }
    }
    
    /**
     * Tracks the battery level in millivolts and whether the battery is charging.
     */
    public static class FeatureBatteryLevel
            extends Feature
            implements IFeatureBatteryLevel
    {
        static {
            PbLog.TAG(FeatureBatteryLevel.class);
        }
        
        /**
         * Marks both an unknown millivolt value and an unknown percent.
         */
        public static final int BATTERY_LEVEL_UNDEFINED = -1;
        
        private final Set<IFeatureBatteryLevelListener> listeners = new LinkedHashSet<IFeatureBatteryLevelListener>();
        
        private final IFeatureBatteryLevelConfiguration configuration;
        
        /**
         * Starts at 0 until the constructor's reset sets -1, which is a change, but no listeners
         * exist yet.
         */
        private int batteryLevelMilliVolts;
        
        private boolean isBatteryCharging;
        
        /**
         * @param device to which this feature applies.
         */
        FeatureBatteryLevel(@NonNull PbBleDevice device,
                @NonNull IFeatureBatteryLevelConfiguration configuration) {
            super(device);
            
            this.configuration = PbRuntime.toNonNull(configuration, "configuration");
            
            reset();
        }
        
        @Override
        public String toString() {
            return super.toString()
                    + "{mBatteryLevelMilliVolts=" + this.batteryLevelMilliVolts
                    + ", getBatteryLevelMilliVoltsMin()=" + getBatteryLevelMilliVoltsMin()
                    + ", getBatteryLevelMilliVoltsMax()=" + getBatteryLevelMilliVoltsMax()
                    + ", getBatteryLevelPercent()=" + getBatteryLevelPercent()
                    + ", mIsBatteryCharging=" + this.isBatteryCharging
                    + "}";
        }
        
        @Override
        public void addListener(@NonNull IFeatureBatteryLevelListener listener) {
            synchronized (this.listeners) {
                this.listeners.add(listener);
            }
        }
        
        @Override
        public void removeListener(@NonNull IFeatureBatteryLevelListener listener) {
            synchronized (this.listeners) {
                this.listeners.remove(listener);
            }
        }
        
        @Override
        public void reset() {
            // Clears the level first and the charging flag second, and each setter notifies only
            // if its own value changes.
            applyBatteryLevelMilliVolts(BATTERY_LEVEL_UNDEFINED);
            setIsBatteryCharging(new PbBleDeviceTriggers.TriggerBatteryCharging(false));
        }
        
        /**
         * Copies both fields directly without notifying listeners.
         */
        public void copy(@NonNull FeatureBatteryLevel that) {
            this.batteryLevelMilliVolts = that.batteryLevelMilliVolts;
            this.isBatteryCharging = that.isBatteryCharging;
        }
        
        /**
         * @param batteryLevelMilliVolts to apply to this feature and battery level listeners.
         */
        private boolean applyBatteryLevelMilliVolts(int batteryLevelMilliVolts) {
            // Wraps the value in a millivolt trigger so that internal updates take the same path
            // as device reports.
            return setBatteryLevelMilliVolts(new PbBleDeviceTriggers.TriggerBatteryLevelMilliVolts(batteryLevelMilliVolts));
        }
        
        /**
         * Stores the millivolt value and notifies listeners only when it changes, recording the
         * result on the trigger.
         */
        public boolean setBatteryLevelMilliVolts(@NonNull PbBleDeviceTriggers.TriggerBatteryLevelMilliVolts trigger) {
            final int batteryLevelMilliVolts = trigger.getValue();
            
            boolean isChanged = (this.batteryLevelMilliVolts != batteryLevelMilliVolts);
            
            trigger.setIsChanged(isChanged);
            
            if (isChanged) {
                this.batteryLevelMilliVolts = batteryLevelMilliVolts;
                
                synchronized (this.listeners) {
                    for (IFeatureBatteryLevelListener listener : this.listeners) {
                        if (listener.onBatteryLevelMilliVoltsChanged(this)) {
                            break;
                        }
                    }
                }
            }
            
            return isChanged;
        }
        
        @Override
        public int getBatteryLevelMilliVolts() {
            return batteryLevelMilliVolts;
        }
        
        public boolean setBatteryLevelPercent(int batteryLevelPercent) {
            return setBatteryLevelPercent(new PbBleDeviceTriggers.TriggerBatteryLevelPercent(batteryLevelPercent));
        }
        
        /**
         * Converts the percent to millivolts and stores that value, so only millivolts are kept
         * and the percent is recomputed when read.
         */
        public boolean setBatteryLevelPercent(@NonNull PbBleDeviceTriggers.TriggerBatteryLevelPercent trigger) {
            final int batteryLevelPercent = trigger.getValue();
            
            int batteryLevelMilliVolts = BATTERY_LEVEL_UNDEFINED;
            
            // A percent of -1 stays undefined and leads to -1 millivolts without reading the
            // range.
            if (batteryLevelPercent != BATTERY_LEVEL_UNDEFINED) {
                final int min = getBatteryLevelMilliVoltsMin();
                final int max = getBatteryLevelMilliVoltsMax();
                
                final double fraction = batteryLevelPercent / 100.0;
                
                // Maps linearly with rounding and no clamping. For example, with a minimum of 2000
                // and a maximum of 3000, 45 percent gives 2000 + 450 = 2450 mV, and 120 percent
                // gives 3200 mV.
                batteryLevelMilliVolts = min + (int) Math.round((max - min) * fraction);
            }
            
            boolean isChanged = applyBatteryLevelMilliVolts(batteryLevelMilliVolts);
            
            // The return value is whatever the trigger's setIsChanged returns after it records the
            // change result.
            return trigger.setIsChanged(isChanged);
        }
        
        @Override
        public int getBatteryLevelPercent() {
            final int batteryLevelPercent;
            
            // An undefined millivolt value reports -1 percent without reading the range.
            if (this.batteryLevelMilliVolts == BATTERY_LEVEL_UNDEFINED) {
                batteryLevelPercent = BATTERY_LEVEL_UNDEFINED;
            } else {
                final int min = getBatteryLevelMilliVoltsMin();
                final int max = getBatteryLevelMilliVoltsMax();
                
                // Uses the same range as the conversion in the other direction. For example, 2450
                // mV with a range from 2000 to 3000 gives 450 / 1000 = 0.45.
                final double fraction = (this.batteryLevelMilliVolts - min) / (double) (max - min);
                
                // Rounds to the nearest whole percent, so 0.455 gives 46, and a value outside the
                // range gives a result below 0 or above 100.
                batteryLevelPercent = (int) Math.round(fraction * 100);
            }
            
            return batteryLevelPercent;
        }
        
        /**
         * Private and called only from reset in this class, so in the methods shown the charging
         * flag is set here only to false; copy sets the field directly.
         */
        private boolean setIsBatteryCharging(@NonNull PbBleDeviceTriggers.TriggerBatteryCharging trigger) {
            final boolean isBatteryCharging = trigger.getValue();
            
            boolean isChanged = (this.isBatteryCharging != isBatteryCharging);
            
            trigger.setIsChanged(isChanged);
            
            if (isChanged) {
                this.isBatteryCharging = isBatteryCharging;
                
                synchronized (this.listeners) {
                    for (IFeatureBatteryLevelListener listener : this.listeners) {
                        if (listener.onBatteryChargingChanged(this)) {
                            break;
                        }
                    }
                }
            }
            
            return isChanged;
        }
        
        @Override
        public boolean getIsBatteryCharging() {
            return isBatteryCharging;
        }
        
        @Override
        public boolean isBatteryLevelCharacteristic(@NonNull BluetoothGattService service,
                @NonNull BluetoothGattCharacteristic characteristic) {
            return this.configuration.isBatteryLevelCharacteristic(service, characteristic);
        }
        
        @Override
        public void onBatteryLevelCharacteristicDiscovered(@NonNull BluetoothGattService service,
                @NonNull BluetoothGattCharacteristic characteristic) {
            this.configuration.onBatteryLevelCharacteristicDiscovered(service, characteristic);
        }
        
        @Override
        public void onBatteryLevelCharacteristicValue(@NonNull BluetoothGattService service,
                @NonNull BluetoothGattCharacteristic characteristic) {
            this.configuration.onBatteryLevelCharacteristicValue(service, characteristic);
        }
        
        @Override
        public boolean isBatteryLevelRequestSupported() {
            return this.configuration.isBatteryLevelRequestSupported();
        }
        
        @Override
        public boolean requestBatteryLevel() {
            return this.configuration.requestBatteryLevel();
        }
        
        @Override
        public int getBatteryLevelMilliVoltsMin() {
            return this.configuration.getBatteryLevelMilliVoltsMin();
        }
        
        @Override
        public int getBatteryLevelMilliVoltsMax() {
            return this.configuration.getBatteryLevelMilliVoltsMax();
        }
        
        @Override
        public int[] getBatteryLevelsLowToHigh() {
            // Returned as the configuration gives it; this feature does not use the array itself.
            return this.configuration.getBatteryLevelsLowToHigh();
        }
    }
    
    /**
     * Tracks the received signal strength: the last raw report and a low-pass filtered value, with
     * -1 meaning undefined. The previous values of both are kept for toString.
     */
    public static class FeatureSignalLevelRssi
            extends Feature
            implements IFeatureSignalLevelRssi
    {
        static {
            PbLog.TAG(FeatureSignalLevelRssi.class);
        }
        
        private final Set<IFeatureSignalLevelRssiListener> listeners = new LinkedHashSet<IFeatureSignalLevelRssiListener>();
        
        /**
         * The latest raw report and the one before it; the previous value is overwritten on every
         * set.
         */
        private int realtimeRssi, previousRealtimeRssi;
        
        /**
         * The current filtered value and the one before it; the filtered value is an int, so each
         * filter result is truncated.
         */
        private int smoothedRssi, previousSmoothedRssi;
        
        /**
         * Combines the last smoothed value with each new raw value; the smoothed value itself is
         * kept in smoothedRssi.
         */
        private final PbLowPassFilter rssiFilter = new PbLowPassFilter(PbLowPassFilter.DEFAULT_ALPHA);
        
        /**
         * @param device to which this feature applies.
         */
        FeatureSignalLevelRssi(@NonNull PbBleDevice device) {
            super(device);
            
            reset();
        }
        
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder(256);
            
            sb.append(super.toString());
            
            sb.append("{mSignalLevelRssiRealtimeCurrent=").append(this.realtimeRssi);
            sb.append(", mSignalLevelRssiRealtimePrevious=").append(this.previousRealtimeRssi);
            
            sb.append(", mSignalLevelRssiSmoothedCurrent=").append(this.smoothedRssi);
            sb.append(", mSignalLevelRssiSmoothedPrevious=").append(this.previousSmoothedRssi);
            
            sb.append("}");
            
            return sb.toString();
        }
        
        @Override
        public void addListener(@NonNull IFeatureSignalLevelRssiListener listener) {
            synchronized (this.listeners) {
                this.listeners.add(listener);
            }
        }
        
        @Override
        public void removeListener(@NonNull IFeatureSignalLevelRssiListener listener) {
            synchronized (this.listeners) {
                this.listeners.remove(listener);
            }
        }
        
        @Override
        public void reset() {
            // Sets both current values to -1 through the normal path, which may notify listeners.
            setSignalLevelRssi(-1);
            
            // Also clears the previous values, which the set call had filled with the values from
            // before the reset.
            this.previousRealtimeRssi = -1;
            this.previousSmoothedRssi = -1;
        }
        
        /**
         * Copies the four stored values directly without notifying listeners.
         */
        public void copy(@NonNull FeatureSignalLevelRssi that) {
            this.realtimeRssi = that.realtimeRssi;
            this.previousRealtimeRssi = that.previousRealtimeRssi;
            
            this.smoothedRssi = that.smoothedRssi;
            this.previousSmoothedRssi = that.previousSmoothedRssi;
        }
        
        /**
         * @param value
         * @return true if the value has changed.
         */
        public boolean setSignalLevelRssi(int value) {
            // Wraps the raw value in a trigger so that plain calls and device reports share one
            // path.
            return setSignalLevelRssi(new PbBleDeviceTriggers.TriggerSignalLevelRssi(value));
        }
        
        /**
         * @param trigger
         * @return true if the value has changed.
         */
        public boolean setSignalLevelRssi(@NonNull PbBleDeviceTriggers.TriggerSignalLevelRssi trigger) {
            final int realtimeRssi = trigger.getValue();
            
            // The old realtime value becomes the previous one before it is compared, so every call
            // moves the history one step.
            this.previousRealtimeRssi = this.realtimeRssi;
            final boolean isRealtimeChanged = (this.previousRealtimeRssi != realtimeRssi);
            
            this.realtimeRssi = realtimeRssi;
            
            // -1 means undefined; only defined values are smoothed.
            int smoothedRssi = realtimeRssi;
            // The filter runs only when both the new raw value and the current smoothed value are
            // defined. For example, after reset a report of -60 becomes the smoothed value
            // unchanged, and a later -70 is combined with -60 by the filter.
            if ((realtimeRssi != -1)
                    && (this.smoothedRssi != -1)) {
                // The cast truncates the filter result toward zero.
                smoothedRssi = (int) this.rssiFilter.update(this.smoothedRssi, realtimeRssi);
            }
            
            // Must be saved before smoothedRssi is overwritten so that the change check compares
            // the old value with the new one.
            this.previousSmoothedRssi = this.smoothedRssi;
            
            boolean isChanged;
            // With logging enabled, a change in the raw value alone also counts. Without logging,
            // only a change in the smoothed int counts, so a raw change that the filter hides does
            // not notify listeners.
            if (PbLog.isEnabled()) {
                final boolean isSmoothedChanged = (this.previousSmoothedRssi != smoothedRssi);
                isChanged = (isSmoothedChanged || isRealtimeChanged);
            } else {
                isChanged = (this.previousSmoothedRssi != smoothedRssi);
            }
            
            this.smoothedRssi = smoothedRssi;
            
            // Records on the trigger the same change result that is returned.
            trigger.setIsChanged(isChanged);
            
            if (isChanged) {
                // Notify listeners until one of them returns true.
                synchronized (this.listeners) {
                    // A true return stops later listeners from being called; listeners run under
                    // the set's monitor and see the stored values already updated.
                    for (IFeatureSignalLevelRssiListener listener : this.listeners) {
                        if (listener.onFeatureChanged(this)) {
                            break;
                        }
                    }
                }
            }
            
            return isChanged;
        }
        
        @Override
        public int getSignalLevelRssiRealtime() {
            return this.realtimeRssi;
        }
        
        @Override
        public int getSignalLevelRssiSmoothed() {
            return this.smoothedRssi;
        }
    }
}
