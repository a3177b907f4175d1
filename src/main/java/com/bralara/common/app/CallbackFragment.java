package com.bralara.common.app;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.bralara.common.reflection.PbReflectionUtils;

/**
 * A fragment that talks to its host through the callbacks interface T. While attached, {@link #mCallback} is the
 * parent fragment if it implements the interfaces of the dummy given to the constructor, else the activity (which
 * then must); otherwise it is the dummy, so it is never null.
 */
public class CallbackFragment<T> extends Fragment {

    private final T mDummyCallback;

    protected T mCallback;

    public CallbackFragment(T dummyCallback) {
        mDummyCallback = dummyCallback;
        mCallback = dummyCallback;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallback = getCallback(mDummyCallback, this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = mDummyCallback;
    }

    /**
     * Returns the parent fragment if it implements the dummy's interfaces, else the activity if it does; throws
     * IllegalStateException if neither does.
     */
    @SuppressWarnings("unchecked")
    static <T> T getCallback(T dummyCallback, Fragment fragment) {
        final Fragment parent = fragment.getParentFragment();
        if (PbReflectionUtils.isAssignableFrom(dummyCallback, parent)) {
            return (T) parent;
        }
        final Object activity = fragment.getActivity();
        if (PbReflectionUtils.isAssignableFrom(dummyCallback, activity)) {
            return (T) activity;
        }
        throw new IllegalStateException("getParentFragment()[" + parent + "] or getActivity()[" + activity
                + "] must be an instance of a class that " + PbReflectionUtils.getInstanceSignature(dummyCallback));
    }
}
