/*
 * Drives the real assignment screen under Robolectric through a small host app and activity, then
 * reads the stored assignment back the way the app does on start. HostApplication hands the screen
 * one lazily built ActionFactory. The test opens the screen offering two actions for one tag's
 * short click, types into each row and flips its switch, and checks the toasts, the activity
 * result and what a new factory reads. The screen is built inside the test and torn down in
 * closeTheScreen, so mController is set before @After runs.
 */
package com.bralara.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bralara.common.os.PbPlatformManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The assignment screen as a host app shows it (ActionAssignmentActivity): turning an action on first checks its
 * settings, and the action turned on is saved for the tag and trigger.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ActionAssignmentTest.HostApplication.class)
public class ActionAssignmentTest {
    /** A host app of the actions module. */
    public static class HostApplication extends Application implements IPbActionsApplication {
        /**
         * Built on first request and then reused, so every caller in one application instance
         * works with the same factory.
         */
        private ActionFactory mActionFactory;

        @Override
        public ActionFactory getActionFactory() {
            if (mActionFactory == null) {
                // The factory is backed by a platform manager over this application, so what it
                // stores outlives the factory object; the test reads it back later through a
                // second factory.
                mActionFactory = new ActionFactory(new PbPlatformManager(this));
            }
            return mActionFactory;
        }
    }

    /** The host app's assignment screen; its toolbar is the action bar. */
    public static class HostActivity extends ActionAssignmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme has to be in place before the superclass inflates its layout; a
            // NoActionBar theme leaves the window without its own action bar, so a toolbar can
            // take that role.
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }

        @Override
        public boolean isHeadsetConnected() {
            // Answers false whatever the test machine's audio routing is.
            return false;
        }
    }

    /**
     * Any fixed id serves; DEVICE_ID + 1 below stands for a second tag with nothing assigned.
     */
    private static final long DEVICE_ID = 0xAC7100000101L;

    private final Application mApplication = RuntimeEnvironment.getApplication();
    private ActivityController<HostActivity> mController;

    @After
    public void closeTheScreen() {
        // Walks the activity back down its lifecycle so it does not carry over into the next test.
        mController.pause().stop().destroy();
    }

    /** The screen's row of the action with this title. */
    private View row(String title) {
        // Only children the RecyclerView has laid out are searched, so the row must be on screen
        // after setup().
        final RecyclerView list = (RecyclerView) mController.get().findViewById(R.id.actionsRecyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                return row;
            }
        }
        // Failing with the missing title makes a renamed or absent action show up plainly in the
        // test report.
        throw new AssertionError("no row " + title);
    }

    /** Types into the row's field and turns the row's switch on; returns whether it stayed on. */
    private boolean enable(String title, int field, String text) {
        // The text is typed before the switch is flipped, so the screen's check on enabling sees
        // the new value.
        final View row = row(title);
        ((EditText) row.findViewById(field)).setText(text);
        final SwitchCompat enabled = (SwitchCompat) row.findViewById(R.id.switchActionEnabled);
        // The screen can refuse the change and turn the switch back off; reading isChecked
        // afterwards reports that refusal.
        enabled.setChecked(true);
        return enabled.isChecked();
    }

    @Test
    public void anEmptyNumberOrUrlIsRefusedAndTheActionTurnedOnIsSavedForTheTagAndTrigger() {
        // With the call permission granted, an empty number is the only reason left for the call
        // action to refuse.
        shadowOf(mApplication).grantPermissions(Manifest.permission.CALL_PHONE);
        final Intent intent = new Intent(mApplication, HostActivity.class).putExtras(ActionAssignmentFragment.defaultArguments(
                new ArrayList<>(Arrays.asList("MakeCallAction", "UrlAction")), Action.getDefaultExtras(DEVICE_ID, 5, TriggerTypes.ShortClick, null)));
        // setup() takes the activity through create, start, resume and visible, so the rows exist
        // when enable() looks for them.
        mController = Robolectric.buildActivity(HostActivity.class, intent).setup();

        // Each refusal shows a toast and leaves the switch off.
        assertFalse(enable("URL", R.id.editTextUrl, ""));
        assertEquals("Please enter a valid URL", ShadowToast.getTextOfLatestToast());
        assertFalse(enable("Make call", R.id.numberEditText, ""));
        assertEquals("Please enter a phone number", ShadowToast.getTextOfLatestToast());
        // After both refusals the screen must still be open.
        assertFalse(mController.get().isFinishing());

        // A non-empty number is accepted: the switch stays on and the screen sets an OK result
        // naming the action turned on.
        assertTrue(enable("Make call", R.id.numberEditText, "5550100"));
        assertEquals(Activity.RESULT_OK, shadowOf(mController.get()).getResultCode());
        assertEquals("MakeCallAction", shadowOf(mController.get()).getResultIntent().getStringExtra(ActionAssignmentActivity.EXTRA_ACTION_ID));

        // Read back as the app reads it on its next start.
        final ActionFactory factory = new ActionFactory(new PbPlatformManager(mApplication));
        final Action call = factory.getDeviceTriggerAction(DEVICE_ID, TriggerTypes.ShortClick);
        assertEquals("MakeCallAction", call.getId());
        assertTrue(call.isEnabled());
        assertEquals("5550100", factory.getActionConfiguration(DEVICE_ID, TriggerTypes.ShortClick, "MakeCallAction").getString("CallPhoneNumber"));
        // Other triggers and tags keep their defaults: the alarm for a press, nothing for left behind.
        assertEquals("SoundAlarmAction", factory.getDeviceTriggerAction(DEVICE_ID, TriggerTypes.DoubleClick).getId());
        // A different tag id still gets the default alarm.
        assertEquals("SoundAlarmAction", factory.getDeviceTriggerAction(DEVICE_ID + 1, TriggerTypes.ShortClick).getId());
        assertEquals(null, factory.getDeviceTriggerAction(DEVICE_ID, TriggerTypes.LeftBehind));
    }
}
