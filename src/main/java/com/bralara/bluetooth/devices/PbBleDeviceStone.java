/*
 * Models a Stone as a device that is never connected and whose battery, temperature, click and
 * motion state comes only from triggers. update receives each parsed Trigger, gives the base class
 * first chance, then routes it by type to one of five feature objects that hold the values and
 * notify their own listeners. The GATT battery, motion and temperature hooks report unsupported
 * and match no characteristic, so their callbacks never have work to do. One composite listener
 * registers with the base device and with all five features, and the copy constructor duplicates
 * each feature's state from a peer.
 */
package com.bralara.bluetooth.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.bralara.bluetooth.devices.PbBleDeviceFeatures.FeatureBatteryLevel;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.FeatureLongClick;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.FeatureMotion;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.FeatureShortClick;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.FeatureTemperatureCelsius;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureBatteryLevel;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureBatteryLevelListener;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureLongClick;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureLongClickListener;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureMotion;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureMotionListener;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureShortClick;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureShortClickListener;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureTemperatureCelsius;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureTemperatureCelsiusListener;
import com.bralara.bluetooth.devices.PbBleDeviceTriggers.Trigger;
import com.bralara.bluetooth.devices.PbBleDeviceTriggers.TriggerBatteryLevelMilliVolts;
import com.bralara.bluetooth.devices.PbBleDeviceTriggers.TriggerBatteryLevelPercent;
import com.bralara.bluetooth.devices.PbBleDeviceTriggers.TriggerLongClick;
import com.bralara.bluetooth.devices.PbBleDeviceTriggers.TriggerMotion;
import com.bralara.bluetooth.devices.PbBleDeviceTriggers.TriggerShortClick;
import com.bralara.bluetooth.devices.PbBleDeviceTriggers.TriggerTemperatureCelsius;
import com.bralara.bluetooth.gatt.GattHandler;
import com.bralara.common.logging.PbLog;
import com.bralara.common.math.Quaternion;

/**
 * Each feature interface is answered by delegating to the matching feature field, while range
 * limits come from this class's constants.
 */
public class PbBleDeviceStone extends PbBleDevice implements
    IFeatureBatteryLevel,
    IFeatureTemperatureCelsius,
    IFeatureShortClick,
    IFeatureLongClick,
    IFeatureMotion {

    /**
     * Lets one object receive base device events and every feature event; passing it to
     * addListener(IPbBleDeviceStoneListener) registers it everywhere in one call.
     */
    public static interface IPbBleDeviceStoneListener extends
        IPbBleDeviceListener,
        IFeatureBatteryLevelListener,
        IFeatureTemperatureCelsiusListener,
        IFeatureShortClickListener,
        IFeatureLongClickListener,
        IFeatureMotionListener {
    }

    private static final String logTag = PbLog.TAG(PbBleDeviceStone.class);

    // Specifications for our product battery, temperature
    public static final int BATTERY_LEVEL_MILLIVOLTS_MAX = 3200;
    public static final int BATTERY_LEVEL_MILLIVOLTS_MIN = 2000;
    /**
     * Ascending thresholds inside the 2000 to 3200 mV range; getBatteryLevelsLowToHigh returns
     * this same array instance, so writing into the returned array changes it for every Stone.
     */
    public static final int[] BATTERY_LEVELS_LOW_TO_HIGH = {
        2400,
        2600,
    };
    /**
     * Reported through getTemperatureCelsiusMin and getTemperatureCelsiusMax as a -30 to 85 degree
     * span; update in this class does not clamp readings to it.
     */
    public static final int STONE_OPERATING_TEMPERATURE_CELSIUS_MAX = 85;
    public static final int STONE_OPERATING_TEMPERATURE_CELSIUS_MIN = -30;

    // Immutable fields.
    private final PbBleDeviceFeatures.FeatureBatteryLevel featureBatteryLevel = new FeatureBatteryLevel(
        this, this);
    private final PbBleDeviceFeatures.FeatureTemperatureCelsius featureTemperatureCelsius = new FeatureTemperatureCelsius(
        this, this);
    /**
     * Field initializers run after the base constructor returns, so these see the mHandler the
     * base class has set; the three timed features all receive the same value 4400.
     */
    private final PbBleDeviceFeatures.FeatureShortClick featureShortClick = new FeatureShortClick(
        mHandler, this, 4400);
    private final PbBleDeviceFeatures.FeatureLongClick featureLongClick = new FeatureLongClick(
        mHandler, this, 4400);
    private final PbBleDeviceFeatures.FeatureMotion featureMotion = new FeatureMotion(mHandler,
        this, this, 4400);

    // Mutable fields.
    private int temperatureCelsiusOffset;

    /**
     * Package-private, so Stones are created only from within this package; modelNumber goes
     * straight to the base class.
     */
    PbBleDeviceStone(int modelNumber, GattHandler gattHandler,
                     PbBleDeviceCallbacks deviceCallbacks, Looper looper) {
        super(logTag, modelNumber, gattHandler, deviceCallbacks, looper);
    }

    /**
     * The final feature fields already exist from their initializers, so each is filled from the
     * peer's feature; temperatureCelsiusOffset is not copied and starts at 0.
     */
    PbBleDeviceStone(PbBleDeviceStone peer) {
        super(peer);
        featureBatteryLevel.copy(peer.featureBatteryLevel);
        featureTemperatureCelsius.copy(peer.featureTemperatureCelsius);
        featureShortClick.copy(peer.featureShortClick);
        featureLongClick.copy(peer.featureLongClick);
        featureMotion.copy(peer.featureMotion);
    }

    @Override
    public String toString() {
        return super.toString()
            + "{mFeatureBatteryLevel=" + featureBatteryLevel
            + ", mFeatureTemperatureCelsius=" + featureTemperatureCelsius
            + ", mFeatureShortClick=" + featureShortClick
            + ", mFeatureLongClick=" + featureLongClick
            + ", mFeatureMotion=" + featureMotion
            + "}";
    }

    /**
     * Returning false here and in showConnectionState marks the Stone as advertisement-only, in
     * line with the GATT stubs below.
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
     * Returns <code>true</code> if the battery level request is supported by this device, or
     * <code>false</code> otherwise.
     *
     * @return <code>true</code> if the battery level request is supported by this device, or
     * <code>false</code> otherwise.
     */
    @Override
    public boolean isBatteryLevelRequestSupported() {
        // Battery values arrive through update from TriggerBatteryLevelMilliVolts or
        // TriggerBatteryLevelPercent, so the characteristic hooks below match nothing and ignore
        // their arguments.
        return false;
    }

    @Override
    public boolean isBatteryLevelCharacteristic(@NonNull BluetoothGattService service,
                                                @NonNull BluetoothGattCharacteristic characteristic) {
        return false;
    }

    @Override
    public void onBatteryLevelCharacteristicDiscovered(@NonNull BluetoothGattService service,
                                                       @NonNull BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public void onBatteryLevelCharacteristicValue(@NonNull BluetoothGattService service,
                                                  @NonNull BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public boolean requestBatteryLevel() {
        return false;
    }

    /**
     * Returns <code>true</code> if this device supports reporting motion event notifications,
     * or <code>false</code> otherwise.
     */
    @Override
    public boolean isMotionEventRequestSupported() {
        // Motion is taken from TriggerMotion in update, so every motion characteristic check below
        // returns false and the matching callbacks are empty.
        return false;
    }

    @Override
    public boolean isMotionDataCharacteristic(@NonNull BluetoothGattService service,
                                              @NonNull BluetoothGattCharacteristic characteristic) {
        return false;
    }

    @Override
    public void onMotionDataCharacteristicDiscovered(@NonNull BluetoothGattService service,
                                                     @NonNull BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public void onMotionDataCharacteristicValue(@NonNull BluetoothGattService service,
                                                @NonNull BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public boolean isMotionEventCharacteristic(@NonNull BluetoothGattService service,
                                               @NonNull BluetoothGattCharacteristic characteristic) {
        return false;
    }

    @Override
    public void onMotionEventCharacteristicDiscovered(@NonNull BluetoothGattService service,
                                                      @NonNull BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public void onMotionEventCharacteristicValue(@NonNull BluetoothGattService service,
                                                 @NonNull BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public boolean requestMotionEvent(byte motionEvent, boolean enable) {
        return false;
    }

    @Override
    public boolean isTemperatureRequestSupported() {
        /* Temperature requests are not supported in Stone devices - Stone reports its temperature in its advertisement data. */
        return false;
    }

    @Override
    public boolean isTemperatureCharacteristic(@NonNull BluetoothGattService service,
                                               @NonNull BluetoothGattCharacteristic characteristic) {
        // As with the battery and motion hooks, no characteristic is recognised, so the discovery
        // and value callbacks below have nothing to act on.
        return false;
    }

    @Override
    public void onTemperatureCharacteristicDiscovered(@NonNull BluetoothGattService service,
                                                      @NonNull BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public void onTemperatureCharacteristicValue(@NonNull BluetoothGattService service,
                                                 @NonNull BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public boolean requestTemperature() {
        return false;
    }

    /**
     * Registers with the base device, then with each feature; the casts select the single-feature
     * overloads, because an uncast call would resolve back to this method and recurse.
     */
    public void addListener(IPbBleDeviceStoneListener listener) {
        super.addListener(listener);
        addListener((IFeatureBatteryLevelListener) listener);
        addListener((IFeatureTemperatureCelsiusListener) listener);
        addListener((IFeatureShortClickListener) listener);
        addListener((IFeatureLongClickListener) listener);
        addListener((IFeatureMotionListener) listener);
    }

    /**
     * Mirrors addListener step for step, so the same object must be passed to detach it from the
     * base device and all five features.
     */
    public void removeListener(IPbBleDeviceStoneListener listener) {
        super.removeListener(listener);
        removeListener((IFeatureBatteryLevelListener) listener);
        removeListener((IFeatureTemperatureCelsiusListener) listener);
        removeListener((IFeatureShortClickListener) listener);
        removeListener((IFeatureLongClickListener) listener);
        removeListener((IFeatureMotionListener) listener);
    }

    @Override
    public void addListener(@NonNull IFeatureBatteryLevelListener listener) {
        featureBatteryLevel.addListener(listener);
    }

    @Override
    public void removeListener(@NonNull IFeatureBatteryLevelListener listener) {
        featureBatteryLevel.removeListener(listener);
    }

    @Override
    public int getBatteryLevelPercent() {
        return featureBatteryLevel.getBatteryLevelPercent();
    }

    @Override
    public boolean getIsBatteryCharging() {
        return featureBatteryLevel.getIsBatteryCharging();
    }

    @Override
    public int getBatteryLevelMilliVolts() {
        return featureBatteryLevel.getBatteryLevelMilliVolts();
    }

    @Override
    public int[] getBatteryLevelsLowToHigh() {
        return BATTERY_LEVELS_LOW_TO_HIGH;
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
    public void addListener(@NonNull IFeatureTemperatureCelsiusListener listener) {
        featureTemperatureCelsius.addListener(listener);
    }

    @Override
    public void removeListener(@NonNull IFeatureTemperatureCelsiusListener listener) {
        featureTemperatureCelsius.removeListener(listener);
    }

    /**
     * The offset lives in this class rather than in featureTemperatureCelsius, and
     * setTemperatureCelsiusOffset stores any value without a range check.
     */
    @Override
    public int getTemperatureCelsiusOffset() {
        return temperatureCelsiusOffset;
    }

    @Override
    public void setTemperatureCelsiusOffset(int alignOffsetInCelsius) {
        temperatureCelsiusOffset = alignOffsetInCelsius;
    }

    /**
     * update passes readings to setTemperatureCelsiusRaw, so the feature holds the raw value, and
     * both temperature getters here read from that feature.
     */
    @Override
    public int getTemperatureCelsius() {
        return featureTemperatureCelsius.getTemperatureCelsius();
    }

    @Override
    public int getTemperatureCelsiusMax() {
        return STONE_OPERATING_TEMPERATURE_CELSIUS_MAX;
    }

    @Override
    public int getTemperatureCelsiusMin() {
        return STONE_OPERATING_TEMPERATURE_CELSIUS_MIN;
    }

    @Override
    public int getTemperatureCelsiusRaw() {
        return featureTemperatureCelsius.getTemperatureCelsiusRaw();
    }

    @Override
    public void addListener(@NonNull IFeatureShortClickListener listener) {
        featureShortClick.addListener(listener);
    }

    @Override
    public void removeListener(@NonNull IFeatureShortClickListener listener) {
        featureShortClick.removeListener(listener);
    }

    @Override
    public boolean getIsShortClicked() {
        return featureShortClick.getIsShortClicked();
    }

    @Override
    public void addListener(@NonNull IFeatureLongClickListener listener) {
        featureLongClick.addListener(listener);
    }

    @Override
    public void removeListener(@NonNull IFeatureLongClickListener listener) {
        featureLongClick.removeListener(listener);
    }

    @Override
    public boolean getIsLongClicked() {
        return featureLongClick.getIsLongClicked();
    }

    @Override
    public void addListener(@NonNull IFeatureMotionListener listener) {
        featureMotion.addListener(listener);
    }

    @Override
    public void removeListener(@NonNull IFeatureMotionListener listener) {
        featureMotion.removeListener(listener);
    }

    @Override
    public boolean getIsMoved() {
        return featureMotion.getIsMoved();
    }

    /**
     * Only the click and motion features are reset; the battery and temperature readings and the
     * temperature offset survive a reset.
     */
    @Override
    public void reset(boolean removeListeners) {
        super.reset(removeListeners);
        featureShortClick.reset();
        featureLongClick.reset();
        featureMotion.reset();
    }

    /**
     * The base class sees every trigger first, and a true return from it ends dispatch. The checks
     * below test distinct Trigger subclasses, so their order does not change the result. A trigger
     * none of them matches, such as TriggerContinuousScan from the parser's interrupt region,
     * returns false unless the base class handled it.
     */
    @Override
    protected boolean update(Trigger<?> trigger) {
        if (super.update(trigger)) {
            return true;
        }
        if (trigger instanceof TriggerBatteryLevelMilliVolts) {
            featureBatteryLevel.setBatteryLevelMilliVolts((TriggerBatteryLevelMilliVolts) trigger);
            return true;
        }
        if (trigger instanceof TriggerBatteryLevelPercent) {
            featureBatteryLevel.setBatteryLevelPercent((TriggerBatteryLevelPercent) trigger);
            return true;
        }
        if (trigger instanceof TriggerTemperatureCelsius) {
            // The reading is stored as raw, and this method does not apply
            // temperatureCelsiusOffset to it.
            featureTemperatureCelsius.setTemperatureCelsiusRaw((TriggerTemperatureCelsius) trigger);
            return true;
        }
        if (trigger instanceof TriggerShortClick) {
            featureShortClick.setIsShortClicked((TriggerShortClick) trigger);
            return true;
        }
        if (trigger instanceof TriggerLongClick) {
            featureLongClick.setIsLongClicked((TriggerLongClick) trigger);
            return true;
        }
        if (trigger instanceof TriggerMotion) {
            featureMotion.setIsMoved((TriggerMotion) trigger);
            return true;
        }
        return false;
    }

    /**
     * Static helper class to represent a Motion Event received from Stone.
     */
    public static class StoneMotion {

        /**
         * Five integers set once in the constructor and exposed only through getters; the
         * constructor does not validate any of them.
         */
        private final int motion;
        private final int motionMinutes;
        private final int motionSmall;
        private final int motionMedium;
        private final int motionLarge;

        public StoneMotion(int motion, int motionMinutes, int motionSmall, int motionMedium,
                           int motionLarge) {
            this.motion = motion;
            this.motionMinutes = motionMinutes;
            this.motionSmall = motionSmall;
            this.motionMedium = motionMedium;
            this.motionLarge = motionLarge;
        }

        /**
         * Starts from Object's class name and hash, then appends the five fields.
         */
        @Override
        public String toString() {
            return super.toString()
                + "{mMotion=" + motion
                + ", mMinutes=" + motionMinutes
                + ", mSmall=" + motionSmall
                + ", mMedium=" + motionMedium
                + ", mLarge=" + motionLarge
                + "}";
        }

        public int getMotion() {
            return motion;
        }

        public int getMotionMinutes() {
            return motionMinutes;
        }

        public int getMotionSmall() {
            return motionSmall;
        }

        public int getMotionMedium() {
            return motionMedium;
        }

        public int getMotionLarge() {
            return motionLarge;
        }
    }

    @NonNull
    @Override
    public Quaternion getOrientation() {
        return null;
    }

}
