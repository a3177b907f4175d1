package com.bralara.bluetooth.devices;

/**
 * The tag model numbers, as the advertisement parsers and PbBleDeviceFactory use them:
 * Honey 0 and 1, Dragon 2 and 3, Stone 4 and 6, Finder 5, Buzzer1 7, Buzzer2 8.
 */
public final class PbBleDeviceModelNumbers {

    private static final String[] NAMES = { "Honey", "Honey", "Dragon", "Dragon", "Stone", "Finder", "Stone", "Buzzer1", "Buzzer2" };

    private PbBleDeviceModelNumbers() {
    }

    public static boolean isKnown(int modelNumber) {
        return modelNumber >= 0 && modelNumber < NAMES.length;
    }

    /**
     * E.g. 5 gives "Finder(5)" and 9 gives "Unknown(9)".
     */
    public static String toString(int modelNumber) {
        return (isKnown(modelNumber) ? NAMES[modelNumber] : "Unknown") + "(" + modelNumber + ")";
    }

    public static boolean isHoney(int modelNumber) {
        return modelNumber == 0 || modelNumber == 1;
    }

    public static boolean isStone(int modelNumber) {
        return modelNumber == 4 || modelNumber == 6;
    }

    public static boolean isFinder(int modelNumber) {
        return modelNumber == 5;
    }

    /**
     * The model a tag has when nothing else tells, from its MAC address prefix (as the parsers'
     * filters match it) or from its advertised name; -1 when neither is known.
     */
    public static int getDefaultModelNumber(String macAddressOrName) {
        if (macAddressOrName == null) {
            return -1;
        }
        final String key = macAddressOrName.toLowerCase();
        final String prefix = (key.length() == 17) ? PbBleDeviceParser.getMacAddressManufacturer(key) : null;
        if (prefix != null) {
            switch (prefix) {
                case "0e0a":
                case "0e0b":
                    return 0;
                case "0e0c":
                    return 4;
                case "0e0e":
                    return 5;
                case "0e0f":
                    return 7;
                case "0e10":
                    return 8;
                default:
                    return -1;
            }
        }
        switch (key) {
            case "bralara":
            case "signal":
                return 0;
            case "fndr":
                return 5;
            case "snck":
            case "smartnock":
                return 7;
            case "bcmk":
                return 8;
            default:
                return -1;
        }
    }
}
