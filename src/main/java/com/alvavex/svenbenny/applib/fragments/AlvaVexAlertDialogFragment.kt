/*
 * Builds the dialog from the arguments bundle written by newInstance, with the same four keys on
 * both sides, so the text and type survive the fragment being recreated.
 */
package com.alvavex.svenbenny.applib.fragments

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.alvavex.svenbenny.applib.util.AlvaVexAlertDialogType

/**
 * A message with one button that closes it. A login message can't be cancelled by tapping
 * outside: the user has to read and confirm it.
 */
class AlvaVexAlertDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // Any other type, or none at all, leaves the dialog closable by back or by tapping
        // outside.
        isCancelable = args.getSerializable(TYPE) != AlvaVexAlertDialogType.LOGIN
        // The positive button only dismisses; no result goes back to the caller.
        return AlertDialog.Builder(requireActivity())
            .setTitle(args.getString(TITLE))
            .setMessage(args.getString(MESSAGE))
            .setPositiveButton(args.getString(BUTTON)) { d, _ -> d.dismiss() }
            .create()
    }

    companion object {
        private const val TITLE = "title"
        private const val MESSAGE = "message"
        private const val BUTTON = "button"
        private const val TYPE = "type"

        /**
         * Create the fragment through this: onCreateDialog calls requireArguments, which throws
         * when no arguments were set.
         */
        fun newInstance(title: String?, message: String?, buttonText: String?, type: AlvaVexAlertDialogType): AlvaVexAlertDialogFragment {
            val fragment = AlvaVexAlertDialogFragment()
            fragment.arguments = Bundle().apply {
                putString(TITLE, title)
                putString(MESSAGE, message)
                putString(BUTTON, buttonText)
                putSerializable(TYPE, type)
            }
            return fragment
        }
    }
}
