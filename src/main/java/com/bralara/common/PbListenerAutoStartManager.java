package com.bralara.common;

/**
 * A {@link PbListenerManager} that tells its {@link PbListenerAutoStartManagerCallbacks} when the first listener is
 * attached and when the last one is detached, so the owner can start and stop what feeds the listeners.
 */
public class PbListenerAutoStartManager<T> extends PbListenerManager<T> {

    public interface PbListenerAutoStartManagerCallbacks {
        /** Called after a listener is attached to an empty manager. */
        void onFirstAttach();

        /** Called after the last listener is detached. The result is not used by the manager. */
        boolean onLastDetach();
    }

    private PbListenerAutoStartManagerCallbacks mCallbacks;

    public PbListenerAutoStartManager(Object owner) {
        super(owner);
    }

    /**
     * Sets the callbacks, replacing any set before.
     */
    public synchronized void attach(PbListenerAutoStartManagerCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    @Override
    public boolean attach(T listener) {
        final boolean isChanged;
        final PbListenerAutoStartManagerCallbacks callbacks;
        synchronized (this) {
            isChanged = super.attach(listener);
            callbacks = (isChanged && size() == 1) ? mCallbacks : null;
        }
        if (callbacks != null) {
            callbacks.onFirstAttach();
        }
        return isChanged;
    }

    @Override
    public boolean detach(T listener) {
        final boolean isChanged;
        final PbListenerAutoStartManagerCallbacks callbacks;
        synchronized (this) {
            isChanged = super.detach(listener);
            callbacks = (isChanged && isEmpty()) ? mCallbacks : null;
        }
        if (callbacks != null) {
            callbacks.onLastDetach();
        }
        return isChanged;
    }
}
