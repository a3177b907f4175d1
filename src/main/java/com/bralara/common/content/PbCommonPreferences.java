package com.bralara.common.content;

import android.content.Context;

import com.bralara.common.logging.PbLog;
import com.bralara.common.logging.PbLogFilePrinter;
import com.bralara.common.logging.PbLogPrinter;
import com.bralara.common.os.PbTextToSpeech;
import com.bralara.common.util.PbMetricUtils;
import com.bralara.common.util.PbStringUtils;

/**
 * The {@link PbCommonPreferences} class provides access to common user and app
 * preferences (debugging, text-to-speech, analytics and units).
 */
public class PbCommonPreferences extends PbPreferences {
	
	public enum AnalyticsMode {
		None,
		Anonymous,
		Normal
	}
	
	/**
	 * Constructs a {@link PbCommonPreferences} used to access 
	 * shared preferences stored on behalf of the given {@link Context}
	 * (See {@link PbPreferences})
	 * 
	 * @param context Required context to associate with user preference 
	 * storage.
	 */
	public PbCommonPreferences(Context context) {
		super(context);
	}

	// ------------------------------------------------------------------------------------------------------------------------------
	// **** Public Instance Methods ****
	// ------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Returns whether debugging is enabled. NOTE: This setting is saved in shared preferences.
	 * 
	 * @return True if debugging is enabled, false otherwise.
	 */
	public boolean getDebugEnabled() {
		return getBoolean("pref_file_user", "pref_user_debug_enabled", false);
	}

	/**
	 * Sets debugging enabled if <code>enabled</code> is true. Sets to disabled 
	 * otherwise. This setting is saved in shared preferences.
	 * 
	 * @param enabled When true, debugging is enabled. When false, debugging is disabled.
	 * @return True if the saved preference changed, false otherwise.
	 */
	public boolean setDebugEnabled(boolean enabled) {
		boolean isPreferenceChanged = false;

		// Writes only when the stored value differs, so the return value reports exactly whether a
		// write happened.
		if (getDebugEnabled() != enabled) {
			setBoolean("pref_file_user", "pref_user_debug_enabled", enabled);
			isPreferenceChanged = true;
		}

		// PbLog follows the argument on every call, even when the saved value already matched, so
		// calling this at startup also syncs the logger.
		PbLog.setEnabled(enabled);
		if (enabled) {
			// Pick up any saved value.
			applyDebugToFileEnabled(getBoolean("pref_file_user",
					"pref_user_debug_to_file_enabled", true), false);
		} else {
			// Turns the file printer off without saving, so the user's debug-to-file choice comes
			// back the next time debugging is enabled.
			applyDebugToFileEnabled(false, false);
		}

		return isPreferenceChanged;
	}

	/**
	 * Returns whether debug to file is enabled, i.e. whether debug messages 
	 * are logged to the {@link PbLogFilePrinter}. Returns true only if both 
	 * the saved preference and the {@link PbLogFilePrinter} are enabled.
	 * 
	 * @return Whether debug to file is enabled.
	 */
	public boolean getDebugToFileEnabled() {
		// Defaults to true, so file logging starts along with debugging unless false was saved.
		boolean isEnabled = getBoolean("pref_file_user",
				"pref_user_debug_to_file_enabled", true);
		if (isEnabled) {
			// Only return true if both enabled by preference and internal state.
			isEnabled &= PbLogFilePrinter.getInstance(mApplicationContext).isEnabled();
		}
		return isEnabled;
	}

	/**
	 * Sets and saves the preference for debug to file. The
	 * {@link PbLogFilePrinter} is enabled or disabled accordingly, and when
	 * enabled it is added to the list of known {@link PbLogPrinter}'s.
	 * 
	 * @param enabled True to enable debug to file, false to disable debug to file.
	 */
	public void setDebugToFileEnabled(boolean enabled) {
		applyDebugToFileEnabled(enabled, true);
	}

	// Enables or disables the file printer; saves the preference only when "save" is true.
	private void applyDebugToFileEnabled(boolean enabled,
			boolean save) {
		if (save) {
			setBoolean("pref_file_user", "pref_user_debug_to_file_enabled", enabled);
		}
		PbLogPrinter printer = PbLogFilePrinter.getInstance(mApplicationContext);
		printer.setEnabled(enabled);
		// The printer is added only when enabling. Disabling just switches it off and leaves it
		// registered with PbLog.
		if (enabled)
			PbLog.addPrinter(printer);
	}

	/**
	 * Starts text-to-speech at most once, and a false argument never shuts it down. The speak
	 * getters call this too, so just reading an enabled speak preference starts initialization.
	 */
	protected void initializeTextToSpeech(boolean enabled) {
		if (!enabled) {
			return;
		}
		if (PbTextToSpeech.isInitializingOrInitialized()) {
			return;
		}
		PbTextToSpeech.initialize(mApplicationContext);
	}

	/**
	 * There is a preference which allows enabling/disabling of debug 
	 * text-to-speech.
	 * 
	 * @return the debugSpeakEnabled
	 */
	public boolean getDebugSpeakEnabled() {
		boolean enabled = getBoolean("pref_file_user", "pref_user_debug_speak_enabled", false);
		initializeTextToSpeech(enabled);
		return enabled;
	}

	/**
	 * There is a preference which allows enabling/disabling of debug 
	 * text-to-speech.
	 * 
	 * @param enabled the debugSpeakEnabled to set
	 */
	public void setDebugSpeakEnabled(boolean enabled) {
		setBoolean("pref_file_user", "pref_user_debug_speak_enabled", enabled);
		initializeTextToSpeech(enabled);
	}

	/**
	 * There is a preference which allows enabling/disabling of debug 
	 * 'reachability' text-to-speech messages (whether or not text-to-speech
	 * messages are spoken when a peripheral becomes (un)reachable).
	 * 
	 * @return True if text is spoken on reachability events, false otherwise.
	 */
	public boolean getDebugSpeakReachabilityEnabled() {
		boolean enabled = getBoolean("pref_file_user", "pref_user_debug_speak_reachability_enabled", false);
		initializeTextToSpeech(enabled);
		return enabled;
	}

	/**
	 * There is a preference which allows enabling/disabling of debug
	 * 'reachability' text-to-speech messages (whether or not text-to-speech
	 * messages are spoken when a peripheral becomes (un)reachable).
	 * 
	 * @param enabled True to enable reachability text-to-speech, false to disable text-to-speech.
	 */
	public void setDebugSpeakReachabilityEnabled(boolean enabled) {
		setBoolean("pref_file_user", "pref_user_debug_speak_reachability_enabled", enabled);
		initializeTextToSpeech(enabled);
	}
	
	// ------------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * There is a preference which allows setting of a non-default debug log 
	 * size limit.
	 * 
	 * @return the default value if not stored in preferences, otherwise the stored value.
	 */
	public int getDebugLogLimitKb(int defaultValue) {
		// Log limits are kept in the app preference file, not the user file used by the debug and
		// speak settings.
		return getInt("pref_file_app", "pref_app_debug_log_limit_kb", defaultValue);
	}

	/**
	 * There is a preference which allows setting of a non-default debug log 
	 * size limit.
	 * 
	 * @param limitKb the debug log size limit in kb.
	 */
	public void setDebugLogLimitKb(int limitKb) {
		setInt("pref_file_app", "pref_app_debug_log_limit_kb", limitKb);
	}
	
	// ------------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * There is a preference which allows setting of a non-default debug log 
	 * size limit for EMAIL.
	 * 
	 * @return the default value if not stored in preferences, otherwise the stored value.
	 */
	public int getDebugLogEmailLimitKb(int defaultValue) {
		return getInt("pref_file_app", "pref_app_debug_log_email_limit_kb", defaultValue);
	}

	/**
	 * There is a preference which allows setting of a non-default debug log 
	 * size limit for EMAIL.
	 * 
	 * @param limitKb the debug log size limit in kb.
	 */
	public void setDebugLogEmailLimitKb(int limitKb) {
		setInt("pref_file_app", "pref_app_debug_log_email_limit_kb", limitKb);
	}

    // ------------------------------------------------------------------------------------------------------------------------------
	
	public AnalyticsMode getAnalyticsMode() {
		String mode = getString("pref_file_user", "pref_user_analytics_mode", "");
		// A missing or empty value reads as Normal. Any other stored text must match a constant
		// name exactly, because Enum.valueOf throws IllegalArgumentException otherwise.
		return AnalyticsMode.valueOf(PbStringUtils.isNullOrEmpty(mode) ? AnalyticsMode.Normal.name() : mode);
	}
	
	public void setAnalyticsMode(AnalyticsMode mode) {
		// Stored by constant name, so renaming a constant makes earlier saved values unreadable by
		// getAnalyticsMode. A null mode throws NullPointerException.
		setString("pref_file_user", "pref_user_analytics_mode", mode.name());
	}
	
	public boolean getIsFirstRun() {
	    // First run means no analytics mode has been saved. Only setAnalyticsMode ends it, because
	    // getAnalyticsMode never writes the key.
	    return !getPrivatePreferences("pref_file_user").contains("pref_user_analytics_mode");
	}

    // ------------------------------------------------------------------------------------------------------------------------------
	
	/**
     * There is a preference which allows user to specify whether to standard (US) or metric 
     * distance, speed, weight, etc., units.
     * 
     * @return True if metric is preferred, false if standard (US) are preferred.
     */
    public boolean getUseMetricUnits() {
        // The default is computed again on every read until a value is saved, and reading never
        // stores it.
        return getBoolean("pref_file_user", "pref_user_use_metric_units", PbMetricUtils.isMetric(null));
    }

    /**
     * There is a preference which allows user to specify whether to standard (US) or metric 
     * distance, speed, weight, etc., units.
     * 
     * @param useMetric True if metric is preferred, false if standard (US) are preferred.
     */
    public void setUseMetricUnits(boolean useMetric) {
        setBoolean("pref_file_user", "pref_user_use_metric_units", useMetric);
    }

}
