/*
 * Shows full-page issue covers in a RecyclerView, built from a set of ProductInfo items. The
 * constructor drops type-1 products into a sorted set and keeps the first N as shown rows. N is
 * parsed from a string resource. The constructor also hides the page indicator when only one cover
 * is shown. put, addAll, remove, replace and clear change the full set under a lock, then call
 * showSet. showSet takes a new first-N snapshot and posts the swap and a full refresh to the main
 * looper. onBindViewHolder finds each row by position and wires its buttons to ItemViewHelper
 * listeners chosen by content type. It also sizes the cover for the current orientation, loads the
 * cover image and shortens long descriptions behind a tappable "more" link.
 */
package com.alvavex.svenbenny.whitelabelapplication.fullpageissuelayout

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.events.HideLeftDrawerItemsFullPageIssueLayout
import com.alvavex.svenbenny.applib.pageindicators.CircleIndicator
import com.alvavex.svenbenny.applib.util.FavoriteIssueDBManager
import com.alvavex.svenbenny.applib.util.LibraryFullPageIssueSharedPrefs
import com.alvavex.svenbenny.applib.util.ScreenMetricsCompat
import com.alvavex.svenbenny.mibkit.utils.MIBUtils
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.ProductInfoComparator
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.events.HideLoaderForIssuesEvent
import com.alvavex.svenbenny.whitelabelapplication.views.FavoriteFullPageIssueView
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView
import com.alvavex.svenbenny.whitelabelapplication.views.ViewHolder
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer
import de.greenrobot.event.EventBus
import java.util.TreeSet

/**
 * mContext is cast to Activity when the "more" link or the info button opens details, and to
 * AlvaVexActivity for the favorite listener, so those paths need that kind of context.
 */
class LibraryFullPageIssueAdapter(
    internal val mContext: Context,
    private val fragmentManager: FragmentManager,
    data: Set<ProductInfo>,
    private val pageIndicator: CircleIndicator
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The full set of non-type-1 products, ordered by ProductInfoComparator. addAll, put, remove,
     * replace and clear change this set and then show its first covers (showSet).
     */
    val set: TreeSet<ProductInfo> = TreeSet(productInfoComparator)
    /**
     * Holds the first covers of set. onBindViewHolder reads its size to detect a single issue.
     * showSet replaces it as a whole on the main thread instead of changing it in place.
     */
    private var resultSet: TreeSet<ProductInfo> = TreeSet(productInfoComparator)
    /**
     * Guards set inside the mutators only; the getProductItem lookups and showSet's posted
     * runnable do not take it.
     */
    private val mLock = Object()
    /**
     * Not assigned inside this class, so the owner must set it before any read; reading a lateinit
     * property before it is set throws.
     */
    lateinit var recyclerView: RecyclerView
    /**
     * The rows the adapter shows. It is a copy of resultSet, made in init and again by showSet,
     * and getItemCount and getItem read only from it.
     */
    private val mFilteredData: TreeSet<ProductInfo>
    /**
     * Built once in init and shared by every cover load in onBindViewHolder.
     */
    private val mDisplayImageOptions: DisplayImageOptions
    /**
     * Opened in init on the private preferences file named by IssueManager.BADGE_NEW.
     */
    private var mBadgePrefs: SharedPreferences
    /**
     * Bound to the main looper, so showSet's row swap and notifyDataSetChanged run on the UI
     * thread, even when a mutator is called from another thread.
     */
    private val mHandler: Handler

    init {
        // Type-1 products are skipped only here; the mutators add whatever they are given. Items
        // the comparator finds equal collapse into one.
        for (productInfo in data) {
            if (productInfo.type != 1) {
                this.set.add(productInfo)
            }
        }
        // The cover count comes from a string resource through toInt, so a non-numeric value
        // throws. Both branches give what take gives: with 5 products and a count of 3, the first
        // 3 in comparator order are kept; with 2 products, both are kept.
        if (set.size <= mContext.resources.getString(R.string.full_page_issue_cover_count).toInt()) {
            resultSet.addAll(set)
        } else {
            resultSet.addAll(
                set.take(
                    mContext.resources.getString(
                        R.string.full_page_issue_cover_count
                    ).toInt()
                )
            )
        }
        // A separate set, so showSet can clear and refill the shown rows without touching
        // resultSet.
        this.mFilteredData = TreeSet<ProductInfo>(productInfoComparator)
        mFilteredData.addAll(resultSet)
        // One shown cover hides the indicator; zero or several show it. This runs only at
        // construction, and showSet does not update it.
        if (resultSet.size == 1) {
            pageIndicator.visibility = View.GONE
        } else {
            pageIndicator.visibility = View.VISIBLE
        }

        // While loading, or when the URI is empty, the brand background color is shown; on failure
        // the issue thumbnail drawable is shown. Images are cached in memory and on disk, and
        // corners are rounded by the dimension's pixel radius.
        val builder = DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.color.brand_background_color)
            .showImageOnLoading(R.color.brand_background_color)
            .showImageOnFail(R.drawable.issue_cover_thumbnail)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .displayer(
                RoundedBitmapDisplayer(
                    mContext.resources.getDimension(
                        R.dimen.issue_cover_image_round
                    ).toInt()
                )
            )
        mDisplayImageOptions = builder.build()
        mBadgePrefs = mContext.getSharedPreferences(IssueManager.BADGE_NEW, Context.MODE_PRIVATE)
        mHandler = Handler(Looper.getMainLooper())
    }

    /**
     * Recomputed on each read. On API 23 and up it uses ScreenMetricsCompat; below that it uses
     * the display metrics width in pixels.
     */
    private val deviceWidth: Int
        get() {
            val metrics = mContext.resources.displayMetrics
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ScreenMetricsCompat.getScreenSize(mContext).width
            } else {
                metrics.widthPixels
            }
        }

    private fun setProductDescription(
        productDesc: TextView,
        issueTitle: String?,
        issueDesc: String?
    ) {
        productDesc.post {
            if (productDesc.lineCount > MAX_LINES) {
                val lineEndIndex = productDesc.layout.getLineVisibleEnd(MAX_LINES - 1)
                productDesc.maxLines = MAX_LINES
                val moreString = mContext.getString(R.string.more)
                val MORE = SPACE + moreString
                val text =
                    issueDesc?.substring(0, lineEndIndex - MORE.length - 3) + "..." + MORE
                val ss = SpannableString(text)
                // Finds the first place the "more" word appears, so the clickable span can start
                // there.
                val more = text.indexOf(moreString, 0)
                // Opens the full title and description when "more" is tapped
                val clickableSpan = object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        mContext.startActivity(
                            Intent(
                                mContext,
                                ProductDetailsActivity::class.java
                            )
                                .putExtra("productTitle", issueTitle)
                                .putExtra("productDescription", issueDesc)
                        )
                        (mContext as Activity)
                            .overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                    }
                }
                // Only the "more" word is clickable. The span is exclusive at the start and
                // inclusive at the end.
                ss.setSpan(
                    clickableSpan, more, more + moreString.length,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                )
                productDesc.text = ss
                // Without LinkMovementMethod, taps on the ClickableSpan would not be delivered.
                productDesc.movementMethod = LinkMovementMethod.getInstance()
            }
        }
    }

    /**
     * Returns whether set changed, but showSet runs even when it did not. Type-1 items are not
     * filtered here.
     */
    fun addAll(productInfoCollection: Collection<ProductInfo>): Boolean {
        synchronized(mLock) {
            return set.addAll(productInfoCollection).also { showSet() }
        }
    }

    /**
     * The posted showSet then empties the shown rows.
     */
    fun clear() {
        synchronized(mLock) {
            set.clear()
            showSet()
        }
    }

    /**
     * A linear scan of the full set by id, not only the shown rows; a null key always returns
     * null.
     */
    fun getProductItem(key: Long?): ProductInfo? {
        for (_product in set) {
            val _productId = _product.id
            if ((key != null) && (key == _productId)) {
                return _product
            }
        }
        return null
    }

    /**
     * Returns the first product, in comparator order, whose issueDirectory equals the argument, or
     * null.
     */
    fun getProductItem(issueDirectory: String): ProductInfo? {
        for (_product in set) {
            if (issueDirectory == _product.issueDirectory) {
                return _product
            }
        }
        return null
    }


    /**
     * Divides the margin dimension by screen density and truncates. For example, 16 px at density
     * 2.0 gives 8. The landscape branch subtracts this value from a pixel width.
     */
    private fun getMarginFromDimension(): Int {
        val pixel = mContext.resources.getDimension(R.dimen.full_page_issue_image_margin)
        return (pixel / mContext.resources.displayMetrics.density).toInt()
    }

    /**
     * Every row inflates this single layout.
     */
    private fun layoutTemplate() : Int{
        return R.layout.library_full_page_issue_item
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Each bind of the last row posts HideLoaderForIssuesEvent again, including rebinds after
        // scrolling or refresh.
        if (position == mFilteredData.size - 1) {
            EventBus.getDefault().post(HideLoaderForIssuesEvent(true))
        }
        // onCreateViewHolder only builds BaseViewHolder, so this branch is never taken by rows
        // this adapter creates.
        if (holder is BaseHeaderViewHolder) { // empty
        } else {
            val productHolder = holder as BaseViewHolder
            // getItem walks mFilteredData in order, so each bind costs O(position).
            val item = getItem(position)
            val productItemView = productHolder.view as ProductItemView
            // setProduct is called before the null check, so it can receive null for an
            // out-of-range position.
            productItemView.setProduct(item)

            if (item == null) {
                return
            }
            // The progress pair holds the total in second and the done amount in first; both are
            // converted to Int for the bar.
            if (item.state == ProductInfo.STATE_DOWNLOADING || item.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                val downloadProgress = item.downloadProgress
                if (downloadProgress != null) {
                    productHolder.downloadProgressBar!!.max = downloadProgress.second.toInt()
                    productHolder.downloadProgressBar!!.progress = downloadProgress.first.toInt()
                }
            }
            // A single shown cover hides favorite and share and posts the drawer event. The stored
            // isSingleIssue flag then gates the favorite binding below.
            if (resultSet.size == 1) {
                productHolder.favoriteButton?.visibility = View.GONE
                productHolder.shareButton?.visibility = View.GONE
                EventBus.getDefault().post(HideLeftDrawerItemsFullPageIssueLayout(true))
                LibraryFullPageIssueSharedPrefs(mContext).isSingleIssue = true
            } else {
                LibraryFullPageIssueSharedPrefs(mContext).isSingleIssue = false
            }
            productItemView.onProductInfoChanged()

            // Display badges
            if (productHolder.badgeView != null) {
                // Badges are always hidden in this layout.
                productHolder.badgeView!!.visibility = View.GONE
            }

            if (productHolder.favoriteButton != null && !LibraryFullPageIssueSharedPrefs(mContext).isSingleIssue) {
                if (item.type == 1) {
                    productHolder.favoriteButton!!.visibility = View.GONE
                } else {
                    // The old listener is removed before isChecked is restored, so a recycled row
                    // does not fire the previous item's favorite toggle.
                    productHolder.favoriteButton!!.setOnCheckedChangeListener(null)
                    // set correct checked state
                    productHolder.favoriteButton!!.isChecked =
                        FavoriteIssueDBManager.getInstance(mContext)!!
                            .isIssueFavorite(mContext, item.id.toString())

                    // assign onclick event
                    productHolder.favoriteButton!!.setOnCheckedChangeListener(
                        ItemViewHelper.FavoriteFullPageIssueCheckedChangeListener(
                            item,
                            productHolder.badgeView!!, mContext as AlvaVexActivity
                        )
                    )
                }
            }
            // While decompressing, the cancel button shows the extracting text instead of its
            // usual label.
            if (item.state == ProductInfo.STATE_DECOMPRESSING) {
                productHolder.cancelButton!!.setText(R.string.progressive_notification_content_text_extracting)
            }

            // Display button and assign onclick event
            productHolder.downloadButton!!.setOnClickListener(
                ItemViewHelper.DownloadClickListener(item, productHolder.badgeView!!, null)
            )
            // Cancel, purchase and the reader listeners get a nullable badgeView; the download and
            // favorite listeners force it non-null.
            productHolder.cancelButton!!.setOnClickListener(
                ItemViewHelper.CancelDownloadClickListener(
                    item,
                    productHolder.badgeView,
                    null
                )
            )
            // Purchase is wired for every item; the view decides whether the button is visible.
            productHolder.purchaseButton!!.setOnClickListener(
                ItemViewHelper.PurchaseClickListener(
                    item,
                    productHolder.badgeView,
                    null
                )
            )
            // The reader is chosen by substring in this order: html, pdf, grid, otherwise generic.
            // For example, "application/pdf" gets ReadPDFClickListener, and a null contentType
            // falls to ReadClickListener.
            if (item.contentType?.contains("html") == true) {
                productHolder.readButton!!.setOnClickListener(
                    ItemViewHelper.ReadZipClickListener(
                        item,
                        productHolder.badgeView,
                        null
                    )
                )
            } else if (item.contentType?.contains("pdf") == true) {
                productHolder.readButton!!.setOnClickListener(
                    ItemViewHelper.ReadPDFClickListener(
                        item,
                        productHolder.badgeView,
                        null
                    )
                )
            } else if (item.contentType?.contains("grid") == true) {
                productHolder.readButton!!.setOnClickListener(
                    ItemViewHelper.ReadGridClickListener(
                        item,
                        productHolder.badgeView,
                        null
                    )
                )
            } else {
                productHolder.readButton!!.setOnClickListener(
                    ItemViewHelper.ReadClickListener(
                        item,
                        productHolder.badgeView,
                        null
                    )
                )
            }
            // Only content types containing "video" get a play listener.
            if (item.contentType?.contains("video") == true) {
                productHolder.playButton!!.setOnClickListener(
                    ItemViewHelper.PlayVideoClickListener(
                        item,
                        productHolder.badgeView,
                        null
                    )
                )
            }
            // Preview reuses the download listener.
            if (productHolder.previewButton != null) {
                productHolder.previewButton!!.setOnClickListener(
                    ItemViewHelper.DownloadClickListener(
                        item,
                        productHolder.badgeView,
                        null
                    )
                )
            }

            // Landscape: the cover frame gets half the device width minus the margin. For example,
            // 2000 px and a margin of 8 give 992. Portrait: tablets show the info button and hide
            // the description, phones do the reverse, and the thumbnail takes the full device
            // width.
            if (mContext.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                val thumbNailLayoutParams =
                    productHolder.thumbNailFrame?.layoutParams
                        ?.apply {
                        width = deviceWidth / 2 - getMarginFromDimension()
                    }
                // The changed params are assigned back so the frame requests a new layout with the
                // new width.
                productHolder.thumbNailFrame?.apply { layoutParams = thumbNailLayoutParams }
            } else {
                if (MIBUtils.isTablet(mContext)) {
                    productHolder.infoButton?.visibility = View.VISIBLE
                    productHolder.issueDesc?.visibility = View.GONE
                } else {
                    productHolder.infoButton?.visibility = View.GONE
                    productHolder.issueDesc?.visibility = View.VISIBLE
                }
                val thumbNailLayoutParams =
                    productHolder.thumbNail?.layoutParams
                        ?.apply {
                        width = deviceWidth
                    }
                productHolder.thumbNail?.apply { layoutParams = thumbNailLayoutParams }
            }

            // Opens the same details screen as the "more" link, with the item's title and
            // description and the slide animations.
            if (productHolder.infoButton != null) {
                productHolder.infoButton!!.setOnClickListener {
                    mContext.startActivity(
                        Intent(
                            mContext,
                            ProductDetailsActivity::class.java
                        )
                            .putExtra("productTitle", item.title)
                            .putExtra("productDescription", item.description)
                    )
                    (mContext as Activity)
                        .overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                }
            }
            // Posted so the thumbnail has been measured. Its current height is pinned into its
            // params before ImageLoader shows coverUrl.
            productHolder.thumbNail?.post {
                val baseHolder = holder as BaseViewHolder
                val thumbNailLayoutParams = baseHolder.thumbNail?.layoutParams
                thumbNailLayoutParams?.height = baseHolder.thumbNail!!.height
                baseHolder.thumbNail?.layoutParams = thumbNailLayoutParams
                ImageLoader.getInstance()
                    .displayImage(item.coverUrl, baseHolder.thumbNail, mDisplayImageOptions)
            }

            // Cover taps use a different order from the read button: html, pdf, video, grid, then
            // ThumbNailClickListener. A type containing both "video" and "grid" therefore plays
            // video here.
            if (item.contentType?.contains("html") == true) {
                productHolder.thumbNail?.setOnClickListener(
                    ItemViewHelper.ReadZipClickListener(
                        item,
                        productHolder.badgeView,
                        null
                    )
                )
            } else if (item.contentType?.contains("pdf") == true) {
                productHolder.thumbNail?.setOnClickListener(
                    ItemViewHelper.ReadPDFClickListener(
                        item,
                        productHolder.badgeView,
                        null
                    )
                )
            } else if (item.contentType?.contains("video") == true) {
                productHolder.thumbNail?.setOnClickListener(
                    ItemViewHelper.PlayVideoClickListener(
                        item,
                        productHolder.badgeView,
                        null
                    )
                )
            } else if (item.contentType?.contains("grid") == true) {
                productHolder.thumbNail?.setOnClickListener(
                    ItemViewHelper.ReadGridClickListener(
                        item,
                        productHolder.badgeView,
                        null
                    )
                )
            } else {
                productHolder.thumbNail?.setOnClickListener(
                    ItemViewHelper.ThumbNailClickListener(
                        item,
                        productHolder.badgeView,
                        null
                    )
                )
            }
            // The full description is set first, so setProductDescription measures its real line
            // count before shortening it.
            productHolder.issueDesc?.apply {
                text = item.description
                setProductDescription(this, item.title, item.description)
            }

            // Tap-to-read always uses the generic ReadClickListener, whatever the content type.
            productHolder.tapToRead!!.setOnClickListener(
                ItemViewHelper.ReadClickListener(
                    item,
                    productHolder.badgeView,
                    null
                )
            )

            // tapToRead and shareButton are forced non-null, so the row layout must contain both.
            productHolder.shareButton!!.setOnClickListener(
                ItemViewHelper.ShareClickListener(
                    item,
                    productHolder.badgeView,
                    null
                )
            )
        }
    }

    /**
     * Every row uses the same layout and a BaseViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(layoutTemplate(), parent, false)
        return BaseViewHolder(v)
    }

    /**
     * When the comparator finds an equal entry, add returns false and the old entry stays; showSet
     * runs either way.
     */
    fun put(info: ProductInfo): Boolean {
        synchronized(mLock) {
            return set.add(info).also { showSet() }
        }
    }


    /**
     * Removal matches by the comparator, not by equals.
     */
    fun remove(productInfo: ProductInfo): Boolean {
        synchronized(mLock) {
            return set.remove(productInfo).also { showSet() }
        }
    }


    /**
     * Removing the equal entry first lets the new object, with its updated fields, take its place.
     * If remove fails, false is returned and no refresh is posted.
     */
    fun replace(info: ProductInfo): Boolean {
        synchronized(mLock) {
            if (set.contains(info)) {
                if (!set.remove(info)) {
                    return false
                }
            }
            return set.add(info).also { showSet() }
        }
    }

    /** Shows the first covers of set, as init does, and redraws the rows on the main thread. */
    private fun showSet() {
        // The snapshot is taken on the calling thread, under the caller's lock, so the posted
        // runnable never reads set.
        val shown = TreeSet<ProductInfo>(productInfoComparator).apply {
            addAll(set.take(mContext.resources.getString(R.string.full_page_issue_cover_count).toInt()))
        }
        // Because the swap is posted, getItemCount and getItem keep the old rows until this
        // runnable runs on the main thread.
        mHandler.post {
            resultSet = shown
            mFilteredData.clear()
            mFilteredData.addAll(shown)
            notifyDataSetChanged()
        }
    }

    /**
     * Returns the live shown set, not a copy; it changes when showSet's runnable refills it.
     */
    fun getData(): Set<ProductInfo> {
        return mFilteredData
    }

    /**
     * Walks the rows in comparator order and returns null for any position outside them.
     */
    fun getItem(position: Int): ProductInfo? {
        var i = 0
        for (product in getData()) {
            if (i++ == position) {
                return product
            }
        }
        return null
    }


    override fun getItemCount(): Int {
        return mFilteredData.size
    }

    /**
     * The position is used as the id, so ids follow row order rather than products.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Always TYPE_ITEM; TYPE_HEADER is never returned.
     */
    override fun getItemViewType(position: Int): Int {
        return TYPE_ITEM
    }

    /**
     * Only checked in onBindViewHolder; onCreateViewHolder never builds one.
     */
    class BaseHeaderViewHolder(val view: View) :
            RecyclerView.ViewHolder(view)

    /**
     * Looks up each view once per holder; any of them is null if the layout lacks that id, and
     * onBindViewHolder forces several with !!.
     */
    class BaseViewHolder(val view: View) :
        RecyclerView.ViewHolder(view) {
        val thumbNail = ViewHolder[view, R.id.image] as ImageView?
        val thumbNailFrame = ViewHolder.get<View>(view, R.id.issue_thumbnail_frame)
        val issueTitle = ViewHolder[view, R.id.product_title] as TextView?
        val issueDesc = ViewHolder[view, R.id.product_description] as TextView?
        val downloadText = ViewHolder[view, R.id.download_textview] as TextView?
        val badgeView = ViewHolder.get<View>(view, R.id.badge_frame)
        val purchaseButton = ViewHolder[view, R.id.purchase_button] as Button?
        val previewButton = ViewHolder[view, R.id.preview_button] as Button?
        val downloadButton = ViewHolder[view, R.id.download_button] as Button?
        val cancelButton = ViewHolder[view, R.id.download_cancel_button] as Button?
        val readButton = ViewHolder[view, R.id.read_button] as Button?
        val playButton = ViewHolder[view, R.id.play_button] as Button?
        val favoriteButton: FavoriteFullPageIssueView? =
            ViewHolder[view, R.id.full_page_issue_favorite_button] as FavoriteFullPageIssueView?
        val downloadProgressBar: ProgressBar? = ViewHolder[view, R.id.download_progress] as ProgressBar?
        val mExtractingTxt: TextView? = ViewHolder[view, R.id.extract_txt] as TextView?
        val mExtractingProgress: TextView? = ViewHolder[view, R.id.extract_progress_txt] as TextView?
        val tapToRead = ViewHolder[view, R.id.tap_to_read] as TextView?
        val shareButton = ViewHolder[view, R.id.sharing_button] as Button?
        val infoButton = ViewHolder[view, R.id.info] as ImageView?
    }

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ITEM = 1
        const val MAX_LINES = 8
        const val SPACE = " "

        /**
         * The getter builds a new ProductInfoComparator on each access, so every TreeSet here gets
         * its own instance.
         */
        val productInfoComparator: Comparator<ProductInfo>
            get() = ProductInfoComparator()
    }
}
