package com.bralara.common.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * Checks permissions for a {@link PbPermissionsHandler} and hands the denied ones to its callbacks.
 */
public class PbPermissionsChecker {

    /**
     * The contract of a view or fragment that needs permissions.
     */
    public interface PbPermissionsHandler {
        String[] getRequiredPermissions();

        void onAllPermissionsGranted();

        String getPermissionRequiredToText(int requestCode, String permission);

        void onRequestPermissionsDenied(int requestCode, String[] permissionsDenied);

        void onRequestPermissionsGranted(int requestCode, String[] permissionsGranted);
    }

    public interface PbPermissionsRequestCodeCallbacks {
        int getPermissionsRequestCode();
    }

    public static class PbPermissionsCheckerCallbacks {
        private final Context mContext;
        private final PbPermissionsRequestCodeCallbacks mRequestCodeCallbacks;

        public PbPermissionsCheckerCallbacks(Context context, PbPermissionsRequestCodeCallbacks requestCodeCallbacks) {
            mContext = context;
            mRequestCodeCallbacks = requestCodeCallbacks;
        }

        /**
         * Called with the permissions a check found denied.
         *
         * @return <code>true</code> if the callee takes care of the rationale and the request.
         */
        public boolean onPermissionsDenied(int requestCode, String[] permissionsDenied) {
            return false;
        }
    }

    private final PbPermissionsCheckerCallbacks mCallbacks;

    public PbPermissionsChecker(PbPermissionsCheckerCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public int getPermissionsRequestCode() {
        return mCallbacks.mRequestCodeCallbacks.getPermissionsRequestCode();
    }

    /**
     * @return The permissions not granted, empty if all are granted (or none are given); denied ones are passed to
     * {@link PbPermissionsCheckerCallbacks#onPermissionsDenied(int, String[])}.
     */
    public ArrayList<String> checkPermissions(String[] permissions) {
        ArrayList<String> permissionsDenied = new ArrayList<>();
        if (permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(mCallbacks.mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionsDenied.add(permission);
                }
            }
        }
        if (permissionsDenied.size() > 0) {
            mCallbacks.onPermissionsDenied(getPermissionsRequestCode(), permissionsDenied.toArray(new String[permissionsDenied.size()]));
        }
        return permissionsDenied;
    }

    /**
     * Asks the system for the permissions; the result comes to the fragment's onRequestPermissionsResult.
     */
    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        fragment.requestPermissions(permissions, requestCode);
    }
}
