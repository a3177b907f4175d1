package com.bralara.common.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

/**
 * A dialog with a title, a message and one button. When it closes by the button ({@link Result#Accepted}) or by
 * being canceled ({@link Result#Canceled}) the result goes to the parent fragment if it was shown on a child fragment
 * manager and the parent implements {@link GenericPromptSingleButtonDialogFragmentCallbacks}, else to the activity
 * if it does. Callers may add their own values to {@link #getArguments()}.
 */
public class GenericPromptSingleButtonDialogFragment extends DialogFragment {

    public enum Result {
        Accepted,
        Canceled
    }

    public interface GenericPromptSingleButtonDialogFragmentCallbacks {
        /**
         * @return true if the result was handled.
         */
        boolean onGenericPromptSingleButtonDialogFragmentResult(@NonNull GenericPromptSingleButtonDialogFragment fragment);
    }

    private static final String ARGUMENT_TITLE = "title";
    private static final String ARGUMENT_MESSAGE = "message";
    private static final String ARGUMENT_BUTTON_TEXT = "buttonText";

    private Result mResult = Result.Canceled;

    public static GenericPromptSingleButtonDialogFragment newInstance(String title, String message, String buttonText) {
        final Bundle arguments = new Bundle();
        arguments.putString(ARGUMENT_TITLE, title);
        arguments.putString(ARGUMENT_MESSAGE, message);
        arguments.putString(ARGUMENT_BUTTON_TEXT, buttonText);
        final GenericPromptSingleButtonDialogFragment fragment = new GenericPromptSingleButtonDialogFragment();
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
        return new AlertDialog.Builder(getActivity())
                .setTitle(arguments.getString(ARGUMENT_TITLE))
                .setMessage(arguments.getString(ARGUMENT_MESSAGE))
                .setPositiveButton(arguments.getString(ARGUMENT_BUTTON_TEXT), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onResult(Result.Accepted);
                    }
                })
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
        final Object target = (parent instanceof GenericPromptSingleButtonDialogFragmentCallbacks) ? parent : getActivity();
        if (target instanceof GenericPromptSingleButtonDialogFragmentCallbacks) {
            ((GenericPromptSingleButtonDialogFragmentCallbacks) target).onGenericPromptSingleButtonDialogFragmentResult(this);
        }
    }
}
