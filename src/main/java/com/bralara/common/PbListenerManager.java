package com.bralara.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A list of listeners that may be attached and detached at any time, also from inside a traversal.
 * <p>
 * Use as:
 * <pre>
 * for (T listener : manager.beginTraversing())
 *     listener.onSomething();
 * manager.endTraversing();
 * </pre>
 * A traversal walks the listeners attached when it began. A listener attached meanwhile is not called by it; a
 * listener detached meanwhile is skipped if not yet reached. While any traversal is open, a change copies the
 * list once instead of changing the list being walked.
 */
public class PbListenerManager<T> {

    private final Object mOwner;

    private ArrayList<T> mListeners = new ArrayList<T>();

    private int mTraversingDepth;

    /** True while mListeners is the list handed to an open traversal. */
    private boolean mIsListShared;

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
    public synchronized Iterable<T> beginTraversing() {
        mTraversingDepth++;
        mIsListShared = true;
        final ArrayList<T> traversed = mListeners;
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                return new TraversingIterator(traversed);
            }
        };
    }

    public synchronized void endTraversing() {
        if (mTraversingDepth == 0) {
            throw new IllegalStateException("endTraversing() without beginTraversing()");
        }
        if (--mTraversingDepth == 0) {
            mIsListShared = false;
        }
    }

    private ArrayList<T> getListenersForChange() {
        if (mIsListShared) {
            mListeners = new ArrayList<T>(mListeners);
            mIsListShared = false;
        }
        return mListeners;
    }

    private synchronized boolean isStillAttached(ArrayList<T> traversed, T listener) {
        return (mListeners == traversed) || mListeners.contains(listener);
    }

    @Override
    public String toString() {
        return "PbListenerManager(owner=" + mOwner + ", size=" + size() + ")";
    }

    private final class TraversingIterator implements Iterator<T> {
        private final ArrayList<T> mTraversed;
        private int mIndex;

        TraversingIterator(ArrayList<T> traversed) {
            mTraversed = traversed;
        }

        @Override
        public boolean hasNext() {
            while (mIndex < mTraversed.size() && !isStillAttached(mTraversed, mTraversed.get(mIndex))) {
                mIndex++;
            }
            return mIndex < mTraversed.size();
        }

        @Override
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return mTraversed.get(mIndex++);
        }
    }
}
