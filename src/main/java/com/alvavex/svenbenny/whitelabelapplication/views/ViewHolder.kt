/*
 * Finds child views by id and caches them in a SparseArray stored on the parent view under the tag
 * R.id.view_holder, so repeated calls skip findViewById.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.util.SparseArray
import android.view.View
import com.alvavex.svenbenny.whitelabelapplication.R

/**
 * Caches a view's child look-ups in its tag, so recycled grid cells find their children once.
 */
object ViewHolder {
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    operator fun <T : View> get(view: View, id: Int): T? {
        var holder = view.getTag(R.id.view_holder) as SparseArray<View?>?
        if (holder == null) {
            holder = SparseArray()
            view.setTag(R.id.view_holder, holder)
        }
        var child = holder.get(id)
        // A child that was not found is looked up again on every call, because a stored null reads
        // the same as an absent entry.
        if (child == null) {
            child = view.findViewById(id)
            holder.put(id, child)
        }
        return child as T?
    }
}
