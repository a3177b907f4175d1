// Stand-in for Realm Java (io.realm), whose native library links Android's libc and cannot load on a desktop JVM.
// Replaces io.realm.RealmResults: a live query result. size() and get() re-run the query on each call, so they see
// writes at once, also inside a transaction; iterator() walks a snapshot. Listeners are called on the looper of the
// results' thread: after a commit when the matching objects or their stored fields changed, and once when an async
// query has loaded.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E extends RealmModel> extends AbstractList<E> implements OrderedRealmCollection<E> {
    final Realm mRealm;
    private final RealmQuery<E> mQuery;
    private boolean mLoaded;
    private final List<RealmChangeListener<RealmResults<E>>> mListeners = new CopyOnWriteArrayList<>();
    private Object[] mSeen;

    RealmResults(Realm realm, RealmQuery<E> query, boolean async) {
        mRealm = realm;
        mQuery = query;
        mLoaded = !async;
        if (async) {
            realm.handler().post(this::load);
        }
    }

    private List<E> rows() {
        return mLoaded ? mQuery.evaluate() : Collections.<E>emptyList();
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(new ArrayList<>(rows())).iterator();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        mRealm.handler();
        if (mListeners.contains(listener)) {
            return;
        }
        if (mListeners.isEmpty()) {
            mSeen = mLoaded ? signature() : null;
            mRealm.mStore.mWatched.add(this);
        }
        mListeners.add(listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        mListeners.remove(listener);
        if (mListeners.isEmpty()) {
            mRealm.mStore.mWatched.removeIf(results -> results == this);
        }
    }

    private void load() {
        mLoaded = true;
        mSeen = signature();
        notifyListeners();
    }

    void onCommit() {
        if (!mLoaded) {
            return;
        }
        Object[] now = signature();
        if (!RealmStore.same(now, mSeen)) {
            mSeen = now;
            notifyListeners();
        }
    }

    private void notifyListeners() {
        if (mRealm.isClosed()) {
            return;
        }
        for (RealmChangeListener<RealmResults<E>> listener : mListeners) {
            listener.onChange(this);
        }
    }

    /** The matching objects and their stored field values. */
    private Object[] signature() {
        List<E> rows = rows();
        Object[] signature = new Object[rows.size() * 2];
        for (int i = 0; i < rows.size(); i++) {
            signature[2 * i] = rows.get(i);
            signature[2 * i + 1] = RealmStore.state(rows.get(i));
        }
        return signature;
    }
}
