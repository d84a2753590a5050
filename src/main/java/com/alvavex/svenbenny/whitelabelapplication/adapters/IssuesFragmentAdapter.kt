/*
 * Supplies the pages for the issue section's tab pager. The network flag given at construction
 * picks the fixed tabs, and setCategories or setRefreshedCategories later append one
 * CategoryFragment per category. getItem casts every entry to Fragment, so each TitleFragment in
 * the list must also be a Fragment. saveState stores the current Categories as Gson JSON, and
 * restoreState reads it back and rebuilds the category tabs.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter
import com.google.gson.GsonBuilder
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.AllIssueFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.CategoryFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.DownloadedIssuesFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.EntitlementsFragment

/**
 * This Adapter contains all Tabs for the Issue Section
 */
class IssuesFragmentAdapter(c: Context, fm: FragmentManager, haveNetworkConnection: Boolean) :
    FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Every page entry implements this so getPageTitle can read its tab label.
     */
    interface TitleFragment {
        fun getTitle(): String?
    }

    private val fragmentList = ArrayList<TitleFragment>()
    private var categories: Categories? = null

    init {
        // Online there are three fixed tabs (all, entitlements, downloaded), so category tabs
        // start at index 3; offline only the downloaded tab exists, so they start at index 1.
        if (haveNetworkConnection) {
            fragmentList.add(AllIssueFragment(c.resources.getString(R.string.all_issues_title)))
            fragmentList.add(EntitlementsFragment(c.resources.getString(R.string.my_issues_title)))
            fragmentList.add(DownloadedIssuesFragment(c.resources.getString(R.string.downloaded_issues_title)))
        } else {
            fragmentList.add(DownloadedIssuesFragment(c.resources.getString(R.string.downloaded_issues_title)))
        }
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
        super.restoreState(state, loader)
        // Only the Bundle built by saveState carries categories; any other state skips the
        // rebuild.
        if (state !is Bundle) return
        val bundle = state as Bundle
        if (bundle.containsKey(CATEGORIES_KEY)) {
            // Gson recreates the Categories that saveState wrote as JSON, and setCategories then
            // appends its tabs.
            val categories = sGson.fromJson(bundle.getString(CATEGORIES_KEY), Categories::class.java)
            setCategories(categories)
        }
    }

    override fun saveState(): Parcelable? {
        val bundle = Bundle()
        if (categories != null) {
            bundle.putString(CATEGORIES_KEY, sGson.toJson(categories))
        }
        return bundle
    }

    fun setCategories(categories: Categories) {
        // On a repeat call, an equal Categories returns without notifying; otherwise old category
        // tabs are removed back to front so removeAt never shifts an index still to be visited.
        if (this.categories != null) {
            if (this.categories == categories) return
            val size = fragmentList.size
            for (i in size - 1 downTo 0) {
                val f = fragmentList[i]
                if (f is CategoryFragment) {
                    fragmentList.removeAt(i)
                }
            }
        }
        this.categories = categories

        // getCategories() must be non-null here or the !! throws NullPointerException, after
        // categories has already been replaced.
        for (category in categories.getCategories()!!) {
            fragmentList.add(CategoryFragment.newInstance(category))
        }
        notifyDataSetChanged()
    }

    fun setRefreshedCategories(categories: Categories) {
        val newFragmentList = ArrayList<TitleFragment>()

        // The equality check comes first, so an unchanged Categories leaves the list and pager
        // untouched.
        if (this.categories != null && this.categories == categories) return
        run {

            val size = fragmentList.size
            for (i in 0 until size) {
                try {
                    val f = fragmentList[i]
                    if (f !is CategoryFragment) {
                        newFragmentList.add(f)
                    }
                } catch (e: Exception) {
                }

            }
        }

        // The fixed tabs keep their order, and the new category tabs follow them before the
        // replacement list is swapped in with clear and addAll.
        for (category in categories.getCategories()!!) {
            newFragmentList.add(CategoryFragment.newInstance(category))
        }

        fragmentList.clear()
        fragmentList.addAll(newFragmentList)

        this.categories = categories
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return fragmentList.size
    }

    override fun getItem(position: Int): Fragment {
        return fragmentList[position] as Fragment
    }

    // Forces the pager to rebuild its pages whenever the data set changes
    override fun getItemPosition(`object`: Any): Int {
        return PagerAdapter.POSITION_NONE
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return fragmentList[position].getTitle()
    }

    companion object {
        /**
         * Bundle key under which saveState stores the categories JSON.
         */
        private val CATEGORIES_KEY = "categories"
        internal val sGson = GsonBuilder().create()
    }
}
