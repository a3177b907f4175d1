/*
 * Receives Bluetooth LE scan results through the PbBleScanner callbacks and filters them by MAC
 * prefix and RSSI on the calling thread. Accepted results go to a background ThreadWorker, which
 * runs the parsers, resolves a PbBleDevice and either sends one handler message at once or parks
 * the triggers in a per-address pending map. A handler on the chosen looper drains that map every
 * 1250 ms and puts devices into an expiring collection keyed by the MAC address as a long. It also
 * tells attached DeviceScannerCallbacks of additions and removals. startScanning must run first:
 * onDeviceScanned drops results while mIsScanning is false, and onScanningStarted reads mScanner.
 */
package com.bralara.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.bralara.bluetooth.devices.PbBleDevice;
import com.bralara.bluetooth.devices.PbBleDeviceFactory;
import com.bralara.bluetooth.devices.PbBleDeviceParser;
import com.bralara.bluetooth.devices.PbBleDeviceParserBuzzer1;
import com.bralara.bluetooth.devices.PbBleDeviceParserBuzzer2;
import com.bralara.bluetooth.devices.PbBleDeviceParserDragon;
import com.bralara.bluetooth.devices.PbBleDeviceParserFinder;
import com.bralara.bluetooth.devices.PbBleDeviceParserHoney;
import com.bralara.bluetooth.devices.PbBleDeviceParserStone;
import com.bralara.bluetooth.devices.PbBleDeviceTriggers;
import com.bralara.common.PbListenerManager;
import com.bralara.common.PbRuntime;
import com.bralara.common.PbThreadUtils;
import com.bralara.common.app.PbPermiso;
import com.bralara.common.bluetooth.PbBluetoothUtils;
import com.bralara.common.collections.ExpiringIterableLongSparseArray;
import com.bralara.common.collections.PbArrayBlockingQueue;
import com.bralara.common.collections.PbArrayQueue;
import com.bralara.common.collections.PbLongSparseArray;
import com.bralara.common.logging.PbLog;
import com.bralara.common.os.PbHandler;
import com.bralara.common.util.PbStringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Manages scanning for and tracking Bluetooth LE devices. While scanning, creates
 * {@link PbBleDevice} instances for each supported device found.
 */
public class PbDeviceScannerManager extends PbBleScanner.PbBleScannerCallbacks {

    /**
     * Default expiry passed to the expiring collection; each put in this class supplies the
     * device's own getScanTimeoutMillis instead.
     */
    public static final int DEFAULT_DEVICE_TIMEOUT_MILLIS = (30 * 1000);
    
    private static final String logTag = PbLog.TAG(PbDeviceScannerManager.class);

    /**
     * Controls only whether results rejected by DEBUG_DEVICE_ADDRESS_FILTER are logged.
     */
    public static final boolean DEBUG_LOG_IGNORED_DEVICE = false;
    /**
     * When this set is non-empty, onDeviceScanned drops every address not in it; while it is
     * empty, no address is filtered here.
     */
    @NonNull
    public static final Set<String> DEBUG_DEVICE_ADDRESS_FILTER = new LinkedHashSet<>();

    static {
        new HashMap<>();
        DEBUG_DEVICE_ADDRESS_FILTER.size();
    }

    /** 
     * MAC address prefixes of the supported devices.
     */
    private static final Set<String> macAddressPrefixes;
    static {
        // onDeviceScanned lowercases the manufacturer prefix before calling contains, so each
        // entry must equal that lowercased form for a matching device to pass.
        final Set<String> temp = new LinkedHashSet<>();
        temp.add(PbStringUtils.bytesToHexString(PbBleDeviceParser.BralaraMacAddressPrefix.BRALARA_HONEY_DRAGON_HORNET, 2, true));
        temp.add(PbStringUtils.bytesToHexString(PbBleDeviceParser.BralaraMacAddressPrefix.PETHUB_SIGNAL, 2, true));
        temp.add(PbStringUtils.bytesToHexString(PbBleDeviceParser.BralaraMacAddressPrefix.BRALARA_STONE, 2, true));
        temp.add(PbStringUtils.bytesToHexString(PbBleDeviceParser.BralaraMacAddressPrefix.BRALARA_FINDER, 2, true));
        temp.add(PbStringUtils.bytesToHexString(PbBleDeviceParser.BralaraMacAddressPrefix.BRALARA_BUZZER1, 2, true));
        temp.add(PbStringUtils.bytesToHexString(PbBleDeviceParser.BralaraMacAddressPrefix.BRALARA_BUZZER2, 2, true));
        
        // Wrapped as unmodifiable because this static set is read on every scan result and must
        // not be changed.
        macAddressPrefixes = Collections.unmodifiableSet(temp);
    }
    
    /**
     * Tried in insertion order (LinkedHashSet), and the first parser that returns a non-null
     * trigger set claims the record, so the order below decides which parser wins when more than
     * one could accept it.
     */
    private static final Set<PbBleDeviceParser> parsers;
    static {
        final Set<PbBleDeviceParser> temp = new LinkedHashSet<>();
        temp.add(new PbBleDeviceParserHoney());
        temp.add(new PbBleDeviceParserStone());
        temp.add(new PbBleDeviceParserDragon());
        temp.add(new PbBleDeviceParserFinder());
        temp.add(new PbBleDeviceParserBuzzer1());
        temp.add(new PbBleDeviceParserBuzzer2());
        parsers = Collections.unmodifiableSet(temp);
    }
    
    /**
     * Runs on the processing looper's thread. Returning false lets the Handler's own handleMessage
     * see the message as well, as Android's Handler.Callback contract defines.
     */
    private final Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message message) {
            switch (message.what) {
            // Self-rescheduling batch: after draining the pending map it queues itself again in
            // 1250 ms. stopScanTasks and stopScanning break the loop by removing this message.
            case MESSAGE_PROCESS_DEVICE_INFOS: {
                processUnprocessedDeviceInfos();
                mHandler.sendEmptyMessageDelayed(MESSAGE_PROCESS_DEVICE_INFOS, DEVICE_TRIGGER_PROCESSING_FREQUENCY_MILLIS);
                break;
            }
            // Sent by the worker when device.update reports an immediate change. The info has
            // already been taken out of mDeviceInfosUnprocessed, so it is processed once and not
            // again by the batch.
            case MESSAGE_PROCESS_DEVICE_INFO: {
                final UnprocessedDeviceInfo unprocessedInfo = (UnprocessedDeviceInfo) message.obj;
                processUnprocessedDeviceInfo(unprocessedInfo);
                break;
            }
            // arg1 carries the duration. With a live scanner only its continuous window is
            // changed. With no scanner a full startScanning is run with that duration.
            case MESSAGE_SCANNING_CONTINUOUS_DURATION: {
                final int continuousScanDurationMillis = message.arg1;
                PbLog.d(logTag, "handleMessage: MESSAGE_SCANNING_CONTINUOUS_DURATION continuousScanDurationMillis=" + continuousScanDurationMillis);
                if (mScanner != null) {
                    mIsContinuousScanning = (continuousScanDurationMillis > 0);
                    mScanner.setContinuousDuration(continuousScanDurationMillis);
                } else {
                    startScanning(continuousScanDurationMillis);
                }
                break;
            }
            default:
                break;
            }
            return false;
        }
    };
    /**
     * Trims the UnprocessedDeviceInfo pool every 60 s, and reschedules only while
     * mIsPeriodicRefreshActive is true. stopScanTasks clears that flag before calling run
     * directly, so a direct call does one pass and never re-posts.
     */
    private final Runnable mPeriodicRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            mUnprocessedInfoPool.maintain(true);
            if (mIsPeriodicRefreshActive) {
                mHandler.postDelayed(this, MAINTENANCE_FREQUENCY_MILLIS);
            }
        }
    };

    private final Context mContext;
    private final PbHandler mHandler;
    private final PbBluetoothManager mBluetoothManager;
    private final PbBleDeviceFactory mDeviceFactory;

    /**
     * Shared by mDevicesProcessed (the lock is passed into it), by the device lookup and creation
     * in the worker and handler, and by the trigger-set clearing in UnprocessedInfoPool.
     */
    private final Object mDevicesSyncLock;
    /**
     * Processed devices keyed by MAC address as a long. Each entry expires after its device's own
     * timeout unless isDeviceExpiryDeferred asks for it to be kept.
     */
    private final ExpiringIterableLongSparseArray<PbBleDevice> mDevicesProcessed;
    /**
     * Recycles UnprocessedDeviceInfo objects between the worker and the handler to avoid an
     * allocation per scan result.
     */
    private final UnprocessedInfoPool mUnprocessedInfoPool;
    /**
     * Pending infos keyed by MAC address, guarded by its own monitor and holding at most one info
     * per address. While an address has an entry here, that device's expiry is deferred.
     */
    private final PbLongSparseArray<UnprocessedDeviceInfo> mDeviceInfosUnprocessed;

    private final PbListenerManager<DeviceScannerCallbacks> mListenerManager;
    /**
     * Handed to every parser in place of mParserCallbacks, so that field can be swapped or left
     * null. When it is null, every model number is supported, while whitelist and foreground
     * checks answer false.
     */
    private final PbBleDeviceParser.PbBleDeviceParserCallbacks mParserCallbacksDelegate;
    /**
     * Created by each startScanTasks and set to null only by stopScanning. onScanningStarted
     * treats a non-null worker as tasks already running.
     */
    private ThreadWorker mWorkerProcessDevices;

    private boolean mIsScanning;
    /**
     * True while the scanner runs a continuous window (duration > 0). While it is set, the worker
     * ignores TriggerContinuousScan values, and onScanningPaused and stopScanning clear it.
     */
    private boolean mIsContinuousScanning;
    /**
     * Gates the rescheduling of mPeriodicRefreshRunnable and tells
     * onBluetoothAdapterEnabledChanged whether tasks need restarting.
     */
    private boolean mIsPeriodicRefreshActive;
    private boolean mAutoResumeWhenBluetoothEnabled;
    /**
     * Read from the manager at each startScanning. Example: with -90, a result at -95 is dropped
     * in onDeviceScanned and never reaches the worker.
     */
    private int mRssiMin;

    private PbBleScanner mScanner;

    private PbBleDeviceParser.PbBleDeviceParserCallbacks mParserCallbacks;
    /**
     * Added as a passive listener to each device created in processUnprocessedDeviceInfo. A
     * disconnect with status 0 re-puts the device so its expiry restarts from the full timeout. A
     * disconnect with any other status leaves the running timer unchanged.
     */
    private PbBleDevice.PbBleDeviceConnectionCallbacks mDeviceConnectionCallbacks = new PbBleDevice.PbBleDeviceConnectionCallbacks() {
        @Override
        public final void onDeviceConnectionStateChanged(final PbBleDevice device, final PbBleDevice.PbBleDeviceConnectionState connectionState) {
            final boolean wasDisconnected = (connectionState == PbBleDevice.PbBleDeviceConnectionState.Disconnected);
            if (wasDisconnected && device.getDisconnectionStatus() == 0) {
                // A Device disconnected with status 0 gets its timeout restarted.
                final Object deviceSyncLock = getDevicesNearbySyncLock();
                synchronized (deviceSyncLock) {
                    final long deviceMacAddress = device.getMacAddressLong();
                    final long timeout = device.getScanTimeoutMillis();
                    mDevicesProcessed.put(deviceMacAddress, device, timeout);
                }
            }
        }
    };
    
    /**
     * <p>
     * Constructs a new {@link PbDeviceScannerManager} instance.
     * </p>
     * 
     * @param context Must not be null. This is the {@link Context} used by the {@link PbDeviceScannerManager}.
     * @param manager Must not be null. This is the {@link PbBluetoothManager} instance used by the
     *        {@link PbDeviceScannerManager}.
     * @param factory Must not be null. This is the {@link PbBleDeviceFactory} instance used by the
     *        {@link PbDeviceScannerManager} to create new {@link PbBleDevice} instances as they are discovered.
     * @throws IllegalArgumentException If context, manager or factory is null.
     */
    public PbDeviceScannerManager( //
            @NonNull final Context context,
            @NonNull final PbBluetoothManager manager, //
            @NonNull final PbBleDeviceFactory factory //
            ) {
        // A null looper makes the full constructor use the main looper.
        this(context, manager, factory, null);
    }
    
    /**
     * <p>
     * Constructs a new {@link PbDeviceScannerManager} instance.
     * </p>
     * 
     * @param context Must not be null. This is the {@link Context} used by the {@link PbDeviceScannerManager}.
     * @param manager Must not be null. This is the {@link PbBluetoothManager} instance used by the
     *        {@link PbDeviceScannerManager}.
     * @param factory Must not be null. This is the {@link PbBleDeviceFactory} instance used by the
     *        {@link PbDeviceScannerManager} to create new {@link PbBleDevice} instances as they are discovered.
     * @param processingLooper If not null, the {@link Looper} used by {@link PbDeviceScannerManager} to process
     *        handler messages; otherwise the main {@link Looper} is used.
     * @throws IllegalArgumentException If context, manager or factory is null.
     */
    public PbDeviceScannerManager( //
            @NonNull final Context context,
            @NonNull final PbBluetoothManager manager, //
            @NonNull final PbBleDeviceFactory factory, //
            final Looper processingLooper //
            ) {
        // Each null argument throws IllegalArgumentException here, before any handler or
        // collection is built.
        mContext = PbRuntime
                .<Context>throwIllegalArgumentExceptionIfNull(context, "context");
        mBluetoothManager = PbRuntime.<PbBluetoothManager>throwIllegalArgumentExceptionIfNull(
                manager, "bluetoothManager");
        mDeviceFactory = PbRuntime.<PbBleDeviceFactory>throwIllegalArgumentExceptionIfNull(factory,
                "deviceFactory");

        final Looper looper = ((processingLooper != null) ? processingLooper
                : Looper.getMainLooper());
        // All three message types and both posted tasks run on this looper.
        mHandler = new PbHandler(looper, mHandlerCallback);

        mDevicesSyncLock = new Object();
        // Uses the same lock and looper as the rest of the class, so expiry callbacks are
        // serialized with the device updates that hold mDevicesSyncLock.
        mDevicesProcessed = new ExpiringIterableLongSparseArray<PbBleDevice>(
                "mDevicesProcessed", mDevicesSyncLock, DEFAULT_DEVICE_TIMEOUT_MILLIS, looper);
        mUnprocessedInfoPool = new UnprocessedInfoPool(mDevicesSyncLock);
        mDeviceInfosUnprocessed = new PbLongSparseArray<>();

        // The listener refers to mListenerManager, which is assigned a few lines below, but it
        // only reads that field when an item expires or is removed, after construction has
        // finished.
        mDevicesProcessed.addListener(new ExpiringIterableLongSparseArray.ExpiringIterableLongSparseArrayListener() {
            @Override
            public final boolean onItemExpiring(final long deviceMacAddressLong, final int idx, final Object itemObj, final long itemTimeoutLength) {
                final PbBleDevice device = (PbBleDevice) itemObj;
                // The collection receives the result of isDeviceExpiryDeferred. It is true while
                // the address still has pending triggers or the device is connecting or connected.
                return isDeviceExpiryDeferred(deviceMacAddressLong, device);
            }
            
            @Override
            public final void onItemRemoved(final long deviceMacAddressLong, final int idx, final Object itemObj, 
                final long itemTimeoutLength, final boolean isExpired) {
                final PbBleDevice device = (PbBleDevice) itemObj;
                PbLog.i(logTag, "onItemRemoved(deviceMacAddress=" + device.getMacAddressString() + ", ...)");
                // Detaching first stops a later disconnect of this removed device from
                // re-inserting it through mDeviceConnectionCallbacks.
                device.removePassiveListener(mDeviceConnectionCallbacks);
                // The device is then reset and handed to each listener in onDeviceRemoved,
                // together with its timeout length and whether it expired.
                device.reset(true);
                for (final DeviceScannerCallbacks l : mListenerManager.beginTraversing()) {
                    l.onDeviceRemoved(device, itemTimeoutLength, isExpired);
                }
                mListenerManager.endTraversing();
            }
        });
        
        // Created after the expiry listener is registered; nothing reads it before construction
        // finishes.
        mListenerManager = new PbListenerManager<>(this);
        mParserCallbacksDelegate = new PbBleDeviceParser.PbBleDeviceParserCallbacks() {
            @Override
            public final boolean isSupportedDeviceModelNumber(final int modelNumber) {
                // With no callbacks set, every model number counts as supported.
                return (mParserCallbacks == null || mParserCallbacks.isSupportedDeviceModelNumber(modelNumber));
            }
            @Override
            public final boolean isWhitelisted(final String deviceNameLower, final String macAddress) {
                return (mParserCallbacks != null ? mParserCallbacks.isWhitelisted(deviceNameLower, macAddress) : false);
            }
            @Override
            public final boolean isInForeground() {
                return (mParserCallbacks != null ? mParserCallbacks.isInForeground() : false);
            }
        };
    }

    /**
     * Callers that iterate the live collection from getScannedDevices should hold this lock, as
     * getScannedDevicesCopy does.
     */
    public Object getDevicesNearbySyncLock() {
        return mDevicesSyncLock;
    }

    /**
     * Empties the pending map and the processed devices. Infos dropped from the map are not
     * returned to the pool, and the pool itself is maintained first.
     */
    public void clear() {
        mUnprocessedInfoPool.maintain(true);
        synchronized (mDeviceInfosUnprocessed) {
            mDeviceInfosUnprocessed.clear();
        }
        synchronized (mDevicesSyncLock) {
            mDevicesProcessed.clear();
        }
    }

    @NonNull
    public ExpiringIterableLongSparseArray<PbBleDevice> getScannedDevices() {
        return mDevicesProcessed;
    }
    
    /**
     * Gets a shallow copy of the scanned devices collection.
     * 
     * @return An {@link Set<PbBleDevice>} which contains all the devices currently scanned and in range.
     */
    @NonNull
    public Set<PbBleDevice> getScannedDevicesCopy() {
        // Snapshot taken under the device lock. The LinkedHashSet keeps the collection's iteration
        // order, and later additions or expiries do not change the returned set.
        final Set<PbBleDevice> results = new LinkedHashSet<>();

        synchronized (mDevicesSyncLock) {
            final Iterator<PbBleDevice> devices = mDevicesProcessed.iterateValues();
            while (devices.hasNext()) {
                results.add(devices.next());
            }
        }

        return results;
    }

    public PbBleDevice getScannedDevice(final String macAddress) {
        // A null or empty address returns null without attempting a conversion to a long.
        if (PbStringUtils.isNullOrEmpty(macAddress)) {
            return null;
        }
        
        final long macAddressLong = PbBluetoothUtils.macAddressStringToLong(macAddress);
        return getScannedDevice(macAddressLong);
    }
    
    public PbBleDevice getScannedDevice(final long macAddressLong) {
        synchronized (mDevicesSyncLock) {
            return mDevicesProcessed.get(macAddressLong);
        }
    }

    public void setParserCallbacks(final PbBleDeviceParser.PbBleDeviceParserCallbacks callbacks) {
        mParserCallbacks = callbacks;
    }
    
    /**
     * Listeners receive scanner events and device added or removed events, each wrapped in
     * beginTraversing and endTraversing.
     */
    public void attach(final DeviceScannerCallbacks cb) {
        mListenerManager.attach(cb);
    }

    public void detach(final DeviceScannerCallbacks cb) {
        mListenerManager.detach(cb);
    }

    @Override
    public void onScanningPermissionsDenied(final PbPermiso.ResultSet permissionsDenied) {
        for (final DeviceScannerCallbacks callback : mListenerManager.beginTraversing()) {
            callback.onScanningPermissionsDenied(permissionsDenied);
        }
        mListenerManager.endTraversing();
    }

    @Override
    public void onBluetoothAdapterEnabledChanged(boolean isEnabled) {
        // Listeners are notified before the tasks change state.
        super.onBluetoothAdapterEnabledChanged(isEnabled);

        for (final DeviceScannerCallbacks callback : mListenerManager.beginTraversing()) {
            callback.onBluetoothAdapterEnabledChanged(isEnabled);
        }
        mListenerManager.endTraversing();

        // Only matters while scanning. Enabling restarts the worker and timers if they are not
        // active. Disabling stops them and runs one pool maintenance pass.
        if (mIsScanning) {
            if (isEnabled) {
                if (!mIsPeriodicRefreshActive) {
                    startScanTasks();
                }
            } else {
                stopScanTasks(true);
            }
        }
    }

    /**
     * Clears the flag first, so the direct run of mPeriodicRefreshRunnable at the end cannot
     * re-post itself. The worker is interrupted but the field keeps its reference, so
     * onScanningStarted still sees tasks as created.
     */
    private void stopScanTasks(final boolean performMaintenance) {
        mIsPeriodicRefreshActive = false;
        PbThreadUtils.interrupt(mWorkerProcessDevices, false);

        mHandler.removeMessages(MESSAGE_PROCESS_DEVICE_INFOS);
        mHandler.removeCallbacks(mPeriodicRefreshRunnable);

        if (performMaintenance) {
            mPeriodicRefreshRunnable.run();
        }
    }

    private void startScanTasks() {
        final PbDeviceScannerManager self = this;
        
        // Tears down any previous worker and scheduled messages, so two workers or two batch loops
        // never run side by side.
        stopScanTasks(false);

        mIsPeriodicRefreshActive = true;

        // The callback below runs on the worker thread once for each result dequeued from the
        // worker's queue.
        mWorkerProcessDevices = new ThreadWorker("ThreadWorker", Thread.NORM_PRIORITY, new ThreadWorker.ThreadWorkerCallbacks() {
            @Override
            public final void onThreadWorkerProcessScannedDevice(final BluetoothDevice bluetoothDevice, final int rssi, final PbBleScanRecord scanRecord) {
                //
                // Validation
                //
                if (bluetoothDevice == null) {
                    PbLog.w(logTag, "onThreadWorkerProcessScannedDevice: bluetoothDevice == null; ignoring");
                    return;
                }
                
                if (scanRecord == null) {
                    PbLog.w(logTag, "onThreadWorkerProcessScannedDevice: scanRecord == null; ignoring");
                    return;
                }
                
                //
                // Parse the device
                //
                PbBleDeviceParser parser = null;
                Set<PbBleDeviceTriggers.Trigger<?>> triggers = null;
                // The first parser returning a non-null trigger set claims the record. A result no
                // parser accepts ends at the null check below.
                for (final PbBleDeviceParser p : parsers) {
                    triggers = p.parse(bluetoothDevice, scanRecord, self.mParserCallbacksDelegate);
                    if (triggers != null) {
                        parser = p;
                        break;
                    }
                }
                
                if (parser == null) {
                    return;
                }
                
                //
                // Validate model number
                //
                final String deviceMacAddress = bluetoothDevice.getAddress();
                final int deviceModelNumber = parser.getModelNumber();
                // Goes through the delegate, so with no callbacks set, any model number a parser
                // reports is accepted.
                if (!self.mParserCallbacksDelegate.isSupportedDeviceModelNumber(deviceModelNumber)) {
                    return;
                }
                
                //
                // Update device(Obtain from the collection or factory)
                //
                triggers.add(new PbBleDeviceTriggers.TriggerSignalLevelRssi(rssi));
                final long deviceMacAddressLong = PbBluetoothUtils.macAddressStringToLong(deviceMacAddress);
                
                // Attempt to retrieve the PbBleDevice from the collection of 
                // scanned devices waiting to be processed
                // if null, then attempt to retrieve the PbBleDevice from the
                // collection of all currently scanned devices
                // if still null, then obtain or create a new device PbBleDevice instance
                UnprocessedDeviceInfo info = null;
                // An address with triggers still pending reuses its info, so triggers from several
                // scans build up in one object until the handler drains it. Otherwise a recycled
                // info with no device is acquired.
                synchronized (self.mDeviceInfosUnprocessed) {
                    info = self.mDeviceInfosUnprocessed.get(deviceMacAddressLong);
                }
                if (info == null) {
                    info = self.mUnprocessedInfoPool.acquire(bluetoothDevice, deviceMacAddressLong, deviceModelNumber);
                }
                
                // The latest parser's model number overwrites any earlier value held by a reused
                // info.
                info.modelNumber = deviceModelNumber;

                int continuousScanDurationMillis = -1;
                synchronized (self.mDevicesSyncLock) {
                    // A reused pending info keeps the device resolved earlier. A fresh info takes
                    // the factory's copy of the stored device, or a new device if none is stored.
                    // The stored device is updated later by the handler.
                    PbBleDevice device = info.device;
                    if (device == null) {
                        device = self.mDevicesProcessed.get(deviceMacAddressLong);
                        if (device == null) {
                            device = self.mDeviceFactory.createDevice(bluetoothDevice, deviceModelNumber);
                        } else {
                            device = self.mDeviceFactory.copyDevice(device);
                        }
                        info.device = device;
                    }
    
                    // Remove the first TriggerContinuousScan instance, if any 
                    final Iterator<PbBleDeviceTriggers.Trigger<?>> iterator = triggers.iterator();
                    while (iterator.hasNext()) {
                        final PbBleDeviceTriggers.Trigger<?> trigger = iterator.next();
                        if (!(trigger instanceof PbBleDeviceTriggers.TriggerContinuousScan)) {
                            continue;
                        }
    
                        iterator.remove();
    
                        // Only the first DeviceTriggerContinuousScan is actioned upon
                        if (!self.mIsContinuousScanning) {
                            PbBleDeviceTriggers.TriggerContinuousScan trig = (PbBleDeviceTriggers.TriggerContinuousScan) trigger;
                            continuousScanDurationMillis = trig.getValue().intValue();
                            PbLog.d(logTag, "onThreadWorkerProcessScannedDevice: TriggerContinuousScan continuousScanDurationMillis=" + continuousScanDurationMillis);
                        }
                        break;
                    }
    
                    // An empty trigger set after update means nothing is left to forward. The info
                    // goes back to the pool unless the pending map still holds it, since that
                    // entry is still owned by the map.
                    final boolean immediate = device.update(triggers, true);
                    if (triggers.size() == 0) {
                        synchronized (self.mDeviceInfosUnprocessed) {
                            if (self.mDeviceInfosUnprocessed.indexOfKey(deviceMacAddressLong) < 0) {
                                self.mUnprocessedInfoPool.release(info);
                            }
                        }
                    } else {
                        // Enqueue the triggers
                        info.triggers.addAll(triggers);
    
                        // Send MESSAGE_PROCESS_DEVICE_INFO immediately, and remove the 
                        // unprocessed DeviceInfo from the list if the Device became processed.
                        if (immediate) {
                            // Taken out of the pending map before the message is sent, so the
                            // periodic batch cannot process the same info a second time.
                            synchronized (self.mDeviceInfosUnprocessed) {
                                self.mDeviceInfosUnprocessed.remove(deviceMacAddressLong);
                            }
                            PbLog.i(logTag, "onThreadWorkerProcessScannedDevice: immediate == true; sending immediate MESSAGE_DEVICE_TRIGGER_CHANGED");
                            self.mHandler.obtainAndSendMessage(MESSAGE_PROCESS_DEVICE_INFO, info);
                        }
                        // Otherwise leave it in the unprocessed list for the
                        // periodic processing
                        else {
                            // Put or re-put in the pending map, where the next 1250 ms batch will
                            // pick it up.
                            synchronized (self.mDeviceInfosUnprocessed) {
                                self.mDeviceInfosUnprocessed.put(deviceMacAddressLong, info);
                            }
                        }
                    }
                }
                
                // Sent outside the device lock. Values of zero or less, including the -1 left when
                // no trigger applied, send nothing.
                if (continuousScanDurationMillis > 0) {
                    self.mHandler.obtainAndSendMessage(MESSAGE_SCANNING_CONTINUOUS_DURATION, continuousScanDurationMillis, 0);
                }
            }
        });
        // The worker starts before the timers, so results enqueued by onDeviceScanned are consumed
        // from now on.
        mWorkerProcessDevices.start();
        
        // The first batch runs 1250 ms from now and the first pool maintenance 60 s from now.
        mHandler.sendEmptyMessageDelayed(MESSAGE_PROCESS_DEVICE_INFOS, DEVICE_TRIGGER_PROCESSING_FREQUENCY_MILLIS);
        mHandler.postDelayed(mPeriodicRefreshRunnable, MAINTENANCE_FREQUENCY_MILLIS);
    }

    /**
     * Single consumer thread. onDeviceScanned enqueues pooled WorkItems from the scanner's thread,
     * and run takes them one at a time and hands each to the callback.
     */
    private static final class ThreadWorker extends Thread {
        
        private static boolean debugEnabled;

        private final String logTag;
        public interface ThreadWorkerCallbacks {
            void onThreadWorkerProcessScannedDevice(final BluetoothDevice bluetoothDevice, int rssi, final PbBleScanRecord scanRecord);
        }
        
        private final ThreadWorkerCallbacks callbacks;
        private final PbArrayBlockingQueue<WorkItem> workItemQueue;
        private final WorkItemPool workItemPool;
        
        public ThreadWorker(final String name, final int priority, final ThreadWorkerCallbacks callbacks) {
            super(name);
            logTag = name;
            setPriority(Thread.NORM_PRIORITY);
            this.callbacks = callbacks;
            // Capitalizes the first character for the pool and queue names. The name must be
            // non-empty, because substring(0, 1) throws on an empty string.
            final String nameUpper = name.substring(0, 1).toUpperCase() + name.substring(1);
            
            workItemPool = new WorkItemPool("WorkItemPool" + nameUpper);
            workItemQueue = new PbArrayBlockingQueue<WorkItem>("WorkItemQueue" + nameUpper);
        }
        
        public final void enqueue(final BluetoothDevice bluetoothDevice, final int rssi, final PbBleScanRecord scanRecord) {
            // Reuses a pooled WorkItem when one is free, so steady scanning allocates little.
            final WorkItem workItem = workItemPool.obtain(bluetoothDevice, rssi, scanRecord);
            workItemQueue.add(workItem);
        }
        
        @Override
        public final void run() {
            try {
                PbLog.i(logTag, "+run()");
                // Wakes any thread waiting on this worker's monitor once the loop is about to
                // begin.
                synchronized (this) {
                    notifyAll(); 
                }

                // The loop ends when the thread is interrupted. An interrupt while blocked in take
                // ends it through the InterruptedException handler below.
                while (!isInterrupted()) {
                    Thread.yield();
                    
                    final WorkItem workItem = workItemQueue.take();
                    
                    final BluetoothDevice bluetoothDevice = workItem.device;
                    final int rssi = workItem.rssi;
                    final PbBleScanRecord scanRecord = workItem.scanRecord;
                    
                    // An exception from one record is logged and the loop goes on, so a single bad
                    // record does not stop processing.
                    try {
                        callbacks.onThreadWorkerProcessScannedDevice(bluetoothDevice, rssi, scanRecord);
                    } catch (final Exception e) {
                        PbLog.e(logTag, "run(): Exception; continuing", e);
                    }
                    
                    // Returned to the pool after the callback, whether or not it threw. Its fields
                    // still hold the last device and record until the item is reused.
                    workItemPool.release(workItem);
                }
            } catch (final InterruptedException e) {
                PbLog.w(logTag, "run(): InterruptedException; gracefully closing thread");
            } catch (final Exception e) {
                PbLog.e(logTag, "run(): Exception; closing thread", e);
            } finally {
                PbLog.i(logTag, "-run()");
            }
        }
    }
    
    /**
     * Free list of WorkItems shared by the enqueuing thread (obtain) and the worker (release), so
     * both paths synchronize on the queue.
     */
    private static final class WorkItemPool {

        private static boolean debugEnabled;

        private final String poolName;
        private final PbArrayQueue<WorkItem> pool;

        public WorkItemPool(final String poolName) {
            this.poolName = poolName;
            this.pool = new PbArrayQueue<WorkItem>(poolName);
        }
        
        public final void release(final WorkItem workItem) {
            synchronized (pool) {
                pool.add(workItem);
            }
        }
        
        /**
         * The item is removed or created under the pool lock; populate runs outside it because the
         * caller now owns the item alone.
         */
        public final WorkItem obtain(final BluetoothDevice bluetoothDevice, int rssi, final PbBleScanRecord scanRecord) {
            WorkItem workItem;
            synchronized (pool) {
                if (pool.isEmpty()) {
                    workItem = new WorkItem();
                } else {
                    workItem = pool.remove();
                }
            }
            
            workItem.populate(bluetoothDevice, rssi, scanRecord);
            
            return workItem;
        }
    }
    
    /**
     * Mutable holder for one scan result while it waits in the worker queue.
     */
    private static final class WorkItem {
        private BluetoothDevice device;
        private int rssi;
        private PbBleScanRecord scanRecord;
        
        private WorkItem() {
        }
        
        public final void populate(final BluetoothDevice bluetoothDevice, final int rssi, final PbBleScanRecord scanRecord) {
            this.device = bluetoothDevice;
            this.rssi = rssi;
            this.scanRecord = scanRecord;
        }
    }
    
    @Override
    public void onScanningStarted(final boolean isContinuous) {
        PbLog.v(logTag, "onScanningStarted(" + isContinuous + ")");

        if (mWorkerProcessDevices != null) {
            return;
        }

        mIsScanning = true;

        final boolean isBluetoothAdapterEnabled = mScanner.isBluetoothAdapterEnabled();
        // With the adapter off, scanning is still marked active, so a later enable in
        // onBluetoothAdapterEnabledChanged starts the tasks.
        if (isBluetoothAdapterEnabled) {
            startScanTasks();
        } else {
            stopScanTasks(true);
        }

        for (final DeviceScannerCallbacks callback : mListenerManager.beginTraversing()) {
            callback.onScanningStarted(isBluetoothAdapterEnabled);
        }
        mListenerManager.endTraversing();
    }

    @Override
    public void onScanningStartFailed() {
    }
    
    @Override
    public void onScanningPaused(final long scanningElapsedMillis, boolean isBluetoothAdapterEnabled) {
        // A pause ends any continuous window, so the next TriggerContinuousScan seen by the worker
        // is acted on again.
        mIsContinuousScanning = false;

        for (final DeviceScannerCallbacks callback : mListenerManager.beginTraversing()) {
            callback.onScanningPaused(scanningElapsedMillis, isBluetoothAdapterEnabled);
        }
        mListenerManager.endTraversing();
    }

    @Override
    public void onScanningResumed(final long scanningElapsedMillis) {
        for (final DeviceScannerCallbacks callback : mListenerManager.beginTraversing()) {
            callback.onScanningResumed(scanningElapsedMillis);
        }
        mListenerManager.endTraversing();
    }

    @Override
    public void onScanningStopped(final long scanningElapsedMillis) {
        for (final DeviceScannerCallbacks callback : mListenerManager.beginTraversing()) {
            callback.onScanningStopped(scanningElapsedMillis);
        }
        mListenerManager.endTraversing();
    }

    /**
     * Keeps a device while triggers for it wait in the pending map, so it is not removed just
     * before the batch re-puts it, or while it is connecting or connected.
     */
    private boolean isDeviceExpiryDeferred(final long deviceMacAddressLong, final PbBleDevice device) {
        boolean isDeferred = false;
        
        // Defer Device removal if it has unprocessed triggers or is connecting/connected
        final int unprocessedIdx;
        synchronized (mDeviceInfosUnprocessed) {
            unprocessedIdx = mDeviceInfosUnprocessed.indexOfKey(deviceMacAddressLong);
        }

        if (unprocessedIdx >= 0) {
            PbLog.w(logTag, "onItemExpiring: deviceMacAddressLong=" + deviceMacAddressLong + " exists in mDeviceInfosUnprocessed; resetting the item timeout");
            isDeferred = true;
        } else if (device.getIsConnectingOrConnected()) {
            PbLog.w(logTag, "onItemExpiring: deviceMacAddressLong=" + deviceMacAddressLong + " is connecting or connected; resetting the item timeout");
            isDeferred = true;
        }
        
        return isDeferred;
    }

    public void setAutoResumeWhenBluetoothEnabled(boolean isAutoResume) {
        mAutoResumeWhenBluetoothEnabled = isAutoResume;
    }

    public boolean isScanning() {
        return mIsScanning;
    }

    /**
     * true runs startScanning with no continuous window; false runs stopScanning.
     */
    public boolean scan(final boolean on) {
        return (on ? startScanning() : stopScanning());
    }

    /**
     * Does its work only while scanning: it stops expiry, interrupts and drops the worker, stops
     * and drops the scanner, and removes every handler message and posted task. It returns true in
     * all cases.
     */
    public boolean stopScanning() {
        try {
            PbLog.i(logTag, "+stopScanning()");
            
            if (mIsScanning) {
                mIsScanning = false;
                mIsContinuousScanning = false;
                
                mDevicesProcessed.stop();
                PbThreadUtils.interrupt(mWorkerProcessDevices, false);
                mWorkerProcessDevices = null;
                
                if (mScanner != null) {
                    try {
                        // An IllegalStateException from stopping the scanner is swallowed, so the
                        // remaining teardown still runs.
                        mScanner.stop();
                    } catch (final IllegalStateException e) {
                        // ignored
                    }
                    mScanner = null;
                }

                // A null token removes all messages and callbacks, which covers the batch loop,
                // pending immediate messages and the refresh runnable.
                mHandler.removeCallbacksAndMessages(null);
            }
        } finally {
            PbLog.i(logTag, "-stopScanning()");
        }
        
        return true;
    }
    
    public boolean startScanning() {
        return startScanning(-1);
    }
    
    /**
     * Tears down any prior scan and clears all devices, then builds a fresh scanner from the
     * manager's settings. A value of zero or less means no initial continuous window.
     */
    public boolean startScanning(final int initialContinuousDurationMillis) {
        try {
            PbLog.i(logTag, "+startScanning(initialContinuousDurationMillis=" + initialContinuousDurationMillis + ")");
            stopScanning();
            clear();
    
            mRssiMin = mBluetoothManager.getBleScanRssiMin();
            final int scannerVersion = mBluetoothManager.getBleSdkVersion();
            final int scannerMode = mBluetoothManager.getBleScanMode();
    
            mScanner = new PbBleScanner(mContext, mBluetoothManager, scannerVersion, scannerMode, this);
            mScanner.setAutoResumeWhenBluetoothEnabled(mAutoResumeWhenBluetoothEnabled);
    
            final int bleActiveMillis = mBluetoothManager.getBleScanDurationMillis();
            final int bleInactiveMillis = mBluetoothManager.getBleScanPauseMillis();
            // Example: 5000 sets continuous mode for the scanner's first window; the default of -1
            // leaves it off.
            mIsContinuousScanning = (initialContinuousDurationMillis > 0);
            mScanner.setContinuousDuration(initialContinuousDurationMillis);
            mIsScanning = mScanner.start(bleActiveMillis, bleInactiveMillis);
            PbLog.v(logTag, "startScanning: mIsScanning=" + mIsScanning);
            
            // On a failed start the continuous flag is reset and each listener gets
            // onScanningStartFailed; the method returns false.
            if (!mIsScanning) {
                mIsContinuousScanning = false;

                for (final DeviceScannerCallbacks callback : mListenerManager.beginTraversing()) {
                    callback.onScanningStartFailed();
                }
                mListenerManager.endTraversing();
            }
            
            return mIsScanning;
        } finally {
            PbLog.i(logTag, "-startScanning(initialContinuousDurationMillis=" + initialContinuousDurationMillis + ")");
        }
    }

    @Override
    public void onDeviceScanned(@NonNull final BluetoothDevice bluetoothDevice, final int rssi, @NonNull final PbBleScanRecord scanRecord) {
        //
        // Validation
        //
        PbRuntime.<BluetoothDevice>throwIllegalArgumentExceptionIfNull(bluetoothDevice, "bluetoothDevice");
        PbRuntime.<PbBleScanRecord>throwIllegalArgumentExceptionIfNull(scanRecord, "scanRecord");
        
        final String deviceMacAddress = bluetoothDevice.getAddress();
        final boolean isDebugDeviceFilterValid = ((DEBUG_DEVICE_ADDRESS_FILTER.size()) > 0 && 
            !DEBUG_DEVICE_ADDRESS_FILTER.contains(deviceMacAddress));
        
        if (isDebugDeviceFilterValid) {
            if (DEBUG_LOG_IGNORED_DEVICE) {
                PbLog.w(logTag, "onDeviceScanned: " + deviceMacAddress + " not in DEBUG_DEVICE_ADDRESS_FILTER; ignoring");
            }
            return;
        }
        
        // Ignore if not currently scanning
        if (!mIsScanning) {
            PbLog.w(logTag, "onDeviceScanned: mIsScanning == false; ignoring");
            return;
        }

        // The prefix is lowercased to match macAddressPrefixes. Devices from other manufacturers
        // return silently, without the log line used for weak signals.
        final String devicePrefix = PbBleDeviceParser.getMacAddressManufacturer(deviceMacAddress);
        if (!macAddressPrefixes.contains(devicePrefix.toLowerCase())) {
            return;
        } else if (rssi < mRssiMin) {
            PbLog.w(logTag, "onDeviceScanned: rssi < " + mRssiMin + "; ignoring");
            return;
        }

        // Results that arrive before onScanningStarted has created the worker, or after
        // stopScanning has dropped it, are discarded.
        if (mWorkerProcessDevices != null) {
            mWorkerProcessDevices.enqueue(bluetoothDevice, rssi, scanRecord);
        }
    }

    /**
     * Takes entries one at a time from index 0 under the map's lock, and processes each outside
     * it, so the worker can keep adding while the batch runs. The loop ends when the map is empty.
     */
    private void processUnprocessedDeviceInfos() {
        while (true) {
            UnprocessedDeviceInfo unprocessedInfo = null;

            synchronized (mDeviceInfosUnprocessed) {
                if (mDeviceInfosUnprocessed.size() == 0) {
                    break;
                }

                unprocessedInfo = mDeviceInfosUnprocessed.removeAt(0);
            }

            processUnprocessedDeviceInfo(unprocessedInfo);
        }
    }

    /**
     * Runs on the handler thread. It gets or creates the stored device, restarts its expiry,
     * applies the accumulated triggers and announces new devices. It then recycles the info, whose
     * triggers are cleared on the next acquire.
     */
    private void processUnprocessedDeviceInfo(final UnprocessedDeviceInfo unprocessedInfo) {
        if (unprocessedInfo == null) {
            PbLog.w(logTag, "processUnprocessedDeviceInfo: unprocessedInfo == null; ignoring");
            return;
        }

        final BluetoothDevice bluetoothDevice = unprocessedInfo.bluetoothDevice;
        final long deviceMacAddress = unprocessedInfo.macAddressLong;
        final int deviceModelNumber = unprocessedInfo.modelNumber;
        final Set<PbBleDeviceTriggers.Trigger<?>> triggers = unprocessedInfo.triggers;
        
        synchronized (mDevicesSyncLock) {
            boolean isNew = false;
            
            // Get the Device from the collection of all currently scanned
            // devices, or create a new one
            PbBleDevice device = mDevicesProcessed.get(deviceMacAddress);
            isNew = (device == null);
            if (isNew) {
                device = mDeviceFactory.createDevice(bluetoothDevice, deviceModelNumber);
                // Only a newly created device gets the connection listener, so each stored device
                // carries it once.
                device.addPassiveListener(mDeviceConnectionCallbacks);
            }
            
            // Restart/update the timeout
            final long minTimeoutMillis = device.getScanTimeoutMillis();
            // Example: with a device timeout of 30000 ms the entry expires 30 s after the last
            // processed scan, unless the expiry is deferred.
            mDevicesProcessed.put(deviceMacAddress, device, minTimeoutMillis);

            // Accept the pending triggers
            device.update(triggers, isNew);

            // onDeviceAdded fires while the device lock is still held, after the first update, so
            // listeners see a device that is already populated.
            if (isNew) {
                for (final DeviceScannerCallbacks l : mListenerManager.beginTraversing()) {
                    l.onDeviceAdded(device);
                }

                mListenerManager.endTraversing();
            }
        }
        
        mUnprocessedInfoPool.release(unprocessedInfo);
    }

    /**
     * Free list of UnprocessedDeviceInfo objects. The pool has its own monitor, and trigger sets
     * are cleared under the shared device lock.
     */
    private static class UnprocessedInfoPool {

        private static boolean isDebug;

        private static final String logTag = PbLog.TAG(UnprocessedInfoPool.class);
        
        private final Object syncLock;
        private final PbArrayQueue<UnprocessedDeviceInfo> pool;
        
        public UnprocessedInfoPool(@NonNull final Object deviceTriggersSyncLock) {
            // Must be the same lock the worker and handler hold while they read or add triggers,
            // so clearing a recycled set does not race with them.
            this.syncLock = PbRuntime.throwIllegalArgumentExceptionIfNull(deviceTriggersSyncLock, "deviceTriggersSyncLock");
            this.pool = new PbArrayQueue<UnprocessedDeviceInfo>("QueuePbDevicesUnprocessedInfoPool");
        }

        /**
         * Called from the refresh runnable and from clear; it runs the queue's maintenance under
         * the pool monitor.
         */
        public final void maintain(final boolean optimize) {
            synchronized (this.pool) {
                this.pool.maintenance(true); 
            }
        }
        
        public final void release(final UnprocessedDeviceInfo unprocessedInfo) {
            synchronized (pool) {
                pool.add(unprocessedInfo);
            }
        }

        /**
         * Reuses a pooled info or makes a new one, fills in the identity fields and empties the
         * triggers. It sets device to null so the worker resolves the device again.
         */
        public final UnprocessedDeviceInfo acquire(final BluetoothDevice bluetoothDevice
            , final long deviceMacAddress, final int deviceModelNumber) {
            
            synchronized (pool) {
                final UnprocessedDeviceInfo unprocessedDeviceInfo = (pool.size() == 0 ?
                    new UnprocessedDeviceInfo() : pool.remove());
                
                unprocessedDeviceInfo.bluetoothDevice = bluetoothDevice;
                unprocessedDeviceInfo.macAddressLong = deviceMacAddress;
                unprocessedDeviceInfo.modelNumber = deviceModelNumber;
                synchronized (syncLock) {
                    unprocessedDeviceInfo.triggers.clear();
                }
                
                unprocessedDeviceInfo.device = null;

                return unprocessedDeviceInfo;
            }
        }
    }

    /**
     * Carries one address's pending triggers and identity from the worker to the handler. The same
     * object moves between the pending map, handler messages and the pool.
     */
    private static final class UnprocessedDeviceInfo {
        
        private UnprocessedDeviceInfo() {
        }
        
        public BluetoothDevice bluetoothDevice;
        
        public long macAddressLong;
        
        public int modelNumber;
        
        /**
         * Final and reused across pool cycles; acquire empties it before each reuse.
         */
        public final Set<PbBleDeviceTriggers.Trigger<?>> triggers = new LinkedHashSet<>();
        
        /**
         * The worker's own copy or new instance, used to decide whether an update is immediate;
         * acquire resets it to null.
         */
        public PbBleDevice device;
        
        /**
         * Builds a one-line description for log output, including a summary of the triggers and of
         * the device.
         */
        @Override
        public final String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append(this.getClass().getSimpleName()).append('@').append(Integer.toHexString(hashCode())).append('{');

            sb.append("mBluetoothDevice=").append(bluetoothDevice);
            sb.append(", mBluetoothDeviceMacAddressLong=").append(macAddressLong);
            sb.append(", mDeviceModelNumber=").append(modelNumber);
            sb.append(", mTriggers(").append(triggers.size()).append(")=").append(PbBleDeviceTriggers.Trigger.toString(triggers));
            sb.append(", mDevice=").append((device != null ? device.toString(true) : null));

            sb.append('}');

            return sb.toString();
        }
    }

    /**
     * Interval of the batch drain of pending infos (1250 ms), and of pool maintenance (60 s).
     */
    private static final int DEVICE_TRIGGER_PROCESSING_FREQUENCY_MILLIS = 1250;
    private static final int MAINTENANCE_FREQUENCY_MILLIS = 60 * 1000;

    /**
     * Distinct ids 100, 101 and 102 for the three messages handled by mHandlerCallback.
     */
    private static final int MESSAGE_SCANNING_CONTINUOUS_DURATION = 100;
    private static final int MESSAGE_PROCESS_DEVICE_INFO = (MESSAGE_SCANNING_CONTINUOUS_DURATION + 1);
    private static final int MESSAGE_PROCESS_DEVICE_INFOS = (MESSAGE_SCANNING_CONTINUOUS_DURATION + 2);

    /**
     * Adds device lifecycle events to the scanner callbacks with empty defaults. Subclasses
     * override only what they need, and onDeviceRemoved gets the removal's expiry flag as
     * isTimeout.
     */
    public static class DeviceScannerCallbacks extends PbBleScanner.PbBleScannerCallbacks {

        public void onDeviceAdded(@NonNull final PbBleDevice device) {
        }

        public void onDeviceRemoved(@NonNull final PbBleDevice device, final long timeoutLengthMillis, final boolean isTimeout) {
        }
    }
}
