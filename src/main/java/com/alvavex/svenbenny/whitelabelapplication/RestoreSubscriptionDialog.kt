/*
 * A non-cancelable, indeterminate progress dialog fragment, plus helpers that find or close every
 * instance of it in a fragment manager.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * Progress shown while purchases are restored and the subscriptions checked again.
 */
class RestoreSubscriptionDialog : DialogFragment() {
    @Suppress("DEPRECATION")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The back button and outside touches cannot close it; callers close it through
        // dismissAllDialogs.
        isCancelable = false
        val dialog = ProgressDialog(requireActivity())
        dialog.setMessage(getString(R.string.restore_subscription_message))
        dialog.isIndeterminate = true
        return dialog
    }

    companion object {
        fun checkDialogExists(fragmentManager: FragmentManager?): Boolean {
            // A null manager gives null here, and the comparison with true turns that into false.
            return fragmentManager?.fragments?.any { it is RestoreSubscriptionDialog } == true
        }

        fun dismissAllDialogs(fragmentManager: FragmentManager?) {
            fragmentManager?.fragments?.filterIsInstance<RestoreSubscriptionDialog>()?.forEach {
                // Allowing state loss lets the dialog close even after the activity has saved its
                // state.
                it.dismissAllowingStateLoss()
            }
        }
    }
}
