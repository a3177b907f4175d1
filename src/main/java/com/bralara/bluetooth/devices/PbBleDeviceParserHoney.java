/*
 * Turns a #HONEY advertisement into a short-click trigger, or returns null. It accepts two
 * manufacturer ids and then applies the name-or-whitelist check and the service UUID filter. It
 * rebuilds a MAC address from the id and four payload bytes and requires it to match the device
 * address. It reads an optional model byte and keeps models 0 and 1, recording the model through
 * setModelNumber. All reads are single bytes, so the buffer's byte order is never changed.
 */
package com.bralara.bluetooth.devices;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;

import com.bralara.common.bluetooth.PbBluetoothUtils;
import com.bralara.common.bluetooth.PbGattUuids;
import com.bralara.common.logging.PbLog;
import com.bralara.common.util.PbStringUtils;

import java.nio.ByteBuffer;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * #HONEY Device Parser
 */
public class PbBleDeviceParserHoney extends PbBleDeviceParser {
    private static final String logTag = PbLog.TAG(PbBleDeviceParserHoney.class);

    /**
     * The payload's button byte is compared against CLICK_SHORT.
     */
    public interface Actions {
        int NONE = 0;
        int CLICK_SHORT = 1;
    }

    /**
     * The filter lists four service UUIDs and no MAC prefix, so the address check in parse comes
     * only from the payload comparison.
     */
    public PbBleDeviceParserHoney() {
        // This parser shares the "bralara" name and id 2574 with the Dragon parser. Only the
        // model byte separates what each one accepts.
        super(logTag, new DeviceFilter().addName("bralara").addName("signal").addServiceUuid(PbGattUuids.IMMEDIATE_ALERT_SERVICE)
                .addServiceUuid(PbGattUuids.LINK_LOSS_SERVICE).addServiceUuid(PbGattUuids.TX_POWER_SERVICE).addServiceUuid(PbGattUuids.BATTERY_SERVICE));
    }

    @Override
    protected Set<PbBleDeviceTriggers.Trigger<?>> parse(@NonNull BluetoothDevice bluetoothDevice, List<ParcelUuid> serviceUuids, short manufacturerId,
            @NonNull ByteBuffer manufacturerData, PbBleDeviceParserCallbacks parserCallbacks) {
        // Call our super and let them set stuff up...
        super.parse(bluetoothDevice, serviceUuids, manufacturerId, manufacturerData, parserCallbacks);
        // 2574 is 0x0A0E and 2830 is 0x0B0E, so the rebuilt address must begin "0E:0A" or "0E:0B".
        if (manufacturerId != 2574 && manufacturerId != 2830) {
            return null;
        }
        // The remaining filters are based on device name -or- whitelisting-by-user...
        final String bluetoothDeviceAddress = bluetoothDevice.getAddress();
        final String bluetoothDeviceName = bluetoothDevice.getName();
        // A null name stays null and is passed to isWhitelisted like that.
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
        Locale loc = Locale.US;
        byte manufacturerIdA = (byte) manufacturerId;
        byte manufacturerIdB = (byte) (manufacturerId >> 8);
        // The low byte of the id becomes the first octet and the high byte the second; %02X prints
        // each byte unsigned and in upper case.
        String macAddress = String.format(loc, "%02X:%02X:%02X:%02X:%02X:%02X", manufacturerIdA, manufacturerIdB, manufacturerData.get(), // MAC
                manufacturerData.get(), // MAC
                manufacturerData.get(), // MAC
                manufacturerData.get() // MAC
                );
        // The four MAC bytes and this byte are required, so a payload shorter than five bytes
        // throws BufferUnderflowException here.
        byte buttonAction = manufacturerData.get();
        // Optional modelNumber byte; 0 when not present
        byte modelNumber = 0;
        // With exactly five bytes the model stays 0 and is accepted below as model 0.
        if (manufacturerData.remaining() > 0) {
            modelNumber = manufacturerData.get();
        }

        if (PbStringUtils.isNullOrEmpty(macAddress)) {
            PbLog.w(logTag, "parse: Unexpected macAddress null/empty; ignoring");
            return null;
        }

        if (macAddress.equals("00:00:00:00:00:00")) {
            PbLog.w(logTag, "parse: Unexpected macAddress is zero; ignoring");
            return null;
        }
        // The exact string match ties the payload to the advertising device.
        if (!bluetoothDeviceAddress.equals(macAddress)) {
            PbLog.w(logTag, "parse: Unexpected bluetoothDeviceAddress(" + PbStringUtils.quote(bluetoothDeviceAddress) + ") != macAddress("
                    + PbStringUtils.quote(PbBluetoothUtils.macAddressStringToPrettyString(macAddress)) + "); ignoring");
            return null;
        }

        // Models 0 and 1 are accepted, whereas Dragon accepts 2 and 3 for id 2574, so a five-byte
        // payload with that id is accepted here as model 0.
        switch (modelNumber) {
        case 0:
        case 1:
            setModelNumber(modelNumber);
            Set<PbBleDeviceTriggers.Trigger<?>> triggers = new LinkedHashSet<PbBleDeviceTriggers.Trigger<?>>();
            // The trigger is set only when the button byte equals exactly 1.
            triggers.add(new PbBleDeviceTriggers.TriggerShortClick(buttonAction == Actions.CLICK_SHORT));
            return triggers;
        default:
            PbLog.w(logTag, "parse: Unknown Honey modelNumber=" + modelNumber + "; ignoring");
            return null;
        }
    }

}
