/*
 * Keeps all products in a TreeSet ordered by ProductInfoComparator and shows a filtered list after
 * a header at adapter position 0, so every item position is offset by one. Callers fill data with
 * addAll or clear, then run filter with a constraint. performFiltering copies the matches out of
 * data under its lock, and publishResults swaps in the shown list and refreshes the empty view.
 * Subclasses supply matches for the filter and bindProduct for each cell, and the empty view is
 * visible only while the search is open and the filtered list is empty.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import androidx.recyclerview.widget.RecyclerView
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.ProductInfoComparator
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView
import net.niiranen.genericfilter.GenericFilter
import java.util.TreeSet

/**
 * Grid of issue covers under one header row (position 0). Holds a copy of the library's products;
 * a subclass decides which of them a filter constraint shows. While the search is open and nothing
 * matches, the empty view shows.
 */
abstract class BaseIssueGridViewAdapter<FilterType>(protected val mContext: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The comparator decides both order and equality, so two products it ranks equal collapse into
     * one entry. Every access is synchronized on this set.
     */
    val data: TreeSet<ProductInfo> = TreeSet(productInfoComparator)
    /**
     * Replaced as a whole by publishResults, never changed in place; it stays empty until the
     * first filter run publishes.
     */
    private var mFilteredData: List<ProductInfo> = ArrayList()
    private var mHeaderView: View? = null
    private var mEmptyView: View? = null
    private var mSearchOpen = false
    private var mNumColumns = 1
    protected val mBadgePrefs: SharedPreferences =
        mContext.getSharedPreferences(IssueManager.BADGE_NEW, Context.MODE_PRIVATE)

    val filter: GenericFilter<FilterType?> = object : GenericFilter<FilterType?>() {
        override fun performFiltering(constraint: FilterType?): Filter.FilterResults {
            val results = Filter.FilterResults()
            // Copies the matches under the lock so that a concurrent addAll or clear cannot change
            // the set during iteration.
            val list = synchronized(data) { data.filter { matches(it, constraint) } }
            results.values = list
            results.count = list.size
            return results
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: FilterType?, results: Filter.FilterResults) {
            // A null or non-list result is treated as no matches rather than failing.
            mFilteredData = (results.values as? List<ProductInfo>) ?: ArrayList()
            updateEmptyView()
            notifyDataSetChanged()
        }
    }

    /** Whether the product belongs in this grid for the constraint. */
    protected abstract fun matches(product: ProductInfo, constraint: FilterType?): Boolean

    /** Fills the cell of one product (buttons, cover, badge). */
    protected abstract fun bindProduct(view: ProductItemView, product: ProductInfo)

    fun addAll(products: Collection<ProductInfo>) {
        // Changes only the source set; the grid shows nothing new until filter runs again.
        synchronized(data) { data.addAll(products) }
    }

    fun clear() {
        synchronized(data) { data.clear() }
    }

    fun setNumColumns(numColumns: Int) {
        mNumColumns = numColumns
    }

    fun headerView(headerView: View) {
        mHeaderView = headerView
        // Refreshing makes position 0 be recreated with the new header.
        notifyDataSetChanged()
    }

    fun searchOpen(open: Boolean, emptyView: View?) {
        mSearchOpen = open
        mEmptyView = emptyView
        updateEmptyView()
    }

    private fun updateEmptyView() {
        // For example, search open with 0 matches shows the empty view, while a closed search or
        // at least one match hides it. A null empty view is ignored.
        mEmptyView?.visibility = if (mSearchOpen && mFilteredData.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Position 0 is the header, so position 1 maps to the first filtered product; positions out of
     * range give null.
     */
    fun getItem(position: Int): ProductInfo? = mFilteredData.getOrNull(position - 1)

    /**
     * The extra row is the header, so the count is at least 1 even with no products.
     */
    override fun getItemCount(): Int = mFilteredData.size + 1

    override fun getItemViewType(position: Int): Int = if (position == 0) TYPE_HEADER else TYPE_ITEM

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_HEADER) {
            // Without a header, an empty View takes the slot so that position 0 still exists.
            val header = mHeaderView ?: View(mContext)
            (header.parent as? ViewGroup)?.removeView(header)
            header.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return HeaderViewHolder(header)
        }
        val view = LayoutInflater.from(mContext).inflate(R.layout.issue_list_item, parent, false)
        // The item layout's root must be a ProductItemView, or this cast throws.
        return ItemViewHolder(view as ProductItemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemViewHolder) {
            // Header holders and positions with no product are left unbound.
            val product = getItem(position) ?: return
            bindProduct(holder.view, product)
        }
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class ItemViewHolder(val view: ProductItemView) : RecyclerView.ViewHolder(view)

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ITEM = 1
        /** Preferences file of the products' download states (ProductInfo). */
        const val ADAPTER_SETTINGS = "adapter_settings"
        /** Preferences file of the issues already opened (the "new" marks). */
        const val ISSUE_READ_STATE = "issue_read_state"

        val productInfoComparator: Comparator<ProductInfo>
            get() = ProductInfoComparator()
    }
}
