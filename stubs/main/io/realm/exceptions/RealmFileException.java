// Stand-in for Realm Java (io.realm), whose native library links Android's libc and cannot load on a desktop JVM.
// Replaces io.realm.exceptions.RealmFileException (a Realm file could not be opened); the stand-in keeps
// its data in memory, so it never throws it.
package io.realm.exceptions;

public class RealmFileException extends RuntimeException {
}
