/*
 * A reusable grid fragment that shows the shared product list from IssueManager in a RecyclerView,
 * with a full-width header row, item spacing and an archive button row. Subclasses supply the
 * adapter, the filter constraint and an optional header view. onCreate builds the adapter and
 * subscribes to product-list changes and EventBus events, and onCreateView assumes that adapter
 * already exists when it wires up the grid. Data-set changes, search events and refresh events all
 * refill the adapter from filteredData and then reapply getConstraint(). The archive row is shown
 * only while at least one downloaded issue folder exists under the app's Downloads "my_issues"
 * directory.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.issues

import android.database.DataSetObserver
import android.graphics.Rect
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.AppUtils
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductList
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueGridViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuesFragmentAdapter
import com.alvavex.svenbenny.whitelabelapplication.events.ArchiveDeleteEvent
import com.alvavex.svenbenny.whitelabelapplication.events.RefreshBaseAdapterEvent
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment
import com.alvavex.svenbenny.whitelabelapplication.views.AlvaVexRoundedStrokeButton
import de.greenrobot.event.EventBus
import java.io.File

/**
 * FilterType is the type of constraint that getConstraint() returns and that is passed to the
 * adapter's filter each time the list is refilled or the fragment resumes.
 */
abstract class BaseIssueGridViewFragment<FilterType> : Fragment(),
    IssuesFragmentAdapter.TitleFragment {
    lateinit var mIssueGridView: RecyclerView
    var mAdapter: BaseIssueGridViewAdapter<FilterType>? = null
    /**
     * Called whenever the ProductList that was registered in onCreate reports a change. It
     * refreshes the adapter and then re-evaluates whether the archive buttons should be visible.
     */
    private val mProductDataObserver: DataSetObserver = object : DataSetObserver() {
        override fun onChanged() {
            val surfNRun = Thread {
                refreshAdapter(this@BaseIssueGridViewFragment)
            }
            // run() executes the block synchronously on the calling thread, so the adapter is
            // already refilled before the archive-button check is queued.
            surfNRun.run()
            // If the fragment is no longer attached, activity is null and the archive-button
            // update is skipped.
            activity?.runOnUiThread {
                updateArchiveButtons(this@BaseIssueGridViewFragment)
            }
        }

        // The adapter is cleared and refilled from filteredData, and then the current constraint
        // is applied again so the grid keeps matching the active search or filter.
        private fun refreshAdapter(instance: BaseIssueGridViewFragment<FilterType>) {
            if (instance.mAdapter != null) {
                instance.mAdapter!!.clear()
                instance.mAdapter!!.addAll(
                    IssueManager.instance!!.productList.filteredData
                )
                instance.mAdapter!!.filter.filter(instance.getConstraint())
            }
        }

        private fun updateArchiveButtons(instance: BaseIssueGridViewFragment<FilterType>) {
            // All four conditions must hold: a fulfillment binder exists, the service is bound,
            // the service has an app config, and the brand enables image launch. Otherwise the
            // archive row's visibility is left as it is.
            if (IssueManager.instance!!.mFulfillmentBinder != null && IssueManager.instance!!.isFulfillmentServiceBound && IssueManager.instance!!.mFulfillmentBinder!!.service.mAppConfig != null && instance.activity?.resources?.getBoolean(R.bool.brand_enable_image_launch) == true) {
                val config = IssueManager.instance!!.mFulfillmentBinder!!.service.mAppConfig!!
                val preview_enabled = config.preview_enabled

                var path = StringBuilder()
                AppUtils.appendExternalFilesPath( instance.activity!!,
                    Environment.DIRECTORY_DOWNLOADS, path
                )
                path.append(File.separator).append("my_issues").append(File.separator)

                // The directory is the external files Downloads path followed by "/my_issues/".
                // Each entry is kept only if MIBDownloadService reports it as a downloaded issue.
                // listFiles returns null when the directory does not exist.
                val filesArray =
                    File(path.toString()).listFiles { file ->
                        val products = IssueManager.instance!!.localProducts ?: return@listFiles MIBDownloadService.isIssueDownloaded(
                            file.absolutePath, preview_enabled, false, false, 0
                        )
                        // A folder matches a product when its absolute path equals the base path
                        // plus the product id. For example, ".../my_issues/" plus "42" matches the
                        // folder named 42, which is then checked with that product's preview,
                        // entitlement and preview-index values.
                        for (product in products) {
                            val productFolder =
                                path.toString() + product.id
                            if (File(productFolder).absolutePath == file.absolutePath) {
                                return@listFiles MIBDownloadService.isIssueDownloaded(
                                    file.absolutePath,
                                    preview_enabled,
                                    product.interactablePreviewEnable,
                                    product.isEntitled,
                                    product.verticalPreviewToIndex
                                )
                            }
                        }
                        // A folder that matches no local product is still checked, using the
                        // default per-product values.
                        MIBDownloadService.isIssueDownloaded(
                            file.absolutePath, preview_enabled, false, false, 0
                        )
                    }
                if (filesArray != null && filesArray.isNotEmpty()) {
                    instance.archiveButtonsLayout?.setVisibility(View.VISIBLE)
                } else {
                    instance.archiveButtonsLayout?.setVisibility(View.GONE)
                }
            }
        }
    }
    open lateinit var mHandler: Handler
    lateinit var emptyView: RelativeLayout
    var mTitle: String? = null
    private var archiveButton: AlvaVexRoundedStrokeButton? = null
    internal var archiveButtonsLayout: LinearLayout? = null

    /**
     * Only a deletion triggers a recheck, since a deletion can leave the my_issues folder empty
     * and the archive row should then be hidden.
     */
    fun onEventMainThread(event: ArchiveDeleteEvent) {
        if(event.isDeleted)
            downloadedIssues()
    }
    
    /**
     * This check uses the same my_issues directory as the observer, but it passes false and 0 for
     * every download flag, so it does not depend on the fulfillment service or on product data.
     */
    private fun downloadedIssues() {
        if (activity?.resources?.getBoolean(R.bool.brand_enable_image_launch) == true) {
            var path = StringBuilder()
            AppUtils.appendExternalFilesPath(
                activity!!,
                Environment.DIRECTORY_DOWNLOADS, path
            )
            path.append(File.separator).append("my_issues").append(File.separator)

            val filesArray =
                File(path.toString()).listFiles { file ->
                    MIBDownloadService.isIssueDownloaded(file.absolutePath, false, false, false, 0)
                }

            if (filesArray != null && filesArray.isNotEmpty()) {
                archiveButtonsLayout?.setVisibility(View.VISIBLE)
            } else {
                archiveButtonsLayout?.setVisibility(View.GONE)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mHandler = Handler(Looper.getMainLooper())
        val products = IssueManager.instance!!.productList
        // The adapter is created here, before onCreateView runs, because onCreateView, the span
        // lookup and the event handlers all dereference mAdapter with !!.
        mAdapter = this.createAdapter(products)
        mAdapter!!.setNumColumns(this.resources.getInteger(R.integer.library_grid_items))
        // The observer and the EventBus registration made here are removed again in onDestroy.
        products.registerDataSetObserver(mProductDataObserver)
        EventBus.getDefault().register(this)
    }

    /**
     * If the view has not been created yet or has already been destroyed, the search event is
     * ignored.
     */
    open fun onEventMainThread(event: SearchEvent) {
        val mView: View? = this.view

        if (mView != null) {
            val emptyTextView: TextView = mView.findViewById(R.id.empty_view_text)
            if (event.searchIsOpen) {
                emptyTextView.setText(R.string.issues_search_empty)
                mAdapter!!.searchOpen(true, this.emptyView)
            } else {
                emptyTextView.setText(R.string.issues_search_default)
                mAdapter!!.searchOpen(false, this.emptyView)
            }
        }
    }

    fun onEventMainThread(event: RefreshBaseAdapterEvent) {
        // This does the same refill-and-filter sequence as the data-set observer, but it runs on
        // the main thread and only when the event asks for a refresh.
        if (event.refresh && mAdapter != null) {
            mAdapter?.clear()
            mAdapter?.addAll(IssueManager.instance!!.productList.filteredData)
            mAdapter?.filter?.filter(getConstraint())
        }
    }

    private fun spanTemplateCount(): Int {
        var spanCount: Int

        // Only "template_2" reads library_grid_template_2. Every other value, including an unknown
        // or null template type, uses library_grid_items.
        if (IssueManager.instance!!.template_type == "template_1")
            spanCount =
                this.resources.getInteger(R.integer.library_grid_items)
        else if (IssueManager.instance!!.template_type == "template_2")
            spanCount =
                this.resources.getInteger(R.integer.library_grid_template_2)
        else if (IssueManager.instance!!.template_type == "template_3")
            spanCount =
                this.resources.getInteger(R.integer.library_grid_items)
        else if (IssueManager.instance!!.template_type == "template_4")
            spanCount =
                this.resources.getInteger(R.integer.library_grid_items)
        else
            spanCount =
                this.resources.getInteger(R.integer.library_grid_items)
        return spanCount
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val mView: View = inflater.inflate(R.layout.issue_list_view, container, false)

        this.emptyView = mView.findViewById(R.id.empty_view)
        this.mIssueGridView = mView.findViewById(R.id.store_library_issues)
        archiveButtonsLayout = mView.findViewById<View>(R.id.archiveButtonsLayout) as LinearLayout
        archiveButton = mView.findViewById<View>(R.id.featured_content_archive_button) as AlvaVexRoundedStrokeButton
        archiveButton?.setOnClickListener{ onArchiveClick(it) }

        val activity = activity!!
        val spanTemplateCount = spanTemplateCount()
        val layoutManager = GridLayoutManager(activity , spanTemplateCount)
        // Items take one span and the header takes the whole row. For example, with 3 columns the
        // header spans 3 and each issue spans 1.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {

            override fun getSpanSize(i: Int): Int {
                val type = mAdapter!!.getItemViewType(i)
                if (type == BaseIssueGridViewAdapter.TYPE_ITEM) {
                    return 1
                } else {
                    if (type == BaseIssueGridViewAdapter.TYPE_HEADER)
                        return layoutManager.spanCount
                    else
                        return -1
                }
            }
        }

        mIssueGridView.layoutManager = layoutManager
        mIssueGridView.itemAnimator = DefaultItemAnimator()

        mIssueGridView.addItemDecoration(
            SpacesItemDecoration(
                resources.getDimension(R.dimen.library_horizontal_margin).toInt()
            )
        )

        // When a subclass supplies no header, an empty View is used instead, so the adapter always
        // has a header view.
        var headerView = this.getHeaderView(inflater, container)

        if (headerView == null) {
            headerView = View(activity)
        }

        mAdapter!!.headerView(headerView)
        mIssueGridView.adapter = mAdapter

        if (this.emptyView != null) {
            val emptyTextView: TextView = this.emptyView.findViewById(R.id.empty_view_text)
            val parent = this.parentFragment
            // The initial empty-state text follows the parent IssuesFragment's search state,
            // matching what the SearchEvent handler sets later.
            if (parent is IssuesFragment && parent.isSearchOpen) {
                emptyTextView.setText(R.string.issues_search_empty)
            } else {
                emptyTextView.setText(R.string.issues_search_default)
            }
        }
        // The archive row's visibility is set once here and is then kept current by the observer
        // and by ArchiveDeleteEvent.
        downloadedIssues()
        return mView
    }

    override fun onDestroy() {
        // This undoes the two registrations made in onCreate, so this fragment no longer receives
        // events or product-list callbacks after it is destroyed.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
        IssueManager.instance!!.productList.unregisterDataSetObserver(
            mProductDataObserver
        )
    }

    override fun onResume() {
        super.onResume()
        // The constraint is reapplied on every resume, so filter state that changed while the
        // fragment was paused is reflected in the grid.
        mAdapter!!.filter.filter(getConstraint())
    }

    /**
     * Subclasses override this to add a full-width view above the grid. The default returns null,
     * which produces the empty placeholder view.
     */
    open fun getHeaderView(inflater: LayoutInflater, container: ViewGroup?): View? {
        return null
    }

    override fun getTitle(): String? {
        return mTitle
    }

    /**
     * This returns the constraint passed to the adapter's filter after each refill and on resume.
     */
    abstract fun getConstraint(): FilterType?

    abstract fun createAdapter(products: ProductList): BaseIssueGridViewAdapter<FilterType>

    abstract fun reachedListViewTop(top: Boolean)

    /**
     * With space = 16, a non-header item gets 8 on the left, 8 on the right and 16 at the bottom,
     * plus 16 at the top only when it is at layout position 0. The header gets no offsets at all.
     */
    inner class SpacesItemDecoration(var space: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(
            outRect: Rect, view: View,
            parent: RecyclerView, state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            val position: Int = parent.getChildAdapterPosition(view)
            val adapter = parent.adapter

           if (adapter!!.getItemViewType(position) == BaseIssueGridViewAdapter.TYPE_HEADER) {
                outRect.top = 0
                outRect.left = 0
                outRect.right = 0
                outRect.bottom = 0
            } else {
                outRect.left = space / 2
                outRect.right = space / 2
                outRect.bottom = space

                // Add top margin only for the first item
                if (parent.getChildLayoutPosition(view) == 0) {
                    outRect.top = space
                } else {
                    outRect.top = 0
                }
            }
        }
    }

    private fun onArchiveClick(view: View) {
        // The archive button asks, through an EventBus event, to switch to the fragment identified
        // by the archive_title string.
        EventBus.getDefault().post(SwitchFragmentEvent( this.resources.getString(R.string.archive_title)))
    }
}
