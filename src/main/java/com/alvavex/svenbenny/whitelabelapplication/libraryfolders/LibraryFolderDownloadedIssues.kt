/*
 * Shows the ready issues in a ListView with a fixed header, refreshing the list whenever the
 * shared product list changes or an event asks for it. displayData takes products in STATE_READY
 * and puts them in a TreeSet ordered by a ProductInfoComparator. When OAuth or OpenID is on and a
 * user role is stored, each product is swapped for its local issue from ManageOAuth. The EventBus
 * subscription and the product-list observer are added in onCreate and removed in onDestroy. A
 * custom scroll listener turns the host activity's pull-to-refresh on or off, depending on whether
 * the list is at its very top.
 */
package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import android.app.Activity
import android.content.Context
import android.database.DataSetObserver
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.mibkit.events.DownloadedIssuesEvent
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ManageOAuth
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.ProductInfoComparator
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener
import de.greenrobot.event.EventBus
import java.util.TreeSet

/**
 * The host activity must be an AlvaVexActivity, because the scroll listener casts mActivity to
 * that type on every scroll.
 */
class LibraryFolderDownloadedIssues() : Fragment() {
    /**
     * Stays null until onCreateView runs, so displayData checks it before setting an adapter.
     */
    private var mIssueGridView: ListView? = null
    /**
     * displayData builds a new adapter on each call, and fragAdapter hands out whichever one was
     * built last.
     */
    private var mAdapter: LibraryFolderDownloadedIssuesAdapter? = null
    private var mHeaderView: View? = null
    /**
     * Set by both onAttach overloads. displayData dereferences it with !!, so calling it before
     * attach throws.
     */
    private var mActivity: Activity? = null
    private var mConnectingView: View? = null
    private var mArchiveButtonLayout: View? = null
    private var mArchiveButtonView: View? = null
    /**
     * Created in onCreate. Before that, the safe call in displayData treats the user as having no
     * role.
     */
    private var mLoginPreferences: LoginPreferences? = null

    /**
     * Lets the fragment rebuild the list whenever the product list reports a data change.
     */
    private val mProductDataObserver: DataSetObserver = object : DataSetObserver() {
        override fun onChanged() {
            super.onChanged()
            // run() executes the refresh synchronously on the calling thread
            Thread { this@LibraryFolderDownloadedIssues.displayData() }.run()
        }
    }

    fun displayData() {
        val resultArray = ArrayList<ProductInfo>()
        // Products that the comparator rates as equal collapse into one entry. For example, if two
        // ready products compare as 0, only the first one added stays, and the result follows the
        // comparator's order.
        val treeSet = TreeSet<ProductInfo>(sProductInfoComparator)
        // When online, only the filtered list is used, and only products in STATE_READY. When
        // offline, the whole product list is used, again only products in STATE_READY.
        if (NetworkUtils.isConnectionAvailable(this.context!!)) {
            for (productInfo in IssueManager.getInstance()!!.productList.filteredData) {
                if (productInfo.state == ProductInfo.STATE_READY) {
                    // When neither flag is set, every ready product is added unchanged.
                    if (resources.getBoolean(R.bool.app_enable_oauth) || resources.getBoolean(
                            R.bool.app_enable_open_id
                        )
                    ) {
                        // With a stored role, the set gets ManageOAuth's local issue instead of
                        // the product. A product whose local issue is null is left out of the list
                        // entirely.
                        if (mLoginPreferences?.oauthUserRole != null) {

                            if (ManageOAuth.getInstance(activity?.applicationContext)
                                    .getLocalIssues(productInfo) != null
                            ) {
                                treeSet.add(
                                    ManageOAuth.getInstance(activity?.applicationContext)
                                        .getLocalIssues(productInfo)!!
                                )
                            }
                        } else {
                            treeSet.add(productInfo)
                        }
                    } else {
                        treeSet.add(productInfo)
                    }
                }

            }
        } else {
            // Offline, this iterates productList itself rather than its filteredData, keeping only
            // entries in STATE_READY.
            for (productInfo in IssueManager.getInstance()!!.productList.filter { it.state == ProductInfo.STATE_READY }) {
                if (resources.getBoolean(R.bool.app_enable_oauth) || resources.getBoolean(
                        R.bool.app_enable_open_id
                    )
                ) {
                    if (mLoginPreferences?.oauthUserRole != null) {

                        if (ManageOAuth.getInstance(activity?.applicationContext)
                                .getLocalIssues(productInfo) != null
                        ) {
                            treeSet.add(
                                ManageOAuth.getInstance(activity?.applicationContext)
                                    .getLocalIssues(productInfo)!!
                            )
                        }
                    } else {
                        treeSet.add(productInfo)
                    }
                } else {
                    treeSet.add(productInfo)
                }

            }
        }
        // Copies the set into a list in the comparator's order, as the adapter takes a list.
        resultArray.addAll(treeSet)
        mAdapter = LibraryFolderDownloadedIssuesAdapter(mActivity!!, resultArray)
        // The column count comes from the library_grid_items integer resource.
        mAdapter!!.setNumColumns(mActivity!!.resources.getInteger(R.integer.library_grid_items))
        if (mIssueGridView != null) {
            // The adapter is set on the UI thread, so displayData may be called from any thread.
            // activity!! throws if the fragment is detached.
            activity!!.runOnUiThread {
                mIssueGridView!!.adapter = mAdapter
            }
        }
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Assumes the context is an Activity; any other Context fails this cast.
        mActivity = context as Activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // greenrobot EventBus throws if an object registers twice, so registration happens only
        // when it is not already in place.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        IssueManager.getInstance()!!.productList.registerDataSetObserver(
            mProductDataObserver
        )
        mLoginPreferences = LoginPreferences(activity?.applicationContext)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(
            R.layout.folder_list_view,
            container, false
        ) as ViewGroup
        mIssueGridView = rootView.findViewById<View>(R.id.store_library_folders) as ListView
        val emptyView = rootView.findViewById<View>(R.id.empty_view_folders)
        val scrollListener = ScrollListnerCustom()
        mIssueGridView!!.setOnScrollListener(scrollListener)
        mIssueGridView!!.setOnScrollListener(scrollListener)
        mIssueGridView!!.emptyView = emptyView
        // The header is inflated without a parent, then its connecting frame, archive layout and
        // archive button are all hidden.
        mHeaderView = inflater.inflate(R.layout.issues_list_header, null, false)
        mConnectingView = mHeaderView!!.findViewById(R.id.issue_connection_pending_frame)
        mConnectingView!!.visibility = View.GONE
        mArchiveButtonLayout = mHeaderView!!.findViewById(R.id.archiveButtonsLayout)
        mArchiveButtonLayout!!.visibility = View.GONE
        mArchiveButtonView = mHeaderView!!.findViewById(R.id.featured_content_archive_button)
        mArchiveButtonView!!.visibility = View.GONE
        if (mHeaderView != null) {
            mIssueGridView!!.addHeaderView(mHeaderView)
        }
        // The empty view's text reflects whether the parent IssuesFragment has its search open
        // when the view is built.
        if (emptyView != null) {
            val textView =
                emptyView.findViewById<View>(R.id.empty_view_text_folders) as TextView
            val parent = parentFragment
            if (parent is IssuesFragment && parent.isSearchOpen) {
                textView.setText(R.string.issues_search_empty)
            } else {
                textView.setText(R.string.issues_search_default)
            }
        }
        // Loads the list right away; mIssueGridView is already set, so the new adapter is applied.
        displayData()
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with the registrations in onCreate, so the destroyed fragment no longer gets
        // events or list changes.
        EventBus.getDefault().unregister(this)
        IssueManager.getInstance()!!.productList.unregisterDataSetObserver(
            mProductDataObserver
        )
    }

    companion object {
        private const val LOG_TAG = "LibraryFolderDownloadedIssues"
        private val sProductInfoComparator = ProductInfoComparator()
    }

    //------------------------------------------------------- onEvent... methods
    fun onEventMainThread(event: DownloadedIssuesEvent) {
        // Only a button value of 1 triggers a rebuild; other values are ignored.
        if (event.mDownloadedIssuesButton == 1) {
            displayData()
        }
    }

    /**
     * Older Activity overload of onAttach; it records the activity the same way as the Context
     * overload.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mActivity = activity
    }

    fun onEventMainThread(event: SearchEvent) {
        // view is null before onCreateView and after the view is destroyed, and in that case the
        // event is dropped.
        val rootView = view
        if (rootView != null) {
            val emptyView = rootView.findViewById<View>(R.id.empty_view_text_folders) as TextView
            if (event.searchIsOpen) {
                emptyView.setText(R.string.issues_search_empty)
            } else {
                emptyView.setText(R.string.issues_search_default)
            }
        }
    }


    /**
     * Returns null until displayData has run once.
     */
    fun fragAdapter(): LibraryFolderDownloadedIssuesAdapter? {
        return mAdapter
    }

    /**
     * Passes pauseOnScroll as false and pauseOnFling as true, so ImageLoader pauses loading only
     * during flings.
     */
    inner class ScrollListnerCustom() :
        PauseOnScrollListener(ImageLoader.getInstance(), false, true) {
        override fun onScroll(
            view: AbsListView?,
            firstVisibleItem: Int,
            visibleItemCount: Int,
            totalItemCount: Int
        ) {
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount)

            // Pull-to-refresh is enabled only when position 0 is first and its top edge sits at 0,
            // or when there is no child. For example, a header scrolled up by 20 pixels has a top
            // of -20, which disables it.
            if (firstVisibleItem == 0) {
                val child: View? = mIssueGridView!!.getChildAt(0)
                mIssueGridView!!.getHeaderViewsCount()
                if ((child?.top ?: 0) == 0) {
                    (mActivity as AlvaVexActivity).enablePullTORefresh(true)
                } else {
                    (mActivity as AlvaVexActivity).enablePullTORefresh(false)
                }
            } else {
                (mActivity as AlvaVexActivity).enablePullTORefresh(false)
            }

        }

        /**
         * Adds nothing beyond the base PauseOnScrollListener behaviour.
         */
        override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
            super.onScrollStateChanged(view, scrollState)
        }
    }
}
