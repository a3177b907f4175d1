/*
 * Keeps the CPU running through a partial wake lock between lock() and unlock(). A private monitor
 * guards a single lazily created PowerManager lock, so concurrent callers share one instance.
 */
package com.bralara.common.os;

import android.content.Context;
import android.os.PowerManager;

import com.bralara.common.logging.PbLog;

public class PbPowerLock {
    private static final String logTag = PbLog.TAG("PbPowerLock");
    final private Object lockObject = new Object();
    final private Context context;
    private PowerManager.WakeLock wakeLock = null;

    public PbPowerLock(Context context) {
        this.context = context;
    }

    public void lock() {
        PbLog.v(logTag, "+lock()");
        synchronized (lockObject) {
            if (wakeLock == null) {

                final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                //TODO: Should I be using PowerManager.ACQUIRE_CAUSES_WAKEUP?
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
                // Not reference counted, so one release() frees it no matter how many acquire()
                // calls came before.
                wakeLock.setReferenceCounted(false);

                wakeLock.acquire();
            }
            PbLog.d(logTag, "mPowerLock.isHeld()=" + wakeLock.isHeld());
        }
        PbLog.v(logTag, "-lock()");
    }

    public void unlock() {
        PbLog.v(logTag, "+unlock()");
        synchronized (lockObject) {
            if (isLocked()) {
                wakeLock.release();
                // Clearing the field lets the next lock() build and acquire a fresh lock. Calling
                // unlock() while nothing is held does nothing.
                wakeLock = null;
                PbLog.d(logTag, "mPowerLock Released");
            }
        }
        PbLog.v(logTag, "-unlock()");
    }

    public boolean isLocked() {
        synchronized (lockObject) {
            return (wakeLock != null && wakeLock.isHeld());
        }
    }
}
