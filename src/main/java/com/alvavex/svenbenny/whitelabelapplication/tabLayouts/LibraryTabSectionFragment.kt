/*
 * Hosts the library screen: a ViewPager tied to a TabLayout that shows a library tab and, when a
 * feed URL is known, a second latest-stories tab. The feed URL comes from the "rss_feed_url"
 * argument or, when that argument is absent, from an OpenRssFeed event posted on the EventBus,
 * which rebuilds the tabs. EventBus registration in onCreate is paired with unregistration in
 * onDestroy. The options menu hides most action items, decides the app-settings item by brand and
 * build flavor, and shows a brand-tinted share item according to the app config. Attaching to a
 * context also runs ElMorroMigrator over the service's storage path when the service exists.
 */
package com.alvavex.svenbenny.whitelabelapplication.tabLayouts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerTabStrip
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.fragments.BaseFragment
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.BuildConfig
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.elmorro.ElMorroMigrator
import com.alvavex.svenbenny.whitelabelapplication.events.OpenRssFeed
import de.greenrobot.event.EventBus
import android.net.Uri

class LibraryTabSectionFragment : BaseFragment() {
        /**
         * Pager widget that handles swipe to change tab user interactions.
         */
        private var mPager: ViewPager? = null

        /**
         * Assigned in onCreateView; setTabs dereferences it with !!, so tabs can only be built
         * once the view exists.
         */
        var mTabLayout: TabLayout? = null

        /**
         * Activity object.
         */
        private var mActivity: Activity? = null

        /**
         * Argument-supplied feed URL; while it is non-null, OpenRssFeed events are ignored.
         */
        private var mRssFeedUrl: String? = null

        /**
         * URL from the last accepted OpenRssFeed event, used by onCreateView as a fallback so a
         * recreated view keeps the latest-stories tab.
         */
        private var mEventFeedUrl: String? = null

        /**
         * Store link used as share text, chosen by build flavor; for example the "google" flavor
         * with package p gives the Play details URL ending in id=p, and any flavor other than
         * "google" or "amazon" yields null.
         */
        private val marketUrl: String?
            get() {
                val lFlavor = BuildConfig.FLAVOR

                if ("google" == lFlavor) {
                    return "http://play.google.com/store/apps/details?id=" + activity?.packageName
                } else if ("amazon" == lFlavor) {
                    return "http://www.amazon.com/gp/mas/dl/android?p=" + activity?.packageName
                }
                return null
            }

        /**
         * Title and fragment lists are parallel (title i labels fragment i): a null url gives the
         * single Library tab, otherwise Library at index 0 and Latest stories at index 1. Each
         * call installs a fresh adapter on the pager.
         */
        private fun setTabs(url: String?) {
            val adapter: TabLayoutAdapter
            val mFragmentList = ArrayList<Fragment>()

            var mFragmentTitlList : ArrayList<String> = ArrayList()
            if (url != null) {
                mFragmentTitlList.add(resources.getString(R.string.library_title))
                mFragmentTitlList.add(resources.getString(R.string.latest_stories_title))
                mFragmentList.add(LibraryTabLayout())
                mFragmentList.add(LatestStoriesTabLayout.newInstance(url))
                adapter = TabLayoutAdapter(childFragmentManager, mFragmentTitlList, mFragmentList)
            } else {
                mFragmentTitlList.add(resources.getString(R.string.library_title))
                mFragmentList.add(LibraryTabLayout())
                adapter = TabLayoutAdapter(childFragmentManager, mFragmentTitlList, mFragmentList)
            }
            mPager!!.adapter = adapter
            // Limit equals the tab count (1 or 2), so every tab stays alive offscreen and
            // switching never recreates it.
            mPager!!.offscreenPageLimit = adapter.count
            mTabLayout!!.setupWithViewPager(mPager)
            mPager!!.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(mTabLayout))
            mTabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabUnselected(tab: TabLayout.Tab?) {

                }

                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // A null tab falls back to page 0.
                    mPager!!.currentItem = tab?.position ?: 0
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {

                }

            })
        }

        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)
            // Runs after the activity exists, which the AlvaVexActivity cast in showPullToRefresh
            // requires.
            showPullToRefresh(false)
        }

        override fun onAttach(activity: Activity) {
            super.onAttach(activity)
            mActivity = activity
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setHasOptionsMenu(true)
            // With this EventBus, the onEventMainThread name marks the handler and delivers it on
            // the main thread.
            EventBus.getDefault().register(this)
        }

        override fun onCreateView(
                inflater: LayoutInflater, container: ViewGroup?,
                savedInstanceState: Bundle?
        ): View? {

            changeActionBar(R.string.brand_app_name)

            activity?.let {
                // Only evaluated while attached; IssueManager.instance must be non-null here or !!
                // throws.
                if (resources.getBoolean(R.bool.brand_enable_auto_remove_issue)) {
                    IssueManager.instance!!.autoDeleteExecuting = false
                }
            }

            mRssFeedUrl = arguments?.getString("rss_feed_url")

            val rootView = inflater.inflate(R.layout.issues_view, container, false)

            mPager = rootView.findViewById(R.id.viewPager)
            // The layout's PagerTabStrip is hidden because the TabLayout shows the titles instead.
            rootView.findViewById<PagerTabStrip>(R.id.tab_strip).visibility = View.GONE
            mTabLayout = rootView.findViewById(R.id.sliding_tabs)
            mTabLayout?.setTabIndicatorFullWidth(true)

            // The argument URL takes precedence; otherwise the URL from an earlier event is
            // reused.
            setTabs(mRssFeedUrl ?: mEventFeedUrl)

            return rootView
        }

        override fun onDestroy() {
            super.onDestroy()
            EventBus.getDefault().unregister(this)
        }

        /**
         * A null event URL leaves the tabs unchanged; an accepted URL is stored before the tabs
         * are rebuilt with it.
         */
        fun onEventMainThread(openRssFeed: OpenRssFeed) {
            if (mRssFeedUrl != null) {
                return
            }
            if (openRssFeed.url != null) {
                mEventFeedUrl = openRssFeed.url
                setTabs(openRssFeed.url)
            }
        }

        override fun onOptionsItemSelected(item: MenuItem): Boolean {
            // Handle item selection
            when (item.itemId) {
                // Returning true marks the item as consumed.
                R.id.restore -> {
                    IssueManager.instance?.restorePurchases()
                    return true
                }

                R.id.manage_subscriptions -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                    // Opens the store's subscription-management page through whatever handles
                    // ACTION_VIEW.
                    intent.data = Uri.parse(PLAY_STORE_SUBSCRIPTION_URL)
                    startActivity(intent)
                    return true
                }

                R.id.share -> {
                    val fulfillmentService = FulfillmentService.getService()
                    val appConfig = fulfillmentService?.mAppConfig
                    // Sharing needs a loaded app config with sharing enabled; this branch does not
                    // return, so it continues to the super call below.
                    if (appConfig!=null && appConfig.isSharingEnabled) {
                        activity?.let {
                            ShareCompat.IntentBuilder.from(it)
                                    .setType("text/plain")
                                    .setChooserTitle("Share Url")
                                    .setText(marketUrl)
                                    .startChooser()
                        }
                    }
                }

                else -> {
                }
            }

            // Reached by the share item and by every id not matched above.
            return super.onOptionsItemSelected(item)
        }

        /**
         * Every item is looked up by id and may be absent from the inflated menu, hence a null
         * check before each change.
         */
        override fun onPrepareOptionsMenu(menu: Menu) {
            super.onPrepareOptionsMenu(menu)
            val appSettingsMenuItem = menu.findItem(R.id.app_settings)
            val searchMenuItem = menu.findItem(R.id.search)
            val searchActionItem = menu.findItem(R.id.searchActionItem)
            val tocActionItem = menu.findItem(R.id.tocActionItem)
            val playListActionItem = menu.findItem(R.id.playlistActionItem)
            val shareActionItem = menu.findItem(R.id.shareActionItem)
            val shareMenuItem = menu.findItem(R.id.share)
            val bookmarksActionItem = menu.findItem(R.id.bookmarksActionItem)
            val logoutActionItem = menu.findItem(R.id.logoutActionItem)
            val refresh = menu.findItem(R.id.refresh)
            if (searchMenuItem != null) {
                searchMenuItem.isVisible = false
                searchMenuItem.isEnabled = false
            }
            if (appSettingsMenuItem != null) {

                // Two specific brand_id values always hide app settings; otherwise it shows only
                // on the "google" flavor with show_store_menu true, and the ==true comparison
                // treats a null result (no activity) as hidden.
                if (resources.getString(R.string.brand_id) == "mary-kay-test-brand" || resources.getString(R.string.brand_id) == "mary-kay-digital-showcase") {
                    appSettingsMenuItem.isVisible = false
                } else {
                    if (BuildConfig.FLAVOR == "google") {
                        val isShowManageSubscriptionMenuItem = activity?.resources?.getBoolean(R.bool.show_store_menu)
                        appSettingsMenuItem.isVisible = isShowManageSubscriptionMenuItem==true
                    } else {
                        appSettingsMenuItem.isVisible = false
                    }
                }

            }
            if (searchActionItem != null) {
                searchActionItem.isVisible = false
            }
            if (shareActionItem != null) {
                shareActionItem.isVisible = false
            }
            if (tocActionItem != null) {
                tocActionItem.isVisible = false
            }
            if (playListActionItem != null) {
                playListActionItem.isVisible = false
            }
            if (bookmarksActionItem != null) {
                bookmarksActionItem.isVisible = false
            }
            if (logoutActionItem != null) {
                logoutActionItem.isVisible = false
            }
            if (refresh != null) {
                refresh.isVisible = false
            }
            val fulfillmentService = FulfillmentService.getService()
            val appConfig = fulfillmentService?.mAppConfig
            // Without an app config the share item keeps its inflated visibility and tint; with
            // one, visibility follows isSharingEnabled and the icon is tinted brand_color.
            if (shareMenuItem != null && appConfig!=null) {
                shareMenuItem.isVisible = appConfig.isSharingEnabled
                val drawable = shareMenuItem.icon
                activity?.let {
                    val colorRes = ContextCompat.getColor(it.applicationContext, R.color.brand_color)
                    if (drawable != null) {
                        DrawableCompat.setTint(drawable, colorRes)
                    }
                }

            }
        }

        /**
         * The cast requires an Activity host; the migrator runs on every attach while the service
         * exists, and storagePath must be non-null or !! throws.
         */
        override fun onAttach(context: Context) {
            super.onAttach(context)
            mActivity = context as Activity
            val fulfillmentService = FulfillmentService.getService()
            if (fulfillmentService != null) {
                val migrator = ElMorroMigrator(context, fulfillmentService.storagePath!!)
                migrator.migrate()
            }
        }

        override fun onResume() {
            super.onResume()
        }

        /**
         * The show argument is ignored: pull-to-refresh is always disabled, and the host activity
         * must be a AlvaVexActivity.
         */
        override fun showPullToRefresh(show: Boolean) {
            val alvaVexActivity = activity as AlvaVexActivity
            alvaVexActivity.enablePullTORefresh(false)
        }

        companion object {
            private const val PLAY_STORE_SUBSCRIPTION_URL = "https://play.google.com/store/account/subscriptions"
        }
}
