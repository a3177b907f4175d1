package com.bralara.hive.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.bralara.common.logging.PbLog;
import com.bralara.hive.data.RealmDeviceModel;

import io.realm.RealmResults;

/**
 * Where the launcher sends a signed-in user: the user's tags, with a trailing "add new" cell that starts the claim flow;
 * a tag opens its {@link DeviceSettingsDialogFragment}; the menu reaches the device list, user settings and voice
 * assistant screens. A notification's "stop" intent, forwarded by {@link LauncherActivity}, is handed to the hive manager.
 */
public class HomeActivity extends AbsHiveAuthenticatedAndSignedInActivity implements DeviceSettingsDialogFragment.DeviceSettingsDialogFragmentCallbacks {
    private static final String TAG = PbLog.TAG(HomeActivity.class);

    private static final String FRAGMENT_DIALOG_DEVICE_SETTINGS = "FRAGMENT_DIALOG_DEVICE_SETTINGS";

    @Override
    protected String getSubTag() {
        return TAG;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_home);

        // The launching intent is handled on a cold load only. The manager acts on its notification stop action and
        // returns null for any other intent.
        if (savedInstanceState == null) {
            mHiveManager.onNotificationAction(getIntent());
        }

        RealmResults<RealmDeviceModel> devices = RealmDeviceModel.getDeviceModelsByMacAddressAsync(mHiveManagerRealmActivityMainThreadInstance, mAuthenticatedAndSignedInUser);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new HomeDevicesRealmModelRecyclerViewAdapter(this, devices, new HomeDevicesRealmModelRecyclerViewAdapter.HomeDevicesRealmModelRecyclerViewAdapterCallbacks() {
            @Override
            public void onDeviceClicked(RealmDeviceModel deviceModel) {
                HomeActivity.this.onDeviceClicked(deviceModel);
            }
        }));
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_devices_list:
                startActivity(new Intent(this, DevicesListActivity.class));
                return true;
            case R.id.action_user_settings:
                startActivity(new Intent(this, UserSettingsActivity.class));
                return true;
            case R.id.action_voice_assistant_setup:
                startActivity(new Intent(this, VoiceAssistantSetupActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A null device model is the "add new" cell.
     */
    private void onDeviceClicked(RealmDeviceModel deviceModel) {
        if (deviceModel == null) {
            startActivity(DeviceClaimActivity.getIntent(this));
        } else {
            DeviceSettingsDialogFragment.newInstance(deviceModel.getMacAddress(), deviceModel.getModelNumber())
                    .show(getSupportFragmentManager(), FRAGMENT_DIALOG_DEVICE_SETTINGS);
        }
    }

    /**
     * The sheet has already saved (or dropped) its edits, and the list follows the Realm; nothing is left to do here.
     */
    @Override
    public void onDeviceSettingsDialogFragmentResult(@NonNull DeviceSettingsDialogFragment fragment) {
        PbLog.i(TAG, "onDeviceSettingsDialogFragmentResult: result=" + fragment.getResult());
    }
}
