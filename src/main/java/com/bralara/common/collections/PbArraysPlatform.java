package com.bralara.common.collections;

/**
 * Array helpers; see also {@link ArrayUtils}.
 */
public final class PbArraysPlatform {

    private PbArraysPlatform() {
    }

    public static boolean isNullOrEmpty(String[] array) {
        return ArrayUtils.isNullOrEmpty(array);
    }
}
