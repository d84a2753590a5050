/*
 * Binds a list of LibraryItem entries to list rows, picking a row layout from the view type and
 * filling the row according to the item's concrete class. onCreateViewHolder inflates one of four
 * layouts and wires click and long-click on the whole row to the constructor callbacks.
 * onBindViewHolder fills the cover, text, price and overflow button for each item. The overflow
 * button opens a popup menu through the companion helpers, and picks from that menu go to
 * onMenuItemClicked. Each callback looks up its item in data when the event happens, using the
 * holder's current adapter position.
 */
package com.alvavex.designd.library.adapter

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import com.alvavex.designd.library.R
import com.alvavex.designd.library.model.BannerModel
import com.alvavex.designd.library.model.IssueModel
import com.alvavex.designd.library.model.LibraryItem
import com.alvavex.designd.library.model.SubscriptionModel
import com.alvavex.designd.library.view.holder.PublishViewHolder
import com.squareup.picasso.Picasso

/**
 * All three callbacks may be null; then a click does nothing, and a long click or menu pick
 * returns false, so the event is not consumed.
 */
internal open class PublishAdapter(
    data: List<LibraryItem> = ArrayList(),
    val onItemClicked: ((PublishViewHolder, LibraryItem) -> Unit)? = null,
    val onItemLongClick: ((PublishViewHolder, LibraryItem) -> Boolean)? = null,
    val onMenuItemClicked: ((LibraryItem, MenuItem) -> Boolean)? = null
) : LibraryAdapter<PublishViewHolder, LibraryItem>(data) {

    override fun onBindViewHolder(holder: PublishViewHolder, position: Int) {
        val item = data[position]

        when (item) {
            is BannerModel -> {
                // A banner row sets only its cover image; its text, price and menu views are left
                // untouched.
                Picasso.get().load(item.imageUrl).into(holder.cover)
            }
            is IssueModel -> {
                holder.cardView!!.isSelected = item.selected
                holder.title!!.text = item.title
                holder.description!!.text = item.description
                holder.menu!!.visibility = View.VISIBLE
                holder.price!!.text = item.price
                // A null price hides the label with GONE, so it takes no space in the row.
                holder.price.visibility = if (item.price != null) View.VISIBLE else View.GONE

                holder.menu.setOnClickListener {
                    // Here `this` is the adapter, because the lambda has no receiver; the helper
                    // needs it to reach data and onMenuItemClicked.
                    showIssueMenu(holder, this, it)
                }
                Picasso.get().load(item.coverUrl).into(holder.cover)
            }
            is SubscriptionModel -> {
                holder.title!!.text = item.title
                holder.description!!.text = item.description
                // Rows are recycled, so each branch sets the menu visibility itself; otherwise a
                // row reused from an issue would keep showing the menu button.
                holder.menu!!.visibility = View.GONE
                holder.price!!.text = item.price
                holder.price.visibility = if (item.price != null) View.VISIBLE else View.GONE

                holder.menu.setOnClickListener {
                    showSubscriptionMenu(holder, this, it)
                }

                Picasso.get().load(item.coverUrl).into(holder.cover)
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PublishViewHolder {
        // Unknown view types fall back to the medium layout, so 5 gives the same row as 2. The
        // numbers match the getLayoutType values shown: 0 from BannerModel, and an IssueModel
        // layout that defaults to 2.
        val layoutId = when (viewType) {
            1 -> R.layout.library_item_small
            2 -> R.layout.library_item_medium
            3 -> R.layout.library_item_big
            0 -> R.layout.library_item_banner
            else -> R.layout.library_item_medium
        }
        // attachToRoot is false because the list attaches the row itself, while parent still
        // supplies the layout params.
        val itemView = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)

        return PublishViewHolder(itemView).apply {

            itemView.setOnClickListener {
                // adapterPosition is read at click time, not bind time, so the item stays correct
                // after inserts or removals shift rows; it is -1 once the item is gone, and the
                // click is then ignored.
                val position = adapterPosition
                if (position >= 0) onItemClicked?.invoke(this, data[position])
            }
            itemView.setOnLongClickListener {
                // Returns false when no long-click callback is set, so the press falls through as
                // not handled.
                onItemLongClick?.invoke(this, data[adapterPosition]) ?: false
            }
        }

    }

    companion object {
        private fun showIssueMenu(holder: PublishViewHolder, adapter: PublishAdapter, it: View) {
            val popupMenu = PopupMenu(holder.itemView.context, holder.menu)
            popupMenu.menuInflater.inflate(R.menu.issue_item_menu, popupMenu.menu)
            popupMenu.setOnMenuItemClickListener {
                // The position is read when a menu entry is picked, not when the popup opened, so
                // the item is whatever occupies that row at the moment of the pick.
                adapter.onMenuItemClicked?.invoke(adapter.data[holder.adapterPosition], it) ?: false
            }
            popupMenu.show()
        }

        private fun showSubscriptionMenu(
            holder: PublishViewHolder,
            adapter: PublishAdapter,
            it: View
        ) {
            val popupMenu = PopupMenu(holder.itemView.context, holder.menu)
            // Works like showIssueMenu, but inflates the subscription menu resource.
            popupMenu.menuInflater.inflate(R.menu.subscription_item_menu, popupMenu.menu)
            popupMenu.setOnMenuItemClickListener {
                adapter.onMenuItemClicked?.invoke(adapter.data[holder.adapterPosition], it) ?: false
            }
            popupMenu.show()
        }
    }
}
