/*
 * Watches a path for deletions and hides the library tab's archive layout, through the layout's
 * handler, once the fulfillment storage directory has no entries left.
 */
package com.alvavex.svenbenny.whitelabelapplication.tabLayouts

import android.os.FileObserver
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import java.io.File

internal class LibraryTabLayoutFileObserver constructor(private val layout : LibraryTabLayout, path: String) : FileObserver(path, DELETE) {
    override fun onEvent(event: Int, path: String?) {
        if (event and DELETE == DELETE) {
            val storagePath = FulfillmentService.service?.storagePath ?: return
            // A null storage path or an unreadable directory ends the check without hiding
            // anything; only a completely empty listing triggers the hide.
            val files = File(storagePath).listFiles() ?: return
            if (files.isEmpty()) {
                layout.mHandler.post { hideArchive(layout) }
            }
        }
    }

    companion object {
        private fun hideArchive(layout : LibraryTabLayout) {
            layout.hideArchiveLayout()
        }
    }
}
