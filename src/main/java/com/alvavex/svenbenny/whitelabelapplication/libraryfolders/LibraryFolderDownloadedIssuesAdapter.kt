/*
 * Shows a list of issues as a grid for an AdapterView, packing mNumColumns items into each adapter
 * row and binding each cell to one issue with cover, badge, favorite star and action buttons.
 * getView works out the cell width, getItemRow builds or reuses a horizontal LinearLayout holding
 * one child per column, and getItemView fills each child as a ProductItemView. getFilter returns a
 * FolderFilter that searches a list which may mix Folders and ProductInfo objects, and whose
 * results replace the displayed mData. setData resets the displayed list, the unfiltered source
 * and the filter's source together. The recursive folder search keeps its state in the adapter's
 * filterSubFolderResult flag, which performFiltering clears after each folder that matched.
 */
package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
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
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import com.alvavex.svenbenny.whitelabelapplication.views.FavoriteStarView
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView
import com.alvavex.svenbenny.whitelabelapplication.views.ViewHolder
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer

import de.greenrobot.event.EventBus

/**
 * mActivity is cast to FragmentActivity whenever read listeners are built, and to AlvaVexActivity
 * when the favorite star is shown, so the activity must be both. mData is the list currently on
 * screen and is replaced by filter results.
 */
class LibraryFolderDownloadedIssuesAdapter(var mActivity: Activity, var mData: List<ProductInfo>) : BaseAdapter(), Filterable {

    /**
     * Stays null until getFilter is first called, so setData has no filter source to update before
     * then.
     */
    var folderFiler: FolderFilter? = null
    /**
     * Unfiltered source handed to a new FolderFilter; starts as the constructor list and is
     * replaced by setData.
     */
    var mIssueData: List<Any> = mData
    /**
     * Shared by the recursive SubFolders search: once true, deeper calls stop searching and return
     * true until performFiltering clears it.
     */
    var filterSubFolderResult: Boolean = false

    /**
     * Cells per row; getView and getCount divide by it, so it must be greater than zero.
     */
    var mNumColumns: Int = 0
    /**
     * Holds one boolean per issue, keyed by the issue id as a string; true shows the badge.
     */
    var mBadgePrefs: SharedPreferences

    /**
     * One options object shared by every cover load.
     */
    val mDisplayImageOptions: DisplayImageOptions

    /**
     * Read-only access used by getCount.
     */
    val numColumns: Int
        get() = mNumColumns

    init {
        // Initial column count from resources; setNumColumns can change it later.
        mNumColumns = mActivity.resources.getInteger(R.integer.library_grid_items)
        mBadgePrefs = mActivity.getSharedPreferences(IssueManager.BADGE_NEW, Context.MODE_PRIVATE)

        // Brand color while loading or for an empty URL, a fallback cover on failure, memory and
        // disk caching, and a 250 ms fade-in.
        val builder = DisplayImageOptions.Builder()
        builder.showImageForEmptyUri(R.color.brand_background_color)
        builder.showImageOnLoading(R.color.brand_background_color)
        builder.showImageOnFail(R.drawable.issue_cover_thumbnail)
        builder.cacheInMemory(true)
        builder.cacheOnDisk(true)
        builder.displayer(FadeInBitmapDisplayer(250))
        mDisplayImageOptions = builder.build()
    }

    /**
     * position is a row index, and cell i shows item mNumColumns * position + i. With 3 columns,
     * row 2 shows items 6, 7 and 8; if there are 7 items, cells 7 and 8 become invisible
     * placeholders.
     */
    private fun getItemRow(position: Int, convertView: View?, itemWidth: Int, horizontalMargin: Int): LinearLayout {
        val parentView: LinearLayout = if (convertView != null) {
            // A convertView is taken to be a row built earlier by this method.
            convertView as LinearLayout
        } else {
            val v = LinearLayout(mActivity)
            v.orientation = LinearLayout.HORIZONTAL
            v
        }

        for (i in 0 until mNumColumns) {
            val itemIndex = mNumColumns * position + i

            val childAt = parentView.getChildAt(i)
            // No child at index i means whatever view ends up there has to be added.
            var shouldAddView = childAt == null
            val itemView: View
            if (itemIndex < mData.size) {
                val rowItemView = getItemView(itemIndex, childAt, itemWidth)
                itemView = rowItemView
                // a newly inflated item view replaces the old child
                if (itemView !== childAt) {
                    if (childAt != null) {
                        parentView.removeView(childAt)
                    }
                    shouldAddView = true
                }
                // Set again because the same child may have been hidden on an earlier binding.
                rowItemView.visibility = View.VISIBLE
            } else {
                // empty placeholder for cells past the end of the data
                itemView = if (childAt == null) {
                    // A bare View keeps the grid shape in the last, partly filled row.
                    View(mActivity)
                } else {
                    childAt
                }
                // INVISIBLE rather than GONE, so the placeholder still takes its width and the
                // real cells keep their positions.
                itemView.visibility = View.INVISIBLE
            }
            if (shouldAddView) {
                parentView.addView(itemView, i)
            }
            // Children added to a LinearLayout without params get LinearLayout.LayoutParams, so
            // this cast holds for new and reused children alike.
            val imageViewLayoutParams = itemView.layoutParams as LinearLayout.LayoutParams
            imageViewLayoutParams.width = itemWidth
            // Outer cells get the full margin on their outer side and half on the inner side, so
            // two neighbours together leave one full margin between them. With a margin of 16 and
            // 3 columns: 16/8, 8/8, 8/16. With one column, only this first branch runs.
            if (i == 0) {
                imageViewLayoutParams.setMargins(horizontalMargin, 0, horizontalMargin / 2, 0)
            } else if (i == mNumColumns - 1) {
                imageViewLayoutParams.setMargins(horizontalMargin / 2, 0, horizontalMargin, 0)
            } else {
                imageViewLayoutParams.setMargins(horizontalMargin / 2, 0, horizontalMargin / 2, 0)
            }

            itemView.layoutParams = imageViewLayoutParams
        }
        return parentView
    }

    /**
     * position is an item index into mData, not a row index. A convertView is reused only if it is
     * already a ProductItemView; otherwise a new issue_list_item is inflated.
     */
    private fun getItemView(position: Int, convertView: View?, itemWidth: Int): View {
        val issue = getItem(position)
        val view: ProductItemView
        if (convertView is ProductItemView) {
            view = convertView
        } else {
            val inflater = LayoutInflater.from(mActivity)
            // Inflated with no root, so the row's addView supplies its layout params.
            view = inflater.inflate(R.layout.issue_list_item, null, false) as ProductItemView
        }

        // The lookups may return null, but image, thumbnail frame, title, badge frame and the
        // purchase, download, cancel and read buttons are later dereferenced with !!, so the
        // layout must contain them. Only the description and favorite star are optional.
        val coverImageView = ViewHolder.get(view, R.id.image) as ImageView?
        val frame = ViewHolder.get<View>(view, R.id.issue_thumbnail_frame)
        val titleTextView = ViewHolder.get(view, R.id.product_title) as TextView?
        val descriptionTextView = ViewHolder.get(view, R.id.product_description) as TextView?
        val downloadTextView = ViewHolder.get(view, R.id.download_textview) as TextView?
        val badgeFrame = ViewHolder.get<View>(view, R.id.badge_frame)
        val purchaseButton = ViewHolder.get(view, R.id.purchase_button) as Button?
        val downloadButton = ViewHolder.get(view, R.id.download_button) as Button?
        val cancelButton = ViewHolder.get(view, R.id.download_cancel_button) as Button?
        val readButton = ViewHolder.get(view, R.id.read_button) as Button?
        val playVideoButton = ViewHolder.get(view, R.id.play_button) as Button?
        val favoriteButton = ViewHolder.get(view, R.id.favorite_button) as FavoriteStarView?
        val progressBar = ViewHolder.get(view, R.id.download_progress) as ProgressBar?
        if (issue != null) {
            view.setProduct(issue)
            // The bar is updated only while downloading. downloadProgress is used as a pair with
            // the total in second and the amount done in first, and both must be non-null.
            if (issue.state == ProductInfo.STATE_DOWNLOADING || issue.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                val progress = issue.downloadProgress
                if (progress != null) {
                    progressBar!!.max = progress.second!!.toInt()
                    progressBar.progress = progress.first!!.toInt()
                }
            }
            view.onProductInfoChanged()

            if (badgeFrame != null) {
                // A missing key reads as false, so the badge is hidden unless the issue was
                // explicitly marked.
                badgeFrame.visibility = if (!mBadgePrefs.getBoolean(issue.id.toString(), false)) View.GONE else View.VISIBLE
            }

            // Favorite
            if (favoriteButton != null) {
                // Issues of type 1 get no favorite star; type must be non-null.
                if (issue.type!!.toInt() == 1) {
                    favoriteButton.visibility = View.GONE
                } else {
                    favoriteButton.visibility = View.VISIBLE
                    // detach the listener so restoring the checked state does not trigger it
                    favoriteButton.setOnCheckedChangeListener(null)
                    favoriteButton.setChecked(FavoriteIssueDBManager.getInstance(mActivity.applicationContext).isIssueFavorite(mActivity.applicationContext, issue.id.toString()))
                    // The listener receives the badge frame and the activity cast to
                    // AlvaVexActivity.
                    favoriteButton.setOnCheckedChangeListener(FavoriteCheckedChangeListener(issue, badgeFrame!!, mActivity as AlvaVexActivity))
                }
            }

            // These three listeners get null as their third argument, while the read listeners
            // below get the fragment manager.
            downloadButton!!.setOnClickListener(DownloadClickListener(issue, badgeFrame!!, null))
            cancelButton!!.setOnClickListener(CancelDownloadClickListener(issue, badgeFrame, null))
            purchaseButton!!.setOnClickListener(PurchaseClickListener(issue, badgeFrame, null))

            // contentType picks the reader, compared case-insensitively. A null or unrecognized
            // type falls through to ReadClickListener.
            if (issue.contentType != null && issue.contentType.equals("html", ignoreCase = true)) {
                readButton!!.setOnClickListener(ReadZipClickListener(issue, badgeFrame, (mActivity as FragmentActivity).supportFragmentManager))
            } else if (issue.contentType != null && issue.contentType.equals("pdf", ignoreCase = true)) {
                readButton!!.setOnClickListener(ReadPDFClickListener(issue, badgeFrame, (mActivity as FragmentActivity).supportFragmentManager))
            } else if (issue.contentType != null && issue.contentType.equals("grid", ignoreCase = true)) {
                readButton!!.setOnClickListener(ReadGridClickListener(issue, badgeFrame, (mActivity as FragmentActivity).supportFragmentManager))
            } else {
                readButton!!.setOnClickListener(ReadClickListener(issue, badgeFrame, (mActivity as FragmentActivity).supportFragmentManager))
            }

            // The play button gets a listener only for video content.
            if (issue.contentType != null && issue.contentType.equals("video", ignoreCase = true)) {
                playVideoButton!!.setOnClickListener(PlayVideoClickListener(issue, badgeFrame, (mActivity as FragmentActivity).supportFragmentManager))
            }


            ImageLoader.getInstance().displayImage(issue.coverUrl, coverImageView!!, mDisplayImageOptions)
            // Height is the width without the grid padding on both sides, scaled by 1.33. For a
            // width of 300 and padding of 10: (300 - 20) * 1.33 = 372.4, truncated to 372.
            val itemHeight = ((itemWidth * 1.0f - mActivity.resources.getDimension(R.dimen.grid_item_padding) * 2) * 1.33f).toInt()
            val layoutParams = frame!!.layoutParams
            layoutParams.height = itemHeight
            frame.layoutParams = layoutParams
            // A cover tap uses the same mapping as the read button, except that video plays and
            // any other type opens ThumbNailClickListener.
            if (issue.contentType != null && issue.contentType.equals("html", ignoreCase = true)) {
                coverImageView.setOnClickListener(ReadZipClickListener(issue, badgeFrame, (mActivity as FragmentActivity).supportFragmentManager))
            } else if (issue.contentType != null && issue.contentType.equals("pdf", ignoreCase = true)) {
                coverImageView.setOnClickListener(ReadPDFClickListener(issue, badgeFrame, (mActivity as FragmentActivity).supportFragmentManager))
            } else if (issue.contentType != null && issue.contentType.equals("video", ignoreCase = true)) {
                coverImageView.setOnClickListener(PlayVideoClickListener(issue, badgeFrame, (mActivity as FragmentActivity).supportFragmentManager))
            } else if (issue.contentType != null && issue.contentType.equals("grid", ignoreCase = true)) {
                coverImageView.setOnClickListener(ReadGridClickListener(issue, badgeFrame, (mActivity as FragmentActivity).supportFragmentManager))
            } else {
                coverImageView.setOnClickListener(ThumbNailClickListener(issue, badgeFrame, (mActivity as FragmentActivity).supportFragmentManager))
            }
            titleTextView!!.text = issue.title
            if (descriptionTextView != null) {
                descriptionTextView.text = issue.description
            }

        }

        return view
    }

    override fun getFilter(): Filter {
        // The filter is created lazily and reused; setData refreshes the data it searches.
        if (folderFiler == null) {
            folderFiler = FolderFilter(mIssueData)
        }
        return folderFiler!!
    }

    /**
     * An inner class, so publishResults can replace the adapter's mData and the search can share
     * filterSubFolderResult. mFolderData may hold both Folders and ProductInfo; other types are
     * skipped.
     */
    inner class FolderFilter(var mFolderData: List<Any>) : Filter() {

        /**
         * Walks IssueManager's productList, and for each product whose id appears in the folder's
         * issue_ids, matches the constraint case-insensitively as a substring of its title or
         * description. Returns true at the first match and takes products × ids comparisons.
         */
        private fun filterIssueInFolder(data: Folders, constraint: CharSequence): Boolean {
            for (instance in IssueManager.getInstance()!!.productList) {
                for (k in 0 until data.issue_ids!!.size) {
                    if (instance.id == (data.issue_ids)!![k]) {
                        if (instance.title!!.toLowerCase().contains(constraint.toString().toLowerCase()) || instance.description!!.toLowerCase().contains(constraint.toString().toLowerCase()))
                            return true
                    }
                }
            }
            return false
        }

        /**
         * Same search as filterIssueInFolder, run against a subfolder's issue_ids.
         */
        private fun filterIssueInSubFolder(data: Folders.SubFolders, constraint: CharSequence): Boolean {
            for (instance in IssueManager.getInstance()!!.productList) {
                for (k in 0 until data.issue_ids!!.size) {
                    if (instance.id == (data.issue_ids)!![k]) {
                        if (instance.title!!.toLowerCase().contains(constraint.toString().toLowerCase()) || instance.description!!.toLowerCase().contains(constraint.toString().toLowerCase()))
                            return true
                    }
                }
            }
            return false
        }

        /**
         * A top-level folder matches if one of its own issues matches, or if any direct
         * subfolder's name contains the constraint, or if the SubFolders overload finds a match
         * deeper down. With no subfolders, only the folder's own issues count.
         */
        private fun filterSubFolder(data: Folders, constraint: CharSequence): Boolean {
            val foldersSubFolders = data.subFoldersData
            if (filterIssueInFolder(data, constraint)) {
                return true
            }
            var isFilterSubFolder = false
            if (foldersSubFolders != null && foldersSubFolders.size > 0) {
                for (folder in foldersSubFolders) {
                    // Each subfolder of a top-level folder is examined by name and searched
                    // recursively until one matches.
                    if (folder.name!!.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        return true
                    }
                    isFilterSubFolder = filterSubFolder(folder, constraint)
                    if (isFilterSubFolder) {
                        return true
                    }
                }
            }
            return isFilterSubFolder
        }

        /**
         * Reports its result through the shared flag: the first issue or child-name match sets it,
         * and the return value of the recursive call below is ignored. Once the flag is set, every
         * later call skips both checks and returns true.
         */
        private fun filterSubFolder(data: Folders.SubFolders, constraint: CharSequence): Boolean {
            val foldersSubFolders = data.sub_folders
            val isIssueInSubFolder = filterIssueInSubFolder(data, constraint)
            if (!filterSubFolderResult && isIssueInSubFolder) {
                filterSubFolderResult = true
                return true
            }
            if (!filterSubFolderResult && (foldersSubFolders != null && foldersSubFolders.size > 0)) {
                // For subfolder A with children B and C, where only an issue of B matches: B's
                // name fails, the recursion into B sets the flag, and on C's turn the name check
                // runs first and the flag check then breaks out of the loop.
                for (i in 0 until foldersSubFolders.size) {
                    val folder = foldersSubFolders[i]
                    if (folder.name!!.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        filterSubFolderResult = true
                        return true
                    }
                    if (filterSubFolderResult) {
                        break
                    }
                    filterSubFolder(folder, constraint)
                }
            }
            return filterSubFolderResult
        }

        /**
         * Keeps the source order. A folder is kept if its own name matches or the subfolder search
         * succeeded, and a ProductInfo is kept if its title or description matches; every match is
         * a case-insensitive substring test.
         */
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            if (constraint != null && constraint.length > 0) {
                val issueData: MutableList<Any> = ArrayList<Any>()
                // mFolderData holds the data last given to the adapter; an empty or null
                // constraint returns this list unfiltered.
                val iterator = mFolderData.size
                for (index in 0 until iterator) {
                    if (mFolderData[index] is Folders) {
                        val data = (mFolderData[index] as Folders)
                        val isSubFolderIsSelected = filterSubFolder(data, constraint)

                        if (isSubFolderIsSelected) {
                            // if folder matched from subFolder then set filterSubFolderResult is false because in
                            // filterSubFolder method call filterSubFolderResult is set to true for selection of folder on searching
                            filterSubFolderResult = false
                        }
                        // A folder's name must be non-null here.
                        if (data.name!!.toLowerCase().contains(constraint.toString().toLowerCase()) || isSubFolderIsSelected) {
                            issueData.add(data)
                        }
                    }
                    if (mFolderData[index] is ProductInfo) {
                        val data = (mFolderData[index] as ProductInfo)
                        // Title and description must both be non-null for the test to run.
                        if (data.title!!.toLowerCase().contains(constraint.toString().toLowerCase()) || data.description!!.toLowerCase().contains(constraint.toString().toLowerCase()))
                            issueData.add(data)
                    }
                }
                results.count = issueData.size
                results.values = issueData
            } else {
                // The source list itself is returned, not a copy.
                results.count = mFolderData.size
                results.values = mFolderData
            }
            return results
        }

        /**
         * Runs after performFiltering and swaps the displayed list. An empty result also posts
         * SearchEvent(true) to the default EventBus before the refresh.
         */
        override fun publishResults(query: CharSequence?, results: FilterResults?) {
            if (results != null && results.values != null) {
                mData = results.values as List<ProductInfo>
                if (mData.isEmpty()) {
                    EventBus.getDefault().post(SearchEvent(true))
                }
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Each cell gets an equal share of the parent width after its part of the margins, (n + 1) ×
     * margin spread over n cells. For width 1080, 3 columns and margin 24: 1080 / 3 = 360, then
     * 360 - (24 + 8) = 328, and 3 × 328 + 96 of margins = 1080.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var width = 0
        if (parent != null) {
            width = parent.width / mNumColumns
        } else {
            if (convertView != null) {
                width = convertView.width
                width /= mNumColumns
            }
        }
        val horizontalMargin = mActivity.resources.getDimension(R.dimen.library_horizontal_margin).toInt()
        width -= horizontalMargin + horizontalMargin / mNumColumns

        return getItemRow(position, convertView, width, horizontalMargin)
    }


    /**
     * Resets the displayed list, the unfiltered source and the filter's source together; an
     * earlier search is not reapplied, so the full list is shown until the filter runs again.
     */
    fun setData(foldersIssuesData: List<ProductInfo>) {
        mData = foldersIssuesData
        mIssueData = foldersIssuesData
        folderFiler?.mFolderData = foldersIssuesData
        notifyDataSetChanged()
    }

    /**
     * Changes how items are grouped into rows; getCount and the row index math use the new value
     * on the refresh.
     */
    fun setNumColumns(numColumns: Int) {
        this.mNumColumns = numColumns
        notifyDataSetChanged()
    }

    /**
     * Takes an item index, whereas getView positions are row indexes. Walks mData linearly and
     * returns null past the end.
     */
    override fun getItem(position: Int): ProductInfo? {
        var i = 0
        for (item in mData) {
            if (i == position) {
                return item
            }
            i++
        }
        return null
    }


    /**
     * Row count, rounded up: 7 items in 3 columns gives ceil(2.33) = 3 rows.
     */
    override fun getCount(): Int {
        var count = Math.ceil((mData.size * 1.0f / numColumns).toDouble()).toInt()
        return count
    }

    /**
     * Ids are row indexes, so they are not stable across data changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

}
