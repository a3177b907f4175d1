package com.bralara.common.logging;

import android.util.Log;

import com.bralara.common.os.PbTextToSpeech;
import com.bralara.common.util.PbStringUtils;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Logging to logcat and to any added {@link PbLogPrinter}s. While disabled (see {@link #setEnabled(boolean)}) only
 * warnings and errors are logged.
 */
public final class PbLog {

    private static volatile boolean sIsEnabled = true;

    private static final CopyOnWriteArrayList<PbLogPrinter> sPrinters = new CopyOnWriteArrayList<PbLogPrinter>();

    private PbLog() {
    }

    public static String TAG(String name) {
        return name;
    }

    public static String TAG(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static boolean isEnabled() {
        return sIsEnabled;
    }

    public static void setEnabled(boolean enabled) {
        sIsEnabled = enabled;
    }

    /**
     * Adds a printer that gets every logged line while it is enabled; adding one already added does nothing.
     */
    public static void addPrinter(PbLogPrinter printer) {
        sPrinters.addIfAbsent(printer);
    }

    public static void v(String tag, String msg) {
        println(Log.VERBOSE, tag, msg, null);
    }

    public static void v(String tag, String msg, Throwable tr) {
        println(Log.VERBOSE, tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        println(Log.DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        println(Log.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        println(Log.WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        println(Log.WARN, tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        println(Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        println(Log.ERROR, tag, msg, tr);
    }

    /**
     * Logs at info level and speaks the message when debug speech has been started (see {@link PbTextToSpeech}).
     * The tag may be null.
     */
    public static void s(String tag, String msg) {
        s(tag, msg, null);
    }

    public static void s(String tag, String msg, Throwable tr) {
        println(Log.INFO, tag, msg, tr);
        if (PbTextToSpeech.isInitializingOrInitialized()) {
            PbTextToSpeech.speak(msg);
        }
    }

    /**
     * Logs msg followed by label and the bytes in hex, at the given {@link Log} level.
     */
    public static void logBytes(String tag, int level, String msg, String label, byte[] bytes) {
        final String hex = (bytes == null) ? "null" : PbStringUtils.toHexString(bytes, 0, bytes.length, false);
        println(level, tag, msg + ": " + label + "=" + hex, null);
    }

    private static void println(int level, String tag, String msg, Throwable tr) {
        if (!sIsEnabled && level < Log.WARN) {
            return;
        }
        if (tag == null) {
            tag = "PbLog";
        }
        Log.println(level, tag, (tr == null) ? msg : msg + '\n' + Log.getStackTraceString(tr));
        for (PbLogPrinter printer : sPrinters) {
            if (printer.isEnabled()) {
                printer.print(level, tag, msg, tr);
            }
        }
    }
}
