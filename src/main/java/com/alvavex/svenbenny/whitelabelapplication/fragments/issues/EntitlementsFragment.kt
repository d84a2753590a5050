/*
 * Passes FILTER_ENTITLED as the grid constraint. The title constructor only sets mTitle, and the
 * no-argument one leaves mTitle unset.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.issues

import com.alvavex.svenbenny.whitelabelapplication.adapters.IssueGridViewAdapter

/**
 * The "My issues" tab: the issues the user owns.
 */
class EntitlementsFragment() : IssueGridViewFragment() {
    constructor(title: String) : this() {
        mTitle = title
    }

    override fun getConstraint(): Int? = IssueGridViewAdapter.FILTER_ENTITLED
}
