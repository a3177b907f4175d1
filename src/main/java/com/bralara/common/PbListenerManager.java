package com.bralara.common;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A set of listeners, in the order attached, that may be attached and detached at any time, also from inside a
 * traversal.
 * <p>
 * Use as:
 * <pre>
 * for (T listener : manager.beginTraversing())
 *     listener.onSomething();
 * manager.endTraversing();
 * </pre>
 * A traversal walks the listeners attached when it began (as a read-only set). A listener attached meanwhile is not
 * called by it; a listener detached meanwhile is skipped if not yet reached. While any traversal is open, a change
 * copies the set once instead of changing the set being walked.
 */
public class PbListenerManager<T> {

    private final Object mOwner;

    private LinkedHashSet<T> mListeners = new LinkedHashSet<T>();

    private int mTraversingDepth;

    /** True while mListeners is the set handed to an open traversal. */
    private boolean mIsSetShared;

    /**
     * @param owner The object that owns this manager; only shown by {@link #toString()}.
     */
    public PbListenerManager(Object owner) {
        mOwner = owner;
    }

    /**
     * @return true if the listener was added, false if it was already attached.
     */
    public synchronized boolean attach(T listener) {
        PbRuntime.throwIllegalArgumentExceptionIfNull(listener, "listener");
        if (mListeners.contains(listener)) {
            return false;
        }
        getListenersForChange().add(listener);
        return true;
    }

    /**
     * @return true if the listener was removed, false if it was not attached.
     */
    public synchronized boolean detach(T listener) {
        if (!mListeners.contains(listener)) {
            return false;
        }
        getListenersForChange().remove(listener);
        return true;
    }

    public synchronized boolean contains(T listener) {
        return mListeners.contains(listener);
    }

    public synchronized int size() {
        return mListeners.size();
    }

    public synchronized boolean isEmpty() {
        return mListeners.isEmpty();
    }

    /**
     * Starts a traversal; every call must be followed by one {@link #endTraversing()}.
     */
    public synchronized Set<T> beginTraversing() {
        mTraversingDepth++;
        mIsSetShared = true;
        return new TraversedSet(mListeners);
    }

    public synchronized void endTraversing() {
        if (mTraversingDepth == 0) {
            throw new IllegalStateException("endTraversing() without beginTraversing()");
        }
        if (--mTraversingDepth == 0) {
            mIsSetShared = false;
        }
    }

    private LinkedHashSet<T> getListenersForChange() {
        if (mIsSetShared) {
            mListeners = new LinkedHashSet<T>(mListeners);
            mIsSetShared = false;
        }
        return mListeners;
    }

    private synchronized boolean isStillAttached(Set<T> traversed, T listener) {
        return (mListeners == traversed) || mListeners.contains(listener);
    }

    @Override
    public String toString() {
        return "PbListenerManager(owner=" + mOwner + ", size=" + size() + ")";
    }

    /** The listeners of one traversal: those attached when it began and not detached since. */
    private final class TraversedSet extends AbstractSet<T> {
        private final Set<T> mTraversed;

        TraversedSet(Set<T> traversed) {
            mTraversed = traversed;
        }

        @Override
        public Iterator<T> iterator() {
            final Iterator<T> iterator = mTraversed.iterator();
            return new Iterator<T>() {
                private T mNext;

                @Override
                public boolean hasNext() {
                    while (mNext == null && iterator.hasNext()) {
                        final T listener = iterator.next();
                        if (isStillAttached(mTraversed, listener)) {
                            mNext = listener;
                        }
                    }
                    return mNext != null;
                }

                @Override
                public T next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    final T next = mNext;
                    mNext = null;
                    return next;
                }
            };
        }

        @Override
        public int size() {
            int size = 0;
            for (Iterator<T> iterator = iterator(); iterator.hasNext(); iterator.next()) {
                size++;
            }
            return size;
        }
    }
}
