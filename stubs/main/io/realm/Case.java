// Stand-in for Realm Java (io.realm), whose native library links Android's libc and cannot load on a desktop JVM.
// Replaces io.realm.Case: string matching in RealmQuery.equalTo.
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
