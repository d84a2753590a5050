package com.alvavex.svenbenny.applib.fragments

import androidx.fragment.app.Fragment

/**
 * A screen of the main activity; each screen decides whether pull-to-refresh is offered.
 */
abstract class BaseFragment : Fragment() {
    abstract fun showPullToRefresh(show: Boolean)
}
