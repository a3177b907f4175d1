package com.bralara.common;

/**
 * Thread helpers.
 */
public final class PbThreadUtils {

    private PbThreadUtils() {
    }

    /**
     * Interrupts the thread, if any, and optionally waits for it to end. A null thread is ignored.
     */
    public static void interrupt(final Thread thread, final boolean join) {
        if (thread == null) {
            return;
        }

        thread.interrupt();

        if (join && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
