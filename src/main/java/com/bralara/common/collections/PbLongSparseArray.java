package com.bralara.common.collections;

import android.util.LongSparseArray;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A map from long keys to values, ordered by key, whose removals return the removed value and whose value iterator
 * can remove.
 */
public class PbLongSparseArray<E> {

    private final LongSparseArray<E> mArray = new LongSparseArray<E>();

    public E get(long key) {
        return mArray.get(key);
    }

    public void put(long key, E value) {
        mArray.put(key, value);
    }

    /**
     * @return The removed value, or null when there was none.
     */
    public E remove(long key) {
        final int index = mArray.indexOfKey(key);
        return (index < 0) ? null : removeAt(index);
    }

    /**
     * @return The removed value.
     */
    public E removeAt(int index) {
        final E value = mArray.valueAt(index);
        mArray.removeAt(index);
        return value;
    }

    public int indexOfKey(long key) {
        return mArray.indexOfKey(key);
    }

    public int size() {
        return mArray.size();
    }

    public void clear() {
        mArray.clear();
    }

    /**
     * Iterates the values in key order; {@link Iterator#remove()} removes the last value returned.
     */
    public Iterator<E> iterateValues() {
        return new Iterator<E>() {
            private int mNext;
            private boolean mCanRemove;

            @Override
            public boolean hasNext() {
                return mNext < mArray.size();
            }

            @Override
            public E next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                mCanRemove = true;
                return mArray.valueAt(mNext++);
            }

            @Override
            public void remove() {
                if (!mCanRemove) {
                    throw new IllegalStateException();
                }
                mCanRemove = false;
                mArray.removeAt(--mNext);
            }
        };
    }
}
