/*
 * Stand-in for com.crashlytics.android.Crashlytics (Fabric's Crashlytics kit), which is not served here.
 * It keeps the user email and the log lines the app hands it, and sends nothing.
 */
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.List;

public class Crashlytics {
    private static String sUserEmail;
    private static final List<String> sLog = new ArrayList<>();

    public static synchronized void setUserEmail(String email) {
        sUserEmail = email;
    }

    public static synchronized void log(String msg) {
        sLog.add(msg);
    }

    public static synchronized String getUserEmail() {
        return sUserEmail;
    }

    public static synchronized List<String> getLog() {
        return new ArrayList<>(sLog);
    }
}
