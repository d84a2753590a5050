/*
 * Shows a frameless dialog whose ViewPager pages through issue previews taken from IssueManager's
 * shared product list. The list is narrowed either by an integer filter or, when a category id is
 * given, by the issue ids of that category fetched from FulfillmentService. State comes from the
 * arguments bundle on first creation and from saved state afterwards, and onSaveInstanceState
 * writes back the filter, the category id and the product on screen. One observer refills the
 * adapter when the product list changes; another moves the pager back to the focused product after
 * each adapter data change.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.app.Dialog
import android.database.DataSetObserver
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.fulfillmentkit.model.Category
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.apprater.AppRater
import com.alvavex.svenbenny.applib.util.RxUtils
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueGridViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssueGridViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuePreviewAdapter
import com.alvavex.svenbenny.whitelabelapplication.events.RefreshBaseAdapterEvent
import com.alvavex.svenbenny.whitelabelapplication.views.IssuePreviewPageContainer
import de.greenrobot.event.EventBus
import java.util.TreeSet
import net.niiranen.genericfilter.GenericFilter
import rx.Observable
import rx.functions.Action1

class IssuePreviewFragment : DialogFragment() {

    /**
     * Integer filter handed to the adapter's filter when no category id was given.
     */
    private var mFilter: Int = 0
    /**
     * Together with mFocusedType this identifies the product the pager should show; page selection
     * updates both, so a refill returns to the last page viewed.
     */
    private var mFocusedId: Long = 0
    private var mFocusedType: Int = 0
    private var mCategoryId: Long = 0
    /**
     * True only when the bundle held a category id; it chooses category filtering over mFilter and
     * decides whether the id is saved again.
     */
    private var mHasCategory: Boolean = false
    private var mAdapter: IssuePreviewAdapter? = null
    private var mPager: ViewPager? = null
    private val mProductDataObserver = object : DataSetObserver() {
        override fun onChanged() {
            // Replaces the adapter contents with the list's current filtered data and reapplies
            // the adapter's filter; nothing happens before the adapter exists.
            Thread {
                if (mAdapter != null) {
                    mAdapter!!.clear()
                    mAdapter!!.addAll(IssueManager.getInstance()!!.productList.filteredData)
                    mAdapter!!.updateFilter()
                }
            }.run()
        }
    }
    private val mAdapterDataSetObserver = object : DataSetObserver() {
        override fun onChanged() {
            // Looks up the focused product's new position, so if filtering moves it from index 4
            // to index 1 the pager follows it to 1.
            mPager!!.setCurrentItem(mAdapter!!.getPosition(mFocusedId, mFocusedType))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null state means first creation, so values come from the arguments; containsKey
        // detects the category, because getLong returns 0 for a missing key.
        when (savedInstanceState) {
            null -> {
                val bundle = arguments!!
                mFilter = bundle.getInt(FILTER_KEY)
                mHasCategory = bundle.containsKey(CATEGORY_ID_KEY)
                mCategoryId = bundle.getLong(CATEGORY_ID_KEY)
                mFocusedId = bundle.getLong(FOCUSED_PRODUCT_ID_KEY)
                mFocusedType = bundle.getInt(FOCUSED_PRODUCT_TYPE_KEY)
            }
            else -> {
                mFilter = savedInstanceState.getInt(FILTER_KEY)
                mHasCategory = savedInstanceState.containsKey(CATEGORY_ID_KEY)
                mCategoryId = savedInstanceState.getLong(CATEGORY_ID_KEY)
                mFocusedId = savedInstanceState.getLong(FOCUSED_PRODUCT_ID_KEY)
                mFocusedType = savedInstanceState.getInt(FOCUSED_PRODUCT_TYPE_KEY)
            }
        }

        val productList = IssueManager.getInstance()!!.productList
        // The adapter is built here, before any view exists, because both observers and both
        // filters use it.
        mAdapter = IssuePreviewAdapter(activity!!, productList.filteredData, mFocusedId, mFocusedType)
        if (!mHasCategory) {
            mAdapter!!.filter.filter(mFilter)
        } else {
            // Category mode first shows every product, then narrows the list once the matching
            // category arrives.
            mAdapter!!.filter.filter(IssueGridViewAdapter.FILTER_ALL)
            val fulfillmentService = FulfillmentService.service
            // Flattens the category list into single categories and keeps those whose id matches;
            // errors are only logged. With no service, or no match, the unfiltered list stays.
            fulfillmentService?.getCategories()
                    ?.flatMap { categoriesToObservable(it) }
                    ?.filter { category -> category.id == mCategoryId }
                    ?.compose(RxUtils.applySchedulers())
                    ?.subscribe(Action1 { onCategoryFilterSelected(it) },
                            Action1 { logCategoriesError(it) })
        }
        // Registered only after mAdapter is set, since the observer fills it; onDestroy removes
        // it.
        productList.registerDataSetObserver(mProductDataObserver)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog: Dialog = super.onCreateDialog(savedInstanceState)
        // Transparent window background, so only the page content is drawn.
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.issue_preview_fragment, container, false)
        mPager = view.findViewById<View>(R.id.issue_preview_item_pager) as ViewPager
        // Registered per view; onDestroyView removes it, since it uses mPager.
        mAdapter!!.registerDataSetObserver(mAdapterDataSetObserver)
        mPager!!.adapter = mAdapter
        mPager!!.offscreenPageLimit = 2
        mPager!!.setOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                val info = mAdapter!!.getProductInfo(position)!!
                mFocusedId = info.id
                mFocusedType = info.type
            }
        })
        mPager!!.pageMargin = resources.getDimensionPixelSize(R.dimen.issue_preview_negative_page_margin)
        // Only an IssuePreviewPageContainer is given the pager; any other layout root is left
        // alone.
        val pagerContainer = view.findViewById<View>(R.id.pager_container)
        if (pagerContainer is IssuePreviewPageContainer) {
            pagerContainer.setViewPager(mPager!!)
        }
        // Sets the starting page after the adapter is attached, so the focused product opens
        // first.
        mPager!!.currentItem = mAdapter!!.getPosition(mFocusedId, mFocusedType)
        return view
    }

    override fun onDestroy() {
        IssueManager.getInstance()!!.productList.unregisterDataSetObserver(mProductDataObserver)
        // Counts a rater event only when the host is an AlvaVexActivity; the posted event then
        // lets subscribers refresh after the dialog closes.
        if (activity is AlvaVexActivity) {
            AppRater.getInstance(activity as AlvaVexActivity).incrementEventHit()
        }
        EventBus.getDefault().post(RefreshBaseAdapterEvent(true))
        super.onDestroy()
    }

    override fun onDestroyView() {
        mAdapter!!.unregisterDataSetObserver(mAdapterDataSetObserver)
        super.onDestroyView()
    }

    override fun onDetach() {
        if (activity == null) return
        super.onDetach()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(FILTER_KEY, mFilter)
        if (mHasCategory) {
            outState.putLong(CATEGORY_ID_KEY, mCategoryId)
        }
        // Saves the product on the current page; when none is found the keys are omitted and
        // restoring yields id 0 and type 0.
        val info = mAdapter!!.getProductInfo(mPager!!.currentItem)
        if (info != null) {
            outState.putLong(FOCUSED_PRODUCT_ID_KEY, info.id)
            outState.putInt(FOCUSED_PRODUCT_TYPE_KEY, info.type)
        }
    }

    /**
     * Applies the matching category to the adapter's current data and notifies the adapter, which
     * moves the pager to the focused product.
     */
    private fun onCategoryFilterSelected(category: Category) {
        mCategoryFilter.filter(category)
        mAdapter!!.notifyDataSetChanged()
    }

    /**
     * Used to filter all issues by a category.
     */
    internal var mCategoryFilter: GenericFilter<Category> = object : GenericFilter<Category>() {

        private var mFilterConstraint: Category? = null

        // Keeps the adapter items whose id is among the category's issue_ids, in a TreeSet ordered
        // by productInfoComparator, which also drops items that comparator treats as equal. Empty
        // data, a null constraint or null issue_ids give count 0 and no values. For example,
        // issue_ids {3, 7} over items 1, 3, 5 keeps only 3.
        override fun performFiltering(constraint: Category): Filter.FilterResults {
            mFilterConstraint = constraint
            val filterResults = Filter.FilterResults()
            if (!mAdapter!!.data.isEmpty() && mFilterConstraint != null && mFilterConstraint!!.issue_ids != null) {
                val productInfoList = TreeSet(BaseIssueGridViewAdapter.productInfoComparator)
                for (productInfo in mAdapter!!.data) {
                    if (mFilterConstraint!!.issue_ids!!.contains(productInfo.id)) {
                        productInfoList.add(productInfo)
                    }
                }
                filterResults.count = productInfoList.size
                filterResults.values = productInfoList
            } else {
                filterResults.count = 0
            }
            return filterResults
        }

        override fun publishResults(constraint: Category, filterResults: Filter.FilterResults) {
            // Clears the data first, so results without values leave the adapter empty. Each run
            // filters the adapter's current data, not the full product list.
            mAdapter!!.data.clear()
            if (filterResults.count != -1 && filterResults.values != null) {
                mAdapter!!.data.addAll(filterResults.values as TreeSet<ProductInfo>)
            }
            mAdapter!!.notifyDataSetChanged()
        }
    }

    companion object {

        private val LOG_TAG = "IssuePreviewAdapter"
        private val FILTER_KEY = "filter"
        private val FOCUSED_PRODUCT_ID_KEY = "focused_product_id"
        private val FOCUSED_PRODUCT_TYPE_KEY = "focused_product_type"
        private val CATEGORY_ID_KEY = "category_id"

        /**
         * Builds a dialog that filters by integer; with no category key stored, mHasCategory stays
         * false.
         */
        fun newInstance(filter: Int, focusedId: Long, focusedType: Int): IssuePreviewFragment {
            val fragment = IssuePreviewFragment()
            fragment.setStyle(STYLE_NO_FRAME, R.style.IssuePreviewStyle)
            val bundle = Bundle()
            bundle.putInt(FILTER_KEY, filter)
            bundle.putLong(FOCUSED_PRODUCT_ID_KEY, focusedId)
            bundle.putInt(FOCUSED_PRODUCT_TYPE_KEY, focusedType)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Stores only the category id, which must be non-null; with no filter key, mFilter reads
         * back as 0.
         */
        fun newInstance(category: Category, focusedId: Long, focusedType: Int): IssuePreviewFragment {
            val fragment = IssuePreviewFragment()
            fragment.setStyle(STYLE_NO_FRAME, R.style.IssuePreviewStyle)
            val bundle = Bundle()
            bundle.putLong(CATEGORY_ID_KEY, category.id!!)
            bundle.putLong(FOCUSED_PRODUCT_ID_KEY, focusedId)
            bundle.putInt(FOCUSED_PRODUCT_TYPE_KEY, focusedType)
            fragment.arguments = bundle
            return fragment
        }

        private fun logCategoriesError(throwable: Throwable) {
            LogUtils.e(LOG_TAG, "Unable to get categories", throwable)
        }

        /**
         * Emits each category on its own so the id check can be applied to one category at a time.
         */
        private fun categoriesToObservable(categories: Categories): Observable<Category> {
            return Observable.from(categories.categories)
        }
    }
}
