/*
 * Integer codes for the events that can fire an action, plus two converters from a code to text.
 * One converter gives a debug label with the raw number appended. The other gives a localized name
 * read from string resources through a Context. Both are stateless switch lookups, and any code
 * they do not recognise falls to their default branch.
 */
package com.bralara.actions;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bralara.common.PbRuntime;

/**
 * Declared abstract so it cannot be instantiated directly; it serves only as a holder for int
 * constants and static helpers.
 */
public abstract class TriggerTypes {

    /**
     * Neither toString overload has a case for Unknown, so -1 falls to the default branch:
     * "UNKNOWN(-1)" in the debug form and the trigger_unknown resource in the localized form.
     */
    public static final int Unknown = -1;
    public static final int None = 0;
    /**
     * First and Last bound the real trigger codes, 1 to 9 inclusive, so a loop from First to Last
     * visits every trigger; None (0) and Unknown (-1) lie outside that range.
     */
    public static final int First = 1;

    /**
     * ShortClick shares the value of First, so the range always begins at the short click.
     */
    public static final int ShortClick = First;
    public static final int LongClick = 2;

    /**
     * A Pebble has been left behind.
     */
    public static final int LeftBehind = 3;

    /**
     * The phone has been moved.
     */
    public static final int Motion = 4;

    /**
     * The phones temperature has fallen below a specified value.
     */
    public static final int TemperatureBelow = 5;

    /**
     * The phones temperature has risen above a specified value.
     */
    public static final int TemperatureAbove = 6;

    /**
     * A BLE device that is not paired with the phone is detected nearby.
     */
    public static final int LostDeviceFound = 7;

    /**
     * Find my phone was requested.
     */
    public static final int FindMyPhone = 8;

    /**
     * The button was double clicked.
     */
    public static final int DoubleClick = 9;

    /**
     * Must be moved whenever a trigger with a higher value is added, otherwise range loops from
     * First to Last will skip it.
     */
    public static final int Last = DoubleClick;

    /**
     * Debug label built from the constant's name plus its number, for example LongClick gives
     * "LongClick(2)" and an unrecognised 42 gives "UNKNOWN(42)".
     */
    public static String toString(int trigger) {
        String result;
        switch(trigger) {
            case None:
                result = "None";
                break;
            case ShortClick:
                result = "ShortClick";
                break;
            case LongClick:
                result = "LongClick";
                break;
            case LeftBehind:
                result = "LeftBehind";
                break;
            case Motion:
                result = "Motion";
                break;
            case TemperatureBelow:
                result = "TemperatureBelow";
                break;
            case TemperatureAbove:
                result = "TemperatureAbove";
                break;
            case LostDeviceFound:
                result = "LostDeviceFound";
                break;
            case FindMyPhone:
                result = "FindMyPhone";
                break;
            case DoubleClick:
                result = "DoubleClick";
                break;
            default:
                result = "UNKNOWN";
                break;
        }
        // The number is appended in every branch, so even unknown codes stay identifiable in logs.
        result += "(" + trigger+ ")";
        return result;
    }
    
    /**
     * Localized counterpart of the debug form: a null context is rejected before any lookup, and
     * known codes return only the resource text, with no number appended.
     */
    public static String toString(@NonNull final Context context, int trigger) {
        PbRuntime.throwIllegalArgumentExceptionIfNull(context, "context");
        String result;
        switch(trigger) {
            case None:
                result = context.getString(R.string.trigger_none);
                break;
            case ShortClick:
                result = context.getString(R.string.trigger_short_click);
                break;
            case LongClick:
                result = context.getString(R.string.trigger_long_click);
                break;
            case LeftBehind:
                result = context.getString(R.string.trigger_left_behind);
                break;
            case Motion:
                result = context.getString(R.string.trigger_motion);
                break;
            case TemperatureBelow:
                result = context.getString(R.string.trigger_temperature_below);
                break;
            case TemperatureAbove:
                result = context.getString(R.string.trigger_temperature_above);
                break;
            case LostDeviceFound:
                result = context.getString(R.string.trigger_lost_device_found);
                break;
            case FindMyPhone:
                result = context.getString(R.string.trigger_find_my_phone);
                break;
            case DoubleClick:
                result = context.getString(R.string.trigger_double_click);
                break;
            default:
                // getString with an argument formats the resource using the trigger number, so
                // unknown codes still show their value.
                result = context.getString(R.string.trigger_unknown, trigger);
                break;
        }
        return result;
    }
}
