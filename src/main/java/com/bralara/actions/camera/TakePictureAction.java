/*
 * An action that, when triggered, launches an Intent taken from its trigger input Bundle instead
 * of building one itself. It keeps one setting, take-picture-immediately, which is persisted in
 * the configuration Bundle and edited through the nested view holder's switch. Within this class
 * the setting is only exposed through a getter, persisted and shown in the view, and
 * triggerInternal does not read it. Triggering requires both camera and external-storage write
 * permissions.
 */
package com.bralara.actions.camera;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralara.actions.Action;
import com.bralara.actions.ActionsAdapter;
import com.bralara.actions.R;
import com.bralara.common.os.PbPlatformManager;

public class TakePictureAction extends Action {

    //
    // Static ...
    //

    public static final String ID = "TakePictureAction";

    /**
     * Bundle key for the immediate-capture flag; when the key is missing, the flag loads as true.
     */
    private static final String KEY_TAKE_PICTURE_IMMEDIATELY = "TakePictureImmediately";

    /**
     * Both permissions are returned together as one shared static array.
     */
    private static final String[] PERMISSIONS_TRIGGER = {
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    //
    // Data ...
    //

    private boolean mTakePictureImmediately;

    //
    // Construction ...
    //

    public TakePictureAction(PbPlatformManager platformManager) {
        super(
            platformManager,
            ID,
            R.string.action_take_picture_title,
            R.string.action_take_picture_subtitle,
            R.drawable.button_action_take_picture,
            R.string.action_take_picture_information
        );
    }

    //
    // Properties ...
    //

    @SuppressWarnings("unused")
    public boolean getTakePictureImmediately() {
        // Read-only access for callers outside this class; nothing else in this class reads the
        // flag beyond persistence and the view holder.
        return mTakePictureImmediately;
    }

    //
    // Action ...
    //

    @Override
    public String[] getTriggerPermissions() {
        return PERMISSIONS_TRIGGER;
    }

    @Override
    public String getTriggerPermissionRequiredToText(@NonNull String permission) {
        switch (permission) {
            // The two permissions fall through to the same rationale text; any other permission
            // yields null.
            case Manifest.permission.CAMERA:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return getString(R.string.action_take_picture_trigger_permission_rationale);
            default:
                return null;
        }
    }

    @Override
    @NonNull
    protected Bundle loadConfiguration(@NonNull final Bundle configuration) {
        super.loadConfiguration(configuration);
        // The base configuration is loaded first, then the flag, which defaults to true.
        mTakePictureImmediately = configuration.getBoolean(KEY_TAKE_PICTURE_IMMEDIATELY, true);
        return configuration;
    }

    @Override
    @NonNull
    protected Bundle saveConfiguration(@NonNull final Bundle configuration) {
        super.saveConfiguration(configuration);
        configuration.putBoolean(KEY_TAKE_PICTURE_IMMEDIATELY, mTakePictureImmediately);
        return configuration;
    }

    @Override
    @NonNull
    protected ActionTriggerResult triggerInternal(@NonNull ActionTriggerCallbacks callbacks, Bundle actionInputData) {

        // Both a null input Bundle and a missing "Action.EXTRA_INTENT" entry yield null here, and
        // both lead to the exception below.
        final Intent intent = (actionInputData != null)
            ? (Intent) actionInputData.getParcelable("Action.EXTRA_INTENT")
            : null;

        // A missing intent is treated as a caller error and thrown, instead of being returned as a
        // result.
        if (intent == null) {
            throw new IllegalArgumentException("TakePictureAction.triggerInternal(...) missing extras EXTRAS_INTENT");
        }

        // The supplied intent is started unchanged, so whoever builds it decides what the camera
        // activity does.
        callbacks.startActivity(intent);
        String resultText = mPlatformManager.getString(R.string.action_take_picture_toast);
        return new ActionTriggerResult(this, actionInputData, null, true, resultText);
    }

    @Override
    public ActionViewHolder onCreateViewHolder(ViewGroup parent) {
        return new TakePictureActionViewHolder(parent);
    }

    //
    // Nested/Inner ...
    //

    public static class TakePictureActionViewHolder extends ActionViewHolder {

        private SwitchCompat mSwitchTakePictureImmediately;

        public TakePictureActionViewHolder(ViewGroup parent) {
            super(parent);
        }

        @NonNull
        @Override
        protected TakePictureAction getAction() {
            return (TakePictureAction)super.getAction();
        }

        @Override
        public void onBind(@NonNull ActionsAdapter adapter, @NonNull final LayoutInflater inflater, @NonNull final Action action, @NonNull final ActionUiCallbacks callbacks) {

            super.onBind(adapter, inflater, action, callbacks);

            // Adds the camera settings layout to the holder's content area and binds its single
            // switch.
            final View contentView = inflateContent(inflater, R.layout.action_config_camera);
            mSwitchTakePictureImmediately = (SwitchCompat) contentView.findViewById(R.id.takePictureSwitch);

            final TakePictureAction currentAction = getAction();
            // The switch is initialised from the action's current flag each time the holder is
            // bound.
            mSwitchTakePictureImmediately.setChecked(currentAction.mTakePictureImmediately);
        }

        @Override
        protected boolean actionSave() {
            final TakePictureAction currentAction = getAction();
            // The switch state is copied into the action before the base save. There is no
            // actionValidate override here, so only the base validation applies.
            currentAction.mTakePictureImmediately = mSwitchTakePictureImmediately.isChecked();

            return super.actionSave();
        }
    }

}
