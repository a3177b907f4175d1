/*
 * Models a finder-type BLE device that adds short, long and double click tracking on top of the
 * buzzer base class. Triggers reach update(), which gives the superclass the first chance to
 * handle them and then routes each click trigger to its feature object, and that feature notifies
 * its own listeners. A combined listener is registered with the superclass and with all three
 * features. configureButton picks a fixed payload, connects only when the GATT link is down,
 * writes the payload with response to the finder characteristic, and then disconnects.
 */
package com.bralara.bluetooth.devices;

import android.os.Looper;
import android.support.annotation.NonNull;

import com.bralara.bluetooth.gatt.GattHandler;
import com.bralara.common.PbRuntime;
import com.bralara.common.bluetooth.PbGattUuid;
import com.bralara.common.bluetooth.PbGattUuids;
import com.bralara.common.logging.PbLog;

/**
 * Each of the three click interfaces is met by delegating to one feature object, so click state
 * and click listeners live in the features and not in this class.
 */
public class PbBleDeviceFinder extends PbBleDeviceBuzzer2 implements PbBleDeviceFeatures.IFeatureDoubleClick, PbBleDeviceFeatures.IFeatureLongClick,
        PbBleDeviceFeatures.IFeatureShortClick {
    static final String logTag = PbLog.TAG(PbBleDeviceFinder.class);

    /**
     * configureButton writes its characteristic under the service returned here.
     */
    @Override
    protected @NonNull
    PbGattUuid getServiceUuid() {
        return PbGattUuids.BRALARA_FINDER_SERVICE;
    }

    /**
     * In configureButton, Sound and Light expect a Boolean value and the two timeouts expect a
     * Byte. A value of another type fails the cast with ClassCastException, and null fails
     * unboxing with NullPointerException.
     */
    public enum ButtonConfiguration {
        Sound, Light, TimeoutDoublePress, TimeoutHoldPress
    }
    
    // Payloads written to BRALARA_FINDER_CHARACTERISTIC1 of BRALARA_FINDER_SERVICE.
    // For the timeout payloads, byte 1 is replaced with the configured timeout value.
    
    private final byte[] beepAndFlashData = new byte[] { (byte) 0x80, 0x01 };
    private final byte[] soundOnData = new byte[] { 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x04 };
    private final byte[] lightOnData = new byte[] { 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08 };
    private final byte[] soundOffData = new byte[] { 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x04 };
    private final byte[] lightOffData = new byte[] { 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08 };
    /**
     * configureButton writes the timeout into index 1 of this instance array in place, so the
     * array keeps the last timeout written until the next call overwrites it.
     */
    private final byte[] doublePressTimeoutData = new byte[] { 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x10 };
    private final byte[] holdPressTimeoutData = new byte[] { 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x20 };
    
    /**
     * Created in each constructor after super(...) returns, because they are bound to
     * this.mHandler, which is only read once the superclass constructor has run.
     */
    private final PbBleDeviceFeatures.FeatureShortClick shortClickFeature;
    private final PbBleDeviceFeatures.FeatureLongClick longClickFeature;
    private final PbBleDeviceFeatures.FeatureDoubleClick doubleClickFeature;

    PbBleDeviceFinder(final int modelNumber, @NonNull final GattHandler gattHandler, @NonNull final PbBleDeviceCallbacks callbacks, final Looper looper) {
        super(logTag, "#FINDER", modelNumber, gattHandler, callbacks, looper);

        this.shortClickFeature = new PbBleDeviceFeatures.FeatureShortClick(this.mHandler, this, 8800L);
        this.longClickFeature = new PbBleDeviceFeatures.FeatureLongClick(this.mHandler, this, 8800L);
        this.doubleClickFeature = new PbBleDeviceFeatures.FeatureDoubleClick(this.mHandler, this, 8800L);
    }

    /**
     * Builds new feature objects bound to this copy's handler and to this copy, then copies state
     * from other's features, so the copy holds no feature objects of other.
     */
    PbBleDeviceFinder(final PbBleDeviceFinder other) {
        super(other);
        this.shortClickFeature = new PbBleDeviceFeatures.FeatureShortClick(this.mHandler, this, 8800L);
        this.shortClickFeature.copy(other.shortClickFeature);
        this.longClickFeature = new PbBleDeviceFeatures.FeatureLongClick(this.mHandler, this, 8800L);
        this.longClickFeature.copy(other.longClickFeature);
        this.doubleClickFeature = new PbBleDeviceFeatures.FeatureDoubleClick(this.mHandler, this, 8800L);
        this.doubleClickFeature.copy(other.doubleClickFeature);
    }

    /**
     * Only BeepAndFlash yields a payload, and that payload is the shared field array. Off and
     * FlashOnly return null. Any other level throws IllegalArgumentException.
     */
    @Override
    protected byte[] getRequestAlertLevelData(@NonNull final AlertLevel alertLevel) {
        switch (alertLevel) {
            case Off:
                return null;
            case FlashOnly:
                return null;
            case BeepAndFlash:
                return this.beepAndFlashData;
            default:
                throw new IllegalArgumentException("Unexpected alertLevel == "      + alertLevel);
        }
    }

    @Override
    public String toString() {
        return super.toString() +
                "{" +
                ", mFeatureShortClick=" + this.shortClickFeature +
                ", mFeatureLongClick=" + this.longClickFeature +
                ", mFeatureDoubleClick=" + this.doubleClickFeature +
                "}";
    }

    /**
     * Joins the buzzer listener with the three click listeners, so a single object can receive
     * every event this device raises.
     */
    public static interface IPbBleDeviceFinderListener extends IPbBleDeviceBuzzer2Listener,
            PbBleDeviceFeatures.IFeatureShortClickListener, PbBleDeviceFeatures.IFeatureLongClickListener,
            PbBleDeviceFeatures.IFeatureDoubleClickListener {
    }

    /**
     * Registers the one object in four places. The casts choose the overload, so each feature gets
     * the listener. removeListener below undoes the same four steps.
     */
    public void addListener(final IPbBleDeviceFinderListener listener) {
        super.addListener(listener);
        this.addListener((PbBleDeviceFeatures.IFeatureShortClickListener) listener);
        this.addListener((PbBleDeviceFeatures.IFeatureLongClickListener) listener);
        this.addListener((PbBleDeviceFeatures.IFeatureDoubleClickListener) listener);
    }
    public void removeListener(final IPbBleDeviceFinderListener listener) {
        super.removeListener(listener);
        this.removeListener((PbBleDeviceFeatures.IFeatureShortClickListener) listener);
        this.removeListener((PbBleDeviceFeatures.IFeatureLongClickListener) listener);
        this.removeListener((PbBleDeviceFeatures.IFeatureDoubleClickListener) listener);
    }

    /**
     * Each add and remove overload forwards directly to the feature that matches the listener
     * type.
     */
    @Override
    public void addListener(@NonNull final PbBleDeviceFeatures.IFeatureShortClickListener listener) {
        this.shortClickFeature.addListener(listener);
    }
    @Override
    public void removeListener(@NonNull final PbBleDeviceFeatures.IFeatureShortClickListener listener) {
        this.shortClickFeature.removeListener(listener);
    }
    @Override
    public void addListener(@NonNull final PbBleDeviceFeatures.IFeatureLongClickListener listener) {
        this.longClickFeature.addListener(listener);
    }
    @Override
    public void removeListener(@NonNull final PbBleDeviceFeatures.IFeatureLongClickListener listener) {
        this.longClickFeature.removeListener(listener);
    }
    @Override
    public void addListener(@NonNull final PbBleDeviceFeatures.IFeatureDoubleClickListener listener) {
        this.doubleClickFeature.addListener(listener);
    }
    @Override
    public void removeListener(@NonNull final PbBleDeviceFeatures.IFeatureDoubleClickListener listener) {
        this.doubleClickFeature.removeListener(listener);
    }

    /**
     * The superclass resets first, then each click feature. clearAllConnectionData goes only to
     * the superclass, because the features reset the same way either way.
     */
    @Override
    public void reset(final boolean clearAllConnectionData) {
        super.reset(clearAllConnectionData);
        this.shortClickFeature.reset();
        this.longClickFeature.reset();
        this.doubleClickFeature.reset();
    }

    /**
     * Returns true when the trigger was consumed. A trigger the superclass takes never reaches the
     * click checks. Returns false when no click type matches, so the caller can see the trigger
     * went unhandled.
     */
    @Override
    protected boolean update(final PbBleDeviceTriggers.Trigger<?> trigger) {
        final boolean superResult = super.update(trigger);
        if (superResult) return true;
        if (trigger instanceof PbBleDeviceTriggers.TriggerShortClick) {
            this.shortClickFeature.setIsShortClicked((PbBleDeviceTriggers.TriggerShortClick)trigger);
            return true;
        }
        if (trigger instanceof PbBleDeviceTriggers.TriggerLongClick) {
            this.longClickFeature.setIsLongClicked((PbBleDeviceTriggers.TriggerLongClick)trigger);
            return true;
        }
        if (trigger instanceof PbBleDeviceTriggers.TriggerDoubleClick) {
            this.doubleClickFeature.setIsDoubleClicked((PbBleDeviceTriggers.TriggerDoubleClick)trigger);
            return true;
        }
        return false;
    }

    
    /**
     * Reports false and sends nothing to the device, whatever the value of isOn.
     */
    @Override
    public boolean requestFlash(boolean isOn) {
        return false;        
    }

    /**
     * These three getters report the flag that update() last set through the matching feature.
     */
    @Override
    public boolean getIsShortClicked() {
        return this.shortClickFeature.getIsShortClicked();
    }

    @Override
    public boolean getIsLongClicked() {
        return this.longClickFeature.getIsLongClicked();
    }

    @Override
    public boolean getIsDoubleClicked() {
        return this.doubleClickFeature.getIsDoubleClicked();
    }

    /**
     * Returns the result of connect(), which is false when the link was not disconnected. In that
     * case no write happens.
     */
    public boolean configureButton(@NonNull final ButtonConfiguration configuration, final Object configurationValue) {
        boolean result = false;
        final byte[] data;
        try {
            PbLog.i(logTag, this.mMacAddressStringPretty + " " + this.mHashtag + " +configureButton(configuration=" + configuration + ", configurationValue=" + configurationValue + ")");

            // This check runs after the entry log line, which has already printed the
            // configuration value.
            PbRuntime.throwIllegalArgumentExceptionIfNull(configuration, "configuration");

            switch (configuration) {
                case Sound:
                    data = ((Boolean) configurationValue).booleanValue() ?
                            this.soundOnData : this.soundOffData;
                    break;
                case Light:
                    data = ((Boolean) configurationValue).booleanValue() ?
                            this.lightOnData : this.lightOffData;
                    break;
                case TimeoutDoublePress:
                    data = this.doublePressTimeoutData;
                    // The Byte is unboxed into index 1. For example, a value of 5 turns the second
                    // byte of the payload into 0x05.
                    data[1] = (Byte)configurationValue;
                    break;
                case TimeoutHoldPress:
                    data = this.holdPressTimeoutData;
                    data[1] = (Byte)configurationValue;
                    break;
                default:
                    throw new IllegalArgumentException(
                            "Unhandled configuration:" + configuration);
            }

            // Runs once connect() reports the link is up. It captures data, so the payload chosen
            // above is the one written.
            final Runnable connectedRunnable = new Runnable() {
                @Override public final void run() {
                    // A false return means the write could not be started, and the link is then
                    // dropped at once. On success, the nested runnable disconnects after the write
                    // completes.
                    if (!mGattHandler.characteristicWrite(getServiceUuid().getUuid(),
                            PbGattUuids.BRALARA_FINDER_CHARACTERISTIC1.getUuid(),
                            data, GattHandler.CharacteristicWriteType.DefaultWithResponse,
                            new Runnable() {
                                @Override
                                public void run() {
                                    PbLog.v(logTag, mMacAddressStringPretty + " "
                                            + mHashtag + " "
                                            + "configureButton: +runAfterSuccess.run()");
                                    mGattHandler.disconnect();
                                    PbLog.v(logTag, mMacAddressStringPretty + " "
                                            + mHashtag + " "
                                            + "configureButton: -runAfterSuccess.run()");
                                }
                            })) {
                        // Disconnect if we are unable to write the characteristic.
                        mGattHandler.disconnect();
                    }
                }
            };
            // Connecting only from the disconnected state keeps this call from starting a second
            // connection on a link that is already up or still being set up.
            if (this.mGattHandler.isDisconnected()) {
                result = this.mGattHandler.connect(connectedRunnable);
            }
        } finally {
            PbLog.i(logTag, this.mMacAddressStringPretty + " " + this.mHashtag + " -configureButton(configuration=" + configuration + ", configurationValue=" + configurationValue + ")");
        }
        return result;
    }
}
