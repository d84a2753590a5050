/*
 * Finds every row view a single time at construction, so binding never repeats findViewById. Any
 * field may be absent from a given layout, which means each access needs a safe call or null
 * check.
 */
package com.alvavex.designd.library.view.holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alvavex.designd.library.R

/** The views of a library_item_* row; those a layout lacks are null. */
class PublishViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val cardView: View? = view.findViewById(R.id.library_item_card)
    val cover: ImageView? = view.findViewById(R.id.library_item_cover)
    val title: TextView? = view.findViewById(R.id.library_item_title)
    val description: TextView? = view.findViewById(R.id.library_item_description)
    val price: TextView? = view.findViewById(R.id.library_item_price)
    val menu: View? = view.findViewById(R.id.library_item_menu)
}
