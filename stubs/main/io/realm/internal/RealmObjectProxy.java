// Stand-in for Realm Java (io.realm), whose native library links Android's libc and cannot load on a desktop JVM.
// Replaces io.realm.internal.RealmObjectProxy, the interface of Realm's generated proxy subclasses. The
// stand-in stores the model objects themselves, so no object implements it and the models'
// "this instanceof RealmObjectProxy" branches never run.
package io.realm.internal;

import io.realm.RealmModel;

public interface RealmObjectProxy extends RealmModel {
    void realm$injectObjectContext();

    class CacheData<E extends RealmModel> {
    }
}
