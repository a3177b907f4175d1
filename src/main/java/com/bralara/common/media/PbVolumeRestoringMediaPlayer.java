package com.bralara.common.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

import com.bralara.common.logging.PbLog;

import java.io.IOException;

/**
 * Plays one sound on a given stream, optionally at a set fraction of the stream's maximum volume, and puts the
 * stream's volume back when the sound stops, whether by {@link #stop()} or by ending by itself. Only an end by itself
 * is reported to the {@link PbVolumeRestoringMediaPlayerListener}.
 */
public class PbVolumeRestoringMediaPlayer {

    private static final String TAG = PbLog.TAG(PbVolumeRestoringMediaPlayer.class);

    public interface PbVolumeRestoringMediaPlayerListener {
        /** The sound ended by itself; the player is already stopped. */
        void onStopped(PbVolumeRestoringMediaPlayer player);
    }

    private final Context mContext;
    private final PbMediaPlayer mVolumes;
    private PbVolumeRestoringMediaPlayerListener mListener;
    private MediaPlayer mMediaPlayer;
    private int mStreamType;
    /** The stream volume to put back, or -1 when it was not changed. */
    private int mRestoreVolume = -1;

    public PbVolumeRestoringMediaPlayer(Context context) {
        mContext = context;
        mVolumes = new PbMediaPlayer(context);
    }

    public void setListener(PbVolumeRestoringMediaPlayerListener listener) {
        mListener = listener;
    }

    /**
     * Stops any sound playing, then plays the sound.
     *
     * @param volumeFraction 0.0 to 1.0 of the stream's maximum volume, or -1.0 to keep the stream's volume.
     * @return true if the sound started.
     */
    public boolean play(Uri uri, int streamType, double volumeFraction, boolean looping) {
        stop();
        final MediaPlayer mediaPlayer = PbMediaPlayer.newUnpreparedAudioOnlyMediaPlayer(mContext,
                new AudioAttributes.Builder().setLegacyStreamType(streamType).build());
        try {
            mediaPlayer.setDataSource(mContext, uri);
            mediaPlayer.setLooping(looping);
            mediaPlayer.prepare();
        } catch (IOException | RuntimeException e) {
            PbLog.e(TAG, "play: cannot play " + uri, e);
            mediaPlayer.release();
            return false;
        }
        mStreamType = streamType;
        if (volumeFraction >= 0.0) {
            mRestoreVolume = mVolumes.getStreamVolume(streamType);
            mVolumes.setStreamVolume(streamType, (int) Math.round(volumeFraction * mVolumes.getStreamMaxVolume(streamType)));
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
                if (mListener != null) {
                    mListener.onStopped(PbVolumeRestoringMediaPlayer.this);
                }
            }
        });
        mMediaPlayer = mediaPlayer;
        mediaPlayer.start();
        return true;
    }

    /**
     * Stops the sound and puts the volume back; does nothing when nothing plays.
     */
    public void stop() {
        if (mMediaPlayer == null) {
            return;
        }
        mMediaPlayer.stop();
        mMediaPlayer.release();
        mMediaPlayer = null;
        if (mRestoreVolume != -1) {
            mVolumes.setStreamVolume(mStreamType, mRestoreVolume);
            mRestoreVolume = -1;
        }
    }
}
