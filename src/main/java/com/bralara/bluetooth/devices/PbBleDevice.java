package com.bralara.bluetooth.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.bralara.bluetooth.devices.PbBleDeviceFeatures.FeatureSignalLevelRssi;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureDoubleClick;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureLongClick;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureShortClick;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureSignalLevelRssi;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureSignalLevelRssiListener;
import com.bralara.bluetooth.devices.PbBleDeviceTriggers.Trigger;
import com.bralara.bluetooth.devices.PbBleDeviceTriggers.TriggerSignalLevelRssi;
import com.bralara.bluetooth.gatt.GattHandler;
import com.bralara.bluetooth.gatt.GattHandler.GattHandlerListener;
import com.bralara.bluetooth.gatt.GattHandler.GattHandlerListener.GattOperation;
import com.bralara.common.PbListenerManager;
import com.bralara.common.PbRuntime;
import com.bralara.common.bluetooth.PbBluetoothUtils;
import com.bralara.common.bluetooth.PbGattUuids;
import com.bralara.common.logging.PbLog;
import com.bralara.common.os.PbHandler;
import com.bralara.common.util.PbStringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Abstract base class for a PbBluetooth device.
 * <p>
 * It provides simplified connection lifecycle management, device-specific functionality and
 * the ability to parse updated stats.
 */
public abstract class PbBleDevice implements IFeatureSignalLevelRssi, Comparable<PbBleDevice> {
    protected static final boolean VERBOSE_LOG = false;

    /**
     * 2 * 60 * 1000 = 120000 ms, which is how long the connection is kept after the last active
     * listener is removed.
     */
    private static final int DEFAULT_DISCONNECT_DELAY_MILLIS = 2 * 60 * 1000;
    /**
     * 15 * 1000 = 15000 ms. This also caps the reconnect back-off that is computed after a
     * disconnection.
     */
    protected static final int DEFAULT_GATT_OPERATION_TIMEOUT_MILLIS = 15 * 1000;
    protected static final int DEFAULT_GATT_OPERATION_RETRY_COUNT = 0;

    /**
     * (5 * 60 * 1000) + (30 * 1000) = 300000 + 30000 = 330000 ms.
     */
    public static final int DEVICE_SCAN_TIMEOUT_MILLIS_DEFAULT = (5 * 60 * 1000) + (30 * 1000);
    /**
     * This is a mutable static. Every device whose getScanTimeoutMillis() is not overridden reads
     * the same value, so changing it affects all of them at once.
     */
    public static int DEVICE_SCAN_TIMEOUT_MILLIS = DEVICE_SCAN_TIMEOUT_MILLIS_DEFAULT;

    private PbBleDeviceConnectionState mConnectionState = PbBleDeviceConnectionState.Disconnected;
    private int mDisconnectionStatus = 0;
    private String mManufacturerName;
    private String mSerialNumber;
    private String mHardwareRevision;
    private String mFirmwareRevision;
    private String mSoftwareRevision;
    /**
     * Adapts GattHandler callbacks to this device's protected hooks. It is registered only when
     * entering Connecting and removed on entering Disconnected, so callbacks reach this device
     * only during that window. Every callback returns false.
     */
    private final GattHandlerListener mGattHandlerListener = new GattHandlerListener() {


        @Override
        public final boolean onDeviceOperationTimeout(GattHandler gattHandler, GattOperation operation, long expectedTimeoutMillis,
                                                      long actualTimeoutMillis) {
            return PbBleDevice.this.onOperationTimeout(gattHandler, operation, expectedTimeoutMillis, actualTimeoutMillis);
        }


        @Override
        public final boolean onDeviceConnecting(GattHandler gattHandler) {
            PbBleDevice.this.onConnecting(gattHandler);
            return false;
        }


        @Override
        public final boolean onDeviceConnected(GattHandler gattHandler, long elapsedMillis) {
            PbBleDevice.this.onConnected(gattHandler, elapsedMillis);
            return false;
        }


        @Override
        public final boolean onDeviceDisconnected(GattHandler gattHandler, int status, GattHandler.GattHandlerListener.DisconnectReason disconnectReason,
                                                  long elapsedMillis) {
            PbBleDevice.this.onDisconnected(gattHandler, status, elapsedMillis);
            return false;
        }


        @Override
        public final boolean onDeviceServicesDiscovered(GattHandler gattHandler, List<BluetoothGattService> services, boolean success, long elapsedMillis) {
            PbBleDevice.this.onServicesDiscovered(gattHandler, services, success, elapsedMillis);
            return false;
        }


        @Override
        public final boolean onDeviceCharacteristicRead(GattHandler gattHandler, BluetoothGattCharacteristic characteristic, boolean success,
                                                        long elapsedMillis) {
            // A failed read is dropped, and the matching Device Information field keeps its
            // previous value, which is null until a successful read.
            if (!success) {
                PbLog.w(TAG, mMacAddressStringPretty + " onCharacteristicRead: success == false; ignoring");
            } else {
                PbBleDevice.this.onCharacteristicValue(characteristic);
            }
            return false;
        }


        @Override
        public final boolean onDeviceCharacteristicWrite(GattHandler gattHandler, BluetoothGattCharacteristic characteristic, boolean success,
                                                         long elapsedMillis) {
            if (!success) {
                PbLog.w(TAG, mMacAddressStringPretty + " onDeviceCharacteristicWrite: success == false");
            }
            return false;
        }


        @Override
        public final boolean onDeviceCharacteristicSetNotification(GattHandler gattHandler, BluetoothGattCharacteristic characteristic,
                                                                   boolean success, long elapsedMillis) {
            if (!success) {
                PbLog.w(TAG, mMacAddressStringPretty + " onDeviceCharacteristicSetNotification: success == false");
            }
            return false;
        }


        @Override
        public final boolean onDeviceCharacteristicChanged(GattHandler gattHandler, BluetoothGattCharacteristic characteristic) {
            // Notifications go through the same path as successful reads, so both update the same
            // fields.
            PbBleDevice.this.onCharacteristicValue(characteristic);
            return false;
        }


        @Override
        public final boolean onDeviceReadRemoteRssi(GattHandler gattHandler, int rssi, boolean success, long elapsedMillis) {
            // A failed RSSI read keeps no value, but the next read is still scheduled, so polling
            // goes on while the device stays connected.
            if (!success) {
                PbLog.w(TAG, mMacAddressStringPretty + " onReadRemoteRssi: success == false; ignoring");
            } else {
                PbLog.d(TAG, mMacAddressStringPretty + " onReadRemoteRssi(operation, rssi=" + rssi + ")");

                final String s = "rssi" + "=" + rssi;
                PbLog.i(TAG, mMacAddressStringPretty + " onReadRemoteRssi: " + s);

                // Stored the remote RSSI value.
                mFeatureSignalLevelRssi.setSignalLevelRssi(rssi);
            }

            // Tell android to read the signal level again in X millis
            readRssiTimerStart(2500);
            return false;
        }
    };

    public static enum BroadcastLevel {
        Low(171),
        Medium(172),
        High(173);

        private final int value;


        private BroadcastLevel(int value) {
            this.value = value;
        }


        public final int getValue() {
            return this.value;
        }
    }

    public static interface PbBleDeviceCallbacks {
        abstract Context getApplicationContext();

        abstract boolean isDebugSpeakEnabled();
    }

    /**
     * A combination of all device listener interfaces.
     */
    public static interface IPbBleDeviceListener extends IFeatureSignalLevelRssiListener {
        // No features defined here.
    }

    /**
     * A device's BLE connection state.
     */
    public static enum PbBleDeviceConnectionState {
        Disconnected,
        Disconnecting,
        Connecting,
        Connected,
        ServicesDiscovered
    }

    public static interface PbBleDeviceConnectionCallbacks {
        /**
         * Called when a device's connection state has changed.
         *
         * @param device   The device.
         * @param newState The new connection state.
         */
        public abstract void onDeviceConnectionStateChanged(PbBleDevice device, PbBleDeviceConnectionState newState);
    }

    protected final String TAG;
    protected final GattHandler mGattHandler;
    protected final PbBleDeviceCallbacks mCallbacks;

    protected final Looper mLooper;
    protected final PbHandler mHandler;
    protected final long mMacAddressLong;
    protected final String mMacAddressString;
    protected final String mMacAddressStringPretty;

    // Used to synchronize trigger updates.
    private final Object updateLock = new Object();

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Used to "speak" time connected.

    private long mTimeConnectedMillis = -1;
    private long mTimeLastDisconnectedMillis = -1;
    private final Runnable mRunnableSpeakConnectedDuration = new Runnable() {
        @Override
        public void run() {
            PbLog.d(TAG, mMacAddressStringPretty + " mRunnableSpeakConnectedDuration.run: timer elapsed");

            // -1 means no established connection. The runnable re-posts itself every 60 s only
            // while this is set, so it stops on its own once the value is cleared.
            if (mTimeConnectedMillis != -1) {
                long delta = System.currentTimeMillis() - mTimeConnectedMillis;

                if (mCallbacks.isDebugSpeakEnabled())
                    PbLog.s(null, mMacAddressStringPretty + " Connected for " + PbStringUtils.getTimeDurationString(getApplicationContext(), delta, TimeUnit.MILLISECONDS));

                // Only one copy stays queued, because every state that restarts this timer removes
                // the pending one first.
                mHandler.postDelayed(mRunnableSpeakConnectedDuration, 60 * 1000); // Speak again in 1 minute.
            } else {
                if (mCallbacks.isDebugSpeakEnabled())
                    PbLog.s(null, "m Time Connected Millis == -1");
            }
        }
    };

    @Override
    @NonNull
    public PbBleDevice getDevice() {
        return this;
    }

    /**
     * Is this device able to communicate with Android
     *
     * @return
     */
    public abstract boolean isConnectable();

    public abstract boolean showConnectionState();

    /**
     * The running time in milliseconds before an active scan should timeout
     * <p>
     * This can be overridden for device-specific implementations
     * 
     * @return
     */
    public int getScanTimeoutMillis() {
        return DEVICE_SCAN_TIMEOUT_MILLIS;
    }

    /**
     * @return
     * @see GattHandler#getDefaultConnectTimeoutMillis()
     */
    public int getConnectTimeoutMillis() {
        return GattHandler.getDefaultConnectTimeoutMillis();
    }

    /**
     * @param isForegrounded
     * @return true if this call has an affect on the device's connection state
     */
    public boolean setIsForegrounded(final boolean isForegrounded) {
        return false;
    }

    private final PbListenerManager<PbBleDeviceConnectionCallbacks> mConnectionCallbacksActive;
    private final PbListenerManager<PbBleDeviceConnectionCallbacks> mConnectionCallbacksPassive;
    private final Object mConnectionLock = new Object();
    private final FeatureSignalLevelRssi mFeatureSignalLevelRssi;

    @Override
    public String toString() {
        return toString(false);
    }

    public String toString(boolean shortString) {
        StringBuilder sb = new StringBuilder();
        sb.append(PbBleDevice.this.getClass().getSimpleName()).append('@').append(Integer.toHexString(hashCode()));
        sb.append('{');
        sb.append("mMacAddressStringPretty=").append(mMacAddressStringPretty);
        sb.append(", mMacAddressLong=").append(mMacAddressLong);
        sb.append(", mModelNumber=").append(PbBleDeviceModelNumbers.toString(mModelNumber));
        if (!shortString) {
            sb.append(", mFeatureSignalLevelRssi=").append(mFeatureSignalLevelRssi);
            sb.append(", mState=").append(mConnectionState);
        }
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object object) {
        // Equality uses only the MAC address, so two instances for the same address, for example
        // one made by the copy constructor, are equal.
        return (object instanceof PbBleDevice) && equals((PbBleDevice) object);
    }

    public boolean equals(PbBleDevice device) {
        return (device != null) && (mMacAddressLong == device.mMacAddressLong);
    }

    @Override
    public int hashCode() {
        // Hashes the MAC address alone, as equals compares it alone.
        return (int) (mMacAddressLong ^ (mMacAddressLong >>> 32));
    }

    @Override
    public int compareTo(@NonNull PbBleDevice other) {
        // Explicit comparisons are used instead of subtracting and casting, which could overflow
        // the long-to-int result. The ordering matches equals().
        if (mMacAddressLong < other.mMacAddressLong)
            return -1;
        if (mMacAddressLong == other.mMacAddressLong)
            return 0;
        return 1;
    }

    /**
     * Package-private. The tag, gattHandler and callbacks must be non-null, and modelNumber must
     * be known, otherwise IllegalArgumentException is thrown. A null looper falls back to the main
     * looper, and every timer and runnable of this device runs on that looper.
     */
    PbBleDevice(String TAG, int modelNumber, @NonNull GattHandler gattHandler, @NonNull PbBleDeviceCallbacks callbacks, Looper looper) {
        PbRuntime.throwIllegalArgumentExceptionIfNull(TAG, "tag");
        if (!PbBleDeviceModelNumbers.isKnown(modelNumber))
            throw new IllegalArgumentException("deviceModelNumber must be one of PbBleDeviceModels.*");
        PbRuntime.throwIllegalArgumentExceptionIfNull(gattHandler, "gattHandler");
        PbRuntime.throwIllegalArgumentExceptionIfNull(callbacks, "callbacks");

        if (looper == null)
            looper = Looper.getMainLooper();

        this.TAG = TAG;
        this.mModelNumber = modelNumber;
        this.mGattHandler = gattHandler;
        this.mCallbacks = callbacks;
        this.mLooper = looper;
        this.mHandler = new PbHandler(this.mLooper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return PbBleDevice.this.handleMessage(msg);
            }
        });

        // The MAC address is taken once from the handler and is then fixed for the life of this
        // object. equals, compareTo and the listener-manager names depend on it.
        this.mMacAddressLong = gattHandler.getDeviceAddressLong();
        this.mMacAddressString = PbBluetoothUtils.macAddressLongToString(mMacAddressLong);
        this.mMacAddressStringPretty = PbBluetoothUtils.macAddressLongToPrettyString(mMacAddressLong);

        this.mConnectionCallbacksActive = new PbListenerManager<PbBleDeviceConnectionCallbacks>(mMacAddressString + ".mConnectionCallbacksActive");
        this.mConnectionCallbacksPassive = new PbListenerManager<PbBleDeviceConnectionCallbacks>(mMacAddressString + ".mConnectionCallbacksPassive");

        this.mFeatureSignalLevelRssi = new FeatureSignalLevelRssi(this);
    }

    /**
     * Shares the handler, callbacks and looper with src and copies its RSSI feature state. The
     * connection state, timers, disconnection status and Device Information strings are not
     * copied, so the copy starts Disconnected with null fields.
     */
    PbBleDevice(PbBleDevice src) {
        this(src.TAG, src.getModelNumber(), src.mGattHandler, src.mCallbacks, src.mLooper);
        this.mFeatureSignalLevelRssi.copy(src.mFeatureSignalLevelRssi);
    }

    public Context getApplicationContext() {
        return this.mCallbacks.getApplicationContext();
    }

    public long getMacAddressLong() {
        return mMacAddressLong;
    }

    public String getMacAddressString() {
        return mMacAddressString;
    }

    public String getMacAddressStringPretty() {
        return mMacAddressStringPretty;
    }

    /**
     * Return the pretty address string for the specified device or "null" if the device is null.
     * 
     * @param device
     * @param isQuoted
     * @return
     */
    public static String getMacAddressPretty(PbBleDevice device, boolean isQuoted) {
        if (device == null) {
            return "null";
        } else {
            return isQuoted ? PbStringUtils.quote(device.mMacAddressStringPretty) : device.mMacAddressStringPretty;
        }
    }

    /**
     * Returns the Manufacturer Name as listed in the Bluetooth Device
     * Information Service.
     * <p>
     * Returns null if it cannot be performed.
     * 
     * @return
     * @see PbGattUuids#MANUFACTURER_NAME
     */
    public String getManufacturerName() {
        return mManufacturerName;
    }

    /**
     * Returns the Serial Number as listed in the Bluetooth Device Information
     * Service.
     * <p>
     * Returns null if it cannot be performed.
     * 
     * @return
     * @see PbGattUuids#SERIAL_NUMBER
     */
    public String getSerialNumber() {
        return mSerialNumber;
    }

    /**
     * Returns the Hardware Revision as listed in the Bluetooth Device
     * Information Service.
     * <p>
     * Returns null if it cannot be performed.
     * 
     * @return
     * @see PbGattUuids#HARDWARE_REVISION
     */
    public String getHardwareRevision() {
        return mHardwareRevision;
    }

    /**
     * Returns the Firmware Revision as listed in the Bluetooth Device
     * Information Service.
     * <p>
     * Returns null if it cannot be performed.
     * 
     * @return
     * @see PbGattUuids#FIRMWARE_REVISION
     */
    public String getFirmwareRevision() {
        return mFirmwareRevision;
    }

    /**
     * Returns the Software Revision as listed in the Bluetooth Device
     * Information Service.
     * <p>
     * Returns null if it cannot be performed.
     * 
     * @return
     * @see PbGattUuids#SOFTWARE_REVISION
     */
    public String getSoftwareRevision() {
        return mSoftwareRevision;
    }

    //////////////////////////////
    // BEGIN: IPbBleDevice feature listeners

    public void addListener(IPbBleDeviceListener listener) {
        addListener((IFeatureSignalLevelRssiListener) listener);
    }

    public void removeListener(IPbBleDeviceListener listener) {
        removeListener((IFeatureSignalLevelRssiListener) listener);
    }

    @Override
    public void addListener(@NonNull IFeatureSignalLevelRssiListener listener) {
        mFeatureSignalLevelRssi.addListener(listener);
    }

    @Override
    public void removeListener(@NonNull IFeatureSignalLevelRssiListener listener) {
        mFeatureSignalLevelRssi.removeListener(listener);
    }

    // END: IPbBleDevice feature listeners
    //////////////////////////////
    // BEGIN: Connection interface.

    public boolean hasActiveConnectionListeners() {
        // Read under mConnectionLock, the same lock that attach, detach and traversal use.
        synchronized (mConnectionLock) {
            return (mConnectionCallbacksActive.size() > 0);
        }
    }

    /**
     * Add an active listener to this device.
     * <p>
     * Active listeners want this GATT connection to be established and maintained until such time
     * they are removed.
     * <p>
     * Active listeners are maintained based on identity.
     * 
     * @param listener
     * @return true if the listener is the first one added.
     */
    public boolean addActiveListener(@NonNull PbBleDeviceConnectionCallbacks listener) {
        // Devices that are not connectable never get active listeners and never trigger a
        // connection from here.
        if (!isConnectable()) {
            return false;
        }

        boolean isFirst = false;
        synchronized (mConnectionLock) {
            // The first-listener check happens only when attach reports a change, so attaching the
            // same listener again does not start another connection.
            if (mConnectionCallbacksActive.attach(listener)) {
                if (mConnectionCallbacksActive.size() == 1)
                    isFirst = true;

                // A listener is either active or passive, not both.
                removePassiveListener(listener);

                if (isFirst) {
                    PbLog.i(TAG, mMacAddressStringPretty + " addActiveListener: first listener added; connecting in 0ms");
                    // Even with a 0 ms delay the connect is posted to mHandler, so it runs later
                    // on the looper thread, not on the caller's thread.
                    delayedConnectStart(0);
                }
            }
        }

        return isFirst;
    }

    /**
     * Add a passive listener to this device.
     * <p>
     * This does NOT affect the GATT connection lifecycle.
     * <p>
     * Passive listeners are maintained based on identity.
     * 
     * @param listener
     */
    public void addPassiveListener(@NonNull PbBleDeviceConnectionCallbacks listener) {
        synchronized (mConnectionLock) {
            mConnectionCallbacksPassive.attach(listener);
            // A listener is either active or passive, not both.
            removeActiveListener(listener);
        }
    }

    /**
     * Remove an active listener from this device.
     * <p>
     * Based on identity.
     * 
     * @param listener
     * @return true if the listener was the last one removed.
     */
    public boolean removeActiveListener(@NonNull PbBleDeviceConnectionCallbacks listener) {
        if (!isConnectable()) {
            return false;
        }

        boolean isLast = false;
        synchronized (mConnectionLock) {
            // Removing a listener that is not attached changes nothing and does not schedule a
            // disconnect.
            if (mConnectionCallbacksActive.detach(listener)) {
                if (mConnectionCallbacksActive.size() == 0) {
                    isLast = true;
                }
            }

            if (isLast) {
                PbLog.i(TAG, mMacAddressStringPretty + " removeActiveListener: last listener removed; disconnecting in " + DEFAULT_DISCONNECT_DELAY_MILLIS + "ms");
                // This is a grace period. Adding an active listener within the 120000 ms calls
                // delayedConnectStart, which cancels this pending disconnect.
                delayedDisconnectStart(DEFAULT_DISCONNECT_DELAY_MILLIS);
            }
        }
        return isLast;
    }

    /**
     * Remove a passive listener from this device.
     * <p>
     * This does NOT affect the GATT connection state.
     * <p>
     * Based on identity.
     * 
     * @param listener
     */
    public void removePassiveListener(@NonNull PbBleDeviceConnectionCallbacks listener) {
        synchronized (mConnectionLock) {
            mConnectionCallbacksPassive.detach(listener);
        }
    }

    // END: Connection interface.
    //////////////////////////////
    // BEGIN: Event interface.

    public boolean update(@NonNull Set<Trigger<?>> triggers, boolean onlyIfChanged) {
        // The caller's set is changed in place: triggers that should not fire are removed through
        // the iterator, so the set must support removal. The return value is true if any trigger
        // left in the set is immediate. An empty set returns false.
        synchronized (updateLock) {
            boolean immediate = false;
            boolean fire;
            for (Iterator<Trigger<?>> iterator = triggers.iterator(); iterator.hasNext();) {
                final Trigger<?> trigger = iterator.next();
                update(trigger);

                if (trigger.getIsChanged()) {
                    fire = true;
                } else {
                    // An unchanged trigger is kept when onlyIfChanged is false. An unchanged RSSI
                    // trigger is kept either way.
                    fire = !onlyIfChanged || (trigger instanceof TriggerSignalLevelRssi);
                }

                if (!fire) {
                    iterator.remove();
                } else {
                    if (trigger.isImmediate())
                        immediate = true;
                }
            }

            return immediate;
        }
    }

    /**
     * Returns whether this class consumed the trigger. Only TriggerSignalLevelRssi is handled
     * here, and any other trigger type returns false.
     */
    protected boolean update(Trigger<?> trigger) {
        if (trigger instanceof TriggerSignalLevelRssi) {
            mFeatureSignalLevelRssi.setSignalLevelRssi((TriggerSignalLevelRssi)trigger);
            return true;
        } else {
            return false;
        }
    }

    /**
     * In this class only a forced reset clears anything, so the reset(false) calls in the state
     * hooks change no state here.
     */
    public void reset(boolean bForce) {
        if (bForce) {
            mFeatureSignalLevelRssi.reset();
        }
    }

    // END: Event interface.
    //////////////////////////////
    // BEGIN: Features interface.

    /**
     * Is this device being reported as nearby based on RSSI samples.
     * 
     * @return
     */
    public boolean isNearby() {
        return isNearby(getSignalLevelRssiSmoothed());
    }

    /**
     * This will explicitly return true if any of the following return true:
     * <ol>
     * <li>{@link #isShortClicked()}</li>
     * <li>{@link #isLongClicked()}</li>
     * <li>{@link #isDoubleClicked()}</li>
     * </ol>
     * 
     * @return
     */
    public boolean isClicked() {
        return isShortClicked() || isLongClicked() || isDoubleClicked();
    }

    /**
     * Is this device a {@link IFeatureShortClick} device and does it report its short-click state
     * being high.
     * 
     * @return
     * @see IFeatureShortClick#getIsShortClicked()
     */
    public boolean isShortClicked() {
        return (this instanceof IFeatureShortClick) ? ((IFeatureShortClick) this).getIsShortClicked() : false;
    }

    /**
     * Is this device a {@link IFeatureLongClick} device and does it report its long-click state
     * being high.
     * 
     * @return
     * @see IFeatureLongClick#getIsLongClicked()
     */
    public boolean isLongClicked() {
        return (this instanceof IFeatureLongClick) ? ((IFeatureLongClick) this).getIsLongClicked() : false;
    }

    /**
     * Is this device a {@link IFeatureDoubleClick} device and does it report its double-click state
     * being high.
     * 
     * @return
     * @see IFeatureDoubleClick#getIsDoubleClicked()
     */
    public boolean isDoubleClicked() {
        return (this instanceof IFeatureDoubleClick) ? ((IFeatureDoubleClick) this).getIsDoubleClicked() : false;
    }

    @Override
    public int getSignalLevelRssiRealtime() {
        return mFeatureSignalLevelRssi.getSignalLevelRssiRealtime();
    }

    @Override
    public int getSignalLevelRssiSmoothed() {
        return mFeatureSignalLevelRssi.getSignalLevelRssiSmoothed();
    }
  
    private void stopConnectedDurationTimer() {
        mHandler.removeCallbacks(mRunnableSpeakConnectedDuration);
    }
  

    // END: Features interface.
    //////////////////////////////
    // BEGIN: Connection state.

    //////////////////////////////////
    // Particular device model numbers.

    private final int mModelNumber;

    public int getModelNumber() {
        return mModelNumber;
    }

    public PbBleDeviceConnectionState getConnectionState() {
        return mConnectionState;
    }

    public int getDisconnectionStatus() {
        return mDisconnectionStatus;
    }

    /**
     * A transition to the current state is ignored, and so is a transition vetoed by
     * onBeforeDeviceConnectionStateChanged. In both cases no listener is notified and false is
     * returned. The order is: before-hook, then assign, then notify active and passive listeners,
     * then after-hook.
     */
    private boolean setConnectionState(final PbBleDeviceConnectionState newState) {
        PbLog.v(TAG, mMacAddressStringPretty + " setConnectionState(newState=" + newState + ")");

        final PbBleDeviceConnectionState oldState = mConnectionState;

        if (oldState == newState) {
            PbLog.v(TAG, mMacAddressStringPretty + " setConnectionState: oldState == newState && !force); ignoring");
            return false;
        }

        boolean updateState = onBeforeDeviceConnectionStateChanged(newState);

        if (!updateState) {
            PbLog.v(TAG, mMacAddressStringPretty + " setConnectionState: newState aborted by onBeforeDeviceConnectionStateChanged; ignoring");
            return false;
        }

        PbLog.v(TAG, mMacAddressStringPretty + " setConnectionState: " + oldState + " -> " + newState);

        // Assigned before listeners are notified, so getConnectionState() already returns newState
        // inside their callbacks.
        mConnectionState = newState;

        synchronized (mConnectionLock) {
            for (PbBleDeviceConnectionCallbacks c : mConnectionCallbacksActive.beginTraversing()) {
                c.onDeviceConnectionStateChanged(this, newState);
            }
            mConnectionCallbacksActive.endTraversing();

            for (PbBleDeviceConnectionCallbacks c : mConnectionCallbacksPassive.beginTraversing()) {
                c.onDeviceConnectionStateChanged(this, newState);
            }
            mConnectionCallbacksPassive.endTraversing();
        }

        // The after-hook's result becomes this method's result. For Connecting it is whether
        // mGattHandler.connect() succeeded.
        return onAfterDeviceConnectionStateChanged(newState);
    }

    /**
     * Called each time before the device's connection state is changed.
     * 
     * @param newState
     *            The new state.
     * @return True if the new state change is allowed to proceed, false if not.
     */
    protected boolean onBeforeDeviceConnectionStateChanged(final PbBleDeviceConnectionState newState) {
        // This hook cancels timers and registers or unregisters the GATT listener before the state
        // becomes visible. Returning false leaves mConnectionState unchanged.
        switch (newState) {
            case Disconnecting:
                // Cancel timer that speaks the connected time.
                stopConnectedDurationTimer();

                // Ensure this delayed disconnect is not active
                delayedDisconnectStop();

                // Stop reading RSSI values
                stopReadRssiTimer();

                // Always clear out data when the device is disconnecting.
                reset(false);
                break;

            case Disconnected:
                // Record the disconnection time if the device was connected.
                if (mTimeConnectedMillis != -1) {
                    // The disconnection time is only recorded if a connection had been
                    // established, that is when mTimeConnectedMillis is not -1.
                    mTimeLastDisconnectedMillis = System.currentTimeMillis();
                }
                // Cancel timer that speaks the connected time.
                stopConnectedDurationTimer();

                // Ensure this delayed disconnect is not active
                delayedDisconnectStop();

                // Stop reading RSSI values
                stopReadRssiTimer();

                // Remove listeners from the GattManager since the connection is gone.
                mGattHandler.removeListener(mGattHandlerListener);

                // Always set this value.
                mTimeConnectedMillis = -1;

                // Clear out data when the device is disconnected.
                reset(false);
                break;

            case Connecting:
                // Cancel timer that speaks the connected time.
                stopConnectedDurationTimer();

                // Ensure this delayed disconnect is not active
                delayedDisconnectStop();

                System.currentTimeMillis();
                mTimeConnectedMillis = -1;

                // Clear out data to be refreshed during connection
                reset(false);

                final String tag = "onBeforeDeviceConnectionStateChanged";
                // When the adapter is off this vetoes the transition, so connect() returns false
                // and the state stays as it was. The GATT listener is not added in that case.
                if (!mGattHandler.isBluetoothAdapterEnabled(tag)) {
                    return false;
                }

                // Add the lifecycle listener.
                mGattHandler.addListener(mGattHandlerListener);

                break;

            case Connected:
                // The connection is established; so reset this indicator
                mDisconnectionStatus = 0;

                // Set this value.
                mTimeLastDisconnectedMillis = mTimeConnectedMillis = System.currentTimeMillis();

                // Cancel timer that speaks the connected time.
                stopConnectedDurationTimer();

                // Speak the connection duration once per minute.
                mHandler.postDelayed(mRunnableSpeakConnectedDuration, 60 * 1000); // Speak again in 1 minute.
                break;

            case ServicesDiscovered:
                // Once the services are discovered; reset this
                mDelayedConnectionStartMillis = 0;

                // A delay of 0 posts the first RSSI read immediately. Later reads are chained from
                // each successful result.
                readRssiTimerStart(0);
                break;
        }

        return true;
    }

    /**
     * Called each time after the device's connection state is changed.
     * 
     * @param newState
     *            The new state.
     * @return True if the new state change is allowed to proceed, false if not.
     */
    protected boolean onAfterDeviceConnectionStateChanged(final PbBleDeviceConnectionState newState) {
        boolean updateState = true;

        switch (newState) {
            case Disconnecting:
                PbLog.d(TAG, mMacAddressStringPretty + " onAfterDeviceConnectionStateChanged: mGattManager.disconnect()");
                // Disconnecting only asks the handler to disconnect. Disconnected is reached later
                // through onDisconnected.
                mGattHandler.disconnect();
                break;

            case Disconnected:
                synchronized (mConnectionLock) {

                    int numActiveListeners = mConnectionCallbacksActive.size();

                    // Active listeners mean a reconnect is wanted. Passive listeners never cause
                    // one.
                    if (numActiveListeners > 0) {
                        // Delay posting of conect Runnable for next iteration...
                        long delayMillis = mDelayedConnectionStartMillis + 500; // Back off for x ms
                        delayMillis = Math.min(delayMillis, DEFAULT_GATT_OPERATION_TIMEOUT_MILLIS);

                        PbLog.d(TAG, mMacAddressStringPretty + " onAfterDeviceConnectionStateChanged: numActiveListeners("
                                + numActiveListeners + ") > 0; reconnecting in " + delayMillis + "ms");
                        delayedConnectStart(delayMillis); // Do next connection attempt in some millis..

                    } else {
                        PbLog.w(TAG, mMacAddressStringPretty + " onAfterDeviceConnectionStateChanged: numActiveListeners == 0; not reconnecting");
                    }
                }
                break;

            case Connecting:
                updateState = mGattHandler.connect();

                // If the GattManager failed to connect, cause it to then disconnect.
                if (!updateState) {
                    // Runs while the state is already Connecting, so it moves to Disconnecting, or
                    // straight to Disconnected if the last disconnection status was nonzero.
                    disconnect();
                }
                break;
        }

        return updateState;

    }
    public long getTimeLastDisconnectedMillis() {
        return mTimeLastDisconnectedMillis;
    }

    /**
     * Is this device in the connecting or connected states?
     * 
     * @return
     */
    public boolean getIsConnectingOrConnected() {
        switch (mConnectionState) {
            case Disconnected:
            case Disconnecting:
                return false;

            case Connected:
            case ServicesDiscovered:
                return true;

            case Connecting:
                // While Connecting after a nonzero disconnection status, this reports false.
                // delayedConnectStart can then schedule another attempt, and disconnect() goes
                // straight to Disconnected.
                return (mDisconnectionStatus == 0); // If the device failed once, don't try to connect again.
        }

        return false;
    }

    /**
     * Have the services been discovered.
     * 
     * @return
     */
    public boolean getAreServicesDiscovered() {
        return (mConnectionState == PbBleDeviceConnectionState.ServicesDiscovered);
    }

    ////////////////////////////////
    // Delayed, disconnected Logic.

    private final Runnable mRunnableDelayedDisconnect = new Runnable() {
        @Override
        public void run() {
            PbLog.v(TAG, "+mRunnableDelayedDisconnect.run()");
            disconnect();
            PbLog.v(TAG, "-mRunnableDelayedDisconnect.run()");
        }
    };

    protected void delayedConnectStop() {
        PbLog.v(TAG, mMacAddressStringPretty + " +delayedConnectStop()");
        mHandler.removeCallbacks(mRunnableDelayedConnect);
        PbLog.v(TAG, mMacAddressStringPretty + " -delayedConnectStop()");
    }

    private final Runnable mRunnableDelayedConnect = new Runnable() {
        @Override
        public void run() {
            PbLog.v(TAG, "+mRunnableDelayedConnect.run()");
            connect();
            PbLog.v(TAG, "-mRunnableDelayedConnect.run()");
        }
    };

    private long mDelayedConnectionStartMillis = 0;

    /**
     * Any pending connect or disconnect is cancelled first, so at most one of them is queued.
     * Nothing is scheduled when the device is not connectable or is already connecting or
     * connected. mDelayedConnectionStartMillis only changes when something is actually scheduled.
     */
    protected void delayedConnectStart(long delayMillis) {
        PbLog.v(TAG, mMacAddressStringPretty + " +delayedConnectStart(delayMillis=" + delayMillis + ")");

        delayedDisconnectStop();
        delayedConnectStop();

        // Only schedule when connectable and not already connecting or connected.
        if (isConnectable() && !getIsConnectingOrConnected()) {
            mDelayedConnectionStartMillis = delayMillis;
            mHandler.postDelayed(mRunnableDelayedConnect, delayMillis);
        }
        PbLog.v(TAG, mMacAddressStringPretty + " -delayedConnectStart(delayMillis=" + delayMillis + ")");
    }


    public boolean connect() {
        return connect(null);
    }

    private Runnable mConnectCallback = null;

    /**
     * runOnConnectionEstablished runs once, after services are discovered, in place of the
     * per-service discovery callbacks. A non-null runnable allows a connection attempt even when
     * isConnectable() is false.
     */
    public boolean connect(Runnable runOnConnectionEstablished) {
        PbLog.v(TAG, mMacAddressStringPretty + " +connect(" + runOnConnectionEstablished + ")");

        try {
            // Ensure this delayed disconnect is not active and that no delayed connection is pending
            delayedDisconnectStop();
            delayedConnectStop();

            if (!isConnectable() && runOnConnectionEstablished == null) {
                PbLog.w(TAG, mMacAddressStringPretty + " connect: isConnectable() == false; ignoring");
                return false;
            }

            // Returns early without storing runOnConnectionEstablished, so a runnable passed while
            // already connecting or connected is never run.
            if (getIsConnectingOrConnected()) {
                return true; // No need to attempt this.
            }

            // If we are given a non-null Runnable, save it for if/when the connection is completed.
            mConnectCallback = runOnConnectionEstablished;

            if (mCallbacks.isDebugSpeakEnabled())
                PbLog.s(null, "connect");

            // The result is false if the state is already Connecting, if the adapter is off, or if
            // mGattHandler.connect() fails.
            return setConnectionState(PbBleDeviceConnectionState.Connecting);

        } finally {
            PbLog.v(TAG, mMacAddressStringPretty + " -connect(" + runOnConnectionEstablished + ")");
        }
    }

    protected void delayedDisconnectStop() {
        PbLog.v(TAG, mMacAddressStringPretty + " +delayedDisconnectStop()");
        mHandler.removeCallbacks(mRunnableDelayedDisconnect);
        PbLog.v(TAG, mMacAddressStringPretty + " -delayedDisconnectStop()");
    }

    /**
     * This also cancels a pending delayed connect, so the two timers never both stay queued.
     */
    protected void delayedDisconnectStart(long delayMillis) {
        PbLog.v(TAG, mMacAddressStringPretty + " +delayedDisconnectStart(delayMillis=" + delayMillis + ")");
        delayedDisconnectStop();
        delayedConnectStop();

        mHandler.postDelayed(mRunnableDelayedDisconnect, delayMillis);

        PbLog.v(TAG, mMacAddressStringPretty + " -delayedDisconnectStart(delayMillis=" + delayMillis + ")");
    }

    /**
     * Cancels both delayed runnables first, so a pending reconnect cannot undo this disconnect.
     */
    public void disconnect() {
        PbLog.v(TAG, mMacAddressStringPretty + " +disconnect()");

        delayedDisconnectStop();
        delayedConnectStop();

        if (mCallbacks.isDebugSpeakEnabled())
            PbLog.s(null, "disconnect");

        // Only a connection in progress or an established one goes through Disconnecting, which
        // calls mGattHandler.disconnect(). Otherwise the state goes straight to Disconnected,
        // which may schedule a reconnect if active listeners remain.
        if (getIsConnectingOrConnected()) {
            setConnectionState(PbBleDeviceConnectionState.Disconnecting);
        } else {
            setConnectionState(PbBleDeviceConnectionState.Disconnected);
        }

        PbLog.v(TAG, mMacAddressStringPretty + " -disconnect()");
    }

    // END: Connection state.
    //////////////////////////////
    // BEGIN: GATT Manager listener API.

    protected boolean handleMessage(Message msg) {
        // All messages sent to mHandler arrive here. The default handles none and returns false.
        return false;
    }

    /**
     * Called when a GATT operation was pushed to the delegates but they did not
     * produce a result for it within the specified time interval.
     * 
     * @param gattHandler
     * @param op
     * @param timeoutMillis
     *            The expected timeout. If <tt>elapsedMillis</tt> is less this
     *            value it means we got the message early due to cancellation of
     *            the timer.
     * @param elapsedMillis
     *            The actual time elapsed between when we deemed the operation to be
     *            executed and when it timed out.
     */
    protected boolean onOperationTimeout(GattHandler gattHandler, GattHandler.GattHandlerListener.GattOperation op, long timeoutMillis,
            long elapsedMillis) {
        PbLog.w(TAG, mMacAddressStringPretty + " +onOperationTimeout(..., operation=" + op + ", timeoutMillis=" + timeoutMillis
                + ", elapsedMillis=" + elapsedMillis + ")");

        // Disconnect on any operation timeout.
        disconnect();

        PbLog.w(TAG, mMacAddressStringPretty + " -onOperationTimeout(..., operation=" + op + ", timeoutMillis=" + timeoutMillis
                + ", elapsedMillis=" + elapsedMillis + ")");

        return false;
    }
    /**
     * Called when the GATT handler disconnects from the GATT server.
     * 
     * @param gattHandler
     * @param disconnectStatus
     *            The GATT status value of the disconnection.
     * @param elapsedMillis
     * @see GattHandlerListener#onDeviceDisconnected
     */
    protected void onDisconnected(GattHandler gattHandler, int disconnectStatus, long elapsedMillis) {
        PbLog.i(TAG, mMacAddressStringPretty + " onDisconnected(deviceAddress=" + this.mMacAddressStringPretty + ", status="
                + disconnectStatus + ", elapsedMs=" + elapsedMillis + ")");

        if (mCallbacks.isDebugSpeakEnabled())
            PbLog.s(null, PbBluetoothUtils.getShortDeviceAddressString(mMacAddressString) + " disconnected after "
                    + PbStringUtils.getTimeDurationString(getApplicationContext(), elapsedMillis, TimeUnit.MILLISECONDS));

        // This will be saved until the next connection attempt.
        mDisconnectionStatus = disconnectStatus;

        final String s = (disconnectStatus != 0) ? (" disconnected with status=" + disconnectStatus)
                : (" disconnected after " + elapsedMillis + "ms");

        if (disconnectStatus != 0)
            PbLog.w(TAG, mMacAddressStringPretty + s);
        else
            PbLog.i(TAG, mMacAddressStringPretty + s);

        setConnectionState(PbBleDeviceConnectionState.Disconnected);
    }

    /**
     * Called when the GATT handler starts connecting to the GATT server.
     * 
     * @param gattHandler
     */
    protected void onConnecting(GattHandler gattHandler) {
        PbLog.i(TAG, mMacAddressStringPretty + " onConnecting(...)");
        if (mCallbacks.isDebugSpeakEnabled())
            PbLog.s(null, PbBluetoothUtils.getShortDeviceAddressString(mMacAddressString) + " connecting");

        // When the state is already Connecting, as after connect(), this call is ignored by
        // setConnectionState.
        setConnectionState(PbBleDeviceConnectionState.Connecting);
    }

    /**
     * Called when the GATT handler connects to the GATT server.
     * 
     * @param gattHandler
     * @param elapsedMillis
     * @see #onDisconnected(GattHandler, int, long)
     */
    protected void onConnected(GattHandler gattHandler, long elapsedMillis) {
        PbLog.i(TAG, mMacAddressStringPretty + " onConnected(..., elapsedMs=" + elapsedMillis + ")");

        if (mCallbacks.isDebugSpeakEnabled())
            PbLog.s(null, PbBluetoothUtils.getShortDeviceAddressString(mMacAddressString) + " connected: took "
                    + PbStringUtils.getTimeDurationString(getApplicationContext(), elapsedMillis, TimeUnit.MILLISECONDS));

        // Set before the state change so that a Disconnected following a Connected records its
        // time. The Connected before-hook then overwrites it with a fresh timestamp.
        mTimeConnectedMillis = System.currentTimeMillis();
        setConnectionState(PbBleDeviceConnectionState.Connected);
    }

    /**
     * Called when the GATT handler has discovered the GATT server's services.
     * 
     * @param gattHandler
     * @param services
     * @param success
     * @param elapsedMillis
     * @see #onDisconnected(GattHandler, int, long)
     */
    protected void onServicesDiscovered(GattHandler gattHandler, List<BluetoothGattService> services, boolean success, long elapsedMillis) {
        // On failure the state stays Connected, so RSSI polling does not start and the back-off is
        // not reset.
        if (!success) {
            PbLog.w(TAG, mMacAddressStringPretty + " onServicesDiscovered: success == false; ignoring");
            return;
        }

        try {
            PbLog.v(TAG, mMacAddressStringPretty + " +onServicesDiscovered(..., services, elapsedMs=" + elapsedMillis + ")");
            if (mCallbacks.isDebugSpeakEnabled())
                PbLog.s(null, PbBluetoothUtils.getShortDeviceAddressString(mMacAddressString) + " services discovered: took "
                        + PbStringUtils.getTimeDurationString(getApplicationContext(), elapsedMillis, TimeUnit.MILLISECONDS));

            // Entering this state starts RSSI polling and resets the reconnect back-off before any
            // service is processed.
            setConnectionState(PbBleDeviceConnectionState.ServicesDiscovered);

            if (mConnectCallback == null) {
                for (BluetoothGattService s : services)
                    onServiceDiscovered(s);
            } else {
                Runnable runnable = mConnectCallback;
                // Cleared before running, so a runnable that calls connect(...) again can store a
                // new callback without it being overwritten. When a callback is pending, the
                // services are not passed to onServiceDiscovered, so Device Information reads are
                // not issued on that pass.
                mConnectCallback = null; // Clear this to be null in advance of calling it.
                runnable.run();
            }
        } finally {
            PbLog.v(TAG, mMacAddressStringPretty + " -onServicesDiscovered(..., services, elapsedMs=" + elapsedMillis + ")");
        }
    }

    /**
     * Called when a GATT server service was discovered.
     * <p>
     * By default it calls {@link #onCharacteristicDiscovered(BluetoothGattCharacteristic)} for each
     * characteristic.
     * 
     * @param service
     * @see #onCharacteristicDiscovered(BluetoothGattCharacteristic)
     */
    protected void onServiceDiscovered(BluetoothGattService service) {
        PbLog.v(TAG, mMacAddressStringPretty + " onServiceDiscovered(service=" + PbBluetoothUtils.getDescription(service) + ")");
        for (BluetoothGattCharacteristic c : service.getCharacteristics())
            onCharacteristicDiscovered(c);
    }

    /**
     * Called when a GATT server characteristic was discovered.
     * 
     * @param characteristic
     * @return true if this device needs to read the characteristic
     */
    protected boolean onCharacteristicDiscovered(BluetoothGattCharacteristic characteristic) {
        PbLog.v(TAG, mMacAddressStringPretty + " onCharacteristicDiscovered(characteristic=" + PbBluetoothUtils.getDescription(characteristic) + ")");

        BluetoothGattService service = characteristic.getService();
        // Only the five Device Information characteristics are read here. A true result means a
        // read was queued.
        if (PbGattUuids.DEVICE_INFORMATION_SERVICE.equals(service)
                && (PbGattUuids.MANUFACTURER_NAME.equals(characteristic)
                        || PbGattUuids.SERIAL_NUMBER.equals(characteristic)
                        || PbGattUuids.HARDWARE_REVISION.equals(characteristic)
                        || PbGattUuids.FIRMWARE_REVISION.equals(characteristic)
                        || PbGattUuids.SOFTWARE_REVISION.equals(characteristic))) {
            mGattHandler.characteristicRead(service.getUuid(), characteristic.getUuid());
            return true;
        }

        return false;
    }

    /**
     * Called when a GATT server characteristic value was updated.
     * 
     * @param characteristic
     * @return True if the characteristic was handled if false is returned the super implementation
     *         may be called.
     */
    protected boolean onCharacteristicValue(final BluetoothGattCharacteristic characteristic) {
        BluetoothGattService service = characteristic.getService();
        if (PbGattUuids.DEVICE_INFORMATION_SERVICE.equals(service)) {
            // The value is read as a string starting at offset 0.
            final String value = PbBluetoothUtils.toString(service, characteristic, characteristic.getStringValue(0));
            PbLog.d(TAG, "onCharacteristicValue: " + value);
            if (PbGattUuids.MANUFACTURER_NAME.equals(characteristic)) {
                mManufacturerName = value;
                return true;
            } else if (PbGattUuids.SERIAL_NUMBER.equals(characteristic)) {
                mSerialNumber = value;
                return true;
            } else if (PbGattUuids.HARDWARE_REVISION.equals(characteristic)) {
                mHardwareRevision = value;
                return true;
            } else if (PbGattUuids.FIRMWARE_REVISION.equals(characteristic)) {
                mFirmwareRevision = value;
                return true;
            } else if (PbGattUuids.SOFTWARE_REVISION.equals(characteristic)) {
                mSoftwareRevision = value;
                return true;
            }
        }

        return false;
    }

    // END: GATT Manager listener API.
    //////////////////////////////
    // BEGIN: Realtime RSSI

    /**
     * The runnable which is used on a timer to read the RSSI from the device. This runnable calls
     * the device's {@link #mGattHandler}.
     */
    private final Runnable mRunnableReadRssi = new Runnable() {
        @Override
        public void run() {
            PbLog.v(TAG, mMacAddressStringPretty + " +mRunnableReadRssi.run()");
            mGattHandler.readRemoteRssi();
            PbLog.v(TAG, mMacAddressStringPretty + " -mRunnableReadRssi.run()");
        }

    };

    /**
     * Stop the RSSI reading timer/runnable.
     */
    private void stopReadRssiTimer() {
        PbLog.v(TAG, mMacAddressStringPretty + " +readRssiTimerStop()");
        mHandler.removeCallbacks(mRunnableReadRssi);
        PbLog.v(TAG, mMacAddressStringPretty + " -readRssiTimerStop()");
    }

    /**
     * Start a timer to read the RSSI from this device.
     * @param millis The number of milliseconds to wait until attempting to read the RSSI. If <= 0, the runnable will be performed immediately.
     */
    protected void readRssiTimerStart(int millis) {
        PbLog.v(TAG, mMacAddressStringPretty + " +readRssiTimerStart(delayMillis=" + millis + ")");
        // Any pending read is cancelled first, so at most one read runnable is ever queued.
        stopReadRssiTimer();
        if (millis <= 0) {
            mHandler.post(mRunnableReadRssi);
        } else {
            mHandler.postDelayed(mRunnableReadRssi, millis);
        }
        PbLog.v(TAG, mMacAddressStringPretty + " -readRssiTimerStart(delayMillis=" + millis + ")");
    }

    // END: Realtime RSSI
    //////////////////////////////
    // BEGIN: Static utilities

    /**
     * A static utility function used to determine if the supplied RSSI indicates if a device is
     * nearby. This only utilizes the supplied RSSI value.
     * 
     * @param rssi The RSSI value into is interpreted.
     * @return True if the given rssi value indicates a device is near.
     */
    public static boolean isNearby(final int rssi) {
        // The range is -65 inclusive up to -1 exclusive. For example, -65 and -2 count as nearby,
        // while -66, -1 and 0 do not.
        return (rssi >= -65) && (rssi < -1);
    }

    // END: Static utilities
    //////////////////////////////



}
