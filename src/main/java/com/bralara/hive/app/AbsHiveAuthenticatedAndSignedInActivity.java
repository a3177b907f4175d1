package com.bralara.hive.app;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;

import com.bralara.common.app.GenericPromptPositiveNegativeDialogFragment;
import com.bralara.common.logging.PbLog;
import com.bralara.hive.PbHiveDeviceManager;
import com.bralara.hive.PbHiveUserManager;
import com.bralara.hive.data.RealmUserModel;

/**
 * The signed-in sibling of {@link AbsHiveNotAuthenticatedAndSignedInActivity}: it also sets up the device and user managers
 * and the authenticated and signed-in user. With no such user it finishes to the {@link LauncherActivity}, so subclasses
 * return from onCreate when {@link #isFinishing()} right after super.onCreate.
 */
public abstract class AbsHiveAuthenticatedAndSignedInActivity extends AbsHiveNotAuthenticatedAndSignedInActivity
        implements GenericPromptPositiveNegativeDialogFragment.GenericPromptPositiveNegativeDialogFragmentCallbacks {
    private static final String TAG = PbLog.TAG(AbsHiveAuthenticatedAndSignedInActivity.class);

    protected PbHiveDeviceManager mDeviceManager;
    protected PbHiveUserManager mUserManager;
    protected RealmUserModel mAuthenticatedAndSignedInUser;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDeviceManager = mHiveManager.getDeviceManager();
        mUserManager = mHiveManager.getUserManager();
        mAuthenticatedAndSignedInUser = getLastAuthenticatedAndSignedInUser();
        if (mAuthenticatedAndSignedInUser == null) {
            PbLog.w(TAG, getSubTag() + " onCreate: no authenticated and signed in user; starting LauncherActivity");
            LauncherActivity.startLauncherActivityAndFinish(this);
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(getDisplayShowTitleEnabled());
        }
    }

    /**
     * Whether the action bar shows the title; subclasses that want it return true.
     */
    protected boolean getDisplayShowTitleEnabled() {
        return false;
    }

    /**
     * @return The signed-in user's last selected device MAC address; or {@code null} if the user has no device.
     */
    protected String getLastSelectedDeviceMacAddress() {
        return mAuthenticatedAndSignedInUser.getLastSelectedDeviceMacAddress(mHiveManagerRealmActivityMainThreadInstance);
    }

    /**
     * Subclasses call this first and handle the dialog only when it returns false; this one handles none.
     */
    @Override
    public boolean onGenericPromptPositiveNegativeDialogFragmentResult(@NonNull GenericPromptPositiveNegativeDialogFragment fragment) {
        return false;
    }
}
