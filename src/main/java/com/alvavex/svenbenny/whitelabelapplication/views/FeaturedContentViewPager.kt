package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.util.AttributeSet
import com.alvavex.svenbenny.mibkit.views.ScrollableViewPager
import com.alvavex.svenbenny.whitelabelapplication.R

/**
 * FeaturedContentViewPager
 * Finesses the behaviour of the view pager used in the featured content view.
 */
class FeaturedContentViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ScrollableViewPager(context, attrs) {

    init {
        isInEditMode
        pageMargin = resources.getDimension(R.dimen.featured_issue_page_margin).toInt()
        // A no-op transformer leaves every page untransformed while the page margin still applies.
        setPageTransformer(false) { _, _ -> }
    }
}
