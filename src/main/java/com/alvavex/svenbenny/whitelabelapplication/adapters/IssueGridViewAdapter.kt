/*
 * Concrete grid adapter with Int constraints. isMatch maps each filter code to a test on the
 * product's type, entitlement or download state, and it is public so that other adapters can reuse
 * the same rules. bindProduct wires a ProductItemView to its product: the title, the new badge
 * from the badge preferences, download progress, the favourite star, listeners for download,
 * cancel, purchase, read and play, and the cover image. The read listener is chosen by the
 * product's content type.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.FragmentActivity
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.util.FavoriteIssueDBManager
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.views.FavoriteStarView
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView
import com.alvavex.svenbenny.whitelabelapplication.views.ViewHolder
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer

/**
 * The classic library grid. Filters: FILTER_ISSUES_GRID the products shown in the store grid,
 * FILTER_ALL everything, FILTER_ENTITLED the issues the user owns, FILTER_DOWNLOADED the issues
 * on the device (downloaded or downloading).
 */
open class IssueGridViewAdapter(context: Context) : BaseIssueGridViewAdapter<Int>(context) {

    /**
     * These images are shown for an empty cover URL, while loading and on failure; covers fade in
     * over 250 ms.
     */
    private val mImageOptions: DisplayImageOptions = DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.color.brand_background_color)
        .showImageOnLoading(R.color.brand_background_color)
        .showImageOnFail(R.drawable.issue_cover_thumbnail)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .displayer(FadeInBitmapDisplayer(250))
        .build()

    override fun matches(product: ProductInfo, constraint: Int?): Boolean = isMatch(product, constraint)

    /**
     * Any other constraint, including null and FILTER_ALL, matches every product.
     */
    fun isMatch(product: ProductInfo, constraint: Int?): Boolean {
        return when (constraint) {
            FILTER_ISSUES_GRID -> product.displayInIssuesGridView()
            // Only products of type 0 count for the entitled and downloaded filters.
            FILTER_ENTITLED -> product.type == 0 && product.isEntitled()
            // The downloading, readable-while-downloading and decompressing states count alongside
            // ready, so an issue appears here from the moment its download begins.
            FILTER_DOWNLOADED -> product.type == 0 && (product.getState() == ProductInfo.STATE_READY
                    || product.getState() == ProductInfo.STATE_DOWNLOADING
                    || product.getState() == ProductInfo.STATE_DOWNLOADING_READY_TO_READ
                    || product.getState() == ProductInfo.STATE_DECOMPRESSING)
            else -> true
        }
    }

    public override fun bindProduct(view: ProductItemView, product: ProductInfo) {
        view.setProduct(product)
        view.mIssueTitle?.text = product.title
        val badge = ViewHolder.get<View>(view, R.id.badge_frame)
        // The badge preferences hold one boolean per product id; a missing key hides the badge.
        badge?.visibility = if (mBadgePrefs.getBoolean(product.id.toString(), false)) View.VISIBLE else View.GONE
        val state = product.getState()
        // The bar is only touched while downloading. For example, a progress pair of (30, 120)
        // sets the maximum to 120 and the progress to 30.
        if (state == ProductInfo.STATE_DOWNLOADING || state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
            val progress = product.getDownloadProgress()
            val bar = ViewHolder[view, R.id.download_progress] as ProgressBar?
            if (progress != null && bar != null) {
                bar.max = progress.second.toInt()
                bar.progress = progress.first.toInt()
            }
        }
        // Called after setProduct and the progress update, so the view refreshes from the current
        // state.
        view.onProductInfoChanged()
        // Null when the context is not a FragmentActivity; the listeners below receive it as it
        // is.
        val fragmentManager = (mContext as? FragmentActivity)?.supportFragmentManager
        val favorite = ViewHolder[view, R.id.favorite_button] as FavoriteStarView?
        if (favorite != null) {
            // The star is hidden for type 1 products and outside an AlvaVexActivity.
            if (product.type == 1 || mContext !is AlvaVexActivity) {
                favorite.visibility = View.GONE
            } else {
                favorite.visibility = View.VISIBLE
                // The listener is removed before setChecked so that restoring the stored state on
                // a recycled cell does not fire the previous product's listener.
                favorite.setOnCheckedChangeListener(null)
                favorite.setChecked(FavoriteIssueDBManager.getInstance(mContext.applicationContext)!!
                    .isIssueFavorite(mContext.applicationContext, product.id.toString()))
                favorite.setOnCheckedChangeListener(
                    ItemViewHelper.FavoriteCheckedChangeListener(product, badge!!, mContext))
            }
        }
        (ViewHolder[view, R.id.download_button] as Button?)?.setOnClickListener(
            ItemViewHelper.DownloadClickListener(product, badge, fragmentManager))
        (ViewHolder[view, R.id.download_cancel_button] as Button?)?.setOnClickListener(
            ItemViewHelper.CancelDownloadClickListener(product, badge, fragmentManager))
        (ViewHolder[view, R.id.purchase_button] as Button?)?.setOnClickListener(
            ItemViewHelper.PurchaseClickListener(product, badge, fragmentManager))
        // A null content type matches no case and gets the generic read listener. The comparisons
        // ignore case, so both "PDF" and "pdf" pick the PDF reader.
        val contentType = product.contentType ?: ""
        val readListener: View.OnClickListener = when {
            contentType.equals("html", true) -> ItemViewHelper.ReadZipClickListener(product, badge, fragmentManager)
            contentType.equals("pdf", true) -> ItemViewHelper.ReadPDFClickListener(product, badge, fragmentManager)
            contentType.equals("grid", true) -> ItemViewHelper.ReadGridClickListener(product, badge, fragmentManager)
            else -> ItemViewHelper.ReadClickListener(product, badge, fragmentManager)
        }
        (ViewHolder[view, R.id.read_button] as Button?)?.setOnClickListener(readListener)
        // Only video products get a play listener.
        if (contentType.equals("video", true)) {
            (ViewHolder[view, R.id.play_button] as Button?)?.setOnClickListener(
                ItemViewHelper.PlayVideoClickListener(product, badge, fragmentManager))
        }
        val image = ViewHolder[view, R.id.image] as ImageView?
        if (image != null) {
            image.setOnClickListener(ItemViewHelper.ThumbNailClickListener(product, badge!!, fragmentManager))
            // The cover loads asynchronously with the fade-in options above.
            ImageLoader.getInstance().displayImage(product.coverUrl, image, mImageOptions)
        }
    }

    companion object {
        const val FILTER_ISSUES_GRID = 0
        const val FILTER_ALL = 1
        const val FILTER_ENTITLED = 2
        const val FILTER_DOWNLOADED = 3
    }
}
