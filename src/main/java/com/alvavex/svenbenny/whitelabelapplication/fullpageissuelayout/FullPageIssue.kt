package com.alvavex.svenbenny.whitelabelapplication.fullpageissuelayout

import android.content.Context
import com.alvavex.svenbenny.whitelabelapplication.R

/**
 * Whether the brand shows the library as full-page issue covers.
 */
fun Context.enableFullPageIssue(): Boolean = resources.getBoolean(R.bool.app_enable_full_page_issue_cover_ui)
