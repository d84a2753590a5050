/*
 * Extends SimpleDrawerListener, so only closing acts and the other drawer callbacks stay empty.
 */
package com.alvavex.svenbenny.applib

import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.drawerlayout.widget.DrawerLayout

/**
 * When the drawer closes, the keyboard of the auto delete days field is hidden and the field
 * loses focus (which checks its value).
 */
class AutoDeleteDrawerListener(private val mInputManager: InputMethodManager, private val mEditText: EditText) :
    DrawerLayout.SimpleDrawerListener() {
    override fun onDrawerClosed(drawerView: View) {
        // Flag 0 hides the keyboard unconditionally; the field's window token names the window
        // whose input is closed.
        mInputManager.hideSoftInputFromWindow(mEditText.windowToken, 0)
        mEditText.clearFocus()
    }
}
