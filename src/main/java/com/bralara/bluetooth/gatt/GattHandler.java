/*
 * Drives a GATT connection to one device by MAC address. connect() opens it under a timeout, each
 * platform callback is re-posted to the handler, and a successful connection starts service
 * discovery under its own timeout. Reads, writes, notification setup and RSSI reads become queued
 * Operation objects; pump() issues one at a time once services are known, and a result, failure or
 * timeout completes it and pumps the next. Shared state is read and changed under the instance
 * lock, and every handler checks that its gatt is still mGatt, so late events from a closed
 * connection are ignored.
 */
package com.bralara.bluetooth.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bralara.common.PbListenerManager;
import com.bralara.common.bluetooth.PbBluetoothUtils;
import com.bralara.common.logging.PbLog;

import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;

/**
 * The GATT client of one device. A connection discovers the services by itself; reads, writes,
 * notification requests and RSSI reads are queued and run one at a time once the services are
 * known. Every result, and every listener call, is handled on the looper given.
 */
public class GattHandler {
    private static final String TAG = PbLog.TAG(GattHandler.class);

    /**
     * 15 000 ms for the link to come up; getDefaultConnectTimeoutMillis reports this value.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 15 * 1000;
    /**
     * 15 000 ms, used both for service discovery and for each issued operation that waits for its
     * answer.
     */
    private static final int DEFAULT_OPERATION_TIMEOUT_MILLIS = 15 * 1000;
    /**
     * The standard Client Characteristic Configuration descriptor, 0x2902 widened to the Bluetooth
     * base UUID; writing it is what asks the device to send notifications or indications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * issue() sets WRITE_TYPE_DEFAULT on every write, whichever overload queued it.
     */
    public enum CharacteristicWriteType {
        /** The platform's default write type: the device confirms each write. */
        DefaultWithResponse
    }

    public enum CharacteristicNotificationDescriptorType {
        /** Enables the notifications and writes the device's configuration descriptor. */
        EnableWithResponse,
        /** Only enables the notifications on this side; the device sends them unasked. */
        EnableWithoutResponse
    }

    /**
     * Calls go to each listener in turn until one returns true.
     */
    public interface GattHandlerListener {
        /**
         * Names the step that onDeviceOperationTimeout reports, and the type that a platform
         * result must match before it completes the current operation.
         */
        enum GattOperation {
            Connect, DiscoverServices, CharacteristicRead, CharacteristicWrite, CharacteristicSetNotification, ReadRemoteRssi
        }

        enum DisconnectReason {
            /** disconnect() was called, or the connection attempt timed out. */
            Requested,
            /** The link went down or could not be set up. */
            Remote
        }

        /**
         * expectedTimeoutMillis is the timeout that was armed and elapsedMillis is the time since
         * it was armed, so the second is usually equal to or a little above the first.
         */
        boolean onDeviceOperationTimeout(GattHandler gattHandler, GattOperation operation, long expectedTimeoutMillis, long elapsedMillis);

        boolean onDeviceConnecting(GattHandler gattHandler);

        boolean onDeviceConnected(GattHandler gattHandler, long elapsedMillis);

        /**
         * status is GATT_SUCCESS for a Requested disconnect and the platform's status for a Remote
         * one; elapsedMillis counts from the moment of connection, or from the start of the
         * attempt when the link never came up.
         */
        boolean onDeviceDisconnected(GattHandler gattHandler, int status, DisconnectReason disconnectReason, long elapsedMillis);

        /**
         * services is whatever the gatt returned, even on failure; a failed discovery is followed
         * by disconnect().
         */
        boolean onDeviceServicesDiscovered(GattHandler gattHandler, List<BluetoothGattService> services, boolean success, long elapsedMillis);

        boolean onDeviceCharacteristicRead(GattHandler gattHandler, BluetoothGattCharacteristic characteristic, boolean success, long elapsedMillis);

        boolean onDeviceCharacteristicWrite(GattHandler gattHandler, BluetoothGattCharacteristic characteristic, boolean success, long elapsedMillis);

        boolean onDeviceCharacteristicSetNotification(GattHandler gattHandler, BluetoothGattCharacteristic characteristic, boolean success, long elapsedMillis);

        /**
         * Notifications sit outside the queue and carry no timing; they are delivered only while
         * their gatt is still the current one.
         */
        boolean onDeviceCharacteristicChanged(GattHandler gattHandler, BluetoothGattCharacteristic characteristic);

        boolean onDeviceReadRemoteRssi(GattHandler gattHandler, int rssi, boolean success, long elapsedMillis);
    }

    /**
     * Lets notifyListeners run any single listener method over the chain and stop at the first
     * listener that returns true.
     */
    private interface ListenerCall {
        boolean call(GattHandlerListener listener);
    }

    /**
     * One queued request. Only the fields its type needs are set: the UUIDs for characteristic
     * operations, value or intValue/formatType/offset for writes, and notificationType/indicate
     * for notification setup. issue() fills in characteristic and pump() fills in startMillis.
     */
    private static final class Operation {
        final GattHandlerListener.GattOperation type;
        UUID serviceUuid;
        UUID characteristicUuid;
        byte[] value;
        int intValue;
        int formatType;
        int offset;
        CharacteristicNotificationDescriptorType notificationType;
        boolean indicate;
        Runnable onComplete;
        BluetoothGattCharacteristic characteristic;
        long startMillis;

        Operation(GattHandlerListener.GattOperation type) {
            this.type = type;
        }
    }

    private final Context mContext;
    private final long mMacAddress;
    private final String mMacAddressString;
    private final Handler mHandler;
    private final PbListenerManager<GattHandlerListener> mListenerManager;
    /**
     * Pending operations in arrival order; reset() clears them, so nothing queued outlives a
     * connection.
     */
    private final ArrayDeque<Operation> mOperations = new ArrayDeque<>();

    /** Non-null from connect() until the connection is gone. */
    private BluetoothGatt mGatt;
    /**
     * Gates pump(): operations queued while connecting wait here until discovery succeeds.
     */
    private boolean mAreServicesDiscovered;
    /**
     * Runs once, only after a successful discovery, and is then cleared; a failure or reset()
     * drops it without running it.
     */
    private Runnable mConnectRunnable;
    /**
     * The issued operation that is waiting for its callback or timeout; while it is set, pump()
     * issues nothing else.
     */
    private Operation mCurrentOperation;
    private long mConnectStartMillis;
    /**
     * -1 until the link comes up; once set, a repeated connected event is ignored and disconnect
     * times count from this moment.
     */
    private long mConnectedMillis = -1;
    /**
     * The step the pending timeout covers; null means none is pending, so a timeout runnable that
     * fires late does nothing.
     */
    private GattHandlerListener.GattOperation mTimeoutOperation;
    private long mTimeoutMillis;
    private long mTimeoutStartMillis;

    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onTimeout();
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Each platform callback only posts to mHandler, so the handling below runs in order on
        // the given looper.
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            mHandler.post(() -> handleConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            mHandler.post(() -> handleServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // Read and write results complete the current operation by type; the characteristic
            // argument goes unused because the Operation already holds it.
            mHandler.post(() -> handleOperationResult(gatt, GattHandlerListener.GattOperation.CharacteristicRead, status == BluetoothGatt.GATT_SUCCESS, 0));
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            mHandler.post(() -> handleOperationResult(gatt, GattHandlerListener.GattOperation.CharacteristicWrite, status == BluetoothGatt.GATT_SUCCESS, 0));
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            // The shown code writes a descriptor only for EnableWithResponse notification setup,
            // so a descriptor result completes that operation.
            mHandler.post(() -> handleOperationResult(gatt, GattHandlerListener.GattOperation.CharacteristicSetNotification, status == BluetoothGatt.GATT_SUCCESS, 0));
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
            mHandler.post(() -> handleOperationResult(gatt, GattHandlerListener.GattOperation.ReadRemoteRssi, status == BluetoothGatt.GATT_SUCCESS, rssi));
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            mHandler.post(() -> {
                // Drops notifications from a gatt that has already been closed or replaced.
                if (gatt == mGatt) {
                    notifyListeners(l -> l.onDeviceCharacteristicChanged(GattHandler.this, characteristic));
                }
            });
        }
    };

    GattHandler(Context context, long macAddress, Looper looper) {
        mContext = context;
        mMacAddress = macAddress;
        // The string form is what getRemoteDevice and every log line use.
        mMacAddressString = PbBluetoothUtils.macAddressLongToString(macAddress);
        mHandler = new Handler(looper);
        mListenerManager = new PbListenerManager<>(mMacAddressString + ".GattHandler");
    }

    public static int getDefaultConnectTimeoutMillis() {
        return DEFAULT_CONNECT_TIMEOUT_MILLIS;
    }

    public long getDeviceAddressLong() {
        return mMacAddress;
    }

    public void addListener(GattHandlerListener listener) {
        mListenerManager.attach(listener);
    }

    public void removeListener(GattHandlerListener listener) {
        mListenerManager.detach(listener);
    }

    /**
     * Logs with the caller's tag when the adapter is missing or off.
     */
    public boolean isBluetoothAdapterEnabled(String logTag) {
        final BluetoothAdapter adapter = PbBluetoothUtils.getBluetoothAdapter(mContext);
        // A missing adapter counts as disabled.
        final boolean enabled = (adapter != null) && adapter.isEnabled();
        if (!enabled) {
            PbLog.w(logTag, mMacAddressString + " isBluetoothAdapterEnabled: false");
        }
        return enabled;
    }

    /**
     * True when neither connected nor connecting.
     */
    public synchronized boolean isDisconnected() {
        // Synchronized so that it sees the mGatt value that connect() and disconnect() set under
        // the same lock.
        return mGatt == null;
    }

    public boolean connect() {
        return connect(null);
    }

    /**
     * Starts a connection; once the services are discovered the listeners hear of it, then the
     * runnable, if any, runs.
     *
     * @return false when already connected or connecting, or the adapter is off
     */
    public boolean connect(Runnable runWhenConnectedAndServicesDiscovered) {
        // The check and the assignment of mGatt happen under one lock, so two concurrent connect()
        // calls cannot both start a connection.
        synchronized (this) {
            if (mGatt != null) {
                PbLog.w(TAG, mMacAddressString + " connect: already connecting or connected");
                return false;
            }
            if (!isBluetoothAdapterEnabled(TAG)) {
                return false;
            }
            final BluetoothDevice device = PbBluetoothUtils.getBluetoothAdapter(mContext).getRemoteDevice(mMacAddressString);
            PbLog.i(TAG, mMacAddressString + " connect()");
            mConnectStartMillis = SystemClock.elapsedRealtime();
            // Reset for every attempt: -1 marks the link as not yet up, and services must be
            // discovered again.
            mConnectedMillis = -1;
            mAreServicesDiscovered = false;
            mConnectRunnable = runWhenConnectedAndServicesDiscovered;
            // autoConnect is false, so the platform makes a direct attempt instead of waiting for
            // the device in the background.
            mGatt = device.connectGatt(mContext, false, mGattCallback);
            // When connectGatt fails, mGatt stays null, so the handler still counts as
            // disconnected and the runnable is dropped.
            if (mGatt == null) {
                mConnectRunnable = null;
                return false;
            }
            // Armed under the lock before listeners hear onDeviceConnecting; if it fires first,
            // onTimeout disconnects with the reason Requested.
            startTimeout(GattHandlerListener.GattOperation.Connect, DEFAULT_CONNECT_TIMEOUT_MILLIS);
        }
        // Posted rather than called, so listeners hear it on the looper and never from inside
        // connect().
        mHandler.post(() -> notifyListeners(l -> l.onDeviceConnecting(GattHandler.this)));
        return true;
    }

    /**
     * Drops the connection, or the attempt, and reports onDeviceDisconnected; queued operations
     * are dropped. Does nothing when disconnected.
     */
    public void disconnect() {
        final BluetoothGatt gatt;
        final long elapsedMillis;
        synchronized (this) {
            // mGatt is cleared under the lock before the platform calls, so any callbacks already
            // posted for this gatt fail their gatt == mGatt check.
            gatt = mGatt;
            if (gatt == null) {
                return;
            }
            PbLog.i(TAG, mMacAddressString + " disconnect()");
            // Measured before reset(), which would otherwise clear nothing it depends on but would
            // lose the current connection.
            elapsedMillis = getConnectionElapsedMillis();
            reset();
        }
        // The callback this may cause is ignored: the gatt is no longer ours.
        gatt.disconnect();
        // close() releases the platform client after the link is dropped; the handler never reuses
        // this gatt afterwards.
        gatt.close();
        // Always reported as Requested with GATT_SUCCESS, whether the link was up or still
        // connecting.
        mHandler.post(() -> notifyListeners(l -> l.onDeviceDisconnected(GattHandler.this, BluetoothGatt.GATT_SUCCESS,
                GattHandlerListener.DisconnectReason.Requested, elapsedMillis)));
    }

    public boolean characteristicRead(UUID serviceUuid, UUID characteristicUuid) {
        final Operation operation = new Operation(GattHandlerListener.GattOperation.CharacteristicRead);
        operation.serviceUuid = serviceUuid;
        operation.characteristicUuid = characteristicUuid;
        return enqueue(operation);
    }

    public boolean characteristicWrite(UUID serviceUuid, UUID characteristicUuid, int value, int formatType, int offset) {
        return characteristicWrite(serviceUuid, characteristicUuid, value, formatType, offset, null);
    }

    /**
     * Writes an int in the given BluetoothGattCharacteristic.FORMAT_* at the offset.
     *
     * @param onComplete run after the device's answer, or once the write has failed
     */
    public boolean characteristicWrite(UUID serviceUuid, UUID characteristicUuid, int value, int formatType, int offset, Runnable onComplete) {
        // value stays null here, which is how issue() chooses the int form of setValue.
        final Operation operation = newWrite(serviceUuid, characteristicUuid, onComplete);
        operation.intValue = value;
        operation.formatType = formatType;
        operation.offset = offset;
        // For example, value 300 in FORMAT_UINT16 at offset 0 fills the first two bytes of the
        // characteristic's value.
        return enqueue(operation);
    }

    public boolean characteristicWrite(UUID serviceUuid, UUID characteristicUuid, byte[] value, CharacteristicWriteType writeType) {
        return characteristicWrite(serviceUuid, characteristicUuid, value, writeType, null);
    }

    /**
     * @param onComplete run after the device's answer, or once the write has failed
     */
    public boolean characteristicWrite(UUID serviceUuid, UUID characteristicUuid, byte[] value, CharacteristicWriteType writeType, Runnable onComplete) {
        final Operation operation = newWrite(serviceUuid, characteristicUuid, onComplete);
        // A non-null value selects the byte form in issue(); the Operation keeps a reference to
        // the array until the write is issued.
        operation.value = value;
        return enqueue(operation);
    }

    public boolean characteristicSetNotification(UUID serviceUuid, UUID characteristicUuid, CharacteristicNotificationDescriptorType type) {
        return characteristicSetNotification(serviceUuid, characteristicUuid, type, false);
    }

    /**
     * @param indicate with EnableWithResponse, asks for indications instead of notifications
     */
    public boolean characteristicSetNotification(UUID serviceUuid, UUID characteristicUuid, CharacteristicNotificationDescriptorType type, boolean indicate) {
        final Operation operation = new Operation(GattHandlerListener.GattOperation.CharacteristicSetNotification);
        operation.serviceUuid = serviceUuid;
        operation.characteristicUuid = characteristicUuid;
        operation.notificationType = type;
        // issue() reads indicate only for EnableWithResponse, because only that path writes the
        // descriptor.
        operation.indicate = indicate;
        return enqueue(operation);
    }

    public boolean readRemoteRssi() {
        return enqueue(new Operation(GattHandlerListener.GattOperation.ReadRemoteRssi));
    }

    private static Operation newWrite(UUID serviceUuid, UUID characteristicUuid, Runnable onComplete) {
        final Operation operation = new Operation(GattHandlerListener.GattOperation.CharacteristicWrite);
        operation.serviceUuid = serviceUuid;
        operation.characteristicUuid = characteristicUuid;
        operation.onComplete = onComplete;
        return operation;
    }

    /**
     * @return false when disconnected
     */
    private boolean enqueue(Operation operation) {
        synchronized (this) {
            // Refused only when no connection exists; while connecting or discovering, the
            // operation is accepted and waits in the queue.
            if (mGatt == null) {
                PbLog.w(TAG, mMacAddressString + " " + operation.type + ": disconnected; ignoring");
                return false;
            }
            mOperations.add(operation);
        }
        // Posting keeps all issuing on the looper, even when enqueue is called from another
        // thread.
        mHandler.post(this::pump);
        return true;
    }

    /**
     * Issues queued operations while none is waiting for its answer. One that cannot be issued,
     * or needs no answer, completes at once.
     */
    private void pump() {
        while (true) {
            final Operation operation;
            final boolean issued;
            synchronized (this) {
                // Stops when disconnected, before discovery succeeds, while an answer is pending,
                // or when the queue is empty.
                if (mGatt == null || !mAreServicesDiscovered || mCurrentOperation != null || mOperations.isEmpty()) {
                    return;
                }
                operation = mOperations.poll();
                // Set when issued rather than when queued, so reported times leave out the wait in
                // the queue.
                operation.startMillis = SystemClock.elapsedRealtime();
                mCurrentOperation = operation;
                // issue() runs under the lock, so mGatt cannot be cleared by disconnect() while it
                // is in use.
                issued = issue(operation);
                // EnableWithoutResponse gets no platform callback, so, like an operation that
                // failed to issue, it completes at once; everything else waits for its answer
                // under a timeout.
                if (issued && !(operation.type == GattHandlerListener.GattOperation.CharacteristicSetNotification
                        && operation.notificationType == CharacteristicNotificationDescriptorType.EnableWithoutResponse)) {
                    startTimeout(operation.type, DEFAULT_OPERATION_TIMEOUT_MILLIS);
                    return;
                }
                // Cleared before complete(), so work started by listeners or by onComplete does
                // not find the queue blocked.
                mCurrentOperation = null;
            }
            // Runs outside the lock because it calls listeners and onComplete; if one of them
            // disconnects, the next loop pass returns because mGatt is null.
            complete(operation, issued, 0);
        }
    }

    private boolean issue(Operation operation) {
        if (operation.type == GattHandlerListener.GattOperation.ReadRemoteRssi) {
            // RSSI needs no service or characteristic lookup.
            return mGatt.readRemoteRssi();
        }
        final BluetoothGattService service = mGatt.getService(operation.serviceUuid);
        // A missing service or characteristic fails the operation without contacting the device;
        // the listeners then get a null characteristic.
        operation.characteristic = (service != null) ? service.getCharacteristic(operation.characteristicUuid) : null;
        final BluetoothGattCharacteristic characteristic = operation.characteristic;
        if (characteristic == null) {
            PbLog.w(TAG, mMacAddressString + " " + operation.type + ": no characteristic " + operation.characteristicUuid + " in service " + operation.serviceUuid);
            return false;
        }
        switch (operation.type) {
            case CharacteristicRead:
                return mGatt.readCharacteristic(characteristic);
            case CharacteristicWrite:
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                if (operation.value != null) {
                    characteristic.setValue(operation.value);
                } else {
                    // The int form writes value in formatType at offset, as characteristicWrite's
                    // int overload queued it.
                    characteristic.setValue(operation.intValue, operation.formatType, operation.offset);
                }
                return mGatt.writeCharacteristic(characteristic);
            default: {
                // Both notification types enable locally first; only EnableWithResponse goes on to
                // write the descriptor, and its onDescriptorWrite result completes the operation.
                if (!mGatt.setCharacteristicNotification(characteristic, true)) {
                    return false;
                }
                if (operation.notificationType == CharacteristicNotificationDescriptorType.EnableWithoutResponse) {
                    return true;
                }
                final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION);
                // Without the configuration descriptor the device cannot be asked to send, so the
                // operation fails.
                if (descriptor == null) {
                    return false;
                }
                descriptor.setValue(operation.indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return mGatt.writeDescriptor(descriptor);
            }
        }
    }

    /**
     * Tells the listeners the operation's result, then runs its completion.
     */
    private void complete(final Operation operation, final boolean success, final int rssi) {
        // Time from issue to completion; for operations that complete at once this is close to 0.
        final long elapsedMillis = SystemClock.elapsedRealtime() - operation.startMillis;
        final BluetoothGattCharacteristic characteristic = operation.characteristic;
        switch (operation.type) {
            case CharacteristicRead:
                notifyListeners(l -> l.onDeviceCharacteristicRead(this, characteristic, success, elapsedMillis));
                break;
            case CharacteristicWrite:
                notifyListeners(l -> l.onDeviceCharacteristicWrite(this, characteristic, success, elapsedMillis));
                break;
            case CharacteristicSetNotification:
                notifyListeners(l -> l.onDeviceCharacteristicSetNotification(this, characteristic, success, elapsedMillis));
                break;
            default:
                // Covers ReadRemoteRssi; rssi is 0 when the read failed to issue or timed out.
                notifyListeners(l -> l.onDeviceReadRemoteRssi(this, rssi, success, elapsedMillis));
                break;
        }
        // onComplete runs after the listeners, on success and on failure alike.
        if (operation.onComplete != null) {
            operation.onComplete.run();
        }
    }

    private void handleConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        PbLog.v(TAG, mMacAddressString + " onConnectionStateChange(status=" + status + ", newState=" + newState + ")");
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            final long elapsedMillis;
            synchronized (this) {
                // Skips a stale gatt, and a second connected event once mConnectedMillis is set.
                if (gatt != mGatt || mConnectedMillis != -1) {
                    return;
                }
                // The link is up, so the connect timeout is cancelled before the discovery timeout
                // replaces it.
                mHandler.removeCallbacks(mTimeoutRunnable);
                mConnectedMillis = SystemClock.elapsedRealtime();
                elapsedMillis = mConnectedMillis - mConnectStartMillis;
            }
            // Called outside the lock, so a listener may call disconnect(); the check that follows
            // catches that.
            notifyListeners(l -> l.onDeviceConnected(this, elapsedMillis));
            final boolean discovering;
            synchronized (this) {
                // A listener may have disconnected.
                if (gatt != mGatt) {
                    return;
                }
                // Armed before discoverServices(), so a discovery that starts but never reports is
                // still ended by onTimeout.
                startTimeout(GattHandlerListener.GattOperation.DiscoverServices, DEFAULT_OPERATION_TIMEOUT_MILLIS);
                discovering = gatt.discoverServices();
            }
            // When discovery cannot start, the connection is dropped and reported as Requested.
            if (!discovering) {
                disconnect();
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            // This branch also takes any failure status, even one that arrives with newState
            // reporting a connection.
            final long elapsedMillis;
            synchronized (this) {
                if (gatt != mGatt) {
                    return;
                }
                elapsedMillis = getConnectionElapsedMillis();
                reset();
            }
            // close() runs outside the lock, after reset() has already made this gatt stale for
            // every other handler.
            gatt.close();
            // Reported as Remote with the platform's status, for example a link that dropped or
            // never came up.
            notifyListeners(l -> l.onDeviceDisconnected(this, status, GattHandlerListener.DisconnectReason.Remote, elapsedMillis));
        }
    }

    private void handleServicesDiscovered(BluetoothGatt gatt, int status) {
        final boolean success = (status == BluetoothGatt.GATT_SUCCESS);
        final List<BluetoothGattService> services;
        final long elapsedMillis;
        final Runnable runnable;
        synchronized (this) {
            // Handles only a discovery that is still awaited; after its timeout mTimeoutOperation
            // is null, so a late result is ignored.
            if (gatt != mGatt || mTimeoutOperation != GattHandlerListener.GattOperation.DiscoverServices) {
                return;
            }
            mHandler.removeCallbacks(mTimeoutRunnable);
            mTimeoutOperation = null;
            elapsedMillis = SystemClock.elapsedRealtime() - mTimeoutStartMillis;
            services = gatt.getServices();
            // Only a successful discovery unlocks the queue.
            mAreServicesDiscovered = success;
            runnable = success ? mConnectRunnable : null;
            mConnectRunnable = null;
        }
        // Listeners hear the failure first; disconnect() then reports it as a Requested
        // disconnect.
        notifyListeners(l -> l.onDeviceServicesDiscovered(this, services, success, elapsedMillis));
        if (!success) {
            disconnect();
        }
        // Runs after the listeners, so they can react to the discovered services before the
        // caller's follow-up.
        if (runnable != null) {
            runnable.run();
        }
        // Issues the operations queued while connecting; after a failure it returns at once
        // because mGatt is null.
        pump();
    }

    private void handleOperationResult(BluetoothGatt gatt, GattHandlerListener.GattOperation type, boolean success, int rssi) {
        final Operation operation;
        synchronized (this) {
            // Ignores results for a stale gatt, or when no operation of that type is waiting.
            if (gatt != mGatt || mCurrentOperation == null || mCurrentOperation.type != type) {
                return;
            }
            operation = mCurrentOperation;
            mCurrentOperation = null;
            // The answer came in time, so its timeout is cancelled and mTimeoutOperation is
            // cleared to match.
            mHandler.removeCallbacks(mTimeoutRunnable);
            mTimeoutOperation = null;
        }
        // complete() runs outside the lock, then the next queued operation is issued.
        complete(operation, success, rssi);
        pump();
    }

    /**
     * A connection or discovery that takes too long is dropped; an operation that does is
     * completed as failed.
     */
    private void onTimeout() {
        final GattHandlerListener.GattOperation type;
        final long expectedMillis;
        final long elapsedMillis;
        synchronized (this) {
            type = mTimeoutOperation;
            // The timeout was already cancelled or handled between posting and running.
            if (type == null) {
                return;
            }
            mTimeoutOperation = null;
            expectedMillis = mTimeoutMillis;
            elapsedMillis = SystemClock.elapsedRealtime() - mTimeoutStartMillis;
        }
        PbLog.w(TAG, mMacAddressString + " onTimeout(operation=" + type + ", elapsedMillis=" + elapsedMillis + ")");
        notifyListeners(l -> l.onDeviceOperationTimeout(this, type, expectedMillis, elapsedMillis));
        // A stuck connection or discovery cannot be recovered, so the link is dropped, which
        // listeners hear as Requested.
        if (type == GattHandlerListener.GattOperation.Connect || type == GattHandlerListener.GattOperation.DiscoverServices) {
            disconnect();
            return;
        }
        final Operation operation;
        synchronized (this) {
            // The operation that never got an answer; clearing it frees the queue for the
            // operations that follow.
            operation = mCurrentOperation;
            mCurrentOperation = null;
        }
        if (operation != null) {
            // Fails the operation with rssi 0, then continues with the rest of the queue.
            complete(operation, false, 0);
            pump();
        }
    }

    /**
     * Only one timeout is pending at a time: arming a new one replaces the old. Every caller in
     * the shown code holds the lock.
     */
    private void startTimeout(GattHandlerListener.GattOperation type, long timeoutMillis) {
        mHandler.removeCallbacks(mTimeoutRunnable);
        mTimeoutOperation = type;
        mTimeoutMillis = timeoutMillis;
        mTimeoutStartMillis = SystemClock.elapsedRealtime();
        mHandler.postDelayed(mTimeoutRunnable, timeoutMillis);
    }

    private long getConnectionElapsedMillis() {
        // For example, connected at 10 000 and now 12 500 gives 2 500; if the link never came up,
        // the time counts from the start of connect().
        return SystemClock.elapsedRealtime() - ((mConnectedMillis != -1) ? mConnectedMillis : mConnectStartMillis);
    }

    /**
     * Forgets the connection: called with the lock held.
     */
    private void reset() {
        mHandler.removeCallbacks(mTimeoutRunnable);
        mTimeoutOperation = null;
        mGatt = null;
        mAreServicesDiscovered = false;
        mConnectRunnable = null;
        mCurrentOperation = null;
        // Dropped operations, including the current one, get no listener call and no onComplete.
        mOperations.clear();
    }

    private void notifyListeners(ListenerCall call) {
        try {
            for (GattHandlerListener listener : mListenerManager.beginTraversing()) {
                // The first listener that returns true has consumed the event, so later listeners
                // do not hear it.
                if (call.call(listener)) {
                    break;
                }
            }
        } finally {
            // In finally, so the traversal ends even when a listener throws.
            mListenerManager.endTraversing();
        }
    }
}
