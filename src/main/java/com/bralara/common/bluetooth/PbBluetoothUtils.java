package com.bralara.common.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import com.bralara.common.logging.PbLog;

import java.util.Locale;

/**
 * Bluetooth helpers: adapter access, MAC address conversions and descriptions for logs.
 * A MAC address as a long holds its six octets, the first octet highest.
 */
public final class PbBluetoothUtils {
    private static final String TAG = PbLog.TAG(PbBluetoothUtils.class);

    private PbBluetoothUtils() {
    }

    public static boolean isBluetoothSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }

    public static boolean isBluetoothLowEnergySupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static BluetoothManager getBluetoothManager(Context context) {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * @return null when the device has no Bluetooth
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        final BluetoothManager manager = getBluetoothManager(context);
        return (manager != null) ? manager.getAdapter() : null;
    }

    /**
     * @return null when there is no adapter, it is off, or it cannot advertise
     */
    public static BluetoothLeAdvertiser getBluetoothLeAdvertiser(BluetoothAdapter adapter) {
        if (adapter == null) {
            return null;
        }
        try {
            return adapter.getBluetoothLeAdvertiser();
        } catch (Exception e) {
            PbLog.w(TAG, "getBluetoothLeAdvertiser: adapter.getBluetoothLeAdvertiser()", e);
            return null;
        }
    }

    /**
     * E.g. 2 gives "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED(2)".
     */
    public static String scanCallbackErrorToString(int errorCode) {
        final String name;
        switch (errorCode) {
            case 1:
                name = "SCAN_FAILED_ALREADY_STARTED";
                break;
            case 2:
                name = "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED";
                break;
            case 3:
                name = "SCAN_FAILED_INTERNAL_ERROR";
                break;
            case 4:
                name = "SCAN_FAILED_FEATURE_UNSUPPORTED";
                break;
            case 5:
                name = "SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES";
                break;
            case 6:
                name = "SCAN_FAILED_SCANNING_TOO_FREQUENTLY";
                break;
            default:
                name = "UNKNOWN";
                break;
        }
        return name + "(" + errorCode + ")";
    }

    /**
     * "0E:0E:11:22:33:44" (any case, colons optional) gives 0x0E0E11223344.
     *
     * @throws NumberFormatException if the text is not a MAC address
     */
    public static long macAddressStringToLong(String macAddress) {
        return Long.parseLong(macAddress.replace(":", ""), 16);
    }

    /**
     * 0x0E0E11223344 gives "0E:0E:11:22:33:44", the form BluetoothDevice.getAddress() has.
     */
    public static String macAddressLongToString(long macAddress) {
        final StringBuilder sb = new StringBuilder(17);
        for (int shift = 40; shift >= 0; shift -= 8) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format(Locale.US, "%02X", (macAddress >> shift) & 0xFF));
        }
        return sb.toString();
    }

    /**
     * The address for display and logs, in the same colon form.
     */
    public static String macAddressLongToPrettyString(long macAddress) {
        return macAddressLongToString(macAddress);
    }

    /**
     * Normalizes an address for display, e.g. "0e0e11223344" gives "0E:0E:11:22:33:44". Null, or
     * text that is no address, is returned as it is.
     */
    public static String macAddressStringToPrettyString(String macAddress) {
        try {
            return macAddressLongToPrettyString(macAddressStringToLong(macAddress));
        } catch (RuntimeException e) {
            return macAddress;
        }
    }

    /**
     * The same key macAddressStringToLong gives for the device's address.
     */
    public static long bluetoothDeviceAddressToLong(BluetoothDevice device) {
        return macAddressStringToLong(device.getAddress());
    }

    /**
     * The last two octets, e.g. "33:44", short enough to be spoken.
     */
    public static String getShortDeviceAddressString(String macAddress) {
        return (macAddress != null && macAddress.length() > 5) ? macAddress.substring(macAddress.length() - 5) : macAddress;
    }

    public static String getDescription(BluetoothGattService service) {
        if (service == null) {
            return "null";
        }
        return "service{uuid=" + service.getUuid() + ", characteristics=" + service.getCharacteristics().size() + "}";
    }

    public static String getDescription(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            return "null";
        }
        final BluetoothGattService service = characteristic.getService();
        return "characteristic{uuid=" + characteristic.getUuid() + ", properties=0x" + Integer.toHexString(characteristic.getProperties())
                + ", service=" + ((service != null) ? service.getUuid() : null) + "}";
    }

    /**
     * E.g. "{0x0E0E=[11 22 33 44]}"; null gives "null".
     */
    public static String toString(SparseArray<byte[]> manufacturerSpecificData) {
        if (manufacturerSpecificData == null) {
            return "null";
        }
        final StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < manufacturerSpecificData.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(String.format(Locale.US, "0x%04X=[", manufacturerSpecificData.keyAt(i)));
            final byte[] bytes = manufacturerSpecificData.valueAt(i);
            for (int j = 0; bytes != null && j < bytes.length; j++) {
                sb.append(String.format(Locale.US, (j > 0) ? " %02X" : "%02X", bytes[j]));
            }
            sb.append(']');
        }
        return sb.append('}').toString();
    }

    /**
     * The text value a characteristic of the service holds, without the trailing NULs some
     * devices send; null stays null.
     */
    public static String toString(BluetoothGattService service, BluetoothGattCharacteristic characteristic, String value) {
        if (value == null) {
            return null;
        }
        int end = value.length();
        while (end > 0 && value.charAt(end - 1) == '\0') {
            end--;
        }
        return value.substring(0, end);
    }
}
