/*
 * Reports volume changes of one audio stream by registering a content observer on the system
 * settings URI. start calls stop first, so at most one observer is registered; stop unregisters it
 * and does nothing when none is. The observer keeps the last volume it read and calls the listener
 * only when the stream's volume differs.
 */
package com.bralara.common.media;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;

public class PbAudioStreamVolumeObserver {

	private final Context context;
	private VolumeContentObserver volumeObserver;

	public PbAudioStreamVolumeObserver(@NonNull Context context) {
		super();
		this.context = context;
	}

	public void start(int streamType, @NonNull OnAudioStreamVolumeChangedListener listener) {
		stop();

		// Binds to the calling thread's Looper, so start must run on a thread that has one;
		// onChange is delivered there.
		Handler handler = new Handler();
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		volumeObserver = new VolumeContentObserver(handler, audioManager, streamType, listener);
		context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
	}

	public void stop() {
		if (volumeObserver == null) {
			return;
		}

		context.getContentResolver().unregisterContentObserver(volumeObserver);
		volumeObserver = null;
	}

	static final class VolumeContentObserver extends ContentObserver {
		private final AudioManager audioManager;
		private final int streamType;
		private final OnAudioStreamVolumeChangedListener listener;
		private int lastVolume;

		public VolumeContentObserver(@NonNull Handler handler, @NonNull AudioManager audioManager, int streamType,
				@NonNull OnAudioStreamVolumeChangedListener listener) {
			super(handler);
			this.audioManager = audioManager;
			this.streamType = streamType;
			this.listener = listener;
			this.lastVolume = this.audioManager.getStreamVolume(this.streamType);
		}

		@Override
		public final void onChange(boolean selfChange) {
			int volume = audioManager.getStreamVolume(streamType);
			// Settings changes that leave this stream alone are dropped; e.g. last 5, now 7:
			// lastVolume becomes 7 and the listener gets 7.
			if (volume != lastVolume) {
				lastVolume = volume;
				listener.onAudioStreamVolumeChanged(streamType, volume);
			}
		}
	}

	public interface OnAudioStreamVolumeChangedListener {
		void onAudioStreamVolumeChanged(int streamType, int newVolume);
	}
}
