/*
 * Feeds a RecyclerView with library issue entries, each row showing a title and a rounded,
 * disk-cached cover loaded through Universal Image Loader. The adapter builds its display options
 * once at construction, then passes them, the shared item list and the optional loader view to
 * each view holder on bind, and every bind also collapses that loader view. Tapping a cover does
 * one of two things, depending on a boolean resource. If full-page cover mode is on, it opens the
 * matching local product directly. Otherwise it assembles a list of related issue ids and shows
 * LibraryTabProductFragment with them, and one second later, on the main looper, asks
 * HideLibraryTabProductFragment to remove a fragment from the back stack.
 */
package com.alvavex.svenbenny.whitelabelapplication.tabLayouts

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper
import com.alvavex.svenbenny.whitelabelapplication.R
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer

/**
 * Holds the caller's list by reference, so getItemCount and binding read it as it changes; the
 * RecyclerView still needs a notify call to redraw.
 */
internal class LibraryTabChildAdapter(mActivity: FragmentActivity, mChildItemList: ArrayList<LibraryTabChildItem>, mLibraryLoaderView: View?) :
    RecyclerView.Adapter<LibraryTabChildAdapter.ChildViewHolder>() {
    private val childItemList: ArrayList<LibraryTabChildItem> = mChildItemList
    private val activity: FragmentActivity = mActivity
    private val libraryLoaderView: View? = mLibraryLoaderView
    var displayImageOptions: DisplayImageOptions? = null
    init {
        val builder = DisplayImageOptions.Builder()
        builder.bitmapConfig(Bitmap.Config.ARGB_8888)
        builder.cacheOnDisk(true)
        // The corner radius is the issue_cover_image_round dimension in pixels, truncated by
        // toInt, so 7.8 becomes 7.
        builder.displayer(RoundedBitmapDisplayer(activity.resources.getDimension(R.dimen.issue_cover_image_round).toInt()))
        displayImageOptions = builder.build()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChildViewHolder {
        val v: View = LayoutInflater.from(parent.context).inflate(R.layout.library_issue_child_item, parent, false)
        return ChildViewHolder(v)
    }

    override fun onBindViewHolder(holder: ChildViewHolder, position: Int) {
        // Options are always set in init, but because the field is a public var it could later be
        // set to null, and then the row would be left as the recycled view last showed it.
        this.displayImageOptions?.let {
            val data = childItemList[position]
            holder.bindItems(data, activity, it, childItemList, libraryLoaderView)
        }
    }

    override fun getItemCount(): Int {
        return childItemList.size
    }

    internal class ChildViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindItems(libraryTabChildItem: LibraryTabChildItem, activity: FragmentActivity, displayImageOptions: DisplayImageOptions, childItemList: ArrayList<LibraryTabChildItem>, libraryLoaderView: View?) {
            val tvTitle = itemView.findViewById<View>(R.id.child_item_title) as TextView
            val imageView = itemView.findViewById<View>(R.id.img_child_item) as ImageView

            tvTitle.text = libraryTabChildItem.title

            val imageLoader = ImageLoader.getInstance()
            // Loading is asynchronous, and Universal Image Loader requires ImageLoader to be
            // initialised before displayImage is called.
            imageLoader.displayImage(libraryTabChildItem.coverUrl, imageView, displayImageOptions)

            // The listener is reattached on every bind so that a recycled view acts on the item it
            // currently shows.
            imageView.setOnClickListener{
                handleItemClick(activity, libraryTabChildItem, imageView)
            }

            // This runs on every bind, so the shared loader view is hidden as soon as any row is
            // bound, and the zero-size params stop it from taking space.
            libraryLoaderView?.layoutParams = RelativeLayout.LayoutParams(0, 0)
            libraryLoaderView?.visibility = View.GONE
        }

        companion object {
            // Opens the issue directly in full-page cover mode, otherwise shows the product sheet
            // with the issues of the category (or fallback list) that the tapped issue belongs to.
            private fun handleItemClick(activity: FragmentActivity, libraryTabChildItem: LibraryTabChildItem, imageView: ImageView) {
                val isFullPageIssueCoverEnabled = activity.resources.getBoolean(R.bool.app_enable_full_page_issue_cover_ui)

                if (!isFullPageIssueCoverEnabled) {

                    // Filled only for the type 1 fallback below, used when no category holds the
                    // tapped id.
                    val defaultCategoryIssueIds: MutableList<Long?> = mutableListOf()

                    // Loaded before categories is read; categories and each category's issue_ids
                    // are dereferenced with !!, so a null value there throws.
                    CategoriesManager.init(activity.applicationContext)
                    val someIssueIds = mutableListOf<Long?>()
                    // Starts empty rather than null, so the size == 0 test below detects that no
                    // category held the tapped id.
                    var childItemList: ArrayList<LibraryTabChildItem?>? = arrayListOf()
                    val filteredData = IssueManager.instance?.productList?.filteredData
                    // Becomes the sheet's product; it is null when the tapped id is not in
                    // filteredData, and is passed on as null.
                    val productItem = filteredData?.firstOrNull { p -> p?.id == libraryTabChildItem.id }
                    val categoryIssueList = CategoriesManager.categories.categories
                    
                    // The first category containing the tapped id wins, and the labelled break
                    // leaves both loops so that only one sheet is shown.
                    loop@for (category in categoryIssueList!!) {
                      for (issueId in category.issue_ids!!) {
                          if (libraryTabChildItem.id == issueId) {
                             childItemList = childListItem(category.issue_ids, null, activity.applicationContext)

                              LibraryTabProductFragment.newInstance(productItem, childItemList)
                                  .show(activity.supportFragmentManager, "library_tab_product")
                              // The back-stack removal is posted 1000 ms after show; the same
                              // show-then-post pair recurs in each branch below.
                              Handler(Looper.getMainLooper()).postDelayed({
                                  HideLibraryTabProductFragment.removeFragmentFromBackStack(activity.supportFragmentManager)
                              }, 1000)
                             break@loop
                          }
                     }
                    }
                
                    if (childItemList?.size == 0) {
                        // A type 1 issue falls back to every type 1 product in filteredData, so
                        // type 1 ids 4 and 9 give a sheet listing [4, 9]; if there are none, this
                        // branch shows nothing.
                        if (libraryTabChildItem.type == 1) {
                            filteredData?.let {
                                it.forEach {
                                    if (it?.type == 1) {
                                        defaultCategoryIssueIds.add(it.id)
                                    }
                                }
                                if (defaultCategoryIssueIds.size > 0) {
                                    childItemList = childListItem(defaultCategoryIssueIds, null, activity.applicationContext)
                                    LibraryTabProductFragment.newInstance(productItem, childItemList)
                                        .show(activity.supportFragmentManager, "library_tab_product")
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        HideLibraryTabProductFragment.removeFragmentFromBackStack(activity.supportFragmentManager)
                                    }, 1000)
                                    // Returning here keeps the no-categories branch further down
                                    // from showing a second sheet.
                                    return
                                }
                            }
                        } else {
                            // Other types collect the union of all category issue ids without
                            // duplicates; return@loop only skips an id that is already present.
                            CategoriesManager.categories.categories!!.forEach {
                                val companyCategoryIssueIds = it.issue_ids!!
                                companyCategoryIssueIds.forEach  loop@{
                                    if (someIssueIds.contains(it)) {
                                        return@loop
                                    } else someIssueIds.add(it)
                                }
                            }
                        }
                    }

                    // This is reached only for a non-type-1 issue found in no category, and
                    // productIds become the non-type-1 products belonging to no category. For
                    // example, categories [1,2] and [2,3], tapped id 5 and non-type-1 products 1,
                    // 2, 3, 5, 6 give someIssueIds [1,2,3] and productIds [5,6].
                    if (someIssueIds.size > 0) {
                        val productIds = mutableListOf<Long?>()
                        filteredData?.let {
                            it.forEach loop@{
                                if (it?.type != 1) {
                                    if (someIssueIds.contains(it?.id)) {
                                        return@loop
                                    } else {
                                        productIds.add(it?.id)
                                    }
                                }
                            }
                        }
                       
                        val unpublishIssuesIds = IssueManager.instance?.unpublishedIssueIds
                        var childListItems: ArrayList<LibraryTabChildItem?>? = null
                        
                        // If the tapped id is among the unpublished ids, the sheet lists just that
                        // issue through the single-id childListItem overload. Otherwise, or when
                        // there are no unpublished ids, it lists productIds.
                        if (!(unpublishIssuesIds.isNullOrEmpty()) && unpublishIssuesIds.size > 0) {
                            val isNotFoundIssue = unpublishIssuesIds.none { unpublishedId ->
                                libraryTabChildItem.id == unpublishedId
                            }
                            
                            if (!isNotFoundIssue) {
                                childListItems = childListItem(libraryTabChildItem.id)
                            } else {
                                childListItems = childListItem(productIds, null, activity.applicationContext)
                            }
                        } else {
                            childListItems = childListItem(productIds, null, activity.applicationContext)
                        }
                        LibraryTabProductFragment.newInstance(productItem, childListItems)
                            .show(activity.supportFragmentManager, "library_tab_product")
                        Handler(Looper.getMainLooper()).postDelayed({
                            HideLibraryTabProductFragment.removeFragmentFromBackStack(activity.supportFragmentManager)
                        }, 1000)
                    }
                    
                    // With no categories at all, the category loop and union above find nothing,
                    // so a non-type-1 tap lands here. The sheet then lists every non-type-1
                    // product in filteredData, each id once.
                    if (CategoriesManager.categories.categories?.size == 0 && filteredData != null) {
                        filteredData.let {
                            it.forEach {
                                if (it?.type != 1 && it?.id !in someIssueIds) {
                                    someIssueIds.add(it?.id)
                                }
                            }
                            
                            if (someIssueIds.size > 0) {
                                childItemList = childListItem(someIssueIds, null, activity.applicationContext)
                                LibraryTabProductFragment.newInstance(productItem, childItemList)
                                    .show(activity.supportFragmentManager, "library_tab_product")
                                Handler(Looper.getMainLooper()).postDelayed({
                                    HideLibraryTabProductFragment.removeFragmentFromBackStack(activity.supportFragmentManager)
                                }, 1000)
                                return
                            }
                        }
                    }
                } else {
                    // Full-page mode skips the sheet and opens the local product with the same id;
                    // if no product matches, the tap does nothing.
                    IssueManager.instance?.localProducts?.find{ it.id == libraryTabChildItem.id }?.let { ItemViewHelper.openIssue(it) }
                }
            }
        }
    }
}
