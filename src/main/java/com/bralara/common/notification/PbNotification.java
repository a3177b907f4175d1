/*
 * Wraps a built Notification together with the request code that also serves as its notification
 * id, and routes it by its ongoing flag. show hands an ongoing notification to
 * PbNotificationService to become its foreground notification and posts any other through
 * NotificationManager.notify. cancel stops that service for an ongoing notification and then
 * cancels the id in either case. The Notification is built once in the constructor, so later
 * changes to the builder do not reach it.
 */
package com.bralara.common.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.bralara.common.os.PbPlatformManager;

/**
 * A notification identified by its request code (also its notification id). An ongoing one is shown by
 * {@link PbNotificationService} as its foreground notification; any other is posted to the NotificationManager.
 */
public class PbNotification {

    private final int mRequestCode;
    private final Notification mNotification;

    public PbNotification(int requestCode, PbNotificationBuilder builder) {
        mRequestCode = requestCode;
        mNotification = builder.build();
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    public boolean show(Context context) {
        if (PbPlatformManager.isOngoing(mNotification)) {
            PbNotificationService.startForeground(context, mRequestCode, mNotification);
        } else {
            getNotificationManager(context).notify(mRequestCode, mNotification);
        }
        // Returns true on every path that does not throw.
        return true;
    }

    public boolean cancel(Context context) {
        if (PbPlatformManager.isOngoing(mNotification)) {
            PbNotificationService.stop(context);
        }
        // Runs for ongoing notifications too, after the service is stopped, so both paths end by
        // cancelling the id.
        getNotificationManager(context).cancel(mRequestCode);
        return true;
    }

    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Creates the channel (API 26 and later; does nothing below).
     */
    public static void createNotificationChannel(Context context, String id, String name, int importance, String description) {
        // NotificationChannel exists only from API 26; below that, NotificationCompat ignores the
        // builder's channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);
            getNotificationManager(context).createNotificationChannel(channel);
        }
    }

    @Override
    public String toString() {
        return "PbNotification(requestCode=" + mRequestCode + ", ongoing=" + PbPlatformManager.isOngoing(mNotification) + ")";
    }
}
