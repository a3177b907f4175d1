// Stand-in for Realm Java (io.realm), whose native library links Android's libc and cannot load on a desktop JVM.
// Replaces io.realm.log.RealmLog: nothing in the stand-in logs, so the level has no effect.
package io.realm.log;

public final class RealmLog {
    private RealmLog() {
    }

    public static void setLevel(int level) {
    }
}
