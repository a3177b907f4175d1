/*
 * Drives the required-permission check through the hive manager on a sign-in screen, with the
 * location permission denied and the platform advising a rationale. The rationale dialog is shown
 * twice: cancelling it reports a denial to the callback, and pressing OK asks Android for the
 * permissions under the given request code. The grant then reaches a recreated screen through
 * onRequestPermissionsResult, and the callback hears of it only when that screen resumes.
 */
package com.bralara.common.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.bralara.common.app.GenericPromptSingleButtonDialogFragment;
import com.bralara.hive.HiveApplication;
import com.bralara.hive.HiveTestServer;
import com.bralara.hive.PbHiveManager;
import com.bralara.hive.app.SignInActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/** The app's required-permissions check, as PbHiveManager drives it on a screen that forwards to it. */
@RunWith(RobolectricTestRunner.class)
public class PbDangerousPermissionsManagerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The server property must be set before the application is created, because the app reads
        // it on creation; each test here builds the app afterwards.
        HiveTestServer.start();
    }

    private static GenericPromptSingleButtonDialogFragment rationale(SignInActivity activity) {
        // The dialog is looked up by the tag passed to attemptPermissionsCheck; the result is null
        // while no rationale is showing.
        return (GenericPromptSingleButtonDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PERMISSIONS");
    }

    @Test
    public void deniedPermissionShowsTheRationale_dismissingItDenies_andAGrantAfterOkArrivesOnTheNextResume_evenWhenTheScreenTurned() {
        final Application application = RuntimeEnvironment.getApplication();
        final PbHiveManager hiveManager = ((HiveApplication) application).getHiveManager();
        // The platform's label of the location group, and its advice to explain the request.
        HiveTestServer.addPermission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission_group.LOCATION, "Location");
        // With the rationale flag set, the check shows its own explanation dialog before any
        // system prompt.
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        final ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class).setup();
        final SignInActivity activity = controller.get();
        // Holds the last callback outcome; the test clears it with getAndSet(null) so that a later
        // null proves no callback has come yet.
        final AtomicReference<String> result = new AtomicReference<>();
        final PbDangerousPermissionsManager.PbDangerousPermissionsRequestResultCallback callback = new PbDangerousPermissionsManager.PbDangerousPermissionsRequestResultCallback() {
            @Override
            public void onAllRequiredPermissionsGranted(PbDangerousPermissionsManager.PbDangerousPermissionsInfo[] infos) {
                result.set("granted " + infos.length);
            }

            @Override
            public void onAnyRequiredPermissionDenied(boolean permanentlyDenied, PbDangerousPermissionsManager.PbDangerousPermissionsInfo[] deniedInfos) {
                result.set("denied");
            }
        };

        // Dismissing the rationale denies the request, and the next check asks again.
        assertFalse(hiveManager.attemptPermissionsCheck(activity, "PERMISSIONS", 7, callback));
        // The dialog fragment is committed on the main looper, so it is not findable until the
        // looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling, as back or a tap outside would, is a different path from pressing the
        // button, and it reports "denied".
        rationale(activity).getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("denied", result.getAndSet(null));

        // The permission is still missing, so the check returns false and shows the rationale
        // again.
        assertFalse(hiveManager.attemptPermissionsCheck(activity, "PERMISSIONS", 7, callback));
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog dialog = (AlertDialog) rationale(activity).getDialog();
        // The message names the group by the label given to addPermission and lists, as bullets,
        // what the permission is needed for.
        assertEquals("The Location permission has been denied, but it is required to:\n\n \u2022 Record where your tags are found\n \u2022 Scan for your devices",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // OK asks Android for the permissions; its prompt pauses the screen, which turns; the user grants them.
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code passed to the check is the one Android is asked with, so the result can
        // be matched back.
        assertEquals(7, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // The system prompt would pause the screen, and turning it recreates the activity, so the
        // result lands on a new instance.
        controller.pause();
        final SignInActivity turned = controller.recreate().get();
        // Granting in the shadow application makes later checks see the permissions as held.
        shadowOf(application).grantPermissions(request.requestedPermissions);
        final int[] grants = new int[request.requestedPermissions.length];
        Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);
        turned.onRequestPermissionsResult(7, request.requestedPermissions, grants);
        // The result alone raises no callback: the outcome waits for the resume.
        assertNull(result.get());
        controller.resume();
        // The callback reports three permission infos, so the request covered more than the
        // location permission alone.
        assertEquals("granted 3", result.get());
        // Everything is granted now, so the check returns true at once and needs no callback.
        assertTrue(hiveManager.attemptPermissionsCheck(turned, "PERMISSIONS", 7, null));
    }
}
