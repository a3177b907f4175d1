package com.bralara.common.app;

import android.content.Context;
import android.support.v4.app.DialogFragment;

/**
 * The {@link DialogFragment} form of {@link CallbackFragment}: while attached, {@link #mCallback} is the parent
 * fragment or the activity implementing T, otherwise the dummy given to the constructor.
 */
public class CallbackDialogFragment<T> extends DialogFragment {

    private final T mDummyCallback;

    protected T mCallback;

    public CallbackDialogFragment(T dummyCallback) {
        mDummyCallback = dummyCallback;
        mCallback = dummyCallback;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallback = CallbackFragment.getCallback(mDummyCallback, this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = mDummyCallback;
    }
}
