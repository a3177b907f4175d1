package com.bralara.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Builds the {@link Notification} of a {@link PbNotification}: texts by resource id or string, and the pending
 * intents from plain intents. PendingIntents are made immutable unless the flags ask for FLAG_MUTABLE.
 */
public class PbNotificationBuilder {

    private final Context mContext;
    private final NotificationCompat.Builder mBuilder;

    public PbNotificationBuilder(Context context, String channelId) {
        mContext = context;
        mBuilder = new NotificationCompat.Builder(context, channelId);
    }

    public PbNotificationBuilder setOngoing(boolean ongoing) {
        mBuilder.setOngoing(ongoing);
        return this;
    }

    public PbNotificationBuilder setSmallIcon(int iconResId) {
        mBuilder.setSmallIcon(iconResId);
        return this;
    }

    public PbNotificationBuilder setAutoCancel(boolean autoCancel) {
        mBuilder.setAutoCancel(autoCancel);
        return this;
    }

    public PbNotificationBuilder setContentTitle(int titleResId) {
        return setContentTitle(mContext.getString(titleResId));
    }

    public PbNotificationBuilder setContentTitle(String title) {
        mBuilder.setContentTitle(title);
        return this;
    }

    public PbNotificationBuilder setContentText(int textResId) {
        return setContentText(mContext.getString(textResId));
    }

    public PbNotificationBuilder setContentText(String text) {
        mBuilder.setContentText(text);
        return this;
    }

    /**
     * Tapping the notification starts the intent's activity.
     */
    public PbNotificationBuilder setContentIntentActivity(int requestCode, Intent intent, int flags) {
        mBuilder.setContentIntent(PendingIntent.getActivity(mContext, requestCode, intent, withMutability(flags)));
        return this;
    }

    /**
     * Dismissing the notification sends the intent as a broadcast.
     */
    public PbNotificationBuilder setDeleteIntentBroadcast(int requestCode, Intent intent, int flags) {
        mBuilder.setDeleteIntent(PendingIntent.getBroadcast(mContext, requestCode, intent, withMutability(flags)));
        return this;
    }

    /**
     * Adds an action button that sends the intent as a broadcast.
     */
    public PbNotificationBuilder addActionBroadcast(int iconResId, int titleResId, int requestCode, Intent intent, int flags) {
        mBuilder.addAction(iconResId, mContext.getString(titleResId),
                PendingIntent.getBroadcast(mContext, requestCode, intent, withMutability(flags)));
        return this;
    }

    public Notification build() {
        return mBuilder.build();
    }

    private static int withMutability(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (flags & PendingIntent.FLAG_MUTABLE) == 0) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }
}
