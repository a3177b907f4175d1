package com.bralara.bluetooth;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The parts of a BLE advertisement (the AD structures of the advertising and scan response data)
 * that the device parsers read. It does the job of android.bluetooth.le.ScanRecord, whose parser
 * the platform hides.
 */
public final class PbBleScanRecord {

    private static final int AD_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int AD_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int AD_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
    private static final int AD_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    private static final int AD_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private static final int AD_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private static final int AD_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    /** The Bluetooth base UUID, 0000xxxx-0000-1000-8000-00805F9B34FB, that short UUIDs widen to. */
    private static final long BASE_UUID_MOST = 0x0000000000001000L;
    private static final long BASE_UUID_LEAST = 0x800000805F9B34FBL;

    private final List<ParcelUuid> mServiceUuids;
    private final SparseArray<byte[]> mManufacturerSpecificData;

    private PbBleScanRecord(List<ParcelUuid> serviceUuids, SparseArray<byte[]> manufacturerSpecificData) {
        mServiceUuids = serviceUuids;
        mManufacturerSpecificData = manufacturerSpecificData;
    }

    /**
     * @return the service UUIDs advertised, or null when there are none
     */
    public List<ParcelUuid> getServiceUuids() {
        return mServiceUuids;
    }

    /**
     * @return the manufacturer specific data by company identifier (read little-endian); the
     *         values hold the bytes after the identifier
     */
    public SparseArray<byte[]> getManufacturerSpecificData() {
        return mManufacturerSpecificData;
    }

    /**
     * @return the parsed record, or null when the bytes are null or malformed
     */
    public static PbBleScanRecord parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }

        final List<ParcelUuid> serviceUuids = new ArrayList<>();
        final SparseArray<byte[]> manufacturerData = new SparseArray<>();
        int position = 0;
        while (position < scanRecord.length) {
            final int length = scanRecord[position++] & 0xFF;
            // A zero length ends the significant part; the rest is padding.
            if (length == 0) {
                break;
            }
            if (position + length > scanRecord.length) {
                return null;
            }
            final int type = scanRecord[position] & 0xFF;
            final int dataStart = position + 1;
            final int dataLength = length - 1;
            switch (type) {
                case AD_SERVICE_UUIDS_16_BIT_PARTIAL:
                case AD_SERVICE_UUIDS_16_BIT_COMPLETE:
                    addServiceUuids(scanRecord, dataStart, dataLength, 2, serviceUuids);
                    break;
                case AD_SERVICE_UUIDS_32_BIT_PARTIAL:
                case AD_SERVICE_UUIDS_32_BIT_COMPLETE:
                    addServiceUuids(scanRecord, dataStart, dataLength, 4, serviceUuids);
                    break;
                case AD_SERVICE_UUIDS_128_BIT_PARTIAL:
                case AD_SERVICE_UUIDS_128_BIT_COMPLETE:
                    addServiceUuids(scanRecord, dataStart, dataLength, 16, serviceUuids);
                    break;
                case AD_MANUFACTURER_SPECIFIC_DATA:
                    if (dataLength < 2) {
                        return null;
                    }
                    final int companyId = ((scanRecord[dataStart + 1] & 0xFF) << 8) | (scanRecord[dataStart] & 0xFF);
                    final byte[] data = new byte[dataLength - 2];
                    System.arraycopy(scanRecord, dataStart + 2, data, 0, data.length);
                    manufacturerData.put(companyId, data);
                    break;
                default:
                    break;
            }
            position += length;
        }

        return new PbBleScanRecord(serviceUuids.isEmpty() ? null : serviceUuids, manufacturerData);
    }

    /**
     * UUIDs of each size come least significant byte first; short ones widen to the base UUID.
     */
    private static void addServiceUuids(byte[] bytes, int start, int length, int uuidLength, List<ParcelUuid> out) {
        final ByteBuffer buffer = ByteBuffer.wrap(bytes, start, length).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() >= uuidLength) {
            final UUID uuid;
            if (uuidLength == 16) {
                final long least = buffer.getLong();
                final long most = buffer.getLong();
                uuid = new UUID(most, least);
            } else {
                final long value = (uuidLength == 2) ? (buffer.getShort() & 0xFFFFL) : (buffer.getInt() & 0xFFFFFFFFL);
                uuid = new UUID(BASE_UUID_MOST | (value << 32), BASE_UUID_LEAST);
            }
            out.add(new ParcelUuid(uuid));
        }
    }
}
