/*
 * Tests how the listener managers handle attach and detach calls made during a traversal, and when
 * the auto-start manager reports its first attach and last detach. Events are delivered through
 * fire, which walks the listeners from beginTraversing and then calls endTraversing. Each test
 * listener appends its name to the shared mCalls list, so the asserted list shows both which
 * listeners ran and in what order.
 */
package com.bralara.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PbListenerManagerTest {

    interface Listener {
        void onEvent();
    }

    private final List<String> mCalls = new ArrayList<>();

    private Listener named(final String name, final Runnable alsoDo) {
        return new Listener() {
            @Override
            public void onEvent() {
                mCalls.add(name);
                if (alsoDo != null) {
                    alsoDo.run();
                }
            }
        };
    }

    /**
     * Pairs every beginTraversing with endTraversing; the first test asserts that changes made
     * inside the walk show up in the next call to fire.
     */
    private void fire(PbListenerManager<Listener> manager) {
        for (Listener listener : manager.beginTraversing()) {
            listener.onEvent();
        }
        manager.endTraversing();
    }

    @Test
    public void listenerAttachedOrDetachedWhileTraversing() {
        final PbListenerManager<Listener> manager = new PbListenerManager<>(this);
        final Listener c = named("c", null);
        final Listener d = named("d", null);
        // A one-element array lets the lambda refer to the listener it is building, which then
        // detaches itself.
        final Listener[] a = new Listener[1];
        // "a" detaches itself and "c" and attaches "d" during the traversal.
        a[0] = named("a", () -> {
            manager.detach(a[0]);
            manager.detach(c);
            manager.attach(d);
        });
        manager.attach(a[0]);
        manager.attach(named("b", null));
        manager.attach(c);

        fire(manager);
        // "c", detached before it was reached, is skipped; "d", attached meanwhile, waits for the next traversal.
        assertEquals(Arrays.asList("a", "b"), mCalls);
        mCalls.clear();
        fire(manager);
        assertEquals(Arrays.asList("b", "d"), mCalls);
    }

    @Test
    public void autoStartManagerReportsFirstAttachAndLastDetach() {
        final PbListenerAutoStartManager<Listener> manager = new PbListenerAutoStartManager<>(this);
        manager.attach(new PbListenerAutoStartManager.PbListenerAutoStartManagerCallbacks() {
            @Override
            public void onFirstAttach() {
                mCalls.add("first:" + manager.size());
            }

            @Override
            public boolean onLastDetach() {
                mCalls.add("last:" + manager.size());
                return false;
            }
        });
        final Listener one = named("1", null);
        final Listener two = named("2", null);
        // attach returns true here, and the callback records size 1, so the count already includes
        // this listener when onFirstAttach runs.
        assertTrue(manager.attach(one));
        manager.attach(two);
        // The duplicate attach of two adds no second entry: a single detach(two) below brings the
        // size to 0 and triggers onLastDetach.
        manager.attach(two);
        manager.detach(one);
        // The detach that empties the manager returns true, and onLastDetach sees a size of 0;
        // onLastDetach returns false here.
        assertTrue(manager.detach(two));
        assertEquals(Arrays.asList("first:1", "last:0"), mCalls);
    }
}
