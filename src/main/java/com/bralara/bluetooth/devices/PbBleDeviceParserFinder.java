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
import java.util.UUID;

/**
 * #FINDER Device Parser
 */
public class PbBleDeviceParserFinder extends PbBleDeviceParser {
    private static final String logTag = PbLog.TAG(PbBleDeviceParserFinder.class);

    /**
     * This inherits NONE through CLICK_DOUBLE (0 to 3), exactly the range of the two-bit button
     * field parsed below.
     */
    public interface Actions extends PbBleDeviceParserBuzzer2.Actions {
    }

    /**
     * These are the same values as Buzzer2. Here they are taken from the upper nibble of the flags
     * byte.
     */
    public interface ActionSequence extends PbBleDeviceParserBuzzer2.ActionSequence {
    }

    public PbBleDeviceParserFinder() {
        super(logTag, new DeviceFilter().addMacAddressPrefix(BralaraMacAddressPrefix.BRALARA_FINDER).addName("fndr").addServiceUuid(PbGattUuids.BRALARA_FINDER_SERVICE));
    }

    /**
     * matchesAddress runs for every id. The 0x004C branch then skips the name/whitelist and
     * service UUID checks and accepts a packet only on its beacon UUID. 0x0E0E is parsed fully,
     * and any other id returns null.
     */
    @Override
    protected Set<PbBleDeviceTriggers.Trigger<?>> parse(@NonNull BluetoothDevice bluetoothDevice, List<ParcelUuid> serviceUuids, short manufacturerId,
            @NonNull ByteBuffer manufacturerData, PbBleDeviceParserCallbacks parserCallbacks) {
        // Call our super and let them set stuff up...
        super.parse(bluetoothDevice, serviceUuids, manufacturerId, manufacturerData, parserCallbacks);
        final String bluetoothDeviceAddress = bluetoothDevice.getAddress();

        // Is this Bluetooth Device Address (aka MAC Address) okay?
        if (!matchesAddress(bluetoothDevice)) {
            return null;
        }

        Set<PbBleDeviceTriggers.Trigger<?>> triggers;

        switch (manufacturerId) {
        // This branch reads 23 bytes: type, length, 16-byte UUID, major, minor and tx power. With
        // fewer, it throws BufferUnderflowException. The buffer keeps the caller's byte order
        // here, while the string match below expects the UUID most significant byte first.
        case 0x004C:
            // iBeacon advertisement
            manufacturerData.get(); // skip the beacon type
            manufacturerData.get(); // skip the beacon length

            // Get the UUID
            long msb = manufacturerData.getLong();
            long lsb = manufacturerData.getLong();
            UUID uuid = new UUID(msb, lsb);
            String strUuid = uuid.toString();
            // Skip the major & minor
            manufacturerData.getShort();
            manufacturerData.getShort();
            // Skip tx power value
            manufacturerData.get();
            // Check the iBeacon UUID to validate this is one of our beacons
            switch (strUuid) {
            // UUID.toString() produces lowercase hex, so these literals must stay lowercase to
            // match.
            case "d149cb95-f212-4a20-8a17-e3a2f508c1aa":
            case "d149cb95-f212-4a20-8a17-e3a2f508c1ff":
                triggers = new LinkedHashSet<>();
                triggers.add(new PbBleDeviceTriggers.TriggerShortClick(false));
                triggers.add(new PbBleDeviceTriggers.TriggerLongClick(false));
                triggers.add(new PbBleDeviceTriggers.TriggerMotion(false));
                return triggers;
            // This UUID gets a continuous-scan trigger and click triggers but no motion trigger.
            case "d149cb95-f212-4a20-8a17-e3a2f508c1cc":
                triggers = new LinkedHashSet<>();
                triggers.add(new PbBleDeviceTriggers.TriggerContinuousScan(2000));
                triggers.add(new PbBleDeviceTriggers.TriggerShortClick(false));
                triggers.add(new PbBleDeviceTriggers.TriggerLongClick(false));
                return triggers;
            default:
                return null;
            }
        // 0x0E0E rebuilds to a MAC starting 0E:0E, so only such device addresses pass the
        // comparison below.
        case 0x0E0E:
            final String bluetoothDeviceName = bluetoothDevice.getName();
            final String bluetoothDeviceNameLower = (bluetoothDeviceName != null) ? bluetoothDeviceName.toLowerCase() : bluetoothDeviceName;
            // The remaining filters are based on device name -or- whitelisting-by-user...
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
                // Little-endian order is needed for the getShort() reads below. The finally block
                // restores the caller's order on every exit path.
                manufacturerData.order(ByteOrder.LITTLE_ENDIAN);

                // DATA Bytes from this device have the following format...
                //
                // manufacturerId - 2 bytes; the first two bytes of the macAddress
                // macAddress - remaining 4 bytes
                // 1 byte (ignored)
                // followed, when present, by flags, last action, temperature and battery level
                byte manufacturerIdA = (byte) manufacturerId;
                byte manufacturerIdB = (byte) (manufacturerId >> 8);
                String macAddress = String.format(Locale.US, "%02X:%02X:%02X:%02X:%02X:%02X", manufacturerIdA, manufacturerIdB, manufacturerData.get(), // MAC
                        manufacturerData.get(), // MAC
                        manufacturerData.get(), // MAC
                        manufacturerData.get() // MAC
                        );
                if (macAddress.equals("00:00:00:00:00:00")) {
                    PbLog.w(logTag, bluetoothDeviceAddress + " parse: #FINDER DATA Unexpected macAddress is zero; ignoring");
                    return null;
                }
                if (!bluetoothDeviceAddress.equals(macAddress)) {
                    PbLog.w(logTag, bluetoothDeviceAddress + " parse: #FINDER DATA Unexpected bluetoothDeviceAddress("
                            + PbStringUtils.quote(bluetoothDeviceAddress) + ") != macAddress("
                            + PbStringUtils.quote(PbBluetoothUtils.macAddressStringToPrettyString(macAddress)) + "); ignoring");
                    return null;
                }
                // The payload must be exactly 5 bytes or at least 14. Lengths from 6 to 13 throw
                // BufferUnderflowException partway through.
                manufacturerData.get();

                // Create and return our parsed Triggers...
                triggers = new LinkedHashSet<PbBleDeviceTriggers.Trigger<?>>();
                // A 5-byte payload yields only an advertisement speed of 1, with no click,
                // temperature or battery triggers.
                if (manufacturerData.remaining() == 0) {
                    triggers.add(new PbBleDeviceTriggers.TriggerAdvertisementSpeed(1));
                    return triggers;
                }

                // Parse Finder bit flags
                //
                // upper 4 bits: action sequence
                // lower 4 bits: status flags
                //   MASK 0x03: button action
                //   MASK 0x04: advertisement packet speed
                //   MASK 0x08: flashing/beeping {0: not flashing/beeping, 1: flashing/beeping}
                byte advFeatureFlag = manufacturerData.get();
                // Masking before the shift discards the sign extension of a negative byte.
                // Example: 0x9D gives sequence 9, status 0x0D, speed 1, button 1 (CLICK_SHORT) and
                // beeping 1.
                byte action_sequence = (byte) ((advFeatureFlag & 0x000000F0) >> 4);
                byte statusFlags = (byte) (advFeatureFlag & 0x0000000F);
                byte advertisement_speed = (byte) ((statusFlags & 0x04) >> 2);
                byte buttonAction = (byte) (statusFlags & 0x03);
                // ignored
                @SuppressWarnings("unused")
                byte pb_service_to_add_flag = manufacturerData.get();
                // last action
                byte lastAction = manufacturerData.get();
                // temperature
                short temperatureCelsius = manufacturerData.getShort();
                // battery
                short batteryMv = manufacturerData.getShort();
                // ignored
                manufacturerData.get();
                manufacturerData.get();

                triggers.add(new PbBleDeviceTriggers.TriggerBeepingAndFlashing((byte) ((statusFlags & 0x08) >> 3) == 1));
                // All three click triggers are always added, and at most one is true. Button value
                // 0 (NONE) makes all three false.
                triggers.add(new PbBleDeviceTriggers.TriggerShortClick(buttonAction == Actions.CLICK_SHORT, action_sequence, lastAction));
                triggers.add(new PbBleDeviceTriggers.TriggerLongClick(buttonAction == Actions.CLICK_LONG, action_sequence, lastAction));
                triggers.add(new PbBleDeviceTriggers.TriggerDoubleClick(buttonAction == Actions.CLICK_DOUBLE, action_sequence, lastAction));
                // Both readings are signed little-endian shorts. Bytes 0xB8 0x0B give 3000 for the
                // battery.
                triggers.add(new PbBleDeviceTriggers.TriggerTemperatureCelsius(temperatureCelsius));
                triggers.add(new PbBleDeviceTriggers.TriggerBatteryLevelMilliVolts(batteryMv));
                // Set advertisement speed status
                triggers.add(new PbBleDeviceTriggers.TriggerAdvertisementSpeed(advertisement_speed));
            } finally {
                manufacturerData.order(originalByteOrder);
            }
            return triggers;
        default:
            return null;
        }
    }

    @Override
    public int getModelNumber() {
        return 5;
    }

}
