package com.bralara.common.collections;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A named, unbounded blocking queue: add never blocks, take waits for an element.
 */
public class PbArrayBlockingQueue<E> extends LinkedBlockingQueue<E> {

    private final String mName;

    public PbArrayBlockingQueue(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName + super.toString();
    }
}
