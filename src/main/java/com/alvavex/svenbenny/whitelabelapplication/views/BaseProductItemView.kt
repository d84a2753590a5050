/*
 * Shows one product tile and keeps its buttons, progress bar and status text in step with the
 * state of a ProductInfo. setProduct registers the view as the product's change listener, and the
 * view re-registers on attach and unregisters on detach. onProductInfoChanged picks one of the
 * private show* helpers in the companion for the current state and runs it on the main thread
 * through runOnMainThread. The download and decompress callbacks drive the progress bar, and the
 * end of decompression fades the bar out. The threadHandler and runnable pair is shared:
 * showExtractionAnimation starts the dot loop once, and the ready-to-read and download-issue
 * states stop it and clear both fields.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.animation.Animator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.util.FavoriteIssueDBManager
import com.alvavex.svenbenny.applib.util.LibraryFullPageIssueSharedPrefs
import com.alvavex.svenbenny.applib.util.AlvaVexAnimationUtils
import com.alvavex.svenbenny.applib.util.enableNewUI
import com.alvavex.svenbenny.mibkit.events.ShowArchiveEvent
import com.alvavex.svenbenny.mibkit.utils.CancelDownloadSingleton
import com.alvavex.svenbenny.mibkit.utils.MIBUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.GetActivity
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.events.DownloadFeaturedContentEvent
import com.alvavex.svenbenny.whitelabelapplication.fullpageissuelayout.enableFullPageIssue
import com.nostra13.universalimageloader.core.ImageLoader
import de.greenrobot.event.EventBus

/**
 * Subclasses supply the layout; onFinishInflate looks up children by id, and many later calls use
 * !!, so those layouts must contain the ids that are dereferenced (purchase, download, cancel
 * buttons, progress bar, percentage and extraction text).
 */
abstract class BaseProductItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RelativeLayout(context, attrs, defStyle), ProductInfo.ProductInfoChangedListener {

    /**
     * Each child reference stays null until onFinishInflate runs, and stays null for good in edit
     * mode, where that lookup is skipped.
     */
    var mThumbNailView: ImageView? = null
    var mPurchaseButton: Button? = null
    var mDownloadButton: Button? = null
    var mReadNowButton: Button? = null
    var mPlayButton: Button? = null
    var mPreviewButton: Button? = null
    var mCancelDownloadButton: Button? = null
    /**
     * Only one of the two favorite views is ever assigned, chosen by a resource boolean in
     * onFinishInflate; onProductInfoChanged binds whichever one is non-null.
     */
    var mFavoriteButton: FavoriteStarView? = null
    var mFavoriteFullPageIssueButton: FavoriteFullPageIssueView? = null
    var mNewBadgeView: View? = null
    var mDownloadProgressBar: ProgressBar? = null
    var mDownloadTextView: TextView? = null
    var mIssueTitle: TextView? = null
    var mTapToRead: View? = null
    var mExtractingTxt: TextView? = null
    var mExtractingView: LinearLayout? = null
    var mExtractingProgress: TextView? = null
    /**
     * The handler and runnable are set only by showExtractionAnimation and cleared by the
     * ready-to-read and download-issue helpers. Both must be null before a new dot loop can start.
     */
    var threadHandler: Handler? = null
    var runnable: Runnable? = null

    /**
     * Once setArchiveMode sets this flag, nothing in this class clears it; onInterceptTouchEvent
     * returns it to take all touches away from the child buttons.
     */
    var isArchiveMode = false

    var mProduct: ProductInfo? = null

    /**
     * The setter delegates to setProduct. JvmName renames it because the property setter would
     * otherwise have the same JVM signature as the explicit setProduct function.
     */
    var product: ProductInfo?
        get() = mProduct
        @JvmName("setProductValue") set(value) = setProduct(value)

    /**
     * Unregisters from the previous product before registering on the new one, so a reused tile
     * stops getting updates for its old product. Passing null only detaches. The state UI is not
     * refreshed here; it changes on the next onProductInfoChanged.
     */
    open fun setProduct(p: ProductInfo?) {
        if (mProduct != null) {
            mProduct!!.removeStateUpdateListener(this)
        }
        mProduct = p
        p?.addStateUpdateListener(this)
    }

    /**
     * Converts byte counts into a percentage label and a bar that shows bytes remaining. Example:
     * 30 of 120 bytes gives "25 %", max 120 and progress 120 − 30 = 90. A total of zero or less
     * cannot give a percentage, so the thumbnail pulses instead. The UI work is routed through
     * runOnMainThread because the callback may arrive off the main thread.
     */
    override fun onDownloadProgress(progressBytes: Long, totalBytes: Long, isProgressive: Boolean) {
        if (mDownloadProgressBar == null)
            return
        mDownloadProgressBar!!.isIndeterminate = false
        runOnMainThread(Runnable {
            if (totalBytes <= 0) {
                startIndeterminateAnimation()
            } else {
                cancelIndeterminateAnimation()

                var percentDownloaded: Int
                // Float division keeps the fraction. With integer division, 45 / 50 would give 0
                // instead of 0.9, which becomes 90.
                percentDownloaded = ((progressBytes.toFloat() / totalBytes) * 100).toInt()
                mDownloadTextView!!.text = "${percentDownloaded} %"
                // When a progressive download reaches 90 %, the tile switches early to the
                // extracting look: cancel and percentage are hidden, and the extraction views and
                // dot loop are shown. Later calls do not start a second loop, because
                // showExtractionAnimation returns when one is already running.
                if (isProgressive && percentDownloaded >= 90) {
                    mCancelDownloadButton!!.visibility = View.GONE
                    mDownloadTextView!!.visibility = View.GONE
                    mExtractingTxt!!.visibility = View.VISIBLE
                    mExtractingView?.visibility = View.VISIBLE
                    mExtractingProgress!!.visibility = View.VISIBLE
                    showExtractionAnimation()
                }
                mDownloadProgressBar!!.max = totalBytes.toInt()
                // With zero or negative bytes done, the bar is filled to max; the step below then
                // sets max − 0, which is also full.
                if (progressBytes <= 0) {
                    mDownloadProgressBar!!.progress = totalBytes.toInt()
                }
                // The first update after the flag is cleared jumps straight to its value, and
                // every later update animates. Only setAnimateDownloadProgress clears the flag.
                if (!mAnimateDownloadProgress) {
                    mDownloadProgressBar!!.progress = mDownloadProgressBar!!.max - progressBytes.toInt()
                    mAnimateDownloadProgress = true
                } else {
                    animateProgress(mDownloadProgressBar!!.max - progressBytes.toInt())
                }
            }
        })
    }


    /**
     * Lets the owner decide whether the next progress update jumps or animates, for example after
     * the tile is bound to a different product.
     */
    fun setAnimateDownloadProgress(mAnimateDownloadProgress: Boolean) {
        this.mAnimateDownloadProgress = mAnimateDownloadProgress
    }

    var mAnimateDownloadProgress = false

    /**
     * Edit mode is the layout preview, where the child lookups and resource flags are skipped. The
     * purchase button starts disabled and dimmed, and becomes enabled only when a state helper
     * finds a price.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        if (isInEditMode)
            return

        mThumbNailView = ViewHolder.get<ImageView>(this, R.id.image)
        mPurchaseButton = ViewHolder.get<Button>(this, R.id.purchase_button)
        mDownloadButton = ViewHolder.get<Button>(this, R.id.download_button)
        mReadNowButton = ViewHolder.get<Button>(this, R.id.read_button)
        mPlayButton = ViewHolder.get<Button>(this, R.id.play_button)
        mPreviewButton = ViewHolder.get<Button>(this, R.id.preview_button)
        mCancelDownloadButton = ViewHolder.get<Button>(this, R.id.download_cancel_button)
        // This resource boolean decides which favorite view is looked up; the other field stays
        // null.
        if (context.resources.getBoolean(R.bool.app_enable_full_page_issue_cover_ui)) {
            mFavoriteFullPageIssueButton =
                ViewHolder.get<FavoriteFullPageIssueView>(this, R.id.full_page_issue_favorite_button)
        } else {
            mFavoriteButton = ViewHolder.get<FavoriteStarView>(this, R.id.favorite_button)
        }
        mNewBadgeView = ViewHolder.get(this, R.id.badge_frame)
        mDownloadProgressBar = ViewHolder.get<ProgressBar>(this, R.id.download_progress)
        mDownloadTextView = ViewHolder.get<TextView>(this, R.id.download_textview)
        mIssueTitle = ViewHolder.get<TextView>(this, R.id.product_title)
        mTapToRead = ViewHolder.get<View>(this, R.id.tap_to_read)
        mExtractingTxt = ViewHolder.get<TextView>(this, R.id.extract_txt)
        mExtractingView = ViewHolder.get<LinearLayout>(this, R.id.extracting_view)
        mExtractingProgress = ViewHolder.get<TextView>(this, R.id.extract_progress_txt)

        // The disabled styling here matches the no-price branch of the purchase and
        // ready-to-purchase states. The background depends first on enableNewUI and
        // brand_enable_new_ui, then on enableFullPageIssue, with solid grey as the last fallback.
        mPurchaseButton!!.isEnabled = false
        if (context.enableNewUI()) {
            if (context.resources.getBoolean(R.bool.brand_enable_new_ui)) {
                mPurchaseButton!!.background =
                    ContextCompat.getDrawable(context, R.drawable.purchase_button_brand_deafult_color_round_ui)
            } else {
                mPurchaseButton!!.background =
                    ContextCompat.getDrawable(context, R.drawable.purchase_button_brand_deafult_color_round)
            }
        } else {
            if (context.enableFullPageIssue()) {
                mPurchaseButton!!.background =
                    ContextCompat.getDrawable(context, R.drawable.purchase_button_brand_color_round_ui)
            } else
                mPurchaseButton!!.setBackgroundColor(resources.getColor(R.color.solid_grey_40))
        }
        mPurchaseButton!!.setTextColor(resources.getColor(R.color.brand_text_color_dimmed))
    }

    /**
     * Animates the bar to the given progress over TASK_INTERVAL / 2, which is 500 ms. It needs
     * mDownloadProgressBar to be non-null.
     */
    private fun animateProgress(progressFinal: Int) {
        val animator = AlvaVexAnimationUtils.createProgressAnimator(
            mDownloadProgressBar!!,
            progressFinal,
            TASK_INTERVAL / 2
        )
        animator.start()
    }

    /**
     * Re-registers here because onDetachedFromWindow removes the listener, so the tile gets
     * updates only while it is attached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (mProduct != null)
            mProduct!!.addStateUpdateListener(this)
    }

    /**
     * Cancels any pending image display for the thumbnail so a detached tile is not filled in
     * later, then drops the product listener before the superclass detach runs.
     */
    override fun onDetachedFromWindow() {
        if (mThumbNailView != null)
            ImageLoader.getInstance().cancelDisplayTask(mThumbNailView!!)
        if (mProduct != null)
            mProduct?.removeStateUpdateListener(this)
        super.onDetachedFromWindow()
    }

    /**
     * States not listed here leave the buttons as they are. Inside each Runnable lambda, this is
     * the enclosing view, not the Runnable, so the helpers receive the tile. The favorite views
     * are rebound on every change, whatever the state.
     */
    override fun onProductInfoChanged() {
        val product = mProduct ?: return
        val state = product.state
        if (state == ProductInfo.STATE_DOWNLOADING) {
            runOnMainThread(Runnable { showDownloadingNotReadableState(this) })
        } else if (state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
            runOnMainThread(Runnable { showDownloadingState(this) })
        } else if (state == ProductInfo.STATE_READY) {
            runOnMainThread(Runnable { showPurchaseOrReadState(this) })
        } else if (state == ProductInfo.STATE_DOWNLOAD_FAILED || state == ProductInfo.STATE_READY_TO_DOWNLOAD) {
            runOnMainThread(Runnable { showDownloadIssueState(this) })
        } else if (state == ProductInfo.STATE_READY_TO_PURCHASE) {
            runOnMainThread(Runnable { showReadyToPurchaseState(this) })
        } else if (state == ProductInfo.STATE_DECOMPRESSING) {
            runOnMainThread(Runnable { showExtractingState(this) })
        }
        if (mFavoriteButton != null) {
            runOnMainThread(Runnable { bindFavoriteStarButton(this) })
        }
        if (mFavoriteFullPageIssueButton != null) {
            // The full-page favorite is bound only when the library prefs do not report
            // single-issue mode; otherwise its checked state and listener are left untouched.
            val sharedPrefsMgr = LibraryFullPageIssueSharedPrefs(context)
            if (!sharedPrefsMgr.isSingleIssue) {
                runOnMainThread(Runnable { bindFullPageFavoriteButton(this) })
            }
        }
    }

    /**
     * On the main thread the work runs inline, so the state change applies before this call
     * returns. From any other thread it is queued with View.post and runs later on the UI thread.
     */
    fun runOnMainThread(r: Runnable) {
        if (Looper.getMainLooper().getThread() === Thread.currentThread()) {
            r.run()
        } else {
            post(r)
        }
    }

    /**
     * Pulses the thumbnail between full and one-third opacity, one second each way, reversing
     * forever. Any animation already on the thumbnail suppresses a new one, so repeated calls do
     * not restart the pulse.
     */
    private fun startIndeterminateAnimation() {
        val imageView = mThumbNailView ?: return
        if (imageView.animation == null) {
            val alpha = AlphaAnimation(1.0f, 0.33f)
            alpha.duration = 1000
            alpha.repeatCount = Animation.INFINITE
            alpha.repeatMode = Animation.REVERSE
            imageView.startAnimation(alpha)
        }
    }

    /**
     * The animation is cleared as well as cancelled, so startIndeterminateAnimation sees null and
     * can start a fresh pulse later.
     */
    private fun cancelIndeterminateAnimation() {
        val imageView = mThumbNailView ?: return
        if (imageView.animation != null) {
            imageView.animation.cancel()
        }
        imageView.animation = null
    }

    fun setArchiveMode() {
        isArchiveMode = true
    }

    /**
     * Returning true sends every touch to this view's own onTouchEvent, so child buttons cannot be
     * pressed in archive mode.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return isArchiveMode
    }

    /**
     * Cycles the extraction label through empty, dot_1, dot_2, dot_3, dot_4 and back to empty, one
     * step every 500 ms. The no-argument Handler binds to the calling thread's Looper. Callers
     * reach this through runOnMainThread, so the ticks run on the UI thread. Text that matches
     * none of the five values is left alone, but the loop keeps ticking.
     */
    fun showExtractionAnimation() {

        if (threadHandler == null && runnable == null) {
            threadHandler = Handler()
            runnable = object : Runnable {
                override fun run() {
                    // The next tick is scheduled before the text changes, so the loop runs until
                    // something removes the callback.
                    threadHandler?.postDelayed(this, 500)
                    if (mExtractingProgress != null) {
                        when {
                            mExtractingProgress!!.text == "" -> mExtractingProgress!!.setText(R.string.dot_1)
                            mExtractingProgress!!.text == context.getString(R.string.dot_1) -> mExtractingProgress!!.setText(
                                R.string.dot_2
                            )
                            mExtractingProgress!!.text == context.getString(R.string.dot_2) -> mExtractingProgress!!.setText(
                                R.string.dot_3
                            )
                            mExtractingProgress!!.text == context.getString(R.string.dot_3) -> mExtractingProgress!!.setText(
                                R.string.dot_4
                            )
                            mExtractingProgress!!.text == context.getString(R.string.dot_4) -> mExtractingProgress!!.text =
                                ""
                        }
                        mExtractingProgress!!.invalidate()
                    } else {
                        // Without a label view, the loop stops itself by removing the tick it just
                        // scheduled.
                        if (runnable != null && threadHandler != null) {
                            threadHandler!!.removeCallbacks(runnable!!)
                        }
                    }
                }
            }
            // The first tick runs at once and schedules all the later ones.
            runnable!!.run()
        }
    }

    /**
     * A progress of 0 rescales the bar to the new total and animates it to full. Example: progress
     * 30 of max 60 with a total of 200 becomes 100 of 200, then animates to 200. progress == total
     * fades the bar out. Any other value rescales only if the total has changed, then shows the
     * count as secondary progress. A total of 0 with a progress of 0 takes the first branch.
     */
    override fun onDecompressProgress(progress: Int, total: Int) {

        if (progress == 0) {
            runOnMainThread(Runnable {
                rescaleProgress(mDownloadProgressBar!!, total)
                animateProgress(mDownloadProgressBar!!.getMax())
            })
        } else if (progress == total) {
            runOnMainThread(Runnable { fadeOutProgressBar(this) })
        } else {
            runOnMainThread(Runnable {
                if (mDownloadProgressBar!!.max != total) {
                    rescaleProgress(mDownloadProgressBar!!, total)
                    animateProgress(mDownloadProgressBar!!.getMax())
                }
                // as long as it comes in, adjust the secondary progress
                mDownloadProgressBar!!.setSecondaryProgress(progress)
            })
        }
    }

    /**
     * Inner class so it can reach the tile's bar and thumbnail. Only the end of the animation does
     * any work.
     */
    inner class FadeOutAnimatorListener : Animator.AnimatorListener {

        override fun onAnimationStart(animation: Animator) {

        }

        override fun onAnimationEnd(animation: Animator) {
            mDownloadProgressBar!!.visibility = View.GONE
            // Alpha is reset after hiding so the bar shows at full opacity when a later state
            // makes it visible again. The thumbnail's color filter is also cleared.
            mDownloadProgressBar!!.alpha = 1.0f
            if (mThumbNailView != null)
                mThumbNailView!!.setColorFilter(0)
        }

        override fun onAnimationCancel(animation: Animator) {

        }

        override fun onAnimationRepeat(animation: Animator) {

        }
    }

    companion object {
        private val LOG_TAG = BaseProductItemView::class.java.simpleName
        /**
         * Halved to 500 ms for each progress animation in animateProgress.
         */
        val TASK_INTERVAL = 1000
        val ONE_MEGABYTE = 1024 * 1024
        val TEN_MEGABYTES = ONE_MEGABYTE * 10
        val ONE_FLOATING_MEGABYTE = 1024f * 1024f

        /**
         * Rescales a progress bar to a new maximum, keeping its relative progress.
         */
        private fun rescaleProgress(progressBar: ProgressBar, newMax: Int) {
            // Keeps the filled fraction. Example: 30 of 60 with a new max of 200 gives 30 / 60 ×
            // 200 = 100. An old max of 0 gives Infinity or NaN, which toInt turns into
            // Int.MAX_VALUE or 0 before ProgressBar clamps the value.
            val oldProgress = progressBar.progress
            val oldMax = progressBar.max
            val newProgress = (oldProgress.toFloat() / oldMax * newMax).toInt()
            // Max is set before progress because ProgressBar clamps progress to the current max;
            // the other order would cut 100 down to an old max of 60.
            progressBar.max = newMax
            progressBar.progress = newProgress
        }

        /**
         * Returns false when there is no fulfillment service or no app config, so preview buttons
         * stay hidden.
         */
        internal fun showPreviewButton(): Boolean {
            val service = FulfillmentService.getService() ?: return false
            return service.mAppConfig?.preview_enabled ?: false
        }

        /**
         * True only when the library lists at least one subscription product and the user has no
         * active subscription.
         */
        internal fun showSubscribeButton(): Boolean {
            val service = FulfillmentService.getService() ?: return false
            val library = service.mLibrary
            return library != null && library.available_subscription_products != null
                    && !library.available_subscription_products!!.isEmpty() && library.activeSubscriptionProducts.isEmpty()
        }

        /**
         * Null-tolerant, so the state helpers work with layouts that leave out optional views.
         */
        internal fun changeViewVisibility(view: View?, visibility: Int) {
            if (view != null) {
                view.visibility = visibility
            }
        }

        /**
         * The listener is removed before setChecked so that restoring the stored favorite flag
         * does not fire it as if the user had tapped. The new listener is attached afterwards. The
         * as cast throws if the hosting activity is not an AlvaVexActivity. The button is shown
         * only when the product type is 0.
         */
        private fun bindFullPageFavoriteButton(
            view: BaseProductItemView
        ) {

            with(view) {

                mFavoriteFullPageIssueButton!!.setOnCheckedChangeListener(null)
                mFavoriteFullPageIssueButton!!.setChecked(FavoriteIssueDBManager.getInstance(context).isIssueFavorite(context, mProduct?.id.toString()))
                mFavoriteFullPageIssueButton!!.setOnCheckedChangeListener(
                    ItemViewHelper.FavoriteFullPageIssueCheckedChangeListener(
                        mProduct!!,
                        ViewHolder.get(view, R.id.badge_frame),
                        GetActivity.getActivity(context) as AlvaVexActivity
                    )
                )
                if (mProduct!!.type == 0) {
                    mFavoriteFullPageIssueButton!!.visibility = View.VISIBLE
                } else {
                    mFavoriteFullPageIssueButton!!.visibility = View.GONE
                }

            }
        }

        /**
         * Same bind sequence as the full-page variant, but for the star view and its own listener
         * class. The listener is cleared, the stored flag is restored and a new listener is
         * attached; the star is visible only for type 0.
         */
        private fun bindFavoriteStarButton(
            view: BaseProductItemView
        ) {

            with(view) {

                mFavoriteButton!!.setOnCheckedChangeListener(null)
                mFavoriteButton!!.setChecked(FavoriteIssueDBManager.getInstance(context).isIssueFavorite(context, mProduct?.id.toString()))
                mFavoriteButton!!.setOnCheckedChangeListener(
                    ItemViewHelper.FavoriteCheckedChangeListener(
                        mProduct!!,
                        ViewHolder.get(view, R.id.badge_frame),
                        GetActivity.getActivity(context) as AlvaVexActivity
                    )
                )
                if (mProduct!!.type == 0) {
                    mFavoriteButton!!.visibility = View.VISIBLE
                } else {
                    mFavoriteButton!!.visibility = View.GONE
                }
            }

        }

        /**
         * Shows the tile for a download whose content cannot be read yet: only cancel, the
         * progress bar and the percentage are visible. The percentage comes from the product's
         * (done, total) pair, for example 512 of 2048 gives "25 %"; a total of zero leaves it at
         * "0 %". A DownloadFeaturedContentEvent with download 1 and the product id is then posted.
         */
        private fun showDownloadingNotReadableState(
            view: BaseProductItemView
        ) {

            with(view) {

                changeViewVisibility(mPurchaseButton, View.GONE)
                changeViewVisibility(mDownloadButton, View.GONE)
                changeViewVisibility(mReadNowButton, View.GONE)
                changeViewVisibility(mPlayButton, View.GONE)
                changeViewVisibility(mPreviewButton, View.GONE)
                changeViewVisibility(mCancelDownloadButton, View.VISIBLE)
                changeViewVisibility(mDownloadProgressBar, View.VISIBLE)
                changeViewVisibility(mDownloadTextView, View.VISIBLE)
                changeViewVisibility(mExtractingTxt, View.GONE)
                changeViewVisibility(mExtractingView, View.GONE)
                changeViewVisibility(mExtractingProgress, View.GONE)
                if (mDownloadTextView != null) {
                    val downloadSize = mProduct!!.downloadProgress
                    if (downloadSize != null) {
                        var percentDownloaded = 0
                        if (downloadSize.second > 0) {
                            percentDownloaded = ((downloadSize.first.toFloat() / downloadSize.second) * 100).toInt()
                        }
                        mDownloadTextView!!.text = "${percentDownloaded} %"
                    }
                }
                changeViewVisibility(mTapToRead, View.GONE)

                val event = DownloadFeaturedContentEvent()
                event.setDownload(1)
                event.setId(mProduct!!.id)
                EventBus.getDefault().post(event)
            }
        }

        /**
         * Like the not-readable downloading state, but tap-to-read is also shown. Cancel, the bar
         * and the percentage stay visible, and the same download-1 event is posted.
         */
        private fun showDownloadingState(
            view: BaseProductItemView
        ) {

            with(view) {

                changeViewVisibility(mDownloadTextView, View.VISIBLE)
                if (mDownloadTextView != null) {
                    val downloadSize = mProduct!!.downloadProgress
                    if (downloadSize != null) {
                        var percentDownloaded = 0
                        if (downloadSize.second > 0) {
                            percentDownloaded = ((downloadSize.first.toFloat() / downloadSize.second) * 100).toInt()
                        }
                        mDownloadTextView!!.text = "${percentDownloaded} %"
                    }
                }
                changeViewVisibility(mPurchaseButton, View.GONE)
                changeViewVisibility(mDownloadButton, View.GONE)
                changeViewVisibility(mReadNowButton, View.GONE)
                changeViewVisibility(mPlayButton, View.GONE)
                changeViewVisibility(mPreviewButton, View.GONE)
                changeViewVisibility(mCancelDownloadButton, View.VISIBLE)
                changeViewVisibility(mDownloadProgressBar, View.VISIBLE)
                changeViewVisibility(mTapToRead, View.VISIBLE)
                changeViewVisibility(mExtractingTxt, View.GONE)
                changeViewVisibility(mExtractingView, View.GONE)
                changeViewVisibility(mExtractingProgress, View.GONE)

                val event = DownloadFeaturedContentEvent()
                event.setDownload(1)
                event.setId(mProduct!!.id)
                EventBus.getDefault().post(event)
            }
        }

        /**
         * Ready state. Video content shows the play button. Otherwise, the purchase and preview
         * buttons appear only when four checks pass: preview is enabled in the config, the product
         * allows interactive preview, the user is not entitled and the preview index is above
         * zero. In every other case read-now is shown.
         */
        private fun showPurchaseOrReadState(mView: BaseProductItemView
        ) {

            with(mView) {
                changeViewVisibility(mDownloadTextView, View.GONE)
                changeViewVisibility(mPurchaseButton, View.GONE)
                changeViewVisibility(mDownloadButton, View.GONE)
                changeViewVisibility(mPreviewButton, View.GONE)
                changeViewVisibility(mCancelDownloadButton, View.GONE)
                changeViewVisibility(mDownloadProgressBar, View.GONE)

                if (mProduct!!.contentType == "video") {
                    changeViewVisibility(mPlayButton, View.VISIBLE)
                } else if (showPreviewButton() && mProduct!!.interactablePreviewEnable &&
                    !mProduct!!.isEntitled && mProduct!!.verticalPreviewToIndex > 0
                ) {

                    changeViewVisibility(mReadNowButton, View.GONE)
                    changeViewVisibility(mPurchaseButton, View.VISIBLE)
                    changeViewVisibility(mPreviewButton, View.VISIBLE)

                    // With a price, the button shows it, turns brand-coloured and is enabled.
                    // Without one it is blank, disabled and dimmed, the same as after inflation.
                    val price = mProduct!!.price
                    if (price != null) {
                        mPurchaseButton!!.text = price
                        if (context.enableNewUI()) {
                            if (context.resources.getBoolean(R.bool.brand_enable_new_ui)) {
                                mPurchaseButton!!.background =
                                    ContextCompat.getDrawable(context, R.drawable.purchase_button_brand_color_round_ui)
                            } else {
                                mPurchaseButton!!.background =
                                    ContextCompat.getDrawable(context, R.drawable.purchase_button_brand_color_round)
                            }
                        } else {
                            if (context.enableFullPageIssue()) {
                                mPurchaseButton!!.background =
                                    ContextCompat.getDrawable(context, R.drawable.purchase_button_brand_color_round_ui)
                            } else
                                mPurchaseButton!!.setBackgroundColor(resources.getColor(R.color.brand_color))
                        }
                        mPurchaseButton!!.setTextColor(resources.getColor(R.color.brand_text_color))
                        mPurchaseButton!!.isEnabled = true
                    } else {
                        mPurchaseButton!!.text = null
                        mPurchaseButton!!.isEnabled = false
                        if (context.enableNewUI()) {
                            if (context.resources.getBoolean(R.bool.brand_enable_new_ui)) {
                                mPurchaseButton!!.background = ContextCompat.getDrawable(
                                    context,
                                    R.drawable.purchase_button_brand_deafult_color_round_ui
                                )
                            } else
                                mPurchaseButton!!.background = ContextCompat.getDrawable(
                                    context,
                                    R.drawable.purchase_button_brand_deafult_color_round
                                )
                        } else {
                            if (context.enableFullPageIssue()) {
                                mPurchaseButton!!.background =
                                    ContextCompat.getDrawable(context, R.drawable.purchase_button_brand_color_round_ui)
                            } else
                                mPurchaseButton!!.setBackgroundColor(resources.getColor(R.color.solid_grey_40))
                        }
                        mPurchaseButton!!.setTextColor(resources.getColor(R.color.brand_text_color_dimmed))
                    }


                } else {
                    changeViewVisibility(mReadNowButton, View.VISIBLE)
                }
                changeViewVisibility(mTapToRead, View.GONE)
                changeViewVisibility(mExtractingTxt, View.GONE)
                changeViewVisibility(mExtractingView, View.GONE)
                changeViewVisibility(mExtractingProgress, View.GONE)
                // Stops any thumbnail pulse left from the extracting or downloading states.
                cancelIndeterminateAnimation()

                // The archive event is posted only when the device checks pass and the singleton
                // flag is 1. The flag is then reset to 0, so the event fires once until something
                // sets the flag again.
                if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()
                    && CancelDownloadSingleton.getInstance().getShowArchiveButton() == 1
                ) {
                    EventBus.getDefault().post(ShowArchiveEvent(1))
                    CancelDownloadSingleton.getInstance().setShowArchiveButton(0)
                }
                // Resets the cancel label and the percentage text so the next download starts
                // clean.
                mCancelDownloadButton!!.setText(resources.getString(R.string.cancel_button_text));

                mDownloadTextView!!.setText("0 %");
                val event = DownloadFeaturedContentEvent()
                event.setDownload(2)
                event.setId(mProduct!!.id)
                EventBus.getDefault().post(event)
                // Stops the dot loop and clears both fields, so the null check in
                // showExtractionAnimation lets a later extraction start a new loop.
                if (runnable != null && threadHandler != null) {
                    threadHandler!!.removeCallbacks(runnable!!)
                }
                threadHandler = null
                runnable = null

            }

        }

        /**
         * Used for both failed and ready-to-download states. Everything is hidden except the
         * download button, which gets its label and shows when the type is not 1. For type 1 it is
         * INVISIBLE, which hides it but keeps its layout space. The pulse and dot loop are
         * stopped.
         */
        private fun showDownloadIssueState(mView: BaseProductItemView
        ) {
            with(mView) {
                changeViewVisibility(mDownloadTextView, View.GONE)
                changeViewVisibility(mPurchaseButton, View.GONE)
                changeViewVisibility(mDownloadButton, View.GONE)
                changeViewVisibility(mCancelDownloadButton, View.GONE)
                changeViewVisibility(mDownloadProgressBar, View.GONE)
                changeViewVisibility(mReadNowButton, View.GONE)
                changeViewVisibility(mPlayButton, View.GONE)
                changeViewVisibility(mPreviewButton, View.GONE)
                changeViewVisibility(mExtractingTxt, View.GONE)
                changeViewVisibility(mExtractingView, View.GONE)
                changeViewVisibility(mExtractingProgress, View.GONE)
                if (mProduct!!.type != 1) {
                    mDownloadButton!!.setText(R.string.store_download_issue_button)
                    changeViewVisibility(mDownloadButton, View.VISIBLE)
                } else {
                    changeViewVisibility(mDownloadButton, View.INVISIBLE)
                }
                changeViewVisibility(mTapToRead, View.GONE)
                cancelIndeterminateAnimation()
                if (runnable != null && threadHandler != null) {
                    threadHandler!!.removeCallbacks(runnable!!)
                }
                threadHandler = null
                runnable = null


            }
        }

        /**
         * Progress and secondary progress are reset to 0 so a later download starts from an empty
         * bar. The purchase button is shown in both branches; preview is added only under the same
         * four checks used in the ready state.
         */
        private fun showReadyToPurchaseState(
            mView: BaseProductItemView
        ) {

            with(mView) {
                changeViewVisibility(mPurchaseButton, View.GONE)
                changeViewVisibility(mDownloadTextView, View.GONE)
                changeViewVisibility(mDownloadButton, View.GONE)
                changeViewVisibility(mReadNowButton, View.GONE)
                changeViewVisibility(mPlayButton, View.GONE)
                changeViewVisibility(mPreviewButton, View.GONE)
                changeViewVisibility(mCancelDownloadButton, View.GONE)
                changeViewVisibility(mDownloadProgressBar, View.GONE)
                changeViewVisibility(mExtractingTxt, View.GONE)
                changeViewVisibility(mExtractingView, View.GONE)
                changeViewVisibility(mExtractingProgress, View.GONE)
                if (mDownloadProgressBar != null) {
                    mDownloadProgressBar!!.progress = 0;
                    mDownloadProgressBar!!.secondaryProgress = 0;
                }
                if (showPreviewButton() && mProduct!!.interactablePreviewEnable &&
                    !mProduct!!.isEntitled && mProduct!!.verticalPreviewToIndex > 0
                ) {
                    changeViewVisibility(mPreviewButton, View.VISIBLE)
                    changeViewVisibility(mPurchaseButton, View.VISIBLE)
                } else {
                    changeViewVisibility(mPurchaseButton, View.VISIBLE)
                }
                val price = mProduct!!.price
                if (price != null) {
                    mPurchaseButton!!.text = price
                    if (context.enableNewUI()) {
                        if (context.resources.getBoolean(R.bool.brand_enable_new_ui)) {
                            mPurchaseButton!!.background =
                                ContextCompat.getDrawable(context, R.drawable.purchase_button_brand_color_round_ui)
                        } else {
                            mPurchaseButton!!.background =
                                ContextCompat.getDrawable(context, R.drawable.purchase_button_brand_color_round)
                        }
                    } else {
                        if (context.enableFullPageIssue()) {
                            mPurchaseButton!!.background =
                                ContextCompat.getDrawable(context, R.drawable.purchase_button_brand_color_round_ui)
                        } else
                            mPurchaseButton!!.setBackgroundColor(resources.getColor(R.color.brand_color))
                    }
                    mPurchaseButton!!.setTextColor(resources.getColor(R.color.brand_text_color))
                    mPurchaseButton!!.isEnabled = true
                } else {
                    mPurchaseButton!!.text = null
                    mPurchaseButton!!.isEnabled = false
                    if (context.enableNewUI()) {
                        if (context.resources.getBoolean(R.bool.brand_enable_new_ui)) {
                            mPurchaseButton!!.background = ContextCompat.getDrawable(
                                context,
                                R.drawable.purchase_button_brand_deafult_color_round_ui
                            )
                        } else
                            mPurchaseButton!!.background = ContextCompat.getDrawable(
                                context,
                                R.drawable.purchase_button_brand_deafult_color_round
                            )
                    } else {
                        if (context.enableFullPageIssue()) {
                            mPurchaseButton!!.background =
                                ContextCompat.getDrawable(context, R.drawable.purchase_button_brand_color_round_ui)
                        } else
                            mPurchaseButton!!.setBackgroundColor(resources.getColor(R.color.solid_grey_40))
                    }
                    mPurchaseButton!!.setTextColor(resources.getColor(R.color.brand_text_color_dimmed))
                }
                changeViewVisibility(mTapToRead, View.GONE)
            }

        }

        /**
         * Shows the bar at zero with the extraction label and dot loop. The thumbnail pulse starts
         * only when a progress bar exists.
         */
        private fun showExtractingState(mView: BaseProductItemView) {

            with(mView) {
                changeViewVisibility(mDownloadTextView, View.GONE)
                changeViewVisibility(mDownloadButton, View.GONE)
                changeViewVisibility(mReadNowButton, View.GONE)
                changeViewVisibility(mPlayButton, View.GONE)
                changeViewVisibility(mPreviewButton, View.GONE)
                changeViewVisibility(mCancelDownloadButton, View.GONE)
                changeViewVisibility(mPurchaseButton, View.GONE)
                changeViewVisibility(mDownloadProgressBar, View.VISIBLE)
                changeViewVisibility(mTapToRead, View.GONE)
                changeViewVisibility(mExtractingTxt, View.VISIBLE)
                changeViewVisibility(mExtractingView, View.VISIBLE)
                changeViewVisibility(mExtractingProgress, View.VISIBLE)
                showExtractionAnimation()
                if (mDownloadProgressBar != null) {
                    mDownloadProgressBar!!.progress = 0;
                    mDownloadProgressBar!!.secondaryProgress = 0;
                    startIndeterminateAnimation()
                }
            }
        }

        /**
         * Fades the bar over 500 ms; FadeOutAnimatorListener hides it and restores its alpha when
         * the fade ends.
         */
        private fun fadeOutProgressBar(mView: BaseProductItemView) {
            with(mView) {
                AlvaVexAnimationUtils.animateFadeOut(
                    mDownloadProgressBar!!, 500,
                    FadeOutAnimatorListener()
                )
            }
        }

    }
}
