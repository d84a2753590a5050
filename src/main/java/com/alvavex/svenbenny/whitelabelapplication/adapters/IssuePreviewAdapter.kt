/*
 * Pager of product previews driven by its own Int filter. performFiltering records the constraint
 * and selects the matching products from data, and publishResults stores them and refreshes the
 * pager. Constraints other than FILTER_ONLY_FOCUSED reuse IssueGridViewAdapter.isMatch through a
 * private instance. Pages come from shownData, which keeps only the filtered products still in
 * data and falls back to all of data when none are left. Because getItemPosition returns
 * POSITION_NONE, each refresh rebuilds all pages.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.views.ProductPreviewItemView
import net.niiranen.genericfilter.GenericFilter
import java.util.TreeSet

/**
 * Pages of the issue preview, one product each. Filters: the IssueGridViewAdapter ones, or
 * FILTER_ONLY_FOCUSED for the focused product alone.
 */
class IssuePreviewAdapter(
    private val mContext: Context,
    products: Collection<ProductInfo>,
    private val mFocusedId: Long,
    private val mFocusedType: Int
) : PagerAdapter() {

    /** All products the filter chooses from. */
    val data: TreeSet<ProductInfo> = TreeSet(BaseIssueGridViewAdapter.productInfoComparator)
    private var mFilteredData: List<ProductInfo> = ArrayList()
    /**
     * Recorded by performFiltering so that updateFilter can repeat the last filter; it is null
     * until the first run.
     */
    private var mConstraint: Int? = null
    /**
     * Used only for its matching rules; it never backs a view.
     */
    private val mGridFilter = IssueGridViewAdapter(mContext)

    init {
        data.addAll(products)
    }

    val filter: GenericFilter<Int?> = object : GenericFilter<Int?>() {
        override fun performFiltering(constraint: Int?): Filter.FilterResults {
            mConstraint = constraint
            val list = synchronized(data) { data.filter { matches(it, constraint) } }
            val results = Filter.FilterResults()
            results.values = list
            results.count = list.size
            return results
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: Int?, results: Filter.FilterResults) {
            mFilteredData = (results.values as? List<ProductInfo>) ?: ArrayList()
            notifyDataSetChanged()
        }
    }

    private fun matches(product: ProductInfo, constraint: Int?): Boolean {
        if (constraint == FILTER_ONLY_FOCUSED) {
            // Both id and type must match, so products of different types that share an id stay
            // apart.
            return product.id == mFocusedId && product.type == mFocusedType
        }
        return mGridFilter.isMatch(product, constraint)
    }

    fun clear() {
        synchronized(data) { data.clear() }
    }

    fun addAll(products: Collection<ProductInfo>) {
        // Changes only data; call updateFilter to run the filter again over the new set.
        synchronized(data) { data.addAll(products) }
    }

    /** Filters again with the last constraint. */
    fun updateFilter() {
        filter.filter(mConstraint)
    }

    fun getPosition(id: Long, type: Int): Int {
        val shown = shownData()
        val index = shown.indexOfFirst { it.id == id && it.type == type }
        // An unknown product falls back to page 0 rather than -1.
        return if (index < 0) 0 else index
    }

    fun getProductInfo(position: Int): ProductInfo? = shownData().getOrNull(position)

    /** The filtered products, or, after a category narrowed data directly, the data itself. */
    private fun shownData(): List<ProductInfo> =
        synchronized(data) { mFilteredData.filter { data.contains(it) }.ifEmpty { data.toList() } }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(mContext)
            .inflate(R.layout.issue_preview_item, container, false) as ProductPreviewItemView
        // Null only for a position past the shown list, in which case the title and description
        // are set to null.
        val product = getProductInfo(position)
        view.setProduct(product)
        view.mIssueTitle?.text = product?.title
        view.findViewById<TextView>(R.id.product_description).text = product?.description
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }

    /**
     * Recomputed on every call from the current data and filter results.
     */
    override fun getCount(): Int = shownData().size

    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    override fun getItemPosition(item: Any): Int = POSITION_NONE

    companion object {
        const val FILTER_ALL = IssueGridViewAdapter.FILTER_ALL
        const val FILTER_ENTITLED = IssueGridViewAdapter.FILTER_ENTITLED
        /**
         * Lies outside IssueGridViewAdapter's filter codes (0 to 3), so the two sets of codes
         * never collide.
         */
        const val FILTER_ONLY_FOCUSED = 100
    }
}
