/*
 * Builds a one-button alert from values that the static factories pack into the fragment
 * arguments. This lets the dialog be rebuilt with the same title, message and button after the
 * system recreates the fragment. The message arrives either as text or as a string resource, and
 * onCreateDialog resolves whichever was given.
 */
package com.velrotor.reader.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * A titled message with one button that closes it.
 */
public class AlertDialogFragment extends DialogFragment {

    private static final String TAG_KEY = "alert_dialog_tag";
    private static final String TITLE_KEY = "alert_dialog_title";
    private static final String MESSAGE_KEY = "alert_dialog_message";
    private static final String MESSAGE_RES_KEY = "alert_dialog_message_res";
    private static final String POSITIVE_BUTTON_KEY = "alert_dialog_positive_button";

    /**
     * Factories are used instead of constructors because the framework recreates the fragment
     * through its no-argument constructor, and only the arguments bundle carries the values over.
     */
    public static AlertDialogFragment newInstance(String tag, int titleRes, String message, int positiveButtonRes) {
        Bundle args = newArguments(tag, titleRes, positiveButtonRes);
        args.putString(MESSAGE_KEY, message);
        return newInstance(args);
    }

    public static AlertDialogFragment newInstance(String tag, int titleRes, int messageRes, int positiveButtonRes) {
        Bundle args = newArguments(tag, titleRes, positiveButtonRes);
        args.putInt(MESSAGE_RES_KEY, messageRes);
        return newInstance(args);
    }

    /**
     * Tag, title and button resource are shared by both factories; each factory then adds exactly
     * one message key.
     */
    private static Bundle newArguments(String tag, int titleRes, int positiveButtonRes) {
        Bundle args = new Bundle();
        args.putString(TAG_KEY, tag);
        args.putInt(TITLE_KEY, titleRes);
        args.putInt(POSITIVE_BUTTON_KEY, positiveButtonRes);
        return args;
    }

    private static AlertDialogFragment newInstance(Bundle args) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Since each factory stores only one message key, the presence of the resource key decides
        // the source; otherwise the text is used as given.
        String message = args.containsKey(MESSAGE_RES_KEY) ? getString(args.getInt(MESSAGE_RES_KEY)) : args.getString(MESSAGE_KEY);
        // A null button listener means a tap only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt(TITLE_KEY))
                .setMessage(message)
                .setPositiveButton(args.getInt(POSITIVE_BUTTON_KEY), null)
                .create();
    }
}
