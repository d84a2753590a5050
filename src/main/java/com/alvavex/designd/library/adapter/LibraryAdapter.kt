/*
 * Subclasses supply the creation and binding of view holders, while the row count and view type
 * come from data.
 */
package com.alvavex.designd.library.adapter

import androidx.recyclerview.widget.RecyclerView
import com.alvavex.designd.library.model.LibraryItem

/**
 * Base of the library lists: one row per item of data, the item's layout type as view type.
 */
abstract class LibraryAdapter<VH : RecyclerView.ViewHolder, T : LibraryItem>(val data: List<T>) :
    RecyclerView.Adapter<VH>() {

    override fun getItemCount(): Int = data.size

    /**
     * The layout type reaches onCreateViewHolder as its viewType, so items that share one reuse
     * the same holders.
     */
    override fun getItemViewType(position: Int): Int = data[position].getLayoutType()
}
