/*
 * Creates and caches one PbBleDevice per Bluetooth address, choosing the concrete subclass from
 * the device model number. Every device shares the factory's callbacks, looper and a GattManager
 * that supplies a GattHandler for each address. Addresses in any of the three forms are converted
 * to a long key before the cache is checked. copyDevice builds an uncached copy through each
 * subclass's copy constructor, using the same model-number mapping.
 */
package com.bralara.bluetooth.devices;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;

import com.bralara.bluetooth.gatt.GattHandler;
import com.bralara.bluetooth.gatt.GattManager;
import com.bralara.common.PbRuntime;
import com.bralara.common.bluetooth.PbBluetoothUtils;
import com.bralara.common.logging.PbLog;
import com.bralara.common.util.PbStringUtils;

public class PbBleDeviceFactory
{
    private final PbBleDevice.PbBleDeviceCallbacks mCallbacks;
    private final Looper mLooper;
    private final GattManager mGattManager;
    /**
     * Keyed by the address as a long; guarded by synchronizing on the array itself, so concurrent
     * callers get the same instance for one address.
     */
    private final LongSparseArray<PbBleDevice> mDevices;

    static
    {
        PbLog.TAG("PbBleDeviceFactory");
    }

    /**
     * Passes a null looper, so devices run on the main looper.
     */
    public PbBleDeviceFactory(@NonNull PbBleDevice.PbBleDeviceCallbacks callbacks)
    {
        this(callbacks, null);
    }

    /**
     * The GattManager is built from the application context and the chosen looper, so GATT work
     * and device handlers share that looper.
     */
    public PbBleDeviceFactory(@NonNull PbBleDevice.PbBleDeviceCallbacks callbacks, Looper looper)
    {
        // Fall back to the main looper when none is given.
        final Looper deviceLooper = looper == null ? Looper.getMainLooper() : looper;
        mCallbacks = callbacks;
        mLooper = deviceLooper;
        final Context applicationContext = callbacks.getApplicationContext();
        mGattManager = new GattManager(applicationContext, mLooper);
        mDevices = new LongSparseArray<>();
    }

    /**
     * Only the GattManager is closed; the cached devices stay in mDevices.
     */
    public void close()
    {
        mGattManager.close();
    }

    /**
     * Converts the device's address to the long cache key.
     */
    public PbBleDevice createDevice(@NonNull BluetoothDevice bluetoothDevice, int deviceModelNumber)
    {
        return createDevice(PbBluetoothUtils.bluetoothDeviceAddressToLong(bluetoothDevice), deviceModelNumber);
    }

    /**
     * Parses the MAC string into the same long key the other overloads use.
     */
    public PbBleDevice createDevice(String macAddress, int deviceModelNumber)
    {
        return createDevice(PbBluetoothUtils.macAddressStringToLong(macAddress), deviceModelNumber);
    }

    /**
     * Returns the cached device for the given address, creating it for the given model number if needed.
     */
    public PbBleDevice createDevice(long macAddress, int deviceModelNumber)
    {
        synchronized (mDevices)
        {
            // A cached device is returned as is, even if deviceModelNumber differs from the one it
            // was created with.
            PbBleDevice device = mDevices.get(macAddress);
            if (device == null)
            {
                final GattHandler gattHandler = mGattManager.getGattHandler(macAddress);
                // Model numbers 0 to 8 map to six device classes; any other value throws before
                // anything is cached, so the cache stays unchanged.
                switch (deviceModelNumber)
                {
                    case 0:
                    case 1:
                        device = new PbBleDeviceHoney(deviceModelNumber, gattHandler, mCallbacks, mLooper);
                        break;
                    case 2:
                    case 3:
                        device = new PbBleDeviceDragon(deviceModelNumber, gattHandler, mCallbacks, mLooper);
                        break;
                    case 4:
                    case 6:
                        device = new PbBleDeviceStone(deviceModelNumber, gattHandler, mCallbacks, mLooper);
                        break;
                    case 5:
                        device = new PbBleDeviceFinder(deviceModelNumber, gattHandler, mCallbacks, mLooper);
                        break;
                    case 7:
                        device = new PbBleDeviceBuzzer1(deviceModelNumber, gattHandler, mCallbacks, mLooper);
                        break;
                    case 8:
                        device = new PbBleDeviceBuzzer2(deviceModelNumber, gattHandler, mCallbacks, mLooper);
                        break;
                    default:
                    {
                        final String message = "deviceModelNumber=" + PbBleDeviceModelNumbers.toString(deviceModelNumber)
                                + " invalid; deviceMacAddress=" + PbStringUtils.quote(macAddress);
                        throw new IllegalArgumentException(message);
                    }
                }
                // Caching happens only after a successful construction.
                mDevices.put(macAddress, device);
            }
            return device;
        }
    }

    /**
     * Returns a new, uncached instance each time; the cast must match the model number, or a
     * ClassCastException results.
     */
    public PbBleDevice copyDevice(@NonNull PbBleDevice device)
    {
        final int deviceModelNumber = PbRuntime.toNonNull(device, "device").getModelNumber();
        // Uses the same mapping as createDevice, so each model number reaches the copy constructor
        // of the class createDevice would build.
        switch (deviceModelNumber)
        {
            case 0:
            case 1:
                return new PbBleDeviceHoney((PbBleDeviceHoney) device);
            case 2:
            case 3:
                return new PbBleDeviceDragon((PbBleDeviceDragon) device);
            case 4:
            case 6:
                return new PbBleDeviceStone((PbBleDeviceStone) device);
            case 5:
                return new PbBleDeviceFinder((PbBleDeviceFinder) device);
            case 7:
                return new PbBleDeviceBuzzer1((PbBleDeviceBuzzer1) device);
            case 8:
                return new PbBleDeviceBuzzer2((PbBleDeviceBuzzer2) device);
            default:
                throw new IllegalArgumentException("deviceModelNumber=" + PbBleDeviceModelNumbers.toString(deviceModelNumber)
                        + " invalid; deviceMacAddress=" + PbStringUtils.quote(device.getMacAddressString()));
        }
    }
}
