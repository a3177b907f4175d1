/*
 * Static helpers that compare MAC addresses of stored device models and BLE devices, and map
 * device model numbers to drawable icons. Each object-taking sameMacAddress overload returns false
 * when its object is null, then calls the string overload, which relies on
 * PbStringUtils.equalsNotNull.
 */
package com.bralara.hive.app;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import com.bralara.bluetooth.devices.PbBleDevice;
import com.bralara.common.util.PbStringUtils;
import com.bralara.hive.data.RealmDeviceModel;

public class AppUtils {
	private AppUtils() {
	}

	public static boolean sameMacAddress( RealmDeviceModel deviceModel, PbBleDevice bleDevice ) {
		return ((deviceModel != null) && (bleDevice != null) && sameMacAddress( deviceModel.getMacAddress(), bleDevice.getMacAddressString() ));
	}

	public static boolean sameMacAddress( RealmDeviceModel deviceModel, String macAddress ) {
		return ((deviceModel != null) && sameMacAddress( deviceModel.getMacAddress(), macAddress ));
	}

	public static boolean sameMacAddress( String macAddress, PbBleDevice bleDevice ) {
		return ((bleDevice != null) && sameMacAddress( macAddress, bleDevice.getMacAddressString() ));
	}

	public static boolean sameMacAddress( String macAddress, String otherMacAddress ) {
		return PbStringUtils.equalsNotNull( macAddress, otherMacAddress );
	}

	public static int getDeviceModelNumber( @NonNull RealmDeviceModel deviceModel ) {
		// Returns -1 when handed null, even though the parameter is annotated @NonNull.
		return (deviceModel != null) ? deviceModel.getModelNumber() : -1;
	}

	public static @DrawableRes
	int getDeviceImageResourceId( int deviceModelNumber ) {
		// Example: 2 gives the honey icon, 6 gives the stone icon, and 7 throws
		// IllegalArgumentException, so callers may pass only 0 to 6.
		switch (deviceModelNumber) {
			case 0:
			case 1:
			case 2:
			case 3:
				return R.drawable.ic_honey_vector;
			case 4:
			case 6:
				return R.drawable.ic_stone_vector;
			case 5:
				return R.drawable.ic_finder_vector;
			default:
				throw new IllegalArgumentException( "Unhandled deviceModelNumber=" + deviceModelNumber );
		}
	}
}
