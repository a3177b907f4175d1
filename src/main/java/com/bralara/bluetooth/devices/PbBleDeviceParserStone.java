/*
 * Turns raw Stone advertisement payloads into a set of property triggers for the device layer.
 * parse first lets the base parser run and drops devices whose address fails matchesAddress. It
 * then branches on the manufacturer id: id 76 carries a 128-bit region UUID that selects a fixed
 * trigger set, and id 3086 carries service data whose button action, motion, temperature, battery
 * and model fields become live trigger values. An unrecognised id, region or service yields null.
 * The service-data branch switches the shared buffer to little-endian and restores the caller's
 * byte order in a finally block, even when a read underflows or the model is rejected.
 */
package com.bralara.bluetooth.devices;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;

import com.bralara.bluetooth.devices.PbBleDeviceTriggers.Trigger;
import com.bralara.bluetooth.devices.PbBleDeviceTriggers.TriggerBatteryLevelMilliVolts;
import com.bralara.bluetooth.devices.PbBleDeviceTriggers.TriggerContinuousScan;
import com.bralara.bluetooth.devices.PbBleDeviceTriggers.TriggerLongClick;
import com.bralara.bluetooth.devices.PbBleDeviceTriggers.TriggerMotion;
import com.bralara.bluetooth.devices.PbBleDeviceTriggers.TriggerShortClick;
import com.bralara.bluetooth.devices.PbBleDeviceTriggers.TriggerTemperatureCelsius;
import com.bralara.common.bluetooth.PbGattUuids;
import com.bralara.common.logging.PbLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class PbBleDeviceParserStone extends PbBleDeviceParser {

    private static final String logTag = PbLog.TAG(PbBleDeviceParserStone.class);

    /**
     * parse compares only CLICK_SHORT and CLICK_LONG, and by equality with the low nibble, so a
     * nibble of 3 sets neither click trigger even though it holds both bits.
     */
    public static interface Actions {
        public static final int NONE = 0x0000;
        public static final int CLICK_SHORT = 0x0001;
        public static final int CLICK_LONG = 0x0002;
        public static final int PERIODIC_UPDATE = 0x0004;
    }

    /**
     * parse matches these by switching on UUID.toString(), which yields lowercase hyphenated text,
     * so the constants must keep that exact form; an advertisement carrying TRACKING_FINDER
     * reaches the default branch and yields null.
     */
    public static interface Regions {
        // Region UUID for a finder.
        public static final String TRACKING_FINDER = "d149cb95-f212-4a20-8a17-e3a2f508c1aa";

        // Region UUID for tracking a stone.
        public static final String TRACKING_STONE = "d149cb95-f212-4a20-8a17-e3a2f508c1ff";

        // Region UUID of the motion triggered advertisement.
        public static final String MOTION = "d149cb95-f212-4a20-8a17-e3a2f508c1ee";

        // Region UUID of the interrupt advertisement.
        public static final String INTERRUPT = "d149cb95-f212-4a20-8a17-e3a2f508c1cc";
    }

    /**
     * Hands the base class a filter built from the Stone MAC address prefix and the Stone service
     * UUID.
     */
    public PbBleDeviceParserStone() {
        super(logTag, new PbBleDeviceParser.DeviceFilter()
            .addMacAddressPrefix(BralaraMacAddressPrefix.BRALARA_STONE)
            .addServiceUuid(PbGattUuids.BRALARA_STONE_SERVICE)
        );
    }

    @Override
    protected Set<Trigger<?>> parse(
        @NonNull BluetoothDevice bluetoothDevice,
        List<ParcelUuid> serviceUuids,
        short mfrId,
        @NonNull ByteBuffer data,
        PbBleDeviceParser.PbBleDeviceParserCallbacks callbacks
    ) {
        super.parse(bluetoothDevice, serviceUuids, mfrId, data, callbacks);
        bluetoothDevice.getAddress();
        // A device rejected by the address check gets null, the same result as an unrecognised
        // payload.
        if (!matchesAddress(bluetoothDevice)) {
            return null;
        }
        switch (mfrId) {
            case 76:
                // Region advertisement, identified by its UUID.
                data.get();
                // Two leading bytes are skipped, then the UUID is built from two longs read in the
                // buffer's current byte order, most significant half first, and the two shorts and
                // one byte after it are consumed without use.
                data.get();
                long advtTrackingId = data.getLong();
                String advtUuid = new UUID(advtTrackingId, data.getLong()).toString();
                data.getShort();
                data.getShort();
                data.get();
                // Each region builds a new LinkedHashSet; because Trigger.equals compares only the
                // class, a set holds at most one trigger per type, and the click triggers here
                // carry false with sequence -1.
                switch (advtUuid) {
                    case Regions.TRACKING_STONE:
                        Set<Trigger<?>> triggers = new LinkedHashSet<>();
                        triggers.add(new TriggerShortClick(false));
                        triggers.add(new TriggerLongClick(false));
                        triggers.add(new TriggerMotion(false));
                        return triggers;
                    case Regions.INTERRUPT:
                        triggers = new LinkedHashSet<>();
                        // Only the INTERRUPT region adds a continuous-scan trigger, passing 2000
                        // as its durationMillis.
                        triggers.add(new TriggerContinuousScan(2000));
                        triggers.add(new TriggerShortClick(false));
                        triggers.add(new TriggerLongClick(false));
                        return triggers;
                    case Regions.MOTION:
                        triggers = new LinkedHashSet<>();
                        // The MOTION region is the one case in this branch that reports motion as
                        // true.
                        triggers.add(new TriggerMotion(true));
                        triggers.add(new TriggerShortClick(false));
                        triggers.add(new TriggerLongClick(false));
                        return triggers;
                    default:
                        break;
                }

                // An unmatched region UUID falls through to the final return null.
                break;
            case 3086:
                // Service data advertisement.
                for (ParcelUuid uuid : serviceUuids) {
                    // Only the first service UUID equal to the Stone service is decoded; if none
                    // matches, the loop ends and the case breaks to return null.
                    if (PbGattUuids.BRALARA_STONE_SERVICE.equals(uuid.getUuid())) {
                        // These two shorts are read in the buffer's incoming byte order, before
                        // the switch to little-endian below.
                        data.getShort();
                        data.getShort();
                        ByteOrder order = data.order();
                        data.order(ByteOrder.LITTLE_ENDIAN);

                        Set<Trigger<?>> triggers;
                        try {
                            // High nibble: sequence, low nibble: action.
                            byte cmdAndSeq = data.get();
                            // The mask is needed because >> sign-extends the byte: 0xA2 gives
                            // sequence 10 and action 2 (long click), while 0x31 gives sequence 3
                            // and action 1 (short click).
                            byte sequence = (byte) ((cmdAndSeq >> 4) & 0x0F);
                            byte action = (byte) (cmdAndSeq & 0x0F);
                            byte motion = data.get();

                            // Both are signed little-endian 16-bit fields: bytes 0x74 0x0B decode
                            // to 2932 mV, and bytes 0xF6 0xFF decode to -10 degrees.
                            short temperatureCelsius = data.getShort();
                            short batteryMilliVolts = data.getShort();

                            // If the buffer ends before these four shorts, getShort throws
                            // BufferUnderflowException, which leaves parse after the finally block
                            // restores the byte order.
                            data.getShort();
                            data.getShort();
                            data.getShort();
                            data.getShort();

                            // The tail is optional: with no extra bytes or only one, the model
                            // stays 4, and only a second extra byte supplies the model.
                            if (data.remaining() > 0) {
                                data.get();
                            }
                            byte modelNumber = 4;
                            if (data.remaining() > 0) {
                                modelNumber = data.get(); // Defaults to 4 when absent.
                            }

                            // Models 4 and 6 are stored via setModelNumber before any trigger is
                            // built; any other value logs a warning and returns null, with the
                            // finally block still running.
                            switch (modelNumber) {
                                case 4:
                                case 6:
                                    setModelNumber(modelNumber);
                                    break;
                                default:
                                    PbLog.w(logTag, "parse: Unknown Stone modelNumber=" + modelNumber + "; ignoring");
                                    return null;
                            }

                            triggers = new LinkedHashSet<>();
                            // Each click trigger carries the decoded sequence and is true only
                            // when the action nibble equals its constant exactly.
                            triggers.add(new TriggerShortClick(action == Actions.CLICK_SHORT, sequence));
                            triggers.add(new TriggerLongClick(action == Actions.CLICK_LONG, sequence));
                            // motion is a signed byte, so only 1 to 127 count as moved; 0 and 0x80
                            // to 0xFF read as not moved.
                            triggers.add(new TriggerMotion(motion > 0));
                            triggers.add(new TriggerTemperatureCelsius(temperatureCelsius));
                            triggers.add(new TriggerBatteryLevelMilliVolts(batteryMilliVolts));
                        } finally {
                            // Restores the order saved before the switch, so the buffer leaves
                            // parse with its original byte order whichever way the try exits.
                            data.order(order);
                        }
                        return triggers;
                    }
                }
                break;
            default:
                break;
        }
        return null;
    }
}
