/*
 * Base class for scan-record parsers. The public parse walks every manufacturer-specific entry of
 * a scan record, wraps its bytes in a ByteBuffer, and passes them to a protected parse hook that
 * subclasses override. The first entry that yields a non-null trigger set wins, and any unread
 * bytes left in its buffer are logged as a warning. modelNumber is reset to -1 at the start of
 * each parse, and subclasses set it through setModelNumber. DeviceFilter holds the MAC prefixes,
 * names and service UUIDs that the matches* methods check a device against.
 */
package com.bralara.bluetooth.devices;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseArray;

import com.bralara.bluetooth.PbBleScanRecord;
import com.bralara.common.PbRuntime;
import com.bralara.common.bluetooth.PbBluetoothUtils;
import com.bralara.common.bluetooth.PbGattUuid;
import com.bralara.common.collections.PbCollections;
import com.bralara.common.logging.PbLog;
import com.bralara.common.util.PbStringUtils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class used to parse BLE scan records into a set of triggers
 * used to update a BLE device.
 */

public abstract class PbBleDeviceParser {

    /**
     * Hook called once per manufacturer entry, with the entry id and a buffer at position 0. The
     * caller reads the buffer position afterwards to count unread bytes, and it catches
     * BufferUnderflowException from overreads. This base version clears modelNumber and returns
     * null, so the caller moves on to the next entry.
     */
    protected Set<PbBleDeviceTriggers.Trigger<?>> parse(@NonNull final BluetoothDevice bluetoothDevice, final List<ParcelUuid> serviceUuids, final short mfrId, @NonNull final ByteBuffer mfrDataByteBuf, final PbBleDeviceParserCallbacks callbacks) {
        this.modelNumber = -1;
        return null;
    }

    /**
     * A null or empty array is logged once at verbose level, whatever logLevel is. Otherwise each
     * entry is logged at logLevel, with its id shown as four hex digits, for example key 76
     * becomes 0x004C.
     */
    private static void logManufacturerData(final int logLevel, final String tag, final String message, final SparseArray<byte[]> manufacturerSpecificData) {
        if ((manufacturerSpecificData == null) ||
                (manufacturerSpecificData.size() <= 0)) {
            PbLog.v(tag, message + ": manufacturerSpecificData=" + PbBluetoothUtils.toString(manufacturerSpecificData));
        } else {
            for (int iLog = 0; iLog < manufacturerSpecificData.size(); iLog++) {
                final int manufacturerIdUnsigned = manufacturerSpecificData.keyAt(iLog);
                final byte[] manufacturerSpecificDataBytes = manufacturerSpecificData.valueAt(iLog);
                PbLog.logBytes(tag, logLevel, message, String.format(
                        "manufacturerSpecificDataBytes[manufacturerId=0x%04X]",
                        manufacturerIdUnsigned), manufacturerSpecificDataBytes);
            }
        }
    }

    /**
     * Keeps the first two octets without colons, in lowercase. For example, "AB:CD:EF:01:23:45"
     * has length 17, so substring(0, 5) gives "AB:CD", which becomes "abcd". Any other length, or
     * null, returns null.
     */
    public static String getMacAddressManufacturer(final String macAddress) {
        if ((macAddress != null) && (macAddress.length() == 17)) {
            return macAddress.substring(0, 5).replace(":", "").toLowerCase();
        }
        return null;
    }

    /**
     * Each constant is Short.reverseBytes applied to its literal, which swaps the high and low
     * bytes before the value is stored.
     */
    public static interface BralaraMacAddressPrefix {
        short BRALARA_HONEY_DRAGON_HORNET = Short.reverseBytes((short)0x0A0E);

        short PETHUB_SIGNAL = Short.reverseBytes((short)0x0B0E);

        short BRALARA_STONE = Short.reverseBytes((short)0x0C0E);

        short BRALARA_FINDER = Short.reverseBytes((short)0x0E0E);

        short BRALARA_BUZZER1 = Short.reverseBytes((short)0x0F0E);

        short BRALARA_BUZZER2 = Short.reverseBytes((short)0x100E);
        
    }

    /**
     * Passed through unchanged to the protected parse hook. The base class itself calls none of
     * these methods.
     */
    public interface PbBleDeviceParserCallbacks {

        boolean isWhitelisted(final String deviceNameLower, final String macAddress);

        public boolean isSupportedDeviceModelNumber(int deviceModelNumber);

        public boolean isInForeground();

    }

    /**
     * Filters devices by MAC address prefix, name and service UUIDs.
     */
    static final class DeviceFilter {
        private final Set<String> macAddresses;
        private final Set<ParcelUuid> serviceUuids;
        private final Set<String> names;

        public DeviceFilter() {
            super();
            this.macAddresses = new LinkedHashSet<String>();
            this.serviceUuids = new LinkedHashSet<ParcelUuid>();
            this.names = new LinkedHashSet<String>();
        }

        /**
         * Returns this, so several prefixes can be chained onto one filter.
         */
        final DeviceFilter addMacAddressPrefix(final short prefix) {
            this.macAddresses.add(PbStringUtils.bytesToHexString(prefix, 2, true));
            return this;
        }

        /**
         * With no device, the filter matches only when no prefixes were added at all.
         */
        final boolean matchesMacAddress(final BluetoothDevice device) {
            if (device == null) {
                // Without a device, matches only when no prefixes are set
                return this.macAddresses.size() == 0;
            }
            final String deviceMacAddress = getMacAddressManufacturer(device.getAddress());
            // The device prefix is compared in lowercase, so it can match only prefixes whose
            // stored string is also lowercase.
            return ((deviceMacAddress != null) && this.macAddresses.contains(deviceMacAddress.toLowerCase()));
        }

        final DeviceFilter addName(@NonNull final String value) {
            // Names are stored in lowercase, and matchesName lowercases the device name, so name
            // matching ignores case.
            this.names.add(PbRuntime.toNonNullNonEmpty(value, "value").toLowerCase());
            return this;
        }

        final boolean matchesName(final BluetoothDevice device) {
            if (device == null) {
                return false;
            }
            final String deviceName = device.getName();
            return ((deviceName != null) && this.names.contains(deviceName.toLowerCase()));
        }

        final DeviceFilter addServiceUuid(@NonNull final PbGattUuid value) {
            this.serviceUuids.add(PbRuntime.toNonNull(value, "value").getParcelable());
            return this;
        }

        final boolean matchesServiceUuids(final List<ParcelUuid> parcelUuidList) {
            return PbCollections.equivalent(this.serviceUuids, parcelUuidList);
        }

    }

    public PbBleDeviceParser(String tag, DeviceFilter deviceFilter) {
        super();
        this.tag = tag;
        this.filter = deviceFilter;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "@" + Integer.toHexString(this.hashCode());
    }

    private final Map<String, Long> timestampsByAddress = new LinkedHashMap<String, Long>();
    /**
     * The value -1 means no model has been identified for the current parse.
     */
    private int modelNumber;

    private final String tag;

    private final DeviceFilter filter;

    final boolean matchesAddress(@NonNull final BluetoothDevice device) {
        return this.filter.matchesMacAddress(device);
    }

    final boolean matchesName(@NonNull final BluetoothDevice device) {
        return this.filter.matchesName(device);
    }

    final boolean matchesServiceUuids(final List<ParcelUuid> parcelUuidList) {
        return this.filter.matchesServiceUuids(parcelUuidList);
    }

    /**
     * Throws IllegalArgumentException for a null device or scan record. Returns null when the
     * record has no manufacturer data or when no entry yields triggers.
     */
    public Set<PbBleDeviceTriggers.Trigger<?>> parse(final BluetoothDevice bluetoothDevice, final PbBleScanRecord scanRecord, PbBleDeviceParserCallbacks callbacks) {
        if (bluetoothDevice == null) {
            throw new IllegalArgumentException("bluetoothDevice must not be null");
        }
        if (scanRecord == null) {
            throw new IllegalArgumentException("scanRecord must not be null");
        }
        // Cleared before any entry is tried, so a model number left from an earlier record is
        // never reported for this one.
        this.modelNumber = -1;
        final SparseArray<byte[]> manufacturerSpecificData = scanRecord.getManufacturerSpecificData();
        if (manufacturerSpecificData == null) {
            PbLog.w(this.tag, "parse: required manufacturerSpecificData missing; ignoring");
            return null;
        }

        final List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();

        final String macAddress = bluetoothDevice.getAddress();

        // Attempt parsing with each manufacturer-specific data entry
        for (int areaIndex = 0; areaIndex < manufacturerSpecificData.size(); areaIndex++) {
            // SparseArray keys are ints, and the cast keeps only the low 16 bits. For example, a
            // key of 0x12345 becomes 0x2345.
            final short areaIdInt = (short)manufacturerSpecificData.keyAt(areaIndex); 
            final byte[] mfrDataBytes = manufacturerSpecificData.valueAt(areaIndex); 
            if (mfrDataBytes == null) {
                continue;
            }

            // wrap shares mfrDataBytes rather than copying it, and rewind puts the subclass's
            // reading at offset 0.
            final ByteBuffer mfrDataByteBuf = ByteBuffer.wrap(mfrDataBytes);
            mfrDataByteBuf.rewind();
            Set<PbBleDeviceTriggers.Trigger<?>> triggers = null;
            // Only an underflow is caught. triggers then stays null, so the loop goes on to the
            // next entry. Any other exception propagates to the caller.
            try {
                triggers = this.parse(bluetoothDevice, serviceUuids, areaIdInt, mfrDataByteBuf, callbacks);
            } catch (BufferUnderflowException e) {
                PbLog.e(this.tag, macAddress + " parse" + ": EXCEPTION", e);
                logManufacturerData(Log.ERROR, this.tag, macAddress + " parse", manufacturerSpecificData);
            }
            // The first non-null set returns at once, and later entries are not parsed.
            if (triggers != null) {
                // Was able to parse into one or more triggers; log if there is any not parsed 
                final int posUnprocessed = mfrDataByteBuf.position();
                final int numUnprocessed = mfrDataByteBuf.limit() - posUnprocessed;
                if (numUnprocessed > 0) {
                    // There was some portion of manufacturerSpecificData NOT parsed.  Warn about it.
                    PbLog.w(this.tag, macAddress + " parse" + ": manufacturerSpecificData " + numUnprocessed + " unprocessed bytes");
                    logManufacturerData(Log.WARN, this.tag, macAddress + " parse", manufacturerSpecificData);
                }
                return triggers;
            }
        }
        return null;            
    }

    /**
     * Holds -1 until a subclass's parse calls setModelNumber, so it is meaningful only after parse
     * returns.
     */
    public int getModelNumber() {
        return this.modelNumber;
    }

    protected void setModelNumber(final int modelNumber) {
        this.modelNumber = modelNumber;
    }

}
