/*
 * Links scanned Bluetooth LE devices to the signed-in user's stored device records, keeps those
 * records in step with a remote REST service, and turns device events into actions. Bluetooth
 * callbacks (added, removed, signal change, clicks) and phone location fixes flow into
 * updateDeviceScanRecord, which stamps scan data with a location and queues it for upload, and
 * then on to listener lists or the action manager. claim, unclaim, queryRemoteSql and
 * updateRemoteSql each copy the user id and access token out of a short-lived Realm and enqueue a
 * call through the HTTP manager. Their responses are applied in a transaction on the realm handed
 * to the callback. onIsAuthenticatedAndSignedIn attaches the change listener that pushes local
 * device edits to the server, and onSignedOut stops location tracking.
 */
package com.bralara.hive;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.location.LocationListener;
import com.bralara.actions.TriggerTypes;
import com.bralara.bluetooth.PbDeviceScannerManager;
import com.bralara.bluetooth.devices.PbBleDevice;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureBeep;
import com.bralara.common.PbListenerManager;
import com.bralara.common.annotations.NonNullNonEmpty;
import com.bralara.common.collections.PbCollections;
import com.bralara.common.location.PbLocationClient.LocationLevel;
import com.bralara.common.logging.PbLog;
import com.bralara.common.network.PbDataConnectionListener.PbDataConnectionInfo;
import com.bralara.common.network.PbDataConnectionManager.ConnectionState;
import com.bralara.common.util.PbStringUtils;
import com.bralara.hive.data.BralaraRestApi;
import com.bralara.hive.data.BralaraRestApi.RemoteDevice;
import com.bralara.hive.data.BralaraRestApi.RequestDataMessageResponse;
import com.bralara.hive.data.BralaraRestApi.RequestDeviceClaim;
import com.bralara.hive.data.BralaraRestApi.RequestDeviceClaimResponse;
import com.bralara.hive.data.BralaraRestApi.RequestDeviceUpdateResponse;
import com.bralara.hive.data.BralaraRestApi.RequestDevicesGetResponse;
import com.bralara.hive.data.BralaraRestApi.RequestErrorResponse;
import com.bralara.hive.data.BralaraRestApi.RequestErrorResponse.RequestErrorResponseError;
import com.bralara.hive.data.RealmDeviceModel;
import com.bralara.hive.data.RealmDeviceScanDataModel;
import com.bralara.hive.data.RealmUserModel;
import com.bralara.hive.realm.RealmModelChangeListener;
import com.bralara.hive.realm.RealmUtils;
import com.bralara.hive.realm.RealmUtils.RealmModelType;
import com.bralara.hive.resolver.ConflictInfo;

import io.realm.Realm;
import io.realm.RealmResults;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;

/**
 * Owns the Bluetooth manager, the scan-data upload manager and the location listener, and keeps
 * the per-event listener lists. Most entry points open their own Realm with getNewRealmInstance
 * and close it in a finally block. Realm objects read inside such a call must therefore not be
 * kept after it returns.
 */
public class PbHiveDeviceManager extends PbHiveSubManager {
    /**
     * An interface for handling callbacks related to attempting to querying the last state of paired devices through Http.
     */
    interface DevicesQueryCallbacks {
        /**
         * Called when a query error occurred.
         * 
         * @param realm {@link Realm} object which the access to the Realm database was opened.
         * @param userAs A {@link RealmUserModel} containing the user which attempted to query his paired devices.
         * @param connectionState A {@link ConnectionState} representing the type of connection used.
         * @param connectionInfo A {@link PbDataConnectionInfo} representing information about the connection used.
         * @param errorCode HTTP error code.
         * @param errorMessage Error message related to the HTTP error.
         */
        void onDeviceQueryError(@NonNull Realm realm, @NonNull RealmUserModel userAs,
                ConnectionState connectionState, PbDataConnectionInfo connectionInfo, int errorCode, String errorMessage);

        /**
         * Called when the query was successful.
         * 
         * @param realm {@link Realm} object which the access to the Realm database was opened.
         * @param userAs A {@link RealmUserModel} containing the user which attempted to query his paired devices.
         */
        void onDeviceQuerySuccess(@NonNull Realm realm, @NonNull RealmUserModel userAs);
    }


    /**
     * Result of claim(...): the request's onSuccess leads to onDeviceClaimSuccess and its onError
     * to onDeviceClaimError, each only when a callback was supplied.
     */
    public static interface DeviceClaimCallbacks {
        /**
         * errorMessage is the server's message when the error body holds exactly one error entry;
         * in every other case it is the app's generic unknown-error string.
         */
        void onDeviceClaimError(@NonNullNonEmpty String deviceMacAddress, int errorCode, String errorMessage);

        /**
         * Runs after the claim transaction has been committed; the model belongs to the given
         * realm, so use it only while that realm is open.
         */
        void onDeviceClaimSuccess(@NonNull Realm realm, @NonNull RealmDeviceModel deviceModel);
    }


    /**
     * Result of unclaim(...); success is reported only after the local record has been removed
     * inside the response realm.
     */
    public static interface DeviceUnclaimCallbacks {
        /**
         * Same message rule as claim: the single server error message if there is exactly one,
         * otherwise the generic unknown-error text.
         */
        void onDeviceUnclaimError(@NonNullNonEmpty String deviceMacAddress, int errorCode, String errorMessage);

        /**
         * Only the address is passed, because the local model has already been deleted at this
         * point.
         */
        void onDeviceUnclaimSuccess(@NonNullNonEmpty String deviceMacAddress);
    }

    /**
     * Returning true consumes the click: later listeners are skipped and the manager does not fire
     * its own action for that click.
     */
    public static interface OnAuthorizedDeviceClickChangedListener {
        boolean onAuthorizedDeviceClickChanged(@NonNull Realm realm, @NonNull RealmDeviceModel localDeviceModel,
                @NonNull PbBleDevice device, ClickType clickType);
    }

    /**
     * Returning true stops later listeners; clicks from devices whose model number is unsupported
     * never reach these listeners.
     */
    public static interface OnUnauthorizedDeviceClickChangedListener {
        boolean onUnauthorizedDeviceClickChanged(@NonNull PbBleDevice device, ClickType clickType);
    }

    /**
     * Registered per device address through attach(String, listener); returning true stops the
     * remaining listeners for that device and that location fix.
     */
    public static interface OnDeviceLocationChangedListener {
        boolean onDeviceLocationChanged(@NonNull Realm realm, @NonNull RealmDeviceModel localDeviceModel,
                @NonNull Location location);
    }

    public static interface RemoteDeviceConflictsCallback {
        public void onRemoteDeviceConflicts(RealmDeviceModel localDeviceModel, ConflictInfo conflictInfo);
    }

    /**
     * Selects which click flag onAuthorizedDeviceClickChanged reads from the device:
     * isShortClicked, isLongClicked or isDoubleClicked.
     */
    public enum ClickType {
        ShortClick,
        LongClick,
        DoubleClick
    }

    private static final String TAG = PbLog.TAG(PbHiveDeviceManager.class);

    /**
     * 60 * 1000 = 60000 ms, one minute, handed to the location manager as the low-power update
     * interval each time tracking starts.
     */
    private static final int LOCATION_UPLOAD_INTERVAL_MILLIS_DEFAULT = 60 * 1000;

    private static final boolean VERBOSE_LOG_UPDATE_DEVICE_SCAN_RECORD = false;

    /**
     * Built in the constructor; this manager goes through it for scanned-device lookup,
     * authorization checks, device creation and foreground state.
     */
    private final PbHiveBluetoothManager mBluetoothManager;

    /**
     * Taken from mBluetoothManager in the constructor; onMobileLocationChanged reads its scanned
     * devices on each location fix.
     */
    private final PbDeviceScannerManager mBluetoothScannerManager;

    /**
     * Attached at LocationLevel.LowPower while tracking is running, and forwards each fix to
     * onMobileLocationChanged.
     */
    private final LocationListener mLocationListener;

    /**
     * Receives scan-data records from updateDeviceScanRecord; started and stopped together with
     * Bluetooth scanning in onBluetoothScanningStateChanged.
     */
    private final PbHiveDeviceScanDataUploadManager mScanDataUploadManager;

    /**
     * Read by startLocationTracking and passed to the location manager before updates are
     * requested.
     */
    private int mLocationUpdateIntervalMillis = LOCATION_UPLOAD_INTERVAL_MILLIS_DEFAULT;

    /**
     * Three states: null means tracking was never attempted, true means running, false means
     * stopped or refused for denied permissions. onBluetoothScanningStateChanged calls
     * startLocationTracking whenever this is non-null, so after any start attempt tracking follows
     * scanning even with auto-start off.
     */
    private Boolean mIsLocationTracking;

    /**
     * Added to a device just before a beep request. When the device reports it is no longer
     * beeping, the listener removes itself, so it stays attached only for one beep.
     */
    private PbBleDeviceFeatures.IFeatureBeepListener mIFeatureBeepListener =
            new PbBleDeviceFeatures.IFeatureBeepListener() {
        @Override
        public boolean onFeatureChanged(@NonNull IFeatureBeep featureBeep) {
            PbLog.i(TAG, "#BEEP onFeatureChanged(...)");
            // A change that still reports beeping keeps the listener attached, so the later stop
            // is still seen and triggers removal.
            if (!featureBeep.getIsBeeping()) {
                featureBeep.removeListener(mIFeatureBeepListener);
            }
            return false;
        }
    };

    /**
     * Automatically Syncs all Devices to the SQL at each change
     */
    private final RealmModelChangeListener<String, Object, RealmDeviceModel> mRealmChangeListenerUpdateRemoteSql =
            new RealmModelChangeListener<String, Object, RealmDeviceModel>("DEVICE_SQL") {
        // Runs for each change in the results passed to initialize in
        // onIsAuthenticatedAndSignedIn, so each local device edit is pushed to the server.
        @Override
        protected void onRealmModelChanged(RealmDeviceModel deviceModel) {
            onRealmDeviceModelChangedUpdateRemoteSql(deviceModel);
        }
    };

    private final PbListenerManager<PbHiveDeviceManager.RemoteDeviceConflictsCallback> mRemoteDeviceConflictsCallbackListeners =
            new PbListenerManager<PbHiveDeviceManager.RemoteDeviceConflictsCallback>(this);

    /**
     * Click listeners for devices that are not authorized for the user; traversed between
     * beginTraversing and endTraversing in onUnauthorizedDeviceClickChanged.
     */
    private final PbListenerManager<OnUnauthorizedDeviceClickChangedListener> mUnauthorizedDeviceClickChangedListener =
            new PbListenerManager<OnUnauthorizedDeviceClickChangedListener>(this);

    /**
     * Click listeners for authorized devices; a consuming listener here replaces the built-in
     * action in onAuthorizedDeviceClickChanged.
     */
    private final PbListenerManager<OnAuthorizedDeviceClickChangedListener> mAuthorizedDeviceClickChangedListener =
            new PbListenerManager<OnAuthorizedDeviceClickChangedListener>(this);

    /**
     * Location listeners keyed by device MAC address. onDeviceLocationChanged looks them up with
     * RealmDeviceModel.getMacAddress(), so the key given to attach must use the same form. Entries
     * are created on first attach and detach leaves them in place.
     */
    private final Map<String, PbListenerManager<OnDeviceLocationChangedListener>> mDeviceMacAddressesLocationChangedListeners =
            new LinkedHashMap<String, PbListenerManager<OnDeviceLocationChangedListener>>();

    /**
     * The Bluetooth manager is built first because the scanner manager is obtained from it. The
     * location listener only forwards fixes; tracking itself starts later through
     * startLocationTracking.
     */
    protected PbHiveDeviceManager(@NonNull PbHiveManager hiveManager) {
        super(hiveManager);

        mBluetoothManager = new PbHiveBluetoothManager(hiveManager);
        mBluetoothScannerManager = mBluetoothManager.getDeviceScannerManager();

        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                onMobileLocationChanged(location);
            }
        };

        mScanDataUploadManager = new PbHiveDeviceScanDataUploadManager(hiveManager);
    }

    public PbHiveBluetoothManager getBluetoothManager() {
        return mBluetoothManager;
    }

    /**
     * Tests if the {@link PbBleDevice} is an authorized device.
     * 
     * @param device A non-null {@link PbBleDevice}.
     * @return {@code true} if the device is authorized.
     */
    private boolean isAuthorizedDevice(@NonNull PbBleDevice device) {
        return mBluetoothManager.isAuthorizedDevice(device);
    }

    /**
     * Target of the Realm change listener: sends the changed model's fields with no result
     * callback, so errors reach no caller beyond updateRemoteSql's own endRemoteUpdate
     * bookkeeping.
     */
    private void onRealmDeviceModelChangedUpdateRemoteSql(RealmDeviceModel deviceModel) {
        PbLog.e(TAG, "onRealmDeviceModelChangedUpdateRemoteSql(deviceModel=" + deviceModel + ")");
        updateRemoteSql(deviceModel, null);
    }

    /**
     * Reached from onIsAuthenticatedAndSignedIn when the permission check returns null. A null
     * user stops here, so the Bluetooth manager is notified only while a user is signed in.
     */
    void onAttemptPermissionsCheckSuccess(RealmUserModel userAs) {
        PbLog.w(TAG, "#PERMISSIONS onAttemptPermissionsCheckSuccess(userModel=" + userAs + ")");
        if (userAs == null) {
            PbLog.w(TAG, "#PERMISSIONS onAttemptPermissionsCheckSuccess: userModel == null; ignoring");
            return;
        }
        mBluetoothManager.onAttemptPermissionsCheckSuccess();
    }

    /**
     * Called with an open realm and the signed-in user: first every stored device model reacts to
     * sign-in, then the change listener is wired, then the permission check may notify Bluetooth.
     */
    @Override
    void onIsAuthenticatedAndSignedIn(@NonNull Realm realm, @NonNull RealmUserModel userAs) {
        PbLog.v(TAG, "+onIsAuthenticatedAndSignedIn(...)");

        for (RealmDeviceModel deviceModel : RealmDeviceModel.getDeviceModelsByMacAddress(realm, userAs)) {
            deviceModel.onIsAuthenticatedAndSignedIn(realm);
        }

        // The async results are handed to the change listener; from here on each change to one of
        // these models ends in onRealmDeviceModelChangedUpdateRemoteSql.
        RealmResults<RealmDeviceModel> deviceModels = RealmDeviceModel.getDeviceModelsByMacAddressAsync(realm, userAs);
        mRealmChangeListenerUpdateRemoteSql.initialize(realm, deviceModels);

        // A null result from checkPermissions is treated as nothing missing; with any other result
        // the Bluetooth manager is not told about permissions here.
        if (mHiveManager.checkPermissions() == null) {
            onAttemptPermissionsCheckSuccess(userAs);
        }

        PbLog.v(TAG, "-onIsAuthenticatedAndSignedIn(...)");
    }

    /**
     * Stops location tracking before the Bluetooth manager; stopLocationTracking returns at once
     * when tracking is not running, so repeated sign-outs are harmless.
     */
    @Override
    void onSignedOut(@NonNull Realm realm, @NonNull RealmUserModel userAs) {
        PbLog.v(TAG, "+onSignedOut(...)");

        stopLocationTracking();

        mBluetoothManager.onSignedOut();

        PbLog.v(TAG, "-onSignedOut(...)");
    }


    public PbBleDevice getScannedDevice(@NonNullNonEmpty String deviceMacAddress) {
        return mBluetoothManager.getScannedDevice(deviceMacAddress);
    }


    /**
     * Convenience overload: passing a null user makes the lookup use the last authenticated and
     * signed-in user.
     */
    public RealmDeviceModel getDeviceModelByTag(@NonNull Realm realm, @NonNullNonEmpty String deviceTag) {
        return getDeviceModelByTag(realm, (RealmUserModel)null, deviceTag);
    }

    public RealmDeviceModel getDeviceModelByTag(@NonNull Realm realm, RealmUserModel userAsOrNull,
            @NonNullNonEmpty String deviceTag) {
        // A null user falls back to the last authenticated and signed-in user read from the same
        // realm the lookup uses.
        RealmUserModel userAs = userAsOrNull != null ? userAsOrNull : getLastAuthenticatedAndSignedInUser(realm);
        return RealmDeviceModel.getDeviceModelByTag(realm, userAs, deviceTag);
    }


    /**
     * Gets the {@link RealmDeviceModel} matching a specific device's macAddress and {@link RealmModelType} within a
     * {@link Realm} object. This is done for the last authenticated and signed in user.
     * 
     * @param realm the {@link Realm} object
     * @param deviceMacAddress A non nullable and non empty device macAddress {@link String}.
     * @param modelType a {@link RealmModelType}. If {@code null} any {@link RealmModelType} is returned.
     * @return the {@link RealmDeviceModel} representing the device.
     */
    public RealmDeviceModel getDeviceModel(@NonNull Realm realm, @NonNullNonEmpty String deviceMacAddress,
            RealmModelType modelType) {
        return getDeviceModel(realm, (RealmUserModel)null, deviceMacAddress, modelType);
    }

    /**
     * Gets the {@link RealmDeviceModel} matching a specific device's macAddress and {@link RealmModelType} within a
     * {@link Realm} object.
     * 
     * @param realm the {@link Realm} object
     * @param userAsOrNull a {@link RealmUserModel} representing the current user considered. If {@code null} the last
     *            authenticated and signed in {@link RealmUserModel} is considered.
     * @param deviceMacAddress A non nullable and non empty device macAddress {@link String}.
     * @param modelType a {@link RealmModelType}. If {@code null} any {@link RealmModelType} is returned.
     * @return the {@link RealmDeviceModel} matching the macAddress and {@link RealmModelType}.
     */
    public RealmDeviceModel getDeviceModel(@NonNull Realm realm, RealmUserModel userAsOrNull,
            @NonNullNonEmpty String deviceMacAddress, RealmModelType modelType) {
        RealmUserModel userAs = userAsOrNull != null ? userAsOrNull : getLastAuthenticatedAndSignedInUser(realm);
        return RealmDeviceModel.getDeviceModelByMacAddress(realm, userAs, deviceMacAddress, modelType);
    }


    /**
     * Gets the {@link RealmDeviceModel} matching a specific {@link PbBleDevice} within a {@link Realm} object. This is
     * done for the last authenticated and signed in user.
     * 
     * @param realm the {@link Realm} object
     * @param device a {@link PbBleDevice} representing the considered Device.
     * @return the {@link RealmDeviceModel} representing the device.
     */
    public RealmDeviceModel getDeviceModel(@NonNull Realm realm, @NonNull PbBleDevice device) {
        RealmUserModel userAs = getLastAuthenticatedAndSignedInUser(realm);
        return RealmDeviceModel.getDeviceModel(realm, userAs, device, null);
    }


    /**
     * Opens a private realm, tells the Bluetooth manager the foreground state for each owned and
     * shared device of the signed-in user, and closes the realm on every path, including the early
     * return. With no signed-in user nothing is sent.
     */
    void setIsForegrounded(boolean isForegrounded) {
        Realm realmMain = getNewRealmInstance();
        try {
            RealmUserModel userAs = getLastAuthenticatedAndSignedInUser(realmMain);
            if (userAs == null) {
                return;
            }

            for (RealmDeviceModel deviceModel : userAs.getOwnedAndSharedDeviceModels(realmMain)) {
                mBluetoothManager.setIsForegrounded(deviceModel, isForegrounded);
            }
        } finally {
            realmMain.close();
        }
    }

    public void attach(@NonNull OnUnauthorizedDeviceClickChangedListener listener) {
        mUnauthorizedDeviceClickChangedListener.attach(listener);
    }

    public void detach(@NonNull OnUnauthorizedDeviceClickChangedListener listener) {
        mUnauthorizedDeviceClickChangedListener.detach(listener);
    }

    /**
     * Devices with unsupported model numbers are dropped before any listener sees them. There is
     * no default action on this path: if no listener consumes the click, nothing else happens.
     */
    void onUnauthorizedDeviceClickChanged(@NonNull PbBleDevice device, ClickType clickType) {
        if (!RealmDeviceModel.isDeviceModelNumberSupported(device)) {
            return;
        }

        boolean consumed = false;
        for (OnUnauthorizedDeviceClickChangedListener listener : mUnauthorizedDeviceClickChangedListener
                .beginTraversing()) {
            consumed = listener.onUnauthorizedDeviceClickChanged(device, clickType);
            if (consumed) {
                break;
            }
        }
        // endTraversing pairs with beginTraversing and also runs after a consuming break, since
        // the break only leaves the loop.
        mUnauthorizedDeviceClickChangedListener.endTraversing();
    }

    public void attach(@NonNull OnAuthorizedDeviceClickChangedListener listener) {
        mAuthorizedDeviceClickChangedListener.attach(listener);
    }

    public void detach(@NonNull OnAuthorizedDeviceClickChangedListener listener) {
        mAuthorizedDeviceClickChangedListener.detach(listener);
    }

    /**
     * Handles a click from an authorized device: resolves its stored model, offers the click to
     * listeners, and if none consumes it fires the device's action when the flag for this click
     * type is set. Unsupported model numbers return before a realm is opened.
     */
    void onAuthorizedDeviceClickChanged(@NonNull PbBleDevice device, ClickType clickType) {
        if (!RealmDeviceModel.isDeviceModelNumberSupported(device)) {
            return;
        }

        Realm realmMain = getNewRealmInstance();
        try {

            // A device with no stored model for the signed-in user is ignored entirely, listeners
            // included.
            RealmDeviceModel deviceModel = getDeviceModel(realmMain, device);
            if (deviceModel == null) {
                return;
            }

            boolean consumed = false;
            for (OnAuthorizedDeviceClickChangedListener listener : mAuthorizedDeviceClickChangedListener
                    .beginTraversing()) {
                consumed = listener.onAuthorizedDeviceClickChanged(realmMain, deviceModel, device, clickType);
                if (consumed) {
                    break;
                }
            }
            mAuthorizedDeviceClickChangedListener.endTraversing();

            // A consuming listener replaces the built-in action, so the click flag is not even
            // read.
            if (consumed) {
                return;
            }

            boolean isClicked;

            // The flag matching the reported click type is read from the device; for example a
            // LongClick event whose device has isLongClicked() false ends below with no action.
            switch (clickType) {
            case ShortClick:
                isClicked = device.isShortClicked();
                break;
            case LongClick:
                isClicked = device.isLongClicked();
                break;
            case DoubleClick:
                isClicked = device.isDoubleClicked();
                break;
            default:
                // Not reached for the three ClickType values; a null clickType fails earlier with
                // a NullPointerException, as a Java switch on a null enum does.
                throw new IllegalArgumentException("clickType " + clickType);
            }

            PbLog.d(TAG, "onAuthorizedDeviceClickChanged: isClicked=" + isClicked);
            if (!isClicked) {
                PbLog.i(TAG, "onAuthorizedDeviceClickChanged: isClicked == false; ignoring");
                return;
            }

            // triggerAction returns null when no action ran; that case is only logged and the
            // method ends normally.
            if (getActionManager().triggerAction(realmMain, deviceModel, TriggerTypes.ShortClick, true) == null) {
                PbLog.i(TAG, "onAuthorizedDeviceClickChanged: No action triggered for device "
                        + PbStringUtils.quote(deviceModel.getMacAddressPretty()) + " triggerType="
                        + TriggerTypes.toString(TriggerTypes.ShortClick));
            }

        } finally {
            // The realm closes after listeners and the action ran, so listeners must not keep
            // realmMain or deviceModel past their call.
            realmMain.close();
        }
    }

    /**
     * Scan upload and location tracking follow scanning, which counts as on only when both
     * scanning and the adapter are on. Example: auto-start off and mIsLocationTracking null,
     * scanning on: only upload starts. Scanning off stops tracking only under auto-start, so
     * tracking started by the app keeps running.
     */
    void onBluetoothScanningStateChanged(boolean isBluetoothScanning, boolean isBluetoothAdapterEnabled) {
        PbLog.i(TAG, "onBluetoothScanningStateChanged(isScanning == " + isBluetoothScanning + ", isBluetoothAdapterEnabled == "
                + isBluetoothAdapterEnabled + ")");

        boolean autoStartLocationTracking = getHiveManagerConfiguration().getAutoStartLocationTracking();
        if (isBluetoothScanning && isBluetoothAdapterEnabled) {
            if (mIsLocationTracking != null || autoStartLocationTracking) {
                startLocationTracking();
            }
            mScanDataUploadManager.start();
        } else {
            if (autoStartLocationTracking) {
                stopLocationTracking();
            }
            mScanDataUploadManager.stop();
        }
    }

    /**
     * A null flag (tracking never attempted) counts as not tracking.
     */
    public boolean isLocationTracking() {
        return mIsLocationTracking != null && mIsLocationTracking;
    }


    /**
     * Returns null both when tracking was already running and when updates started. Otherwise it
     * returns the permissions the location manager reported as denied, after detaching the
     * listener again.
     */
    public String[] startLocationTracking() {
        if (isLocationTracking()) {
            return null;
        }

        PbHiveLocationManager hiveLocationManager = getLocationManager();
        // The interval is set on each start, before the listener is attached and updates are
        // requested.
        hiveLocationManager.setLowPowerLocationUpdateIntervalMillis(mLocationUpdateIntervalMillis);
        hiveLocationManager.attach(LocationLevel.LowPower, mLocationListener);

        String[] permissionsDenied = hiveLocationManager.startLocationUpdates();
        // A denial stores false, which still makes the field non-null, so the next scanning start
        // in onBluetoothScanningStateChanged tries again.
        mIsLocationTracking = permissionsDenied == null /* none missing */;

        if (permissionsDenied != null) {
            hiveLocationManager.detach(LocationLevel.LowPower, mLocationListener);
            PbLog.w(TAG, "startLocationTracking: startLocationUpdates permissionsDenied="
                    + Arrays.toString(permissionsDenied));
        }

        return permissionsDenied;
    }


    /**
     * Does nothing unless tracking is running; the flag is cleared first, then the listener
     * detached and updates stopped. The field ends false rather than null.
     */
    public void stopLocationTracking() {
        if (!isLocationTracking()) {
            return;
        }
        mIsLocationTracking = false;

        PbHiveLocationManager hiveLocationManager = getLocationManager();
        hiveLocationManager.detach(LocationLevel.LowPower, mLocationListener);
        hiveLocationManager.stopLocationUpdates();
    }


    /**
     * Null or empty addresses are ignored. A listener manager is created on the first attach for
     * an address and kept in the map from then on.
     */
    public void attach(String macAddress, @NonNull OnDeviceLocationChangedListener listener) {
        if (PbStringUtils.isNullOrEmpty(macAddress)) {
            return;
        }

        PbListenerManager<OnDeviceLocationChangedListener> deviceLocationChangedListeners = mDeviceMacAddressesLocationChangedListeners
                .get(macAddress);
        if (deviceLocationChangedListeners == null) {
            deviceLocationChangedListeners = new PbListenerManager<OnDeviceLocationChangedListener>(this);
            mDeviceMacAddressesLocationChangedListeners.put(macAddress, deviceLocationChangedListeners);
        }

        deviceLocationChangedListeners.attach(listener);
    }

    /**
     * Unknown, null or empty addresses are ignored; the address entry stays in the map even after
     * its last listener is detached.
     */
    public void detach(String macAddress, @NonNull OnDeviceLocationChangedListener listener) {
        if (PbStringUtils.isNullOrEmpty(macAddress)) {
            return;
        }

        PbListenerManager<OnDeviceLocationChangedListener> deviceLocationChangedListeners = mDeviceMacAddressesLocationChangedListeners
                .get(macAddress);
        if (deviceLocationChangedListeners == null) {
            return;
        }

        deviceLocationChangedListeners.detach(listener);
    }

    /**
     * Runs for each phone location fix while tracking. It returns early for a null fix, no nearby
     * devices or no signed-in user; otherwise each scanned device gets a scan record with this fix
     * and its location listeners run. The outer finally logs the exit on every path.
     */
    private void onMobileLocationChanged(Location location) {
        try {
            PbLog.v(TAG, "#LOCATION +onMobileLocationChanged(location=" + location + ")");

            if (location == null) {
                PbLog.v(TAG, "#LOCATION onMobileLocationChanged: location == null; ignoring");
                return;
            }

            // The scanned set is read before any realm is opened, so a fix with no devices nearby
            // costs no realm.
            Set<PbBleDevice> devicesNearby = mBluetoothScannerManager.getScannedDevicesCopy();
            if (devicesNearby.size() == 0) {
                PbLog.v(TAG,
                        "#LOCATION onMobileLocationChanged: devicesNearby.size() == 0; no devices nearby; ignoring");
                return;
            }

            Realm realmMain = getNewRealmInstance();
            try {
                RealmUserModel authenticatedAndSignedInUser = getLastAuthenticatedAndSignedInUser(realmMain);
                if (authenticatedAndSignedInUser == null) {
                    PbLog.w(TAG, "#LOCATION onMobileLocationChanged: userAs == null; ignoring");
                    return;
                }

                // Every nearby device is handled with the same Location object and the same realm.
                for (PbBleDevice device : devicesNearby) {
                    onDeviceLocationChanged(realmMain, authenticatedAndSignedInUser, device, location);
                }
            } finally {
                realmMain.close();
            }
        } finally {
            PbLog.v(TAG, "#LOCATION -onMobileLocationChanged(location=" + location + ")");
        }
    }


    /**
     * Records the scan using the fix's own time, then runs the listeners registered for this
     * device's stored address.
     */
    private void onDeviceLocationChanged(@NonNull Realm realm, @NonNull RealmUserModel userAs, @NonNull PbBleDevice device,
            @NonNull Location location) {
        // Passing location.getTime() as the scan time means the setTime call inside
        // updateDeviceScanRecord writes back the value the fix already had.
        updateDeviceScanRecord(realm, location.getTime(), device, location);

        // A scanned device without a stored model for this user still gets a scan record, but no
        // listener is called.
        RealmDeviceModel deviceModel = getDeviceModel(realm, userAs, device.getMacAddressString(), null);
        if (deviceModel == null) {
            return;
        }

        // The map key is the stored model's address, not the scanned address string, so listeners
        // must be attached with that form.
        String deviceMacAddress = deviceModel.getMacAddress();
        PbListenerManager<OnDeviceLocationChangedListener> deviceLocationChangedListeners = mDeviceMacAddressesLocationChangedListeners
                .get(deviceMacAddress);

        if (deviceLocationChangedListeners == null) {
            return;
        }

        for (OnDeviceLocationChangedListener listener : deviceLocationChangedListeners.beginTraversing()) {
            boolean consumed = listener.onDeviceLocationChanged(realm, deviceModel, location);
            if (consumed) {
                break;
            }
        }
        deviceLocationChangedListeners.endTraversing();
    }

    /**
     * Called when a {@link PbBleDevice} was added and started being tracked.
     * 
     * @param device The {@link PbBleDevice} being tracked.
     * @param isAuthorizedDevice If {@code true} the device is an authorized device.
     */
    void onBluetoothDeviceAdded(@NonNull PbBleDevice device, boolean isAuthorizedDevice) {
        PbLog.v(TAG, "onBluetoothDeviceAdded(device=" + device + ", isAuthorized=" + isAuthorizedDevice + ")");

        // Only the scan record is refreshed, with the last known location and the current time,
        // whether or not the device is authorized.
        updateDeviceScanRecord(device);
    }

    /**
     * Called when a {@link PbBleDevice} is no longer being tracked.
     * 
     * @param device The {@link PbBleDevice} which was previously being tracked.
     * @param isAuthorizedDevice If {@code true} the device is an authorized device.
     * @param timeExpiredMillis elapsed time in milliseconds.
     * @param isConnectionExpired {@code true} if the device expired.
     */
    void onBluetoothDeviceRemoved(@NonNull PbBleDevice device, boolean isAuthorizedDevice, long timeExpiredMillis,
            boolean isConnectionExpired) {
        PbLog.v(TAG, "onBluetoothDeviceRemoved(device=" + device + ", isAuthorized=" + isAuthorizedDevice
                + ", elapsedMillis=" + timeExpiredMillis + ", expired=" + isConnectionExpired + ")");

        // One realm serves both the scan record and the left-behind check, so the model returned
        // here is still valid when passed to tryLeftBehind.
        Realm realmMain = getNewRealmInstance();
        try {
            RealmDeviceModel deviceModel = updateDeviceScanRecord(realmMain, device);

            // Unauthorized devices get only the scan record.
            if (!isAuthorizedDevice) {
                return;
            }

            // LeftBehind fires only when the connection expired; a removal without expiry triggers
            // nothing.
            if (isConnectionExpired) {
                tryLeftBehind(realmMain, deviceModel, timeExpiredMillis);
            }
        } finally {
            realmMain.close();
        }
    }

    /**
     * Signal-level changes only refresh the scan record, using the last known location and the
     * current time.
     */
    void onFeatureSignalLevelRssiChanged(PbBleDevice device) {
        updateDeviceScanRecord(device);
    }

    /**
     * Fires the LeftBehind action with the elapsed time stored under the key elapsedMillis. A null
     * model, such as a device not stored for the user, is logged and skipped. Example:
     * timeExpiredMillis 30000 puts 30000L under elapsedMillis.
     */
    public void tryLeftBehind(@NonNull Realm realm, RealmDeviceModel deviceModel, long timeExpiredMillis) {
        try {
            PbLog.d(TAG, "+tryLeftBehind(realm, deviceModel=" + deviceModel + ", elapsedMillis="
                    + timeExpiredMillis + ")");
            if (deviceModel == null) {
                PbLog.w(TAG, "#RANGE tryLeftBehind: deviceModel == null; ignoring");
                return;
            }

            Bundle contentExtras = new Bundle();
            contentExtras.putLong("elapsedMillis", timeExpiredMillis);

            if (getActionManager().triggerAction(realm, deviceModel, TriggerTypes.LeftBehind, contentExtras, true) == null) {
                PbLog.i(TAG, "tryLeftBehind: No action triggered for device "
                        + PbStringUtils.quote(deviceModel.getMacAddressPretty()) + " triggerType="
                        + TriggerTypes.toString(TriggerTypes.LeftBehind));
            }

        } finally {
            PbLog.d(TAG, "-tryLeftBehind(realm, deviceModel=" + deviceModel + ")");
        }
    }

    /**
     * Resolves the model by address for the last signed-in user in a private realm, then
     * delegates; an unknown address yields a null model, which the overload ignores.
     */
    void tryLostDeviceFound(String deviceMacAddress, Location foundLocation, String message, boolean showMessage) {
        Realm realmMain = getNewRealmInstance();
        try {
            RealmDeviceModel deviceModel = getDeviceModel(realmMain, deviceMacAddress, null);
            tryLostDeviceFound(realmMain, deviceModel, foundLocation, message, showMessage);
        } finally {
            realmMain.close();
        }
    }

    /**
     * For a non-null model, the found location is stored first, and LostDeviceFound fires only if
     * the model's reminder interval has elapsed. A report that comes too early still updates the
     * location but triggers nothing.
     */
    public void tryLostDeviceFound(@NonNull Realm realm, RealmDeviceModel deviceModel, Location foundLocation,
            String message, boolean showMessage) {
        try {
            PbLog.d(TAG, "+tryLostDeviceFound(realm, deviceModel=" + deviceModel
                    + ", foundLocation=" + foundLocation + ", message=" + PbStringUtils.quote(message)
                    + ", showMessage=" + showMessage + ")");

            if (deviceModel == null) {
                PbLog.w(TAG, "tryLostDeviceFound: deviceModel == null; ignoring");
                return;
            }

            deviceModel.setLastLocationFound(realm, foundLocation);
            if (!deviceModel.isLastLostAndFoundLocationReminderElapsed()) {
                PbLog.w(TAG, "tryLostDeviceFound: reminder not elapsed; ignoring");
                return;
            }

            // The extras keys foundLocation, message and showMessage carry the report to the
            // triggered action.
            Bundle contentExtras = new Bundle();
            contentExtras.putParcelable("foundLocation", foundLocation);
            contentExtras.putString("message", message);
            contentExtras.putBoolean("showMessage", showMessage);

            if (getActionManager().triggerAction(realm, deviceModel, TriggerTypes.LostDeviceFound, contentExtras, true) == null) {
                PbLog.i(TAG, "tryLostDeviceFound: No action triggered for device "
                        + PbStringUtils.quote(deviceModel.getMacAddressPretty()) + " triggerType="
                        + TriggerTypes.toString(TriggerTypes.LostDeviceFound));
            }
        } finally {
            PbLog.d(TAG, "-tryLostDeviceFound(realm, deviceModel=" + deviceModel
                    + ", foundLocation=" + foundLocation + ", message=" + PbStringUtils.quote(message) + ", showMessage="
                    + showMessage + ")");
        }
    }

    /**
     * Start of an overload chain: this step opens and closes a realm, the next adds the last known
     * location and the current time, the next wraps the time in a Date, and the last does the
     * work. The returned model belongs to a closed realm, and the callers shown drop it.
     */
    private RealmDeviceModel updateDeviceScanRecord(@NonNull PbBleDevice device) {
        Realm realmMain = getNewRealmInstance();
        try {
            return updateDeviceScanRecord(realmMain, device);
        } finally {
            realmMain.close();
        }
    }

    private RealmDeviceModel updateDeviceScanRecord(@NonNull Realm realm, @NonNull PbBleDevice device) {
        // A null last known location means the final step stores and queues nothing.
        Location location = getLastKnownLocation();
        return updateDeviceScanRecord(realm, System.currentTimeMillis(), device, location);
    }

    private RealmDeviceModel updateDeviceScanRecord(@NonNull Realm realm, long scanTimeMillis, PbBleDevice device,
            Location location) {
        return updateDeviceScanRecord(realm, new Date(scanTimeMillis), device, location);
    }

    /**
     * Without a location only the model lookup happens. With one, the location's time is set to
     * the scan time, a stored model records it as its last scanned location, and a scan-data
     * record is queued for upload under the device address even when no model is stored.
     */
    private RealmDeviceModel updateDeviceScanRecord(@NonNull Realm realm, Date scanTime, @NonNull PbBleDevice device,
            Location location) {
        String deviceMacAddress = device.getMacAddressString();
        RealmDeviceModel localDeviceModel = getDeviceModel(realm, deviceMacAddress, null);

        if (location != null) {
            // This changes the Location object passed in, not a separate value.
            location.setTime(scanTime.getTime());
            if (localDeviceModel != null) {
                localDeviceModel.setLastLocationScanned(realm, location);
            }

            RealmDeviceScanDataModel deviceScanDataModel = RealmDeviceScanDataModel.newDeviceScanData(device, location,
                    scanTime);
            // newDeviceScanData may return null, and such scans are not queued.
            if (deviceScanDataModel != null) {
                mScanDataUploadManager.add(deviceMacAddress, deviceScanDataModel);
            }
        }

        return localDeviceModel;
    }


    /**
     * Attempts to claim a device with a specified macAddress for the current authenticated and signed in user.
     * 
     * @param deviceMacAddress the macAddress of the Device to claim
     * @param deviceModelNumber the model number of the Device to claim
     * @param deviceName the name given by the user to the Device
     * @param callback optional callbacks reporting the result of the request.
     * @return the {@link Call} object used to run the request and {@code null} if something went wrong.
     */
    public Call<BralaraRestApi.RequestDeviceClaimResponse> claim(@NonNullNonEmpty String deviceMacAddress,
            int deviceModelNumber, @NonNullNonEmpty String deviceName, final DeviceClaimCallbacks callback) {
        final String CALLER = "claim";

        String api = "(deviceMacAddress=" + PbStringUtils.quote(deviceMacAddress)
                + ", deviceModelNumber=" + deviceModelNumber
                + ", deviceName=" + PbStringUtils.quote(deviceName)
                + ", callback=" + callback + ")";

        PbLog.i(TAG, "+" + CALLER + api);

        // Unsupported model numbers are refused before any realm or network work, and null is
        // returned without calling the callback.
        try {
            if (!RealmDeviceModel.isDeviceModelNumberSupported(deviceModelNumber)) {
                PbLog.w(TAG, CALLER + ": " + deviceMacAddress + " deviceModelNumber(" + deviceModelNumber
                        + ") not supported; ignoring");
                return null;
            }

            // The user id and access token are copied out before the realm closes, because the
            // request and its callbacks run later with a realm of their own.
            long userAsLocalId;
            String accessToken;
            Realm realmMain;
            realmMain = getNewRealmInstance();
            try {
                RealmUserModel userAs = getLastAuthenticatedAndSignedInUser(realmMain);
                userAsLocalId = RealmUserModel.getUserLocalId(userAs);

                // An invalid id returns null here, before userAs is used to read the access token.
                if (RealmUserModel.isUserIdInvalid(userAsLocalId)) {
                    PbLog.w(TAG, CALLER + ": Invalid userAs=" + userAs + "; ignoring");
                    return null;
                }

                accessToken = userAs.getAccessToken();
            } finally {
                realmMain.close();
            }

            PbHiveHttpManager httpManager = getHttpManager();
            BralaraRestApi bralaraRestApi = httpManager.getBralaraRestApi();

            RequestDeviceClaim requestDeviceClaim = new RequestDeviceClaim(deviceModelNumber, deviceName);
            Call<RequestDeviceClaimResponse> call = bralaraRestApi.deviceClaim(accessToken, deviceMacAddress,
                    requestDeviceClaim);

            PbLog.v(TAG, CALLER + ": +requestEnqueue(...)");
            // requestEnqueue later runs one of these callbacks with its own realm and user; the
            // tag joins TAG and the method name.
            boolean enqueued = httpManager.requestEnqueue(TAG + "." + CALLER, userAsLocalId, call,
                    new PbHiveHttpManager.RequestResponseCallback<RequestDeviceClaimResponse>() {

                        @Override
                        public void onSuccess(@NonNull Realm realm, RealmUserModel userAs,
                                long timeElapsedMillis, RequestDeviceClaimResponse responseBody) {
                            PbLog.v(TAG, CALLER
                                    + " onSuccess: timeElapsedMillis=" + timeElapsedMillis
                                    + ", responseBody="
                                    + responseBody);

                            // The response supplies the device data, but address, model number and
                            // name are overwritten with the values this call sent, so the local
                            // record keeps what was requested.
                            RemoteDevice remoteDevice = responseBody.data.device;
                            remoteDevice.macAddress = deviceMacAddress;
                            remoteDevice.modelNumber = deviceModelNumber;
                            remoteDevice.deviceName = deviceName;

                            // Transaction pattern used by each response handler here: begin a
                            // transaction if none is open and commit ours. If the caller already
                            // had one open, that one is committed too and a fresh one begun, so
                            // the caller still finds itself inside a transaction.
                            boolean wasInTransaction = realm.isInTransaction();
                            if (!wasInTransaction) {
                                realm.beginTransaction();
                            }

                            RealmDeviceModel localDeviceModel = getDeviceModel(realm, userAs, deviceMacAddress,
                                    RealmModelType.Managed);
                            PbLog.v(TAG, CALLER + " onSuccess: localDeviceModel=" + localDeviceModel);

                            Context context = getApplicationContext();
                            ConflictInfo conflictInfo = new ConflictInfo(userAs);
                            // ConflictInfo gathers the differences found while the server data is
                            // merged into the local model.
                            localDeviceModel.updateFromRemoteSql(realm, context, userAs, remoteDevice, conflictInfo);
                            PbLog.v(TAG, CALLER + " onSuccess: conflictInfo=" + conflictInfo);

                            // The user's initialized flag is set inside the same transaction as
                            // the merged device.
                            userAs.setIsInitialized(realm, true);

                            realm.commitTransaction();
                            if (wasInTransaction) {
                                realm.beginTransaction();
                            }

                            // Success is reported after the commit, with the callback's realm and
                            // the merged model.
                            if (callback != null) {
                                callback.onDeviceClaimSuccess(realm, localDeviceModel);
                            }
                        }

                        @Override
                        public void onError(@NonNull Realm realm, RealmUserModel userAs,
                                long timeElapsedMillis, RequestErrorResponse errorBody, int errorCode, Throwable error,
                                ConnectionState connectionState, PbDataConnectionInfo connectionInfo) {
                            PbLog.w(TAG, CALLER
                                    + " onError: timeElapsedMillis=" + timeElapsedMillis
                                    + ", errorBody=" + errorBody
                                    + ", errorCode=" + errorCode
                                    + ", error=" + error
                                    + ", connectionState=" + connectionState
                                    + ", connectionInfo=" + connectionInfo);

                            // Generic message unless the error body has exactly one entry; zero
                            // entries or two and more keep the generic text.
                            String errorMessage = getString(R.string.unknown_error_message);
                            if (errorBody != null) {
                                List<RequestErrorResponseError> errors = errorBody.error;
                                if (errors != null && errors.size() == 1) {
                                    errorMessage = errors.get(0).message;
                                }
                            }

                            if (callback != null) {
                                callback.onDeviceClaimError(deviceMacAddress, errorCode, errorMessage);
                            }
                        }
                    });
            PbLog.v(TAG, CALLER + ": -requestEnqueue(...)");
            // A request that could not be enqueued is returned as null, so a non-null result means
            // the request is pending.
            if (!enqueued) {
                call = null;
            }

            return call;
        } finally {
            PbLog.i(TAG, "-" + CALLER + api);
        }
    }


    /**
     * Removes a device from the user's account on the server and, once that succeeds, from local
     * storage. Returns null without calling the callbacks when no user is signed in, the device is
     * not stored locally, or the user is not its owner.
     */
    public Call<BralaraRestApi.RequestDataMessageResponse> unclaim(@NonNullNonEmpty String deviceMacAddress,
            final DeviceUnclaimCallbacks callbacks) {
        final String CALLER = "unclaim";

        String api = "(deviceMacAddress=" + PbStringUtils.quote(deviceMacAddress) + ")";
        PbLog.i(TAG, "+" + CALLER + api);

        try {
            long userAsLocalId;
            String accessToken;
            Realm realmMain = getNewRealmInstance();
            try {
                RealmUserModel userAs = getLastAuthenticatedAndSignedInUser(realmMain);
                userAsLocalId = RealmUserModel.getUserLocalId(userAs);

                if (RealmUserModel.isUserIdInvalid(userAsLocalId)) {
                    PbLog.w(TAG, CALLER + ": Invalid userAs=" + userAs + "; ignoring");
                    return null;
                }

                RealmDeviceModel localDeviceModel = getDeviceModel(realmMain, userAs, deviceMacAddress, null);
                if (localDeviceModel == null) {
                    PbLog.w(TAG, CALLER + ": Device " + deviceMacAddress + " not found locally; ignoring");
                    return null;
                }

                // Ownership is checked against the local user id; a device merely shared with this
                // user fails here.
                if (!localDeviceModel.isOwnedBy(userAsLocalId)) {
                    PbLog.w(TAG, CALLER + ": userAsLocalId=" + userAsLocalId
                            + " is not the owner of device " + deviceMacAddress + "; ignoring");
                    return null;
                }

                accessToken = userAs.getAccessToken();
            } finally {
                realmMain.close();
            }

            PbHiveHttpManager httpManager = getHttpManager();
            BralaraRestApi bralaraRestApi = httpManager.getBralaraRestApi();

            // The request is built only after the realm is closed, from the copied access token
            // and the address.
            Call<RequestDataMessageResponse> call = bralaraRestApi.deviceUnclaim(accessToken, deviceMacAddress);

            PbLog.v(TAG, CALLER + ": +requestEnqueue(...)");
            boolean enqueued = httpManager.requestEnqueue(TAG + "." + CALLER, userAsLocalId, call,
                    new PbHiveHttpManager.RequestResponseCallback<RequestDataMessageResponse>() {

                        @Override
                        public void onSuccess(@NonNull Realm realm, RealmUserModel userAs,
                                long timeElapsedMillis, RequestDataMessageResponse responseBody) {
                            PbLog.v(TAG, CALLER
                                    + " onSuccess: timeElapsedMillis=" + timeElapsedMillis
                                    + ", responseBody="
                                    + responseBody);

                            // The local model is deleted only after the server accepts the
                            // unclaim. deleteDeviceModel ignores a model that is already gone.
                            RealmDeviceModel localDeviceModel = getDeviceModel(realm, userAs, deviceMacAddress, null);
                            deleteDeviceModel(realm, localDeviceModel);

                            if (callbacks != null) {
                                callbacks.onDeviceUnclaimSuccess(deviceMacAddress);
                            }
                        }

                        @Override
                        public void onError(@NonNull Realm realm, RealmUserModel userAs,
                                long timeElapsedMillis, RequestErrorResponse errorBody, int errorCode, Throwable error,
                                ConnectionState connectionState, PbDataConnectionInfo connectionInfo) {
                            PbLog.w(TAG, CALLER
                                    + " onError: timeElapsedMillis=" + timeElapsedMillis
                                    + ", errorBody=" + errorBody
                                    + ", errorCode=" + errorCode
                                    + ", error=" + error
                                    + ", connectionState=" + connectionState
                                    + ", connectionInfo=" + connectionInfo);

                            // Same message rule as claim: one server error entry gives its
                            // message, anything else keeps the generic text.
                            String errorMessage = getString(R.string.unknown_error_message);
                            if (errorBody != null) {
                                List<RequestErrorResponseError> errors = errorBody.error;
                                if (errors != null && errors.size() == 1) {
                                    errorMessage = errors.get(0).message;
                                }
                            }

                            if (callbacks != null) {
                                callbacks.onDeviceUnclaimError(deviceMacAddress, errorCode, errorMessage);
                            }
                        }
                    });
            PbLog.v(TAG, CALLER + ": -requestEnqueue(...)");
            if (!enqueued) {
                call = null;
            }

            return call;
        } finally {
            PbLog.i(TAG, "-" + CALLER + api);
        }
    }

    /**
     * Deletes one model inside the transaction pattern used by the response handlers; null returns
     * before any transaction is touched.
     */
    private void deleteDeviceModel(@NonNull Realm realm, RealmDeviceModel localDeviceModel) {
        String api = "(realm, device=" + localDeviceModel + ")";
        String CALLER = "deleteDeviceModel";

        PbLog.i(TAG, "+" + CALLER + api);

        try {
            if (localDeviceModel == null) {
                return;
            }

            // The address is read before deletion, since a Realm object cannot be read once it has
            // been deleted.
            String deviceMacAddress = localDeviceModel.getMacAddress();

            boolean wasInTransaction = realm.isInTransaction();
            if (!wasInTransaction) {
                realm.beginTransaction();
            }

            PbLog.i(TAG, CALLER + ": removing device " + deviceMacAddress
                    + " from Realm");
            RealmUtils.delete(realm, localDeviceModel);

            // Commits the delete; a caller's open transaction is committed with it and then
            // reopened below.
            realm.commitTransaction();
            if (wasInTransaction) {
                realm.beginTransaction();
            }
        } finally {
            PbLog.i(TAG, "-" + CALLER + api);
        }
    }

    public void attach(RemoteDeviceConflictsCallback listener) {
        mRemoteDeviceConflictsCallbackListeners.attach(listener);
    }

    public void detach(RemoteDeviceConflictsCallback listener) {
        mRemoteDeviceConflictsCallbackListeners.detach(listener);
    }

    /**
     * Attempts to query paired devices. This will update the local database
     * 
     * @param callback optional callback which will report if the query was successful or not.
     * @return the {@link Call} object used to run the request and {@code null} if something went wrong.
     */
    Call<RequestDevicesGetResponse> queryRemoteSql(final DevicesQueryCallbacks callback) {
        // Needs a signed-in user with a valid local id; otherwise null is returned and the
        // callback is not called.
        final String CALLER = "queryRemoteSql";

        String api = "(callback=" + callback + ")";
        PbLog.i(TAG, "+" + CALLER + api);

        try {
            long userAsLocalId;
            String accessToken;

            Realm realmMain = getNewRealmInstance();
            try {
                RealmUserModel userAs = getLastAuthenticatedAndSignedInUser(realmMain);
                userAsLocalId = RealmUserModel.getUserLocalId(userAs);

                if (RealmUserModel.isUserIdInvalid(userAsLocalId)) {
                    PbLog.w(TAG, CALLER + ": Invalid userAs=" + userAs + "; ignoring");
                    return null;
                }

                accessToken = userAs.getAccessToken();
            } finally {
                realmMain.close();
            }

            PbHiveHttpManager httpManager = getHttpManager();
            BralaraRestApi bralaraRestApi = httpManager.getBralaraRestApi();
            // A single call fetches every device the server lists for the user.
            Call<RequestDevicesGetResponse> call = bralaraRestApi.devicesGet(accessToken);

            PbLog.v(TAG, CALLER + ": +requestEnqueue(...)");
            boolean enqueued = httpManager.requestEnqueue(TAG + "." + CALLER, userAsLocalId, call,
                    new PbHiveHttpManager.RequestResponseCallback<RequestDevicesGetResponse>() {

                        @Override
                        public void onSuccess(@NonNull Realm realm, RealmUserModel userAs, long timeElapsedMillis,
                                RequestDevicesGetResponse responseBody) {

                            PbLog.v(TAG, CALLER
                                    + " onSuccess: timeElapsedMillis=" + timeElapsedMillis
                                    + ", responseBody="
                                    + responseBody);

                            // The merge runs in one transaction: stored addresses are snapshotted,
                            // each server device is merged and struck from the snapshot, and
                            // whatever remains is deleted. Example: stored A, B, C and server A,
                            // C, D give B deleted, A and C updated, and D merged as a Managed
                            // model.
                            List<RemoteDevice> remoteDevices = responseBody.data.devices;
                            Map<String, ConflictInfo> deviceConflicts = new HashMap<String, ConflictInfo>();

                            boolean wasInTransaction = realm.isInTransaction();
                            if (!wasInTransaction) {
                                realm.beginTransaction();
                            }

                            // Record current device macAddresses before updating local records
                            List<String> deviceMacAddressesToDelete = userAs.getOwnedAndSharedDeviceMacAddresses(realm);

                            // Run through each device contained in the response and either create a locally
                            // matching deviceModel (if it does not exist locally) or update its content.
                            for (RemoteDevice remoteDevice : remoteDevices) {
                                String deviceMacAddress = remoteDevice.macAddress;
                                int deviceModelNumber = remoteDevice.modelNumber;

                                // The device is still in the server db, so we keep it.
                                deviceMacAddressesToDelete.remove(deviceMacAddress);

                                // The address is struck from the delete list before this check, so
                                // a stored device with an unsupported model number is neither
                                // updated nor deleted.
                                if (!RealmDeviceModel.isDeviceModelNumberSupported(deviceModelNumber)) {
                                    PbLog.w(TAG, CALLER + " onSuccess: " + deviceMacAddress
                                            + " deviceModelNumber(" + deviceModelNumber + ") not supported; ignoring");
                                    continue;
                                }

                                RealmDeviceModel localDeviceModel = getDeviceModel(realm, userAs, deviceMacAddress,
                                        RealmModelType.Managed);
                                PbLog.v(TAG, CALLER + " onSuccess: localDeviceModel=" + localDeviceModel);

                                // Use the Server db data to update the local data.
                                Context context = getApplicationContext();
                                ConflictInfo conflictInfo = new ConflictInfo(userAs);
                                localDeviceModel.updateFromRemoteSql(realm, context, userAs, remoteDevice, conflictInfo);
                                PbLog.v(TAG, CALLER + " onSuccess: conflictInfo=" + conflictInfo);

                                // Collect any sort of conflicts.
                                if (!conflictInfo.isEmpty()) {
                                    deviceConflicts.put(deviceMacAddress, conflictInfo);
                                }
                            }

                            // Delete any remaining devices that were not matched by updates.
                            // Which means they are still present in the local db but gone in the server db.
                            for (String deviceMacAddress : deviceMacAddressesToDelete) {
                                RealmDeviceModel delete = getDeviceModel(realm, userAs, deviceMacAddress,
                                        RealmModelType.Managed);
                                delete.deleteFromRealm();
                            }

                            // The initialized flag is set in the same transaction, so it is
                            // committed together with the merged and deleted devices.
                            userAs.setIsInitialized(realm, true);

                            realm.commitTransaction();
                            if (wasInTransaction) {
                                realm.beginTransaction();
                            }

                            if (callback != null) {
                                callback.onDeviceQuerySuccess(realm, userAs);
                            }
                        }

                        @Override
                        public void onError(@NonNull Realm realm, @NonNull RealmUserModel userAs,
                                long timeElapsedMillis,
                                RequestErrorResponse errorBody,
                                int errorCode, Throwable error,
                                ConnectionState connectionState,
                                PbDataConnectionInfo connectionInfo) {
                            PbLog.w(TAG, CALLER
                                    + " onError: timeElapsedMillis=" + timeElapsedMillis
                                    + ", errorBody=" + errorBody
                                    + ", errorCode=" + errorCode
                                    + ", error=" + error
                                    + ", connectionState=" + connectionState
                                    + ", connectionInfo=" + connectionInfo);

                            String errorMessage = getString(R.string.unknown_error_message);
                            if (errorBody != null) {
                                List<RequestErrorResponseError> errors = errorBody.error;
                                if (errors != null && errors.size() == 1) {
                                    errorMessage = errors.get(0).message;
                                }
                            }

                            // A 404 from the device list counts as success: the user is marked
                            // initialized and onDeviceQuerySuccess runs, with no local devices
                            // deleted. Any other error goes to onDeviceQueryError with the chosen
                            // message.
                            if (errorCode == HttpURLConnection.HTTP_NOT_FOUND) {
                                boolean wasInTransaction = realm.isInTransaction();
                                if (!wasInTransaction) {
                                    realm.beginTransaction();
                                }

                                userAs.setIsInitialized(realm, true);

                                realm.commitTransaction();
                                if (wasInTransaction) {
                                    realm.beginTransaction();
                                }

                                if (callback != null) {
                                    callback.onDeviceQuerySuccess(realm, userAs);
                                }

                            } else if (callback != null) {
                                callback.onDeviceQueryError(realm, userAs, connectionState, connectionInfo,
                                        errorCode, errorMessage);
                            }
                        }

                    });
            PbLog.v(TAG, CALLER + ": -requestEnqueue(...)");

            if (!enqueued) {
                call = null;
            }
            return call;
        } finally {
            PbLog.i(TAG, "-" + CALLER + api);
        }
    }


    /**
     * Sends only the fields a local model has changed. beginRemoteUpdate gives that set, and a
     * null or empty set returns null with no request. Both response paths call endRemoteUpdate on
     * the model looked up again by user id and address, and then forward to the optional callback.
     */
    private Call<BralaraRestApi.RequestDeviceUpdateResponse> updateRemoteSql(RealmDeviceModel localDeviceModel,
            final PbHiveHttpManager.RequestResponseCallback<BralaraRestApi.RequestDeviceUpdateResponse> callback) {
        final String CALLER = "updateRemoteSql";

        String api = "(deviceModel=" + localDeviceModel + ", callback=" + callback + ")";
        PbLog.i(TAG, "+" + CALLER + api);

        try {
            if (localDeviceModel == null) {
                PbLog.w(TAG, CALLER + ": deviceModel == null; ignoring");
                return null;
            }

            // The address is read here because the callbacks run in another realm and find the
            // model again by this address.
            String deviceMacAddress = localDeviceModel.getMacAddress();

            long userAsLocalId;
            String accessToken;
            Map<String, RemoteDevice> remoteDevices;

            Realm realmMain = getNewRealmInstance();
            try {
                RealmUserModel userAs = getLastAuthenticatedAndSignedInUser(realmMain);
                userAsLocalId = RealmUserModel.getUserLocalId(userAs);

                if (RealmUserModel.isUserIdInvalid(userAsLocalId)) {
                    PbLog.w(TAG, CALLER + ": Invalid userAs=" + userAs + "; ignoring");
                    return null;
                }

                accessToken = userAs.getAccessToken();

                // beginRemoteUpdate runs in this method's own realm, not the realm the model came
                // from.
                Set<String> fieldsChanged = localDeviceModel.beginRemoteUpdate(realmMain);
                if (PbCollections.isNullOrEmpty(fieldsChanged)) {
                    return null;
                }

                // The request body is a map from the address to a RemoteDevice built from the
                // model and the changed fields only.
                RemoteDevice remoteDevice = new RemoteDevice(localDeviceModel, fieldsChanged);
                remoteDevices = new HashMap<String, RemoteDevice>();
                remoteDevices.put(deviceMacAddress, remoteDevice);
            } finally {
                realmMain.close();
            }

            PbHiveHttpManager httpManager = getHttpManager();
            BralaraRestApi bralaraRestApi = httpManager.getBralaraRestApi();
            Call<RequestDeviceUpdateResponse> call =
                    bralaraRestApi.deviceUpdate(accessToken, deviceMacAddress, remoteDevices);

            PbLog.v(TAG, CALLER + ": +requestEnqueue(...)");
            boolean enqueued =
                    httpManager.requestEnqueue(TAG + "." + CALLER, userAsLocalId, call,
                            new PbHiveHttpManager.RequestResponseCallback<BralaraRestApi.RequestDeviceUpdateResponse>() {

                                @Override
                                public void onSuccess(@NonNull Realm realm, RealmUserModel userAs,
                                        long timeElapsedMillis, RequestDeviceUpdateResponse responseBody) {
                                    PbLog.v(TAG, CALLER
                                            + " onSuccess: timeElapsedMillis=" + timeElapsedMillis
                                            + ", responseBody="
                                            + responseBody);

                                    // userAsLocalId captured from the outer scope picks the owner,
                                    // not the user passed to the callback; success passes true to
                                    // endRemoteUpdate.
                                    RealmDeviceModel localDeviceModel = RealmDeviceModel.getDeviceModelByMacAddress(
                                            realm, userAsLocalId, deviceMacAddress, RealmModelType.Managed);

                                    boolean isSuccess = true;
                                    localDeviceModel.endRemoteUpdate(realm, isSuccess);

                                    if (callback != null) {
                                        callback.onSuccess(realm, userAs, timeElapsedMillis,
                                                responseBody);
                                    }
                                }

                                @Override
                                public void onError(@NonNull Realm realm, RealmUserModel userAs,
                                        long timeElapsedMillis,
                                        RequestErrorResponse errorBody,
                                        int errorCode, Throwable error,
                                        ConnectionState connectionState,
                                        PbDataConnectionInfo connectionInfo) {
                                    PbLog.w(TAG, CALLER
                                            + " onError: timeElapsedMillis=" + timeElapsedMillis
                                            + ", errorBody=" + errorBody
                                            + ", errorCode=" + errorCode
                                            + ", error=" + error
                                            + ", connectionState=" + connectionState
                                            + ", connectionInfo=" + connectionInfo);

                                    // Status 400 or higher counts as rejected and passes true to
                                    // endRemoteUpdate; lower codes pass false. For example 409
                                    // passes true and 302 passes false.
                                    boolean isRejected = errorCode >= HttpURLConnection.HTTP_BAD_REQUEST;
                                    RealmDeviceModel localDeviceModel =
                                            RealmDeviceModel.getDeviceModelByMacAddress(realm, userAsLocalId,
                                                    deviceMacAddress, RealmModelType.Managed);
                                    localDeviceModel.endRemoteUpdate(realm, isRejected);

                                    if (callback != null) {
                                        callback.onError(realm, userAs, timeElapsedMillis, errorBody, errorCode, error,
                                                connectionState, connectionInfo);
                                    }
                                }

                            });
            PbLog.v(TAG, CALLER + ": -requestEnqueue(...); enqueued == " + enqueued);
            if (!enqueued) {
                call = null;
            }

            return call;
        } finally {
            PbLog.i(TAG, "-" + CALLER + api);
        }
    }


    /**
     * Returns true only when a beep request was accepted. Returns false for a null model, a device
     * that cannot be created, an unauthorized device, a device without the beep feature, or one
     * that is already beeping.
     */
    boolean beepDevice(RealmDeviceModel deviceModel) {
        PbLog.i(TAG, "#BEEP beepDevice(deviceModel=" + deviceModel + ")");
        if (deviceModel == null) {
            return false;
        }

        String deviceMacAddress = deviceModel.getMacAddress();
        int deviceModelNumber = deviceModel.getModelNumber();
        // A new PbBleDevice is built from the stored address and model number rather than taken
        // from the scanned set.
        PbBleDevice device = mBluetoothManager.createDevice(deviceMacAddress, deviceModelNumber);
        if (device == null) {
            PbLog.w(TAG, "#BEEP beepDevice: device == null; ignoring");
            return false;
        }

        // The authorization check runs on the created device, before any beep feature is touched.
        if (!isAuthorizedDevice(device)) {
            return false;
        }

        if (device instanceof IFeatureBeep) {
            IFeatureBeep featureBeep = (IFeatureBeep)device;
            if (featureBeep.getIsBeeping()) {
                return false;
            }

            // The listener goes on before the request so the end of the beep is seen; if the
            // request fails it is taken off again, since no beep will start or end.
            featureBeep.addListener(mIFeatureBeepListener);
            PbLog.v(TAG, "#BEEP beepDevice: +featureBeep.requestBeep(true)");
            boolean success = featureBeep.requestBeep(true);
            PbLog.v(TAG, "#BEEP beepDevice: -featureBeep.requestBeep(true); success == " + success);
            if (!success) {
                featureBeep.removeListener(mIFeatureBeepListener);
            }
            return success;
        }

        return false;
    }

}
