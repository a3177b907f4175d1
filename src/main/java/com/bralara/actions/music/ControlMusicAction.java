/*
 * Lets the user pick play/pause, next or previous and sends that command to whatever media player
 * is already running. The chosen code is stored as its enum name in the settings Bundle, and the
 * view holder maps it to and from a radio group. The constructor picks one media-controller
 * strategy by SDK level: MediaSession controllers from 21, a RemoteController bound through
 * NotificationListener on 19 and 20, and media-button broadcasts below that. Each strategy's
 * trigger begins with the shared base check, which fails with a configuration prompt when
 * notification access is missing. The view holder's validation uses the same check to prompt, and
 * the prompt's button result opens the strategy's settings Intent.
 */
package com.bralara.actions.music;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.RemoteController;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.bralara.actions.Action;
import com.bralara.actions.ActionsAdapter;
import com.bralara.actions.NotificationListener;
import com.bralara.actions.R;
import com.bralara.common.os.PbPlatformManager;
import com.bralara.common.util.PbStringUtils;

import java.util.List;

/**
 * ControlMusicAction allows the user to configure an action to play, pause and toggle play/pause,
 * play next, and play previous music that the user is already playing.
 * <p/>
 * NotificationAccess is required for ControlMusicAction on API level 19 and above.
 * <p/>
 * From the documentation for MediaSession:
 * <ul>
 * A Media Session is used to manage all of the media playback for an app.
 * The session allows apps to expose their playback and receive callbacks for media key events
 * (through the underlying transport controls api), as well as receive callbacks for media buttons
 * through Bluetooth and on lock screen (with a registered media button receiver). You must
 * properly manage a session in order for external devices and applications to know what content
 * your app is playing and create a high quality user experience.
 * <p/>
 * To get a controller for a session someone else has created, see
 * android.media.session.MediaController.
 * <p/>
 * Note: To receive media keys at any time including while video is playing tell
 * the session to be active.
 * </ul>
 * <p/>
 * From the documentation for AudioManager:
 * <ul>
 * IMPORTANT: Starting with Android 5.0 (API level 21), this API is not the primary API
 * to handle audio focus, media button processing and remote controls are managed by
 * the MediaSession API. The audio focus methods in AudioManager are not deprecated:
 * they are still supported but it is recommended to use the new APIs.
 * </ul>
 */
public class ControlMusicAction extends Action {
    public static final String ID = "ControlMusicAction";
    private static final String KEY_CONTROL_MUSIC_ACTION_CODE = "ControlMusicActionCode";

    /**
     * Read once into a constant and used both for the help string and for choosing the media
     * controller.
     */
    private static final int VERSION_SDK_INT = android.os.Build.VERSION.SDK_INT;

    /**
     * Written by loadConfiguration and by the view holder's actionSave, and read by onBind,
     * saveConfiguration and triggerInternal.
     */
    private ControlMusicActionCode mControlMusicActionCode;

    /**
     * Fixed for the life of the action; which subclass it holds depends only on the SDK level at
     * construction.
     */
    private final MediaControllerApiX mMediaController;

    /**
     * Constant names are what the configuration stores, so renaming one makes valueOf throw
     * IllegalArgumentException for configurations saved under the old name.
     */
    public enum ControlMusicActionCode {
        PLAY_PAUSE,
        NEXT,
        PREVIOUS
    }

    /**
     * ControlMusicActionViewHolder is for representing a ControlMusicAction.
     */
    public static class ControlMusicActionViewHolder extends ActionViewHolder {
        /**
         * Set in onBind and read in actionSave, so actionSave relies on onBind having run first.
         */
        private RadioGroup mRadioGroupActionCode;

        public ControlMusicActionViewHolder(@NonNull final ViewGroup parent) {
            super(parent);
        }

        @NonNull
        @Override
        protected ControlMusicAction getAction() {
            return (ControlMusicAction) super.getAction();
        }

        @Override
        public void onBind(@NonNull final ActionsAdapter adapter, @NonNull final LayoutInflater inflater, @NonNull final Action action, @NonNull final ActionUiCallbacks actionUiCallbacks) {
            super.onBind(adapter, inflater, action, actionUiCallbacks);
            final View content = inflateContent(inflater, R.layout.action_config_music);
            mRadioGroupActionCode = (RadioGroup) content.findViewById(R.id.radioGroupActionCode);
            int actionCodeResId;
            final ControlMusicAction musicAction = getAction();
            // Each enum value has its own radio button; the -1 default would clear the group's
            // selection, since RadioGroup.check(-1) unchecks all buttons.
            switch (musicAction.mControlMusicActionCode) {
                case PLAY_PAUSE:
                    actionCodeResId = R.id.radioGroupActionCodePlayPause;
                    break;
                case NEXT:
                    actionCodeResId = R.id.radioGroupActionCodeNext;
                    break;
                case PREVIOUS:
                    actionCodeResId = R.id.radioGroupActionCodePrevious;
                    break;
                default:
                    actionCodeResId = -1;
                    break;
            }
            mRadioGroupActionCode.check(actionCodeResId);
        }

        @Override
        protected boolean actionSave() {
            final ControlMusicAction action = getAction();
            // getCheckedRadioButtonId returns -1 when nothing is checked, which matches no branch
            // and leaves the stored code unchanged.
            int actionCodeResId = mRadioGroupActionCode.getCheckedRadioButtonId();
            if (actionCodeResId == R.id.radioGroupActionCodePlayPause) {
                action.mControlMusicActionCode = ControlMusicActionCode.PLAY_PAUSE;
            } else if (actionCodeResId == R.id.radioGroupActionCodeNext) {
                action.mControlMusicActionCode = ControlMusicActionCode.NEXT;
            } else if (actionCodeResId == R.id.radioGroupActionCodePrevious) {
                action.mControlMusicActionCode = ControlMusicActionCode.PREVIOUS;
            }
            return super.actionSave();
        }

        @Override
        protected boolean actionValidate() {
            final ControlMusicAction action = getAction();
            // Shows the prompt itself when configuration is needed, so returning false here needs
            // no extra message.
            boolean configured = action.isConfiguredOtherwisePromptToConfigure(mActionUiCallbacks);
            if (!configured) {
                return false;
            }
            return super.actionValidate();
        }
    }

    public ControlMusicAction(@NonNull final PbPlatformManager platformManager) {
        // The help text differs because API 19 and above require notification access while older
        // levels do not.
        super(platformManager, ID,
                R.string.music_action_title, R.string.music_action_subtitle,
                R.drawable.button_action_control_music, (VERSION_SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) ? R.string.music_action_information_api19_and_above : R.string.music_action_information_api18_and_below);
        final Context applicationContext = mPlatformManager.getApplicationContext();
        // LOLLIPOP is API 21 and KITKAT is API 19, so 21 and up use MediaSession, 19 and 20 use
        // RemoteController, and 18 and below use broadcasts.
        if (VERSION_SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mMediaController = new MediaControllerApi21(applicationContext);
        } else if (VERSION_SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            mMediaController = new MediaControllerApi19(applicationContext);
        } else {
            mMediaController = new MediaControllerApi01(applicationContext);
        }
    }

    @NonNull
    @Override
    protected Bundle loadConfiguration(@NonNull Bundle in) {
        super.loadConfiguration(in);
        // A missing key falls back to PLAY_PAUSE; a stored name that matches no constant throws
        // IllegalArgumentException.
        this.mControlMusicActionCode = ControlMusicActionCode.valueOf(in.getString(KEY_CONTROL_MUSIC_ACTION_CODE, ControlMusicActionCode.PLAY_PAUSE.name()));
        return in;
    }

    @NonNull
    @Override
    protected Bundle saveConfiguration(@NonNull Bundle out) {
        super.saveConfiguration(out);
        // Requires the code to have been set by loadConfiguration or actionSave, since name() on a
        // null code would throw.
        out.putString(KEY_CONTROL_MUSIC_ACTION_CODE, this.mControlMusicActionCode.name());
        return out;
    }

    @NonNull
    @Override
    protected ActionTriggerResult triggerInternal(@NonNull ActionTriggerCallbacks callbacks, Bundle extras) {
        // All behaviour, including the failure message when access is missing, comes from the
        // strategy chosen in the constructor.
        final ActionTriggerResult result = mMediaController.trigger(this, extras, mControlMusicActionCode);
        return result;
    }

    @Override
    public ActionViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ControlMusicActionViewHolder(parent);
    }


    /**
     * isConfiguredOtherwisePromptToConfigure shows a single button prompt asking the user to
     * configure the Action if the media controller still needs configuration.
     * <p/>
     * isConfiguredOtherwisePromptToConfigure is called from ControlMusicActionViewHolder.actionValidate
     * while configuring the Action E.g. while the user is adding or editing the Action.
     *
     * @return true if the Action is configured, otherwise false after prompting the user.
     */
    /*package*/ boolean isConfiguredOtherwisePromptToConfigure(ActionUiCallbacks callbacks) {
        // The prompt is computed afresh on every call: API 21 reads a secure setting, API 19
        // briefly registers a RemoteController, and below 19 it is always null.
        String prompt = mMediaController.getConfigurationPromptMessage();
        if (prompt == null) {
            return true;
        }
        final String actionId = getId();
        final Context context = mPlatformManager.getApplicationContext();
        final String title = context.getString(R.string.action_configuration_required);
        final String message = prompt;
        final String buttonText = context.getString(android.R.string.ok);
        callbacks.showActionPromptSingleButton(actionId, title, message, buttonText);
        return false;
    }

    @Override
    public boolean onActionPromptSingleButtonResult(ActionUiCallbacks callbacks) {
        // Below API 19 the intent is null and nothing is started; true is returned either way.
        Intent intent = mMediaController.getConfigurationIntent();
        if (intent != null) {
            callbacks.startActivity(intent);
        }
        return true;
    }

    /**
     * Base for the three strategies; its trigger does the common access check that each API 19 and
     * 21 subclass runs first.
     */
    private static abstract class MediaControllerApiX {
        protected final Context mApplicationContext;

        public MediaControllerApiX(Context context) {
            mApplicationContext = context;
        }

        /**
         * Returns null when the strategy is ready to control media, otherwise a message asking the
         * user to configure it.
         */
        public abstract String getConfigurationPromptMessage();

        /**
         * Screen the user is sent to after the configuration prompt, or null when none applies.
         */
        public abstract Intent getConfigurationIntent();

        /**
         * Whether the app can currently reach other players' sessions; each subclass tests this in
         * its own way.
         */
        protected abstract boolean isNotificationAccessEnabled();

        /**
         * Gives the generic success text for a code; subclasses may replace it with a more
         * specific message once they act.
         */
        public String getActionText(ControlMusicActionCode actionCode) {
            String actionText;
            switch (actionCode) {
                case PLAY_PAUSE:
                    actionText = mApplicationContext.getString(R.string.music_action_play_pause_media);
                    break;
                case NEXT:
                    actionText = mApplicationContext.getString(R.string.music_action_next_media);
                    break;
                case PREVIOUS:
                    actionText = mApplicationContext.getString(R.string.music_action_previous_media);
                    break;
                default:
                    throw new IllegalArgumentException("unknown actionCode=" + actionCode);
            }
            return actionText;
        }

        public ActionTriggerResult trigger(ControlMusicAction action, Bundle extras, ControlMusicActionCode actionCode) {
            boolean success;
            String message = getConfigurationPromptMessage();
            // The assignment is deliberate: success is true exactly when no prompt is needed, and
            // only then is the message replaced by the action text. Without access the result
            // carries the prompt and success is false.
            if (success = PbStringUtils.isNullOrEmpty(message)) {
                message = getActionText(actionCode);
            }
            return new ActionTriggerResult(action, extras, null, success, message);
        }
    }

    @TargetApi(21)
    /**
     * This implementation for API Level 21 and above uses the MediaSession API to play, pause and
     * toggle play/pause, play next, and play previous the media that the user is already playing.
     * <p/>
     * The MediaSession related classes require a NotificationListenerService with notification
     * access granted by the user.
     */
    private static class MediaControllerApi21 extends MediaControllerApiX {
        private final MediaSessionManager mMediaSessionManager;
        private final ComponentName mNotificationListenerComponentName;

        public MediaControllerApi21(Context context) {
            super(context);
            // getActiveSessions needs this listener component to hold notification access, or it
            // throws SecurityException.
            mMediaSessionManager = (MediaSessionManager) mApplicationContext.getSystemService(Context.MEDIA_SESSION_SERVICE);
            mNotificationListenerComponentName = new ComponentName(mApplicationContext, NotificationListener.class);
        }

        @Override
        protected boolean isNotificationAccessEnabled() {
            final String packageName = mApplicationContext.getPackageName();
            // The setting is a colon-separated list of flattened component names such as
            // "com.x/com.x.Listener", which starts with package "com.x"; when the setting is
            // absent, flat is null and the result is false.
            final String flat = Settings.Secure.getString(mApplicationContext.getContentResolver(), "enabled_notification_listeners");
            if (flat != null) {
                final String[] names = flat.split(":");
                for (String name : names) {
                    if (name.startsWith(packageName)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Shared by the public override and by the SecurityException path in trigger, so both show
         * the same prompt text.
         */
        private static String getConfigurationPromptMessage(@NonNull Context context) {
            String appName = context.getString(R.string.app_name);
            String message = context.getString(R.string.music_action_configure_notification_access, appName);
            return message;
        }

        @Override
        public String getConfigurationPromptMessage() {
            if (isNotificationAccessEnabled()) {
                return null;
            } else {
                return getConfigurationPromptMessage(mApplicationContext);
            }
        }

        @Override
        public Intent getConfigurationIntent() {
            return NotificationListener.getIntentNotificationListenerSettings();
        }

        @Override
        public ActionTriggerResult trigger(ControlMusicAction action, Bundle extras, ControlMusicActionCode actionCode) {
            // Returns early with the prompt message when access is missing, so the session query
            // below runs only after that check passes.
            ActionTriggerResult result = super.trigger(action, extras, actionCode);
            if (!result.isSuccess()) {
                return result;
            }
            List<MediaController> mediaControllers;
            // Access can still be refused between the check and this call, so a SecurityException
            // falls back to the configuration prompt.
            try {
                mediaControllers = mMediaSessionManager.getActiveSessions(mNotificationListenerComponentName);
            } catch (SecurityException e) {
                String message = getConfigurationPromptMessage(mApplicationContext);
                return new ActionTriggerResult(action, extras, null, false, message);
            }
            if (mediaControllers.size() == 0) {
                String message = mApplicationContext.getString(R.string.music_action_no_media_playing);
                return new ActionTriggerResult(action, extras, null, false, message);
            }
            // Only the first controller with a non-null playback state is driven, and the method
            // returns from inside the loop; controllers without a state are skipped.
            for (final MediaController mediaController : mediaControllers) {
                final MediaController.TransportControls transportControls = mediaController.getTransportControls();
                final PlaybackState playbackState = mediaController.getPlaybackState();
                if (playbackState != null) {
                    // Only STATE_PLAYING counts as playing, so a buffering or paused session gets
                    // play() rather than pause() for PLAY_PAUSE.
                    boolean isPlaying = playbackState.getState() == PlaybackState.STATE_PLAYING;
                    String message;
                    switch (actionCode) {
                        case PLAY_PAUSE:
                            if (isPlaying) {
                                message = mApplicationContext.getString(R.string.music_action_pausing_media);
                                transportControls.pause();
                            } else {
                                message = mApplicationContext.getString(R.string.music_action_playing_media);
                                transportControls.play();
                            }
                            break;
                        case NEXT:
                            message = mApplicationContext.getString(R.string.music_action_next_media);
                            // When the session was not playing, play() follows the skip so that
                            // the new track starts; the same holds for PREVIOUS.
                            transportControls.skipToNext();
                            if (!isPlaying) {
                                transportControls.play();
                            }
                            break;
                        case PREVIOUS:
                            message = mApplicationContext.getString(R.string.music_action_previous_media);
                            transportControls.skipToPrevious();
                            if (!isPlaying) {
                                transportControls.play();
                            }
                            break;
                        default:
                            throw new IllegalArgumentException("unknown actionCode=" + actionCode);
                    }
                    return new ActionTriggerResult(action, extras, null, true, message);
                }
            }

            // Reached only when every active session reported a null playback state.
            final String message = mApplicationContext.getString(R.string.music_action_error_unable_to_control_any_current_media_player);
            return new ActionTriggerResult(action, extras, null, false, message);
        }
    }

    @TargetApi(19)
    /**
     * This implementation for API Level 19 and 20 uses the RemoteController to send
     * KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT, and
     * KeyEvent.KEYCODE_MEDIA_PREVIOUS ACTION_DOWN and ACTION_UP events to the media player that
     * the user is already using.
     * <p/>
     * The RemoteController related classes require a NotificationListenerService with
     * notification access granted by the user.
     */
    private static class MediaControllerApi19 extends MediaControllerApiX {
        private final AudioManager mAudioManager;
        /**
         * Static and set only by mServiceConnection once the bind completes; until then it is
         * null, and both the access check and trigger report that configuration is needed.
         */
        private static NotificationListener mNotificationListener;

        /**
         * One binding is shared by every instance for the life of the process.
         */
        private static boolean sBound;

        /**
         * Also static, so one connection serves every instance; onServiceDisconnected leaves
         * mNotificationListener as it was.
         */
        private static final ServiceConnection mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast depends on NotificationListener answering this bind action with a
                // RemoteControllerBinder.
                NotificationListener.RemoteControllerBinder remoteControllerBinder = (NotificationListener.RemoteControllerBinder) service;
                mNotificationListener = remoteControllerBinder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        public MediaControllerApi19(Context context) {
            super(context);
            mAudioManager = (AudioManager) mApplicationContext.getSystemService(Context.AUDIO_SERVICE);
            final Intent serviceIntent = new Intent(mApplicationContext, NotificationListener.class);
            serviceIntent.setAction("com.bralara.actions.NotificationListener.ACTION_BIND_REMOTE_CONTROLLER");
            // The flag is set before bindService is called, so later instances never bind again,
            // whatever the outcome of the first bind.
            if (!sBound) {
                sBound = true;
                mApplicationContext.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        @Override
        protected boolean isNotificationAccessEnabled() {
            if (mNotificationListener != null) {
                final RemoteController remoteController = mNotificationListener.getRemoteController();
                try {
                    // Access is tested by trying to register; registration returns false or throws
                    // SecurityException without it, and a successful registration is released at
                    // once.
                    if (mAudioManager.registerRemoteController(remoteController)) {
                        mAudioManager.unregisterRemoteController(remoteController);
                        return true;
                    }
                } catch (SecurityException e) {
                }
            }
            return false;
        }

        private static String getConfigurationPromptMessage(@NonNull Context context) {
            String appName = context.getString(R.string.app_name);
            String message = context.getString(R.string.music_action_configure_notification_access, appName);
            return message;
        }

        @Override
        public String getConfigurationPromptMessage() {
            if (isNotificationAccessEnabled()) {
                return null;
            } else {
                return getConfigurationPromptMessage(mApplicationContext);
            }
        }

        @Override
        public Intent getConfigurationIntent() {
            return NotificationListener.getIntentNotificationListenerSettings();
        }

        @Override
        public ActionTriggerResult trigger(ControlMusicAction action, Bundle extras, ControlMusicActionCode actionCode) {
            // The base check registers and unregisters once; the block below registers again to
            // send the key events.
            ActionTriggerResult result = super.trigger(action, extras, actionCode);
            if (!result.isSuccess()) {
                return result;
            }
            // Each code maps to one media key, sent as a down event followed by an up event.
            int keyEventCode;
            switch (actionCode) {
                case PLAY_PAUSE:
                    keyEventCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                    break;
                case NEXT:
                    keyEventCode = KeyEvent.KEYCODE_MEDIA_NEXT;
                    break;
                case PREVIOUS:
                    keyEventCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
                    break;
                default:
                    throw new IllegalArgumentException("unknown actionCode=" + actionCode);
            }
            RemoteController remoteController = null;
            boolean success = false;
            // A null listener, meaning the service is not yet bound, leaves remoteController null
            // and yields the configuration prompt.
            if (mNotificationListener != null) {
                final RemoteController listenerRemoteController = mNotificationListener.getRemoteController();
                try {
                    if (mAudioManager.registerRemoteController(listenerRemoteController)) {
                        // Registered, so it has to be unregistered below
                        remoteController = listenerRemoteController;
                        success = remoteController.sendMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
                        // Short-circuit: the up event is sent only if the down event succeeded,
                        // and success needs both.
                        success = success && remoteController.sendMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
                    }
                } catch (SecurityException e) {
                    // Recording the controller here makes the block below unregister it and report
                    // a send failure, rather than the configuration prompt.
                    remoteController = listenerRemoteController;
                }
            }
            // A non-null remoteController means a registration was attempted and must be undone
            // whether or not the keys were sent.
            if (remoteController != null) {
                mAudioManager.unregisterRemoteController(remoteController);
                if (!success) {
                    String message = mApplicationContext.getString(R.string.music_action_failed_to_send_media_key_event);
                    return new ActionTriggerResult(action, extras, null, false, message);
                }
            } else {
                // Reached when the listener is missing or registration returned false without an
                // exception.
                String message = getConfigurationPromptMessage(mApplicationContext);
                return new ActionTriggerResult(action, extras, null, false, message);
            }
            // On success the base result is returned, carrying the generic action text from
            // getActionText.
            return result;
        }
    }

    /*
     * Implementation to handle API Level 18 and below.
     * Broadcasts KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT, and
     * KeyEvent.KEYCODE_MEDIA_PREVIOUS ACTION_DOWN and ACTION_UP media button events, as was done
     * before API level 19 introduced the RemoteController object.
     */
    private static class MediaControllerApi01 extends MediaControllerApiX {
        public MediaControllerApi01(Context context) {
            super(context);
        }

        @Override
        protected boolean isNotificationAccessEnabled() {
            // Broadcasting media buttons needs no notification access, so the check always passes.
            return true;
        }

        @Override
        public String getConfigurationPromptMessage() {
            // With no prompt, the view holder's validation always passes at these API levels.
            return null;
        }

        @Override
        public Intent getConfigurationIntent() {
            // onActionPromptSingleButtonResult starts nothing when this is null.
            return null;
        }

        @Override
        public ActionTriggerResult trigger(ControlMusicAction action, Bundle extras, ControlMusicActionCode actionCode) {
            // Does not call the base trigger, but with a null prompt the outcome matches it:
            // success with the generic action text.
            final String actionText = getActionText(actionCode);
            int keyEventCode;
            switch (actionCode) {
                case PLAY_PAUSE:
                    keyEventCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                    break;
                case NEXT:
                    keyEventCode = KeyEvent.KEYCODE_MEDIA_NEXT;
                    break;
                case PREVIOUS:
                    keyEventCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
                    break;
                default:
                    throw new IllegalArgumentException("unknown actionCode=" + actionCode);
            }
            Intent intentDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intentDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
            // Sent as ordered broadcasts with no receiver permission, down event first and then
            // up, to any receiver of ACTION_MEDIA_BUTTON.
            mApplicationContext.sendOrderedBroadcast(intentDown, null);
            Intent intentUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intentUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
            mApplicationContext.sendOrderedBroadcast(intentUp, null);
            // Success is reported once both broadcasts are sent, whether or not any receiver
            // handled them.
            return new ActionTriggerResult(action, extras, null, true, actionText);
        }
    }
}
