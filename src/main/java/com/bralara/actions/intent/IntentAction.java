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

    private String mTextPackageName;
    private String mTextActivityName;
    private String mTextActionName;

    public IntentAction(@NonNull PbPlatformManager platformManager, @NonNull String id,
                        @StringRes int actionNameResId, @StringRes int actionInformationStringResId,
                        @DrawableRes int drawableResIdThumb, @StringRes int actionHelpStringResId) {
        super(platformManager, id, actionNameResId, actionInformationStringResId, drawableResIdThumb, actionHelpStringResId);
    }

    @Override
    @NonNull
    protected ActionTriggerResult triggerInternal(@NonNull ActionTriggerCallbacks callbacks, Bundle extras) {


        final Intent intent = new Intent();
        // Both names must be non-null by trigger time, because ComponentName throws
        // NullPointerException otherwise.
        intent.setComponent(new ComponentName(mTextPackageName, mTextActivityName));
        intent.setAction(mTextActionName);


        // Always reports success, with a fixed, non-localized message.
        return new ActionTriggerResult(this, extras, null, true, "Triggered Intent...");
    }

}
