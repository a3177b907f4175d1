/*
 * Lists the devices of the last authenticated and signed-in user in a RecyclerView fed by a live
 * Realm query, opens DeviceDetailActivity on a tap and asks for unclaim confirmation on a long
 * press. Dialog results all come back through onGenericPromptPositiveNegativeDialogFragmentResult
 * and are routed by fragment tag, and each tag also fixes which arguments that dialog carries. The
 * user and device managers are attached in onResume and detached in onPause, so their conflict
 * callbacks reach this activity only while it is in the foreground. Conflict resolution is a chain
 * of dialogs, one per conflicting field, that collects the user's choices into a ResolveInfo.
 */
package com.bralara.hive.app;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.bralara.common.app.GenericPromptPositiveNegativeDialogFragment;
import com.bralara.common.logging.PbLog;
import com.bralara.common.util.PbStringUtils;
import com.bralara.hive.PbHiveDeviceManager;
import com.bralara.hive.PbHiveUserManager;
import com.bralara.hive.data.RealmDeviceModel;
import com.bralara.hive.data.RealmUserModel;
import com.bralara.hive.resolver.ConflictInfo;
import com.bralara.hive.resolver.ResolveInfo;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.Serializable;

public class DevicesListActivity extends AbsHiveAuthenticatedAndSignedInActivity
		implements GenericPromptPositiveNegativeDialogFragment.GenericPromptPositiveNegativeDialogFragmentCallbacks,
				PbHiveUserManager.RemoteUserConflictsCallback,
				PbHiveDeviceManager.RemoteDeviceConflictsCallback {
	private static final String TAG = PbLog.TAG(DevicesListActivity.class);
	
	/**
	 * Tag of the conflict prompt; showResolveConflictsDialog shows under it and the result switch
	 * routes on it, for any kind of model.
	 */
	private static final String FRAGMENT_DIALOG_USER_MODEL_CONFLICTS = "FRAGMENT_DIALOG_USER_MODEL_CONFLICTS";
	
	/**
	 * Tag of the unclaim confirmation, whose arguments carry the "deviceMacAddress" string set in
	 * onDeviceLongClicked.
	 */
	private static final String FRAGMENT_DIALOG_DEVICE_UNCLAIM = "FRAGMENT_DIALOG_DEVICE_UNCLAIM";
	
	private RecyclerView mRecyclerView;

	@Override
	protected String getSubTag() {
		return TAG;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing())
			return;

		setContentView(R.layout.activity_devices_list);
		
		final RealmUserModel lastAuthenticatedAndSignedInUser = mHiveManager.getLastAuthenticatedAndSignedInUser(mHiveManagerRealmActivityMainThreadInstance);
		// The query is asynchronous, so the list can start empty; the adapter is built with
		// auto-update on and redraws rows when the results load or change.
		final RealmResults<RealmDeviceModel> devices = RealmDeviceModel.getDeviceModelsByMacAddressAsync(mHiveManagerRealmActivityMainThreadInstance, lastAuthenticatedAndSignedInUser);
		final DevicesListRealmModelRecyclerViewAdapter devicesListRealmModelRecyclerViewAdapter = new DevicesListRealmModelRecyclerViewAdapter(
				this,
				devices,
				new DevicesListRealmModelRecyclerViewAdapter.DevicesListRealmModelRecyclerViewAdapterCallbacks() {
                    @Override
                    public void onDeviceClicked(final RealmDeviceModel deviceModel) {
                        DevicesListActivity.this.onDeviceClicked(deviceModel);
                    }

                    @Override
                    public void onDeviceLongClicked(final RealmDeviceModel deviceModel) {
                        DevicesListActivity.this.onDeviceLongClicked(deviceModel);
                    }
                });
		    
		mRecyclerView = (RecyclerView)findViewById(R.id.recycler_view);
	    
	    final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
	    mRecyclerView.setLayoutManager(layoutManager);

	    mRecyclerView.setAdapter(devicesListRealmModelRecyclerViewAdapter);
	    mRecyclerView.setHasFixedSize(true);
	    mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.devices_list, menu);
		return true;
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();

		return super.onOptionsItemSelected(item);
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		if (isFinishing())
			return;

		// Attach for callbacks.
		mUserManager.attach(this);
		// Each attach here is paired with a detach in onPause, so one attachment is held per
		// resume.
		mDeviceManager.attach(this);
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		super.onPause();
		
		// Detach from callbacks.
		mUserManager.detach(this);
		// Detaching on every pause keeps the managers from calling into an activity that is in the
		// background or being destroyed.
		mDeviceManager.detach(this);
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onGenericPromptPositiveNegativeDialogFragmentResult(@NonNull final GenericPromptPositiveNegativeDialogFragment fragment) {
		// The base class gets the first chance at every result; only results it does not claim
		// reach the tag switch.
		if (super.onGenericPromptPositiveNegativeDialogFragmentResult(fragment))
			return true;
		
		switch (fragment.getTag()) {
		case FRAGMENT_DIALOG_USER_MODEL_CONFLICTS:
			onResolveConflictsDialogFragmentResult(fragment);
			return true;
		
		case FRAGMENT_DIALOG_DEVICE_UNCLAIM:
			// Only Positive unclaims; any other result closes the dialog without change, yet the
			// result still counts as handled.
			switch (fragment.getResult()) {
			case Positive:
				// The address was placed in the dialog arguments by onDeviceLongClicked; a missing
				// one skips the unclaim call.
				final String deviceMacAddress = fragment.getArguments().getString("deviceMacAddress");
				if (deviceMacAddress != null)
					mDeviceManager.unclaim(deviceMacAddress, null);
				break;
				
			default:
				break;
			}
			
			return true;
		
		default:
			return false;
		}
	}
	
	/*** CALLBACKS ************************************************************************************/
	
	/** {@inheritDoc} */
	@Override
	public void onRemoteUserConflicts(final Realm realm, final RealmUserModel userModel, final ConflictInfo conflictInfo) {
	}
	
	@Override
	public void onRemoteDeviceConflicts(final RealmDeviceModel deviceModel, final ConflictInfo conflictInfo) {
	}
	
	/*** INTERNALS ************************************************************************************/
	
	private void showResolveConflictsDialog(@NonNull final ConflictInfo conflictInfo, @NonNull final ResolveInfo resolveInfo) {
		final ConflictInfo.ConflictValues conflictValues = conflictInfo.getFirst();
		// With no conflict left to show, no dialog appears and nothing more is resolved from this
		// call.
		if (conflictValues == null)
			return;
		
		final String friendlyName = resolveInfo.getModelFriendlyName();
		final String fieldName = conflictValues.getFieldFriendlyName();
		final Serializable valueLocal = conflictValues.getValueLeftView();
		final Serializable valueRemote = conflictValues.getValueRightView();
		
		// The Positive button is labelled Local Value and the Negative one Remote Value;
		// onResolveConflictsDialogFragmentResult maps them back the same way.
		final GenericPromptPositiveNegativeDialogFragment dialog
			= GenericPromptPositiveNegativeDialogFragment.newInstance(friendlyName + " Value Conflict",
				friendlyName + " object has conflicting local and remote values:\n\n" +
						" Value Name: " + PbStringUtils.quote(fieldName) + "\n\n" +
						" Local Value: " + valueLocal + "\n" +
						" Remote Value: " + valueRemote + "\n\n" + "Keep which value?",
				"Local Value", "Remote Value");
		// Not cancelable, so the user has to choose a button before the chain of prompts can go
		// on.
		dialog.setCancelable(false);
		final Bundle dialogArgs = dialog.getArguments();
		// Both objects ride in the dialog's arguments, so the chain's progress lives in the
		// fragment and is read back when its result arrives.
		dialogArgs.putParcelable("conflictInfo", conflictInfo);
		dialogArgs.putParcelable("resolveInfo", resolveInfo);
		dialog.show(getSupportFragmentManager(), FRAGMENT_DIALOG_USER_MODEL_CONFLICTS);
	}
	
	private void onResolveConflictsDialogFragmentResult(final GenericPromptPositiveNegativeDialogFragment fragment) {
		final Bundle dialogArgs = fragment.getArguments();
		final ConflictInfo conflictInfo = dialogArgs.getParcelable("conflictInfo");
		final ResolveInfo resolveInfo = dialogArgs.getParcelable("resolveInfo");

		
		// Pop the conflict value we were prompting user about.
		final ConflictInfo.ConflictValues<?> conflictValues = conflictInfo.removeFirst();
		
		// Depending on result, resolve the value accordingly.
		Object resolvedValue = null;
		switch (fragment.getResult()) {
		case Positive:
			resolvedValue = conflictValues.getValueLeft(); // Use Local Value.
			break;
			
		case Negative:
			resolvedValue = conflictValues.getValueRight(); // Use Remote Value.
			break;
	
		default:
			// Keep resolvedValue == null (aborts changes).
			break;
		}
		
		// If we got a resolved value then record resolution.
		if (resolvedValue != null) {
			// Add resolved value to ResolveInfo object (field name and value).
			final String fieldName = conflictValues.getFieldName();
			// Only fields with a chosen value are recorded, so a field whose result was neither
			// Positive nor Negative is left out of the ResolveInfo.
			resolveInfo.add(new ResolveInfo.ResolveValue<>(fieldName, resolvedValue));
		}
		
		// If there are no more conflicts to resolve then update model with resolved values.  Otherwise show next dialog!
		if (conflictInfo.isEmpty()) {
			// Runs once, after the last conflict is popped, with every choice gathered across the
			// chain of dialogs.
			mHiveManager.resolveConflicts(resolveInfo);
		} else {	
			// The shortened ConflictInfo and the growing ResolveInfo are handed to the next
			// dialog's arguments.
			showResolveConflictsDialog(conflictInfo, resolveInfo);
		}
	}

	private void onDeviceClicked(final RealmDeviceModel realmModel) {
		// DeviceDetailActivity throws on a null or empty address, so a device row must always have
		// one.
		startActivity(DeviceDetailActivity.createIntent(this, realmModel.getMacAddress()));
	}
	
	private void onDeviceLongClicked(final RealmDeviceModel realmModel) {
		final GenericPromptPositiveNegativeDialogFragment dialog
		= GenericPromptPositiveNegativeDialogFragment.newInstance(getString(R.string.confirm_unclaim),
			getString(R.string.would_you_like_to_unclaim_X, realmModel.getName()), getString(android.R.string.yes),
			getString(android.R.string.no));
		// Stored in the dialog's own arguments so the result handler can unclaim the right device
		// after the dialog closes.
		dialog.getArguments().putString("deviceMacAddress", realmModel.getMacAddress());
		dialog.show(getSupportFragmentManager(), FRAGMENT_DIALOG_DEVICE_UNCLAIM);
	}

}
