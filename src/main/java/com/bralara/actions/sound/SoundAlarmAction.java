package com.bralara.actions.sound;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bralara.actions.Action;
import com.bralara.actions.ActionFactory;
import com.bralara.actions.ActionsAdapter;
import com.bralara.actions.R;
import com.bralara.common.collections.PbLongSparseArray;
import com.bralara.common.logging.PbLog;
import com.bralara.common.media.PbAudioUtils;
import com.bralara.common.media.PbVolumeRestoringMediaPlayer;
import com.bralara.common.os.PbPlatformManager;
import com.bralara.common.os.PbPlatformUtils;
import com.bralara.common.util.PbStringUtils;
import com.bralara.common.util.PbUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * An action that makes a sound alarm (e.g., ringing).
 */
public class SoundAlarmAction extends Action {
    /**
     * Our log tag.
     */
    private static final String TAG = PbLog.TAG("SoundAlarmAction");

    /**
     * Our ID.
     */
    public static final String ID = "SoundAlarmAction";

    /**
     * Permissions required to obtain a list of ringtones and to install the default ringtone.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Extra whose value indicates whether or not a headset (or similar) is connected; if one is, the volume is left unchanged.
     */
    public static final String EXTRA_IS_HEADSET_CONNECTED = "EXTRA_IS_HEADSET_CONNECTED";

    /**
     * The key used to load/save the {@link #mRingtoneUri} in {@link #loadConfiguration(Bundle)} and {@link #saveConfiguration(Bundle)}.
     */
    private static final String KEY_RINGTONE_URI = "KEY_RINGTONE_URI";

    /**
     * Keys for the remaining settings in the configuration Bundle. Renaming one makes saved values
     * load as defaults.
     */
    private static final String KEY_STREAM_TYPE = "KEY_STREAM_TYPE";

    private static final String KEY_VOLUME_IS_SET = "KEY_VOLUME_IS_SET";

    private static final String KEY_VOLUME_PERCENTAGE = "KEY_VOLUME_PERCENTAGE";

    private static final String KEY_LOOPING = "KEY_LOOPING";

    private static final String KEY_VIBRATE = "KEY_VIBRATE";

    /**
     * The ringtone type passed to {@link RingtoneManager#getActualDefaultRingtoneUri(Context, int)}.
     */
    private static final int DEFAULT_RINGTONE_TYPE = RingtoneManager.TYPE_ALARM;

    /**
     * External is the bundled jingle copied to the alarms directory. Internal is the system's
     * default alarm sound.
     */
    public enum DefaultRingtoneType {
        External,
        Internal
    }

    /**
     * The file name written to the alarms directory. The title below is what the ringtone lookup
     * matches.
     */
    private static final String DEFAULT_BRALARA_RINGTONE_FILENAME = "Bralara Jingle.mp3";

    private static final String DEFAULT_BRALARA_RINGTONE_TITLE = "Bralara Jingle";

    private static final int DEFAULT_BRALARA_RINGTONE_RESOURCE_ID = R.raw.bralara_jingle;

    /**
     * Gets the Uri of the default ringtone of the given type, looked up by its title among all ringtones.
     */
    @Nullable
    public static Uri getDefaultRingtoneUri(@NonNull Context context, @NonNull DefaultRingtoneType defaultRingtoneType) {
        final String defaultRingtoneTitle;

        /* Based on the defaultRingtoneType determine the ringtone title to use. */
        switch (defaultRingtoneType) {
            // The copied jingle is found only if its media title equals
            // DEFAULT_BRALARA_RINGTONE_TITLE. Changing the title constant or the file without
            // keeping them in step breaks this lookup.
            case External:
                defaultRingtoneTitle = DEFAULT_BRALARA_RINGTONE_TITLE;
                break;
            case Internal:
                // The system alarm default is resolved to its title and then searched for again by
                // title. The returned Uri is therefore one taken from the ringtone list, not the
                // settings Uri itself.
                final Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, DEFAULT_RINGTONE_TYPE);
                defaultRingtoneTitle = PbAudioUtils.getRingtoneName(context, defaultRingtoneUri);
                break;
            default:
                throw new IllegalStateException("unhandled defaultRingtoneType=" + defaultRingtoneType);
        }

        Uri defaultRingtoneUri = null;
        final RingtoneManager ringtoneManager = new RingtoneManager(context);
        ringtoneManager.setType(RingtoneManager.TYPE_ALL);
        final Cursor ringtoneCursor = ringtoneManager.getCursor();

        // moveToFirst() is false for an empty cursor, so no ringtones means a null Uri is passed
        // to verifyRingtone. When several ringtones share the title, the first one in cursor order
        // wins.
        if (ringtoneCursor.moveToFirst()) {
            final int ringtoneCount = ringtoneCursor.getCount();

            for (int index = 0; index < ringtoneCount; ++index) {
                final String currentRingtoneTitle = ringtoneCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);

                if (defaultRingtoneTitle != null && defaultRingtoneTitle.equals(currentRingtoneTitle)) {
                    final String uriString = ringtoneCursor.getString(RingtoneManager.URI_COLUMN_INDEX);
                    final long id = ringtoneCursor.getLong(RingtoneManager.ID_COLUMN_INDEX);
                    defaultRingtoneUri = Uri.parse(uriString);
                    // The URI column holds the collection Uri, so the row ID must be appended to
                    // get the Uri of this ringtone. For example, ID 42 gives ".../42".
                    defaultRingtoneUri = ContentUris.withAppendedId(defaultRingtoneUri, id);
                    break;
                }

                ringtoneCursor.move(1);
            }
        }

        // The cursor is closed before verification on both the found and not-found paths.
        ringtoneCursor.close();
        // Whatever was found is checked again, so only a Uri that RingtoneManager can open as a
        // Ringtone is returned.
        return verifyRingtone(context, defaultRingtoneUri);
    }

    /**
     * Attempts to verify the existence of the specified ringtone.
     *
     * @return The specified ringtone if it exists; null otherwise.
     */
    @Nullable
    public static Uri verifyRingtone(@NonNull Context context, Uri ringtoneUri) {
        final Ringtone ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
        return ringtone != null ? ringtoneUri : null;
    }

    /**
     * Attempts to verify the specified ringtone.  If it is invalid, the default ringtone will be determined and installed (if necessary) and
     * its Uri will be returned.
     */
    @Nullable
    private static Uri verifyRingtoneOrSetDefault(@NonNull Context context, String ringtoneUriString) {
        // A null or empty string is treated as no ringtone, so it takes the default path.
        final Uri ringtoneUri = !PbStringUtils.isNullOrEmpty(ringtoneUriString) ? Uri.parse(ringtoneUriString) : null;
        return verifyRingtoneOrSetDefault(context, ringtoneUri);
    }

    /**
     * Attempts to verify the specified ringtone.  If it is invalid, the default ringtone will be determined and installed (if necessary) and
     * its Uri will be returned.
     */
    @Nullable
    private static Uri verifyRingtoneOrSetDefault(@NonNull Context context, Uri ringtoneUri) {
        // If the ringtone URI verifies properly, then return that.
        final Uri verifiedRingtoneUri = verifyRingtone(context, ringtoneUri);
        if (verifiedRingtoneUri != null) {
            return verifiedRingtoneUri;
        }

        // Otherwise, we'll want to determine the default ringtone URI, either copying the Bralara ringtone first or using the actual default.
        final Uri defaultRingtoneUri;

        // The copy is attempted every time verification fails. Exists counts as success, so
        // repeated loads reuse the file already in the alarms directory.
        final PbAudioUtils.CopyMediaFileToResult copyResult = copyDefaultRingtoneToAlarms(context);
        final DefaultRingtoneType defaultRingtoneType;
        // Only Failed falls back to the system default. Any result this switch does not list
        // throws instead of being silently treated as one of the two cases.
        switch (copyResult) {
            case Failed:
                // if we were unable to install the Bralara ringtone, then try to use the actual default
                defaultRingtoneType = DefaultRingtoneType.Internal;
                break;
            case Copied:
            case Exists:
                // if we copied or it already exists, use the Bralara ringtone
                defaultRingtoneType = DefaultRingtoneType.External;
                break;
            default:
                throw new IllegalStateException("unhandled copyResult=" + copyResult);
        }
        defaultRingtoneUri = getDefaultRingtoneUri(context, defaultRingtoneType);
        return defaultRingtoneUri;
    }

    /**
     * Copies the default ringtone to {@link Environment#DIRECTORY_ALARMS}.
     */
    public static PbAudioUtils.CopyMediaFileToResult copyDefaultRingtoneToAlarms(Context context) {
        final PbAudioUtils.CopyMediaFileToResult copyResult = PbAudioUtils.copyMediaFileTo(context, DEFAULT_BRALARA_RINGTONE_RESOURCE_ID,
                DEFAULT_BRALARA_RINGTONE_FILENAME, null, Environment.DIRECTORY_ALARMS);
        return copyResult;
    }

    /** The URI of the ringtone saved in the configuration. */
    private Uri mRingtoneUri;

    /** The stream type for playing the ringtone. */
    private int mStreamType;

    /** Whether the volume is set or unchanged. */
    private boolean mVolumeIsSet;

    /** The volume percentage. */
    private int mVolumePercentage;

    /** Whether the ringtone will loop or not. */
    private boolean mIsLooping;

    /** Whether the ringtone will vibrate. */
    private boolean mVibrate;

    /**
     * The currently playing {@link PbVolumeRestoringMediaPlayer}s, keyed by the request code of the trigger that started them.  Triggering
     * again with the same request code stops the corresponding player.
     */
    private final PbLongSparseArray<PbVolumeRestoringMediaPlayer> mActiveMediaPlayers = new PbLongSparseArray<>();

    /**
     * Maps from each playing {@link PbVolumeRestoringMediaPlayer} to the {@link ActionTriggerResult} returned when it was started.
     */
    private final Map<PbVolumeRestoringMediaPlayer, ActionTriggerResult> mActiveTriggers = new HashMap<>();

    public SoundAlarmAction(PbPlatformManager platformManager) {
        super(platformManager, ID, R.string.action_alarm_title, R.string.action_alarm_subtitle, R.drawable.button_action_sound_alarm,
                R.string.action_alarm_information, true);
    }

    @NonNull
    @Override
    public String[] getTriggerPermissions() {
        return PERMISSIONS;
    }

    @Nullable
    public static String getTriggerPermissionRequiredToText(Context context, @NonNull String permission) {
        // Only the read permission has explanatory text. Every other permission, including
        // WRITE_EXTERNAL_STORAGE, returns null.
        switch (permission) {
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                return context.getString(R.string.read_ringtones_permission_required_to_text);
            default:
                return null;
        }
    }

    @Nullable
    @Override
    public String getTriggerPermissionRequiredToText(@NonNull String permission) {
        return getTriggerPermissionRequiredToText(mApplicationContext, permission);
    }

    /**
     * Loads this action's settings; if the saved ringtone is missing, {@link #mRingtoneUri} is set to the default ringtone.
     */
    @Override
    @NonNull
    protected Bundle loadConfiguration(@NonNull Bundle bundle) {
        super.loadConfiguration(bundle);

        // The default "" means a first load with nothing saved goes straight to the
        // default-ringtone path. That path may copy the jingle to external storage, which is why
        // PERMISSIONS includes the storage permissions.
        final String ringtoneUriString = bundle.getString(KEY_RINGTONE_URI, "");

        mRingtoneUri = verifyRingtoneOrSetDefault(mApplicationContext, ringtoneUriString);
        // Defaults for an unsaved configuration are the alarm stream, volume set to 100%, no
        // looping and vibration on.
        mStreamType = bundle.getInt(KEY_STREAM_TYPE, AudioManager.STREAM_ALARM);
        mVolumeIsSet = bundle.getBoolean(KEY_VOLUME_IS_SET, true);
        mVolumePercentage = bundle.getInt(KEY_VOLUME_PERCENTAGE, 100);
        mIsLooping = bundle.getBoolean(KEY_LOOPING, false);
        mVibrate = bundle.getBoolean(KEY_VIBRATE, true);

        return bundle;
    }

    /**
     * Saves this action's settings into the given {@link Bundle}.
     */
    @Override
    @NonNull
    protected Bundle saveConfiguration(@NonNull Bundle bundle) {
        super.saveConfiguration(bundle);

        // A null Uri is saved as "", which loadConfiguration maps back to the default-ringtone
        // lookup.
        bundle.putString(KEY_RINGTONE_URI, mRingtoneUri != null ? mRingtoneUri.toString() : "");
        bundle.putInt(KEY_STREAM_TYPE, mStreamType);
        bundle.putBoolean(KEY_VOLUME_IS_SET, mVolumeIsSet);
        bundle.putInt(KEY_VOLUME_PERCENTAGE, mVolumePercentage);
        bundle.putBoolean(KEY_LOOPING, mIsLooping);
        bundle.putBoolean(KEY_VIBRATE, mVibrate);

        return bundle;
    }

    /**
     * If a ringtone started by the same trigger is playing, stops it; otherwise starts playing the configured ringtone and, if
     * {@link #mVibrate} is set, vibrates the device.
     */
    @NonNull
    @Override
    protected ActionTriggerResult triggerInternal(@NonNull ActionTriggerCallbacks actionTriggerCallbacks, Bundle extras) {
        // The player is created with the context supplied by the caller for this trigger.
        final Context context = actionTriggerCallbacks.getContext();
        final ActionTriggerResult actionTriggerResult;

        final int requestCode;
        // The request code is built from the device ID and trigger type in the extras. Without
        // extras every trigger shares the request code -1, so any extras-less trigger stops a
        // player started by another extras-less trigger.
        if (extras != null) {
            final long deviceId = extras.getLong("Action.EXTRA_DEVICE_ID", -1);
            final int triggerType = extras.getInt("Action.EXTRA_TRIGGER_TYPE", -1);
            requestCode = ActionFactory.getRequestCode(deviceId, triggerType);
        } else {
            requestCode = -1;
        }

        // Widening to long matches the key type of mActiveMediaPlayers. Removing here both finds
        // and forgets any player started by the same trigger, so a second trigger with the same
        // request code stops the alarm instead of starting another.
        final long requestCodeL = requestCode;
        final PbVolumeRestoringMediaPlayer currentActiveMediaPlayer = mActiveMediaPlayers.remove(requestCodeL);
        // if we're currently playing, then this triggering stops playing
        if (currentActiveMediaPlayer != null) {
            // Stop and notify.
            actionTriggerResult =
                    onTriggeredMediaPlayerStopped(currentActiveMediaPlayer, extras, mPlatformManager.getString(R.string.action_alarm_toast_alarm_canceled),
                            false);
        } else {
            // if we're not currently playing, then determine the stream type and volume percentage and start playing
            final boolean isHeadsetConnected = (extras != null) ? extras.getBoolean(EXTRA_IS_HEADSET_CONNECTED, false) : false;

            final Uri ringtoneUri = mRingtoneUri;
            final int streamType = mStreamType;
            final boolean isVolumeSet = mVolumeIsSet;
            // A connected headset overrides the volume setting. In that case -1.0 is passed and
            // the current volume level is used unchanged.
            final boolean isVolumeSetAndNotHeadsetConnected = isVolumeSet && !isHeadsetConnected;
            final int volumePercentage = mVolumePercentage;
            final double volumePercentageD = getVolumePercentage(isVolumeSetAndNotHeadsetConnected, volumePercentage);
            final boolean isLooping = mIsLooping;
            final boolean vibrate = mVibrate;

            // Start playing this round.
            final PbVolumeRestoringMediaPlayer mediaPlayer = new PbVolumeRestoringMediaPlayer(context);
            // This runs when playback finishes by itself. It passes isEnded=true so stop() is not
            // called a second time, and it reports the end through the callbacks because the
            // trigger call has already returned.
            mediaPlayer.setListener(new PbVolumeRestoringMediaPlayer.PbVolumeRestoringMediaPlayerListener() {
                @Override
                public void onStopped(PbVolumeRestoringMediaPlayer volumeRestoringMediaPlayer) {
                    final String toastText = mPlatformManager.getString(R.string.action_alarm_toast_alarm_played);
                    final ActionTriggerResult triggerResult =
                            onTriggeredMediaPlayerStopped(volumeRestoringMediaPlayer, extras, toastText, true);
                    actionTriggerCallbacks.onActionTriggerEnded(triggerResult);
                }
            });

            // The player is remembered only when play() succeeds. After a failure there is nothing
            // for a later trigger to stop, so the next trigger tries to play again.
            if (mediaPlayer.play(ringtoneUri, streamType, volumePercentageD, isLooping)) {
                if (vibrate) {
                    mIsVibrating = true;
                    mPlatformManager.vibrateError(true);
                }
                final String toastText = mPlatformManager.getString(R.string.action_alarm_toast_alarm_playing);
                actionTriggerResult = new ActionTriggerResult(this, extras, null, true, toastText, true, false);
                // Remember this player so that a later trigger or its end can stop it.
                mActiveMediaPlayers.put(requestCodeL, mediaPlayer);
                mActiveTriggers.put(mediaPlayer, actionTriggerResult);
            } else {
                final String toastText = mPlatformManager.getString(R.string.action_alarm_toast_could_not_play_alarm);
                actionTriggerResult = new ActionTriggerResult(this, extras, null, false, toastText);
            }
        }

        return actionTriggerResult;
    }

    /**
     * Helper method that does the work of processing stopping of the {@link PbVolumeRestoringMediaPlayer}.
     */
    private ActionTriggerResult onTriggeredMediaPlayerStopped(PbVolumeRestoringMediaPlayer mediaPlayer, Bundle extras, String toastText,
                                                              boolean isEnded) {
        // Stop playing first of all.
        if (!isEnded) {
            mediaPlayer.stop();
        }

        // Cancel vibration.
        if (mIsVibrating) {
            mIsVibrating = false;
            mPlatformManager.vibrateCancel();
        }

        // This recomputes the same request code that triggerInternal used for this extras Bundle.
        // On the cancel path the entry was already removed there, so this removal only matters
        // when the player ended by itself.
        final int requestCode;
        if (extras != null) {
            final long deviceId = extras.getLong("Action.EXTRA_DEVICE_ID", -1);
            final int triggerType = extras.getInt("Action.EXTRA_TRIGGER_TYPE", -1);
            requestCode = ActionFactory.getRequestCode(deviceId, triggerType);
        } else {
            requestCode = -1;
        }
        mActiveMediaPlayers.remove(requestCode);
        // Looked up by player identity, so this finds the result returned when this exact player
        // started. A null here means it was already removed, and onEnded is skipped.
        final ActionTriggerResult currentActionTriggerResult = mActiveTriggers.remove(mediaPlayer);
        // Mark the ActionTriggerResult as ended, if we retrieved it.
        if (currentActionTriggerResult != null) {
            currentActionTriggerResult.onEnded();
        }
        return new ActionTriggerResult(this, extras, null, true, toastText, false, isEnded);
    }

    @NonNull
    @Override
    public ActionViewHolder onCreateViewHolder(ViewGroup parent) {
        return new SoundAlarmActionViewHolder(parent);
    }

    @Override
    public void onSelectRingtoneActivityResult(Intent data, Bundle extras) {
        super.onSelectRingtoneActivityResult(data, extras);

        final Context context = mPlatformManager.getApplicationContext();

        // The picked Uri is read from extras, not from data. Anything that fails verification is
        // replaced by the default ringtone, which may be null.
        mRingtoneUri = extras.getParcelable(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        PbLog.i(TAG, "onSelectRingtoneActivityResult: mRingtoneUri=" + mRingtoneUri);

        mRingtoneUri = verifyRingtoneOrSetDefault(context, mRingtoneUri);
    }

    /**
     * Gets the media player volume percentage.
     *
     * @param isVolumeSet      Whether the volume is set or unchanged.
     * @param volumePercentage The volume percentage.
     * @return The volume percentage as a double, or -1.0 if the volume is unchanged.
     */
    private static double getVolumePercentage(boolean isVolumeSet, int volumePercentage) {
        // Volume percentage is an int value from 0 to 100 ...
        final double volumePercentageD;
        // The stored setting is 0..100, and the player takes 0.0..1.0, so 75 becomes 0.75. -1.0 is
        // the marker for leaving the volume as it is.
        if (isVolumeSet) {
            // But the media player needs a double value from 0.0 to 1.0.
            volumePercentageD = volumePercentage / 100.0;
        } else {
            // Indicate volume is unchanged.
            volumePercentageD = -1.0;
        }
        return volumePercentageD;
    }

    /**
     * Our {@link ActionViewHolder} for a {@link SoundAlarmAction}.
     *
     * @see #onBind(ActionsAdapter, LayoutInflater, Action, ActionUiCallbacks)
     */
    public static class SoundAlarmActionViewHolder extends ActionViewHolder {
        private ImageButton mButtonSoundTest;
        private TextView mTextSoundName;
        private Spinner mSpinnerSoundStreamType;
        private CheckBox mCheckboxSoundVolumeIsSet;
        private SeekBar mSeekbarSoundVolumePercentage;
        private CheckBox mCheckboxLooping;
        private SwitchCompat mSwitchVibrate;

        /**
         * This is the test player for this screen, kept apart from the action's triggered players
         * in mActiveMediaPlayers.
         */
        private PbVolumeRestoringMediaPlayer mMediaPlayer;

        public SoundAlarmActionViewHolder(ViewGroup parent) {
            super(parent);
        }

        @NonNull
        @Override
        protected SoundAlarmAction getAction() {
            return (SoundAlarmAction) super.getAction();
        }

        @Override
        public void onBind(@NonNull ActionsAdapter actionsAdapter, @NonNull LayoutInflater layoutInflater, @NonNull Action action,
                           @NonNull ActionUiCallbacks actionUiCallbacks) {
            super.onBind(actionsAdapter, layoutInflater, action, actionUiCallbacks);

            final SoundAlarmAction soundAlarmAction = getAction();

            final View content = inflateContent(layoutInflater, R.layout.action_config_alarm);

            final ImageButton buttonSoundSelect = (ImageButton) content.findViewById(R.id.buttonSoundSelect);
            mTextSoundName = (TextView) content.findViewById(R.id.textSoundName);
            mSpinnerSoundStreamType = (Spinner) content.findViewById(R.id.spinnerSoundStreamType);
            mCheckboxSoundVolumeIsSet = (CheckBox) content.findViewById(R.id.checkboxSoundVolumeIsSet);
            mSeekbarSoundVolumePercentage = (SeekBar) content.findViewById(R.id.seekbarSoundVolumePercentage);
            mCheckboxLooping = (CheckBox) content.findViewById(R.id.checkboxLooping);
            mSwitchVibrate = (SwitchCompat) content.findViewById(R.id.switchVibrate);
            mButtonSoundTest = (ImageButton) content.findViewById(R.id.buttonSoundTest);

            buttonSoundSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectRingtone();
                }
            });
            mTextSoundName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectRingtone();
                }
            });

            final Activity activity = mActionUiCallbacks.getActivity();
            final String ringtoneName;
            final String finalRingtoneName = PbAudioUtils.getRingtoneName(activity, soundAlarmAction.mRingtoneUri);
            // Without a resolvable ringtone name there is nothing to test, so the test button
            // stays disabled.
            if (finalRingtoneName != null) {
                ringtoneName = finalRingtoneName;
            } else {
                mButtonSoundTest.setEnabled(false);
                ringtoneName = activity.getString(R.string.action_alarm_no_sound_selected);
            }
            mTextSoundName.setText(ringtoneName);

            // Use the system Settings app's volume names where available.
            final String ringtoneVolumeType =
                    getPackageContextResourceString(activity, "com.android.settings", "incoming_call_volume_title",
                            R.string.action_alarm_volume_type_ringtone);
            final String notificationVolumeType =
                    getPackageContextResourceString(activity, "com.android.settings", "notification_volume_title",
                            R.string.action_alarm_volume_type_notification);
            final String mediaVolumeType =
                    getPackageContextResourceString(activity, "com.android.settings", "media_volume_title", R.string.action_alarm_volume_type_media);
            final String alarmVolumeType =
                    getPackageContextResourceString(activity, "com.android.settings", "alarm_volume_title", R.string.action_alarm_volume_type_alarm);
            final ArrayAdapter<AudioStreamTypeWrapper> streamTypeAdapter =
                    new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item);
            // The same layout is used for the closed spinner and its dropdown rows.
            streamTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            streamTypeAdapter.add(new AudioStreamTypeWrapper(alarmVolumeType, AudioManager.STREAM_ALARM));
            streamTypeAdapter.add(new AudioStreamTypeWrapper(mediaVolumeType, AudioManager.STREAM_MUSIC));
            // Only three streams are offered. The third is the ring stream on telephony-capable
            // devices and the notification stream otherwise.
            if (PbUtils.isTelephonyCapable(activity)) {
                streamTypeAdapter.add(new AudioStreamTypeWrapper(ringtoneVolumeType, AudioManager.STREAM_RING));
            } else {
                streamTypeAdapter.add(new AudioStreamTypeWrapper(notificationVolumeType, AudioManager.STREAM_NOTIFICATION));
            }

            // If the saved stream type is not offered on this device, index 0 (the alarm stream)
            // is shown. For example, STREAM_RING saved on a device without telephony shows the
            // alarm stream, and the next save stores STREAM_ALARM.
            final int streamTypeIndex;
            final int count = streamTypeAdapter.getCount();
            {
                int tempStreamTypeIndex = 0;
                for (int i = 0; i < count; ++i) {
                    final AudioStreamTypeWrapper audioStreamTypeWrapper = streamTypeAdapter.getItem(i);
                    if (audioStreamTypeWrapper.getAudioStreamType() == soundAlarmAction.mStreamType) {
                        tempStreamTypeIndex = i;
                        break;
                    }
                }
                streamTypeIndex = tempStreamTypeIndex;
            }

            mSpinnerSoundStreamType.setAdapter(streamTypeAdapter);
            mSpinnerSoundStreamType.setSelection(streamTypeIndex);
            mCheckboxSoundVolumeIsSet.setChecked(soundAlarmAction.mVolumeIsSet);
            mSeekbarSoundVolumePercentage.setProgress(soundAlarmAction.mVolumePercentage);
            mCheckboxLooping.setChecked(soundAlarmAction.mIsLooping);
            mSwitchVibrate.setChecked(soundAlarmAction.mVibrate);

            mButtonSoundTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mMediaPlayer != null) {
                        testRingtoneStop();
                    } else {
                        testRingtoneStart();
                    }
                }
            });
        }

        /**
         * Gets the {@link String} with the specified {@code resourceName} from the package indicated by the specified {@code packageName}.
         * If not found, returns the {@link String} with the specified {@code defaultResource} from the given context.
         *
         * @param context         The {@link Context} used to create the package context and to get the default string.
         * @param packageName     The name of the package to attempt to get the {@code resourceName} {@link String} from.
         * @param resourceName    The name of the {@code String} to find.
         * @param defaultResource The resource to fallback on if the resource indicated by {@code resourceName} cannot be found.
         * @return If it could be found {@code resourceName} from the package indicated by {@code packageName}; else the string of
         * {@code defaultResource}.
         */
        private static String getPackageContextResourceString(Context context, String packageName, String resourceName, int defaultResource) {
            final String defaultResourceString = context.getString(defaultResource);
            return getPackageContextResourceString(context, packageName, resourceName, defaultResourceString);
        }

        /**
         * Gets the {@link String} with the specified {@code resourceName} from the package indicated by the specified {@code packageName}.
         * If not found, returns the specified {@code defaultResourceString}.
         *
         * @param context               The {@link Context} used to create the package context.
         * @param packageName           The name of the package to attempt to get the {@code resourceName} {@link String} from.
         * @param resourceName          The name of the {@code String} to find.
         * @param defaultResourceString The string to fallback on if the resource indicated by {@code resourceName} cannot be found.
         * @return If it could be found {@code resourceName} from the package indicated by {@code packageName}; else the
         * {@code defaultResourceString}.
         */
        private static String getPackageContextResourceString(Context context, String packageName, String resourceName,
                                                              String defaultResourceString) {
            try {
                // The package context is used only to read string resources.
                final Context packageContext = context.createPackageContext(packageName, Context.CONTEXT_RESTRICTED);
                return getPackageContextResourceString(packageContext, resourceName, defaultResourceString);
            } catch (PackageManager.NameNotFoundException e) {
                // The package does not exist so just use the default.
                return defaultResourceString;
            }
        }

        /**
         * Gets the {@link String} with the specified {@code resourceName} from the given package context's own resources, or
         * {@code defaultResourceString} if it cannot be found.
         */
        private static String getPackageContextResourceString(@NonNull Context packageContext, @NonNull String resourceName,
                                                              String defaultResourceString) {
            final Resources resources = packageContext.getResources();
            // getIdentifier returns 0 when no string of that name exists in the package, which
            // falls through to the default.
            final int resourceId = resources.getIdentifier(resourceName, "string", packageContext.getPackageName());
            if (resourceId != 0) {
                try {
                    return resources.getString(resourceId);
                } catch (Resources.NotFoundException nfe) {
                    // The identifier exists but the string does not, so use the default.
                }
            }
            return defaultResourceString;
        }

        /**
         * The test player is stopped first so it does not keep playing after the settings are
         * saved. The ringtone Uri is not set here; only onSelectRingtoneActivityResult changes it.
         */
        @Override
        protected boolean actionSave() {
            // Stop any test ringtone before saving.
            testRingtoneStop();

            final SoundAlarmAction soundAlarmAction = getAction();

            soundAlarmAction.mStreamType = getStreamType();
            soundAlarmAction.mVolumeIsSet = mCheckboxSoundVolumeIsSet.isChecked();
            soundAlarmAction.mVolumePercentage = mSeekbarSoundVolumePercentage.getProgress();
            soundAlarmAction.mIsLooping = mCheckboxLooping.isChecked();
            soundAlarmAction.mVibrate = mSwitchVibrate.isChecked();

            return super.actionSave();
        }

        @Override
        protected boolean actionEnable(boolean enable) {
            testRingtoneStop();

            return super.actionEnable(enable);
        }

        /**
         * Saving before the picker starts keeps stream, volume, looping and vibrate changes,
         * because the picker result replaces only the ringtone.
         */
        private void selectRingtone() {
            // Stop any test ringtone before selecting a new one.
            testRingtoneStop();
            // Keep any changes to the non-ringtone settings by saving before the system ringtone selection starts.
            actionSave();

            final SoundAlarmAction soundAlarmAction = getAction();
            soundAlarmAction.startSelectRingtoneActivityForResult(soundAlarmAction.mRingtoneUri);
            // The selected ringtone arrives in #onSelectRingtoneActivityResult(Intent, Bundle).
        }

        private int getStreamType() {
            // The adapter holds only AudioStreamTypeWrapper items, so this cast holds.
            return ((AudioStreamTypeWrapper) mSpinnerSoundStreamType.getSelectedItem()).getAudioStreamType();
        }

        private boolean testRingtoneStart() {
            PbLog.v(TAG, "testRingtoneStart()");

            final Activity activity = mActionUiCallbacks.getActivity();

            // Only one test player at a time. The click handler normally routes to stop when one
            // exists.
            if (mMediaPlayer != null) {
                PbPlatformUtils.toastLong(activity, R.string.action_alarm_toast_ringtone_is_already_playing);

                return false;
            }

            final SoundAlarmAction soundAlarmAction = getAction();
            final boolean isHeadsetConnected = mActionUiCallbacks.isHeadsetConnected();

            final Uri ringtoneUri = soundAlarmAction.mRingtoneUri;
            final int streamType = getStreamType();
            final boolean isVolumeSet = mCheckboxSoundVolumeIsSet.isChecked();
            final boolean isVolumeSetAndNotHeadsetConnected = isVolumeSet && !isHeadsetConnected;
            final int volumePercentage = mSeekbarSoundVolumePercentage.getProgress();
            // This uses the on-screen, unsaved values, so the test reflects what would be saved.
            // The headset rule matches triggerInternal.
            final double volumePercentageD = getVolumePercentage(isVolumeSetAndNotHeadsetConnected, volumePercentage);
            final boolean isLooping = mCheckboxLooping.isChecked();

            // Start playing.
            final PbVolumeRestoringMediaPlayer mediaPlayer = new PbVolumeRestoringMediaPlayer(activity);
            // When the test sound ends by itself the UI is reset the same way as a manual stop.
            mediaPlayer.setListener(new PbVolumeRestoringMediaPlayer.PbVolumeRestoringMediaPlayerListener() {
                @Override
                public void onStopped(PbVolumeRestoringMediaPlayer volumeRestoringMediaPlayer) {
                    testRingtoneStop();
                }
            });
            if (mediaPlayer.play(ringtoneUri, streamType, volumePercentageD, isLooping)) {
                PbLog.v(TAG, "testRingtoneStart: started");

                // disable the UI managed by this SoundAlarmActionViewHolder save the button
                mTextSoundName.setEnabled(false);
                // The controls are locked while the test plays, because the player has already
                // read their values.
                mSpinnerSoundStreamType.setEnabled(false);
                mCheckboxSoundVolumeIsSet.setEnabled(false);
                mSeekbarSoundVolumePercentage.setEnabled(false);
                mCheckboxLooping.setEnabled(false);
                mSwitchVibrate.setEnabled(false);

                mMediaPlayer = mediaPlayer;
                mButtonSoundTest.setImageResource(R.drawable.ic_stop_white_36dp);

                // Vibration starts only after playback has started. testRingtoneStop cancels
                // vibration whether or not this test vibrated.
                if (mSwitchVibrate.isChecked()) {
                    soundAlarmAction.mPlatformManager.vibrateError(true);
                }

                return true;
            } else {
                PbPlatformUtils.toastLong(activity, R.string.action_alarm_toast_could_not_play_ringtone);

                return false;
            }
        }

        private void testRingtoneStop() {
            PbLog.v(TAG, "testRingtoneStop()");

            // A no-op when nothing is playing, so save, enable and ringtone selection can all call
            // it unconditionally.
            if (mMediaPlayer == null) {
                return;
            }

            PbLog.v(TAG, "testRingtoneStop: stopping");

            mMediaPlayer.stop();
            getAction().mPlatformManager.vibrateCancel();
            mButtonSoundTest.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            // Null marks that no test is playing. The test button's click handler relies on it to
            // choose start or stop.
            mMediaPlayer = null;

            // Re-enable the UI managed by this SoundAlarmActionViewHolder save the button.
            mTextSoundName.setEnabled(true);
            mSpinnerSoundStreamType.setEnabled(true);
            mCheckboxSoundVolumeIsSet.setEnabled(true);
            mSeekbarSoundVolumePercentage.setEnabled(true);
            mCheckboxLooping.setEnabled(true);
            mSwitchVibrate.setEnabled(true);

            PbLog.v(TAG, "testRingtoneStop: stopped");
        }

        private static class AudioStreamTypeWrapper {
            private final String mName;
            private final int mAudioStreamType;

            public AudioStreamTypeWrapper(String name, int audioStreamType) {
                mName = name;
                mAudioStreamType = audioStreamType;
            }

            /**
             * ArrayAdapter shows each item's toString(), so this supplies the spinner label.
             */
            @Override
            public String toString() {
                // Return this AudioStreamTypeWrapper's name so the spinner shows the name and not the mAudioStreamType itself.
                return mName;
            }

            public int getAudioStreamType() {
                return mAudioStreamType;
            }
        }
    }
}
