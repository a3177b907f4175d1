package com.bralara.common.logging;

import android.util.Log;

import java.util.Locale;

/**
 * Formats a log line the way logcat's "threadtime" format shows it.
 */
public class PbLogAndroidFormatter {

    public String format(String dateTime, int pid, int tid, char level, String tag, String message, Throwable tr) {
        final String line = String.format(Locale.US, "%s %5d %5d %c %s: %s", dateTime, pid, tid, level, tag, message);
        return (tr == null) ? line : line + '\n' + Log.getStackTraceString(tr);
    }
}
