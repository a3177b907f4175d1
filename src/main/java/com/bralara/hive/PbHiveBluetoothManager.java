/*
 * Connects the app to a BLE device scanner. It turns the scanner's callbacks into two flags,
 * scanning-started and adapter-enabled, and keeps an ongoing notification and the device manager
 * in step with them. When a device is found or lost, it attaches or detaches per-feature listeners
 * and checks whether the signed-in user owns or shares that device's MAC address. Only authorized
 * devices reach the registered PbHiveBluetoothManagerCallbacks. Click, RSSI, temperature and
 * motion events come in through the listener fields and are forwarded to private handlers, most of
 * which pass them to the device manager.
 */
package com.bralara.hive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.bralara.bluetooth.PbBluetoothManager;
import com.bralara.bluetooth.PbBluetoothManagerCallbacks;
import com.bralara.bluetooth.PbDeviceScannerManager;
import com.bralara.bluetooth.content.PbBluetoothPreferences;
import com.bralara.bluetooth.devices.PbBleDevice;
import com.bralara.bluetooth.devices.PbBleDeviceFactory;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureDoubleClick;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureLongClick;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureMotion;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureShortClick;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureSignalLevelRssi;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureTemperatureCelsius;
import com.bralara.bluetooth.devices.PbBleDeviceParser;
import com.bralara.common.PbListenerManager;
import com.bralara.common.annotations.NonNullNonEmpty;
import com.bralara.common.app.PbPermiso;
import com.bralara.common.logging.PbLog;
import com.bralara.common.math.Quaternion;
import com.bralara.common.notification.PbNotification;
import com.bralara.common.notification.PbNotificationBuilder;
import com.bralara.hive.PbHiveDeviceManager.ClickType;
import com.bralara.hive.data.RealmDeviceModel;
import com.bralara.hive.data.RealmUserModel;

import io.realm.Realm;

import java.util.Set;

public class PbHiveBluetoothManager extends PbHiveSubManager {
    private static final String TAG = PbLog.TAG(PbHiveBluetoothManager.class);

    private static final boolean FEATURE_ATTEMPT_DEVICE_WAKE_UP = false;

    /**
     * ONGOING serves both as the notification id and as the PendingIntent request code in
     * makeOngoingNotification, so each rebuilt notification replaces the one before it.
     */
    public interface Notifications {
        int ONGOING = 100;
    }

    /**
     * Listeners hear only about devices that pass isAuthorizedDevice at the moment of the add or
     * remove; unauthorized devices go only to the device manager.
     */
    public interface PbHiveBluetoothManagerCallbacks {
        void onAuthorizedBluetoothDeviceAdded(PbBleDevice device);
        void onAuthorizedBluetoothDeviceRemoved(PbBleDevice device, long elapsedMillis, boolean wasConnected);
    }

    /**
     * Walked with beginTraversing/endTraversing in onDeviceAdded and onDeviceRemoved, and changed
     * through attach and detach.
     */
    private final PbListenerManager<PbHiveBluetoothManagerCallbacks> mListenerManager;
    /**
     * These initializers run in text order after super(hiveManager) returns, and each later one
     * depends on the context or objects above it. Reordering them would hand null into a
     * constructor.
     */
    private final Context mApplicationContext = getApplicationContext();
    private final PbBluetoothPreferences mBluetoothPreferences = new PbBluetoothPreferences(mApplicationContext);
    /**
     * The factory builds PbBleDevice instances for the scanner, and debug speech is always
     * reported as off.
     */
    private final PbBleDeviceFactory mDeviceFactory = new PbBleDeviceFactory(new PbBleDevice.PbBleDeviceCallbacks() {
        @Override public Context getApplicationContext() { return mApplicationContext; }
        @Override public boolean isDebugSpeakEnabled() { return false; }
    });
    /**
     * Every scan tuning getter reads PbBluetoothPreferences at call time instead of caching, so
     * saved preference values reach the Bluetooth manager whenever it asks for them.
     */
    private final PbBluetoothManager mBluetoothManager = new PbBluetoothManager(new PbBluetoothManagerCallbacks() {
        @Override public Context getApplicationContext() { return mApplicationContext; }
        @Override public boolean getDebugScanSoundsEnabled() { return mBluetoothPreferences.getDebugScanSoundsEnabled(); }
        @Override public int getBleSdkVersion() { return mBluetoothPreferences.getBleSdkVersion(); }
        @Override public int getBleScanDurationMillis() { return mBluetoothPreferences.getBleScanDurationMillis(); }
        @Override public int getBleScanPauseMillis() { return mBluetoothPreferences.getBleScanPauseMillis(); }
        @Override public int getBleScanMode() { return mBluetoothPreferences.getBleScanMode(); }
        @Override public int getBleScanRssiMin() { return mBluetoothPreferences.getBleScanRssiMin(); }
    });
    /**
     * The scanner takes the Bluetooth manager for radio access and the factory to build device
     * objects; all scan start/stop and device add/remove events come back through the callbacks
     * attached in the constructor.
     */
    private final PbDeviceScannerManager mDeviceScannerManager = new PbDeviceScannerManager(mApplicationContext, mBluetoothManager, mDeviceFactory);

    /**
     * Last adapter state recorded by setIsBluetoothAdapterEnabled. It can lag the live adapter,
     * because it is only refreshed on scanner callbacks or a scanning-state change.
     */
    private boolean mIsBluetoothAdapterEnabled;
    private boolean mIsScanningStarted;
    /**
     * The last notification built, kept so that onBluetoothScanningStateChanged can cancel that
     * exact instance when scanning stops.
     */
    private PbNotification mOngoingNotification;

    /**
     * The listeners are stored as fields so that removeListeners can pass back the same instances
     * addListeners registered; a fresh anonymous object would not match anything on the device.
     */
    private final PbBleDeviceFeatures.IFeatureSignalLevelRssiListener mFeatureSignalLevelRssiListener;
    private final PbBleDeviceFeatures.IFeatureShortClickListener mFeatureShortClickListener;
    private final PbBleDeviceFeatures.IFeatureLongClickListener mFeatureLongClickListener;
    private final PbBleDeviceFeatures.IFeatureDoubleClickListener mFeatureDoubleClickListener;
    private final PbBleDeviceFeatures.IFeatureTemperatureCelsiusListener mFeatureTemperatureCelsiusListener;
    private final PbBleDeviceFeatures.IFeatureMotionListener mFeatureMotionListener;

    public PbHiveBluetoothManager(@NonNull final PbHiveManager hiveManager) {
        super(hiveManager);
        // Reads the configuration once at construction; a later change to the configuration value
        // does not reach the scanner.
        mDeviceScannerManager.setAutoResumeWhenBluetoothEnabled(getHiveManagerConfiguration().getAutoResumeBluetoothScanning());
        // A model number is accepted only if RealmDeviceModel supports it, and whitelisting is
        // always refused, so support depends on the model number alone.
        mDeviceScannerManager.setParserCallbacks(new PbBleDeviceParser.PbBleDeviceParserCallbacks() {
            @Override
            public boolean isSupportedDeviceModelNumber(int deviceModelNumber) {
                return RealmDeviceModel.isDeviceModelNumberSupported(deviceModelNumber);
            }

            @Override
            public boolean isInForeground() {
                return PbHiveBluetoothManager.this.getIsForegrounded();
            }

            @Override
            public boolean isWhitelisted(String deviceNameLower, String macAddress) {
                return false;
            }
        });
        // Every scanner event is forwarded to the private handler of the same name below.
        mDeviceScannerManager.attach(new PbDeviceScannerManager.DeviceScannerCallbacks() {
            @Override public void onScanningPermissionsDenied(PbPermiso.ResultSet permissionResultSet) { PbHiveBluetoothManager.this.onScanningPermissionsDenied(permissionResultSet); }
            @Override public void onScanningStarted(boolean isBluetoothAdapterEnabled) { PbHiveBluetoothManager.this.onScanningStarted(isBluetoothAdapterEnabled); }
            @Override public void onScanningStartFailed() { PbHiveBluetoothManager.this.onScanningStartFailed(); }
            @Override public void onScanningPaused(long scanningElapsedMillis, boolean isBluetoothAdapterEnabled) { PbHiveBluetoothManager.this.onScanningPaused(scanningElapsedMillis, isBluetoothAdapterEnabled); }
            @Override public void onScanningResumed(long scanningElapsedMillis) { PbHiveBluetoothManager.this.onScanningResumed(scanningElapsedMillis); }
            @Override public void onScanningStopped(long scanningElapsedMillis) { PbHiveBluetoothManager.this.onScanningStopped(scanningElapsedMillis); }
            @Override public void onDeviceAdded(@NonNull PbBleDevice device) { PbHiveBluetoothManager.this.onDeviceAdded(device); }
            @Override public void onDeviceRemoved(@NonNull PbBleDevice device, long deviceConnectionElapsedMillis, boolean isConnecting) {
                PbHiveBluetoothManager.this.onDeviceRemoved(device, deviceConnectionElapsedMillis, isConnecting);
            }
        });
        mListenerManager = new PbListenerManager<PbHiveBluetoothManagerCallbacks>(this);

        // Each feature listener forwards to its private handler and returns that handler's result.
        mFeatureSignalLevelRssiListener = new PbBleDeviceFeatures.IFeatureSignalLevelRssiListener() {
            @Override
            public boolean onFeatureChanged(@NonNull IFeatureSignalLevelRssi feature) {
                return onFeatureSignalLevelRssiChanged(feature);
            }
        };
        mFeatureShortClickListener = new PbBleDeviceFeatures.IFeatureShortClickListener() {
            @Override
            public boolean onFeatureChanged(@NonNull IFeatureShortClick feature) {
                return onFeatureShortClickChanged(feature);
            }
        };
        mFeatureLongClickListener = new PbBleDeviceFeatures.IFeatureLongClickListener() {
            @Override
            public boolean onFeatureChanged(@NonNull IFeatureLongClick feature) {
                return onFeatureLongClickChanged(feature);
            }
        };
        mFeatureDoubleClickListener = new PbBleDeviceFeatures.IFeatureDoubleClickListener() {
            @Override
            public boolean onFeatureChanged(@NonNull IFeatureDoubleClick feature) {
                return onFeatureDoubleClickChanged(feature);
            }
        };
        mFeatureTemperatureCelsiusListener = new PbBleDeviceFeatures.IFeatureTemperatureCelsiusListener() {
            @Override
            public boolean onFeatureChanged(@NonNull IFeatureTemperatureCelsius feature) {
                return onFeatureTemperatureCelsiusChanged(feature);
            }
        };
        mFeatureMotionListener = new PbBleDeviceFeatures.IFeatureMotionListener() {
            @Override
            public boolean onMotionEventDiscovered(@NonNull IFeatureMotion feature, @NonNull Set<Byte> motionEventRequestTypes) {
                return PbHiveBluetoothManager.this.onMotionEventDiscovered(feature, motionEventRequestTypes);
            }

            @Override
            public boolean onFeatureMotionIsMovedChanged(@NonNull IFeatureMotion feature, boolean isMoved) {
                return PbHiveBluetoothManager.this.onFeatureMotionIsMovedChanged(feature, isMoved);
            }

            @Override
            public boolean onFeatureMotionOrientationChanged(@NonNull IFeatureMotion feature, @NonNull Quaternion orientationQuaternion) {
                return PbHiveBluetoothManager.this.onFeatureMotionOrientationChanged(feature, orientationQuaternion);
            }
        };
    }


    PbDeviceScannerManager getDeviceScannerManager() { return mDeviceScannerManager; }
    public PbBluetoothPreferences getBluetoothPreferences() { return mBluetoothPreferences; }


    private PbNotification makeOngoingNotification(int smallIconResId, int contentTextResId) {
        // Tapping the notification opens the platform manager's main activity class.
        final Intent notificationIntent = new Intent(mApplicationContext, mPlatformManager.getClassActivityMain());
        // FLAG_UPDATE_CURRENT with the fixed ONGOING request code reuses one PendingIntent and
        // only refreshes its extras each time the notification is rebuilt.
        final PbNotificationBuilder builder = new PbNotificationBuilder(mApplicationContext, "notification_channel_pb_hive_manager")
                .setOngoing(true)
                .setSmallIcon(smallIconResId)
                .setContentTitle(R.string.app_name)
                .setContentText(contentTextResId)
                .setContentIntentActivity(Notifications.ONGOING, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new PbNotification(Notifications.ONGOING, builder);
    }


    PbBleDevice getScannedDevice(@NonNullNonEmpty String macAddressUppercase) {
        // The lookup key must be the non-empty uppercase MAC form the scanner stores.
        return mDeviceScannerManager.getScannedDevice(macAddressUppercase);
    }
    public PbBleDevice createDevice(String macAddress, int deviceModelNumber) {
        return mDeviceFactory.createDevice(macAddress, deviceModelNumber);
    }

    public void attach(PbHiveBluetoothManagerCallbacks listener) { mListenerManager.attach(listener); }
    public void detach(PbHiveBluetoothManagerCallbacks listener) { mListenerManager.detach(listener); }

    public boolean isBluetoothLowEnergySupported() { return mBluetoothManager.isBluetoothLowEnergySupported(); }
    public boolean isBluetoothAdapterEnabled() { return mBluetoothManager.isBluetoothAdapterEnabled(); }
    public void bluetoothAdapterEnable(boolean enable) {
        mBluetoothManager.bluetoothAdapterEnable(enable);
    }
    public void bluetoothAdapterStateToggle() {
        mBluetoothManager.bluetoothAdapterStateToggle();
    }



    public void onAttemptPermissionsCheckSuccess() {
        // Scanning starts on a successful permission check only when the hive configuration asks
        // for auto-start; otherwise a caller must call scanningStart.
        if (getHiveManagerConfiguration().getAutoStartBluetoothScanning()) {
            scanningStart();
        }
    }

    public void onSignedOut() {
        // Stopping scanning on sign-out clears the ongoing notification through
        // setIsScanningStarted(false).
        scanningStop();
    }

    /**
     * Convenience method to check if Bluetooth scanning is started.
     * @return true if Bluetooth scanning was started
     */
    public boolean isScanning() {
        // Asks the scanner directly, so the answer can differ from mIsScanningStarted between a
        // start/stop request and the matching scanner callback.
        return mDeviceScannerManager.isScanning();
    }

    /**
     * Start the Bluetooth scanning process.
     * @return true if the BLE scanner was successfully started.
     */
    public boolean scanningStart() {
        // A false result stores false, which updates the notification only if scanning was
        // previously recorded as started.
        boolean result = mDeviceScannerManager.startScanning();
        setIsScanningStarted(result);
        return result;
    }

    /**
     * Stop the Bluetooth scanning process.
     */
    public void scanningStop() {
        // The flag is cleared before the scanner is stopped, so the notification is cancelled
        // right away, and the later onScanningStopped callback finds nothing changed.
        setIsScanningStarted(false);
        mDeviceScannerManager.stopScanning();
    }

    private boolean setIsScanningStarted(boolean scanningStarted) {
        // Fills in the live adapter state from the Bluetooth manager, unlike the scanner
        // callbacks, which pass the state they observed.
        return setIsScanningStarted(scanningStarted, isBluetoothAdapterEnabled());
    }

    private boolean setIsScanningStarted(boolean scanningStarted, boolean bluetoothAdapterEnabled) {
        PbLog.i(TAG, "setIsScanningStarted(isScanningStarted=" + scanningStarted + ", isBluetoothAdapterEnabled=" + bluetoothAdapterEnabled + ")");
        // A repeated value, such as two stops in a row, leaves changed false and triggers no
        // toast, notification or device-manager update.
        boolean changed = (mIsScanningStarted != scanningStarted);
        mIsScanningStarted = scanningStarted;
        if (changed) {
            // The started/stopped toast appears only when logging is enabled.
            if (PbLog.isEnabled()) {
                final int msg = (scanningStarted ? R.string.scanning_started : R.string.scanning_stopped);
                mPlatformManager.showToastLong(msg, true);
            }
            // The adapter flag is written only when the scanning state changes.
            // setIsBluetoothAdapterEnabled already calls onBluetoothScanningStateChanged when the
            // adapter flag flips, so the outer call runs only if it did not. For example, going
            // from (false,false) to (true,true) refreshes once, inside the adapter setter, and
            // going from (false,true) to (true,true) refreshes once, here.
            final boolean changedAdapterStateAlso = setIsBluetoothAdapterEnabled(bluetoothAdapterEnabled);
            if (!changedAdapterStateAlso) {
                onBluetoothScanningStateChanged();
            }
        }
        return changed;
    }

    private boolean setIsBluetoothAdapterEnabled(boolean bluetoothAdapterEnabled) {
        PbLog.v(TAG, "setIsBluetoothAdapterEnabled(isBluetoothAdapterEnabled=" + bluetoothAdapterEnabled + ")");
        // An unchanged value triggers nothing; onScanningPaused and onScanningResumed rely on this
        // to refresh only on a real adapter transition.
        boolean changed = (mIsBluetoothAdapterEnabled != bluetoothAdapterEnabled);
        mIsBluetoothAdapterEnabled = bluetoothAdapterEnabled;
        if (changed) {
            onBluetoothScanningStateChanged();
        }
        return changed;
    }

    /**
     * Three outcomes: scanning with the adapter on shows a "scanning" notification, scanning with
     * the adapter off shows "waiting for bluetooth", and not scanning cancels the last
     * notification built.
     */
    private void onBluetoothScanningStateChanged() {
        if (mIsScanningStarted) {
            if (mIsBluetoothAdapterEnabled) {
                mOngoingNotification = makeOngoingNotification(R.drawable.ic_scanning_white_18dp, R.string.scanning);
            } else {
                mOngoingNotification = makeOngoingNotification(R.drawable.ic_pause_circle_outline_white_24dp, R.string.waiting_for_bluetooth);
            }
            PbLog.i(TAG, "onBluetoothScanningStateChanged: showNotification(mOngoingNotification == " + mOngoingNotification + ")");
            mPlatformManager.showNotification(mOngoingNotification);
        } else {
            PbLog.i(TAG, "onBluetoothScanningStateChanged: cancelNotification(mOngoingNotification == " + mOngoingNotification + ")");
            mPlatformManager.cancelNotification(mOngoingNotification);
        }
        // The device manager gets both flags every time, whichever one changed.
        getDeviceManager().onBluetoothScanningStateChanged(mIsScanningStarted, mIsBluetoothAdapterEnabled);
    }

    /**
     * @param deniedPermissionResultSet A set of permissions that were denied by the user at runtime.
     */
    private void onScanningPermissionsDenied(PbPermiso.ResultSet deniedPermissionResultSet) {
        // Denied permissions are only logged; the scanning flags and notification stay as they
        // are.
        PbLog.d(TAG, "+onScanningPermissionsDenied(resultSet=" + deniedPermissionResultSet + ")");
        PbLog.d(TAG, "-onScanningPermissionsDenied(resultSet=" + deniedPermissionResultSet + ")");
    }

    private void onScanningStarted(boolean isBluetoothAdapterEnabled) {
        PbLog.d(TAG, "+onScanningStarted(" + isBluetoothAdapterEnabled + ")");
        // Uses the adapter state reported by the scanner, not a fresh query, so the notification
        // matches what the scanner saw.
        setIsScanningStarted(true, isBluetoothAdapterEnabled);
        PbLog.d(TAG, "-onScanningStarted(" + isBluetoothAdapterEnabled + ")");
    }
    
    private void onScanningStartFailed() {
        PbLog.d(TAG, "+onScanningStartFailed()");
        // Records scanning as not started with the live adapter state, cancelling any notification
        // if it had been marked as started.
        setIsScanningStarted(false);
        PbLog.d(TAG, "-onScanningStartFailed()");
    }

    private void onScanningPaused(long scanningElapsedMillis, boolean isBluetoothAdapterEnabled) {
        PbLog.d(TAG, "+onScanningPaused(" + scanningElapsedMillis + ", " + isBluetoothAdapterEnabled + ")");
        // Pausing leaves mIsScanningStarted set and updates only the adapter flag. With the
        // adapter off, the notification switches to "waiting for bluetooth"; with the adapter
        // still on, nothing is refreshed.
        setIsBluetoothAdapterEnabled(isBluetoothAdapterEnabled);
        PbLog.d(TAG, "-onScanningPaused(" + scanningElapsedMillis + ", " + isBluetoothAdapterEnabled + ")");
    }

    private void onScanningResumed(long scanningElapsedMillis) {
        PbLog.d(TAG, "+onScanningResumed(" + scanningElapsedMillis + ")");
        // A resume implies the adapter is on, which switches the notification back to "scanning"
        // if it was waiting.
        setIsBluetoothAdapterEnabled(true);
        PbLog.d(TAG, "-onScanningResumed(" + scanningElapsedMillis + ")");
    }

    /**
     * @param scanningElapsedMillis in milliseconds.
     */
    private void onScanningStopped(long scanningElapsedMillis) {
        PbLog.d(TAG, "+onScanningStopped(" + scanningElapsedMillis + ")");
        // Does nothing visible when scanningStop already cleared the flag.
        setIsScanningStarted(false);
        PbLog.d(TAG, "-onScanningStopped(" + scanningElapsedMillis + ")");
    }

    /**
     * @param device not null
     * @return true if and only if the user is authorized to a device with this mac address.
     */
    boolean isAuthorizedDevice(@NonNull final PbBleDevice device) {
        // The MAC string is compared as returned against the user's stored addresses, so both must
        // use the same letter case for a match.
        final String macAddressUppercase = device.getMacAddressString();
        // Each call opens its own Realm instance and closes it in finally. Because this runs on
        // every add, remove and click, each of those events costs one Realm open and close.
        final Realm realm = getNewRealmInstance();
        try {
            final RealmUserModel currentUser = getLastAuthenticatedAndSignedInUser(realm);
            if (currentUser == null) {
                return false;
            } else {
                // With no signed-in user the result is always false, so after sign-out no device
                // counts as authorized.
                return currentUser.getOwnedAndSharedDeviceMacAddresses(realm).contains(macAddressUppercase);
            }
        } finally {
            realm.close();
        }
    }

    /**
     * @param device not null
     */
    private void onDeviceAdded(@NonNull final PbBleDevice device) {
        try {
            PbLog.d(TAG, "+onDeviceAdded(device=" + device + ")");

            final String macAddress = device.getMacAddressString();

            // Add our feature listeners if we're authorized to use the discovered BLE device.
            final boolean deviceAuthorized = addListeners(device);
            // Authorization comes back from addListeners, which needs it to decide which listeners
            // to register, so it is not checked a second time here.
            PbLog.w(TAG, "onDeviceAdded: Current user *" + (deviceAuthorized ? "IS" : "IS NOT") + "* authorized to " + macAddress);
            // The device manager hears about every added device, authorized or not; the early
            // return below limits only the foreground update and the registered callbacks.
            getDeviceManager().onBluetoothDeviceAdded(device, deviceAuthorized);
            if (!deviceAuthorized) {
                return;
            }

            setIsForegrounded(device, getIsForegrounded());

            for (PbHiveBluetoothManagerCallbacks listener : mListenerManager.beginTraversing()) {
                listener.onAuthorizedBluetoothDeviceAdded(device);
            }
            mListenerManager.endTraversing();
        } finally {
            PbLog.d(TAG, "-onDeviceAdded(device=" + device + ")");
        }
    }

    /**
     * @param device not null
     */
    private void onDeviceRemoved(@NonNull final PbBleDevice device, final long connectedElapsedTimeMillis, final boolean isConnecting) {
        try {
            PbLog.d(TAG, "+onDeviceRemoved(device=" + device + ", elapsedMillis=" + connectedElapsedTimeMillis + ")");

            final String macAddress = device.getMacAddressString();

            // Remove our feature listeners regardless.  They may not have been added, but are fine to remove.
            removeListeners(device);
            // Authorization is checked again at removal rather than remembered from the add. A
            // device that was authorized when added but is not now, for example after sign-out,
            // goes to the device manager as unauthorized and produces no
            // onAuthorizedBluetoothDeviceRemoved.
            final boolean isDeviceAuthorized = isAuthorizedDevice(device);
            PbLog.w(TAG, "onDeviceRemoved: Current user *" + (isDeviceAuthorized ? "IS" : "IS NOT") + "* authorized to " + macAddress);
            getDeviceManager().onBluetoothDeviceRemoved(device, isDeviceAuthorized, connectedElapsedTimeMillis, isConnecting);
            if (!isDeviceAuthorized) {
                return;
            }

            for (PbHiveBluetoothManagerCallbacks listener : mListenerManager.beginTraversing()) {
                listener.onAuthorizedBluetoothDeviceRemoved(device, connectedElapsedTimeMillis, isConnecting);
            }
            mListenerManager.endTraversing();
        } finally {
            PbLog.d(TAG, "-onDeviceRemoved(device=" + device + ", elapsedMillis=" + connectedElapsedTimeMillis + ")");
        }
    }


    /**
     * Register device listeners for the discovered device, if it has any of the supported features.
     * @param device not null
     * @return true if the device was authorized for the current user.
     */
    private boolean addListeners(PbBleDevice device) {
        // Returns false for a null device without registering anything or querying Realm.
        PbLog.i(TAG, "addListeners(device=" + device + ")");
        if (device == null) return false;

        // Add all listeners and perform respective on[Feature]Changed() initialization actions.

        device.addListener(mFeatureSignalLevelRssiListener);

        // Click listeners go on every device with the feature, authorized or not, because
        // onFeatureClickChanged sends unauthorized clicks to their own device-manager path. A
        // click already latched at registration is replayed once so it is not lost.
        if (device instanceof PbBleDeviceFeatures.IFeatureShortClick) {
            final IFeatureShortClick feature = (IFeatureShortClick) device;
            feature.addListener(mFeatureShortClickListener);
            if (feature.getIsShortClicked()) {
                onFeatureShortClickChanged(feature);
            }
        }

        if (device instanceof PbBleDeviceFeatures.IFeatureLongClick) {
            final IFeatureLongClick feature = (IFeatureLongClick) device;
            feature.addListener(mFeatureLongClickListener);
            if (feature.getIsLongClicked()) {
                onFeatureLongClickChanged(feature);
            }
        }

        if (device instanceof PbBleDeviceFeatures.IFeatureDoubleClick) {
            final IFeatureDoubleClick feature = (IFeatureDoubleClick) device;
            feature.addListener(mFeatureDoubleClickListener);
            if (feature.getIsDoubleClicked()) {
                onFeatureDoubleClickChanged(feature);
            }
        }

        // Temperature and motion listeners are registered only for authorized devices. Temperature
        // is always pushed once as its starting value, while motion replays only when the device
        // already reports being moved.
        final boolean deviceAuthorized = isAuthorizedDevice(device);
        if (deviceAuthorized) {
            if (device instanceof PbBleDeviceFeatures.IFeatureTemperatureCelsius) {
                final IFeatureTemperatureCelsius feature = (IFeatureTemperatureCelsius) device;
                feature.addListener(mFeatureTemperatureCelsiusListener);
                onFeatureTemperatureCelsiusChanged(feature);
            }
            if (device instanceof PbBleDeviceFeatures.IFeatureMotion) {
                final IFeatureMotion feature = (IFeatureMotion) device;
                feature.addListener(mFeatureMotionListener);
                if (feature.getIsMoved()) {
                    onFeatureMotionIsMovedChanged(feature, true);
                }
            }
        }
        return deviceAuthorized;
    }

    /**
     * Remove ALL listeners for the discovered device, if it has any of the supported features.
     * @param device not null
     */
    private void removeListeners(PbBleDevice device) {
        // Remove all listeners, perform no initialization updates.
        PbLog.i(TAG, "removeListeners: device=" + device);
        // Every listener type the device supports is removed without an authorization check, since
        // authorization may have changed since addListeners ran.
        if (device == null) return;

        device.removeListener(mFeatureSignalLevelRssiListener);

        if (device instanceof PbBleDeviceFeatures.IFeatureShortClick) {
            ((IFeatureShortClick) device).removeListener(mFeatureShortClickListener);
        }

        if (device instanceof PbBleDeviceFeatures.IFeatureLongClick) {
            ((IFeatureLongClick) device).removeListener(mFeatureLongClickListener);
        }

        if (device instanceof PbBleDeviceFeatures.IFeatureDoubleClick) {
            ((IFeatureDoubleClick) device).removeListener(mFeatureDoubleClickListener);
        }

        if (device instanceof PbBleDeviceFeatures.IFeatureTemperatureCelsius) {
            ((IFeatureTemperatureCelsius) device).removeListener(mFeatureTemperatureCelsiusListener);
        }

        if (device instanceof PbBleDeviceFeatures.IFeatureMotion) {
            ((IFeatureMotion) device).removeListener(mFeatureMotionListener);
        }
    }


    //*** Device Feature Listener Events ***//

    private boolean onFeatureSignalLevelRssiChanged(IFeatureSignalLevelRssi feature) {
        // RSSI changes go to the device manager for every device carrying this listener, which
        // addListeners registers on all non-null devices.
        final PbBleDevice device = feature.getDevice();

        getDeviceManager().onFeatureSignalLevelRssiChanged(device);

        return false;
    }

    private boolean onFeatureShortClickChanged(@NonNull final IFeatureShortClick feature) {
        final PbBleDevice device = feature.getDevice();
        // Short, long and double clicks all share onFeatureClickChanged and differ only in the
        // ClickType passed.
        return onFeatureClickChanged(device, ClickType.ShortClick);
    }

    private boolean onFeatureLongClickChanged(@NonNull final IFeatureLongClick feature) {
        final PbBleDevice device = feature.getDevice();
        return onFeatureClickChanged(device, ClickType.LongClick);
    }

    private boolean onFeatureDoubleClickChanged(@NonNull final IFeatureDoubleClick feature) {
        final PbBleDevice device = feature.getDevice();
        return onFeatureClickChanged(device, ClickType.DoubleClick);
    }

    private boolean onFeatureClickChanged(final PbBleDevice device, final ClickType clickType) {
        try {
            PbLog.v(TAG, "+onFeatureClickChanged(device=" + device + ", clickType=" + clickType + ")");
            // Authorization is rechecked on each click, so a change in the user's owned or shared
            // devices takes effect on the next click without the device being re-added.
            final boolean isDeviceAuthorized = isAuthorizedDevice(device);
            PbLog.v(TAG, "onFeatureClickChanged: isAuthorizedDevice == " + isDeviceAuthorized);
            if (isDeviceAuthorized) {
                getDeviceManager().onAuthorizedDeviceClickChanged(device, clickType);
            } else {
                getDeviceManager().onUnauthorizedDeviceClickChanged(device, clickType);
            }
        } finally {
            PbLog.v(TAG, "-onFeatureClickChanged(device=" + device + ", clickType=" + clickType + ")");
        }

        // Returns false whichever device-manager path handled the click.
        return false;
    }

    private boolean onFeatureTemperatureCelsiusChanged(final IFeatureTemperatureCelsius feature) {
        // Temperature updates are only logged; nothing is forwarded.
        PbLog.v(TAG, "onFeatureTemperatureCelsiusChanged(feature=" + feature + ")");
        return false;
    }

    private boolean onMotionEventDiscovered(final IFeatureMotion feature, final Set<Byte> motionEventRequestTypes) {
        // The requested motion event types are logged but not otherwise used.
        PbLog.d(TAG, "onMotionEventDiscovered(feature=" + feature + ", motionEventRequestTypes=" + motionEventRequestTypes +")");
        return false;
    }

    private boolean onFeatureMotionIsMovedChanged(final IFeatureMotion feature, final boolean isMoved) {
        // A change in the moved state is only logged, including the replay from addListeners when
        // the device is already moving.
        PbLog.d(TAG, "onFeatureMotionIsMovedChanged(feature=" + feature + ", isMoved=" + isMoved + ")");
        return false;
    }

    /**
     * Orientation updates are dropped without logging.
     */
    private boolean onFeatureMotionOrientationChanged(IFeatureMotion feature, Quaternion orientationQuaternion) {
        return false;
    }

    private void setIsForegrounded(PbBleDevice bleDevice, boolean isForegrounded) {
    }

    private void setIsForegrounded(@NonNullNonEmpty String macAddressUppercase, int deviceModelNumber, boolean isForegrounded) {
    }

    void setIsForegrounded(RealmDeviceModel deviceModel, boolean isForegrounded) {
    }
}
