package com.bralara.common.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

/**
 * A dialog with a title, a message, a positive and a negative button. When it closes by a button
 * ({@link Result#Positive}, {@link Result#Negative}) or by being canceled ({@link Result#Canceled}) the result goes
 * to the parent fragment if it was shown on a child fragment manager and the parent implements
 * {@link GenericPromptPositiveNegativeDialogFragmentCallbacks}, else to the activity if it does. Callers may add
 * their own values to {@link #getArguments()}.
 */
public class GenericPromptPositiveNegativeDialogFragment extends DialogFragment {

    public enum Result {
        Positive,
        Negative,
        Canceled
    }

    public interface GenericPromptPositiveNegativeDialogFragmentCallbacks {
        /**
         * @return true if the result was handled.
         */
        boolean onGenericPromptPositiveNegativeDialogFragmentResult(@NonNull GenericPromptPositiveNegativeDialogFragment fragment);
    }

    private static final String ARGUMENT_TITLE = "title";
    private static final String ARGUMENT_MESSAGE = "message";
    private static final String ARGUMENT_POSITIVE_TEXT = "positiveText";
    private static final String ARGUMENT_NEGATIVE_TEXT = "negativeText";

    private Result mResult = Result.Canceled;

    public static GenericPromptPositiveNegativeDialogFragment newInstance(String title, String message, String positiveText,
            String negativeText) {
        final Bundle arguments = new Bundle();
        arguments.putString(ARGUMENT_TITLE, title);
        arguments.putString(ARGUMENT_MESSAGE, message);
        arguments.putString(ARGUMENT_POSITIVE_TEXT, positiveText);
        arguments.putString(ARGUMENT_NEGATIVE_TEXT, negativeText);
        final GenericPromptPositiveNegativeDialogFragment fragment = new GenericPromptPositiveNegativeDialogFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public Result getResult() {
        return mResult;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onResult((which == DialogInterface.BUTTON_POSITIVE) ? Result.Positive : Result.Negative);
            }
        };
        return new AlertDialog.Builder(getActivity())
                .setTitle(arguments.getString(ARGUMENT_TITLE))
                .setMessage(arguments.getString(ARGUMENT_MESSAGE))
                .setPositiveButton(arguments.getString(ARGUMENT_POSITIVE_TEXT), listener)
                .setNegativeButton(arguments.getString(ARGUMENT_NEGATIVE_TEXT), listener)
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        onResult(Result.Canceled);
    }

    private void onResult(Result result) {
        mResult = result;
        final Fragment parent = getParentFragment();
        final Object target = (parent instanceof GenericPromptPositiveNegativeDialogFragmentCallbacks) ? parent : getActivity();
        if (target instanceof GenericPromptPositiveNegativeDialogFragmentCallbacks) {
            ((GenericPromptPositiveNegativeDialogFragmentCallbacks) target).onGenericPromptPositiveNegativeDialogFragmentResult(this);
        }
    }
}
