/*
 * Checks that values set on one PbCommonPreferences instance are read back by a second instance
 * built on the same context, so they must come from storage rather than from the first object's
 * fields. It also checks that getIsFirstRun is true for the first instance and false for the
 * second.
 */
package com.bralara.common.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bralara.common.logging.PbLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

// A plain Application: the app's own would start the whole app for a library test.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PbCommonPreferencesTest {

    @Test
    public void preferencesRoundTrip() {
        final Context context = RuntimeEnvironment.getApplication();
        final PbCommonPreferences preferences = new PbCommonPreferences(context);
        assertTrue(preferences.getIsFirstRun());

        assertTrue(preferences.setDebugEnabled(true));
        // The first call reports a change; the repeat with the same value reports none.
        assertFalse(preferences.setDebugEnabled(true));
        preferences.setAnalyticsMode(PbCommonPreferences.AnalyticsMode.Anonymous);
        preferences.setUseMetricUnits(false);
        preferences.setDebugLogLimitKb(64);

        final PbCommonPreferences reread = new PbCommonPreferences(context);
        assertTrue(reread.getDebugEnabled());
        // Enabling debug in the preferences also turns on PbLog, which is checked through its
        // static isEnabled.
        assertTrue(PbLog.isEnabled());
        assertEquals(PbCommonPreferences.AnalyticsMode.Anonymous, reread.getAnalyticsMode());
        assertFalse(reread.getIsFirstRun());
        assertFalse(reread.getUseMetricUnits());
        // With 64 stored, the call that passes 0 returns 64.
        assertEquals(64, reread.getDebugLogLimitKb(0));
    }
}
