/*
 * Checks how a notification wrapper picks its route. An ongoing notification becomes a
 * started-service intent for a foreground notification service, while an ordinary one is posted
 * straight to the NotificationManager. Cancelling each one must undo its own route: the posted
 * notification disappears and the ongoing one stops the service.
 */
package com.bralara.common.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PbNotificationTest {

    @Test
    public void ongoingNotificationRunsInForegroundServiceOthersArePosted() {
        final Application context = RuntimeEnvironment.getApplication();
        // The channel id "channel" is the one both builders below name, so it is created before
        // they post.
        PbNotification.createNotificationChannel(context, "channel", "Channel", NotificationManager.IMPORTANCE_LOW, "d");
        final NotificationManager manager = PbNotification.getNotificationManager(context);

        final PbNotification ongoing = new PbNotification(1, new PbNotificationBuilder(context, "channel")
                .setOngoing(true).setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Scanning")
                .setContentIntentActivity(1, new Intent(Intent.ACTION_MAIN), PendingIntent.FLAG_UPDATE_CURRENT));
        assertTrue(ongoing.show(context));
        // The ongoing notification is not posted directly; show leaves an intent that starts the
        // service.
        final Intent started = shadowOf(context).getNextStartedService();
        assertEquals(PbNotificationService.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services without running them, so the test builds the
        // service from that intent and runs onStartCommand, which is where it goes into the
        // foreground.
        final PbNotificationService service = Robolectric.buildService(PbNotificationService.class, started).create()
                .startCommand(0, 1).get();
        // The foreground notification keeps the id the wrapper was given, 1.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());

        final PbNotification alert = new PbNotification(2, new PbNotificationBuilder(context, "channel")
                .setSmallIcon(android.R.drawable.ic_dialog_alert).setContentTitle("Alarm").setAutoCancel(true)
                .setDeleteIntentBroadcast(2, new Intent(context, PbNotificationActionListener.class), PendingIntent.FLAG_UPDATE_CURRENT)
                .addActionBroadcast(android.R.drawable.ic_delete, android.R.string.cancel, 2,
                        new Intent(context, PbNotificationActionListener.class), PendingIntent.FLAG_UPDATE_CURRENT));
        alert.show(context);
        // "android.title" is the extras key under which the builder's content title is stored.
        assertEquals("Alarm", shadowOf(manager).getNotification(2).extras.getString("android.title"));
        // A notification that is not ongoing starts no service.
        assertNull(shadowOf(context).getNextStartedService());

        alert.cancel(context);
        assertNull(shadowOf(manager).getNotification(2));
        ongoing.cancel(context);
        // Cancelling the ongoing notification stops the service instead of only removing a posted
        // notification.
        assertEquals(PbNotificationService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
    }
}
