/*
 * Pager over one product's images: page 0 is the cover and the following pages are its image URLs.
 * Setting productInfo refreshes the pager, and because getItemPosition returns POSITION_NONE, all
 * existing pages are rebuilt. With no product there are no pages. Each page gets the click
 * listener that is set at the moment the page is created.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader

/**
 * Pages of the featured content: its cover, then its preview images; a tap on any page goes to
 * the click listener.
 */
class FeaturedContentAdapter : PagerAdapter() {
    private var mClickListener: View.OnClickListener? = null
    private val mOptions = DisplayImageOptions.Builder()
        .showImageOnLoading(R.color.brand_background_color)
        .showImageOnFail(R.drawable.issue_cover_thumbnail)
        .cacheInMemory(true).cacheOnDisk(true).build()

    var productInfo: ProductInfo? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    fun setClickListener(listener: View.OnClickListener?) {
        mClickListener = listener
    }

    private fun urls(): List<String?> {
        val product = productInfo ?: return emptyList()
        // For example, a cover plus two image URLs gives three pages, while a null image list
        // gives the cover page alone.
        return listOf(product.coverUrl) + (product.imageUrls ?: emptyList<String>())
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(container.context)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        // The listener is read when the page is built, so a listener set later only reaches pages
        // created afterwards.
        imageView.setOnClickListener(mClickListener)
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        ImageLoader.getInstance().displayImage(urls()[position], imageView, mOptions)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }

    override fun getCount(): Int = urls().size

    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    /**
     * Every page counts as changed, so after a new product the pager destroys and recreates all
     * pages instead of keeping stale images.
     */
    override fun getItemPosition(item: Any): Int = POSITION_NONE
}
