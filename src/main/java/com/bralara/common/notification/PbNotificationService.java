package com.bralara.common.notification;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

/**
 * A started service that keeps the app in the foreground while an ongoing notification is shown. Each
 * {@link #startForeground(Context, int, Notification)} shows (or replaces) its notification; {@link #stop(Context)}
 * removes it and stops the service.
 */
public class PbNotificationService extends Service {

    private static final String EXTRA_ID = "com.bralara.common.notification.EXTRA_ID";
    private static final String EXTRA_NOTIFICATION = "com.bralara.common.notification.EXTRA_NOTIFICATION";

    public static void startForeground(Context context, int id, Notification notification) {
        final Intent intent = new Intent(context, PbNotificationService.class)
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_NOTIFICATION, notification);
        ContextCompat.startForegroundService(context, intent);
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, PbNotificationService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_NOTIFICATION)) {
            startForeground(intent.getIntExtra(EXTRA_ID, 0), (Notification) intent.getParcelableExtra(EXTRA_NOTIFICATION));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
