/*
 * Passes FILTER_DOWNLOADED as the grid constraint. The title constructor only sets mTitle, and the
 * no-argument one leaves mTitle unset.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.issues

import com.alvavex.svenbenny.whitelabelapplication.adapters.IssueGridViewAdapter

/**
 * The "Downloaded" tab: the issues on the device.
 */
class DownloadedIssuesFragment() : IssueGridViewFragment() {
    constructor(title: String) : this() {
        mTitle = title
    }

    override fun getConstraint(): Int? = IssueGridViewAdapter.FILTER_DOWNLOADED
}
