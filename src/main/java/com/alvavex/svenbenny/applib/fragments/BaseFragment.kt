/*
 * Abstract base adding toolbar and inflation helpers; the toolbar helper acts only when the host
 * is AlvaVexActivity.
 */
package com.alvavex.svenbenny.applib.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.alvavex.svenbenny.applib.AlvaVexActivity

/**
 * A screen of the main activity; each screen decides whether pull-to-refresh is offered.
 */
abstract class BaseFragment : Fragment() {
    abstract fun showPullToRefresh(show: Boolean)

    /** Puts the screen's title in the host's toolbar and shows the toolbar. */
    fun changeActionBar(titleId: Int) {
        // Outside an AlvaVexActivity, or while detached, nothing changes.
        val host = activity as? AlvaVexActivity ?: return
        // A null toolbarTitle is skipped, but the action bar is still shown.
        host.toolbarTitle?.text = getString(titleId)
        host.supportActionBar?.show()
    }

    /**
     * Inflates with the container's context, so that context's theme is applied.
     */
    fun inflateView(layoutId: Int, container: ViewGroup, attachToRoot: Boolean): View =
        LayoutInflater.from(container.context).inflate(layoutId, container, attachToRoot)
}
