/*
 * Keeps the login dialog and progress dialog it is given and, in doInBackground on a worker
 * thread, asks the ManageOAuth instance to store the access token using both. The task produces no
 * result, so onPostExecute has nothing to receive.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import com.alvavex.svenbenny.mibkit.utils.AlvaVexProgressDialog;

/**
 * Run once the OAuth login page finished: exchanges the authorisation code for the access token
 * off the main thread (ManageOAuth.saveOAuthAccessToken), with the login dialog and progress shown.
 */
public class OnPageFinishedAsyncTask extends AsyncTask<Void, Void, Void> {
    private final AlvaVexLoginDialogInterface mLoginDialog;
    private final AlvaVexProgressDialog mProgressDialog;

    public OnPageFinishedAsyncTask(AlvaVexLoginDialogInterface loginDialog, AlvaVexProgressDialog progressDialog) {
        mLoginDialog = loginDialog;
        mProgressDialog = progressDialog;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // getActivity is null once the dialog is detached from its activity; then nothing is saved
        // and both dialogs are left as they are.
        FragmentActivity activity = mLoginDialog.getActivity();
        if (activity != null) {
            ManageOAuth.Companion.getInstance(activity.getApplicationContext())
                    .saveOAuthAccessToken(activity, mLoginDialog.getDialog(), mProgressDialog);
        }
        return null;
    }
}
