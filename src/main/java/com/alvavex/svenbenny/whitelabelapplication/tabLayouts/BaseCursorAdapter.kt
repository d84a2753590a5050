/*
 * Binds each holder by moving the cursor to its position and passing the cursor to the subclass,
 * and reports the row count only while the data is marked valid. mDataValid follows the cursor's
 * observer callbacks, so an invalidated cursor makes the list report zero items. Stable ids come
 * from the _id column when the cursor has one; otherwise they are NO_ID.
 */
package com.alvavex.svenbenny.whitelabelapplication.tabLayouts

import android.database.Cursor
import android.database.DataSetObserver
import androidx.recyclerview.widget.RecyclerView

/** A RecyclerView adapter over the rows of a cursor; swapCursor closes the old cursor. */
abstract class BaseCursorAdapter<VH : RecyclerView.ViewHolder>(cursor: Cursor?) : RecyclerView.Adapter<VH>() {
    private var mCursor: Cursor? = null
    private var mDataValid = false
    private var mRowIdColumn = -1
    private val mObserver = object : DataSetObserver() {
        override fun onChanged() {
            mDataValid = true
            notifyDataSetChanged()
        }

        override fun onInvalidated() {
            mDataValid = false
            notifyDataSetChanged()
        }
    }

    init {
        // Stable ids are switched on before the first swap, because RecyclerView allows this only
        // while the adapter has no observers.
        setHasStableIds(true)
        swapCursor(cursor)
    }

    abstract fun onBindViewHolder(holder: VH, cursor: Cursor)

    override fun onBindViewHolder(holder: VH, position: Int) {
        check(mDataValid) { "Cannot bind view holder when cursor is in invalid state." }
        // The cursor must still hold the position; a count that shrank since the last notify fails
        // this check.
        check(mCursor!!.moveToPosition(position)) { "Could not move cursor to position $position" }
        onBindViewHolder(holder, mCursor!!)
    }

    override fun getItemCount(): Int = if (mDataValid) mCursor!!.count else 0

    override fun getItemId(position: Int): Long =
        if (mDataValid && mRowIdColumn >= 0 && mCursor!!.moveToPosition(position)) mCursor!!.getLong(mRowIdColumn) else RecyclerView.NO_ID

    open fun swapCursor(newCursor: Cursor?) {
        if (newCursor === mCursor) return
        val oldCursor = mCursor
        // The count is taken before the swap, because afterwards itemCount reflects the new
        // cursor; it sizes the removal when the new cursor is null.
        val oldCount = itemCount
        // The observer is unregistered first, so callbacks from the old cursor cannot change
        // mDataValid after the swap.
        oldCursor?.unregisterDataSetObserver(mObserver)
        mCursor = newCursor
        if (newCursor != null) {
            newCursor.registerDataSetObserver(mObserver)
            mRowIdColumn = newCursor.getColumnIndex("_id")
            mDataValid = true
            notifyDataSetChanged()
        } else {
            mRowIdColumn = -1
            mDataValid = false
            notifyItemRangeRemoved(0, oldCount)
        }
        // The old cursor is closed only after the adapter has stopped referring to it; passing the
        // same cursor again returns early, before any close.
        oldCursor?.close()
    }
}
