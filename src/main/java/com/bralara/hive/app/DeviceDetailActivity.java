/*
 * Shows one device's image, name and description, looked up by MAC address through the device
 * manager, and writes name and description edits back to the device model when each text field
 * loses focus. On first creation the address comes from the launch Intent. On recreation it comes
 * from the saved instance state, which onSaveInstanceState fills under the same
 * "mDeviceMacAddress" key that onCreate reads, so the two must stay in step.
 */
package com.bralara.hive.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bralara.common.logging.PbLog;
import com.bralara.common.util.PbStringUtils;
import com.bralara.hive.data.RealmDeviceModel;

/**
 * Activity to display and edit Device details.
 *
 */
public class DeviceDetailActivity extends AbsHiveAuthenticatedAndSignedInActivity {
	private static final String TAG = PbLog.TAG(DeviceDetailActivity.class);
	
	/** Constants **/
	
	public static final String EXTRA_DEVICE_MAC_ADDRESS = "EXTRA_DEVICE_MAC_ADDRESS";
	
	/** State **/
	
	private String mDeviceMacAddress;
	/**
	 * Looked up once in onCreate with the realm instance held by the base activity; both focus
	 * listeners call its setters with that same realm.
	 */
	private RealmDeviceModel mDeviceModel;
    
	
	/*** STATIC FACTORIES *****************************************************************************/
	
	public static Bundle createExtras(final String deviceMacAddress) {
        final Bundle extras = new Bundle();
        // A null address leaves the key out of the bundle, so an activity launched with these
        // extras throws in onCreate.
        if (deviceMacAddress != null)
        	extras.putString(EXTRA_DEVICE_MAC_ADDRESS, deviceMacAddress);
        return extras;
    }
	
	public static Intent createIntent(@NonNull final Context context, final String deviceMacAddress) {
		return createIntent(context, createExtras(deviceMacAddress));
	}
	
	public static Intent createIntent(@NonNull final Context context, final Bundle extras) {
		final Intent intent = new Intent(context, DeviceDetailActivity.class);
		// If we're not launching from an Activity context then make this a new task (i.e. not part of the existing app stack).
		if (!(context instanceof Activity))
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With null extras no address is set, which also ends in the missing-argument exception in
		// onCreate.
		if (extras != null)
			intent.putExtras(extras);
		return intent;
	}
	
	
	/*** LIFE-CYCLE ***********************************************************************************/
	
	protected String getSubTag() {
		return TAG;
	}

	@Override
	protected void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the base class has already finished this activity during its onCreate, no layout or
		// state is set up.
		if (isFinishing())
			return;
		
		setContentView(R.layout.activity_device_detail);
			
		// Only a fresh launch reads the Intent; a recreated activity takes the address written by
		// onSaveInstanceState instead.
		if (savedInstanceState == null) {
			mDeviceMacAddress = null;
			
			// Read argument from created Intent's Extras.
			final Intent intent = getIntent();
			if (intent != null)
				mDeviceMacAddress = intent.getStringExtra(EXTRA_DEVICE_MAC_ADDRESS);
			
			// A null or empty address throws instead of showing an empty screen, so callers must
			// always pass one.
			if (PbStringUtils.isNullOrEmpty(mDeviceMacAddress))
				throw new IllegalArgumentException("Missing argument EXTRA_DEVICE_MAC_ADDRESS String");
		} else {
			// Restore Instance State.
			mDeviceMacAddress = savedInstanceState.getString("mDeviceMacAddress");
		}
		
		mDeviceModel = mDeviceManager.getDeviceModel(mHiveManagerRealmActivityMainThreadInstance, mDeviceMacAddress, null);
		
		PbLog.v(TAG, "onResume: " + "mDeviceModel=" + mDeviceModel);
		// With no model for this address the layout stays on screen, but no view gets content or
		// listeners.
		if (mDeviceModel == null) {
			PbLog.e(TAG, "onResume: " + "UNEXPECTED mDeviceModel == null; returning");
			return;
		}

		// Wire up UI to edit Device properties.
		final ImageView deviceImageView = (ImageView)findViewById(R.id.imageDevice);
		deviceImageView.setImageBitmap(mDeviceModel.getImage());
		deviceImageView.setOnClickListener(new View.OnClickListener() {
			/** {@inheritDoc} */
			@Override
			public void onClick(final View view) {
				// TODO:  Implement.
			}
		});
		deviceImageView.setOnLongClickListener(new View.OnLongClickListener() {
			/** {@inheritDoc} */
			@Override
			public boolean onLongClick(final View view) {
				// TODO:  Implement.
				return true;
			}
		});

		final EditText deviceNameEditText = (EditText)findViewById(R.id.editDeviceName);
		// The field is filled from the model once here; later model changes are not pushed into
		// it.
		deviceNameEditText.setText(mDeviceModel.getName());
		deviceNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			/** {@inheritDoc} */
			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {
				if (!hasFocus) {
					final EditText editText = (EditText)v;
					// The text is saved only when focus leaves the field, and it is written as is,
					// including an empty string.
					mDeviceModel.setName(mHiveManagerRealmActivityMainThreadInstance, editText.getText().toString());
				}
			}
		});

		final EditText deviceNoteEditText = (EditText)findViewById(R.id.editDeviceDescription);
		deviceNoteEditText.setText(mDeviceModel.getDescription());
		deviceNoteEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			/** {@inheritDoc} */
			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {
				if (!hasFocus) {
					final EditText editText = (EditText)v;
					// Same rule as the name field: the description is saved on focus loss, with no
					// check on its content.
					mDeviceModel.setDescription(mHiveManagerRealmActivityMainThreadInstance, editText.getText().toString());
				}
			}
		});
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the one read in onCreate's restore branch, or a recreated activity
		// gets a null address.
		outState.putString("mDeviceMacAddress", mDeviceMacAddress);
	}

}
