/*
 * Stand-in for a Bralara BLE tag (a Finder, model 5, or a Honey, model 0/1), used by tests in place
 * of the hardware. It sends the tag's advertisements, in the format the app's parsers read, to
 * the scans running on Robolectric's Bluetooth adapter and LE scanner shadows, and answers a
 * GATT connection (ShadowBluetoothDevice / ShadowBluetoothGatt): service discovery, RSSI reads
 * (which it counts, and can fail) and the alert write that beeps it, which it records.
 */
package com.bralara.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bralara.common.bluetooth.PbGattUuid;
import com.bralara.common.bluetooth.PbGattUuids;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class StandInBleTag {

    private final BluetoothAdapter mAdapter;
    private final BluetoothDevice mDevice;
    private final byte[] mMac = new byte[6];
    private final int mModelNumber;
    private final BluetoothGattService mAlertService;
    private final PbGattUuid mAlertCharacteristicUuid;
    private final List<byte[]> mAlertWrites = new ArrayList<>();

    private int mRssi = -60;
    private int mBatteryMilliVolts = 3000;
    private int mTemperatureCelsius = 20;
    private boolean mPressed;
    private int mPressCount;
    private int mRssiReads;
    private int mRssiReadsToFail;

    /** A Finder (model 5); its address starts 0E:0E. */
    public static StandInBleTag finder(Context context, String address) {
        return new StandInBleTag(context, address, 5, "FNDR", PbGattUuids.BRALARA_FINDER_SERVICE, PbGattUuids.BRALARA_FINDER_CHARACTERISTIC1);
    }

    /** A Honey of the given model (0 or 1); its address starts 0E:0A or 0E:0B. */
    public static StandInBleTag honey(Context context, String address, int modelNumber) {
        return new StandInBleTag(context, address, modelNumber, "Bralara", PbGattUuids.IMMEDIATE_ALERT_SERVICE, PbGattUuids.ALERT_LEVEL);
    }

    private StandInBleTag(Context context, String address, int modelNumber, String name, PbGattUuid alertService, PbGattUuid alertCharacteristic) {
        mAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mDevice = mAdapter.getRemoteDevice(address);
        mModelNumber = modelNumber;
        final String[] octets = address.split(":");
        for (int i = 0; i < 6; i++) {
            mMac[i] = (byte) Integer.parseInt(octets[i], 16);
        }
        shadowOf(mDevice).setName(name);
        shadowOf(mDevice).setGattConnectionInterceptor(this::answerConnection);

        mAlertCharacteristicUuid = alertCharacteristic;
        mAlertService = new BluetoothGattService(alertService.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mAlertService.addCharacteristic(new BluetoothGattCharacteristic(alertCharacteristic.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
    }

    public StandInBleTag setBatteryMilliVolts(int milliVolts) {
        mBatteryMilliVolts = milliVolts;
        return this;
    }

    public StandInBleTag setTemperatureCelsius(int celsius) {
        mTemperatureCelsius = celsius;
        return this;
    }

    /**
     * Sends one advertisement, with the button pressed or released, to every scan running.
     */
    public void advertise(boolean pressed) {
        if (pressed && !mPressed) {
            mPressCount++;
        }
        mPressed = pressed;
        final byte[] record = (mModelNumber == 5) ? finderRecord() : honeyRecord();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(mAdapter).getLeScanCallbacks())) {
            callback.onLeScan(mDevice, mRssi, record);
        }
        final BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            final ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner);
            final ScanResult result = new ScanResult(mDevice, ScanRecord.parseFromBytes(record), mRssi, SystemClock.elapsedRealtimeNanos());
            for (ScanCallback callback : new ArrayList<>(shadowScanner.getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Fails the next RSSI reads, as a tag briefly out of reach does. */
    public StandInBleTag failRssiReads(int count) {
        mRssiReadsToFail = count;
        return this;
    }

    /** The RSSI reads answered so far, failed ones included. */
    public int getRssiReads() {
        return mRssiReads;
    }

    /** The values written to the alert characteristic, oldest first. */
    public List<byte[]> getAlertWrites() {
        return mAlertWrites;
    }

    public boolean isConnected() {
        for (BluetoothGatt gatt : shadowOf(mDevice).getBluetoothGatts()) {
            if (shadowOf(gatt).isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finder: flags, name, its vendor service, and manufacturer data 0E 0E + 14 bytes: MAC octets
     * 3-6, 0, flags (sequence << 4 | button), 0, last action, temperature and battery (int16 LE), 0, 0.
     */
    private byte[] finderRecord() {
        final ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(PbGattUuids.BRALARA_FINDER_SERVICE.getUuid().getLeastSignificantBits());
        uuid.putLong(PbGattUuids.BRALARA_FINDER_SERVICE.getUuid().getMostSignificantBits());
        final ByteBuffer data = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        data.put(mMac);
        data.put((byte) 0);
        data.put((byte) (((mPressCount & 0x0F) << 4) | (mPressed ? 1 : 0)));
        data.put((byte) 0);
        data.put((byte) mPressCount);
        data.putShort((short) mTemperatureCelsius);
        data.putShort((short) mBatteryMilliVolts);
        data.putShort((short) 0);
        return record(mDevice.getName(), (byte) 0x07, uuid.array(), data.array());
    }

    /**
     * Honey: flags, name, services 1802, 1803, 1804, 180F, and manufacturer data 0E 0A|0B + MAC
     * octets 3-6, button (1 = pressed), model.
     */
    private byte[] honeyRecord() {
        final byte[] uuids = { 0x02, 0x18, 0x03, 0x18, 0x04, 0x18, 0x0F, 0x18 };
        final byte[] data = new byte[8];
        System.arraycopy(mMac, 0, data, 0, 6);
        data[6] = (byte) (mPressed ? 1 : 0);
        data[7] = (byte) mModelNumber;
        return record(mDevice.getName(), (byte) 0x03, uuids, data);
    }

    private static byte[] record(String name, byte uuidType, byte[] uuids, byte[] manufacturerData) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(name.length() + 1);
        out.write(0x09);
        out.writeBytes(name.getBytes());
        out.write(uuids.length + 1);
        out.write(uuidType);
        out.writeBytes(uuids);
        out.write(manufacturerData.length + 1);
        out.write(0xFF);
        out.writeBytes(manufacturerData);
        return out.toByteArray();
    }

    /**
     * Offers the alert service, records the alert writes, and reports the connection a moment
     * later, as a tag would.
     */
    private void answerConnection(BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(mAlertService);
        shadowGatt.setRssi(mRssi);
        shadowGatt.setGattCallback(new RecordingCallback(shadowGatt.getGattCallback()));
        final String address = mDevice.getAddress();
        new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(address));
    }

    private final class RecordingCallback extends BluetoothGattCallback {
        private final BluetoothGattCallback mApp;

        RecordingCallback(BluetoothGattCallback app) {
            mApp = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mApp.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mApp.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mApp.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (mAlertCharacteristicUuid.equals(characteristic)) {
                mAlertWrites.add(characteristic.getValue().clone());
            }
            mApp.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mApp.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mApp.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            mRssiReads++;
            mApp.onReadRemoteRssi(gatt, rssi, (mRssiReadsToFail-- > 0) ? BluetoothGatt.GATT_FAILURE : status);
        }
    }
}
