package com.bralara.common;

import android.content.Context;

/**
 * Argument checks that hand the checked value back, so they can be used inline.
 */
public final class PbRuntime {

    private PbRuntime() {
    }

    /**
     * Returns value, or throws IllegalArgumentException naming the parameter when it is null.
     */
    public static <T> T throwIllegalArgumentExceptionIfNull(T value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
        return value;
    }

    /**
     * Returns value, or throws IllegalArgumentException naming the parameter when it is null or empty.
     */
    public static String throwIllegalArgumentExceptionIfNullOrEmpty(String value, String name) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be null or empty");
        }
        return value;
    }

    /**
     * Returns value, or throws NullPointerException naming it when it is null.
     */
    public static <T> T toNonNull(T value, String name) {
        if (value == null) {
            throw new NullPointerException(name + " must not be null");
        }
        return value;
    }

    /**
     * Returns value, or throws NullPointerException when it is null and IllegalArgumentException when it is empty.
     */
    public static String toNonNullNonEmpty(String value, String name) {
        if (toNonNull(value, name).isEmpty()) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
        return value;
    }

    /**
     * Returns the given context; throws IllegalArgumentException when it is null.
     */
    public static Context getContext(Context context) {
        return throwIllegalArgumentExceptionIfNull(context, "context");
    }
}
