package com.bralara.common.collections;

import java.util.Collection;
import java.util.HashSet;

/**
 * Collection helpers.
 */
public final class PbCollections {

    private PbCollections() {
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * True when both hold the same elements, in any order and counting duplicates once; null counts as empty.
     */
    public static <T> boolean equivalent(Collection<T> a, Collection<T> b) {
        return new HashSet<T>(isNullOrEmpty(a) ? new HashSet<T>() : a)
                .equals(new HashSet<T>(isNullOrEmpty(b) ? new HashSet<T>() : b));
    }
}
