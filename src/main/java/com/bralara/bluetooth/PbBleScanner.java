package com.bralara.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bralara.common.app.PbPermiso;
import com.bralara.common.logging.PbLog;

/**
 * Scans for BLE advertisements in a duty cycle: active for a while, then paused for a while, with
 * an optional continuous window. It picks the platform scanner by SDK version, pauses while the
 * adapter is off and, if asked, resumes when it comes back on. Timers run on the main looper.
 */
public class PbBleScanner {
    private static final String TAG = PbLog.TAG(PbBleScanner.class);

    /**
     * Every method does nothing; subclasses override what they need.
     */
    public static class PbBleScannerCallbacks {
        public void onScanningPermissionsDenied(PbPermiso.ResultSet permissionsDenied) {
        }

        public void onBluetoothAdapterEnabledChanged(boolean isEnabled) {
        }

        public void onScanningStarted(boolean isBluetoothAdapterEnabled) {
        }

        public void onScanningStartFailed() {
        }

        public void onScanningPaused(long scanningElapsedMillis, boolean isBluetoothAdapterEnabled) {
        }

        public void onScanningResumed(long scanningElapsedMillis) {
        }

        public void onScanningStopped(long scanningElapsedMillis) {
        }

        public void onDeviceScanned(BluetoothDevice bluetoothDevice, int rssi, PbBleScanRecord scanRecord) {
        }
    }

    private final Context mContext;
    private final PbBluetoothManager mBluetoothManager;
    private final PbBleScannerCallbacks mCallbacks;
    private final AbstractScanner mScanner;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private boolean mAutoResumeWhenBluetoothEnabled;
    private int mContinuousDurationMillis = -1;
    private int mActiveMillis;
    private int mInactiveMillis;
    /** True from a successful start() until stop(). */
    private boolean mIsStarted;
    /** True while the platform scan runs. */
    private boolean mIsScanning;
    private long mStartedMillis;

    private final Runnable mPauseRunnable = new Runnable() {
        @Override
        public void run() {
            pause();
        }
    };
    private final Runnable mResumeRunnable = new Runnable() {
        @Override
        public void run() {
            resume();
        }
    };
    private final Runnable mContinuousEndRunnable = new Runnable() {
        @Override
        public void run() {
            // Back to the duty cycle, which starts with a pause.
            mContinuousDurationMillis = -1;
            if (mActiveMillis > 0 && mInactiveMillis > 0) {
                pause();
            }
        }
    };
    private final PbBluetoothAdapterStateListener.PbBluetoothAdapterStateCallbacks mAdapterStateCallbacks =
            new PbBluetoothAdapterStateListener.PbBluetoothAdapterStateCallbacks() {
                @Override
                public void onBluetoothAdapterEnabledChanged(boolean isEnabled) {
                    PbBleScanner.this.onBluetoothAdapterEnabledChanged(isEnabled);
                }
            };

    public PbBleScanner(Context context, PbBluetoothManager bluetoothManager, int scannerVersion, int scanMode, PbBleScannerCallbacks callbacks) {
        mContext = context;
        mBluetoothManager = bluetoothManager;
        mCallbacks = callbacks;

        final ScanCallbacks scanCallbacks = new ScanCallbacks() {
            @Override
            public void onScanResult(PbBleScanResult scanResult) {
                // A record that could not be parsed is of no use to anyone.
                if (scanResult.getScanRecord() != null) {
                    mCallbacks.onDeviceScanned(scanResult.getDevice(), scanResult.getRssi(), scanResult.getScanRecord());
                }
            }
        };
        if (scannerVersion < 21) {
            mScanner = new LegacyScanner(bluetoothManager.getBluetoothAdapter(), scanCallbacks);
        } else {
            mScanner = new LollipopScanner(bluetoothManager.getBluetoothAdapter(), scanMode, scanCallbacks);
        }
    }

    /**
     * E.g. 2 gives "LOW_LATENCY", or "LOW_LATENCY(2)" with the number; -1 is "UNSPECIFIED".
     */
    public static String scanModeToString(int scanMode, boolean includeNumeric) {
        final String name;
        switch (scanMode) {
            case -1:
                name = "UNSPECIFIED";
                break;
            case 0:
                name = "LOW_POWER";
                break;
            case 1:
                name = "BALANCED";
                break;
            case 2:
                name = "LOW_LATENCY";
                break;
            default:
                name = "UNKNOWN";
                break;
        }
        return includeNumeric ? (name + "(" + scanMode + ")") : name;
    }

    public void setAutoResumeWhenBluetoothEnabled(boolean autoResume) {
        mAutoResumeWhenBluetoothEnabled = autoResume;
    }

    /**
     * Scans without pause for the given time, then goes back to the duty cycle; -1 (or any value
     * of 0 or less) ends such a window. Before start() the value is kept for start().
     */
    public void setContinuousDuration(int millis) {
        PbLog.d(TAG, "setContinuousDuration(millis=" + millis + ")");
        mContinuousDurationMillis = millis;
        mHandler.removeCallbacks(mContinuousEndRunnable);
        if (!mIsStarted) {
            return;
        }
        if (millis > 0) {
            mHandler.postDelayed(mContinuousEndRunnable, millis);
            resume();
        }
        schedulePause();
    }

    public boolean isBluetoothAdapterEnabled() {
        return mBluetoothManager.isBluetoothAdapterEnabled();
    }

    /**
     * Starts scanning: active for activeMillis, then paused for inactiveMillis, and so on; a value
     * of 0 or less for either scans without pause. With the adapter off it only waits for it, if
     * auto resume is on. Reports onScanningStarted on success.
     *
     * @return false when there is no adapter, a permission is missing, the platform scan did not
     *         start, or the adapter is off and auto resume is off
     */
    public boolean start(int activeMillis, int inactiveMillis) {
        PbLog.i(TAG, "start(activeMillis=" + activeMillis + ", inactiveMillis=" + inactiveMillis + ")");
        stop();

        if (mBluetoothManager.getBluetoothAdapter() == null) {
            PbLog.w(TAG, "start: no Bluetooth adapter");
            return false;
        }

        // Scanning finds nothing without location permission from Android 6 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final PbPermiso.ResultSet permissions = PbPermiso.checkPermissions(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
            if (!permissions.areAllPermissionsGranted()) {
                mCallbacks.onScanningPermissionsDenied(permissions);
                return false;
            }
        }

        mActiveMillis = activeMillis;
        mInactiveMillis = inactiveMillis;

        final boolean isEnabled = isBluetoothAdapterEnabled();
        if (isEnabled) {
            if (!mScanner.start()) {
                return false;
            }
            mIsScanning = true;
        } else if (!mAutoResumeWhenBluetoothEnabled) {
            return false;
        }

        mIsStarted = true;
        mStartedMillis = SystemClock.elapsedRealtime();
        mBluetoothManager.getBluetoothAdapterStateListener().attach(mAdapterStateCallbacks);

        mCallbacks.onScanningStarted(isEnabled);

        if (mContinuousDurationMillis > 0) {
            mHandler.postDelayed(mContinuousEndRunnable, mContinuousDurationMillis);
        }
        schedulePause();
        return true;
    }

    /**
     * Stops scanning and reports onScanningStopped; does nothing when not started.
     */
    public void stop() {
        if (!mIsStarted) {
            return;
        }
        PbLog.i(TAG, "stop()");
        mIsStarted = false;
        mHandler.removeCallbacksAndMessages(null);
        mBluetoothManager.getBluetoothAdapterStateListener().detach(mAdapterStateCallbacks);
        if (mIsScanning) {
            mIsScanning = false;
            mScanner.stop();
        }
        mCallbacks.onScanningStopped(getElapsedMillis());
    }

    private long getElapsedMillis() {
        return SystemClock.elapsedRealtime() - mStartedMillis;
    }

    private void schedulePause() {
        mHandler.removeCallbacks(mPauseRunnable);
        if (mIsScanning && mContinuousDurationMillis <= 0 && mActiveMillis > 0 && mInactiveMillis > 0) {
            mHandler.postDelayed(mPauseRunnable, mActiveMillis);
        }
    }

    private void pause() {
        if (!mIsScanning) {
            return;
        }
        mIsScanning = false;
        mScanner.stop();
        final boolean isEnabled = isBluetoothAdapterEnabled();
        mCallbacks.onScanningPaused(getElapsedMillis(), isEnabled);
        if (isEnabled) {
            mHandler.postDelayed(mResumeRunnable, mInactiveMillis);
        }
    }

    private void resume() {
        mHandler.removeCallbacks(mResumeRunnable);
        if (!mIsStarted || mIsScanning || !isBluetoothAdapterEnabled()) {
            return;
        }
        if (!mScanner.start()) {
            // Tried again after the next pause.
            PbLog.w(TAG, "resume: the platform scan did not start");
            mHandler.postDelayed(mResumeRunnable, Math.max(mInactiveMillis, 1000));
            return;
        }
        mIsScanning = true;
        mCallbacks.onScanningResumed(getElapsedMillis());
        schedulePause();
    }

    private void onBluetoothAdapterEnabledChanged(boolean isEnabled) {
        PbLog.i(TAG, "onBluetoothAdapterEnabledChanged(isEnabled=" + isEnabled + ")");
        mCallbacks.onBluetoothAdapterEnabledChanged(isEnabled);
        if (!mIsStarted) {
            return;
        }
        if (!isEnabled) {
            mHandler.removeCallbacks(mPauseRunnable);
            mHandler.removeCallbacks(mResumeRunnable);
            if (mIsScanning) {
                mIsScanning = false;
                mScanner.stop();
            }
            mCallbacks.onScanningPaused(getElapsedMillis(), false);
        } else if (mAutoResumeWhenBluetoothEnabled) {
            resume();
        }
    }
}
