/*
 * Builds every GATT UUID the tags use as shared PbGattUuid constants the first time the class is
 * loaded, for comparison with discovered services and characteristics. Standard entries go through
 * sig and vendor entries through vendor. Both splice four hex digits into a fixed template, so
 * each argument must leave the result in the form ParcelUuid.fromString parses.
 */
package com.bralara.common.bluetooth;

/**
 * The GATT services and characteristics the tags use. The standard ones are the Bluetooth SIG's
 * 16-bit values on the Bluetooth base UUID. No file holds the vendor (BRALARA_*) values, so they
 * are chosen here, once; the stand-in tag used in tests takes them from here too.
 */
public final class PbGattUuids {

    private PbGattUuids() {
    }

    /**
     * Puts the 16-bit value into the Bluetooth base UUID, e.g. "180f" gives
     * 0000180f-0000-1000-8000-00805f9b34fb.
     */
    private static PbGattUuid sig(String shortUuid) {
        return new PbGattUuid("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Does the same splice on a fixed vendor template, e.g. "0100" gives
     * b1a10100-8d6f-4e2a-9c41-62b1a5f0e3d7; services below end in 00 and their characteristics
     * share the first two digits and end in 01.
     */
    private static PbGattUuid vendor(String shortUuid) {
        return new PbGattUuid("b1a1" + shortUuid + "-8d6f-4e2a-9c41-62b1a5f0e3d7");
    }

    public static final PbGattUuid IMMEDIATE_ALERT_SERVICE = sig("1802");
    public static final PbGattUuid LINK_LOSS_SERVICE = sig("1803");
    public static final PbGattUuid TX_POWER_SERVICE = sig("1804");
    public static final PbGattUuid DEVICE_INFORMATION_SERVICE = sig("180a");
    public static final PbGattUuid BATTERY_SERVICE = sig("180f");
    public static final PbGattUuid ENVIRONMENTAL_SENSING_SERVICE = sig("181a");

    public static final PbGattUuid ALERT_LEVEL = sig("2a06");
    public static final PbGattUuid BATTERY_LEVEL = sig("2a19");
    public static final PbGattUuid SERIAL_NUMBER = sig("2a25");
    public static final PbGattUuid FIRMWARE_REVISION = sig("2a26");
    public static final PbGattUuid HARDWARE_REVISION = sig("2a27");
    public static final PbGattUuid SOFTWARE_REVISION = sig("2a28");
    public static final PbGattUuid MANUFACTURER_NAME = sig("2a29");
    public static final PbGattUuid TEMPERATURE_CHARACTERISTIC = sig("2a6e");

    public static final PbGattUuid BRALARA_FINDER_SERVICE = vendor("0100");
    public static final PbGattUuid BRALARA_FINDER_CHARACTERISTIC1 = vendor("0101");
    public static final PbGattUuid BRALARA_BUZZER1_SERVICE = vendor("0200");
    public static final PbGattUuid BRALARA_BUZZER2_SERVICE = vendor("0300");
    public static final PbGattUuid BRALARA_STONE_SERVICE = vendor("0400");
    public static final PbGattUuid BRALARA_HONEY_TEMPERATURE_SERVICE = vendor("0500");
    public static final PbGattUuid BRALARA_HONEY_TEMPERATURE_CHARACTERISTIC = vendor("0501");
    public static final PbGattUuid BRALARA_MOTION_DATA_SERVICE = vendor("0600");
    public static final PbGattUuid BRALARA_MOTION_DATA_CHARACTERISTIC = vendor("0601");
    public static final PbGattUuid BRALARA_MOTION_EVENT_SERVICE = vendor("0700");
    public static final PbGattUuid BRALARA_MOTION_EVENT_CHARACTERISTIC = vendor("0701");
}
