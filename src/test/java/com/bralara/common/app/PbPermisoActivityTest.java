package com.bralara.common.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.bralara.hive.HiveTestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PbPermisoActivityTest {

    /** An activity of a host app that asks for the location. */
    public static class LocationActivity extends PbPermisoActivity {
    }

    /** A fragment of a host app that needs the location. */
    public static class LocationFragment extends PbPermissionHandlingFragment {
        final List<String> mGranted = new ArrayList<>();

        @Override
        protected int getPermissionsRequestCode() {
            return 7;
        }

        @Override
        public String getPermissionRequiredToText(int requestCode, String permissionDenied) {
            return "show where you are";
        }

        @Override
        public boolean onRequestPermissionGranted(int requestCode, String permissionGranted) {
            return mGranted.add(requestCode + " " + permissionGranted);
        }
    }

    /** A fragment that gives no text for the location, as the default does, and keeps the denials. */
    public static class PlainLocationFragment extends PbPermissionHandlingFragment {
        final List<String> mDenied = new ArrayList<>();

        @Override
        protected int getPermissionsRequestCode() {
            return 8;
        }

        @Override
        public boolean onRequestPermissionDenied(int requestCode, String permissionDenied) {
            return mDenied.add(requestCode + " " + permissionDenied);
        }
    }

    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    /** The platform's label of the location group, and its advice to explain the request. */
    private static void denyLocationWithRationale(Activity activity) {
        HiveTestServer.addPermission(LOCATION, Manifest.permission_group.LOCATION, "Location");
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
    }

    /** Checks the rationale dialog's message and taps its button; returns the system request that follows. */
    private static ShadowActivity.PermissionsRequest acceptRationale(Activity activity, Fragment rationale) {
        AlertDialog dialog = (AlertDialog) ((GenericPromptSingleButtonDialogFragment) rationale).getDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Location permission has been denied, but it is required to show where you are"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{LOCATION}, request.requestedPermissions);
        return request;
    }

    @Test
    public void asksForDeniedPermissionWithRationaleAndGetsResult() {
        ActivityController<LocationActivity> controller = Robolectric.buildActivity(LocationActivity.class).setup();
        LocationActivity activity = controller.get();
        denyLocationWithRationale(activity);

        final List<PbPermiso.ResultSet> results = new ArrayList<>();
        PbPermiso.getInstance().requestPermissions(new PbPermiso.IOnPermissionResult<Void>() {
            @Override
            public Void onPermissionResult(PbPermiso.ResultSet resultSet) {
                results.add(resultSet);
                return null;
            }

            @Override
            public String getPermissionRequiredToText(String permission) {
                return "show where you are";
            }
        }, LOCATION);
        // The callback runs at once with the permission still denied.
        assertFalse(results.get(0).isPermissionGranted(LOCATION));

        // The rationale dialog comes first; its button leads to the system request.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment rationale = activity.getSupportFragmentManager().findFragmentByTag(PbPermiso.FRAGMENT_DIALOG_PERMISSIONS_RATIONALE);
        ShadowActivity.PermissionsRequest request = acceptRationale(activity, rationale);

        // The system's prompt pauses the activity; the user grants it; the result reaches the callback on resume.
        controller.pause();
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, results.size());
        controller.resume();
        assertTrue(results.get(1).isPermissionGranted(LOCATION));
        assertEquals(request.requestCode, results.get(1).getRequestCode());
    }

    @Test
    public void aPermissionHandlingFragmentAsksForDeniedPermissionWithRationaleAndGetsResult() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        denyLocationWithRationale(activity);
        LocationFragment fragment = new LocationFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "location").commitNow();

        // The check finds the location denied: the fragment shows its rationale, then asks the system.
        fragment.checkPermissions(new String[]{LOCATION});
        shadowOf(Looper.getMainLooper()).idle();
        Fragment rationale = fragment.getChildFragmentManager().getFragments().get(0);
        ShadowActivity.PermissionsRequest request = acceptRationale(activity, rationale);

        // The user grants it; the activity hands the result to the fragment under its own request code.
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Collections.singletonList("7 " + LOCATION), fragment.mGranted);
    }

    @Test
    public void aFragmentWithNoTextIsStillToldOfTheDenial() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PlainLocationFragment fragment = new PlainLocationFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "location").commitNow();

        // With no text there is no rationale: the check asks the system at once, and the user denies it.
        fragment.checkPermissions(new String[]{LOCATION});
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Collections.singletonList("8 " + LOCATION), fragment.mDenied);
    }
}
