/*
 * Runs on the timer's thread, posts to the main looper, and there dismisses both dialog fragments
 * if they are still attached.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.DialogFragment
import java.util.TimerTask

/**
 * Timer task closing the login welcome screen and its progress dialog once the library had time
 * to load; the dialogs are dismissed on the main thread.
 */
class ProgressDismissTask(
    private val welcomeScreen: DialogFragment,
    private val progressDialog: DialogFragment
) : TimerTask() {
    override fun run() {
        Handler(Looper.getMainLooper()).post {
            // Allowing state loss keeps the dismissal from throwing if the timer fires after the
            // host has saved its state. The isAdded checks skip dialogs that are already gone.
            if (welcomeScreen.isAdded) welcomeScreen.dismissAllowingStateLoss()
            if (progressDialog.isAdded) progressDialog.dismissAllowingStateLoss()
        }
    }
}
