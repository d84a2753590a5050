/*
 * Shows one product in the library tab on top of the base product item view. setProduct finds the
 * child views through ViewHolder and attaches ItemViewHelper click listeners, choosing the read
 * action from the product's content type. It also loads the cover with rounded corners and starts
 * the favorite-state lookup. The cover view (issue_preview_image_pager) also carries a pulsing
 * fade while a download reports no known total size. That fade is started and stopped by the
 * progress and product-info callbacks, which post their work to the view's message queue.
 * onFinishInflate runs before any product is bound and decides whether the share button is shown.
 */
package com.alvavex.svenbenny.whitelabelapplication.tabLayouts

import android.content.Context
import android.widget.TextView

import com.alvavex.svenbenny.whitelabelapplication.GetActivity
import com.alvavex.svenbenny.whitelabelapplication.R

class LibraryTabProductItemView @kotlin.jvm.JvmOverloads constructor(context: Context, attrs: android.util.AttributeSet? = null, defStyle: Int = 0) : com.alvavex.svenbenny.whitelabelapplication.views.BaseProductItemView(context, attrs, defStyle) {
    private var mContext: Context? = null

    /**
     * Built once per view from the constructor's context. Covers are cached in memory and on disk
     * and drawn with a corner radius taken from a dimension resource, which toInt truncates (8.7px
     * becomes 8).
     */
    private val mDisplayImageOptions: com.nostra13.universalimageloader.core.DisplayImageOptions = com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().apply {
        cacheInMemory(true).
        cacheOnDisk(true).
        displayer(com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(context.resources.getDimension(R.dimen.issue_cover_image_round).toInt()))
    }.build()

    /**
     * Stops and detaches any animation on the cover view. It does nothing if the layout has no
     * such view.
     */
    private fun cancelIndeterminateAnimation() {
        val animView: android.widget.ImageView? = com.alvavex.svenbenny.whitelabelapplication.views.ViewHolder.get(this, R.id.issue_preview_image_pager)
        if (animView == null) return

        val animation: android.view.animation.Animation? = animView.getAnimation()
        if (animation != null) {
            animation.cancel()
        }

        // Detaching the animation matters because startIndeterminateAnimation only starts a new
        // one when getAnimation returns null.
        animView?.setAnimation(null)
    }

    /**
     * Starts the pulse only when no animation is attached, so a run of progress callbacks with an
     * unknown total keeps one running animation instead of restarting it each time.
     */
    private fun startIndeterminateAnimation() {
        val animView: android.widget.ImageView? = com.alvavex.svenbenny.whitelabelapplication.views.ViewHolder.get(this, R.id.issue_preview_image_pager)
        if (animView == null) return

        if (animView?.getAnimation() == null) {
            val animation: android.view.animation.Animation
            // Fades from fully opaque to one third opacity over 1000 ms, then reverses, forever,
            // so one full pulse takes 2 seconds.
            animation = android.view.animation.AlphaAnimation(1.0f, 0.33f)
            animation.setDuration(1000)
            animation.setRepeatCount(android.view.animation.Animation.INFINITE)
            animation.setRepeatMode(android.view.animation.Animation.REVERSE)
            animView?.startAnimation(animation)
        }
    }

    /**
     * The base class handles the progress first. Here, a total of 0 or below (for example -1)
     * counts as unknown and starts the pulse, and any positive total stops it, whatever
     * progressBytes is.
     */
    override fun onDownloadProgress(progressBytes: Long, totalBytes: Long, isProgressive: Boolean) {
        super.onDownloadProgress(progressBytes, totalBytes, isProgressive)
        // post queues the animation change to run on the view's UI thread.
        post {
            // Without a known total size, show an indeterminate animation instead.
            if (totalBytes <= 0) {
                startIndeterminateAnimation()
            }
            else {
                cancelIndeterminateAnimation()
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // In the layout editor's preview the method returns before it looks up the fulfillment
        // service or configures child views.
        if (isInEditMode) {
            return
        }

        // The cast requires sharing_button to be a Button.
        val sharingButton: android.widget.Button = findViewById<android.view.View>(R.id.sharing_button) as android.widget.Button
        val appConfig: com.alvavex.svenbenny.serviceplus.pojos.AppConfig? = com.alvavex.svenbenny.serviceplus.FulfillmentService.getService()?.mAppConfig
        // With no service or no config, sharing is hidden as well.
        if (appConfig != null && appConfig.isSharingEnabled()) {
            sharingButton.setVisibility(android.view.View.VISIBLE)
        }
        else {
            sharingButton.setVisibility(android.view.View.GONE)
        }

        val description: TextView = findViewById<android.view.View>(R.id.product_description) as TextView
        // Lets a long description scroll inside the text view's own bounds.
        description.setMovementMethod(android.text.method.ScrollingMovementMethod())
    }

    override fun onProductInfoChanged() {
        super.onProductInfoChanged()
        // A product info change ends any pulse left from an unknown-size download.
        post { cancelIndeterminateAnimation() }
    }

    /**
     * The base class binds the product first. Every view used below with !! must exist in the
     * layout, and product must be non-null here even though the parameter type allows null.
     */
    override fun setProduct(product: com.alvavex.svenbenny.whitelabelapplication.ProductInfo?) {
        super.setProduct(product)

        val purchaseButton: android.widget.Button? = com.alvavex.svenbenny.whitelabelapplication.views.ViewHolder.get(this, R.id.purchase_button)
        val downloadButton: android.widget.Button? = com.alvavex.svenbenny.whitelabelapplication.views.ViewHolder.get(this, R.id.download_button)
        val cancelButton: android.widget.Button? = com.alvavex.svenbenny.whitelabelapplication.views.ViewHolder.get(this, R.id.download_cancel_button)
        val readButton: android.widget.Button? = com.alvavex.svenbenny.whitelabelapplication.views.ViewHolder.get(this, R.id.read_button)
        val playButton: android.widget.Button? = com.alvavex.svenbenny.whitelabelapplication.views.ViewHolder.get(this, R.id.play_button)
        val previewButton: android.widget.Button? = com.alvavex.svenbenny.whitelabelapplication.views.ViewHolder.get(this, R.id.preview_button)
        val badgeFrame: android.view.View? = com.alvavex.svenbenny.whitelabelapplication.views.ViewHolder.get(this, R.id.badge_frame)
        val favoriteButton: com.alvavex.svenbenny.whitelabelapplication.views.FavoriteStarView? = com.alvavex.svenbenny.whitelabelapplication.views.ViewHolder.get(this, R.id.favorite_button)
        val subscribeButton: android.widget.Button? = com.alvavex.svenbenny.whitelabelapplication.views.ViewHolder.get(this, R.id.subscribe_button)
        val shareButton: android.widget.Button? = com.alvavex.svenbenny.whitelabelapplication.views.ViewHolder.get(this, R.id.sharing_button)
        val tapToReadView: android.view.View? = com.alvavex.svenbenny.whitelabelapplication.views.ViewHolder.get(this, R.id.tap_to_read)
        val extractTextView: TextView? = com.alvavex.svenbenny.whitelabelapplication.views.ViewHolder.get(this, R.id.extract_txt)
        val extraktProgessView: TextView? = com.alvavex.svenbenny.whitelabelapplication.views.ViewHolder.get(this, R.id.extract_progress_txt)

        // These three listeners get a null fragment manager, unlike the read, play and preview
        // listeners.
        downloadButton!!.setOnClickListener(com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper.DownloadClickListener(product, badgeFrame, null))
        cancelButton!!.setOnClickListener(com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper.CancelDownloadClickListener(product, badgeFrame, null))
        purchaseButton!!.setOnClickListener(com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper.PurchaseClickListener(product, badgeFrame, null))

        // The content type is compared case-insensitively, so "PDF" picks ReadPDFClickListener. A
        // null or unrecognised type falls back to the generic ReadClickListener.
        if (product!!.contentType != null && product.contentType.equals("html", true)) {
            val actualActivity: androidx.fragment.app.FragmentActivity = GetActivity.getActivity(getContext()) as androidx.fragment.app.FragmentActivity
            val fm: androidx.fragment.app.FragmentManager = actualActivity.getSupportFragmentManager()
            readButton!!.setOnClickListener(com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper.ReadZipClickListener(product, badgeFrame, fm))
        }
        else if (product.contentType != null && product.contentType.equals("pdf", true)) {
            val actualActivity: androidx.fragment.app.FragmentActivity = GetActivity.getActivity(getContext()) as androidx.fragment.app.FragmentActivity
            val fm: androidx.fragment.app.FragmentManager = actualActivity.getSupportFragmentManager()
            readButton!!.setOnClickListener(com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper.ReadPDFClickListener(product, badgeFrame, fm))
        }
        else if (product.contentType != null && product.contentType.equals("grid", true)) {
            val actualActivity: androidx.fragment.app.FragmentActivity = GetActivity.getActivity(getContext()) as androidx.fragment.app.FragmentActivity
            val fm: androidx.fragment.app.FragmentManager = actualActivity.getSupportFragmentManager()
            readButton!!.setOnClickListener(com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper.ReadGridClickListener(product, badgeFrame, fm))
        }
        else {
            val actualActivity: androidx.fragment.app.FragmentActivity = GetActivity.getActivity(getContext()) as androidx.fragment.app.FragmentActivity
            val fm: androidx.fragment.app.FragmentManager = actualActivity.getSupportFragmentManager()
            readButton!!.setOnClickListener(com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper.ReadClickListener(product, badgeFrame, fm))
        }

        // Only video products give the play button a listener. For other types, any listener
        // already on it stays in place.
        if (product.contentType != null && product.contentType.equals("video", true)) {
            val actualActivity: androidx.fragment.app.FragmentActivity = GetActivity.getActivity(getContext()) as androidx.fragment.app.FragmentActivity
            val fm: androidx.fragment.app.FragmentManager = actualActivity.getSupportFragmentManager()
            playButton!!.setOnClickListener(com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper.PlayVideoClickListener(product, badgeFrame, fm))
        }
        val actualActivity: androidx.fragment.app.FragmentActivity = GetActivity.getActivity(getContext()) as androidx.fragment.app.FragmentActivity
        val fm: androidx.fragment.app.FragmentManager = actualActivity.getSupportFragmentManager()
        // The preview button reuses DownloadClickListener but passes the fragment manager, which
        // the download button does not.
        previewButton!!.setOnClickListener(com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper.DownloadClickListener(product, badgeFrame, fm))

        // The favorite state is fetched asynchronously by the product id as a string. If the
        // favorites service is null, the star is left untouched.
        com.alvavex.svenbenny.applib.services.FavoritesService.getService()?.isIssueFavoriteRx(product.id.toString())
            ?.compose(com.alvavex.svenbenny.applib.util.RxUtils.applySchedulers<Boolean>())?.subscribe { favorite ->
            favoriteButton!!.setOnCheckedChangeListener(null)
            favoriteButton.setChecked(favorite)
            // This cast requires the hosting activity to be a AlvaVexActivity.
            val activity: com.alvavex.svenbenny.applib.AlvaVexActivity = GetActivity.getActivity(getContext()) as com.alvavex.svenbenny.applib.AlvaVexActivity
            favoriteButton.setOnCheckedChangeListener(com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper.FavoriteCheckedChangeListener(product, badgeFrame, activity))
        }

        val tapToReadActivity: androidx.fragment.app.FragmentActivity = GetActivity.getActivity(getContext()) as androidx.fragment.app.FragmentActivity
        val fmTapToRead: androidx.fragment.app.FragmentManager = tapToReadActivity.getSupportFragmentManager()
        // Tapping the tap_to_read view always uses the generic ReadClickListener, whatever content
        // type chose the read button's listener.
        tapToReadView!!.setOnClickListener(com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper.ReadClickListener(product, badgeFrame, fmTapToRead))

        val previewImage: android.widget.ImageView? = com.alvavex.svenbenny.whitelabelapplication.views.ViewHolder.get(this, R.id.issue_preview_image_pager)
        // The cover is loaded into the same view that carries the pulse animation, using the
        // rounded, cached display options.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(product.coverUrl, previewImage, mDisplayImageOptions)

        // Whether to subscribe is decided by a static check on the base class, not by this
        // product.
        if (com.alvavex.svenbenny.whitelabelapplication.views.BaseProductItemView.showSubscribeButton()) {
            subscribeButton!!.setVisibility(android.view.View.VISIBLE)
            subscribeButton.setOnClickListener(com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper.SubscribeClickListener(product, badgeFrame, null))
        }
        else {
            subscribeButton!!.setVisibility(android.view.View.GONE)
        }

        // The share listener is attached even when onFinishInflate has hidden the button.
        shareButton!!.setOnClickListener(com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper.ShareClickListener(product, badgeFrame, null))
    }

}
