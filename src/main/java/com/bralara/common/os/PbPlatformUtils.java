/*
 * Static helpers for Android UI code and device facts. All toast overloads funnel into one private
 * method that can pad the text. The toString methods render Bundles, recursing into nested ones,
 * and Intents as readable text. The keyboard helpers share showSoftInput. The version getters
 * share one PackageManager lookup whose failure falls back to the caller's default, and
 * getUserAgent combines the package, version, OS and device getters into one string.
 */
package com.bralara.common.os;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.bralara.common.util.PbStringUtils;

/**
 * Platform helpers: toasts, views and the keyboard, and facts about the app and the device.
 */
public final class PbPlatformUtils {

    /**
     * The class holds only static methods, so it is never instantiated.
     */
    private PbPlatformUtils() {
    }

    public static void toastLong(Context context, int resId) {
        // The string resource is resolved before delegating; a minimumChars of 0 means no padding,
        // since the padding loop never runs.
        toast(context, context.getString(resId), 0, Toast.LENGTH_LONG);
    }

    public static void toastLong(Context context, String text) {
        toast(context, text, 0, Toast.LENGTH_LONG);
    }

    /**
     * @param minimumChars The text is padded with spaces to at least this many characters, to widen short toasts.
     */
    public static void toastLong(Context context, String text, int minimumChars) {
        toast(context, text, minimumChars, Toast.LENGTH_LONG);
    }

    public static void toastLong(Context context, int resId, int minimumChars) {
        toast(context, context.getString(resId), minimumChars, Toast.LENGTH_LONG);
    }

    public static void toastShort(Context context, int resId) {
        toast(context, context.getString(resId), 0, Toast.LENGTH_SHORT);
    }

    public static void toastShort(Context context, String text) {
        toast(context, text, 0, Toast.LENGTH_SHORT);
    }

    public static void toastShort(Context context, String text, int minimumChars) {
        toast(context, text, minimumChars, Toast.LENGTH_SHORT);
    }

    public static void toastShort(Context context, int resId, int minimumChars) {
        toast(context, context.getString(resId), minimumChars, Toast.LENGTH_SHORT);
    }

    /**
     * Every public toast overload ends here.
     */
    private static void toast(Context context, String text, int minimumChars, int duration) {
        // String.valueOf turns a null text into the four characters "null" instead of failing.
        final StringBuilder sb = new StringBuilder(String.valueOf(text));
        // Example: "OK" with minimumChars 6 gets four trailing spaces, giving "OK    "; text
        // already that long is left unchanged.
        while (sb.length() < minimumChars) {
            sb.append(' ');
        }
        Toast.makeText(context, sb.toString(), duration).show();
    }

    /**
     * Returns e.g. Bundle{key="value", other=Bundle{...}}, or null for null.
     */
    public static String toString(Bundle bundle) {
        // A null bundle yields the literal text "null", not a null reference.
        if (bundle == null) {
            return "null";
        }
        final StringBuilder sb = new StringBuilder("Bundle{");
        String separator = "";
        // Keys come in the bundle's keySet order; the separator is empty before the first entry
        // and ", " after it.
        for (String key : bundle.keySet()) {
            final Object value = bundle.get(key);
            sb.append(separator).append(key).append('=')
                    .append((value instanceof Bundle) ? toString((Bundle) value) : PbStringUtils.quote(value));
            separator = ", ";
        }
        return sb.append('}').toString();
    }

    /**
     * Returns the intent's action, data, type, component, flags and extras, or null for null.
     */
    public static String toString(Intent intent) {
        if (intent == null) {
            return "null";
        }
        return "Intent{action=" + PbStringUtils.quote(intent.getAction())
                + ", data=" + PbStringUtils.quote(intent.getData())
                + ", type=" + PbStringUtils.quote(intent.getType())
                + ", component=" + ((intent.getComponent() == null) ? "null" : intent.getComponent().flattenToShortString())
                + ", flags=0x" + Integer.toHexString(intent.getFlags())
                + ", extras=" + toString(intent.getExtras()) + "}";
    }

    /**
     * VISIBLE when visible, else GONE; a null view is ignored.
     */
    public static void setVisibility(View view, boolean visible) {
        if (view != null) {
            // GONE rather than INVISIBLE, so a hidden view takes up no layout space.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the keyboard for the view (focusing it), or hides it.
     */
    public static void showSoftInput(View view, boolean show) {
        // The view must not be null, because the input method manager is taken from its context.
        final InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            // Focus is requested first so that the keyboard has a target to attach to.
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // Hiding uses the view's window token, so any view in that window can close the
            // keyboard.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * A touch on the view viewId (e.g. the screen's background) takes the focus from the EditText that has it and
     * hides the keyboard.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void initializeClearEditTextFocusOnTouchOutside(final Activity activity, int viewId) {
        // The view viewId must exist in the activity's layout; findViewById returns null
        // otherwise, and this call then fails.
        activity.findViewById(viewId).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final View focused = activity.getCurrentFocus();
                // Only a press (ACTION_DOWN) acts, and only when an EditText holds focus; moves
                // and releases pass straight through.
                if (event.getAction() == MotionEvent.ACTION_DOWN && focused instanceof EditText) {
                    focused.clearFocus();
                    showSoftInput(focused, false);
                }
                // Returning false leaves the touch unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        });
    }

    public static int dip2px(Context context, float dip) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10 dip at
        // density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getVersionName(Context context, String defaultValue) {
        final PackageInfo info = getPackageInfo(context);
        // A missing package and a null versionName both fall back to defaultValue.
        return (info == null || info.versionName == null) ? defaultValue : info.versionName;
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context, int defaultValue) {
        final PackageInfo info = getPackageInfo(context);
        // versionCode is the deprecated int field, which is why the deprecation warning is
        // suppressed.
        return (info == null) ? defaultValue : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 ask only for basic package info about the app's own package.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Null tells both version getters to return the caller's default.
            return null;
        }
    }

    /**
     * E.g. "14 (SDK 34)".
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * Manufacturer and model, e.g. "OnePlus - A0001"; never null.
     */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " - " + Build.MODEL;
    }

    /**
     * The device's {@link Settings.Secure#ANDROID_ID}.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * E.g. "com.example/1.0 (Android 14 (SDK 34); Google - Pixel)".
     */
    public static String getUserAgent(Context context) {
        // getVersionName falls back to "0" here, so the version part of the string is never null.
        return getPackageName(context) + "/" + getVersionName(context, "0") + " (Android " + getOsVersion() + "; "
                + getDeviceName() + ")";
    }

    public static String orientationToString(int orientation) {
        // A value other than the three Configuration constants prints with its number, e.g.
        // Unknown(7).
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return "Portrait";
            case Configuration.ORIENTATION_LANDSCAPE:
                return "Landscape";
            case Configuration.ORIENTATION_UNDEFINED:
                return "Undefined";
            default:
                return "Unknown(" + orientation + ")";
        }
    }
}
