/*
 * Walks the manager's current fragments and dismisses each LibraryFolderViewDialog with state loss
 * allowed, so this works even after the activity has saved its state. A null manager does nothing.
 */
package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import androidx.fragment.app.FragmentManager

/**
 * Closes every open folder dialog, before an issue opens on top of them.
 */
object RemoveAllLibraryFoldersFragments {
    @JvmStatic
    fun dismissAllLibraryDialogs(fragmentManager: FragmentManager?) {
        if (fragmentManager == null) return
        for (fragment in fragmentManager.fragments) {
            if (fragment is LibraryFolderViewDialog) {
                fragment.dismissAllowingStateLoss()
            }
        }
    }
}
