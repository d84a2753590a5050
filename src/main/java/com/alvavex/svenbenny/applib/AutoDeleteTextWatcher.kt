/*
 * Only afterTextChanged acts, writing each edit straight through the editor given in the
 * constructor.
 */
package com.alvavex.svenbenny.applib

import android.content.SharedPreferences
import android.text.Editable
import android.text.TextWatcher

/**
 * Saves the number of days after which read issues are removed, as typed in the drawer; an empty
 * field is left for the focus listener to reset.
 */
class AutoDeleteTextWatcher(private val mPrefEditor: SharedPreferences.Editor) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // A null Editable does nothing; trimming drops spaces and control characters, so " 7 " is
        // stored as "7".
        val days = s?.toString()?.trim { it <= ' ' } ?: return
        if (days.isNotEmpty()) {
            mPrefEditor.putString("numberOfDays", days)
            // Stored as text, on every keystroke.
            mPrefEditor.apply()
        }
    }
}
