/*
 * Adds favorite-button behaviour to a product item. After inflation, when the full-page issue
 * cover UI is off, a clickable title area toggles the favorite star. On each product info change,
 * the favorite button is hidden during downloads and shown otherwise. This applies only on screens
 * narrower than 480dp and never in single-issue mode.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View

import com.alvavex.svenbenny.applib.util.LibraryFullPageIssueSharedPrefs
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R

class ProductItemView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : BaseProductItemView(context, attrs, defStyle) {

    public override fun onFinishInflate() {
        super.onFinishInflate()
        if (isInEditMode) {
            return
        }

        if (!context.resources.getBoolean(R.bool.app_enable_full_page_issue_cover_ui)) {
            val view = findViewById<View>(R.id.issue_title_star_descr)
            if (view.isClickable) {
                // The star is looked up inside the clicked view, so favorite_button must be a
                // descendant of issue_title_star_descr for the cast to succeed.
                view.setOnClickListener { v -> (v.findViewById<View>(R.id.favorite_button) as FavoriteStarView).toggle() }
            }
        }
    }

    override fun onProductInfoChanged() {

        super.onProductInfoChanged()

        // Only narrow screens hide or show the favorite button here
        val configuration: Configuration = context.resources.configuration
        // Uses the height in landscape and the width in portrait. For example, a 360x640dp phone
        // in portrait gives 360 and continues, while an 800x1280dp tablet in landscape gives 800
        // and returns.
        val deviceDimensDp = if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) configuration.screenHeightDp else configuration.screenWidthDp
        if (deviceDimensDp >= 480) {
            return
        }

        if (context.resources.getBoolean(R.bool.app_enable_full_page_issue_cover_ui)) {
            val ctx = context
            if (LibraryFullPageIssueSharedPrefs(ctx).isSingleIssue()) {
                return
            }
            val view = findViewById<View>(R.id.full_page_issue_favorite_button)
                    ?: return
            // mProduct must be set before this runs, or the !! throws. Visibility changes are
            // passed through runOnMainThread.
            when (mProduct!!.state) {
                ProductInfo.STATE_DOWNLOADING, ProductInfo.STATE_DOWNLOADING_READY_TO_READ -> runOnMainThread { view.visibility = View.GONE }
                else -> runOnMainThread { view.visibility = View.VISIBLE }
            }
        } else {
            val view = findViewById<View>(R.id.favorite_button)
                    ?: return
            when (mProduct!!.state) {
                ProductInfo.STATE_DOWNLOADING, ProductInfo.STATE_DOWNLOADING_READY_TO_READ -> runOnMainThread { view.visibility = View.GONE }
                else -> runOnMainThread { view.visibility = View.VISIBLE }
            }
        }
    }

}
