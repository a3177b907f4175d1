/*
 * Listens for screen-on, screen-off and headset-plug broadcasts and forwards each one to the
 * callbacks it was built with. start registers it with the stored context for exactly those three
 * actions, and stop unregisters it. The started flag makes a repeated call to either do nothing,
 * and restart runs stop then start.
 */
package com.bralara.common.os;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bralara.common.logging.PbLog;

@SuppressWarnings("unused")
public class PbPlatformReceiver extends BroadcastReceiver {

	public static interface PbPlatformReceiverCallbacks {

		public void onScreenOn();

		public void onScreenOff();

		public void onHeadsetInserted();

		public void onHeadsetRemoved();

	}

	private static final String logTag = PbLog.TAG("PbPlatformReceiver");

	private final Context context;

	private final PbPlatformReceiverCallbacks callbacks;

	private boolean started;

	private boolean headsetInserted;

	public PbPlatformReceiver(Context context, PbPlatformReceiverCallbacks callbacks) {
		super();
		if (context == null)
			throw new IllegalArgumentException("context cannot be null");
		if (callbacks == null)
			throw new IllegalArgumentException("listener cannot be null");
		this.context = context;
		this.callbacks = callbacks;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		switch (action) {
		case Intent.ACTION_SCREEN_ON:
			this.callbacks.onScreenOn();
			break;
		case Intent.ACTION_SCREEN_OFF:
			this.callbacks.onScreenOff();
			break;
		case Intent.ACTION_HEADSET_PLUG:
			// The state extra is nonzero when a headset is plugged in. A missing extra defaults to
			// 0 and is reported as a removal.
			headsetInserted = (0 != intent.getIntExtra("state", 0));
			if (headsetInserted)
				this.callbacks.onHeadsetInserted();
			else
				this.callbacks.onHeadsetRemoved();
			break;
		default:
			break;
		}
	}

	public void start() {
		if (!this.started) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			context.registerReceiver(this, filter);
			started = true;
		}
	}

	public void stop() {
		if (this.started) {
			started = false;
			context.unregisterReceiver(this);
		}
	}

	public void restart() {
		stop();
		start();
	}

	public boolean getIsHeadsetInserted() {
		return headsetInserted;
	}

}
