package com.bralara.common.notification;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.bralara.common.os.PbPlatformManager;

/**
 * Stores the currently active notifications and provides an interface to show, replace and remove notifications.
 * <p>
 * Notifications are identified in a map by their requestCode id.
 */
public class PbNotificationManager {

    private final PbPlatformManager platformManager;
    private final SparseArray<PbNotification> notifications;

    public PbNotificationManager(@NonNull PbPlatformManager platformManager) {
        this.platformManager = platformManager;
        notifications = new SparseArray<PbNotification>();
    }

    /**
     * Returns null when nothing was shown under this code or it has since been removed.
     */
    public PbNotification get(int requestCode) {
        return notifications.get(requestCode);
    }

    /**
     * Shows a PbNotification and adds it to the notification map. If there is already a PbNotification with the
     * requestCode id, this new one will replace the old.
     * 
     * @param notification
     *            - PbNotification to be added to or replace PbNotification in the map
     *            
     */
    public void show(@NonNull PbNotification notification) {
        int requestId = notification.getRequestCode();
        // The platform call comes before the map update. A later show with the same code
        // overwrites the stored entry, so only the newest notification per code is kept.
        platformManager.showNotification(notification);
        notifications.put(requestId, notification);
    }

	/**
     * Cancels and removes the PbNotification with the given requestCode id from the notification map.
     *
     * @param requestCode
     *            - unique identifier of the PbNotification to be removed from the notification map
     *
     */
    public void remove(int requestCode) {
        // The map removal does nothing when no notification is stored under this code.
        platformManager.cancelNotification(requestCode);
        notifications.remove(requestCode);
    }

    /**
     * Cancels and removes all notifications from the notification map.
     */
	public void clear(Context context) {
		// Always takes index 0 until the map is empty. Each stored notification cancels itself
		// with the given context.
		while (notifications.size() > 0) {
            notifications.valueAt(0).cancel(context);
            notifications.removeAt(0);
        }
	}
}
