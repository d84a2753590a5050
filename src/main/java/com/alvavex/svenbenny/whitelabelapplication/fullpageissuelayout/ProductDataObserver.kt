/*
 * Forwards product list change notifications to the fragment, calling displayData on the UI thread
 * while an activity is attached.
 */
package com.alvavex.svenbenny.whitelabelapplication.fullpageissuelayout

import android.database.DataSetObserver

class ProductDataObserver(private val fragment: LibraryFullPageIssueFragment) : DataSetObserver() {
    override fun onChanged() {
        super.onChanged()
        if (fragment.activity != null) {
            fragment.activity!!
                .runOnUiThread { fragment.displayData() }
        }
    }
}
