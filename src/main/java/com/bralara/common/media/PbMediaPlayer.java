package com.bralara.common.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.bralara.common.logging.PbLog;
import com.bralara.common.os.PbPlatformUtils;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Holds the AudioManager and at most one MediaPlayer, which is used for sequential playback of raw
 * resources.
 */
public class PbMediaPlayer {
	private static final String logTag = PbLog.TAG(PbMediaPlayer.class);

	private final Context context;
	private final AudioManager audioManager;
	@SuppressWarnings("deprecation")
	private MediaPlayer mediaPlayer;

	public static AudioManager getAudioManager(Context context) {
		return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public PbMediaPlayer(Context context) {
		this.context = context;
		this.audioManager = getAudioManager(context);
	}

	public int getRingerMode() {
		return audioManager.getRingerMode();
	}

	public void setRingerMode(int ringerMode) {
		audioManager.setRingerMode(ringerMode);
	}

	public int getStreamMaxVolume(int streamType) {
		return audioManager.getStreamMaxVolume(streamType);
	}

	public int getStreamVolume(int streamType) {
		return audioManager.getStreamVolume(streamType);
	}

	public void setStreamVolume(int streamType, int index) {
		// Flags 0 shows no volume UI and plays no feedback sound.
		audioManager.setStreamVolume(streamType, index, 0);
	}

	/**
	 * Does nothing when no player exists. The field is cleared because a released player cannot be
	 * reused.
	 */
	public void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.setDisplay(null);
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public void play(int soundResId) {
		play(soundResId, null);
	}

	@SuppressWarnings("deprecation")
	public void play(final int soundResId, final Runnable runAfterStop) {
		// Any sound from an earlier play call is stopped and released first, so this wrapper plays
		// at most one sound at a time.
		stop();
		MediaPlayer mp;
		try {
			// create returns an already prepared player or null. Exceptions are shown as a toast
			// and then handled like null.
			mp = MediaPlayer.create(context, soundResId);
		} catch (Exception e) {
			PbPlatformUtils.toastLong(context, "Error creating MediaPlayer: " + e);
			mp = null;
		}
		if (mp == null) {
			// runAfterStop still runs when nothing could be played, so callers waiting for
			// completion continue.
			if (runAfterStop != null) {
				PbLog.e(logTag, "MediaPlayer.create(context, " + soundResId
						+ ") returned null; not playing sound; running runAfterStop.run()");
				runAfterStop.run();
			} else {
				PbLog.e(logTag, "MediaPlayer.create(context, " + soundResId
						+ ") returned null; not playing sound; runAfterStop == null");
			}
			return;
		}
		mediaPlayer = mp;
		// The listener calls this wrapper's stop, which releases the player before runAfterStop
		// runs, so runAfterStop may start another play.
		final PbMediaPlayer mmp = this;
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public final void onCompletion(MediaPlayer mp) {
				PbLog.v(logTag, "+onCompletion(...)");
				mmp.stop();
				if (runAfterStop != null) {
					runAfterStop.run();
				}
				PbLog.v(logTag, "-onCompletion(...)");
			}

		});
		mediaPlayer.start();
	}

	@SuppressLint("NewApi")
	public static int newAudioSessionId(Context context) {
		// generateAudioSessionId is API 21+, so older versions get 0 instead of a generated id.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return 0;
		}
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.generateAudioSessionId();
	}

	/**
	 * Creates an "audio-only" {@link MediaPlayer} instance and sets its data
	 * source to the desired file. The created instance will use the default
	 * {@link AudioAttributes} and will generate a new audio session id using
	 * {@link #newAudioSessionId(Context)}.
	 * <p>
	 * The media player is prepared before being returned if prepare is true.
	 * <p>
	 * If an error occurs, then the the exception cause is logged to logcat using
	 * {@link PbLog#e}, and null is returned.
	 * <p>
	 * See also {@link #createAudioOnlyMediaPlayer(Context, int, boolean)}
	 * and {@link #newUnpreparedAudioOnlyMediaPlayer(Context)}.
	 * <p>
	 * See also {@link #createAudioOnlyMediaPlayer(Context, int, AudioAttributes, int, boolean)}
	 * and {@link #newUnpreparedAudioOnlyMediaPlayer(Context, AudioAttributes, int)}.
	 *
	 * @param context
	 *            The Android framework {@link Context} to use.
	 * @param sourceFileUri
	 *            The source file as a {@link Uri}. See {@link Uri#parse}.
	 * @return A {@link MediaPlayer} instance; null if an error occurs.
	 */
	public static MediaPlayer createAudioOnlyMediaPlayer(@NonNull Context context, @NonNull Uri sourceFileUri,
			boolean prepare) {
		return createAudioOnlyMediaPlayerFromUri(context, sourceFileUri, null, newAudioSessionId(context), prepare);
	}

	private static MediaPlayer createAudioOnlyMediaPlayerFromUri(@NonNull Context context, Uri sourceFileUri,
			AudioAttributes audioAttributes, int audioSessionId, boolean prepare) {
		MediaPlayer mp = null;
		try {
			mp = PbMediaPlayer.newUnpreparedAudioOnlyMediaPlayer(context, null, audioSessionId);
			mp.setDataSource(context, sourceFileUri);
			if (prepare) {
				mp.prepare();
			}
			return mp;
		} catch (IOException e) {
			PbLog.e(logTag, "create failed:", e);
		} catch (IllegalArgumentException e) {
			PbLog.e(logTag, "create failed:", e);
		} catch (SecurityException e) {
			PbLog.e(logTag, "create failed:", e);
		}
		if (mp != null) {
			mp.release();
		}
		return null;
	}

	/**
	 * Creates an "audio-only" {@link MediaPlayer} instance and sets its data
	 * source to the desired file. The created instance will use the default
	 * {@link AudioAttributes} and will generate a new audio session id using
	 * {@link #newAudioSessionId(Context)}.
	 * <p>
	 * The media player is prepared before being returned if prepare is true.
	 * <p>
	 * If an error occurs, then the the exception cause is logged to logcat using
	 * {@link PbLog#e}, and null is returned.
	 * <p>
	 * See also {@link #createAudioOnlyMediaPlayer(Context, Uri, boolean)} and
	 * {@link #newUnpreparedAudioOnlyMediaPlayer(Context)}.
	 * <p>
	 * See also {@link #createAudioOnlyMediaPlayer(Context, int, AudioAttributes, int, boolean)}
	 * and {@link #newUnpreparedAudioOnlyMediaPlayer(Context, AudioAttributes, int)}.
	 *
	 * @param context
	 *            The Android framework {@link Context} to use.
	 * @param resId
	 *            The raw resource id of the sound to be played, for example
	 *            R.raw.sound.
	 *
	 * @return A {@link MediaPlayer} instance; null if an error occurs.
	 */
	@SuppressLint("NewApi")
	public static MediaPlayer createAudioOnlyMediaPlayer(@NonNull Context context, int resId, boolean prepare) {
		// Null attributes become default attributes on API 21 and later.
		return createAudioOnlyMediaPlayer(context, resId, null, newAudioSessionId(context), prepare);
	}

	/**
	 * Creates an "audio-only" {@link MediaPlayer} instance and sets its data
	 * source to the desired file, using the desired {@link AudioAttributes}.
	 * <p>
	 * The media player is prepared before being returned if prepare is true.
	 * <p>
	 * If an error occurs, then the the exception cause is logged to logcat using
	 * {@link PbLog#e}, and null is returned.
	 * <p>
	 * See also {@link #createAudioOnlyMediaPlayer(Context, Uri, boolean)},
	 * {@link #newUnpreparedAudioOnlyMediaPlayer(Context)}, and
	 * {@link #newUnpreparedAudioOnlyMediaPlayer(Context, AudioAttributes)}.
	 *
	 * @param context
	 *            The Android framework {@link Context} to use.
	 * @param rawResourceId
	 *            The raw resource id of the sound to be played, for example
	 *            R.raw.sound.
	 *
	 * @param audioAttributes
	 *            The {@link AudioAttributes} to use. See
	 *            {@link MediaPlayer#setAudioAttributes(AudioAttributes)}.
	 * @param audioSessionId
	 *            The audio session ID to use. See
	 *            {@link MediaPlayer#setAudioSessionId(int)}.
	 *
	 * @return A {@link MediaPlayer} instance; null if an error occurs.
	 */
	public static MediaPlayer createAudioOnlyMediaPlayer(@NonNull Context context, int rawResourceId,
			AudioAttributes audioAttributes, int audioSessionId, boolean prepare) {
		MediaPlayer mp = null;
		AssetFileDescriptor afd = null;
		try {
			afd = context.getResources().openRawResourceFd(rawResourceId);
			// A null descriptor gives null before any player is created.
			if (afd == null) {
				return null;
			}

			mp = newUnpreparedAudioOnlyMediaPlayer(context, audioAttributes, audioSessionId);
			// A raw resource can sit inside the APK file, so the offset and length limit playback
			// to this resource's bytes.
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// MediaPlayer no longer needs the descriptor once setDataSource returns, so it is
			// closed before prepare.
			afd.close();
			afd = null;
			if (prepare) {
				mp.prepare();
			}
			return mp;
		} catch (IOException e) {
			PbLog.e(logTag, "create failed:", e);
		} catch (IllegalArgumentException e) {
			PbLog.e(logTag, "create failed:", e);
		} catch (SecurityException e) {
			PbLog.e(logTag, "create failed:", e);
		}
		if (afd != null) {
			try {
				afd.close();
			} catch (IOException e) {
				PbLog.e(logTag, "close failed:", e);
			}
		}
		if (mp != null) {
			mp.release();
		}
		return null;
	}

	/**
	 * Creates and returns an "audio-only" {@link MediaPlayer} instance. The created instance will use the default
	 * {@link AudioAttributes} and will generate a new audio session id using
	 * {@link #newAudioSessionId(Context)}.
	 * <p>
	 * The media player is NOT prepared before being returned, in case there are additional details to setup (like
	 * setting the data source, etc.).
	 *
	 * @param context
	 *            The Android framework {@link Context} to use.
	 *
	 * @return A {@link MediaPlayer} instance.
	 */
	@NonNull
	public static MediaPlayer newUnpreparedAudioOnlyMediaPlayer(@NonNull Context context) {
		return newUnpreparedAudioOnlyMediaPlayer(context, null, newAudioSessionId(context));
	}

	/**
	 * Creates and returns an "audio-only" {@link MediaPlayer} instance using the desired {@link AudioAttributes}. The
	 * created instance will generate a new audio session id using {@link #newAudioSessionId(Context)}.
	 * <p>
	 * The media player is NOT prepared before being returned, in case there are additional details to setup (like
	 * setting the data source, etc.).
	 *
	 * @param context
	 *            The Android framework {@link Context} to use.
	 * @param audioAttributes
	 *            The {@link AudioAttributes} to use. See {@link MediaPlayer#setAudioAttributes(AudioAttributes)}.
	 *
	 * @return A {@link MediaPlayer} instance.
	 */
	@NonNull
	public static MediaPlayer newUnpreparedAudioOnlyMediaPlayer(@NonNull Context context, AudioAttributes audioAttributes) {
		return newUnpreparedAudioOnlyMediaPlayer(context, audioAttributes, newAudioSessionId(context));
	}

	/**
	 * Creates and returns an "audio-only" {@link MediaPlayer} instance using the desired {@link AudioAttributes} and
	 * audio session id.
	 * <p>
	 * The media player is NOT prepared before being returned, in case there are additional details to setup (like
	 * setting the data source, etc.).
	 *
	 * @param context
	 *            The Android framework {@link Context} to use.
	 * @param audioAttributes
	 *            The {@link AudioAttributes} to use. See {@link MediaPlayer#setAudioAttributes(AudioAttributes)}.
	 * @param audioSessionId
	 *            The audio session ID to use. See {@link MediaPlayer#setAudioSessionId(int)}.
	 *
	 * @return A {@link MediaPlayer} instance.
	 */
	@NonNull
	public static MediaPlayer newUnpreparedAudioOnlyMediaPlayer(@NonNull Context context, AudioAttributes audioAttributes,
			int audioSessionId) {
		MediaPlayer mp = newAudioOnlyMediaPlayer(context);
		// AudioAttributes exist from API 21 only; below that the audioAttributes argument is
		// ignored. Null becomes a default Builder result.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AudioAttributes aa = audioAttributes;
			if (aa == null) {
				aa = new AudioAttributes.Builder().build();
			}
			mp.setAudioAttributes(aa);
		}
		// The session id must be set before any setDataSource call, which is why every create
		// method sets its data source only after this method returns.
		mp.setAudioSessionId(audioSessionId);
		return mp;
	}

	/**
	 * Creates and returns an "audio-only" {@link MediaPlayer} instance. The created instance cannot play video.
	 *
	 * @param context
	 *            The Android framework {@link Context} to use.
	 *
	 * @return A {@link MediaPlayer} instance.
	 */
	@NonNull
	public static MediaPlayer newAudioOnlyMediaPlayer(@NonNull Context context) {
		MediaPlayer mp = new MediaPlayer();

		// Below KitKat the player is returned without the subtitle anchor step.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return mp;
		}

		try {
			// Create the SubtitleController and force a null anchor to keep any
			// video from being rendered on screen.
			// (Obviously) this is not officially supported and may cause future
			// issues.
			final Class<?> subtitleControllerClass = Class.forName("android.media.SubtitleController");
			final Class<?> mediaTimeProviderClass = Class.forName("android.media.MediaTimeProvider");
			final Class<?> listenerClass = Class.forName("android.media.SubtitleController$Listener");
			final Constructor<?> subtitleControllerCtor = subtitleControllerClass.getConstructor(Context.class,
					mediaTimeProviderClass, listenerClass);

			final Object subtitleController = subtitleControllerCtor.newInstance(context, null, null);

			final Field mHandlerField = subtitleControllerClass.getDeclaredField("mHandler");
			mHandlerField.setAccessible(true);
			try {
				// new Handler() binds to the calling thread's Looper. This method must therefore
				// run on a Looper thread, because the RuntimeException thrown otherwise is not
				// among the exceptions caught below.
				mHandlerField.set(subtitleController, new Handler());
			} finally {
				// Accessibility is restored even when set throws.
				mHandlerField.setAccessible(false);
			}

			final Class<?> subtitleControllerAnchorClass = Class.forName("android.media.SubtitleController$Anchor");

			final Method setSubtitleAnchorMethod = mp.getClass().getMethod("setSubtitleAnchor",
					subtitleControllerClass, subtitleControllerAnchorClass);
			setSubtitleAnchorMethod.invoke(mp, subtitleController, null);

		} catch (ClassNotFoundException e) {
			PbLog.e(logTag, "makeAudioOnlyMediaPlayer: EXCEPTION", e);
		} catch (NoSuchMethodException e) {
			PbLog.e(logTag, "makeAudioOnlyMediaPlayer: EXCEPTION", e);
		} catch (InstantiationException e) {
			PbLog.e(logTag, "makeAudioOnlyMediaPlayer: EXCEPTION", e);
		} catch (IllegalAccessException e) {
			PbLog.e(logTag, "makeAudioOnlyMediaPlayer: EXCEPTION", e);
		} catch (IllegalArgumentException e) {
			PbLog.e(logTag, "makeAudioOnlyMediaPlayer: EXCEPTION", e);
		} catch (InvocationTargetException e) {
			PbLog.e(logTag, "makeAudioOnlyMediaPlayer: EXCEPTION", e);
		} catch (NoSuchFieldException e) {
			PbLog.e(logTag, "makeAudioOnlyMediaPlayer: EXCEPTION", e);
		}
		return mp;
	}
}
