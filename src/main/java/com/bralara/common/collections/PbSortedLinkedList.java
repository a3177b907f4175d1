package com.bralara.common.collections;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * A linked list whose {@link #add(Object)} keeps the elements in their natural order; an element goes after those
 * equal to it. The elements must be {@link Comparable}.
 */
public class PbSortedLinkedList<E> extends LinkedList<E> {

    @Override
    @SuppressWarnings("unchecked")
    public boolean add(E element) {
        final ListIterator<E> iterator = listIterator();
        while (iterator.hasNext()) {
            if (((Comparable<? super E>) iterator.next()).compareTo(element) > 0) {
                iterator.previous();
                break;
            }
        }
        iterator.add(element);
        return true;
    }
}
