/*
 * Holds a full-mode Wi-Fi lock for one context. lock and unlock are guarded by a private monitor,
 * so the lock is created, acquired and released by one thread at a time.
 */
package com.bralara.common.os;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.bralara.common.logging.PbLog;

/**
 * Convenience wrapper for {@link WifiManager.WifiLock}.
 * 
 *
 */
public class PbWifiLock {

	private static final String logTag = PbLog.TAG("PbWifiLock");

	private final Context context;
	private final Object lockObject = new Object();
	private WifiManager.WifiLock wifiLock;

	public PbWifiLock(Context context) {
		this.context = context;
	}

	public void lock() {
		PbLog.v(logTag, "+lock()");

		synchronized (lockObject) {
			if (wifiLock == null) {
				wifiLock = getWifiManager().createWifiLock(WifiManager.WIFI_MODE_FULL, logTag);
				// The lock is not reference counted, so repeated lock() calls reuse the one held
				// lock and a single release() in unlock() frees it.
				wifiLock.setReferenceCounted(false);
				wifiLock.acquire();
			}

			PbLog.d(logTag, "mWiFiLock.isHeld()=" + wifiLock.isHeld());
		}

		PbLog.v(logTag, "-lock()");
	}

	public void unlock() {
		PbLog.v(logTag, "+unlock()");

		synchronized (lockObject) {
			if (isLocked()) {
				wifiLock.release();
				// Dropping the reference lets the next lock() create and acquire a fresh lock.
				wifiLock = null;

				PbLog.d(logTag, "mWiFiLock Released");
			}
		}

		PbLog.v(logTag, "-unlock()");
	}

	public boolean isLocked() {
		synchronized (lockObject) {
			return (wifiLock != null) && (wifiLock.isHeld() == true);
		}
	}

	private WifiManager getWifiManager() {
		return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}
}
