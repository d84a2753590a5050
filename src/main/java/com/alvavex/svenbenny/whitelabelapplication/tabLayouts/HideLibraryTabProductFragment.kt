/*
 * Both methods dismiss with state loss allowed, so they still work after the activity has saved
 * its state. removeFragmentFromBackStack spares only the last LibraryTabProductFragment in the
 * manager's list.
 */
package com.alvavex.svenbenny.whitelabelapplication.tabLayouts

import androidx.fragment.app.FragmentManager

/**
 * Closes the product sheets of the tabbed library: all of them before an issue opens, or the
 * older ones once a new sheet is shown (only the newest stays).
 */
object HideLibraryTabProductFragment {
    @JvmStatic
    fun dismissAllLibraryDialogs(fragmentManager: FragmentManager?) {
        if (fragmentManager == null) return
        for (fragment in fragmentManager.fragments) {
            if (fragment is LibraryTabProductFragment) {
                fragment.dismissAllowingStateLoss()
            }
        }
    }

    @JvmStatic
    fun removeFragmentFromBackStack(fragmentManager: FragmentManager) {
        val sheets = fragmentManager.fragments.filterIsInstance<LibraryTabProductFragment>()
        // dropLast(1) spares the last sheet. With zero or one sheet nothing is dismissed; with
        // three sheets the first two close.
        for (sheet in sheets.dropLast(1)) {
            sheet.dismissAllowingStateLoss()
        }
    }
}
