/*
 * Checks that the scan options dialog built by newInstance hands the same five values back to its
 * host activity when OK is pressed. The host activity implements the callback interface and only
 * records the values. The test shows the dialog in that activity's fragment manager and drains the
 * main looper so the dialog exists. It then clicks the positive button, drains again so the
 * click's work has run, and compares the recorded array with the values given to newInstance.
 */
package com.bralara.bluetooth;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScanningOptionsDialogFragmentTest {

    public static class HostActivity extends AppCompatActivity implements ScanningOptionsDialogFragmentCallbacks {
        /**
         * Stays null until onScanOptions runs, so if the callback never fires, the final
         * assertArrayEquals fails on a null array.
         */
        int[] options;

        @Override
        public void onScanOptions(int scanDurationMillis, int scanPauseMillis, int sdkVersion, int scanMode, int rssiMin) {
            options = new int[] { scanDurationMillis, scanPauseMillis, sdkVersion, scanMode, rssiMin };
        }
    }

    @Test
    public void okReportsTheOptionsShownToTheHost() {
        final HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        final ScanningOptionsDialogFragment fragment = ScanningOptionsDialogFragment.newInstance(3100, 2000, 21, 1, -90);
        fragment.show(host.getSupportFragmentManager(), "scan options");
        shadowOf(Looper.getMainLooper()).idle();

        ((AlertDialog) fragment.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new int[] { 3100, 2000, 21, 1, -90 }, host.options);
    }
}
