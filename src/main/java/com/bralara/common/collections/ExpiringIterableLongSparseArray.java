/*
 * Keeps long-keyed values that each disappear after their own timeout unless a listener defers
 * them. put stamps an Entry with an uptime deadline, and schedule keeps a single runnable posted
 * for the earliest deadline. When that runnable fires, expire asks the listeners about each due
 * entry and either pushes its deadline back or removes it and reports it. Every access to the
 * entries and every listener call happens under the caller's lock, which the looper thread also
 * takes when expire runs.
 */
package com.bralara.common.collections;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LongSparseArray;

import com.bralara.common.logging.PbLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A long-keyed map whose items expire. Each put (re)starts the item's timeout; when it runs out,
 * on the given looper, the listeners may defer it once more by its timeout, or the item is removed
 * and reported as expired. All work is done under the given lock.
 */
public class ExpiringIterableLongSparseArray<E> {
    private static final String TAG = PbLog.TAG(ExpiringIterableLongSparseArray.class);

    public interface ExpiringIterableLongSparseArrayListener {
        /**
         * @return true to keep the item for another timeout
         */
        boolean onItemExpiring(long key, int index, Object item, long timeoutMillis);

        void onItemRemoved(long key, int index, Object item, long timeoutMillis, boolean isExpired);
    }

    /**
     * timeoutMillis is the span that each put or deferral adds; expiresAtUptimeMillis is the
     * absolute deadline on the SystemClock.uptimeMillis clock, the same clock Handler.postAtTime
     * uses.
     */
    private static final class Entry<E> {
        E value;
        long timeoutMillis;
        long expiresAtUptimeMillis;
    }

    private final String mName;
    private final Object mSyncLock;
    private final long mDefaultTimeoutMillis;
    private final Handler mHandler;
    private final LongSparseArray<Entry<E>> mEntries = new LongSparseArray<>();
    /**
     * Copy-on-write, so a listener can be added while callbacks are iterating the list without a
     * ConcurrentModificationException.
     */
    private final List<ExpiringIterableLongSparseArrayListener> mListeners = new CopyOnWriteArrayList<>();
    private final Runnable mExpireRunnable = new Runnable() {
        @Override
        public void run() {
            expire();
        }
    };

    public ExpiringIterableLongSparseArray(String name, Object syncLock, long defaultTimeoutMillis, Looper looper) {
        mName = name;
        mSyncLock = syncLock;
        mDefaultTimeoutMillis = defaultTimeoutMillis;
        mHandler = new Handler(looper);
    }

    public void addListener(ExpiringIterableLongSparseArrayListener listener) {
        mListeners.add(listener);
    }

    /**
     * Stores the item and restarts its timeout; a timeout of 0 or less takes the default.
     */
    public void put(long key, E value, long timeoutMillis) {
        synchronized (mSyncLock) {
            Entry<E> entry = mEntries.get(key);
            if (entry == null) {
                entry = new Entry<>();
                mEntries.put(key, entry);
            }
            entry.value = value;
            // E.g. with a default of 30000, put(key, v, 0) or a negative timeout stores 30000, and
            // the deadline becomes now plus 30000.
            entry.timeoutMillis = (timeoutMillis > 0) ? timeoutMillis : mDefaultTimeoutMillis;
            entry.expiresAtUptimeMillis = SystemClock.uptimeMillis() + entry.timeoutMillis;
            // Rescheduling is needed because this deadline may be earlier than the one already
            // posted.
            schedule();
        }
    }

    public E get(long key) {
        synchronized (mSyncLock) {
            final Entry<E> entry = mEntries.get(key);
            return (entry != null) ? entry.value : null;
        }
    }

    /**
     * Removes every item, reporting each as removed but not expired.
     */
    public void clear() {
        synchronized (mSyncLock) {
            mHandler.removeCallbacks(mExpireRunnable);
            // The clone lets listeners see each removed item while the map is already empty; the
            // index passed is the item's position in that snapshot.
            final LongSparseArray<Entry<E>> removed = mEntries.clone();
            mEntries.clear();
            for (int i = 0; i < removed.size(); i++) {
                final Entry<E> entry = removed.valueAt(i);
                for (ExpiringIterableLongSparseArrayListener listener : mListeners) {
                    listener.onItemRemoved(removed.keyAt(i), i, entry.value, entry.timeoutMillis, false);
                }
            }
        }
    }

    /**
     * Iterates over a snapshot of the values, in key order.
     */
    public Iterator<E> iterateValues() {
        synchronized (mSyncLock) {
            final List<E> values = new ArrayList<>(mEntries.size());
            for (int i = 0; i < mEntries.size(); i++) {
                values.add(mEntries.valueAt(i).value);
            }
            return Collections.unmodifiableList(values).iterator();
        }
    }

    /**
     * Stops expiring items until the next put.
     */
    public void stop() {
        // This runs outside the lock; a later put, or an expire that is already running, posts the
        // runnable again.
        mHandler.removeCallbacks(mExpireRunnable);
    }

    private void schedule() {
        // Removing first keeps at most one pending run, e.g. deadlines 1000 and 1500 leave only a
        // run at 1000; an empty map leaves none.
        mHandler.removeCallbacks(mExpireRunnable);
        if (mEntries.size() == 0) {
            return;
        }
        long next = Long.MAX_VALUE;
        for (int i = 0; i < mEntries.size(); i++) {
            next = Math.min(next, mEntries.valueAt(i).expiresAtUptimeMillis);
        }
        mHandler.postAtTime(mExpireRunnable, next);
    }

    private void expire() {
        synchronized (mSyncLock) {
            final long now = SystemClock.uptimeMillis();
            // Due keys are gathered before any removal because removeAt shifts the indexes this
            // scan walks.
            final List<Long> expiredKeys = new ArrayList<>();
            for (int i = 0; i < mEntries.size(); i++) {
                if (mEntries.valueAt(i).expiresAtUptimeMillis <= now) {
                    expiredKeys.add(mEntries.keyAt(i));
                }
            }
            // Listeners may change the map, so each key is looked up again.
            for (long key : expiredKeys) {
                final int index = mEntries.indexOfKey(key);
                if (index < 0) {
                    continue;
                }
                final Entry<E> entry = mEntries.valueAt(index);
                // The first listener that returns true wins and later ones are not asked; a
                // deferred entry gets its full timeout again from now, e.g. now 2000 and timeout
                // 500 give 2500.
                if (isDeferred(key, index, entry)) {
                    entry.expiresAtUptimeMillis = now + entry.timeoutMillis;
                    continue;
                }
                // The lock is reentrant, so a listener on this thread may have removed the key, or
                // removed and put it again under a new Entry; such keys are skipped.
                final int current = mEntries.indexOfKey(key);
                if (current < 0 || mEntries.valueAt(current) != entry) {
                    continue;
                }
                PbLog.v(TAG, mName + " expire: key=" + key);
                mEntries.removeAt(current);
                for (ExpiringIterableLongSparseArrayListener listener : mListeners) {
                    listener.onItemRemoved(key, current, entry.value, entry.timeoutMillis, true);
                }
            }
            // Reposts for the earliest remaining deadline, deferred entries included.
            schedule();
        }
    }

    private boolean isDeferred(long key, int index, Entry<E> entry) {
        for (ExpiringIterableLongSparseArrayListener listener : mListeners) {
            if (listener.onItemExpiring(key, index, entry.value, entry.timeoutMillis)) {
                return true;
            }
        }
        return false;
    }
}
