/*
 * Shows local issues as cards in a RecyclerView-style list. A view type picks one of four layouts.
 * Click, long-click and popup-menu listeners are attached once per holder. Each one looks up its
 * item from the holder's current position at the moment of the event and passes it to an optional
 * callback. Binding fills in the title, description and selected state, hides the price, and picks
 * a cover source by checking the description for a substring.
 */
package com.alvavex.designd.library.adapter

import android.media.ThumbnailUtils
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import com.alvavex.designd.library.R
import com.alvavex.designd.library.model.LocalIssueModel
import com.alvavex.designd.library.view.holder.LocalIssueViewHolder
import com.squareup.picasso.Picasso

class LocalIssueAdapter(
    data: MutableList<LocalIssueModel> = mutableListOf(),
    // Events
    val onItemClicked: ((holder: LocalIssueViewHolder, item: LocalIssueModel) -> Unit)? = null,
    val onItemLongClick: ((holder: LocalIssueViewHolder, item: LocalIssueModel) -> Boolean)? = null,
    val onMenuItemClicked: ((item: LocalIssueModel, menuItem: MenuItem) -> Boolean)? = null
) : LibraryAdapter<LocalIssueViewHolder, LocalIssueModel>(data) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocalIssueViewHolder {
        // 0 maps to banner, 1 to small, 2 to medium and 3 to big. Any other value, for example 7,
        // falls back to medium.
        val layout: Int = when (viewType) {
            0 -> R.layout.library_item_banner
            3 -> R.layout.library_item_big
            2 -> R.layout.library_item_medium
            1 -> R.layout.library_item_small
            else -> R.layout.library_item_medium
        }

        // attachToRoot is false because the list attaches the row itself. The parent is still
        // passed so that the layout params are resolved.
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        val holder = LocalIssueViewHolder(view)

        holder.itemView.setOnClickListener {
            // adapterPosition is read when the click happens, not when the holder is created, so
            // it follows moves and removals; it is -1 once the item is gone, and the click is
            // then ignored.
            val position = holder.adapterPosition
            if (position >= 0) onItemClicked?.invoke(holder, data[position])
        }

        holder.itemView.setOnLongClickListener {
            // If no callback is set, this returns false, so the long click is not consumed.
            onItemLongClick?.invoke(holder, data[holder.adapterPosition]) ?: false
        }

        // Layouts without a menu view get no popup. Each tap builds a new PopupMenu anchored to
        // that view.
        holder.menu?.setOnClickListener {
            PopupMenu(holder.itemView.context, holder.menu).apply {
                menuInflater.inflate(R.menu.local_issue_item_menu, menu)

                setOnMenuItemClickListener {
                    // The item is looked up when a menu entry is chosen, not when the popup opens.
                    // With no callback, this returns false.
                    onMenuItemClicked?.invoke(data[holder.adapterPosition], it) ?: false
                }

                show()
            }
        }

        return holder
    }

    override fun onBindViewHolder(holder: LocalIssueViewHolder, position: Int) {
        val item = data[position]

        // Copies the model's selected flag onto the card, so selected-state drawables follow it on
        // every rebind.
        holder.cardView!!.isSelected = item.selected

        holder.title!!.text = item.title

        holder.description!!.text = item.description

        // Local issues never show a price.
        holder.price?.visibility = View.GONE

        // The first matching substring wins. For example, a description containing both "pdf" and
        // "video" takes the pdf branch.
        if (item.description.contains("pdf")) {
            Picasso.get().load("file://" + item.getCoverPath())
                .placeholder(R.drawable.pdf_type)
                .into(holder.cover)
        } else if (item.description.contains("html")) {
            // HTML and grid issues always show a fixed type drawable. The cover fallback appears
            // only as the placeholder.
            Picasso.get().load(R.drawable.html_type).placeholder(item.getCoverFallback()).into(holder.cover)
        } else if (item.description.contains("video")) {
            // This thumbnail is decoded here rather than through Picasso, from the file named
            // "data" inside the item's folder, so it is rebuilt on every bind.
            var bitmap = ThumbnailUtils.createVideoThumbnail(item.path + "/data", MediaStore.Video.Thumbnails.MICRO_KIND);
            holder.cover!!.setImageBitmap(bitmap)
        } else if (item.description.contains("grid")) {
            Picasso.get().load(R.drawable.grid_type).placeholder(item.getCoverFallback()).into(holder.cover)
        }else {
            Picasso.get().load(item.getCoverPath()).placeholder(item.getCoverFallback()).into(holder.cover)
        }


    }

    companion object {
        private const val TAG = "LocalIssueAdapter"
    }

}
