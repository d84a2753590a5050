/*
 * Shows a two-item list dialog and forwards the tapped choice to an IPrintDialog listener, passing
 * itself along.
 */
package com.alvavex.svenbenny.applib.views

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.alvavex.svenbenny.applib.R

/**
 * Asks whether to print the page shown or the whole issue; the listener does the printing.
 */
class PrintDialog : DialogFragment() {
    interface IPrintDialog {
        fun singlePage(printDialog: PrintDialog)
        fun allIssue(printDialog: PrintDialog)
    }

    /**
     * Set by newInstance, but a field is not kept when the system recreates the fragment.
     */
    private var mListener: IPrintDialog? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // After recreation the field is null, so the parent fragment is tried, then the activity;
        // if neither implements IPrintDialog, taps do nothing.
        if (mListener == null) mListener = (parentFragment as? IPrintDialog) ?: (activity as? IPrintDialog)
        val items = arrayOf(getString(R.string.print_single_page), getString(R.string.print_all_issue))
        return AlertDialog.Builder(requireActivity())
            .setTitle(R.string.print_dialog_title)
            .setItems(items) { _, which ->
                if (which == 0) mListener?.singlePage(this) else mListener?.allIssue(this)
            }
            .create()
    }

    companion object {
        fun newInstance(listener: IPrintDialog): PrintDialog {
            val dialog = PrintDialog()
            dialog.mListener = listener
            return dialog
        }
    }
}
