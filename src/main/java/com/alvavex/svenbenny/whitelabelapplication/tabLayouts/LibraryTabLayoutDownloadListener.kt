/*
 * Reacts to a finished issue download by revealing the library tab's archive or remove controls.
 * onComplete posts the update through the layout's handler so the views are changed on the thread
 * that handler runs on. The update does nothing unless all three button views exist.
 */
package com.alvavex.svenbenny.whitelabelapplication.tabLayouts

import android.view.View
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.whitelabelapplication.R

internal class LibraryTabLayoutDownloadListener constructor(private val layout : LibraryTabLayout) : MIBDownloadService.SimpleIssueDownloadListener() {
    override fun onComplete(issueUrl: String) {
        layout.mHandler.post { updateButtonsOnComplete(layout) }
    }

    companion object {
        private fun updateButtonsOnComplete(layout: LibraryTabLayout) {
            if (layout.mArchiveButtonLayout == null) {
                return
            }
            if (layout.mArchiveButtonView == null) {
                return
            }

            if (layout.mRemoveButtonView == null) {
                return
            }

            // The brand flag chooses one control set: the remove button for the new UI, otherwise
            // the archive layout and its button together.
            if (layout.resources.getBoolean(R.bool.brand_enable_new_ui)) {
                layout.mRemoveButtonView?.visibility = View.VISIBLE
            } else {
                layout.mArchiveButtonLayout!!.visibility = View.VISIBLE
                layout.mArchiveButtonView!!.visibility = View.VISIBLE
            }
        }
    }
}
