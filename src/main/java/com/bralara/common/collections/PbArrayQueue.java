package com.bralara.common.collections;

import com.bralara.common.logging.PbLog;

import java.util.ArrayDeque;

/**
 * A named first-in first-out queue, used as an object pool. Not thread safe: callers lock it.
 */
public class PbArrayQueue<E> {
    private static final String TAG = PbLog.TAG(PbArrayQueue.class);

    private final String mName;
    private ArrayDeque<E> mQueue = new ArrayDeque<>();

    public PbArrayQueue(String name) {
        mName = name;
    }

    public boolean add(E element) {
        return mQueue.add(element);
    }

    /**
     * @throws java.util.NoSuchElementException if the queue is empty
     */
    public E remove() {
        return mQueue.remove();
    }

    public int size() {
        return mQueue.size();
    }

    public boolean isEmpty() {
        return mQueue.isEmpty();
    }

    /**
     * Logs the size; with optimize, also gives back the room a burst of adds left behind.
     */
    public void maintenance(boolean optimize) {
        PbLog.v(TAG, mName + " maintenance(optimize=" + optimize + "): size=" + mQueue.size());
        if (optimize) {
            mQueue = new ArrayDeque<>(mQueue);
        }
    }
}
