/*
 * Defines an action that does no work when triggered. Its configuration passes through the base
 * class unchanged. A trigger only reports success, carrying the optional "message" string from the
 * extras as its result text.
 */
package com.bralara.actions.noop;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.bralara.actions.Action;
import com.bralara.actions.R;
import com.bralara.common.os.PbPlatformManager;

public class NoOpAction extends Action {
	public static final String ID = "NoOpAction";

	public NoOpAction(PbPlatformManager context) {
		super(context, ID, R.string.app_name, R.string.app_name, android.R.drawable.btn_default, R.string.app_name);
	}

	@Override
	@NonNull
	protected Bundle loadConfiguration(@NonNull Bundle configuration) {
		super.loadConfiguration(configuration);
		return configuration;
	}

	@Override
	@NonNull
	protected Bundle saveConfiguration(@NonNull Bundle configuration) {
		super.saveConfiguration(configuration);
		return configuration;
	}

	@NonNull
	@Override
	protected ActionTriggerResult triggerInternal(@NonNull ActionTriggerCallbacks callbacks,
			final Bundle extras) {
		// Stays null when no extras are given, so the result then carries no message.
		String message = null;
		if (extras != null) {
			message = extras.getString("message");
		}
		return new ActionTriggerResult(this, extras, null, true, message);
	}
}
