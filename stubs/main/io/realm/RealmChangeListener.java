// Stand-in for Realm Java (io.realm), whose native library links Android's libc and cannot load on a desktop JVM.
// Replaces io.realm.RealmChangeListener: called on its Realm's looper after a commit changed what it watches.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
