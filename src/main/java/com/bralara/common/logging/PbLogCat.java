package com.bralara.common.logging;

import android.text.Spanned;
import android.text.SpannedString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads this process's logcat output and parses its lines.
 */
public final class PbLogCat {

    public enum LimitType {
        /** The limit counts the most recent lines. */
        Lines
    }

    public interface LogProcessorCallbacks {
        void onLogLines(int logLineType, List<Spanned> lines);
    }

    /** One parsed logcat line. */
    public static final class LogInfo {
        public final String dateTime;
        public final int pid;
        public final int tid;
        public final char level;
        public final String tag;
        public final String message;

        LogInfo(String dateTime, int pid, int tid, char level, String tag, String message) {
            this.dateTime = dateTime;
            this.pid = pid;
            this.tid = tid;
            this.level = level;
            this.tag = tag;
            this.message = message;
        }
    }

    /** Lines as printed by "logcat -v threadtime". */
    private static final int LOG_LINE_TYPE_THREADTIME = 0;

    private static final Pattern THREADTIME =
            Pattern.compile("^(\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3})\\s+(\\d+)\\s+(\\d+)\\s+([VDIWEFA])\\s+(.*?)\\s*: (.*)$");

    private PbLogCat() {
    }

    /**
     * Returns the last limit lines of the log, or an empty list when logcat cannot be run.
     */
    public static List<String> load(LimitType limitType, int limit) {
        final List<String> lines = new ArrayList<String>();
        try {
            final java.lang.Process process = new ProcessBuilder("logcat", "-d", "-v", "threadtime", "-t",
                    Integer.toString(limit)).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            // No logcat here (or not allowed): nothing to load.
        }
        return lines;
    }

    /**
     * Hands the lines to the callbacks, only those of the given tag unless tag is null.
     */
    public static void process(List<String> lines, String tag, LogProcessorCallbacks callbacks) {
        final List<Spanned> spanned = new ArrayList<Spanned>(lines.size());
        for (String line : lines) {
            if (tag == null || tag.equals(tagOf(line))) {
                spanned.add(new SpannedString(line));
            }
        }
        callbacks.onLogLines(LOG_LINE_TYPE_THREADTIME, spanned);
    }

    /**
     * Parses a line of the given type; returns null when it is not a log line of that type.
     */
    public static LogInfo getLogInfo(int logLineType, String line) {
        if (logLineType != LOG_LINE_TYPE_THREADTIME || line == null) {
            return null;
        }
        final Matcher m = THREADTIME.matcher(line);
        if (!m.matches()) {
            return null;
        }
        return new LogInfo(m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), m.group(4).charAt(0),
                m.group(5), m.group(6));
    }

    private static String tagOf(String line) {
        final LogInfo info = getLogInfo(LOG_LINE_TYPE_THREADTIME, line);
        return (info == null) ? null : info.tag;
    }
}
