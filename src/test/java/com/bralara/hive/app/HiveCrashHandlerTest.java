/*
 * Checks that the uncaught-exception handler the app installs at start reports two things to
 * Crashlytics: the last signed-in user's email and the recent log lines. After that, the handler
 * must pass the exception on to the handler that was the default before the app started.
 * startServer puts a recording handler in place before the application is created, so the app
 * chains to it. restoreHandler puts the earlier handler back after the class has run.
 */
package com.bralara.hive.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bralara.common.logging.PbLog;
import com.bralara.hive.HiveApplication;
import com.bralara.hive.HiveTestServer;
import com.bralara.hive.PbHiveManager;
import com.bralara.hive.data.RealmHiveManagerModel;
import com.bralara.hive.data.RealmUserModel;
import com.bralara.hive.realm.RealmUtils;
import com.crashlytics.android.Crashlytics;

import io.realm.Realm;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The crash handler that the app installs as it starts. */
@RunWith(RobolectricTestRunner.class)
public class HiveCrashHandlerTest {
    /**
     * Exceptions the chained handler received, in order. The field is static because the handler
     * is installed once for the whole class.
     */
    private static final List<Throwable> sChained = new ArrayList<>();
    private static Thread.UncaughtExceptionHandler sDefault;

    @BeforeClass
    public static void startServer() throws Exception {
        HiveTestServer.start();
        // The handler the app finds in place when it starts, and chains to.
        sDefault = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> sChained.add(e));
    }

    @AfterClass
    public static void restoreHandler() {
        // Restores the handler saved before the app replaced it, so later test classes get neither
        // this class's recorder nor the app's handler.
        Thread.setDefaultUncaughtExceptionHandler(sDefault);
    }

    @Test
    public void reportsTheLastSignedInUserAndTheLastLogLinesThenChains() {
        final PbHiveManager hiveManager = ((HiveApplication) RuntimeEnvironment.getApplication()).getHiveManager();
        final Realm realm = hiveManager.getNewRealmInstance();
        // The user is created, authenticated and made the last signed-in user in one committed
        // transaction. The realm is then closed, so the handler has to read the user back on its
        // own.
        realm.beginTransaction();
        final RealmUserModel user = RealmUserModel.getUserByRemoteSqlId(realm, "42", RealmUtils.RealmModelType.Managed);
        // Only the email is checked below; the token values and their 3600 s lifetimes are simply
        // passed through.
        user.onAuthenticated(realm, "crash@example.com", "access", 3600, "refresh", 3600, null);
        RealmHiveManagerModel.setLastSignedInUser(realm, user);
        realm.commitTransaction();
        realm.close();
        // The handler must include this warning in the Crashlytics log, as a line ending in the
        // level letter W, the tag and the message.
        PbLog.w("HiveCrashHandlerTest", "just before the crash");

        final RuntimeException crash = new RuntimeException("crash");
        // The handler is called directly on this thread instead of throwing, so the test keeps
        // running and can check what it did.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals("crash@example.com", Crashlytics.getUserEmail());
        assertTrue(Crashlytics.getLog().toString(), Crashlytics.getLog().stream().anyMatch(line -> line.endsWith(" W HiveCrashHandlerTest: just before the crash")));
        // The same exception object reached the earlier default handler, exactly once.
        assertEquals(Collections.singletonList(crash), sChained);
    }
}
