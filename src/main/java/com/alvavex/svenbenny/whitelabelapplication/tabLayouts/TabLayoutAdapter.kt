/*
 * Serves a fixed list of fragments and tab titles to a ViewPager, matched by index. titles must be
 * at least as long as fragments, or getPageTitle goes out of bounds. Only the visible page is
 * resumed.
 */
package com.alvavex.svenbenny.whitelabelapplication.tabLayouts

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/** The pages of the library section (library, latest stories) with their tab titles. */
class TabLayoutAdapter(fm: FragmentManager, private val titles: List<String>, private val fragments: List<Fragment>) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
