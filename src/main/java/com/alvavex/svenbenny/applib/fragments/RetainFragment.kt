/*
 * Keeps a single object for an activity across recreation inside a retained fragment with no view.
 * findOrCreateRetainFragment returns the fragment already under the tag, or adds a new one at
 * once. The caller then reads or writes retainObject on it.
 */
package com.alvavex.svenbenny.applib.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * A view-less fragment kept across configuration changes, holding one object (a decompressor, a
 * player...) for the recreated activity.
 */
class RetainFragment : Fragment() {
    /**
     * Any object; the fragment only holds it.
     */
    var retainObject: Any? = null

    init {
        @Suppress("DEPRECATION")
        retainInstance = true
    }

    companion object {
        fun findOrCreateRetainFragment(fm: FragmentManager, tag: String): RetainFragment {
            // A fragment under this tag that is not a RetainFragment counts as absent.
            var fragment = fm.findFragmentByTag(tag) as? RetainFragment
            if (fragment == null) {
                fragment = RetainFragment()
                // Committed now, not posted, so a second lookup with the same tag finds this
                // fragment. Unlike plain commitNow, it also works after the state has been saved.
                fm.beginTransaction().add(fragment, tag).commitNowAllowingStateLoss()
            }
            return fragment
        }
    }
}
