/*
 * Turns a #BUZZER2 advertisement into a set of triggers, or returns null to reject it. After the
 * base parse call, parse checks in order the MAC prefix, the manufacturer id, the name or user
 * whitelist, and the service UUIDs. It then rebuilds a MAC address from the id and the first four
 * payload bytes and requires it to equal the device address. Only after that does it read the
 * button, flag, temperature and battery fields. The buffer is switched to little-endian for this
 * read and restored afterwards, so the caller gets its buffer back in the byte order it had.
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
import java.nio.ByteOrder;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * #BUZZER2 Device Parser
 */
public class PbBleDeviceParserBuzzer2 extends PbBleDeviceParser {
    private static final String logTag = PbLog.TAG(PbBleDeviceParserBuzzer2.class);

    /**
     * Finder's Actions interface extends this one, so CLICK_LONG and CLICK_DOUBLE are also the
     * values Finder compares its two button-action bits against.
     */
    public interface Actions {
        int NONE = 0;
        int CLICK_SHORT = 1;
        int CLICK_LONG = 2;
        int CLICK_DOUBLE = 3;
    }

    /**
     * The values are 0, 1, 2 and 4, so 3 is not a sequence; Finder's ActionSequence extends this
     * interface.
     */
    public interface ActionSequence {
        int NeverPressed = 0;
        int JustPressed = 1;
        int Resetting = 2;
        int PressedBefore = 4;
    }

    /**
     * Maps a sequence value to its name, so 4 with includeNumeric gives "PressedBefore(4)", and 3
     * without it gives "Unknown".
     */
    public static String actionSequanceToString(int buzzer2ActionSequance, boolean includeNumeric) {
        String result;
        switch (buzzer2ActionSequance) {
        case ActionSequence.NeverPressed:
            result = "NeverPressed";
            break;
        case ActionSequence.JustPressed:
            result = "JustPressed";
            break;
        case ActionSequence.Resetting:
            result = "Resetting";
            break;
        case ActionSequence.PressedBefore:
            result = "PressedBefore";
            break;
        default:
            result = "Unknown";
            break;
        }
        // The number is appended even for unmatched values, so 9 gives "Unknown(9)".
        if (includeNumeric) {
            result += "(" + buzzer2ActionSequance + ")";
        }
        return result;
    }

    /**
     * The filter stores a MAC prefix, a name and a service UUID; parse applies them through
     * matchesAddress, matchesName and matchesServiceUuids.
     */
    public PbBleDeviceParserBuzzer2() {
        super(logTag, new DeviceFilter().addMacAddressPrefix(BralaraMacAddressPrefix.BRALARA_BUZZER2).addName("bcmk").addServiceUuid(PbGattUuids.BRALARA_BUZZER2_SERVICE));
    }

    @Override
    protected Set<PbBleDeviceTriggers.Trigger<?>> parse(@NonNull BluetoothDevice bluetoothDevice, List<ParcelUuid> serviceUuids, short manufacturerId,
            @NonNull ByteBuffer manufacturerData, PbBleDeviceParserCallbacks parserCallbacks) {
        // Call our super and let them set stuff up...
        super.parse(bluetoothDevice, serviceUuids, manufacturerId, manufacturerData, parserCallbacks);
        final String bluetoothDeviceAddress = bluetoothDevice.getAddress();

        // Is this Bluetooth Device Address (aka MAC Address) okay?
        if (!matchesAddress(bluetoothDevice)) {
            // Devices outside the address prefix are rejected before the manufacturer id is
            // examined.
            return null;
        }

        // Declared outside the try so the value built inside it can be returned after the finally
        // block has restored the byte order.
        Set<PbBleDeviceTriggers.Trigger<?>> triggers;
        switch (manufacturerId) {
        case 0x004C:
            // iBeacon advertisement; not handled
            PbLog.w(logTag, bluetoothDeviceAddress + " parse: #BUZZER2 IBEACON -- UNHANDLED --------");
            return null;
        // Only this id goes on to name, UUID and payload checks; any other id reaches the default
        // branch and returns null.
        case 0x100E:
            String bluetoothName = bluetoothDevice.getName();
            // A null name stays null and is passed to isWhitelisted like that, so a nameless
            // device can still pass through the whitelist.
            String bluetoothNameLwr = bluetoothName != null ? bluetoothName.toLowerCase() : bluetoothName;
            // The remaining filters are based on device name -or- whitelisting-by-user...
            if (!matchesName(bluetoothDevice) && !parserCallbacks.isWhitelisted(bluetoothNameLwr, bluetoothDeviceAddress)) {
                return null;
            }
            // and our final filter is based on our service UUIDs supported...
            if (!matchesServiceUuids(serviceUuids)) {
                return null;
            }

            // We're good so far... let's try parsing our manufacturerData...
            // ------------------------------------------------------------------------------------
            final ByteOrder originalByteOrder = manufacturerData.order();
            // Every return inside this try, including the early rejections, still runs the finally
            // block that restores the caller's byte order.
            try {
                // Only the two getShort reads depend on this order; every other field is a single
                // byte.
                manufacturerData.order(ByteOrder.LITTLE_ENDIAN);

                // DATA Bytes from this device have the following format...
                //
                // manufacturerId - 2 bytes; the first two bytes of the macAddress
                // macAddress - remaining 4 bytes
                // buttonAction - 1 byte (ignored)
                // followed, when present, by flags, temperature and battery level
                byte manufacturerIdA = (byte) manufacturerId;
                // The cast keeps only the low eight bits after the shift, so for 0x100E this gives
                // A = 0x0E and B = 0x10, and the address must begin "0E:10".
                byte manufacturerIdB = (byte) (manufacturerId >> 8);
                // %02X prints a negative byte as its unsigned value, for example 0xAB as "AB",
                // which yields the upper-case, colon-separated form compared below.
                String macAddress = String.format(Locale.US, "%02X:%02X:%02X:%02X:%02X:%02X", manufacturerIdA, manufacturerIdB, manufacturerData.get(), // MAC
                        manufacturerData.get(), // MAC
                        manufacturerData.get(), // MAC
                        manufacturerData.get() // MAC
                        );
                // Treats an all-zero address as invalid and rejects it.
                if (macAddress.equals("00:00:00:00:00:00")) {
                    PbLog.w(logTag, bluetoothDeviceAddress + " parse: #BUZZER2 DATA Unexpected macAddress is zero; ignoring");
                    return null;
                }
                // The exact string match ties the payload to the advertising device, so a payload
                // copied from another address is rejected.
                if (!bluetoothDeviceAddress.equals(macAddress)) {
                    PbLog.w(logTag, bluetoothDeviceAddress + " parse: #BUZZER2 DATA Unexpected bluetoothDeviceAddress("
                            + PbStringUtils.quote(bluetoothDeviceAddress) + ") != macAddress("
                            + PbStringUtils.quote(PbBluetoothUtils.macAddressStringToPrettyString(macAddress)) + "); ignoring");
                    return null;
                }
                // Reading this byte moves the position to the optional flags byte that follows.
                byte buttonAction = manufacturerData.get();

                // Create and return our parsed Triggers...
                triggers = new LinkedHashSet<PbBleDeviceTriggers.Trigger<?>>();
                // A seven-byte payload (four MAC bytes, one button byte and no more) yields only
                // an advertisement-speed trigger with the value 1.
                if (manufacturerData.remaining() == 0) {
                    triggers.add(new PbBleDeviceTriggers.TriggerAdvertisementSpeed(1));
                    return triggers;
                }

                // Parse Buzzer2 bit flags
                //
                // MASK 0x04: advertisement packet speed
                // MASK 0x08: flashing/beeping {0: not flashing/beeping, 1: flashing/beeping}
                byte advFeatureFlag = (byte) (manufacturerData.get() & 0x0000000F);
                // The flags are masked to their low nibble first; for 0x0C, 0x0C & 0x04 = 4, and 4
                // >> 2 gives speed 1.
                byte advertisement_speed = (byte) ((advFeatureFlag & 0x04) >> 2);
                // For the same 0x0C, 0x0C & 0x08 = 8, and 8 >> 3 gives 1, so beeping is on.
                byte beeping_flash_status = (byte) ((advFeatureFlag & 0x08) >> 3);
                // ignored
                @SuppressWarnings("unused")
                byte pb_service_to_add_flag = manufacturerData.get();
                // ignored
                @SuppressWarnings("unused")
                byte pb_buzzer2_flag = manufacturerData.get();
                // temperature
                short temperatureCelsius = manufacturerData.getShort();
                // battery
                short batteryMv = manufacturerData.getShort();
                // ignored
                @SuppressWarnings("unused")
                byte pb_buzzer2_action_sequence = manufacturerData.get();
                // ignored
                @SuppressWarnings("unused")
                byte pb_buzzer2_clicks_counter = manufacturerData.get();

                // Add Triggers:
                triggers.add(new PbBleDeviceTriggers.TriggerBeepingAndFlashing(beeping_flash_status == 1));
                // After the flags byte, eight more bytes must follow; fewer makes a get call throw
                // BufferUnderflowException, which leaves this method after the finally block runs.
                triggers.add(new PbBleDeviceTriggers.TriggerTemperatureCelsius(temperatureCelsius));
                // The value is the raw little-endian short, so bytes 0x1C 0x0C give 0x0C1C = 3100
                // mV.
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
        // Returns the fixed value 8, whatever the payload says; this parser never calls
        // setModelNumber.
        return 8;
    }

}
