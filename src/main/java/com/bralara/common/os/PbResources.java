/*
 * Static helpers for reading drawables, colors, strings, string arrays and plural strings from
 * Android resources. Each View or Context overload checks its argument for null through PbRuntime,
 * takes that object's Resources and delegates to the matching Resources overload. That overload
 * checks again and calls the platform method. The drawable and color helpers choose between the
 * theme-taking call and the older deprecated call by SDK level.
 */
package com.bralara.common.os;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;

import com.bralara.common.PbRuntime;

public class PbResources {
    /**
     * Private so the class is reached only through its static methods.
     */
    private PbResources() {
    }

    /**
     * Wrapper around resources.getDrawable(id) or resources.getDrawable(id, theme)
     */
    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(@NonNull View view, int resourceId) {
        // The null check runs before view.getResources(), so a null view is reported through
        // PbRuntime rather than failing on the dereference.
        PbRuntime.throwIllegalArgumentExceptionIfNull(view, "view");
        return getDrawable(view.getResources(), resourceId);
    }

    /**
     * Wrapper around resources.getDrawable(id) or resources.getDrawable(id, theme)
     */
    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(@NonNull Context context, int resourceId) {
        PbRuntime.throwIllegalArgumentExceptionIfNull(context, "context");
        return getDrawable(context.getResources(), resourceId);
    }

    /**
     * Wrapper around resources.getDrawable(id) or resources.getDrawable(id, theme)
     */
    @SuppressWarnings("deprecation")
    @SuppressLint({"NewApi", "deprecation"})
    public static Drawable getDrawable(@NonNull Resources resources, int resourceId) {
        PbRuntime.throwIllegalArgumentExceptionIfNull(resources, "resources");
        // From API 22 (LOLLIPOP_MR1) the two-argument call is used with a null theme, so theme
        // attributes in the drawable are not resolved against any theme. A device on API 21 fails
        // this check and takes the deprecated one-argument call below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return resources.getDrawable(resourceId, (Resources.Theme) null);
        }
        return resources.getDrawable(resourceId);
    }

    /**
     * Wrapper around resources.getColor(id) or resources.getColor(id, theme)
     */
    public static int getColor(@NonNull View view, int resourceId) {
        PbRuntime.throwIllegalArgumentExceptionIfNull(view, "view");
        return getColor(view.getResources(), resourceId);
    }

    /**
     * Wrapper around resources.getColor(id) or resources.getColor(id, theme)
     */
    public static int getColor(@NonNull Context context, int resourceId) {
        PbRuntime.throwIllegalArgumentExceptionIfNull(context, "context");
        return getColor(context.getResources(), resourceId);
    }

    /**
     * Wrapper around resources.getColor(id) or resources.getColor(id, theme)
     */
    @SuppressWarnings("deprecation")
    @SuppressLint({"NewApi", "deprecation"})
    public static int getColor(@NonNull Resources resources, int resourceId) {
        PbRuntime.throwIllegalArgumentExceptionIfNull(resources, "resources");
        // getColor(id, theme) exists from API 23 (M), and a null theme resolves no theme
        // attributes. Below API 23 the deprecated call returns the same packed ARGB color int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return resources.getColor(resourceId, null);
        }
        return resources.getColor(resourceId);
    }

    public static String getString(@NonNull View view, int resId) {
        PbRuntime.throwIllegalArgumentExceptionIfNull(view, "view");
        return getString(view.getResources(), resId);

    }

    public static String getString(@NonNull Context context, int resId) {
        PbRuntime.throwIllegalArgumentExceptionIfNull(context, "context");
        return getString(context.getResources(), resId);
    }

    /**
     * Resources.getString throws Resources.NotFoundException when the id does not exist, and that
     * exception passes straight through every getString overload here.
     */
    public static String getString(@NonNull Resources resources, int resId) {
        PbRuntime.throwIllegalArgumentExceptionIfNull(resources, "resources");
        return resources.getString(resId);
    }

    public static String getString(@NonNull View view, int resId, Object... formatArgs) {
        PbRuntime.throwIllegalArgumentExceptionIfNull(view, "view");
        return getString(view.getResources(), resId, formatArgs);
    }

    public static String getString(@NonNull Context context, int resId, Object... formatArgs) {
        PbRuntime.throwIllegalArgumentExceptionIfNull(context, "context");
        return getString(context.getResources(), resId, formatArgs);
    }

    public static String getString(@NonNull Resources resources, int resId, Object... formatArgs) {
        PbRuntime.throwIllegalArgumentExceptionIfNull(resources, "resources");
        // The resource string is used as a format pattern, and formatArgs are substituted as with
        // String.format.
        return resources.getString(resId, formatArgs);
    }

    public static String[] getStringArray(@NonNull View view, int resId) {
        PbRuntime.throwIllegalArgumentExceptionIfNull(view, "view");
        return getStringArray(view.getResources(), resId);
    }

    public static String[] getStringArray(@NonNull Context context, int resId) {
        PbRuntime.throwIllegalArgumentExceptionIfNull(context, "context");
        return getStringArray(context.getResources(), resId);
    }

    public static String[] getStringArray(@NonNull Resources resources, int resId) {
        PbRuntime.throwIllegalArgumentExceptionIfNull(resources, "resources");
        // Returns the string-array resource for the id. An unknown id raises
        // Resources.NotFoundException like the other lookups.
        return resources.getStringArray(resId);
    }

    public static String getQuantityString(@NonNull View view, int resId, int quantity, Object... formatArgs) {
        PbRuntime.throwIllegalArgumentExceptionIfNull(view, "view");
        return getQuantityString(view.getResources(), resId, quantity, formatArgs);
    }

    public static String getQuantityString(@NonNull Context context, int resId, int quantity, Object... formatArgs) {
        PbRuntime.throwIllegalArgumentExceptionIfNull(context, "context");
        return getQuantityString(context.getResources(), resId, quantity, formatArgs);
    }

    public static String getQuantityString(@NonNull Resources resources, int resId, int quantity, Object... formatArgs) {
        PbRuntime.throwIllegalArgumentExceptionIfNull(resources, "resources");
        // quantity only selects the plural category under the current locale's rules; for English,
        // 1 picks the "one" form and 5 picks "other". The number appears in the text only if it is
        // also passed in formatArgs.
        return resources.getQuantityString(resId, quantity, formatArgs);
    }

    public static String getQuantityString(@NonNull View view, int resId, int quantity) {
        PbRuntime.throwIllegalArgumentExceptionIfNull(view, "view");
        return getQuantityString(view.getResources(), resId, quantity);
    }

    public static String getQuantityString(@NonNull Context context, int resId, int quantity) {
        PbRuntime.throwIllegalArgumentExceptionIfNull(context, "context");
        return getQuantityString(context.getResources(), resId, quantity);
    }

    public static String getQuantityString(@NonNull Resources resources, int resId, int quantity) {
        PbRuntime.throwIllegalArgumentExceptionIfNull(resources, "resources");
        // Without formatArgs the chosen plural string is returned as stored, with any format
        // specifiers left unsubstituted.
        return resources.getQuantityString(resId, quantity);
    }

    public static CharSequence getQuantityText(@NonNull View view, int resId, int quantity) {
        PbRuntime.throwIllegalArgumentExceptionIfNull(view, "view");
        return getQuantityText(view.getResources(), resId, quantity);
    }

    public static CharSequence getQuantityText(@NonNull Context context, int resId, int quantity) {
        PbRuntime.throwIllegalArgumentExceptionIfNull(context, "context");
        return getQuantityText(context.getResources(), resId, quantity);
    }

    public static CharSequence getQuantityText(@NonNull Resources resources, int resId, int quantity) {
        PbRuntime.throwIllegalArgumentExceptionIfNull(resources, "resources");
        // Unlike getQuantityString, this returns a CharSequence that keeps any styling spans in
        // the plural resource.
        return resources.getQuantityText(resId, quantity);
    }
}
