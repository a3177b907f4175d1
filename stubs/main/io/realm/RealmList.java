// Stand-in for Realm Java (io.realm), whose native library links Android's libc and cannot load on a desktop JVM.
// Replaces io.realm.RealmList: a plain list; the models' list fields hold it whether stored or detached.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E> {
    public RealmList() {
    }
}
