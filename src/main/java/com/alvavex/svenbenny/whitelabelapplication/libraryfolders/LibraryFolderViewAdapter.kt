/*
 * Shows a mixed list of library folders and issues as a grid through a BaseAdapter. Each adapter
 * row is a horizontal LinearLayout holding mNumColumns cells, so getCount counts rows while
 * getItem indexes single items. getView derives a cell width from the parent, and getItemRow
 * reuses or replaces the row's child views. getItemView binds each cell either as a folder tile
 * that opens LibraryFolderViewDialog, or as an issue tile whose buttons and cover get listeners
 * chosen by content type. FolderFilter searches the unfiltered mFolderData, including nested
 * folders, gathers matches in the shared tempSubFolderList and tempIssuesList, and swaps the
 * result into mData before the list refreshes.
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
import com.alvavex.svenbenny.serviceplus.FulfillmentHelper
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper.CancelDownloadClickListener
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper.DownloadClickListener
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper.FavoriteCheckedChangeListener
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper.PlayVideoClickListener
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper.PurchaseClickListener
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper.ReadClickListener
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper.ReadGridClickListener
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper.ReadPDFClickListener
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper.ReadZipClickListener
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper.ThumbNailClickListener
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.views.FavoriteStarView
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView
import com.alvavex.svenbenny.whitelabelapplication.views.ViewHolder
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer

/**
 * Takes the host Activity, which must also be a FragmentActivity for every click handler or dialog
 * that casts it, and an AlvaVexActivity when a favorite star is bound. The list passed in is kept
 * both as mData, the items currently shown, and as mFolderData, the unfiltered source the filter
 * searches.
 */
class LibraryFolderViewAdapter(mActivity: Activity, mData: List<Any>) : BaseAdapter(), Filterable {

    var mActivity: Activity
    var mData: List<Any>
    /**
     * Product bound by the latest getItemView call. It is overwritten on every issue bind, so it
     * only holds meaning within that call and in the listeners built from it.
     */
    private var mProduct: ProductInfo? = null
    private var mIssueIds: List<Long>? = null
    /**
     * Unfiltered list. An empty filter constraint puts mData back to this list.
     */
    var mFolderData: List<Any>

    /**
     * Cells per row. It drives the row count, the index math in getItemRow and the width split in
     * getView.
     */
    var mNumColumns: Int
    /**
     * SharedPrefs to determine if an issue is new.
     */
    var mBadgePrefs: SharedPreferences

    /**
     * Created lazily by getFilter and then reused, so it keeps the list that mFolderData held at
     * that moment.
     */
    var folderFiler: FolderFilter? = null
    /**
     * Scratch lists filled by FolderFilter while a search runs. performFiltering merges and clears
     * them, and publishResults clears them again when a search finds nothing.
     */
    var tempSubFolderList = ArrayList<Any>()
    var tempIssuesList = ArrayList<Any>()

    init {
        this.mActivity = mActivity
        this.mData = mData
        this.mFolderData = mData
        // The column count comes from an integer resource, so it can differ per device
        // configuration; numColumns can change it later.
        this.mNumColumns = mActivity.resources.getInteger(R.integer.library_grid_items)
        // Badge flags are read from this private preferences file, keyed by product id.
        this.mBadgePrefs = mActivity.getSharedPreferences(IssueManager.BADGE_NEW, Context.MODE_PRIVATE)
    }

    /**
     * Changing the column count refreshes the adapter, because getCount and every row's cell
     * indexes depend on it.
     */
    var numColumns: Int
        get() = this.mNumColumns
        /**
         * The JVM name keeps this generated setter from clashing with the explicit
         * setNumColumns(Int) below, which has the same JVM signature.
         */
        @JvmName("numColumnsValue") set(numColumns) {
            this.mNumColumns = numColumns
            notifyDataSetChanged()
        }

    /**
     * Java-callable setter that goes through the property, so it also triggers
     * notifyDataSetChanged.
     */
    fun setNumColumns(numColumns: Int) {
        this.numColumns = numColumns
    }

    /**
     * Builds or refreshes one row. position is a row index, and cell i shows item mNumColumns *
     * position + i. For example, with 3 columns row 2 shows items 6, 7 and 8. If only 7 items
     * exist, the row shows item 6 plus two invisible blanks that keep the cell widths and margins
     * in line.
     */
    private fun getItemRow(position: Int, view: View?, columnWidth: Int, margin: Int): LinearLayout {
        // A recycled row keeps its child cells, which are offered to getItemView for reuse.
        var layout = view as LinearLayout?
        if (layout == null) {
            layout = LinearLayout(mActivity)
            layout.orientation = LinearLayout.HORIZONTAL
        }

        // Iterate over each cell in this row.
        for (i in 0 until mNumColumns) {

            // Get the index of the current cell.
            val itemIndex = mNumColumns * position + i

            // Attempt to re-use an existing view.
            val cell = layout.getChildAt(i)

            // Check if the cell has to be added to the row.
            var mustCreateNewCell = cell == null
            val itemView: View
            if (itemIndex < mData.size) {

                // Bind the item, re-using the existing view where possible.
                itemView = getItemView(itemIndex, cell, columnWidth)
                // getItemView returns a new view when the old cell is not a ProductItemView, for
                // example a blank View left over from a shorter last row.
                if (itemView !== cell) {
                    // The existing view could not be re-used; replace it.
                    if (cell != null) {
                        layout.removeView(cell)
                    }
                    mustCreateNewCell = true
                }

                itemView.visibility = View.VISIBLE
            } else {
                // We have a blank view to show. If we have a view, re-use it in this
                // instance.
                // Otherwise create one now.
                itemView = cell ?: View(mActivity)

                // This is a blank space only.
                itemView.visibility = View.INVISIBLE
            }

            // And we may need to add it.
            if (mustCreateNewCell) {
                // Inserting at index i keeps the child order equal to the column order. A view
                // added without layout params gets LinearLayout's default params, so the cast
                // below holds.
                layout.addView(itemView, i)
            }

            // Resize the cell.
            val params = itemView.layoutParams as LinearLayout.LayoutParams
            // The outer edges get a full margin and each gap between neighbours gets two halves,
            // so every gap is one margin wide. With one column the first-cell branch wins, giving
            // margin on the left and margin / 2 on the right.
            params.width = columnWidth

            // Set any another attributes for this view.
            if (i == 0) {
                // First cell.
                params.setMargins(margin, 0, margin / 2, 0)
            } else if (i == mNumColumns - 1) {
                // Last cell.
                params.setMargins(margin / 2, 0, margin, 0)
            } else {
                // Middle cells.
                params.setMargins(margin / 2, 0, margin / 2, 0)
            }

            // Apply any edits.
            itemView.layoutParams = params
        }

        return layout
    }

    /**
     * Binds the item at an absolute index into a ProductItemView, reusing cell when it already is
     * one. Folders and issues take separate branches. An object of any other type, or an issue
     * whose id is not in IssueManager's product list, leaves the view's earlier contents as they
     * were.
     */
    private fun getItemView(position: Int, cell: View?, columnWidth: Int): View {

        val data = getItem(position)
        val container: ProductItemView
        if (cell is ProductItemView) {
            container = cell
        } else {
            container = LayoutInflater.from(mActivity).inflate(R.layout.issue_list_item, null, false) as ProductItemView
        }

        // Child views are fetched by id through ViewHolder.get. In the folder branch only desc is
        // null-checked; the other views are dereferenced with !!.
        val cover = ViewHolder.get<ImageView>(container, R.id.image)
        val thumbnailFrame = ViewHolder.get<View>(container, R.id.issue_thumbnail_frame)
        val title = ViewHolder.get<TextView>(container, R.id.product_title)
        val desc = ViewHolder.get<TextView>(container, R.id.product_description)
        val status = ViewHolder.get<TextView>(container, R.id.download_textview)
        val badgeFrame = ViewHolder.get<View>(container, R.id.badge_frame)
        val purchaseButton = ViewHolder.get<Button>(container, R.id.purchase_button)
        val downloadButton = ViewHolder.get<Button>(container, R.id.download_button)
        val cancelDownloadButton = ViewHolder.get<Button>(container, R.id.download_cancel_button)
        val readButton = ViewHolder.get<Button>(container, R.id.read_button)
        val playButton = ViewHolder.get<Button>(container, R.id.play_button)
        val favoriteStar = ViewHolder.get<FavoriteStarView>(container, R.id.favorite_button)
        val downloadProgressBar = ViewHolder.get<ProgressBar>(container, R.id.download_progress)


        //for folder

        if (data is Folders.SubFolders) {
            // A folder image URL is built only after the fulfillment service has received its app
            // config and that config has a folder template. Otherwise imageurl stays null, the
            // cover is not loaded, and it keeps whatever image it had.
            var imageurl: String? = null
            val fulfillmentService = FulfillmentService.getService()
            if (fulfillmentService != null && fulfillmentService.isAppConfigReceived) {
                if (fulfillmentService.mAppConfig!!.folder_image_url_template != null) {
                    val urlTemplate = fulfillmentService.mAppConfig!!.folder_image_url_template!!
                    imageurl = FulfillmentHelper.generateCoverImageUrl(urlTemplate, data.id, false)
                }
            }


            if (null != imageurl) {

                val optionsBuilder = DisplayImageOptions.Builder()
                optionsBuilder.showImageForEmptyUri(R.color.brand_background_color)
                optionsBuilder.showImageOnLoading(R.color.brand_background_color)
                // The brand colour shows while loading or for an empty URI, and the default folder
                // drawable replaces it if loading fails. Images are cached in memory and on disk
                // and fade in over 250 ms.
                optionsBuilder.showImageOnFail(R.drawable.default_folder)
                optionsBuilder.cacheInMemory(true)
                optionsBuilder.cacheOnDisk(true)
                optionsBuilder.displayer(FadeInBitmapDisplayer(250))
                val displayImage = optionsBuilder.build()

                val aUIL = ImageLoader.getInstance()
                aUIL.displayImage(imageurl, cover!!, displayImage)

            }


            // A folder tile shows only its cover and title, so every issue control is hidden.
            if (desc != null) {
                desc.visibility = View.GONE
            }
            status!!.visibility = View.GONE
            badgeFrame!!.visibility = View.GONE
            purchaseButton!!.visibility = View.GONE
            downloadButton!!.visibility = View.GONE
            cancelDownloadButton!!.visibility = View.GONE
            readButton!!.visibility = View.GONE
            playButton!!.visibility = View.GONE
            favoriteStar!!.visibility = View.GONE
            downloadProgressBar!!.visibility = View.GONE


            // The thumbnail height is 1.33 times the cell width minus padding on both sides. For
            // example, a 268 px cell with 8 px padding gives 1.33 * 252 = 335.16, stored as 335.
            val thumbnailHeight = (1.33f * (1.0f * columnWidth - 2.0f * mActivity.resources.getDimension(R.dimen.grid_item_padding))).toInt()
            var params = thumbnailFrame!!.layoutParams
            params.height = thumbnailHeight
            thumbnailFrame.layoutParams = params

            // Tapping the folder cover opens a dialog listing this folder's direct subfolders
            // followed by its issues. Issues are taken in IssueManager's product list order, not
            // issue_ids order, and ids with no matching product are skipped.
            cover!!.setOnClickListener(View.OnClickListener {
                val SubproductList = ArrayList<Any>()
                val SubIssuesList = ArrayList<Any>()

                SubproductList.addAll((data as Folders.SubFolders).sub_folders!!)

                val issueManager = IssueManager.getInstance()
                for (info in issueManager!!.productList) {
                    val issubcount = (data as Folders.SubFolders).issue_ids!!.size
                    for (wc in 0..issubcount - 1)
                        if (info.id == (data as Folders.SubFolders).issue_ids!![wc]) {
                            SubIssuesList.add(info)
                        }
                }

                SubproductList.addAll(SubIssuesList)

                val fm = LibraryFolderViewDialog()
                val fragmentActivity = mActivity as FragmentActivity

                val bundle = Bundle()
                // The list goes in as a Serializable ArrayList under FOLDERDATA, and the folder
                // name goes in under FOLDERTITLE.
                bundle.putSerializable(FOLDERDATA, SubproductList)
                bundle.putString(FOLDERTITLE, (data as Folders.SubFolders).name)
                fm.arguments = bundle
                fm.show(fragmentActivity.supportFragmentManager, "libraryFolderViewDialog")
            })


            title!!.text = (data as Folders.SubFolders).name
        }


        // The issue is looked up again by id in IssueManager's product list, so the tile shows
        // that list's instance, with its current state and progress, rather than the object held
        // in mData.
        if (data is ProductInfo) {
            val issueManager = IssueManager.getInstance()
            for (info in issueManager!!.productList) {
                if (info.id == data.id) {
                    mProduct = info
                    container.product = mProduct!!
                    // Progress is applied only in the two downloading states. The pair holds the
                    // current value first and the maximum second, both cast from Long to Int.
                    if (mProduct!!.state == ProductInfo.STATE_DOWNLOADING || mProduct!!.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                        val progress = mProduct!!.downloadProgress
                        if (progress != null) {
                            downloadProgressBar!!.max = (progress.second as Long).toInt()
                            downloadProgressBar.progress = (progress.first as Long).toInt()
                        }
                    }

                    // Called after the product and progress are set, so it sees this bind's
                    // values.
                    container.onProductInfoChanged()

                    // Set up the badge. Hide the badge by default if the product is not new.
                    if (badgeFrame != null) {
                        val isBadge = mBadgePrefs.getBoolean(mProduct!!.id.toString(), false)
                        badgeFrame.visibility = if (isBadge) View.VISIBLE else View.GONE
                    }

                    // Set up the favorite star. Do not show the star for products of type 1.
                    if (favoriteStar != null) {
                        if (mProduct!!.type == 1) {
                            favoriteStar.visibility = View.GONE
                        } else {
                            // The old listener is detached before isChecked is set, so restoring
                            // the stored favourite state on a reused view does not run a listener
                            // that belongs to an earlier product.
                            favoriteStar.setOnCheckedChangeListener(null)
                            val fdbm = FavoriteIssueDBManager.getInstance(mActivity.applicationContext)
                            favoriteStar.isChecked = fdbm.isIssueFavorite(mActivity.applicationContext, mProduct?.id.toString())
                            favoriteStar.setOnCheckedChangeListener(FavoriteCheckedChangeListener(mProduct!!, badgeFrame!!, mActivity as AlvaVexActivity))
                        }
                    }

                    // Set up the download button's listener
                    downloadButton!!.setOnClickListener(DownloadClickListener(mProduct!!, badgeFrame!!, null))

                    // Cancel download button
                    cancelDownloadButton!!.setOnClickListener(CancelDownloadClickListener(mProduct!!, badgeFrame, null))

                    // Purchase button
                    purchaseButton!!.setOnClickListener(PurchaseClickListener(mProduct!!, badgeFrame, null))


                    // The read button listener is chosen by contentType, compared ignoring case,
                    // so "PDF" and "pdf" both pick ReadPDFClickListener. A null contentType or any
                    // other type falls back to ReadClickListener.
                    if (mProduct?.contentType != null && mProduct?.contentType.equals("html", ignoreCase = true)) {
                        readButton!!.setOnClickListener(ReadZipClickListener(mProduct, badgeFrame, (mActivity as FragmentActivity).supportFragmentManager))
                    } else if (mProduct?.contentType != null && mProduct?.contentType.equals("pdf", ignoreCase = true)) {
                        readButton!!.setOnClickListener(ReadPDFClickListener(mProduct, badgeFrame, (mActivity as FragmentActivity).supportFragmentManager))
                    } else if (mProduct?.contentType != null && mProduct?.contentType.equals("grid", ignoreCase = true)) {
                        readButton!!.setOnClickListener(ReadGridClickListener(mProduct, badgeFrame, (mActivity as FragmentActivity).supportFragmentManager))
                    } else {
                        readButton!!.setOnClickListener(ReadClickListener(mProduct!!, badgeFrame, (mActivity as FragmentActivity).supportFragmentManager))
                    }

                    // The play button gets a listener only for video. For other types it keeps any
                    // listener set by an earlier bind of this view.
                    if (mProduct?.contentType != null && mProduct?.contentType.equals("video", ignoreCase = true)) {
                        playButton!!.setOnClickListener(PlayVideoClickListener(mProduct, badgeFrame, (mActivity as FragmentActivity).supportFragmentManager))
                    }

                    // Create default options just for this image.
                    val optionsBuilder = DisplayImageOptions.Builder()
                    optionsBuilder.showImageForEmptyUri(R.color.brand_background_color)
                    optionsBuilder.showImageOnLoading(R.color.brand_background_color)
                    // Issue covers fall back to the generic cover thumbnail drawable on failure;
                    // otherwise the options match the folder tile's.
                    optionsBuilder.showImageOnFail(R.drawable.issue_cover_thumbnail)
                    optionsBuilder.cacheInMemory(true)
                    optionsBuilder.cacheOnDisk(true)
                    optionsBuilder.displayer(FadeInBitmapDisplayer(250))
                    val displayImage = optionsBuilder.build()

                    val aUIL = ImageLoader.getInstance()
                    aUIL.displayImage(mProduct!!.coverUrl, cover!!, displayImage)

                    // Same height rule as folder tiles, so folder and issue cells in one row line
                    // up.
                    val thumbnailHeight = (1.33f * (1.0f * columnWidth - 2.0f * mActivity.resources.getDimension(R.dimen.grid_item_padding))).toInt()
                    var params = thumbnailFrame!!.layoutParams
                    params.height = thumbnailHeight
                    thumbnailFrame.layoutParams = params

                    // Cover taps follow the same type dispatch as the read button, but also route
                    // video to PlayVideoClickListener. A type matching none of these opens
                    // ThumbNailClickListener.
                    if (mProduct?.contentType != null && mProduct?.contentType.equals("html", ignoreCase = true)) {
                        cover.setOnClickListener(ReadZipClickListener(mProduct, badgeFrame, (mActivity as FragmentActivity).supportFragmentManager))
                    } else if (mProduct?.contentType != null && mProduct?.contentType.equals("pdf", ignoreCase = true)) {
                        cover.setOnClickListener(ReadPDFClickListener(mProduct, badgeFrame, (mActivity as FragmentActivity).supportFragmentManager))
                    } else if (mProduct?.contentType != null && mProduct?.contentType.equals("video", ignoreCase = true)) {
                        cover.setOnClickListener(PlayVideoClickListener(mProduct, badgeFrame, (mActivity as FragmentActivity).supportFragmentManager))
                    } else if (mProduct?.contentType != null && mProduct?.contentType.equals("grid", ignoreCase = true)) {
                        cover.setOnClickListener(ReadGridClickListener(mProduct, badgeFrame, (mActivity as FragmentActivity).supportFragmentManager))
                    } else {
                        cover.setOnClickListener(ThumbNailClickListener(mProduct!!, badgeFrame, (mActivity as FragmentActivity).supportFragmentManager))
                    }
                    // Set up the title and description
                    title!!.text = mProduct!!.title
                    // The description is made visible again because a folder bind on this reused
                    // view may have hidden it.
                    if (desc != null) {
                        desc.visibility = View.VISIBLE
                        desc.text = mProduct!!.description
                    }

                }
            }
        }

        return container
    }

    /**
     * Returns the same FolderFilter every time, built from mFolderData on the first call.
     */
    override fun getFilter(): Filter {
        if (folderFiler == null) {
            folderFiler = FolderFilter(mFolderData)
        }
        return folderFiler!!
    }


    /**
     * Searches its own mFolderData, which shadows the adapter's field. Filter runs
     * performFiltering on a worker thread and publishResults on the UI thread, and both touch the
     * adapter's temp lists.
     */
    inner class FolderFilter(var mFolderData: List<Any>) : Filter() {


        /**
         * For a non-empty constraint, the result is built in three parts: top-level issues whose
         * title or description contains the lowercased constraint, then copies of matching folders
         * at any depth, then issues matched inside folders. For example, with "sea", a top-level
         * folder "Seasons" whose child folder "Beach" holds an issue "Sea life" yields a copy of
         * Seasons, and the nested search then yields that issue.
         */
        override fun performFiltering(charSequence: CharSequence?): Filter.FilterResults {
            val filterResults = Filter.FilterResults()
            if (charSequence != null && charSequence.length > 0) {
                var productList = ArrayList<Any>()

                var counter = 0
                val datasize = mFolderData.size

                // Folder entries only feed the temp lists here; their results are merged after the
                // loop.
                while (counter < datasize) {

                    if (mFolderData[counter] is Folders.SubFolders) {
                        // modifySubFolder collects folders whose names match, and filterSubFolder
                        // collects matching issues; both walk nested folders.
                        modifySubFolder(mFolderData[counter] as Folders.SubFolders, charSequence)
                        filterSubFolder(mFolderData[counter] as Folders.SubFolders, charSequence)
                    } else if (mFolderData[counter] is ProductInfo) {

                        val data = mFolderData[counter] as ProductInfo

                        val title = data.title!!.toLowerCase()
                        val constraint = charSequence.toString().toLowerCase()

                        // The description is only checked when the title does not match.
                        if (title.contains(constraint) || data.description!!.toLowerCase().contains(constraint)) {
                            productList.add(data)
                        }

                    }
                    counter++
                }

                // Merged lists are deduplicated with distinct(), which relies on the elements'
                // equals. The result is cast back to ArrayList inside try; if that cast throws,
                // the exception is printed and productList keeps its duplicates.
                if (tempSubFolderList.size > 0) {
                    productList.addAll(tempSubFolderList)
                    // Clearing right after merging keeps the next search from seeing this search's
                    // matches.
                    tempSubFolderList.clear()
                    if (productList.size > 1) {
                        try {
                            productList = productList.distinct() as ArrayList<Any>
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }


                // Issues found inside folders come last, after the folder copies.
                if (tempIssuesList.size > 0) {
                    productList.addAll(tempIssuesList)
                    tempIssuesList.clear()
                    if (productList.size > 1) {
                        try {
                            productList = productList.distinct() as ArrayList<Any>
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                filterResults.count = productList.size
                filterResults.values = productList

            } else {
                // A null or empty constraint restores the full unfiltered list.
                filterResults.count = mFolderData.size
                filterResults.values = mFolderData
            }

            return filterResults
        }

        /**
         * Replaces the shown list and refreshes it. Nothing happens when no results or no values
         * arrive.
         */
        override fun publishResults(charSequence: CharSequence?, filterResults: Filter.FilterResults?) {
            if (filterResults != null && filterResults.values != null) {
                mData = filterResults.values as MutableList<Any>
                // An empty result also resets the temp lists.
                if (mData.isEmpty()) {
                    tempSubFolderList.clear()
                    tempIssuesList.clear()
                }
                notifyDataSetChanged()
            }
        }


        /**
         * Adds a copy of this folder when its name contains the constraint, ignoring case, and
         * then always recurses into its subfolders. This puts matching folders from every depth
         * side by side in tempSubFolderList.
         */
        fun modifySubFolder(internalSubFolder: Folders.SubFolders, charSequence: CharSequence) {

            if (internalSubFolder.name!!.toLowerCase().contains(charSequence.toString().toLowerCase())) {
                subFolderList(internalSubFolder)
            }
            if (internalSubFolder.sub_folders != null && internalSubFolder.sub_folders!!.size > 0) {
                modifySubFolder(internalSubFolder.sub_folders!!, charSequence)
            }

        }


        /**
         * Overload that applies the single-folder version to each entry in order. A null or empty
         * list does nothing.
         */
        fun modifySubFolder(subfolderList: List<Folders.SubFolders>?, charSequence: CharSequence) {
            if (subfolderList != null && subfolderList.size > 0) {
                val arrsize = subfolderList.size

                for (i in 0..arrsize - 1) {
                    modifySubFolder(subfolderList[i], charSequence)
                }
            }
        }

        /**
         * Returns the first product in IssueManager's list that is not in the shown mData and
         * whose title or description contains the constraint, or null when none does.
         */
        fun modifyProductList(charSequence: CharSequence): ProductInfo? {
            val issueManager = IssueManager.getInstance()!!
            for (info in issueManager.productList) {
                if (!mData.contains(info)) {
                    val constraint = charSequence.toString().toLowerCase()
                    if (info.title!!.toLowerCase().contains(constraint) || info.description!!.toLowerCase().contains(constraint)) {
                        return info
                    }
                }
            }
            return null
        }

        /**
         * Stores a new SubFolders carrying the source's name, id, sub_folders and issue_ids.
         */
        fun subFolderList(subfolderList: Folders.SubFolders) {
            val subfolderget = Folders.SubFolders()
            subfolderget.name = subfolderList.name
            subfolderget.sub_folders = subfolderList.sub_folders
            subfolderget.issue_ids = subfolderList.issue_ids
            subfolderget.id = subfolderList.id

            tempSubFolderList.add(subfolderget)
            // Once the list holds two entries, it is deduplicated after each add, with duplicates
            // found through the equals of SubFolders. If the cast back to ArrayList throws, the
            // list stays as it was.
            if (tempSubFolderList.size > 1) {
                val distTempServicelist = tempSubFolderList.distinct()
                try {
                    tempSubFolderList = distTempServicelist as ArrayList<Any>
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        }


        /**
         * Returns true and stops at this folder when any of its own issues match. Otherwise it
         * walks the child folders in order: a child whose name matches ends the walk with true,
         * and later siblings are not searched. Each other child is searched recursively, but that
         * result does not feed the return value, so false comes back even when a deeper issue was
         * recorded.
         */
        fun filterSubFolder(internalSubFolder: Folders.SubFolders, charSequence: CharSequence): Boolean {
            val subFolder = internalSubFolder.sub_folders

            // Returns true when the folder has a matching issue. All its matching issues are added
            // to tempIssuesList, and its subfolders are not searched after that.
            if (filterIssueInSubFolder(internalSubFolder, charSequence)) {
                return true
            }

            if (subFolder != null && subFolder.size > 0) {
                val arrsize = subFolder.size
                for (i in 0..arrsize - 1) {
                    val folder = subFolder[i]
                    if (folder.name!!.toLowerCase().contains(charSequence.toString().toLowerCase())) {
                        return true
                    }
                    filterSubFolder(folder, charSequence)
                }
                return false
            }
            return false
        }

        /**
         * Variant for a top-level Folders object. It checks the folder's issues through
         * filterIssueInFolder, then at most the first entry of subFoldersData, by name and by a
         * recursive search. Here the recursive result is returned.
         */
        fun filterSubFolder(folder: Folders, charSequence: CharSequence): Boolean {
            val subFolder = folder.subFoldersData

            if (filterIssueInFolder(folder, charSequence)) {
                return true
            }

            var found = false
            // Only the first sub folder is checked.
            if (subFolder != null && subFolder.size > 0) {
                val firstFolder = subFolder[0]
                if (firstFolder.name!!.toLowerCase().contains(charSequence.toString().toLowerCase())) {
                    return true
                }
                found = filterSubFolder(firstFolder, charSequence)
            }
            return found
        }


        /**
         * Compares every product with every id in issue_ids, so the cost is the number of products
         * times the number of ids; issue_ids must be non-null.
         */
        fun filterIssueInSubFolder(subfolder: Folders.SubFolders, charSequence: CharSequence): Boolean {
            val issueManager = IssueManager.getInstance()!!
            var found = false
            for (info in issueManager.productList) {
                for (wc in 0..subfolder.issue_ids!!.size -1)
                    if (info.id == subfolder.issue_ids!![wc]) {
                        val title = info.title!!.toLowerCase()
                        val constraint = charSequence.toString().toLowerCase()
                        if (title.contains(constraint) || info.description!!.toLowerCase().contains(constraint)) {
                            // Every matching issue is recorded for this folder, in productList
                            // order.
                            tempIssuesList.add(info)
                            found = true
                        }
                    }
            }
            return found
        }

        /**
         * Unlike filterIssueInSubFolder, this records only the first matching issue in productList
         * order and then returns true.
         */
        fun filterIssueInFolder(folder: Folders, charSequence: CharSequence): Boolean {
            // filter from product list sub folder
            val issueManager = IssueManager.getInstance()!!
            for (info in issueManager.productList) {
                for (wc in 0..folder.issue_ids!!.size -1)
                    if (info.id == folder.issue_ids!![wc]) {
                        val title = info.title!!.toLowerCase()
                        val constraint = charSequence.toString().toLowerCase()
                        if (title.contains(constraint) || info.description!!.toLowerCase().contains(constraint)) {
                            tempIssuesList.add(info)
                            return true
                        }
                    }
            }
            return false
        }


    }

    /**
     * position is a row index. The cell width is the parent width split evenly, minus margin /
     * mNumColumns + margin. For example, a 900 px list with 3 columns and a 24 px margin gives 300
     * - (8 + 24) = 268 px cells, and with getItemRow's margins 3 * 268 + 96 = 900 fills the row
     * exactly.
     */
    override fun getView(i: Int, view: View?, viewGroup: ViewGroup?): View {
        val parentWidth: Int
        if (viewGroup != null) {
            parentWidth = viewGroup.width / mNumColumns
        } else if (view != null) {
            parentWidth = view.width / mNumColumns
        } else {
            // Without a parent or a reused view the width falls back to 0, and cellWidth becomes
            // -(margin / mNumColumns + margin).
            parentWidth = 0
        }
        val margin = mActivity.resources.getDimension(R.dimen.library_horizontal_margin).toInt()
        val cellWidth = parentWidth - (margin / mNumColumns + margin)

        return this.getItemRow(i, view, cellWidth, margin)
    }

    override fun getCount(): Int {
        // Number of rows, rounded up: 7 items in 3 columns give ceil(2.33) = 3 rows, and an empty
        // list gives 0.
        return Math.ceil((this.mData.size * 1.0f / this.numColumns).toDouble()).toInt()
    }

    /**
     * Takes an item index, not a row index, and walks mData from the start. An index past the end
     * returns null, which getItemView binds as neither type.
     */
    override fun getItem(position: Int): Any? {

        var index = 0

        for (data in mData) {

            if (index == position) {
                return data
            }
            index++

        }

        return null
    }

    /**
     * Ids are simply the row positions.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    companion object {

        /**
         * Bundle keys for the folder dialog's item list and title.
         */
        internal val FOLDERDATA = "mFolderData"
        internal val FOLDERTITLE = "mFolderTitle"

    }

}
