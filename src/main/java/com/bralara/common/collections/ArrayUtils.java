/*
 * Null-safe emptiness check for object arrays, which PbArraysPlatform delegates to.
 */
package com.bralara.common.collections;

/**
 * Array helpers.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static boolean isNullOrEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
