package com.bralara.actions;

import android.content.Intent;
import android.media.RemoteController;
import android.os.Binder;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;

/**
 * The notification listener the user grants notification access to, which ControlMusicAction needs.
 * From API 21 its component is passed to MediaSessionManager.getActiveSessions. On API 19 and 20
 * ControlMusicAction binds it with ACTION_BIND_REMOTE_CONTROLLER and sends media keys through its
 * RemoteController, which can only be registered while the access is granted.
 */
public class NotificationListener extends NotificationListenerService {
    private static final String ACTION_BIND_REMOTE_CONTROLLER = "com.bralara.actions.NotificationListener.ACTION_BIND_REMOTE_CONTROLLER";

    private final IBinder mRemoteControllerBinder = new RemoteControllerBinder();

    private RemoteController mRemoteController;

    /**
     * The system screen where the user grants notification access.
     */
    public static Intent getIntentNotificationListenerSettings() {
        return new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with the listener service action and gets the listener binder.
        if (ACTION_BIND_REMOTE_CONTROLLER.equals(intent.getAction())) {
            return mRemoteControllerBinder;
        }
        return super.onBind(intent);
    }

    /**
     * Made on first use, on the caller's thread, which must have a Looper. It only sends media
     * keys, so client updates are ignored.
     */
    public RemoteController getRemoteController() {
        if (mRemoteController == null) {
            mRemoteController = new RemoteController(this, new RemoteController.OnClientUpdateListener() {
                @Override
                public void onClientChange(boolean clearing) {
                }

                @Override
                public void onClientPlaybackStateUpdate(int state) {
                }

                @Override
                public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs, float speed) {
                }

                @Override
                public void onClientTransportControlUpdate(int transportControlFlags) {
                }

                @Override
                public void onClientMetadataUpdate(RemoteController.MetadataEditor metadataEditor) {
                }
            });
        }
        return mRemoteController;
    }

    public class RemoteControllerBinder extends Binder {
        public NotificationListener getService() {
            return NotificationListener.this;
        }
    }
}
