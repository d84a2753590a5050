/*
 * Non-cancelable horizontal progress dialog; mProgress keeps the latest value so a recreated
 * dialog starts from it.
 */
package com.alvavex.svenbenny.applib.fragments

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.alvavex.svenbenny.applib.R

/**
 * Progress of compressing an issue into a MIB file; its maximum is the entry count given under
 * MAX_KEY.
 */
@Suppress("DEPRECATION")
class CompressDialogFragment : DialogFragment() {
    private var mProgress = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Neither back nor an outside tap closes it.
        isCancelable = false
        val dialog = ProgressDialog(activity)
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        dialog.setMessage(getString(R.string.compress_progress_message))
        // Without arguments the maximum is 0.
        dialog.max = arguments?.getInt(MAX_KEY) ?: 0
        dialog.progress = mProgress
        return dialog
    }

    /**
     * May be called before the dialog exists: the value is kept and applied when onCreateDialog
     * builds the dialog.
     */
    fun setProgress(progress: Int) {
        mProgress = progress
        (dialog as? ProgressDialog)?.progress = progress
    }

    companion object {
        const val MAX_KEY = "max"
    }
}
