/*
 * Adapts the library rows to a vertical RecyclerView whose optional first item is a header view
 * supplied by the host, and whose other items are category rows, each holding its own horizontal
 * RecyclerView of covers. Positions are shifted by headerCount, so when a header is set, adapter
 * position 1 shows mItems[0]. Each row's horizontal scroll offset is saved into the shared
 * ScrollStateHolder when its holder is recycled and restored when it is bound, keyed by the row
 * title. The filter rebuilds mItems from the unfiltered parentItems and keeps only rows with at
 * least one matching cover.
 */
package com.alvavex.svenbenny.whitelabelapplication.tabLayouts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alvavex.svenbenny.whitelabelapplication.R
import java.util.Locale

/**
 * The rows of the tabbed library: the header (banners, featured content) first, then one row of
 * covers per category. The search filter keeps the covers whose title holds the text.
 */
class LibraryTabParentAdapter(
    private val activity: FragmentActivity,
    private val parentItems: ArrayList<LibraryTabParentItem>,
    private val libraryLoaderView: View?,
    private val scrollStateHolder: ScrollStateHolder
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {
    /**
     * Null means there is no header. It is set through headerView, which rebinds everything
     * because the item count and every position shift.
     */
    private var mHeaderView: View? = null
    /**
     * Rows currently shown. It starts as the full list and is replaced by filter results, while
     * parentItems stays the unfiltered source.
     */
    private var mItems: List<LibraryTabParentItem> = parentItems

    fun headerView(headerView: View?) {
        mHeaderView = headerView
        notifyDataSetChanged()
    }

    /**
     * Always 0 or 1. Every lookup from adapter position to row subtracts it.
     */
    private val headerCount get() = if (mHeaderView != null) 1 else 0

    override fun getItemViewType(position: Int): Int = if (position < headerCount) TYPE_HEADER else TYPE_ROW

    override fun getItemCount(): Int = headerCount + mItems.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_HEADER) {
            // The header is not inflated here. An empty container is created and the header view
            // is attached on bind, so the same header instance can move into a new container.
            val container = RelativeLayout(parent.context)
            container.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return HeaderViewHolder(container)
        }
        return ParentViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.library_tab_parent_item, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            val header = mHeaderView ?: return
            val container = holder.itemView as ViewGroup
            // A view can have only one parent, so the header is detached from any earlier
            // container before it is added. If it already sits in this container, nothing is
            // redone.
            if (header.parent !== container) {
                (header.parent as? ViewGroup)?.removeView(header)
                container.removeAllViews()
                container.addView(header)
            }
            return
        }
        holder as ParentViewHolder
        val item = mItems[position - headerCount]
        // When the title is null, the key falls back to the row index as text, e.g. "2" for the
        // third row. Rows with equal titles share one saved scroll state.
        holder.key = item.title ?: (position - headerCount).toString()
        holder.title.text = item.title
        // A new child adapter is created on every bind, so a recycled row never keeps the previous
        // row's covers.
        holder.childRecyclerView.adapter = LibraryTabChildAdapter(activity, item.childItemList, libraryLoaderView)
        // Restoring must come after the adapter is set. With no saved state, the row is scrolled
        // back to its first cover, so a recycled view does not keep another row's offset.
        scrollStateHolder.restoreScrollState(holder.childRecyclerView, holder.key!!)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // Saved here, before the holder is reused, so that scrolling back to this row finds its
        // offset.
        if (holder is ParentViewHolder) holder.key?.let { scrollStateHolder.saveScrollState(holder.childRecyclerView, it) }
    }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            // Matching ignores case in the default locale. A null or blank query becomes an empty
            // string.
            val text = constraint?.toString()?.trim()?.lowercase(Locale.getDefault()) ?: ""
            // An empty query restores all rows. Otherwise each row is copied with only its
            // matching covers, e.g. the query "cat" keeps a cover titled "Cats" and drops any row
            // left with none. Covers with a null title never match.
            val filtered = if (text.isEmpty()) parentItems else parentItems.mapNotNull { parent ->
                val children = parent.childItemList.filterTo(ArrayList()) { it.title?.lowercase(Locale.getDefault())?.contains(text) == true }
                if (children.isEmpty()) null else LibraryTabParentItem(parent.title, children)
            }
            return FilterResults().apply { values = filtered; count = filtered.size }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // The cast holds because performFiltering always stores a List of rows here.
            mItems = results.values as List<LibraryTabParentItem>
            notifyDataSetChanged()
        }
    }

    private class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private inner class ParentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var key: String? = null
        val title: TextView = itemView.findViewById(R.id.parent_item_title)
        val childRecyclerView: RecyclerView = itemView.findViewById<RecyclerView>(R.id.child_recyclerview).apply {
            layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
        }
    }

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ROW = 1
    }
}
