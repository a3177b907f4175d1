package com.bralara.common.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.bralara.common.PbListenerManager;
import com.bralara.common.logging.PbLog;
import com.bralara.common.os.PbPlatformUtils;

import java.util.Iterator;

/**
 * Listens to Intents received when a user presses a Notification "action" button. See {@link PbNotification}.
 * <p>
 * To use:
 * <ol>
 * <li>Attach a receiver for the broadcast Intent, i.e. a subclass of {@link android.content.BroadcastReceiver}, and
 * attach your application-specific implementation of {@link PbNotificationActionListenerCallbacks}
 * to this receiver class using the static {@link PbNotificationActionListener#attach(PbNotificationActionListenerCallbacks)}
 * method.</li>
 * <li>Detach your implementation of {@link PbNotificationActionListenerCallbacks} from this receiver class using the
 * static {@link PbNotificationActionListener#detach(PbNotificationActionListenerCallbacks)} method, when you no longer
 * need to receive notification action intents.</li>
 * </ol>
 */
public class PbNotificationActionListener extends BroadcastReceiver {
    /**
     * Shared by every receiver instance, so callbacks attached once get each later broadcast,
     * whichever instance receives it.
     */
    private static final String logTag = PbLog.TAG(PbNotificationActionListener.class);
    private static final PbListenerManager<PbNotificationActionListenerCallbacks> listenerManager = new PbListenerManager<PbNotificationActionListenerCallbacks>(
            PbNotificationActionListener.class
    );

    /**
     * Attaches your implementation of {@link com.bralara.common.notification.PbNotificationActionListener.PbNotificationActionListenerCallbacks}
     * callback methods.
     *
     * @param callbacks
     *            Your implementation of {@link PbNotificationActionListenerCallbacks}
     */
    public static void attach(@NonNull PbNotificationActionListenerCallbacks callbacks) {
        listenerManager.attach(callbacks);
    }

    /**
     * Detaches your implementation of {@link com.bralara.common.notification.PbNotificationActionListener.PbNotificationActionListenerCallbacks}
     * callback methods.
     *
     * @param callbacks
     *            Your implementation of {@link PbNotificationActionListenerCallbacks}
     */
    public static void detach(@NonNull PbNotificationActionListenerCallbacks callbacks) {
        listenerManager.detach(callbacks);
    }

    /**
     * Callbacks are offered the Intent one at a time and dispatch stops at the first that returns
     * true, so later callbacks never see it. With nothing attached the Intent is ignored.
     */
    public static void onNotificationAction(Intent intent) {
        // The loop sits between beginTraversing and endTraversing; keep the two calls paired
        // around any change to it.
        final Iterable<PbNotificationActionListenerCallbacks> i = listenerManager.beginTraversing();
        for (final PbNotificationActionListenerCallbacks callbacks : i) {
            if (callbacks.onNotificationAction(intent))
                break;
        }
        listenerManager.endTraversing();
    }

    /**
     * Every broadcast goes through the static dispatcher, so this instance holds no state of its
     * own.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The finally block writes the exit log even when a callback throws.
        try {
            PbLog.i(logTag, "+onReceive(context, intent=" + PbPlatformUtils.toString(intent) + ")");
            onNotificationAction(intent);
        } finally {
            PbLog.i(logTag, "-onReceive(context, intent=" + PbPlatformUtils.toString(intent) + ")");
        }
    }

    /**
     * Receives callback when a Notification action {@link Intent} is received.
     */
    public interface PbNotificationActionListenerCallbacks {

        /**
         * Called when a Notification action {@link Intent} is received. Implement this callback to respond to Intents
         * that were launched as notification actions.
         *
         * @param intent
         *            Notification action {@link Intent} that was received.
         * @return true if your callback method handles the Intent, and false otherwise. Returning true means the other
         *         callback methods should not be called.
         */
        public boolean onNotificationAction(@NonNull Intent intent);
    }

}
