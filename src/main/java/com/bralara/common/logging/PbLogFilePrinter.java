/*
 * Appends each printed log line to one file in the app's files folder, laid out as logcat's
 * threadtime format: timestamp, process id, thread id, one-letter level, tag and message.
 * getInstance creates the single printer on its first call. Because print is synchronized, lines
 * from different threads do not interleave, and the shared SimpleDateFormat, which is not
 * thread-safe, is used by one thread at a time.
 */
package com.bralara.common.logging;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends log lines, in logcat's "threadtime" format, to the file {@link #FILE_NAME} in the app's files folder.
 */
public class PbLogFilePrinter extends PbLogPrinter {

    public static final String FILE_NAME = "pb_log.txt";

    /**
     * Indexed by the android.util.Log level: VERBOSE is 2, giving 'V', and ASSERT is 7, giving
     * 'A'; 0 and 1 give '?'.
     */
    private static final String LEVELS = "??VDIWEA";

    private static PbLogFilePrinter sInstance;

    private final File mFile;
    private final PbLogAndroidFormatter mFormatter = new PbLogAndroidFormatter();
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    private PbLogFilePrinter(File file) {
        mFile = file;
    }

    public static synchronized PbLogFilePrinter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PbLogFilePrinter(new File(context.getApplicationContext().getFilesDir(), FILE_NAME));
        }
        return sInstance;
    }

    @Override
    public synchronized void print(int level, String tag, String message, Throwable tr) {
        // A level outside 0..7, e.g. 9, becomes '?' instead of throwing
        // StringIndexOutOfBoundsException.
        final char levelChar = (level >= 0 && level < LEVELS.length()) ? LEVELS.charAt(level) : '?';
        final String line = mFormatter.format(mDateFormat.format(new Date()), Process.myPid(), Process.myTid(), levelChar,
                tag, message, tr);
        // Opening with append set keeps earlier lines, and each call opens and closes the file.
        try (Writer writer = new FileWriter(mFile, true)) {
            writer.write(line);
            writer.write('\n');
        } catch (IOException e) {
            // Not PbLog: that would print back into this printer.
            Log.w("PbLogFilePrinter", "print: cannot write " + mFile, e);
        }
    }
}
