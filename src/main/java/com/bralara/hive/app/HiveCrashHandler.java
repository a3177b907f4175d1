/*
 * Reports an uncaught exception's context to Crashlytics and then passes the crash on. When a
 * crash reaches uncaughtException, it tags the report with the email of the last authenticated and
 * signed-in user, if there is one. It can also log recent logcat lines into the report. Last, it
 * forwards the crash to the handler that was the process default when this object was built.
 */
package com.bralara.hive.app;

import android.support.annotation.NonNull;
import android.text.Spanned;

import com.crashlytics.android.Crashlytics;
import com.bralara.common.PbRuntime;
import com.bralara.common.logging.PbLogAndroidFormatter;
import com.bralara.common.logging.PbLogCat;
import com.bralara.hive.HiveApplication;
import com.bralara.hive.PbHiveManager;
import com.bralara.hive.data.RealmUserModel;

import java.util.List;

public class HiveCrashHandler implements Thread.UncaughtExceptionHandler {
  private final HiveApplication mApplication;
  private final boolean mUploadLogLines;
  private final Thread.UncaughtExceptionHandler mOriginalHandler;

  public HiveCrashHandler(@NonNull HiveApplication application, boolean uploadLogLines) {
    this.mApplication = PbRuntime.toNonNull(application, "application");
    this.mUploadLogLines = uploadLogLines;
    // This is read at construction, so it is whichever default handler was installed before this
    // object existed. That handler gets the crash after the reporting steps.
    this.mOriginalHandler = Thread.getDefaultUncaughtExceptionHandler();
  }

  @Override
  public void uncaughtException(Thread t, Throwable e) {
    PbHiveManager hiveManager = this.mApplication.getHiveManager();
    // Either the manager or the user may be null; the report then carries no email.
    if (hiveManager != null) {
      RealmUserModel lastAuthenticatedAndSignedInUser = hiveManager.getLastAuthenticatedAndSignedInUser();
      if (lastAuthenticatedAndSignedInUser != null) {
        Crashlytics.setUserEmail(lastAuthenticatedAndSignedInUser.getEmailAddress());
      }
    }

    if (this.mUploadLogLines) {
      // Upload the last 100 lines of logcat.
      PbLogCat.process(PbLogCat.load(PbLogCat.LimitType.Lines, 100), null, new PbLogCat.LogProcessorCallbacks() {
        // One formatter is created per callback and reused for every line.
        private final PbLogAndroidFormatter mLogFormatter = new PbLogAndroidFormatter();

        @Override
        public void onLogLines(int logLineType, List<Spanned> logLines) {
          for (Spanned logLine: logLines) {
            // Null entries, and lines for which getLogInfo returns null, are skipped rather than
            // logged raw.
            if (logLine == null) {
              continue;
            }
            PbLogCat.LogInfo logInfo = PbLogCat.getLogInfo(logLineType, logLine.toString());
            if (logInfo == null) {
              continue;
            }
            Crashlytics.log(mLogFormatter.format(logInfo.dateTime, logInfo.pid, logInfo.tid,
                logInfo.level, logInfo.tag, logInfo.message, null));
          }
        }
      });
    }

    // With no earlier handler, the exception goes no further than here.
    if (this.mOriginalHandler != null) {
      this.mOriginalHandler.uncaughtException(t, e);
    }
  }

}
