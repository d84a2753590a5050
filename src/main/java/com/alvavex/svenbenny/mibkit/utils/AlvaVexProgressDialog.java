/*
 * Shows a non-cancellable, indeterminate spinner dialog whose text comes from the "message"
 * argument. checkDialogExists lets callers check whether one is already showing, but it only finds
 * a dialog that was shown with TAG as its fragment tag.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * A modal spinner with the message given in the "message" argument; shown under its class name
 * as tag.
 */
public class AlvaVexProgressDialog extends DialogFragment {
    public static final String TAG = "AlvaVexProgressDialog";

    public static boolean checkDialogExists(FragmentActivity activity) {
        return activity != null && activity.getSupportFragmentManager().findFragmentByTag(TAG) != null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // With no arguments the message is null, so only the spinner shows.
        dialog.setMessage(getArguments() != null ? getArguments().getString("message") : null);
        dialog.setIndeterminate(true);
        // The fragment is set non-cancellable, so back presses and outside taps do not close it;
        // code must dismiss it.
        setCancelable(false);
        return dialog;
    }
}
