/*
 * Shows one product on a shelf as a swipeable preview of its cover and extra images, with action
 * buttons, and reflects download state on that preview. setProduct wires each button to an
 * ItemViewHelper listener built from the product, the badge frame and, where needed, the host's
 * fragment manager, then fills a PreviewPagerAdapter with image URLs. Download progress callbacks
 * pulse the preview pager's alpha while the total size is unknown, and stop it once a size arrives
 * or the product info changes. The hosting context must be both a FragmentActivity and an
 * AlvaVexActivity, because setProduct casts it to each.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.util.FavoriteIssueDBManager
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer

/**
 * Product item view for product shelf.
 */
class ProductPreviewItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    BaseProductItemView(context, attrs, defStyle) {

    override fun onDownloadProgress(progressBytes: Long, totalBytes: Long, isProgressive: Boolean) {
        super.onDownloadProgress(progressBytes, totalBytes, isProgressive)
        // Show/hide animation if progress is indeterminate
        post {
            // A non-positive total means the size is unknown: progress (100, 0) starts the pulse,
            // while (100, 5000) stops it.
            if (totalBytes <= 0) {
                startIndeterminateAnimation()
            } else {
                cancelIndeterminateAnimation()
            }
        }
    }

    /**
     * Cancel animation of preview if it has been set.
     */
    private fun cancelIndeterminateAnimation() {
        val pager = ViewHolder.get(this, R.id.issue_preview_image_pager) as ViewPager?
        if (pager != null) {
            val animation = pager.animation
            animation?.cancel()
            // Clearing the reference lets the null check in startIndeterminateAnimation start a
            // fresh pulse later.
            pager.animation = null
        }
    }

    /**
     * Start animation for this preview if it is not already started.
     */
    private fun startIndeterminateAnimation() {
        val pager = ViewHolder.get(this, R.id.issue_preview_image_pager) as ViewPager?
        if (pager != null && pager.animation == null) {
            // Fades between full and one-third opacity, and with 1000 ms and REVERSE mode one
            // dim-and-brighten cycle takes two seconds, repeating until cancelled.
            val animation: Animation = AlphaAnimation(1f, .33f)
            animation.duration = 1000
            animation.repeatCount = Animation.INFINITE
            animation.repeatMode = Animation.REVERSE
            pager.startAnimation(animation)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // The layout editor has no fulfillment service to query, so setup stops here.
        if (isInEditMode) {
            return
        }

        val shareButton = findViewById<View?>(R.id.sharing_button) as Button
        val fs = FulfillmentService.getService()
        val appConfig = fs?.mAppConfig
        // A missing service or config hides the share button, the same as sharing being disabled.
        if (appConfig != null && appConfig.isSharingEnabled) {
            shareButton.visibility = VISIBLE
        } else {
            shareButton.visibility = GONE
        }

        val descriptionTextView = findViewById<View?>(R.id.product_description) as TextView
        // Lets a long description scroll inside its text view.
        descriptionTextView.movementMethod = ScrollingMovementMethod()
    }

    override fun onProductInfoChanged() {
        super.onProductInfoChanged()
        // Stop the indeterminate animation once the product info has changed
        post { cancelIndeterminateAnimation() }
    }

    override fun setProduct(product: ProductInfo?) {
        super.setProduct(product)
        // Each of these lookups is force-unwrapped below, so the layout must contain every one of
        // these views.
        val purchaseButton = ViewHolder.get(this, R.id.purchase_button) as Button?
        val downloadButton = ViewHolder.get(this, R.id.download_button) as Button?
        val downloadCancelButton = ViewHolder.get(this, R.id.download_cancel_button) as Button?
        val readButton = ViewHolder.get(this, R.id.read_button) as Button?
        val playButton = ViewHolder.get(this, R.id.play_button) as Button?
        val previewButton = ViewHolder.get(this, R.id.preview_button) as Button?
        val badge = ViewHolder.get(this, R.id.badge_frame) as View?
        val favorite = ViewHolder.get(this, R.id.favorite_button) as FavoriteStarView?
        val subscribeButton = ViewHolder.get(this, R.id.subscribe_button) as Button?
        val shareButton = ViewHolder.get(this, R.id.sharing_button) as Button?

        val tapToReadTextView = ViewHolder.get(this, R.id.tap_to_read) as View?
        val extractTxt = ViewHolder.get(this, R.id.extract_txt) as TextView?
        val extractProgressTxt = ViewHolder.get(this, R.id.extract_progress_txt) as TextView?

        downloadButton!!.setOnClickListener(
            ItemViewHelper.DownloadClickListener(product, badge, null)
        )

        downloadCancelButton!!.setOnClickListener(
            ItemViewHelper.CancelDownloadClickListener(product, badge, null)
        )

        purchaseButton!!.setOnClickListener(
            ItemViewHelper.PurchaseClickListener(product, badge, null)
        )

        // The checks run in order and the first match wins: a type containing both "html" and
        // "pdf" gets the zip reader, and a null content type falls through to ReadClickListener.
        if (product!!.getContentType()?.contains("html") == true) {
            val fragmentManager = (context as FragmentActivity).getSupportFragmentManager()
            readButton!!.setOnClickListener(
                ItemViewHelper.ReadZipClickListener(product, badge, fragmentManager)
            )
        } else if (product.getContentType()?.contains("pdf") == true) {
            val fragmentManager = (context as FragmentActivity).getSupportFragmentManager()
            readButton!!.setOnClickListener(
                ItemViewHelper.ReadPDFClickListener(product, badge, fragmentManager)
            )
        } else if (product.getContentType()?.contains("grid") == true) {
            val fragmentManager = (context as FragmentActivity).getSupportFragmentManager()
            readButton!!.setOnClickListener(
                ItemViewHelper.ReadGridClickListener(product, badge, fragmentManager)
            )
        } else {
            val fragmentManager = (context as FragmentActivity).getSupportFragmentManager()
            readButton!!.setOnClickListener(
                ItemViewHelper.ReadClickListener(product, badge, fragmentManager)
            )
        }

        // The play button gets a listener only when the content type contains "video".
        if (product.getContentType()?.contains("video") == true) {
            val fragmentManager = (context as FragmentActivity).getSupportFragmentManager()
            playButton!!.setOnClickListener(
                ItemViewHelper.PlayVideoClickListener(product, badge, fragmentManager)
            )
        }

        val fragmentManager = (context as FragmentActivity).getSupportFragmentManager()
        previewButton!!.setOnClickListener(
            ItemViewHelper.DownloadClickListener(product, badge, fragmentManager)
        )

        // The listener is removed before the stored favorite state is restored, so that setting it
        // does not fire as if the user had toggled it, and it is attached again afterwards.
        favorite!!.setOnCheckedChangeListener(null)
        favorite.setChecked(
            FavoriteIssueDBManager.getInstance(context)
                .isIssueFavorite(context, product.getId().toString())
        )

        // Any context that is not an AlvaVexActivity throws a ClassCastException here.
        val activity = context as AlvaVexActivity
        favorite.setOnCheckedChangeListener(
            ItemViewHelper.FavoriteCheckedChangeListener(product, badge, activity)
        )

        tapToReadTextView!!.setOnClickListener(ItemViewHelper.ReadClickListener(product, badge, null))

        // A new adapter on each call means the pager never keeps pages from the previous product.
        val previewAdapter = PreviewPagerAdapter()
        val previewPager = ViewHolder.get(this, R.id.issue_preview_image_pager) as ViewPager?
        previewPager!!.setAdapter(previewAdapter)
        val pagerContainer = findViewById<View?>(R.id.pager_container)
        if (pagerContainer is IssuePreviewPageContainer) {
            pagerContainer.setViewPager(previewPager)
        }
        // Keeps two pages on each side of the current one instantiated, so neighbouring previews
        // are ready when swiped to.
        previewPager.setOffscreenPageLimit(2)
        previewPager.setPageMargin(
            getResources().getDimensionPixelSize(R.dimen.issue_preview_item_image_negative_page_margin)
        )
        // The cover comes first, then the extra images: cover "c" with images ["a", "b"] gives
        // ["c", "a", "b"], while an empty cover and null images give an empty list.
        val imageUrls: MutableList<String?> = ArrayList<String?>()
        if (!TextUtils.isEmpty(mProduct!!.coverUrl)) {
            imageUrls.add(mProduct!!.coverUrl!!)
        }
        val productImageUrls = mProduct!!.imageUrls
        if (productImageUrls != null) {
            imageUrls.addAll(productImageUrls)
        }
        // Hands the adapter a copy of the list, then notifies the pager that the page count
        // changed.
        previewAdapter.imageUrls = ArrayList<String?>(imageUrls)
        previewAdapter.notifyDataSetChanged()
        val pageIndicator = findViewById<View?>(R.id.pager_indicator) as IssuePreviewPageIndicator
        // The indicator is bound and shown only with two or more pages, and INVISIBLE keeps its
        // space in the layout.
        if (previewAdapter.getCount() > 1) {
            pageIndicator.setViewPager(previewPager)
            pageIndicator.visibility = VISIBLE
        } else {
            pageIndicator.visibility = INVISIBLE
        }

        if (showSubscribeButton()) {
            subscribeButton!!.visibility = VISIBLE
            subscribeButton.setOnClickListener(
                ItemViewHelper.SubscribeClickListener(product, badge, null)
            )
        } else {
            subscribeButton!!.visibility = GONE
        }

        shareButton!!.setOnClickListener(ItemViewHelper.ShareClickListener(product, badge, null))
    }

    /**
     * Supplies one PreviewImageView per URL, and the view itself serves as the page key, matched
     * by identity in isViewFromObject.
     */
    inner class PreviewPagerAdapter : PagerAdapter() {
        var imageUrls: ArrayList<String?>? = null
        /**
         * Every page shares these options: images are cached in memory and on disk and fade in
         * over 250 ms.
         */
        val displayOptions: DisplayImageOptions = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .displayer(FadeInBitmapDisplayer(250))
            .build()

        /**
         * Builds a centred image view with side margins and padding taken from dimension
         * resources, starts loading the URL at this position, and adds the view to the pager.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val context = container.getContext()
            val imageView = PreviewImageView(context)
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )

            params.setMargins(
                getResources().getDimensionPixelSize(R.dimen.issue_preview_item_image_margin), 0,
                getResources().getDimensionPixelSize(R.dimen.issue_preview_item_image_margin), 0
            )
            imageView.setLayoutParams(params)
            imageView.setPadding(
                getResources().getDimensionPixelSize(R.dimen.issue_preview_item_image_side_padding),
                0,
                getResources().getDimensionPixelSize(R.dimen.issue_preview_item_image_side_padding),
                0
            )
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER)
            // The pager asks only for positions below getCount, which is zero while imageUrls is
            // null.
            ImageLoader.getInstance().displayImage(imageUrls!!.get(position), imageView, displayOptions)
            container.addView(imageView)
            return imageView
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            val view = item as View
            // Removing the view detaches it, and detaching cancels any pending load in
            // PreviewImageView.
            container.removeView(view)
        }

        override fun getCount(): Int {
            return if (imageUrls != null) imageUrls!!.size else 0
        }

        override fun isViewFromObject(view: View, item: Any): Boolean {
            return view === item
        }

        /**
         * On detach it cancels its pending image load and drops its drawable, so a late download
         * is not drawn into a removed page.
         */
        inner class PreviewImageView(context: Context) : ImageView(context) {
            override fun onDetachedFromWindow() {
                ImageLoader.getInstance().cancelDisplayTask(this)
                setImageDrawable(null)
                super.onDetachedFromWindow()
            }
        }
    }
}
