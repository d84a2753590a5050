/*
 * Maps a row key to the Parcelable state of that row's layout manager. The parent adapter saves a
 * row's state on recycle and restores it on bind. The host passes its saved Bundle to the
 * constructor and calls onSaveInstanceState, so the map survives recreation as one nested Bundle.
 */
package com.alvavex.svenbenny.whitelabelapplication.tabLayouts

import android.os.Bundle
import android.os.Parcelable
import androidx.recyclerview.widget.RecyclerView

/** Keeps the horizontal scroll position of each library row (by row key) across rebinds and recreation. */
class ScrollStateHolder(savedInstanceState: Bundle?) {
    private val scrollStates = HashMap<String, Parcelable>()

    init {
        savedInstanceState?.getBundle(STATE_BUNDLE_KEY)?.let { bundle ->
            for (key in bundle.keySet()) bundle.getParcelable<Parcelable>(key)?.let { scrollStates[key] = it }
        }
    }

    fun saveScrollState(recyclerView: RecyclerView, key: String) {
        // Nothing is stored if the view has no layout manager, and any earlier state for the key
        // is kept.
        recyclerView.layoutManager?.onSaveInstanceState()?.let { scrollStates[key] = it }
    }

    fun restoreScrollState(recyclerView: RecyclerView, key: String) {
        val state = scrollStates[key]
        // An unknown key resets the row to its first item, because the RecyclerView may be a
        // recycled one left scrolled elsewhere.
        if (state != null) recyclerView.layoutManager?.onRestoreInstanceState(state) else recyclerView.scrollToPosition(0)
    }

    fun onSaveInstanceState(outState: Bundle) {
        val bundle = Bundle()
        for ((key, state) in scrollStates) bundle.putParcelable(key, state)
        outState.putBundle(STATE_BUNDLE_KEY, bundle)
    }

    companion object {
        private const val STATE_BUNDLE_KEY = "library_tab_scroll_states"
    }
}
