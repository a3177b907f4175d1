/*
 * Checks that PbVolumeRestoringMediaPlayer raises the stream volume while it plays and restores
 * the volume it found, whether playback is stopped by hand or ends by itself. It also checks that
 * its listener hears only the natural end. The shadow media player is given a 1000 ms clip for the
 * URI, so play can prepare it and the looper can run it to completion.
 */
package com.bralara.common.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PbVolumeRestoringMediaPlayerTest {

    @Test
    public void volumeIsRestoredAndOnlyANaturalEndIsReported() {
        final Application context = RuntimeEnvironment.getApplication();
        final Uri uri = Uri.parse("content://media/alarm/1");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final AudioManager audio = (AudioManager) context.getSystemService(AudioManager.class);
        // play is called with 1.0, and the test expects the alarm stream to be at this maximum
        // while playing.
        final int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // The starting volume of 1 is what both the manual stop and the natural end must restore.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        final int[] stopped = new int[1];

        final PbVolumeRestoringMediaPlayer player = new PbVolumeRestoringMediaPlayer(context);
        player.setListener(p -> stopped[0]++);
        assertTrue(player.play(uri, AudioManager.STREAM_ALARM, 1.0, false));
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        player.stop();
        // A second stop leaves the restored volume unchanged and still reports nothing to the
        // listener.
        player.stop();
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(0, stopped[0]);

        assertTrue(player.play(uri, AudioManager.STREAM_ALARM, 1.0, false));
        // Advancing the clock by 2 seconds passes the end of the 1000 ms clip. Playback then
        // completes on its own, the listener runs once, and the volume is restored again.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(1, stopped[0]);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }
}
