// Stand-in for Realm Java (io.realm), whose native library links Android's libc and cannot load on a desktop JVM.
// Replaces io.realm.RealmModel: the marker interface of model classes.
package io.realm;

public interface RealmModel {
}
