/*
 * Resolves the platform Bluetooth objects for one application context once, in the constructor,
 * and hands out those fixed values through getters. It implements PbBluetoothManagerCallbacks by
 * forwarding each call to the callbacks object it wraps, so it can be passed wherever those
 * settings are read. Turning the adapter on or off goes through isBluetoothAdapterEnabled and
 * bluetoothAdapterEnable, which treat a null adapter or a thrown exception as false.
 */
package com.bralara.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.support.annotation.NonNull;

import com.bralara.common.bluetooth.PbBluetoothUtils;
import com.bralara.common.logging.PbLog;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * The {@link PbBluetoothManager} provides basic operations for accessing and managing Bluetooth.
 * 
 */
public class PbBluetoothManager implements PbBluetoothManagerCallbacks {
	private static final String logTag = PbLog.TAG(PbBluetoothManager.class);

	/**
	 * Every overridden callback method forwards to this object, and the constructor takes its
	 * context from it.
	 */
	private final PbBluetoothManagerCallbacks callbacks;

	private final boolean bluetoothSupported;
	private final boolean bluetoothLowEnergySupported;
	private final BluetoothManager bluetoothManager;
	private final BluetoothAdapter bluetoothAdapter;
	private final BluetoothLeAdvertiser bluetoothLeAdvertiser;
	private final PbBluetoothAdapterStateListener bluetoothAdapterStateListener;

	public PbBluetoothManager(@NonNull PbBluetoothManagerCallbacks callbacks) {
		this.callbacks = callbacks;

		Context context = callbacks.getApplicationContext();

		this.bluetoothSupported = PbBluetoothUtils.isBluetoothSupported(context);
		this.bluetoothLowEnergySupported = PbBluetoothUtils.isBluetoothLowEnergySupported(context);
		this.bluetoothManager = PbBluetoothUtils.getBluetoothManager(context);
		this.bluetoothAdapter = PbBluetoothUtils.getBluetoothAdapter(context);
		// Derived from the adapter resolved on the previous line, so it must stay after that
		// assignment.
		this.bluetoothLeAdvertiser = PbBluetoothUtils.getBluetoothLeAdvertiser(bluetoothAdapter);

		this.bluetoothAdapterStateListener = new PbBluetoothAdapterStateListener(context);
	}

	/* PbBluetoothManagerCallbacks methods */

	@Override
	public Context getApplicationContext() {
		return callbacks.getApplicationContext();
	}

	@Override
	public boolean getDebugScanSoundsEnabled() {
		return callbacks.getDebugScanSoundsEnabled();
	}

	@Override
	public int getBleSdkVersion() {
		return callbacks.getBleSdkVersion();
	}

	@Override
	public int getBleScanDurationMillis() {
		return callbacks.getBleScanDurationMillis();
	}

	@Override
	public int getBleScanPauseMillis() {
		return callbacks.getBleScanPauseMillis();
	}

	@Override
	public int getBleScanMode() {
		return callbacks.getBleScanMode();
	}

	@Override
	public int getBleScanRssiMin() {
		return callbacks.getBleScanRssiMin();
	}

	public boolean isBluetoothSupported() {
		return bluetoothSupported;
	}

	public boolean isBluetoothLowEnergySupported() {
		return bluetoothLowEnergySupported;
	}

	public BluetoothManager getBluetoothManager() {
		return bluetoothManager;
	}

	public BluetoothAdapter getBluetoothAdapter() {
		return bluetoothAdapter;
	}

	public BluetoothLeAdvertiser getBluetoothLeAdvertiser() {
		return bluetoothLeAdvertiser;
	}

	public static byte[] createBeaconBuffer(UUID proximityUUID, short major, short minor, byte txPower) {
		// 2 header bytes plus 21 payload bytes: 16 for the UUID, 2 each for major and minor, and 1
		// for txPower. ByteBuffer is big-endian by default, so the UUID's most significant byte
		// comes first.
		final ByteBuffer bb = ByteBuffer.allocate(23);
		bb.put((byte) 0x02);
		bb.put((byte) 0x15); // Length of the remaining 21 bytes
		bb.putLong(proximityUUID.getMostSignificantBits());
		bb.putLong(proximityUUID.getLeastSignificantBits());
		bb.putShort(major);
		bb.putShort(minor);
		bb.put(txPower);
		return bb.array();
	}

	public static String advertiseErrorCodeToString(int errorCode) {
		String result;
		switch (errorCode) {
		case 0:
			result = "ADVERTISE_SUCCESS";
			break;
		case 3:
			result = "ADVERTISE_FAILED_ALREADY_STARTED";
			break;
		case 1:
			result = "ADVERTISE_FAILED_DATA_TOO_LARGE";
			break;
		case 5:
			result = "ADVERTISE_FAILED_FEATURE_UNSUPPORTED";
			break;
		case 4:
			result = "ADVERTISE_FAILED_INTERNAL_ERROR";
			break;
		case 2:
			result = "ADVERTISE_FAILED_TOO_MANY_ADVERTISERS";
			break;
		default:
			result = "UNKNOWN";
			break;
		}
		// The numeric code is always appended: 3 gives ADVERTISE_FAILED_ALREADY_STARTED(3) and 42
		// gives UNKNOWN(42).
		result += "(" + errorCode + ")";
		return result;
	}

	public boolean bluetoothAdapterStateToggle() {
		// Asks for the opposite of the current state. Since isBluetoothAdapterEnabled reports
		// false on a null adapter or an exception, a failed read leads to an enable request.
		return bluetoothAdapterEnable(!isBluetoothAdapterEnabled());
	}

	/**
	 * True only means enable() or disable() returned without throwing; their own boolean result is
	 * ignored, so true does not confirm that the state changed. A null adapter or any exception
	 * gives false, and the exception is passed to PbLog.v.
	 */
	public boolean bluetoothAdapterEnable(boolean enable) {
		if (bluetoothAdapter == null) {
			return false;
		}

		if (enable) {
			try {
				bluetoothAdapter.enable();
				return true;
			} catch (Exception e) {
				PbLog.v(logTag, "bluetoothAdapterEnable: mBluetoothAdapter.enable()", e);
			}
		} else {
			try {
				bluetoothAdapter.disable();
				return true;
			} catch (Exception e) {
				PbLog.v(logTag, "bluetoothAdapterEnable: mBluetoothAdapter.disable()", e);
			}
		}

		return false;
	}

	/**
	 * False covers a missing adapter, an isEnabled call that throws, and an adapter that is off,
	 * so callers cannot tell these cases apart.
	 */
	public boolean isBluetoothAdapterEnabled() {
		try {
			return bluetoothAdapter != null ? bluetoothAdapter.isEnabled() : false;
		} catch (Exception e) {
			PbLog.v(logTag, "isBluetoothAdapterEnabled: mBluetoothAdapter.isEnabled()", e);
		}

		return false;
	}

	@NonNull
	public PbBluetoothAdapterStateListener getBluetoothAdapterStateListener() {
		return bluetoothAdapterStateListener;
	}
}
