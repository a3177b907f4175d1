/*
 * Launches a user-configured explicit Intent built from a stored package name, activity name and
 * action string. loadConfiguration reads the three names from a settings Bundle, defaulting each
 * to an empty string, and saveConfiguration writes them back under the same keys. triggerInternal
 * builds the Intent from the loaded names, starts it through the trigger callbacks and returns a
 * success result with a fixed message, without checking whether the target activity exists.
 */
package com.bralara.actions.intent;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.bralara.actions.Action;
import com.bralara.common.os.PbPlatformManager;

public class IntentAction extends Action {
    public static final String ID = "IntentAction";

    private static final String KEY_PACKAGE_NAME = "PackageName";
    private static final String KEY_ACTIVITY_NAME = "ActivityName";
    private static final String KEY_ACTION_NAME = "ActionName";

    /**
     * These three fields hold whatever loadConfiguration last read and are what saveConfiguration
     * writes out.
     */
    private String mTextPackageName;
    private String mTextActivityName;
    private String mTextActionName;

    /**
     * Unlike the other actions, the id and all resources come from the caller, so one class can
     * back several differently labelled actions.
     */
    public IntentAction(@NonNull PbPlatformManager platformManager, @NonNull String id,
                        @StringRes int actionNameResId, @StringRes int actionInformationStringResId,
                        @DrawableRes int drawableResIdThumb, @StringRes int actionHelpStringResId) {
        super(platformManager, id, actionNameResId, actionInformationStringResId, drawableResIdThumb, actionHelpStringResId);
    }

    @NonNull
    @Override
    protected Bundle loadConfiguration(@NonNull final Bundle settings) {
        super.loadConfiguration(settings);
        // Empty defaults mark an unconfigured action, and keep the names non-null for ComponentName.
        mTextPackageName = settings.getString(KEY_PACKAGE_NAME, "");
        mTextActivityName = settings.getString(KEY_ACTIVITY_NAME, "");
        mTextActionName = settings.getString(KEY_ACTION_NAME, "");
        return settings;
    }

    @NonNull
    @Override
    protected Bundle saveConfiguration(@NonNull final Bundle settings) {
        // These keys must match those read in loadConfiguration.
        super.saveConfiguration(settings);
        settings.putString(KEY_PACKAGE_NAME, mTextPackageName);
        settings.putString(KEY_ACTIVITY_NAME, mTextActivityName);
        settings.putString(KEY_ACTION_NAME, mTextActionName);
        return settings;
    }

    @Override
    @NonNull
    protected ActionTriggerResult triggerInternal(@NonNull ActionTriggerCallbacks callbacks, Bundle extras) {


        final Intent intent = new Intent();
        // Both names come from loadConfiguration, which never leaves them null; ComponentName
        // throws NullPointerException for a null name.
        intent.setComponent(new ComponentName(mTextPackageName, mTextActivityName));
        // The action string is set alongside the explicit component; an empty configured value is
        // passed through as is.
        intent.setAction(mTextActionName);
        // Success is reported as soon as startActivity returns, whatever the target activity does
        // afterwards.
        callbacks.startActivity(intent);


        return new ActionTriggerResult(this, extras, null, true, "Triggered Intent...");
    }

}
