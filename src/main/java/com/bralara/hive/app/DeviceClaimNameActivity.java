package com.bralara.hive.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralara.common.annotations.NonNullNonEmpty;
import com.bralara.common.logging.PbLog;
import com.bralara.common.os.PbPlatformUtils;
import com.bralara.common.util.PbStringUtils;
import com.bralara.hive.PbHiveDeviceManager;
import com.bralara.hive.data.RealmDeviceModel;

import io.realm.Realm;

import retrofit2.Call;

/**
 * Screen that asks for a name and claims the device given by the MAC address and model number
 * extras. On success it returns RESULT_OK with the same two extras, so the caller knows which
 * device was added.
 */
public class DeviceClaimNameActivity extends AbsHiveAuthenticatedAndSignedInActivity {
	private static final String TAG = PbLog.TAG(DeviceClaimNameActivity.class);
	
	public static final String EXTRAS_DEVICE_MAC_ADDRESS = "EXTRAS_DEVICE_MAC_ADDRESS";
	public static final String EXTRAS_DEVICE_MODEL_NUMBER = "EXTRAS_DEVICE_MODEL_NUMBER";
		
	private String mDeviceMacAddress;
	private int mDeviceModelNumber;
	
	private ViewGroup mGroupRequesting;
	
	private EditText mEditDeviceName;
	
	private Call<?> mPendingRequestCall;
	
	/**
	 * The instance on screen. A configuration change hands a pending claim to the next instance,
	 * and the claim's callbacks report to it.
	 */
	private static DeviceClaimNameActivity sShownActivity;
	
	/**
	 * Creates an Intent to launch {@link DeviceClaimNameActivity}.
	 * 
	 * @param from
	 *            Launching Activity.
	 * @param deviceMacAddress
	 *            MAC address of the Device to claim.
	 * @param deviceModelNumber
	 *            Model number of the Device to claim.
	 * 
	 * @return Fully configured Intent for launching {@link DeviceClaimNameActivity}.
	 */
	public static Intent getIntent(@NonNull final Activity from, final String deviceMacAddress, final int deviceModelNumber) {
		final Intent intent = new Intent(from, DeviceClaimNameActivity.class);
		
		intent.putExtra(EXTRAS_DEVICE_MAC_ADDRESS, deviceMacAddress);
		intent.putExtra(EXTRAS_DEVICE_MODEL_NUMBER, deviceModelNumber);
		return intent;
	}
	
	/*** LIFE-CYCLE ***********************************************************************************/

	/** {@inheritDoc} */
	@Override
	protected String getSubTag() {
		return TAG;
	}

	/** {@inheritDoc} */
	@Override
	protected void onCreate(@Nullable final Bundle savedInstanceState) {
		try {
			PbLog.v(TAG, "+onCreate(savedInstanceState=" + PbPlatformUtils.toString(savedInstanceState) + ")");
			super.onCreate(savedInstanceState);
			if (isFinishing())
				return;
			sShownActivity = this;
			
			// Set the main content layout of the Activity
			setContentView(R.layout.activity_device_claim_name);

			// A request started before a configuration change comes back here through
			// onRetainCustomNonConfigurationInstance. onResume uses it to restore the progress
			// group.
			mPendingRequestCall = (Call<?>)getLastCustomNonConfigurationInstance();
			mGroupRequesting = (ViewGroup)findViewById(R.id.groupRequesting);
			
			final Intent intent = getIntent();
			mDeviceMacAddress = intent.getStringExtra(EXTRAS_DEVICE_MAC_ADDRESS);
			// The value is -1 when the extra is missing. AppUtils.getDeviceImageResourceId is then
			// given -1.
			mDeviceModelNumber = intent.getIntExtra(EXTRAS_DEVICE_MODEL_NUMBER, -1);
	    	
	    	PbPlatformUtils.initializeClearEditTextFocusOnTouchOutside(this, R.id.touch_outside);
			
			mEditDeviceName = (EditText)findViewById(R.id.editDeviceName);
			mEditDeviceName.setOnLongClickListener(new View.OnLongClickListener() {
				/** {@inheritDoc} */
				@Override
				public boolean onLongClick(final View v) {
					// Select all text on long-click.
					mEditDeviceName.selectAll();
					// Return false to allow other system handling.
					return false;
				}
			});
			mEditDeviceName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				/** {@inheritDoc} */
				@Override
				public void onFocusChange(final View v, final boolean hasFocus) {
					// Handle focus loss.
					if (!hasFocus) {
						// Losing focus also submits the name. claimDevice ignores calls while a
						// request is pending, so focus loss followed by Done sends only one
						// request. An empty field submits nothing.
						final String typedName = mEditDeviceName.getText().toString();
						if (PbStringUtils.isNullOrEmpty(typedName))
							return;
						
						claimDevice(typedName);
					}
				}
			});
			// Accepts the IME Done action, or a hardware Enter that arrives as IME_NULL with a
			// KeyEvent. Only the first ACTION_DOWN with no repeats counts, so holding Enter does
			// not resubmit. For Done the || short-circuits before event is read. Always returns
			// false so the system still handles the key.
			mEditDeviceName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				/** {@inheritDoc} */
				@Override
				public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
					// Handle Enter and Done key events.
					if ((actionId == EditorInfo.IME_ACTION_DONE)
							|| ((actionId == EditorInfo.IME_NULL)
									&& (event.getRepeatCount() == 0)
									&& (event.getAction() == KeyEvent.ACTION_DOWN)
									&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
						final String typedName = mEditDeviceName.getText().toString();
						if (PbStringUtils.isNullOrEmpty(typedName))
							return false;

						claimDevice(typedName);
					}
					
					// Return false to allow other system handling.
					return false;
				}
			});	
	        
	        final ImageView deviceImageView = (ImageView)findViewById(R.id.imageDevice);
	        final int deviceImageResourceId = AppUtils.getDeviceImageResourceId(mDeviceModelNumber);
	        // -1 means there is no image for this model, so the layout's default image stays.
	        if (deviceImageResourceId != -1)
	        	deviceImageView.setImageResource(deviceImageResourceId);
	        
	        final ImageView deviceClaimNameCancelImageView = (ImageView)findViewById(R.id.imageDeviceClaimNameCancel);
	        deviceClaimNameCancelImageView.setOnClickListener(new View.OnClickListener() {
				/** {@inheritDoc} */
				@Override
				public void onClick(final View view) {
					supportFinishAfterTransition();
				}
			});
		} finally {
			PbLog.v(TAG, "-onCreate(savedInstanceState=" + PbPlatformUtils.toString(savedInstanceState) + ")");
		}
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (sShownActivity == this)
			sShownActivity = null;
	}
	
	/** {@inheritDoc} */
	@Override
    public Object onRetainCustomNonConfigurationInstance() {
		// Hands the in-flight Call to the next instance across a configuration change.
		return mPendingRequestCall;
	}
	
	/** {@inheritDoc} */
	@Override
	public void onBackPressed() {
		// If there is a pending claim request then cancel it on back button;
		//  otherwise pass through to super.
		if (pendingRequestCallCancel())
			return;
		
		super.onBackPressed();
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		try {
			PbLog.v(TAG, "+onResume()");
			super.onResume();
			if (isFinishing())
				return;

			// The progress group is shown exactly when a request is pending.
			mGroupRequesting.setVisibility((mPendingRequestCall != null) ? View.VISIBLE : View.GONE);
	    	mEditDeviceName.requestFocus();
	    	// Posted so the soft keyboard is requested after the focus change has been processed.
	    	mEditDeviceName.post(new Runnable() {
				/** {@inheritDoc} */
				@Override
				public void run() {
					PbPlatformUtils.showSoftInput(mEditDeviceName, true);
				}
			});
		} finally {
			PbLog.v(TAG, "-onResume()");
		}
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onStop() {
		super.onStop();

		// If there is a pending request then cancel it, unless onRetainCustomNonConfigurationInstance
		// hands it to the next instance after this configuration change.
		if (!isChangingConfigurations())
			pendingRequestCallCancel();
	}
	
	/**
	 * Returns true only when a request was actually canceled. onBackPressed uses this so the first
	 * Back cancels the request and a second Back leaves.
	 */
	private boolean pendingRequestCallCancel() {
		// If there is no pending request then do nothing.
		if (mPendingRequestCall == null)
			return false;
		
		// Otherwise cancel and null out the pending request.
		mPendingRequestCall.cancel();
		mPendingRequestCall = null;
		
		// Update UI to reflect cancelation.
		mGroupRequesting.setVisibility(View.GONE);
		PbPlatformUtils.toastLong(this, "Request canceled");
		
		return true;
	}
	
	/*** INTERNALS ************************************************************************************/
	
	private void claimDevice(@NonNullNonEmpty String typedName) {
		// Claim the Device with the given name.
		// This is done asychronously; only one request may be pending at a time.
		if (mPendingRequestCall != null)
			return;
		
		// A null return from claim means no request was started. The failure toast at the end
		// covers that case. Both callbacks clear mPendingRequestCall of the instance on screen
		// before the isFinishing check, so a late result never leaves a stale pending request.
		mPendingRequestCall = mDeviceManager.claim(mDeviceMacAddress, mDeviceModelNumber, typedName, new PbHiveDeviceManager.DeviceClaimCallbacks() {
			/** {@inheritDoc} */
			@Override
			public void onDeviceClaimSuccess(@NonNull final Realm realm, @NonNull final RealmDeviceModel deviceModel) {
				PbLog.i(TAG, "onDeviceClaimSuccess(...)");
				final DeviceClaimNameActivity activity = (sShownActivity != null) ? sShownActivity : DeviceClaimNameActivity.this;
				activity.mPendingRequestCall = null;
				activity.mGroupRequesting.setVisibility(View.GONE);

				// Let the calling Activity know we've successfully added our Device.
				if (activity.isFinishing())
					return;
				// Echoes the claimed device's MAC address and model number back to the caller.
				final Intent intent = new Intent();
				intent.putExtra(EXTRAS_DEVICE_MAC_ADDRESS, mDeviceMacAddress);
				intent.putExtra(EXTRAS_DEVICE_MODEL_NUMBER, mDeviceModelNumber);			
				activity.setResult(Activity.RESULT_OK, intent);
				
				// Now finish our Activity, popping back to the calling Activity.
				activity.supportFinishAfterTransition();
			}
			
			/** {@inheritDoc} */
			@Override
			public void onDeviceClaimError(final String deviceMacAddress, final int errorCode, final String errorMessage) {
				PbLog.w(TAG, "onDeviceClaimError("
						+ "deviceMacAddress=" + PbStringUtils.quote(deviceMacAddress) + ", "
						+ "errorCode=" + errorCode + ", "
						+ "errorMessage=" + PbStringUtils.quote(errorMessage) + ")");
				final DeviceClaimNameActivity activity = (sShownActivity != null) ? sShownActivity : DeviceClaimNameActivity.this;
				activity.mPendingRequestCall = null;
				activity.mGroupRequesting.setVisibility(View.GONE);
				if (activity.isFinishing())
					return;
				
				activity.mGroupRequesting.setVisibility(View.GONE);
				PbPlatformUtils.toastLong(activity, errorMessage);
			}
		});
		
		if (mPendingRequestCall != null)
			mGroupRequesting.setVisibility(View.VISIBLE);
		else
			PbPlatformUtils.toastLong(this, getString(R.string.failed_to_claim_device));
	}

}
