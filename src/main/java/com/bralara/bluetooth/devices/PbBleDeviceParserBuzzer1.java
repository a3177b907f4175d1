package com.bralara.bluetooth.devices;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;

import com.bralara.common.bluetooth.PbBluetoothUtils;
import com.bralara.common.bluetooth.PbGattUuids;
import com.bralara.common.logging.PbLog;
import com.bralara.common.util.PbStringUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * #BUZZER1 Device Parser
 */
public class PbBleDeviceParserBuzzer1 extends PbBleDeviceParser {
    private static final String logTag = PbLog.TAG(PbBleDeviceParserBuzzer1.class);

    public interface Actions {
        int NONE = 0;
        int CLICK_SHORT = 1;
    }

    /**
     * Only manufacturer ids and addresses from this parser's prefix can pass. Names "snck" and
     * "smartnock" can stand in for a user whitelist entry.
     */
    public PbBleDeviceParserBuzzer1() {
        super(logTag, new DeviceFilter().addMacAddressPrefix(BralaraMacAddressPrefix.BRALARA_BUZZER1).addName("snck").addName("smartnock")
                .addServiceUuid(PbGattUuids.BRALARA_BUZZER1_SERVICE));
    }

    /**
     * Checks run in this order: address prefix, manufacturer id, name or user whitelist, service
     * UUIDs, then the payload. Any miss returns null. The payload needs at least 6 bytes (4 MAC,
     * action, model); with fewer, get() throws BufferUnderflowException.
     */
    @Override
    protected Set<PbBleDeviceTriggers.Trigger<?>> parse(@NonNull BluetoothDevice bluetoothDevice, List<ParcelUuid> serviceUuids, short manufacturerId,
            @NonNull ByteBuffer manufacturerData, PbBleDeviceParserCallbacks parserCallbacks) {
        // Call our super and let them set stuff up...
        super.parse(bluetoothDevice, serviceUuids, manufacturerId, manufacturerData, parserCallbacks);
        final String bluetoothDeviceAddress = bluetoothDevice.getAddress();

        // Is this Bluetooth Device Address (aka MAC Address) okay?
        if (!matchesAddress(bluetoothDevice)) {
            getMacAddressManufacturer(bluetoothDeviceAddress);
            return null;
        }

        // 3854 is 0x0F0E. Its low byte 0x0E and high byte 0x0F become the first two MAC octets
        // below, so only addresses starting 0E:0F can match.
        if (manufacturerId != 3854) {
            return null;
        }

        // The remaining filters are based on device name -or- whitelisting-by-user...
        final String bluetoothDeviceName = bluetoothDevice.getName();
        final String bluetoothDeviceNameLower = (bluetoothDeviceName != null) ? bluetoothDeviceName.toLowerCase() : bluetoothDeviceName;
        if (!matchesName(bluetoothDevice) && !parserCallbacks.isWhitelisted(bluetoothDeviceNameLower, bluetoothDeviceAddress)) {
            return null;
        }

        // and our final filter is based on our service UUIDs supported...
        if (!matchesServiceUuids(serviceUuids)) {
            return null;
        }

        // We're good so far... let's try parsing our manufacturerData...
        // ------------------------------------------------------------------------------------
        final ByteOrder originalByteOrder = manufacturerData.order();
        try {
            // The finally block restores the original order, so the caller's buffer keeps its byte
            // order on every return path and on exceptions.
            manufacturerData.order(ByteOrder.LITTLE_ENDIAN);

            // DATA Bytes from this device have the following format...
            //
            // manufacturerId - 2 bytes; the first two bytes of the macAddress
            // macAddress - remaining 4 bytes
            // buttonAction - 1 byte; 1=short click
            // modelNumber - 1 byte (7)
            // alertLevel - 1 byte, optional
            byte manufacturerIdA = (byte) manufacturerId;
            byte manufacturerIdB = (byte) (manufacturerId >> 8);
            // Casting to byte keeps each %02X at two digits, because Formatter adds 256 to
            // negative bytes (-1 prints FF). Locale.US and uppercase X give the same form as
            // getAddress(), which the string equals below needs.
            String macAddress = String.format(Locale.US, "%02X:%02X:%02X:%02X:%02X:%02X", manufacturerIdA, manufacturerIdB, manufacturerData.get(), // MAC
                    manufacturerData.get(), // MAC
                    manufacturerData.get(), // MAC
                    manufacturerData.get() // MAC
                    );
            if (macAddress.equals("00:00:00:00:00:00")) {
                PbLog.w(logTag, bluetoothDeviceAddress + " parse: #BUZZER1 DATA Unexpected macAddress is zero; ignoring");
                return null;
            }
            if (!bluetoothDeviceAddress.equals(macAddress)) {
                PbLog.w(logTag, bluetoothDeviceAddress + " parse: #BUZZER1 DATA Unexpected bluetoothDeviceAddress("
                        + PbStringUtils.quote(bluetoothDeviceAddress) + ") != macAddress("
                        + PbStringUtils.quote(PbBluetoothUtils.macAddressStringToPrettyString(macAddress)) + "); ignoring");
                return null;
            }
            byte buttonAction = manufacturerData.get();
            byte modelNumber = manufacturerData.get();

            // Only model 7 is accepted, the same value getModelNumber() returns.
            if (modelNumber != 7) {
                PbLog.w(logTag, bluetoothDeviceAddress + " parse: #BUZZER1 Unknown modelNumber=" + modelNumber + "; ignoring");
                return null;
            }

            setModelNumber(modelNumber);

            // Optional alertLevel byte; -1 when not present
            byte alertLevel = (manufacturerData.remaining() > 0) ? manufacturerData.get() : -1;

            // Create and return our parsed Triggers...
            Set<PbBleDeviceTriggers.Trigger<?>> triggers = new LinkedHashSet<PbBleDeviceTriggers.Trigger<?>>();
            // This trigger is always added. It is true only for action byte 1; every other value,
            // including NONE, gives false.
            triggers.add(new PbBleDeviceTriggers.TriggerShortClick(buttonAction == Actions.CLICK_SHORT));
            // A transmitted 0xFF reads as -1 here, so it is treated the same as an absent alert
            // level.
            if (alertLevel != -1) {
                triggers.add(new PbBleDeviceTriggers.TriggerAlertLevel(alertLevel));
            }
            return triggers;
        } finally {
            manufacturerData.order(originalByteOrder);
        }
    }

    @Override
    public int getModelNumber() {
        return 7;
    }

}
