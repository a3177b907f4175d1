/*
 * Turns a #DRAGON advertisement into a short-click trigger, or returns null. It accepts one
 * manufacturer id and then applies the name-or-whitelist check and the service UUID filter. It
 * rebuilds a MAC address from the id and four payload bytes and requires it to match the device
 * address. It keeps only model bytes 2 and 3 and records the model through setModelNumber. Every
 * field is a single byte, so the buffer's byte order never matters and is left untouched.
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
 * #DRAGON Device Parser
 */
public class PbBleDeviceParserDragon extends PbBleDeviceParser {
    private static final String logTag = PbLog.TAG(PbBleDeviceParserDragon.class);

    public interface Actions {
        int NONE = 0;
        int CLICK_SHORT = 1;
    }

    /**
     * The filter has no MAC address prefix, and parse never calls matchesAddress, so the address
     * check here comes only from the payload comparison.
     */
    public PbBleDeviceParserDragon() {
        super(logTag, new DeviceFilter().addName("bralara").addServiceUuid(PbGattUuids.BRALARA_MOTION_DATA_SERVICE));
    }

    @Override
    protected Set<PbBleDeviceTriggers.Trigger<?>> parse(@NonNull BluetoothDevice bluetoothDevice, List<ParcelUuid> serviceUuids, short manufacturerId,
            @NonNull ByteBuffer manufacturerData, PbBleDeviceParserCallbacks parserCallbacks) {
        // Call our super and let them set stuff up...
        super.parse(bluetoothDevice, serviceUuids, manufacturerId, manufacturerData, parserCallbacks);
        // 2574 is 0x0A0E, so the rebuilt address must begin "0E:0A".
        if (manufacturerId != 2574) {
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
        // Both bytes are read before any check, so the payload needs at least six bytes; fewer
        // throws BufferUnderflowException, which this method does not catch.
        byte actionAndButtonId = manufacturerData.get();
        byte modelNumber = manufacturerData.get();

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

        // Only models 2 and 3 are accepted, and the model is recorded before the trigger set is
        // built.
        switch (modelNumber) {
        case 2:
        case 3:
            setModelNumber(modelNumber);
            Set<PbBleDeviceTriggers.Trigger<?>> triggers = new LinkedHashSet<PbBleDeviceTriggers.Trigger<?>>();
            // The trigger is set only when the combined byte equals exactly 1.
            triggers.add(new PbBleDeviceTriggers.TriggerShortClick(actionAndButtonId == Actions.CLICK_SHORT));
            return triggers;
        default:
            PbLog.w(logTag, "parse: Unknown Dragon model=" + modelNumber + "; ignoring");
            return null;
        }
    }

}
