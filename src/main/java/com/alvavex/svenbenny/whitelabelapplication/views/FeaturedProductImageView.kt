/*
 * Shows a product thumbnail with a download progress bar and a tap-to-read label, and keeps them
 * in step with the ProductInfo it listens to. setProductInfo moves the listener registration from
 * the old product to the new one. The state and progress callbacks post their UI changes to this
 * view's queue, so those changes run later on the UI thread and read productInfo at that time. The
 * child views are found in onFinishInflate, and until then most callbacks return early. The
 * thumbnail pulses with a repeating alpha animation while decompressing or while the total size is
 * unknown, and the pulse stops when real progress arrives or the state falls into the default
 * branch.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.alvavex.svenbenny.applib.util.AlvaVexAnimationUtils
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R

class FeaturedProductImageView : RelativeLayout, ProductInfo.ProductInfoChangedListener {

    private var thumbNailView: View? = null
    private var downloadProgressBar: ProgressBar? = null
    private var tapToRead: TextView? = null
    private var productInfo: ProductInfo? = null
    private var allowTapToRead = false
    private var animateDownloadProgress = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * The default branch covers every state not listed. It hides the bar and the label, stops the
     * pulse and resets animateDownloadProgress, so the first progress value of the next download
     * is set directly without an animation.
     */
    override fun onProductInfoChanged() {
        downloadProgressBar ?: return
        downloadProgressBar!!.isIndeterminate = false

        post {
            // The product may have been detached before this runs; a listener is only
            // registered in setProductInfo.
            with(productInfo ?: return@post){
                when(state){
                    ProductInfo.STATE_DOWNLOADING -> downloadProgressBar!!.visibility = View.VISIBLE
                    ProductInfo.STATE_DOWNLOADING_READY_TO_READ ->
                        tapToRead?.visibility = if (allowTapToRead) View.VISIBLE else View.GONE
                    ProductInfo.STATE_DECOMPRESSING -> {
                        downloadProgressBar!!.visibility = View.VISIBLE
                        startIndeterminateAnimation()
                    }
                    else -> {
                        cancelIndeterminateAnimation()
                        downloadProgressBar!!.visibility = View.INVISIBLE
                        animateDownloadProgress = false
                        tapToRead?.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * The null check keeps repeated callbacks from restarting the pulse. The pulse fades from full
     * opacity to 0.33 over 1000 ms, then reverses, and repeats until cancelled.
     */
    private fun startIndeterminateAnimation(){
        thumbNailView ?: return

        // Only start pulsing if no animation is already running
        if (thumbNailView!!.animation == null) {
            val anim = AlphaAnimation(1.0f, 0.33f).apply{
                duration = 1000L
                repeatCount = Animation.INFINITE
                repeatMode = Animation.REVERSE
            }

            thumbNailView!!.startAnimation(anim)
        }
    }

    /**
     * Clearing the animation after cancelling it lets startIndeterminateAnimation's null check
     * start a new pulse later.
     */
    private fun cancelIndeterminateAnimation(){
        thumbNailView ?: return
        thumbNailView!!.animation?.cancel()
        thumbNailView!!.animation = null
    }

    /**
     * The flag is stored even when no product or label exists yet. setProductInfo or a later
     * READY_TO_READ state change applies it.
     */
    fun allowTapToRead(allow: Boolean) {
        allowTapToRead = allow

        if (tapToRead == null || productInfo == null) return

        if(productInfo!!.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
            tapToRead!!.visibility = if(allowTapToRead) View.VISIBLE else View.GONE
        }
    }

    /**
     * The bar shows the bytes still to come: with a total of 1000 and 250 received, progress is
     * set to 750. A total of zero or less means the size is unknown, so the thumbnail pulses
     * instead. After a reset the first value is set directly, and each later value is animated
     * with createProgressAnimator.
     */
    override fun onDownloadProgress(progressBytes: Long, totalBytes: Long, isProgressive: Boolean) {
        downloadProgressBar ?: return

        post {
            if(totalBytes <= 0) {
                startIndeterminateAnimation()
                return@post
            }

            cancelIndeterminateAnimation()

            val total = totalBytes.toInt()
            downloadProgressBar!!.max = total
            if (progressBytes <= 0) downloadProgressBar!!.progress = total

            if(!animateDownloadProgress) {
                downloadProgressBar!!.progress = (totalBytes - progressBytes).toInt()
                animateDownloadProgress = true
            } else {
                val anim = AlvaVexAnimationUtils
                        .createProgressAnimator(downloadProgressBar!!, (totalBytes - progressBytes).toInt(), 500)
                anim.start()
            }
        }
    }

    override fun onDecompressProgress(progress: Int, total: Int) { }

    /**
     * findViewById returns null when an id is missing, and the non-null casts then throw. So this
     * layout must contain download_progress as a ProgressBar and tap_to_read as a TextView.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        downloadProgressBar = findViewById<View>(R.id.download_progress) as ProgressBar
        downloadProgressBar!!.isIndeterminate = false
        tapToRead = findViewById<View>(R.id.tap_to_read) as TextView
        thumbNailView = findViewById(R.id.image)
    }

    /**
     * Removing the listener from the previous product stops it from driving this view, and passing
     * null only detaches. The label is synced at once only in the READY_TO_READ state; other
     * states wait for the next state callback.
     */
    fun setProductInfo(p: ProductInfo?) {
        if(productInfo != null) productInfo!!.removeStateUpdateListener(this)

        productInfo = p

        p?.apply {
            addStateUpdateListener(this@FeaturedProductImageView)

            if (tapToRead != null
                    && productInfo!!.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                tapToRead!!.visibility = if (allowTapToRead) View.VISIBLE else View.GONE
            }
        }
    }
}
