// Stand-in for Realm Java (io.realm), whose native library links Android's libc and cannot load on a desktop JVM.
// Replaces io.realm.RealmObject, the base class of the models: deletes a stored object from its Realm.
package io.realm;

public abstract class RealmObject implements RealmModel {
    public final void deleteFromRealm() {
        deleteFromRealm(this);
    }

    /** Throws IllegalArgumentException for an object no Realm holds, IllegalStateException outside a write transaction. */
    public static <E extends RealmModel> void deleteFromRealm(E object) {
        RealmStore.delete(object);
    }
}
