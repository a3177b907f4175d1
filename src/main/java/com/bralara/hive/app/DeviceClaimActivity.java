/*
 * Screen for picking an unclaimed BLE device to claim. On create it shows one dashed-circle image
 * for each device family (stone, honey, finder) that the hive configuration supports, requires the
 * layout to contain at least one of them, and sets their icons and dash geometry from dimension
 * resources. While resumed it listens to the device manager for clicks on unauthorized devices. A
 * click on a device whose family image exists starts DeviceClaimNameActivity with that image as
 * the shared transition element. The result from that activity always ends this one, and the
 * result data is passed back only on RESULT_OK.
 */
package com.bralara.hive.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.bralara.bluetooth.devices.PbBleDevice;
import com.bralara.bluetooth.devices.PbBleDeviceModelNumbers;
import com.bralara.common.logging.PbLog;
import com.bralara.common.os.PbPlatformUtils;
import com.bralara.hive.PbHiveDeviceManager;
import com.bralara.hive.app.view.DashedCircleImageView;

public class DeviceClaimActivity extends AbsHiveAuthenticatedAndSignedInActivity {
	private static final String											TAG								= PbLog
																												.TAG( DeviceClaimActivity.class );

	/**
	 * Request code that onActivityResult matches to recognise the naming activity's result.
	 */
	private static final int											REQUEST_CLAIM_DEVICE_NAME		= 3;

	private DashedCircleImageView										mImageStone;
	private DashedCircleImageView										mImageHoney;
	private DashedCircleImageView										mImageFinder;

	/**
	 * Kept in a field so the same instance is attached in onResume and detached in onPause. It
	 * only forwards to the private handler.
	 */
	private PbHiveDeviceManager.OnUnauthorizedDeviceClickChangedListener	mUnauthorizedDeviceClickChangedListener	= new PbHiveDeviceManager.OnUnauthorizedDeviceClickChangedListener() {
																												@Override
																												public boolean onUnauthorizedDeviceClickChanged(
																														@NonNull PbBleDevice device,
																														PbHiveDeviceManager.ClickType clickType ) {
																													return DeviceClaimActivity.this
																															.onUnauthorizedDeviceClickChanged(
																																	device,
																																	clickType );
																												}
																											};

	/** {@inheritDoc} */
	@Override
	protected String getSubTag() {
		return TAG;
	}

	public static Intent getIntent( @NonNull Activity activity ) {
		return new Intent( activity, DeviceClaimActivity.class );
	}

	/** {@inheritDoc} */
	@Override
	protected void onCreate( @Nullable Bundle savedInstanceState ) {
		try {
			PbLog.v( TAG, "+onCreate(savedInstanceState=" + PbPlatformUtils.toString( savedInstanceState ) + ")" );
			super.onCreate( savedInstanceState );
			// Stops setup if the base class onCreate already finished the activity. The finally
			// block still logs the exit.
			if (isFinishing()) return;
			setContentView( R.layout.activity_device_claim );

			// Null means no device was selected before, which hides the cancel button below.
			String activeScanMacAddress = getLastSelectedDeviceMacAddress();

			boolean hasStone = false;
			boolean hasHoney = false;
			boolean hasFinder = false;
			// Each flag is set once. The else-if chain lets each model number mark at most one
			// family, and the loop stops early once all three are found. Example: supported
			// numbers {1, 4} make honey and stone visible and finder GONE.
			for (int deviceModelNumber : mHiveManager.getConfiguration().getSupportedDeviceModelNumbers()) {
				if (!hasStone && PbBleDeviceModelNumbers.isStone( deviceModelNumber )) {
					hasStone = true;
				}
				else if (!hasHoney && PbBleDeviceModelNumbers.isHoney( deviceModelNumber )) {
					hasHoney = true;
				}
				else if (!hasFinder && PbBleDeviceModelNumbers.isFinder( deviceModelNumber )) {
					hasFinder = true;
				}

				if (hasStone && hasHoney && hasFinder) break;
			}

			// If the R id field is missing at runtime, the NoSuchFieldError is swallowed and the
			// image stays null.
			try {
				mImageStone = (DashedCircleImageView)findViewById( R.id.imageStone );
			}
			catch (NoSuchFieldError ignore) {}
			if (mImageStone != null) mImageStone.setVisibility( hasStone ? View.VISIBLE : View.GONE );

			try {
				mImageHoney = (DashedCircleImageView)findViewById( R.id.imageHoney );
			}
			catch (NoSuchFieldError ignore) {}
			if (mImageHoney != null) mImageHoney.setVisibility( hasHoney ? View.VISIBLE : View.GONE );

			try {
				mImageFinder = (DashedCircleImageView)findViewById( R.id.imageFinder );
			}
			catch (NoSuchFieldError ignore) {}
			if (mImageFinder != null) mImageFinder.setVisibility( hasFinder ? View.VISIBLE : View.GONE );

			// A hidden image still counts, because it is only GONE, not null. The check fails only
			// when the layout contains none of the three views.
			if ((mImageStone == null) && (mImageHoney == null) && (mImageFinder == null)) {
				throw new IllegalArgumentException(
						"content view must contain at least one of R.id.imageStone, R.id.imageHoney, or R.id.imageFinder" );
			}

			// Cancelling is only offered when a device has been selected before.
			ImageView cancelButton = (ImageView)findViewById( R.id.imageDeviceClaimCancel );
			// There is no null check here, so the layout must contain imageDeviceClaimCancel.
			cancelButton.setVisibility( (activeScanMacAddress != null) ? View.VISIBLE : View.INVISIBLE );
			cancelButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					finish();
				}
			} );

			PbLog.w( TAG, "onCreate: +Loading vector images..." );
			// Model numbers 4, 1 and 5 choose the stone, honey and finder icons through the
			// AppUtils switch.
			if (mImageStone != null) mImageStone.setImageResource( AppUtils.getDeviceImageResourceId( 4 ) );
			if (mImageHoney != null) mImageHoney.setImageResource( AppUtils.getDeviceImageResourceId( 1 ) );
			if (mImageFinder != null) mImageFinder.setImageResource( AppUtils.getDeviceImageResourceId( 5 ) );
			PbLog.w( TAG, "onCreate: -Loading vector images..." );

			// One TypedValue is reused for every lookup, with references resolved. Each getFloat
			// reads the value loaded just before it, so each getValue must stay next to its read.
			TypedValue outValue = new TypedValue();
			Resources res = getResources();
			if (mImageStone != null) {
				res.getValue( R.dimen.image_stone_dashPercentageCenterOffsetX, outValue, true );
				float stoneDashPercentageCenterOffsetX = outValue.getFloat();
				res.getValue( R.dimen.image_stone_dashPercentageCenterOffsetY, outValue, true );
				float stoneDashPercentageCenterOffsetY = outValue.getFloat();
				res.getValue( R.dimen.image_stone_dashPercentageSize, outValue, true );
				float stoneDashPercentageSize = outValue.getFloat();
				mImageStone.setDashPercentages( stoneDashPercentageCenterOffsetX, stoneDashPercentageCenterOffsetY, stoneDashPercentageSize );
			}
			if (mImageHoney != null) {
				res.getValue( R.dimen.image_honey_dashPercentageCenterOffsetX, outValue, true );
				float honeyDashPercentageCenterOffsetX = outValue.getFloat();
				res.getValue( R.dimen.image_honey_dashPercentageCenterOffsetY, outValue, true );
				float honeyDashPercentageCenterOffsetY = outValue.getFloat();
				res.getValue( R.dimen.image_honey_dashPercentageSize, outValue, true );
				float honeyDashPercentageSize = outValue.getFloat();
				mImageHoney.setDashPercentages( honeyDashPercentageCenterOffsetX, honeyDashPercentageCenterOffsetY, honeyDashPercentageSize );
			}
			if (mImageFinder != null) {
				res.getValue( R.dimen.image_finder_dashPercentageCenterOffsetX, outValue, true );
				float finderDashPercentageCenterOffsetX = outValue.getFloat();
				res.getValue( R.dimen.image_finder_dashPercentageCenterOffsetY, outValue, true );
				float finderCenterOffsetY = outValue.getFloat();
				res.getValue( R.dimen.image_finder_dashPercentageSize, outValue, true );
				float finderDashPercentageSize = outValue.getFloat();
				mImageFinder.setDashPercentages( finderDashPercentageCenterOffsetX, finderCenterOffsetY, finderDashPercentageSize );
			}
		}
		finally {
			PbLog.v( TAG, "-onCreate(savedInstanceState=" + PbPlatformUtils.toString( savedInstanceState ) + ")" );
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		try {
			PbLog.v( TAG, "+onResume()" );
			super.onResume();
			if (isFinishing()) return;
			// Attaching here and detaching in onPause means device clicks are handled only while
			// this screen is in the foreground.
			mDeviceManager.attach( mUnauthorizedDeviceClickChangedListener );
		}
		finally {
			PbLog.v( TAG, "-onResume()" );
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		super.onPause();
		mDeviceManager.detach( mUnauthorizedDeviceClickChangedListener );
	}

	private boolean onUnauthorizedDeviceClickChanged( @NonNull PbBleDevice bleDevice, PbHiveDeviceManager.ClickType clickType ) {
		PbLog.i( TAG, "onUnauthorizedDeviceClickChanged(device, clickType=" + clickType + ")" );
		// Only the clicked state starts a claim. An unclick returns at once.
		if (!bleDevice.isClicked()) return false;
		String macAddress = bleDevice.getMacAddressString();
		int deviceModelNumber = bleDevice.getModelNumber();
		DashedCircleImageView dashedCircleImageView = null;
		// Follows the AppUtils icon mapping: 0 to 3 are honey, 4 and 6 are stone, 5 is finder. Any
		// other number leaves the view null.
		switch (deviceModelNumber) {
			case 0:
			case 1: {
				dashedCircleImageView = mImageHoney != null ? mImageHoney : null;
				break;
			}
			case 2:
			case 3: {
				dashedCircleImageView = mImageHoney != null ? mImageHoney : null;
				break;
			}
			case 4:
			case 6: {
				dashedCircleImageView = mImageStone != null ? mImageStone : null;
				break;
			}
			case 5: {
				dashedCircleImageView = mImageFinder != null ? mImageFinder : null;
				break;
			}
			default:
				break;
		}
		// Nothing is launched when the model is unknown or its family image is absent from the
		// layout. For example, model 5 with no finder image does nothing.
		if (dashedCircleImageView == null) return false;
		startDeviceClaimNameActivity( macAddress, deviceModelNumber, dashedCircleImageView );
		// Returns false whether or not the naming activity was started.
		return false;
	}

	@SuppressLint("RestrictedApi")
	private void startDeviceClaimNameActivity( String macAddress, int deviceModelNumber, View sharedElement ) {
		// The tapped image animates into the next screen under the transition name "device".
		startActivityForResult( DeviceClaimNameActivity.getIntent( this, macAddress, deviceModelNumber ), REQUEST_CLAIM_DEVICE_NAME,
				ActivityOptionsCompat.makeSceneTransitionAnimation( this, sharedElement, "device" ).toBundle() );
	}

	/** {@inheritDoc} */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
		if (requestCode == REQUEST_CLAIM_DEVICE_NAME) {
			PbLog.i( TAG, "onActivityResult: requestCode == REQUEST_CLAIM_DEVICE_NAME, resultCode == " + resultCode );
			// Any result other than RESULT_OK, such as RESULT_CANCELED, finishes without setting a
			// result. On OK the naming activity's data intent is passed back to this activity's
			// caller.
			if (resultCode != RESULT_OK) {
				finish();
			}
			else {
				setResult( RESULT_OK, data );
				finish();
			}
		}
	}
}
