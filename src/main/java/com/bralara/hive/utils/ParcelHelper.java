package com.bralara.hive.utils;

import android.os.Parcel;

/**
 * Parcel helpers for values Parcel does not write in the form the models need.
 */
public class ParcelHelper {
    private ParcelHelper() {
        // Static class; do not instantiate.
    }

    /**
     * Reads what writeByteArrayLengthAndByteArray wrote: a length, -1 for null, then the bytes.
     */
    public static byte[] readByteArrayLengthAndByteArray(Parcel in) {
        final int length = in.readInt();
        if (length < 0) return null;
        final byte[] bytes = new byte[length];
        in.readByteArray(bytes);
        return bytes;
    }

    /**
     * Writes the length of the array, or -1 for null, and then the bytes when there are any.
     */
    public static void writeByteArrayLengthAndByteArray(Parcel dest, byte[] bytes) {
        dest.writeInt((bytes != null) ? bytes.length : -1);
        if (bytes != null) dest.writeByteArray(bytes);
    }
}
