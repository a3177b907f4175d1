package com.bralara.common.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.bralara.common.R;
import com.bralara.common.logging.PbLog;

public class PbUtils {
    private static final String LOG_TAG = PbLog.TAG("PbUtils");

    public enum ClipType {
        Square,
        Circle;
    }

    private PbUtils() {

    }

    /**
     * Utility method to help convert from Longs (such as returned from the database) to
     * Doubles (preferred format in this project).
     *
     * @param longVal Long to be converted to a Double
     * @return Double converted from Long; Or null if longVal is null or can't be parsed
     */
    public static Double longToDouble(Long longVal) {
        // Boxes the primitive; null in gives null out. Values beyond 2^53 in magnitude may lose
        // precision as a double.
        Double result = null;
        if (longVal != null) {
            result = longVal.doubleValue();
        }

        return result;
    }

    /**
     * Utility method to help convert from Doubles (preferred format in this project) to
     * Longs (such as required for the database).
     *
     * @param doubleVal Double to be converted to a Long
     * @return Long converted from Double; Or null if doubleVal is null or can't be parsed
     */
    public static Long doubleToLong(Double doubleVal) {
        Long result = null;
        if (doubleVal != null) {
            // longValue truncates toward zero: 2.9 becomes 2 and -2.9 becomes -2.
            result = doubleVal.longValue();
        }

        return result;
    }

    /**
     * See #parseStringToDouble(String, Double), but it is more convenient to call this signature if you expect
     * the default to be null.
     */
    public static Double parseStringToDouble(String doubleStr) {
        return parseStringToDouble(doubleStr, null);
    }

    /**
     * Returns the double from the given String. Supports decimal seperators of "." or ",".
     * In the event, the double can not be parsed, returns the given default double.
     *
     * @param doubleStr     the String representation of the double value
     * @param defaultDouble the defaultDouble to return if the doubleStr can not be parsed
     * @return
     */
    public static Double parseStringToDouble(String doubleStr, Double defaultDouble) {
        // Stays at the default unless one of the two parses below succeeds.
        Double result = defaultDouble;
        if (doubleStr == null) {
            return result;
        }
        try {
            result = Double.parseDouble(doubleStr);
        } catch (NumberFormatException e) {
            //try again and see if comma seperator was used and convert the value to a "." seperator.
            doubleStr = doubleStr.replace(',', '.');
            try {
                result = Double.parseDouble(doubleStr);
            } catch (NumberFormatException e1) {
            }
        }
        return result;
    }

    /**
     * Returns the Integer value of the given string if it can be parsed, otherwise returns
     * the default integer value
     *
     * @param string
     * @param defaultInt
     * @return the Integer value of the given string if it can be parsed, otherwise returns the default integer value
     */
    public static Integer parseStringToInteger(String string, Integer defaultInt) {
        // Null or empty input returns the default without attempting a parse.
        Integer result = defaultInt;
        if (!PbStringUtils.isNullOrEmpty(string)) {
            try {
                result = Integer.parseInt(string);
            } catch (NumberFormatException e) {
            }
        }
        return result;
    }

    /**
     * First attempts to parse the given string as a Long and ensure the long is precisely the
     * same as the string (e.g. Long.parseLong("9007199254740991") should equal 9007199254740991).
     *
     * Failing that, it attempts to parse the string as a double (to support either a decimal
     * point or comma separator) and then rounds the double to the nearest integer.
     *
     * Returns null if the string could not be parsed.
     *
     */
    public static Long parseStringToLong(String longString) {
        return parseStringToLong(longString, null);
    }

    /**
     * See parseStringToLong(longString).
     */
    public static Long parseStringToLong(String longString, Long defaultLong) {
        Long result = defaultLong;
        if (!PbStringUtils.isNullOrEmpty(longString)) {
            try {
                // Tried first so that integers beyond 2^53 stay exact; going through a double
                // would round them.
                result = Long.parseLong(longString);
            } catch (NumberFormatException e) {
                // Fallback for decimal text, e.g. "12,6" gives 12.6, which Math.round turns into
                // 13.
                Double parsed = parseStringToDouble(longString,
                        defaultLong != null ? defaultLong.doubleValue() : null);
                // A failed fallback yields defaultLong, which may be null.
                result = parsed != null ? Math.round(parsed) : defaultLong;
            }
        }
        return result;
    }

    /**
     * Returns the larger of value and min(absoluteMinValue, absoluteMaxValue).
     *
     * For example:
     *
     * minMax(42, 99, 12) == 42
     * minMax(1, 99, 12) == 12
     * minMax(42, 99, 101) == 99
     *
     */
    public static int minMax(int value, int absoluteMinValue, int absoluteMaxValue) {
        // Computes max(value, min(absoluteMinValue, absoluteMaxValue)). Only the lower side is
        // enforced against value; a value above both bounds is returned unchanged.
        return Math.max(value, Math.min(absoluteMinValue, absoluteMaxValue));
    }

    /**
     * Like minMax, but allows for scaling the result between min and max.
     *
     * @param value         value potentially out of min and max range
     * @param minValue      minimum value
     * @param maxValue      maximum value
     * @param scaleAgainst  scale against this value (guarantees that if scaleAgainst == value, result == value)
     * @param scaleFraction fraction is usually between 0.0 and 1.0 for scaling between min and max, but values outside of that range are allowed
     * @return value within or clipped at range of min and max, or scaled with scaleAgainst and scaleFraction
     */
    public static int minMaxScale(int value, int minValue, int maxValue, int scaleAgainst, double scaleFraction) {
        // The floor becomes min(minValue + (maxValue - minValue) * scaleFraction, scaleAgainst).
        // Example: 0..100 at 0.25 gives 25; with value 10 and scaleAgainst 50 the result is
        // max(10, min(25, 50)) = 25.
        return minMax(value, (int) Math.round(minValue + (maxValue - minValue) * scaleFraction), scaleAgainst);
    }

    /**
     * Returns true if the device has telephony capabilities, and thus has call / SMS functions, such as includes a telephone.
     * Useful to determine if call and/or SMS functions should be advertised and displayed on a device.
     *
     * @param context the application context
     */
    public static boolean isTelephonyCapable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Returns a non-null int[] of the given context's string resource string, split by "," into an int[] of the values
     *
     * @param context
     * @param stringResId the format is expected to be "1,2,3,4", etc
     * @return a non-null int[] of the given context's string resource string, split by "," into an int[] of the values
     */
    public static int[] csvStringToIntArray(@NonNull Context context, int stringResId) {
        return csvStringToIntArray(context.getString(stringResId));
    }

    /**
     * Returns null if the given string is null, otherwise, returns an int[] of the values, given the string representation "1,2,3,..."
     *
     * @param string the format is expected to be "1,2,3,4,...", etc
     * @return a non-null int[] of the csv as integers of the string, split by "," into an int[] of the values
     * @throw NumberFormatException - if the string can not be parsed as a String.
     */
    public static int[] csvStringToIntArray(String string) {
        // Null input gives a null array, unlike the resource overload's doc.
        if (null == string) {
            return null;
        } else {
            // Trailing empty fields are dropped by split, so "1,2," gives [1, 2]. An empty string
            // still yields one empty field, which makes parseInt throw.
            String[] strArray = string.split(",");
            int[] intArray = new int[strArray.length];
            for (int i = 0; i < intArray.length; ++i) {
                // parseInt does not trim, so "1, 2" throws NumberFormatException on " 2".
                intArray[i] = Integer.parseInt(strArray[i]);
            }
            return intArray;
        }
    }

    /**
     * Adds the given child to the new parent, whether it is already in another parent.
     */
    public static void addView(View child, ViewGroup newParent) {
        // ViewGroup.addView throws IllegalStateException for a child that already has a parent, so
        // it is detached first. Passing the current parent re-adds the child at the end.
        ViewParent viewParent = child.getParent();
        if (viewParent instanceof ViewGroup) {
            ((ViewGroup) viewParent).removeView(child);
        }
        newParent.addView(child);
    }

    /**
     * Takes a bitmap and creates a new scaled and cropped bitmap to a specific shape (e.g. square or circle).
     *
     * @param bitmap
     * @param clipType the shape we want the bitmap to be
     * @return a new bitmap with the desired shape
     */
    public static Bitmap getclip(@NonNull Bitmap bitmap, @NonNull ClipType clipType) {
        //create a bitmap as small as the edge and the source bitmap
        int sourceWidth = bitmap.getWidth();
        // Crops the largest centered square and draws it into a new ARGB_8888 bitmap; the source
        // bitmap is not modified.
        int sourceHeight = bitmap.getHeight();

        //let's find the maximum (squared) dimension that fits inside the bitmap (not larger than source)
        int squareSide = (sourceWidth < sourceHeight ?
                sourceWidth : sourceHeight);

        // The output side is the smaller source dimension, so no scaling happens, only cropping.
        Bitmap output = Bitmap.createBitmap(squareSide, squareSide, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Find the center of the source image
        float centerX = sourceWidth * 0.5f;
        // The +0.5f rounds the non-negative coordinates to nearest. Example: 200x100 gives side
        // 100, center (100, 50) and source rect (50, 0, 150, 100).
        float centerY = sourceHeight * 0.5f;

        // Put a rect in the middle of the source of the square we want (we are capturing a square in the middle of the source bitmap).
        Rect croppedSourceRect = new Rect((int) (centerX - squareSide * 0.5f + 0.5f), (int) (centerY - squareSide * 0.5f + 0.5f), (int) (centerX + squareSide * 0.5f + 0.5f), (int) (centerY + squareSide * 0.5f + 0.5f));

        // Put a rectangle as the destination that is from 0,0 -> squareSide,squareSide (our square).
        RectF croppedDestinationRect = new RectF(0, 0, squareSide, squareSide);

        // Circle clips to the oval inscribed in the output square; pixels outside it stay
        // transparent. Square draws with no clip.
        if (ClipType.Circle == clipType) {
            //Draw it in a shape.
            Path path = new Path();
            path.addOval(croppedDestinationRect, Path.Direction.CW);
            canvas.clipPath(path);
        } else if (ClipType.Square == clipType) {
            //do nothing for a square
        }

        // Anti-aliasing smooths the circle's clipped edge.
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawBitmap(bitmap, croppedSourceRect, croppedDestinationRect, paint);
        return output;
    }

    /**
     * Debug text: the path plus its exact computed bounds, or "null".
     */
    public static String toString(Path path) {
        if (path == null) {
            return "null";
        }
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        return path.toString() + "; bounds=" + bounds;
    }

    public static void showProgress(final Activity activity) {
        setProgressVisible(activity, true);
    }

    public static void hideProgress(final Activity activity) {
        setProgressVisible(activity, false);
    }

    private static void setProgressVisible(final Activity activity, final boolean visible) {
        final String message = visible ? "showProgress" : "hideProgress";
        // View visibility must change on the UI thread, so this is safe to call from any thread.
        // It returns before the change is applied.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View progressBar = activity.findViewById(R.id.toolbar_progress_bar);
                // Activities without a toolbar_progress_bar view are silently skipped.
                if (progressBar != null) {
                    PbLog.d(LOG_TAG, message);
                    progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * Returns true if the email is valid otherwise false.
     */
    public static boolean isValidEmail(String email) {
        // matches requires the whole string to fit, with a final label of 2 to 4 letters.
        return email
                .matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
    }

    /**
     * Returns true if the password is valid otherwise false
     */
    public static boolean isValidPassword(String password) {
        int pwlen = password.length();
        // Length bounds are inclusive: 6 and 16 characters are both valid.
        return pwlen >= 6 && pwlen <= 16;
    }

    /**
     * Returns size, in bytes, of the given size in bits.
     * NOTE: Requires that bitSize is a multiple of 8.
     * @param bitSize
     * @return size in bytes
     */
    public static int bitSizeToByteSize(int bitSize) {
        // For example, 24 gives 3, and 12 throws instead of rounding.
        if (bitSize % 8 != 0) {
            throw new IllegalArgumentException("bitSize must be a multiple of 8");
        }
        return bitSize / 8;
    }

    /**
     * Convenience method for intent.resolveActivity.
     *
     * Returns the component name of the activity found, or null of not found.
     */
    public static ComponentName resolveActivity(@NonNull Context context, @NonNull Intent intent) {
        return intent.resolveActivity(context.getPackageManager());
    }

    /**
     * Convenience method for resolveActivity with intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
     * if not already an activity and a startActivity if the activity is found.
     *
     * Returns the component name of the activity found, or null if not found.
     */
    public static ComponentName startActivity(@NonNull Context context, @NonNull Intent intent) {
        // A non-Activity context cannot start an activity without FLAG_ACTIVITY_NEW_TASK. setFlags
        // replaces any flags already on the intent, and it mutates the caller's intent.
        if (!(context instanceof Activity)) {
            // Must add task flag for non-activities
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Starting an unresolvable intent throws ActivityNotFoundException, so it is only started
        // once it resolves.
        ComponentName result = resolveActivity(context, intent);
        if (result != null) {
            context.startActivity(intent);
        }
        return result;
    }

    /**
     * Convenience method for resolveActivity that starts the activity for result if it can be found.
     *
     * Returns the component name of the activity found, or null of not found.
     */
    public static ComponentName startActivityForResult(@NonNull Activity activity,
            @NonNull Intent intent, int requestCode) {
        ComponentName activityComponent = resolveActivity(activity, intent);
        if (activityComponent != null) {
            activity.startActivityForResult(intent, requestCode);
        }
        return activityComponent;
    }

    /**
     * Convenience method for resolveActivity that starts the activity for result if it can be found.
     * Will return result to this fragment.
     *
     * Returns the component name of the activity found, or null of not found.
     */

    public static ComponentName startActivityForResult(@NonNull Fragment fragment,
            @NonNull Intent intent, int requestCode) {
        // The fragment's host activity is used only to resolve. Starting through the fragment
        // delivers the result to the fragment's onActivityResult.
        Activity activity = fragment.getActivity();
        ComponentName activityComponent = resolveActivity(activity, intent);
        if (activityComponent != null) {
            fragment.startActivityForResult(intent, requestCode);
        }
        return activityComponent;
    }

    public static Intent getSelectContactIntent() {
        Intent select = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // The phone content type makes the picker return a phone-data row, which carries the
        // DISPLAY_NAME and NUMBER columns queried on return.
        select.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        return select;
    }

    /**
     * Starts the system contact-pick activity.  When the contact-pick is finished,
     * the callback onActivityResult is called with the given request code.
     *
     * onSelectContactActivityResult (below) handles the activity result contact data.
     */
    public static void startSelectContactActivityForResult(@NonNull Activity activity,
            int requestCode) {
        startActivityForResult(activity, getSelectContactIntent(), requestCode);
    }

    /**
     * Queries the given intent result, which expects to return a valid phone contact URI,
     * and returns the display name of the contact and a specific phone number of the contact.
     *
     * start with startSelectContactActivityForResult.
     */
    public static void onSelectContactActivityResult(@NonNull Context context,
            @NonNull Intent result,
            @NonNull Bundle outputContactData) {

        // The cursor is closed in finally on every path, including when the query throws.
        Cursor cursor = null;
        try {
            Uri contactData = result.getData();
            String[] columns = new String[]{
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
            };
            cursor = context.getContentResolver()
                    .query(contactData, columns, null, null, null);
            if (cursor == null) {
                PbLog.w(LOG_TAG, "onSelectContactActivityResult: Unexpected null cursor");
            } else if (cursor.moveToFirst()) {
                // Both fields default to the uppercase_unknown string when their column is
                // missing.
                String contactDisplayName =
                        context.getString(R.string.uppercase_unknown);
                String contactPhoneNumber =
                        context.getString(R.string.uppercase_unknown);

                int displayNameColumn = cursor.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                if (displayNameColumn != -1) {
                    contactDisplayName = cursor.getString(displayNameColumn);
                }
                PbLog.i(LOG_TAG, "onSelectContactActivityResult: contactDisplayName="
                        + contactDisplayName);

                int phoneNumberColumn = cursor.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.NUMBER);
                if (phoneNumberColumn != -1) {
                    contactPhoneNumber = cursor.getString(phoneNumberColumn);
                }
                PbLog.i(LOG_TAG, "onSelectContactActivityResult: contactPhoneNumber="
                        + contactPhoneNumber);

                // Keys are the column names themselves. Only the first row is used. With a null or
                // empty cursor the bundle is left untouched.
                outputContactData.putString(
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, contactDisplayName);
                outputContactData.putString(
                        ContactsContract.CommonDataKinds.Phone.NUMBER, contactPhoneNumber);
            } else {
                PbLog.w(LOG_TAG, "onSelectContactActivityResult: Unexpected empty cursor");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Default and silent entries are hidden, so a pick is always a concrete sound; TYPE_ALL lists
     * ringtones, notifications and alarms together.
     */
    public static Intent getSelectRingtoneIntent(@NonNull Context context, Uri currentRingtoneUri) {
        String title = context.getString(R.string.select_sound);
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentRingtoneUri);
        return intent;

    }

    /**
     * Starts the system ringtone selection activity.  When the selection is finished,
     * the callback onActivityResult is called with the given request code.
     */
    public static void startSelectRingtoneActivityForResult(@NonNull Activity activity,
            Uri currentRingtoneUri, int requestCode) {
        startActivityForResult(activity,
                getSelectRingtoneIntent(activity, currentRingtoneUri),
                requestCode);
    }

    /**
     * Queries the given intent result, which expects to return a valid ringtone uri,
     * and returns the uri in the given outputRingtoneData.
     *
     * start with startSelectRingtoneActivityForResult.
     */
    public static void onSelectRingtoneActivityResult(@NonNull Context context,
            @NonNull Intent result,
            @NonNull Bundle outputRingtoneData) {
        // Stores null under the key when the result carries no picked URI.
        outputRingtoneData.putParcelable(RingtoneManager.EXTRA_RINGTONE_PICKED_URI,
                (Uri) result.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
    }

    /** Returns the high-word int of the given long */
    public static int hiInt(long value) {
        // The arithmetic shift keeps the sign of the high word, and the cast keeps only those 32
        // bits.
        return (int) (value >> 32);
    }

    /** Returns the low-word int of the given long */
    public static int loInt(long value) {
        return (int) value;
    }

    /** Returns a long composed of the given high and low word ints
     * Example:  int hi, lo;
     * ...
     * long MyValue = toLong(hi, lo);
     * ...
     * int newhi = hiInt(MyValue), newlo = loInt(MyValue);
     * */
    public static long toLong(int hi, int lo) {
        // lo is masked so a negative low word does not sign-extend over the high word. Example:
        // toLong(1, -1) is 0x1FFFFFFFF, and hiInt/loInt give back 1 and -1.
        return ((long) hi << 32) | ((long) lo & 0xFFFFFFFFL);
    }
}
