/*
 * Shows one featured product as a pager of previews, with its title, description and download,
 * read and subscribe controls, and decides what a tap on it opens. Action buttons get
 * ItemViewHelper listeners for the current product from both onFinishInflate and setProduct.
 * onProductInfoChanged rebuilds the pager adapter and switches the download and extract controls
 * by product state on the main thread. One shared click listener either opens a library product
 * sheet, when the brand's new UI flag is set, or opens or previews the content and then clears
 * stored search data. The view registers with EventBus during inflation so onEventMainThread can
 * react to download start and end events, and it stays registered until endEvent is called.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.content.SharedPreferences
import android.text.method.ScrollingMovementMethod
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.alvavex.svenbenny.mibkit.utils.ClickableAreaTriggerActionState
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.adapters.FeaturedContentAdapter
import com.alvavex.svenbenny.whitelabelapplication.events.DownloadFeaturedContentEvent
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.tabLayouts.CategoriesManager
import com.alvavex.svenbenny.whitelabelapplication.tabLayouts.LibraryTabChildItem
import com.alvavex.svenbenny.whitelabelapplication.tabLayouts.LibraryTabProductFragment
import com.alvavex.svenbenny.whitelabelapplication.tabLayouts.childListItem

import de.greenrobot.event.EventBus

import kotlin.jvm.JvmOverloads

/**
 * JvmOverloads generates the one-, two- and three-argument constructors; when attrs and defStyle
 * are not given they fall back to null and 0.
 */
class FeaturedContentView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : BaseProductItemView(context, attrs, defStyle) {
    /**
     * Set in onFinishInflate and dereferenced with !! in onProductInfoChanged, so product changes
     * must arrive after inflation.
     */
    private var mFeaturedContentViewPager: FeaturedContentViewPager? = null
    private var mSubscribeButton: Button? = null

    /**
     * The same listener serves the whole view, through setClickListeners, and the pager pages,
     * through the adapter; it does nothing while no product is set.
     */
    private val mOnClickListener = View.OnClickListener {
        if (mProduct == null) {
            return@OnClickListener
        } else if (context.resources.getBoolean(R.bool.brand_enable_new_ui)) {
            // libraryIdArray gathers every id that belongs to some category, allProduct gathers
            // candidate ids for the sheet, and productIds holds the items the sheet shows.
            var libraryIdArray = arrayListOf<Long>()
            var allProduct = arrayListOf<Long>()
            var productIds = arrayListOf<LibraryTabChildItem>()
            // CategoriesManager is initialised before getCategories is read; the category list and
            // each issue_ids list are asserted non-null.
            CategoriesManager.init(context.applicationContext)
            val productInfoList = IssueManager.getInstance()?.productList?.filteredData
            // productInfo is null when the product is not in the filtered list, and it is passed
            // to the sheet as it is.
            val productInfo = productInfoList?.firstOrNull { it.id == mProduct?.id }

            // The first category that contains the product wins: its whole id list fills the sheet
            // and the loop stops, which skips both fallbacks unless childListItem returned an
            // empty list.
            for (category in CategoriesManager.getCategories().categories!!) {
                if (category.issue_ids!!.any { it == mProduct?.id }) {
                    productIds = childListItem(category.issue_ids, null, context.applicationContext)
                    LibraryTabProductFragment.newInstance(productInfo, productIds)
                            .show((context as FragmentActivity).supportFragmentManager, "library_tab_product")
                    break
                }
            }
            // Fallback for a type 1 product that is in no category. With filtered ids 5 (type 1),
            // 6 (type 2) and 7 (type 1), the sheet lists 5 and 7; if no type 1 product is found,
            // nothing is shown.
            if (productIds.size == 0 && mProduct?.type == 1) {
                productInfoList?.let { it ->
                    productInfoList.forEach { product ->
                        if (product.type == 1) {
                            allProduct.add(product.id)
                        }
                    }
                    if (allProduct.size > 0) {
                        productIds = childListItem(allProduct, null, context.applicationContext)
                        LibraryTabProductFragment.newInstance(productInfo, productIds)
                                .show((context as FragmentActivity).supportFragmentManager, "library_tab_product")
                    }
                }
            } else if (productIds.size == 0 && mProduct?.type != 1) {
                // For other uncategorised products, collect each categorised id once; the contains
                // check drops ids that appear in several categories.
                for (category in CategoriesManager.getCategories().categories!!) {
                    category.issue_ids!!.forEach { param ->
                        if (!libraryIdArray.contains(param)) {
                            libraryIdArray.add(param)
                        }
                    }
                }
            }
            // libraryIdArray is filled only by the branch above. If categories hold 5 and 6 and
            // the filtered list has 6 (type 2), 8 (type 2) and 9 (type 1), only 8 is listed. The
            // sheet is shown even when allProduct ends up empty.
            if (libraryIdArray.size > 0) {
                allProduct = arrayListOf<Long>()
                productInfoList?.let { it ->
                    productInfoList.forEach { product ->
                        if (product.type != 1 && !libraryIdArray.contains(product.id)) {
                            allProduct.add(product.id)
                        }
                    }
                }
                productIds = childListItem(allProduct, null, context.applicationContext)
                LibraryTabProductFragment.newInstance(productInfo, productIds)
                        .show((context as FragmentActivity).supportFragmentManager, "library_tab_product")
            }
            // Returning here skips the search preference reset and the read-value save at the end,
            // which run only after the old-UI branch opens content.
            return@OnClickListener
        } else {
            // Old UI: products that are ready, or readable while still downloading, are opened by
            // content type, compared ignoring case.
            if (mProduct!!.state == ProductInfo.STATE_READY || mProduct!!.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {

                if (mProduct!!.contentType != null && mProduct!!.contentType.equals("zip", true)) {
                    ItemViewHelper.openHTMLContent(mProduct!!)
                } else if (mProduct!!.contentType != null && mProduct!!.contentType.equals("pdf", true)) {
                    ItemViewHelper.openPDFContent(mProduct!!)
                } else if (mProduct!!.contentType != null && mProduct!!.contentType.equals("grid", true)) {
                    ItemViewHelper.openGridContent(mProduct!!)
                } else if (showPreviewButton() && mProduct!!.interactablePreviewEnable && !mProduct!!.isEntitled && mProduct!!.verticalPreviewToIndex > 0 && mProduct!!.state == ProductInfo.STATE_READY) {
                    val event = IssuePreviewEvent()
                    event.mProduct = mProduct
                    event.mOnlyThisProduct = true
                    EventBus.getDefault().post(event)
                } else {
                    ItemViewHelper.openIssue(mProduct!!)
                }
            } else  {
                //  if not ready signal event and get back details to product
                val event = IssuePreviewEvent()
                event.mProduct = mProduct
                event.mOnlyThisProduct = true
                EventBus.getDefault().post(event)
                return@OnClickListener
            }
        }
        /* Preference for Search reload */
        mSharedPreferences = it.context.getSharedPreferences(PREFS_PAN_AMERICANO_SEARCH_FILE, Context.MODE_PRIVATE)
        mEditor = mSharedPreferences!!.edit()
        if (mSharedPreferences!!.contains(PREFS_PAN_AMERICANO_SEARCHED_DATA)) {
            mEditor!!.remove(PREFS_PAN_AMERICANO_SEARCHED_DATA)
            mEditor!!.commit()
        }
        // getInstance is given the context before saveReadValue stores 1.
        ClickableAreaTriggerActionState.getInstance(it.context)
        ClickableAreaTriggerActionState.saveReadValue(1)
    }

    /** {@inheritDoc}  */
    override fun onFinishInflate() {
        super.onFinishInflate()
        // In layout-editor preview, stop before the view lookups and the EventBus registration.
        if (isInEditMode) {
            return
        }
        mSubscribeButton = findViewById<View>(R.id.subscribe_button) as Button
        // Binds listeners for a product assigned before inflation finished; setProduct handles one
        // assigned later.
        if (mProduct != null) {
            setClickListeners()
        }
        mFeaturedContentViewPager = findViewById<View>(R.id.featured_content_previews) as FeaturedContentViewPager
        // Keeps two pages on each side of the current page alive.
        mFeaturedContentViewPager!!.offscreenPageLimit = 2
        // endEvent undoes this registration.
        startEvent()
    }

    /** {@inheritDoc}  */
    override fun onProductInfoChanged() {
        super.onProductInfoChanged()
        if (mProduct == null) return
        // runOnMainThread comes from the base class; every view change below runs inside it.
        runOnMainThread(Runnable {
            var adapter = mFeaturedContentViewPager!!.getAdapter()
            // An existing FeaturedContentAdapter is reused; only a newly created one gets the
            // click listener. setAdapter runs again so the pager shows the new productInfo.
            if (adapter !is FeaturedContentAdapter) {
                adapter = FeaturedContentAdapter()
                adapter.setClickListener(mOnClickListener)
            }
            adapter.productInfo = mProduct!!
            mFeaturedContentViewPager!!.setAdapter(adapter)
            (findViewById<View>(R.id.product_title) as TextView).text = mProduct!!.title
            (findViewById<View>(R.id.product_description) as? TextView)?.let {
                it.text = mProduct!!.description
                val tv = it
                tv.setMovementMethod(ScrollingMovementMethod())
                tv.setOnTouchListener { v, event ->
                    val tv = v as TextView
                    // Keep the parent from intercepting only when the text is taller than the view
                    val intercept = tv.getLineCount() * tv.getLineHeight() > v.getHeight()
                    // Example: 12 lines of 40 px give 480 px, more than a 300 px view, so on a
                    // move the parent is stopped from intercepting. Returning false lets the
                    // TextView still handle the touch and scroll.
                    if (event.action == MotionEvent.ACTION_MOVE && intercept) {
                        v.getParent().requestDisallowInterceptTouchEvent(true)
                    } else {
                        v.getParent().requestDisallowInterceptTouchEvent(false)
                    }
                    false
                }
            }
            if (mSubscribeButton != null) {
                if (showSubscribeButton()) {
                    mSubscribeButton!!.visibility = View.VISIBLE
                    mSubscribeButton!!.setOnClickListener(ItemViewHelper.SubscribeClickListener(mProduct!!, mNewBadgeView, null))
                } else {
                    mSubscribeButton!!.visibility = View.GONE
                }
            }
            // Downloading states show the cancel group, decompressing shows the extract group, and
            // any other state hides both.
            when (mProduct!!.state) {
                ProductInfo.STATE_DOWNLOADING, ProductInfo.STATE_DOWNLOADING_READY_TO_READ -> {
                    findViewById<View>(R.id.extract_group).visibility = View.GONE
                    mExtractingTxt!!.visibility = View.GONE
                    mExtractingProgress!!.visibility = View.GONE
                    findViewById<View>(R.id.download_cancel_group).visibility = View.VISIBLE
                    mCancelDownloadButton!!.visibility = View.VISIBLE
                    mDownloadTextView!!.visibility = View.VISIBLE
                }
                ProductInfo.STATE_DECOMPRESSING -> {
                    findViewById<View>(R.id.download_cancel_group).visibility = View.GONE
                    mCancelDownloadButton!!.visibility = View.GONE
                    mDownloadTextView!!.visibility = View.GONE
                    findViewById<View>(R.id.extract_group).visibility = View.VISIBLE
                    mExtractingTxt!!.visibility = View.VISIBLE
                    mExtractingProgress!!.visibility = View.VISIBLE
                }
                else -> {
                    findViewById<View>(R.id.extract_group).visibility = View.GONE
                    findViewById<View>(R.id.download_cancel_group).visibility = View.GONE
                    mCancelDownloadButton!!.visibility = View.GONE
                    mDownloadTextView!!.visibility = View.GONE
                    mExtractingTxt!!.visibility = View.GONE
                    mExtractingProgress!!.visibility = View.GONE
                    mExtractingProgress!!.visibility = View.GONE
                    // In other states a video product's read-now button is hidden; video playback
                    // is bound to the play button in setClickListeners.
                    if (mProduct!!.contentType != null && mProduct!!.contentType.equals("video", true)) {
                        mReadNowButton!!.visibility = View.GONE
                    }
                }
            }
        })
    }

    /**
     * Each listener captures mProduct when it is set, so a new product needs the listeners bound
     * again.
     */
    override fun setProduct(p: ProductInfo?) {
        super.setProduct(p)
        if (mProduct != null) {
            setClickListeners()
        }
    }

    /**
     * Call when the view is no longer needed so EventBus stops delivering download events to it.
     */
    fun endEvent() {
        EventBus.getDefault().unregister(this)
    }

    /** {@inheritDoc}  */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    fun startEvent() {
        EventBus.getDefault().register(this)
    }

    /**
     * Every button is null-checked before use, and each listener is built for the current product.
     */
    private fun setClickListeners() {
        setOnClickListener(mOnClickListener)
        if (mDownloadButton != null) {
            mDownloadButton!!.setOnClickListener(ItemViewHelper.DownloadClickListener(mProduct!!, mNewBadgeView, null))
        }
        if (mCancelDownloadButton != null) {
            mCancelDownloadButton!!.setOnClickListener(ItemViewHelper.CancelDownloadClickListener(mProduct!!, mNewBadgeView, null))
        }
        if (mPurchaseButton != null) {
            mPurchaseButton!!.setOnClickListener(ItemViewHelper.PurchaseClickListener(mProduct!!, mNewBadgeView, null))
        }
        if (mReadNowButton != null) {
            // Content type picks the read-now action: html gets the zip reader, then pdf, video
            // and grid, and any other or null type gets the default reader.
            if (mProduct!!.contentType != null && mProduct!!.contentType.equals("html", true)) {
                mReadNowButton!!.setOnClickListener(ItemViewHelper.ReadZipClickListener(mProduct!!, mNewBadgeView, null))
            } else if (mProduct!!.contentType != null && mProduct!!.contentType.equals("pdf", true)) {
                mReadNowButton!!.setOnClickListener(ItemViewHelper.ReadPDFClickListener(mProduct!!, mNewBadgeView, null))
            } else if (mProduct!!.contentType != null && mProduct!!.contentType.equals("video", true)) {
                mReadNowButton!!.setOnClickListener(ItemViewHelper.PlayVideoClickListener(mProduct!!, mNewBadgeView, null))
            } else if (mProduct!!.contentType != null && mProduct!!.contentType.equals("grid", true)) {
                mReadNowButton!!.setOnClickListener(ItemViewHelper.ReadGridClickListener(mProduct!!, mNewBadgeView, null))
            } else {
                mReadNowButton!!.setOnClickListener(ItemViewHelper.ReadClickListener(mProduct!!, mNewBadgeView, null))
            }
        }
        if (mPlayButton != null) {
            // Only video products get a play button action; for other types its listener is left
            // unchanged.
            if (mProduct!!.contentType != null && mProduct!!.contentType.equals("video", true)) {
                mPlayButton!!.setOnClickListener(ItemViewHelper.PlayVideoClickListener(mProduct!!, mNewBadgeView, null))
            }
        }
    }

    /** Updates the download controls when a download of this view's product starts (1) or ends (2).
     * When the download starts, the download textView is shown to the user.
     * @param event the featured content download event
     */
    fun onEventMainThread(event: DownloadFeaturedContentEvent) {
        // Every registered featured view receives each event, so only the view whose product id
        // matches reacts.
        if (event.download == 1) {
            if (mProduct != null && mProduct!!.id == event.id) {
                mDownloadButton!!.visibility = View.GONE
                findViewById<View>(R.id.download_cancel_group).visibility = View.VISIBLE

                mCancelDownloadButton!!.visibility = View.VISIBLE
                mDownloadTextView!!.visibility = View.VISIBLE
                // Starts the label at 0 % until onDownloadProgress updates it.
                mDownloadTextView!!.text = "0 %"
            }
        } else if (event.download == 2) {
            if (mProduct != null && mProduct!!.id == event.id) {

                findViewById<View>(R.id.download_cancel_group).visibility = View.GONE
                mCancelDownloadButton!!.visibility = View.GONE
                // Restores the default cancel label when the download ends.
                mCancelDownloadButton!!.text = resources.getString(R.string.cancel_button_text)
                mDownloadTextView!!.visibility = View.GONE
                mDownloadTextView!!.text = "0 %"
                // Uses the same preview conditions as the click listener, without the ready-state
                // check, to decide whether read-now is shown.
                if (showPreviewButton() && mProduct!!.interactablePreviewEnable && !mProduct!!.isEntitled && mProduct!!.verticalPreviewToIndex > 0) {
                    mReadNowButton!!.visibility = View.GONE
                } else {
                    mReadNowButton!!.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onDownloadProgress(progressBytes: Long, totalBytes: Long, isProgressive: Boolean) {
        //this function is from the base class BaseProductItemView
        runOnMainThread( Runnable{
            mDownloadTextView!!.visibility = View.VISIBLE
            // Float division avoids Long integer division, which would give 0 until the download
            // finished. Example: 512 of 2048 bytes gives 0.25 × 100 = 25, shown as "25 %".
            mDownloadTextView!!.text = "${ (((progressBytes.toFloat() / totalBytes) * 100.0f).toInt()) } %"
        })
    }

    companion object {
        /**
         * These companion fields are shared by all instances and reassigned on each click that
         * reaches the preference reset.
         */
        private var mSharedPreferences: SharedPreferences? = null
        private var mEditor: SharedPreferences.Editor? = null
        private val PREFS_PAN_AMERICANO_SEARCH_FILE = "search_file"
        private val PREFS_PAN_AMERICANO_SEARCHED_DATA = "searched_data"
    }
}
