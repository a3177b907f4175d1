package com.bralara.hive;

import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;

import com.facebook.stetho.inspector.elements.android.ActivityTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The Stetho inspector as a debug build's Application would start it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PbStethoTest {

    @Test
    public void initializeStartsTheInspectorOnTheApp() {
        PbStetho.initialize(RuntimeEnvironment.getApplication());
        // The inspector now follows the app's screens.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(activity, ActivityTracker.get().tryGetTopActivity());
    }
}
