/*
 * Pager adapter that creates one ImageView per banner, fits it within the given bounds and fills
 * it asynchronously through the image loader. The pager owns the views: instantiateItem adds each
 * one to the container and destroyItem removes it, and the view itself serves as the page key.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.alvavex.svenbenny.serviceplus.pojos.Banner
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader

/**
 * Pages of the library's banner strip: each banner image, fitted into the largest banner size
 * measured (maxWidth x maxHeight, 0 when unknown).
 */
class BannerViewAdapter(
    private val banners: List<Banner>,
    private val maxWidth: Int,
    private val maxHeight: Int
) : PagerAdapter() {

    private val mOptions = DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build()

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(container.context)
        imageView.adjustViewBounds = true
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        // A bound of 0 or less leaves that dimension unlimited; maxWidth and maxHeight only take
        // effect together with adjustViewBounds.
        if (maxWidth > 0) imageView.maxWidth = maxWidth
        if (maxHeight > 0) imageView.maxHeight = maxHeight
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        ImageLoader.getInstance().displayImage(banners[position].image, imageView, mOptions)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }

    override fun getCount(): Int = banners.size

    /**
     * instantiateItem returns the view itself, so an identity check is enough to match a page to
     * its view.
     */
    override fun isViewFromObject(view: View, item: Any): Boolean = view === item
}
