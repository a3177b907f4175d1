package com.bralara.common.logging;

/**
 * A destination for {@link PbLog} lines besides logcat; see {@link PbLog#addPrinter(PbLogPrinter)}.
 * A printer starts disabled.
 */
public abstract class PbLogPrinter {

    private volatile boolean mIsEnabled;

    public boolean isEnabled() {
        return mIsEnabled;
    }

    public void setEnabled(boolean enabled) {
        mIsEnabled = enabled;
    }

    /**
     * @param level An {@link android.util.Log} level.
     */
    public abstract void print(int level, String tag, String message, Throwable tr);
}
