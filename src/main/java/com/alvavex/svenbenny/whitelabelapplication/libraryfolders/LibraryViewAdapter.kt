/*
 * Shows a mixed list of folders and products as a grid: each list row is a horizontal LinearLayout
 * holding mNumColumns cells, and getCount reports rows rather than items. getView works out the
 * cell width from the parent's width, getItemRow creates or reuses the row and its cells, and
 * getItemView binds each cell either as a folder or as a product. A folder cell gets a cover built
 * from the app config's template, hides the issue controls and opens LibraryFolderViewDialog on
 * click. A product cell gets download progress, a badge, a favorite star, and read, play and cover
 * listeners chosen by content type. FolderFilter searches the list the filter was built with,
 * collecting nested sub-folder and issue matches in the shared tempSubFolderList and
 * tempIssuesList, which performFiltering empties into its result before publishResults replaces
 * mData.
 */
package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.util.FavoriteIssueDBManager
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.serviceplus.FulfillmentHelper
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.events.HideLoaderForIssuesEvent
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import com.alvavex.svenbenny.whitelabelapplication.views.FavoriteStarView
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView
import com.alvavex.svenbenny.whitelabelapplication.views.ViewHolder
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer
import de.greenrobot.event.EventBus
import java.io.Serializable

/**
 * mData holds Folders and ProductInfo entries side by side and is replaced by setData and by
 * filter results. The activity supplies resources, inflation and preferences, and is cast to
 * FragmentActivity for dialogs and to AlvaVexActivity for the favorite listener.
 */
class LibraryViewAdapter(
    var mActivity: Activity,
    var mData: MutableList<Any>
) : BaseAdapter(), Filterable {

    /**
     * Holds whatever list was passed in at construction. getFilter builds the filter from this
     * list on its first call, and setData never changes it, so searches keep running over this
     * list.
     */
    var mFolderData: List<Any> = mData
    /**
     * Sub-folder matches, already turned into Folders, are added here by subFolderList during a
     * search. performFiltering moves them into its result and then clears the list.
     */
    var tempSubFolderList = ArrayList<Any>()

    /**
     * Products found through folder issue ids are added here by filterIssueInFolder and
     * filterIssueInSubFolder. performFiltering moves them into its result and then clears the
     * list.
     */
    var tempIssuesList = ArrayList<Any>()
    /**
     * Cells per row. This must be positive, because getView divides by it with integer division
     * and getCount uses it as a divisor.
     */
    var mNumColumns = 0
    /**
     * A true boolean stored under a product's id string makes that product's badge frame visible.
     */
    var mBadgePrefs: SharedPreferences
    /**
     * Set to the matched product each time a product cell is bound. The listeners created during
     * that bind receive the value it had at that moment.
     */
    private var mProduct: ProductInfo? = null
    /**
     * Created lazily by getFilter and then reused for every later search.
     */
    var folderFiler: FolderFilter? = null

    val numColumns: Int
        get() = mNumColumns

    /**
     * Bundle keys under which a folder click passes its sub folders, its issue ids and its title
     * to LibraryFolderViewDialog.
     */
    companion object {
        internal val FOLDERDATA = "mFolderData"
        internal val FOLDERTITLE = "mFolderTitle"
        internal val ISSUESID = "mIssuesId"
    }

    /**
     * Runs once at construction, so the column count comes from resources until setNumColumns
     * changes it.
     */
    init {
        //Get the number of grid column from xml
        this.mNumColumns = mActivity.resources.getInteger(R.integer.library_grid_items)
        // Opened once here so that every product bind can read badge flags without reopening the
        // preferences.
        this.mBadgePrefs = mActivity.getSharedPreferences(IssueManager.BADGE_NEW, Context.MODE_PRIVATE)
    }

    /**
     * Fills one list row. Cell i of row pPosition shows mData index mNumColumns*pPosition+i; for
     * example, with 3 columns, row 2 shows indices 6, 7 and 8. A recycled row keeps its children,
     * and each child is rebound or replaced in place.
     */
    private fun getItemRow(pPosition: Int, pConvertView: View?, pColumnWidth: Int, pMargin: Int): LinearLayout {
        //row view is the container for a row of product views. All product views use the same layout, so it can be reused.
        var rowView = pConvertView as LinearLayout?
        if (rowView == null) {
            // A horizontal layout is needed so that the cells sit side by side and each cell's
            // width decides its column.
            rowView = LinearLayout(mActivity)
            rowView.orientation = LinearLayout.HORIZONTAL
        }
        // Every column gets a cell even past the end of the data, so the widths of a partial last
        // row still line up with the full rows above it.
        for (i in 0 until this.mNumColumns) {
            // j is the position of the cells' data in mData
            val j = mNumColumns * pPosition + i
            // This is null for a newly created row, or for a recycled row that had fewer children
            // than the current column count.
            var view = rowView.getChildAt(i)

            var addView = false

            // A missing child must be inserted at index i after binding, otherwise the column
            // would be empty.
            if (view == null) {
                addView = true
            }

            //If there is data in the cell
            if (j < mData.size) {
                // Get cell view from getview function.
                val itemView = getItemView(j, view, pColumnWidth)

                // If getItemView has created a new view, ensure that it's added, and not just stored in memory and check if the old child view needs to be removed too.
                if (itemView != view) {
                    // The old child is removed before the replacement is inserted at the same
                    // index, so the column order stays intact. This happens, for example, when a
                    // blank placeholder is swapped for an inflated product view.
                    if (view != null) {
                        rowView.removeView(view)
                    }
                    addView = true
                }
                // From here on, view refers to the bound cell, so the width and margin code below
                // applies to the cell that is actually shown.
                view = itemView

                // Make cell visible. (getItemView might be re-using a view that is invisible.)
                view.visibility = View.VISIBLE

            } else {  //No data to be presented in this cell
                // Handles cells past the data. With 7 items and 3 columns, row 2 binds index 6,
                // while cells 7 and 8 become invisible placeholders that still take up their
                // width.
                if (view == null) {
                    //Row is configured to have more columns than data. So the next view must be created.
                    view = View(mActivity)
                }

                //We want the cell to occupy the space in the row, but of course not be visible.
                view.visibility = View.INVISIBLE
            }

            // addView gives a child without layout params the LinearLayout defaults, which is why
            // the LinearLayout.LayoutParams cast below holds for newly added cells.
            if (addView) {
                rowView.addView(view, i)
            }

            //Ensure that the cell has the correct width.
            val lp = view.layoutParams as LinearLayout.LayoutParams
            // Every cell gets the same width, taken from getView's calculation, so the columns
            // stay the same size.
            lp.width = pColumnWidth

            // The outer edges get the full pMargin and inner edges get half of it, so two
            // neighbouring cells add up to one full margin. With pMargin 16 the margins are 16/8
            // for the first cell, 8/8 for middle cells and 8/16 for the last cell. With a single
            // column, only the first-cell branch runs.
            if (i == 0) {
                //If this is the first view in the row
                lp.setMargins(pMargin, 0, pMargin / 2, 0)
            } else if (i == mNumColumns - 1) {
                //If this is the last view in the row
                lp.setMargins(pMargin / 2, 0, pMargin, 0)
            } else {
                //None special view
                lp.setMargins(pMargin / 2, 0, pMargin / 2, 0)
            }
            // The params are assigned back so that the new width and margins take effect on the
            // next layout.
            view.layoutParams = lp
        }
        // The same row instance is returned when it was recycled, as ListView expects for
        // convertView reuse.
        return rowView
    }

    /**
     * Binds the cell at a flat data index. It reuses pConvertView when that is a ProductItemView
     * and inflates one otherwise. Items that are neither Folders nor ProductInfo, or whose id is
     * not found in IssueManager's data, leave the view bound as it was before.
     */
    private fun getItemView(pPosition: Int, pConvertView: View?, pColumnWidth: Int): View {
        //getItem is overridden below to return the correct model object based ont real position. (Not row position)
        val item = getItem(pPosition)
        // Binding the last data index posts HideLoaderForIssuesEvent(true). This happens on every
        // bind of that cell, including when the user scrolls back to it.
        if (pPosition == mData.size - 1) {
            // The event goes through the EventBus default instance, so any subscriber registered
            // there receives it.
            EventBus.getDefault().post(HideLoaderForIssuesEvent(true))
        }
        // A blank placeholder View from getItemRow is not a ProductItemView, so a fresh item is
        // inflated and getItemRow then swaps it into the row.
        val productView: ProductItemView = if (pConvertView == null || pConvertView !is ProductItemView) {
            LayoutInflater.from(mActivity).inflate(R.layout.issue_list_item, null, false) as ProductItemView
        } else {
            pConvertView
        }

        // The description, badge and favorite views are null-checked below, while the other views
        // are dereferenced with !!, so issue_list_item must contain those ids.
        val thumbnailImageView = ViewHolder.get(productView, R.id.image) as ImageView?
        val thumbnailFrameView = ViewHolder.get<View>(productView, R.id.issue_thumbnail_frame)
        val productTitleTextView = ViewHolder.get(productView, R.id.product_title) as TextView?
        val productDescriptionTextView = ViewHolder.get(productView, R.id.product_description) as TextView?
        val downloadTextView = ViewHolder.get(productView, R.id.download_textview) as TextView?
        val badgeFrameView = ViewHolder.get<View>(productView, R.id.badge_frame)
        val purchaseButton = ViewHolder.get(productView, R.id.purchase_button) as Button?
        val downloadButton = ViewHolder.get(productView, R.id.download_button) as Button?
        val downloadCancelButton = ViewHolder.get(productView, R.id.download_cancel_button) as Button?
        val readButton = ViewHolder.get(productView, R.id.read_button) as Button?

        val playButton = ViewHolder.get(productView, R.id.play_button) as Button?
        val favoriteButton = ViewHolder.get(productView, R.id.favorite_button) as FavoriteStarView?

        val downloadProgress = ViewHolder.get(productView, R.id.download_progress) as ProgressBar?


        if (item is Folders) {
            // A folder cell is bound from the matching entry in IssueManager's folders data,
            // looked up by id, rather than from the list item itself.
            val issueManager = IssueManager.getInstance()
            if (issueManager != null) {
                val foldersData = issueManager.getFoldersData()
                if (foldersData != null)
                    // Every entry with a matching id is bound in turn, so if ids are duplicated,
                    // the last match decides the cell.
                    for ((index, folderObj) in foldersData.withIndex()) {
                        val folders = folderObj as Folders
                        if (folders.id == item.id) {
                            var coverImageUrl: String? = null
                            val mFulfillmentService = FulfillmentService.getService()
                            // A cover URL is built only when the service exists, its config is
                            // present and not marked as unreceived, and the config has a folder
                            // image template. Otherwise no image request is made for the cell.
                            if (null != mFulfillmentService && null != mFulfillmentService.mAppConfig
                                && mFulfillmentService.isAppConfigReceived != false
                            ) {
                                coverImageUrl = if (mFulfillmentService.mAppConfig!!.folder_image_url_template != null) {
                                    FulfillmentHelper.generateCoverImageUrl(mFulfillmentService.mAppConfig!!.folder_image_url_template!!, folders.id, false)
                                } else {
                                    null
                                }
                            }

                            if (coverImageUrl != null) {
                                // The brand color is shown while loading or for an empty URI, and
                                // default_folder is shown on failure. Images are cached in memory
                                // and on disk and fade in over 250 ms.
                                val imageOptions = DisplayImageOptions.Builder()
                                    .showImageForEmptyUri(R.color.brand_background_color) // resource or drawable
                                    .showImageOnLoading(R.color.brand_background_color) // resource or drawable
                                    .showImageOnFail(R.drawable.default_folder) // resource or drawable
                                    .cacheInMemory(true)
                                    .cacheOnDisk(true)
                                    .displayer(FadeInBitmapDisplayer(250))
                                    .build()
                                ImageLoader.getInstance().displayImage(coverImageUrl, thumbnailImageView!!, imageOptions)
                            }

                            // A folder hides all issue controls. The product branch sets the
                            // description visible again when a recycled cell is bound to a
                            // product.
                            if (null != productDescriptionTextView) {
                                productDescriptionTextView.visibility = View.GONE
                            }
                            downloadTextView!!.visibility = View.GONE
                            badgeFrameView!!.visibility = View.GONE
                            purchaseButton!!.visibility = View.GONE
                            downloadButton!!.visibility = View.GONE
                            downloadCancelButton!!.visibility = View.GONE
                            readButton!!.visibility = View.GONE
                            playButton!!.visibility = View.GONE
                            favoriteButton!!.visibility = View.GONE
                            downloadProgress!!.visibility = View.GONE

                            // Thumbnail height is 1.33 times the column width minus twice
                            // grid_item_padding. For example, a width of 300 px with 10 px padding
                            // gives 280 × 1.33 = 372.4, which truncates to 372 px.
                            val folderAspectRatio = 1.33f

                            val folderpadding = 1.0f * pColumnWidth.toFloat() - 2 * mActivity.resources.getDimension(R.dimen.grid_item_padding)
                            val thumbnailHeight = (folderAspectRatio * folderpadding).toInt()

                            // The frame, not the image, receives the height, so the image view
                            // lays out inside a box of fixed proportion.
                            val lpFolder = thumbnailFrameView!!.layoutParams
                            lpFolder.height = thumbnailHeight
                            thumbnailFrameView.layoutParams = lpFolder

                            // A tap opens the folder dialog with this folder's contents and
                            // records a "Folder click" analytics event in the local event store.
                            // This requires mActivity to be a FragmentActivity.
                            thumbnailImageView!!.setOnClickListener {
                                val dialog = LibraryFolderViewDialog()
                                val argument = Bundle()

                                // Either list may be null or empty; only a non-empty list is
                                // passed on to the dialog.
                                if (!folders.sub_folders.isNullOrEmpty()) {
                                    argument.putSerializable(FOLDERDATA, folders.sub_folders as Serializable)
                                }
                                if (!folders.issue_ids.isNullOrEmpty()) {
                                    argument.putSerializable(ISSUESID, folders.issue_ids as Serializable)
                                }
                                // The title is always put in the Bundle, even when the name is
                                // null.
                                argument.putString(FOLDERTITLE, folders.name)
                                dialog.arguments = argument
                                // The dialog is shown under a fixed tag in the activity's support
                                // fragment manager.
                                dialog.show((mActivity as FragmentActivity).supportFragmentManager, "libraryFolderViewDialog")
                                //Tracking Folder Click Event
                                val appEvents = AppEvents()
                                // The event id comes from looking up the "Folder click" name in
                                // AlvaVexAnalyticsEvents.
                                appEvents.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("Folder click")
                                PushEventInDB.getInstance().insertInDB(mActivity, appEvents)
                            }
                            // The title is set last, from the same folder entry the cover came
                            // from.
                            productTitleTextView!!.text = folders.name

                        }
                    }
            }
        }

        // A product cell is matched by id against IssueManager's product list and bound from that
        // list's object. The IssueManager instance must exist, because it is dereferenced with !!.
        if (item is ProductInfo) {
            for (productObj in IssueManager.getInstance()!!.productList) {


                if (productObj.id == item.id) {
                    // This is kept in a field because the listeners below are built from it.
                    mProduct = productObj

                    //load meta data into productView
                    productView.setProduct(mProduct!!)

                    // setup progress bar

                    when (mProduct!!.state) {
                        // The progress bar is filled only in the two downloading states. The
                        // pair's first value is the current amount and the second is the maximum,
                        // both truncated to Int. Other states leave the bar's values untouched.
                        ProductInfo.STATE_DOWNLOADING, ProductInfo.STATE_DOWNLOADING_READY_TO_READ -> {
                            val progress = mProduct!!.downloadProgress
                            if (progress != null) {
                                downloadProgress!!.max = progress.second.toInt()
                                downloadProgress.progress = progress.first.toInt()
                            }
                        }
                        else -> {
                        }
                    }

                    // Called after setProduct and the progress values are in place, so the view
                    // reacts to the product's current state.
                    productView.onProductInfoChanged()

                    //Check if badge frame exists
                    if (null != badgeFrameView) {

                        // Missing keys read as false, so a product shows no badge until its id has
                        // been stored as true.
                        badgeFrameView.visibility = if (mBadgePrefs.getBoolean(mProduct!!.id.toString(), false)) View.VISIBLE else View.GONE
                    }
                    //Check if favorite button exists
                    if (null != favoriteButton) {
                        // Type 1 products get no favorite star.
                        if (mProduct!!.type == 1) {
                            favoriteButton.visibility = View.GONE
                        } else {
                            // The old listener is removed first, so restoring the stored checked
                            // state does not fire the listener left over from the cell's previous
                            // product.
                            favoriteButton.setOnCheckedChangeListener(null)
                            favoriteButton
                                .setChecked(
                                    FavoriteIssueDBManager.getInstance(
                                        mActivity.applicationContext
                                    )
                                        .isIssueFavorite(
                                            mActivity.applicationContext,
                                            mProduct?.id.toString()
                                        )
                                )
                            // A fresh listener is tied to this product. It needs a non-null badge
                            // frame, and mActivity must be an AlvaVexActivity.
                            favoriteButton
                                .setOnCheckedChangeListener(
                                    ItemViewHelper.FavoriteCheckedChangeListener(
                                        mProduct!!,
                                        badgeFrameView!!,
                                        (mActivity as AlvaVexActivity)
                                    )
                                )
                        }
                    }


                    //download button
                    downloadButton!!.setOnClickListener(ItemViewHelper.DownloadClickListener(mProduct!!, badgeFrameView!!, null))

                    //cancel download button
                    downloadCancelButton!!.setOnClickListener(ItemViewHelper.CancelDownloadClickListener(mProduct!!, badgeFrameView, null))

                    //purchase button
                    purchaseButton!!.setOnClickListener(ItemViewHelper.PurchaseClickListener(mProduct!!, badgeFrameView, null))

                    //read button
                    if (mProduct?.contentType != null && mProduct?.contentType.equals("html", ignoreCase = true)) {
                        // The read button's listener depends on contentType, compared
                        // case-insensitively. "html" uses ReadZip, "pdf" uses ReadPDF, "grid" uses
                        // ReadGrid, and any other value, including null and "video", uses
                        // ReadClickListener.
                        readButton!!.setOnClickListener(
                            ItemViewHelper
                                .ReadZipClickListener(
                                    mProduct,
                                    badgeFrameView,
                                    (mActivity as FragmentActivity).supportFragmentManager
                                )
                        )
                    } else if (mProduct?.contentType != null && mProduct?.contentType.equals("pdf", ignoreCase = true)) {
                        // This branch handles PDF content.
                        readButton!!.setOnClickListener(
                            ItemViewHelper
                                .ReadPDFClickListener(
                                    mProduct,
                                    badgeFrameView,
                                    (mActivity as FragmentActivity).supportFragmentManager
                                )
                        )
                    } else if (mProduct?.contentType != null && mProduct?.contentType.equals("grid", ignoreCase = true)) {
                        // This branch handles grid content.
                        readButton!!.setOnClickListener(
                            ItemViewHelper
                                .ReadGridClickListener(
                                    mProduct,
                                    badgeFrameView,
                                    (mActivity as FragmentActivity).supportFragmentManager
                                )
                        )
                    } else {
                        // This fallback also covers a null contentType, which is why mProduct is
                        // forced with !! here.
                        readButton!!.setOnClickListener(
                            ItemViewHelper
                                .ReadClickListener(
                                    mProduct!!,
                                    badgeFrameView,
                                    (mActivity as FragmentActivity).supportFragmentManager
                                )
                        )
                    }

                    // A play listener is set only when the content type is "video".
                    if (mProduct?.contentType != null && mProduct?.contentType.equals("video", ignoreCase = true)) {
                        playButton!!.setOnClickListener(
                            ItemViewHelper
                                .PlayVideoClickListener(
                                    mProduct, badgeFrameView,
                                    (mActivity as FragmentActivity).supportFragmentManager
                                )
                        )
                    }

                    //Load the cover image and setup grid item padding and aspect ratio
                    val imageOptions = DisplayImageOptions.Builder()
                        .showImageForEmptyUri(R.color.brand_background_color) // resource or drawable
                        .showImageOnLoading(R.color.brand_background_color) // resource or drawable
                        .showImageOnFail(R.drawable.issue_cover_thumbnail) // resource or drawable
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .displayer(FadeInBitmapDisplayer(250))
                        .build()
                    // This uses the same caching and fade settings as the folder cover, but shows
                    // issue_cover_thumbnail on failure.
                    ImageLoader.getInstance().displayImage(mProduct!!.coverUrl, thumbnailImageView!!, imageOptions)

                    // This uses the same 1.33 ratio and padding formula as the folder branch, so
                    // folder and product covers line up in one row.
                    val aspectRatio = 1.33f

                    val padding = 1.0f * pColumnWidth.toFloat() - 2 * mActivity.resources.getDimension(R.dimen.grid_item_padding)
                    val thumbnailHeight = (aspectRatio * padding).toInt()

                    val lp = thumbnailFrameView!!.layoutParams
                    lp.height = thumbnailHeight
                    thumbnailFrameView.layoutParams = lp

                    //setup the click listener for thumbnail
                    if (mProduct?.contentType != null && mProduct?.contentType.equals(
                            "html",
                            ignoreCase = true
                        )
                    ) {
                        // A tap on the cover opens html, pdf and grid content the same way the
                        // read button does, while "video" starts playback. All other types use
                        // ThumbNailClickListener.
                        thumbnailImageView.setOnClickListener(
                            ItemViewHelper
                                .ReadZipClickListener(
                                    mProduct,
                                    badgeFrameView,
                                    (mActivity as FragmentActivity).supportFragmentManager
                                )
                        )
                    } else if (mProduct?.contentType != null && mProduct?.contentType.equals(
                            "pdf",
                            ignoreCase = true
                        )
                    ) {
                        // This branch handles PDF content.
                        thumbnailImageView.setOnClickListener(
                            ItemViewHelper
                                .ReadPDFClickListener(
                                    mProduct,
                                    badgeFrameView,
                                    (mActivity as FragmentActivity).supportFragmentManager
                                )
                        )
                    } else if (mProduct?.contentType != null && mProduct?.contentType.equals(
                            "video",
                            ignoreCase = true
                        )
                    ) {
                        // This branch handles video content.
                        thumbnailImageView.setOnClickListener(
                            ItemViewHelper
                                .PlayVideoClickListener(
                                    mProduct, badgeFrameView,
                                    (mActivity as FragmentActivity).supportFragmentManager
                                )
                        )
                    } else if (mProduct?.contentType != null && mProduct?.contentType.equals(
                            "grid",
                            ignoreCase = true
                        )
                    ) {
                        // This branch handles grid content.
                        thumbnailImageView.setOnClickListener(
                            ItemViewHelper
                                .ReadGridClickListener(
                                    mProduct,
                                    badgeFrameView,
                                    (mActivity as FragmentActivity).supportFragmentManager
                                )
                        )
                    } else {
                        // This fallback covers a null or unrecognised contentType.
                        thumbnailImageView.setOnClickListener(
                            ItemViewHelper.ThumbNailClickListener(
                                mProduct!!,
                                badgeFrameView,
                                (mActivity as FragmentActivity).supportFragmentManager
                            )
                        )
                    }

                    // Bind product title and description
                    productTitleTextView!!.text = mProduct!!.title

                    // Visibility is restored here because a recycled cell may have had its
                    // description hidden by the folder branch.
                    if (null != productDescriptionTextView) {
                        productDescriptionTextView.visibility = View.VISIBLE
                        productDescriptionTextView.text = mProduct!!.description
                    }

                }
            }
        }
        // The view is returned whether or not any branch bound it.
        return productView
    }

    /**
     * The filter is built from mFolderData on the first call only. Later calls return the same
     * instance, so lists given afterwards through setData are not what it searches.
     */
    override fun getFilter(): Filter {
        if (folderFiler == null) {
            folderFiler = FolderFilter(mFolderData)
        }
        return folderFiler!!
    }

    /**
     * position is a row index, not an item index. The width comes from the parent list if there is
     * one, otherwise from the recycled row, and is 0 when neither is available.
     */
    override fun getView(position: Int, convertView: View?, g_l_v: ViewGroup?): View {
        val masterLayoutWidth: Int
        if (g_l_v != null) {
            masterLayoutWidth = g_l_v.width
        } else if (convertView != null) {
            masterLayoutWidth = convertView.width
        } else {
            masterLayoutWidth = 0
        }

        // For example, a width of 1080, 3 columns and a margin of 16 give spacing = 16 + 16/3 = 21
        // and a cell width of 360 − 21 = 339. A width of 0 gives a negative cell width.
        val horizontalMargins = mActivity.resources.getDimension(R.dimen.library_horizontal_margin).toInt()
        val spacing = horizontalMargins + horizontalMargins / mNumColumns
        val gridItemWidth = masterLayoutWidth / mNumColumns - spacing
        return getItemRow(position, convertView, gridItemWidth, horizontalMargins)
    }

    /**
     * Only the displayed list is replaced here. The filter keeps searching the list it was built
     * with.
     */
    fun setData(foldersIssuesData: MutableList<Any>) {
        mData = foldersIssuesData
        notifyDataSetChanged()
    }

    /**
     * Notifying makes getCount and the row-to-index mapping in getItemRow be recomputed with the
     * new column count.
     */
    fun setNumColumns(numColumns: Int) {
        this.mNumColumns = numColumns
        notifyDataSetChanged()
    }

    /**
     * The row count is the item count divided by the column count, rounded up. For example, 7
     * items in 3 columns give 3 rows, and an empty list gives 0.
     */
    override fun getCount(): Int {
        return Math.ceil((1.0f * mData.size.toFloat() / numColumns.toFloat()).toDouble()).toInt()
    }

    /**
     * The position here is a flat item index. Scanning the list returns null for an index past the
     * end instead of throwing.
     */
    override fun getItem(position: Int): Any? {
        for ((index, mFolderObj) in mData.withIndex()) {
            if (index == position) {
                return mFolderObj
            }
        }
        return null
    }

    /**
     * The row position doubles as the id.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Its mFolderData parameter shadows the adapter's field, so a search reads the list passed in
     * when the filter was created. Android runs performFiltering on a worker thread and
     * publishResults on the main thread, and both touch the adapter's shared temp lists.
     */
    inner class FolderFilter(var mFolderData: List<Any>) : Filter() {

        /**
         * Walks the sub-folder tree depth first. Every sub folder whose name contains the word,
         * ignoring case, is copied into tempSubFolderList, and so are matching descendants below
         * it. A null name throws.
         */
        fun modifySubFolder(modifySubfolderList: List<Folders.SubFolders>?, searchWord: CharSequence) {
            if (modifySubfolderList != null && modifySubfolderList.size > 0) {
                for (i in modifySubfolderList.indices) {
                    val folder = modifySubfolderList[i]
                    if (folder.name!!.toLowerCase().contains(searchWord.toString().toLowerCase())) {
                        subFolderList(folder)
                    }
                    if (folder.sub_folders != null && folder.sub_folders!!.size > 0) {
                        modifySubFolder(folder.sub_folders!!, searchWord)
                    }
                }

            }
        }

        /**
         * Copies a sub folder into a Folders object with the same name, children, issue ids and
         * id, so the adapter can bind it as a folder cell and open it in the dialog.
         */
        fun subFolderList(subFolders: Folders.SubFolders) {
            val foldersFilter = Folders()
            foldersFilter.name = subFolders.name
            foldersFilter.sub_folders = subFolders.sub_folders
            foldersFilter.issue_ids = subFolders.issue_ids
            foldersFilter.id = subFolders.id
            tempSubFolderList.add(foldersFilter)
            // Duplicates are removed through equals once the list has two or more entries. If
            // distinct's result cannot be cast to ArrayList, the trace is printed and the list is
            // kept as it is.
            if (tempSubFolderList.size > 1) {
                val uniqueFolders = tempSubFolderList.distinct()
                try {
                    tempSubFolderList = uniqueFolders as ArrayList<Any>
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }

        /**
         * Returns the first product from IssueManager that is not already in mData and whose title
         * or description contains the word, or null if there is none. Title and description must
         * be non-null.
         */
        fun modifyProductList(searchWord: CharSequence): ProductInfo? {

            for (productObj in IssueManager.getInstance()!!.productList) {
                if (!mData.contains(productObj)) {
                    if (productObj.title!!.toLowerCase().contains(searchWord.toString().toLowerCase()) ||
                        productObj.description!!.toLowerCase().contains(searchWord.toString().toLowerCase())
                    ) {
                        return productObj
                    }
                }
            }
            return null
        }

        /**
         * Collects matching products from this folder's own issue ids, then checks each sub
         * folder's name and recurses into it. Matches reach the result only through
         * tempIssuesList. The return value is true if anything matched, and issue_ids must be
         * non-null.
         */
        fun filterSubFolder(folders: Folders, searchWord: CharSequence): Boolean {

            val levelFolder = folders.subFoldersData

            var found = filterIssueInFolder(folders, searchWord)

            if (levelFolder != null && levelFolder.size > 0) {
                // Every sub folder at this level is checked
                for (level in levelFolder) {
                    if (level.name!!.toLowerCase().contains(searchWord.toString().toLowerCase())) {
                        found = true
                    }
                    if (filterSubFolder(level, searchWord)) {
                        found = true
                    }
                }
            }
            return found
        }

        /**
         * Returns true as soon as an issue of this sub folder matches, or as soon as a child's
         * name matches. Otherwise it recurses into each child, which may add products to
         * tempIssuesList, and returns false.
         */
        fun filterSubFolder(subFolders: Folders.SubFolders, searchWord: CharSequence): Boolean {

            val levelFolder = subFolders.sub_folders

            if (filterIssueInSubFolder(subFolders, searchWord)) {
                return true
            }

            if (levelFolder != null && levelFolder.size > 0) {
                for (level in levelFolder) {
                    if (level.name!!.toLowerCase().contains(searchWord.toString().toLowerCase())) {
                        return true
                    } else {
                        filterSubFolder(level, searchWord)
                    }
                }
            }
            return false
        }

        /**
         * Returns true when a product of the sub folder's issue ids has the word in its title or
         * description; every such product is added to tempIssuesList. A null issue_ids list throws.
         */
        fun filterIssueInSubFolder(subFolders: Folders.SubFolders, searchWord: CharSequence): Boolean {

            // Each pairing of product and issue id is checked, so an id listed twice adds its
            // product twice. performFiltering later removes such duplicates with distinct.
            var found = false
            for (productObj in IssueManager.getInstance()!!.productList) {
                for (i in 0 until subFolders.issue_ids!!.size) {
                    if (productObj.id == subFolders.issue_ids!![i]) {
                        if (productObj.title!!.toLowerCase().contains(searchWord.toString().toLowerCase()) ||
                            productObj.description!!.toLowerCase().contains(searchWord.toString().toLowerCase())
                        ) {
                            tempIssuesList.add(productObj)
                            found = true
                        }
                    }
                }
            }
            return found
        }

        /**
         * Same check as filterIssueInSubFolder but for a top level folder's own issue_ids; every
         * matching product is added to tempIssuesList.
         */
        fun filterIssueInFolder(folders: Folders, searchWord: CharSequence): Boolean {

            // found stays false when issue_ids is empty or no linked product matches.
            var found = false
            for (productObj in IssueManager.getInstance()!!.productList) {
                for (i in 0 until folders.issue_ids!!.size) {
                    if (productObj.id == folders.issue_ids!![i]) {
                        if (productObj.title!!.toLowerCase().contains(searchWord.toString().toLowerCase()) ||
                            productObj.description!!.toLowerCase().contains(searchWord.toString().toLowerCase())
                        ) {
                            tempIssuesList.add(productObj)
                            found = true
                        }
                    }
                }
            }
            return found
        }

        /**
         * A null or empty query returns mFolderData unchanged. Otherwise direct name, title and
         * description matches come first, followed by sub-folder matches and then issue matches.
         * For example, the query "news" returns a folder "News", a copy of its sub folder "Daily
         * news", and a product "News Weekly" listed in its issue ids.
         */
        override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
            val filterResults = Filter.FilterResults()
            if (constraint != null && constraint.isNotEmpty()) {
                var tempFolderList = ArrayList<Any>()

                for (foldersObj in 0 until mFolderData.size) {
                    if (mFolderData[foldersObj] is Folders) {
                        val folder = mFolderData[foldersObj] as Folders
                        // This call feeds tempSubFolderList with matching nested sub folders. The
                        // filterSubFolder call after it feeds tempIssuesList with matching
                        // products.
                        modifySubFolder(folder.subFoldersData, constraint)
                        filterSubFolder(folder, constraint)
                        if (folder.name!!.toLowerCase().contains(constraint.toString().toLowerCase())) {

                            tempFolderList.add(folder)
                        }

                    } else if (mFolderData[foldersObj] is ProductInfo) {
                        val productInfo = mFolderData[foldersObj] as ProductInfo

                        if (productInfo.title!!.toLowerCase().contains(constraint.toString().toLowerCase()) ||
                            productInfo.description!!.toLowerCase().contains(
                                constraint.toString().toLowerCase())) {

                            tempFolderList.add(productInfo)
                        }
                    }
                }
                // The sub-folder matches are drained and the temp list is cleared, so the next
                // search does not start with results left over from this one.
                if (tempSubFolderList.size > 0) {
                    tempFolderList.addAll(tempSubFolderList)
                    tempSubFolderList.clear()
                    if (tempFolderList.size > 1) {
                        try {
                            // If the cast fails, the exception is printed and the undeduplicated
                            // list is kept.
                            tempFolderList = tempFolderList.distinct() as ArrayList<Any>
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                }
                // The issue matches are drained the same way, after the sub folders, so products
                // appear after folders in the result.
                if (tempIssuesList.size > 0) {
                    tempFolderList.addAll(tempIssuesList)
                    tempIssuesList.clear()
                    if (tempFolderList.size > 1) {
                        try {
                            tempFolderList = tempFolderList.distinct() as ArrayList<Any>
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                }
                // count is the number of items, not rows. getCount derives the rows from mData
                // after publishResults.
                filterResults.count = tempFolderList.size
                filterResults.values = tempFolderList

            } else {
                // For an empty query, the original list object itself is handed back, so the
                // adapter shows the list the filter was built with.
                filterResults.count = this.mFolderData.size
                filterResults.values = this.mFolderData
            }
            return filterResults
        }

        /**
         * Replaces mData with the result list. When it is empty, the temp lists are cleared and
         * SearchEvent(true) is posted on the EventBus. A null result changes nothing.
         */
        override fun publishResults(constraint: CharSequence?, results: Filter.FilterResults?) {

            if (results != null && results.values != null) {
                mData = results.values as MutableList<Any>
                if (mData.isEmpty()) {
                    tempSubFolderList.clear()
                    tempIssuesList.clear()
                    EventBus.getDefault().post(SearchEvent(true))
                }
                // Redraws the rows so the grid shows the new mData.
                notifyDataSetChanged()
            }
        }
    }
}
