/*
 * Shows the reader's issue library as a paged list, with a rotating banner carousel above it.
 * Issues come from IssueManager's product list: filtered data when online, the local products
 * otherwise. A ProductDataObserver registered in onCreate rebuilds the list through displayData
 * whenever that list changes. Banners come from the FulfillmentService library; their size is
 * measured once by BannerLoadTask and kept in saved state. The mBannerSlideChange runnable
 * advances them on the main handler until it is removed. The download service is bound from
 * onStart to onStop.
 */
package com.alvavex.svenbenny.whitelabelapplication.fullpageissuelayout

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.FileObserver
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.fragments.BaseFragment
import com.alvavex.svenbenny.applib.pageindicators.CircleIndicator
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.applib.util.PrefUtils
import com.alvavex.svenbenny.mibkit.services.download.DownloadBinder
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.MIBUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.alvavex.svenbenny.serviceplus.pojos.Banner
import com.alvavex.svenbenny.serviceplus.pojos.Library
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ManageOAuth
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.adapters.BannerViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.elmorro.ElMorroMigrator
import com.alvavex.svenbenny.whitelabelapplication.views.BannerViewPager
import com.viewpagerindicator.CirclePageIndicator

import de.greenrobot.event.EventBus

import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.Collections
import java.util.NoSuchElementException

/**
 * Implements BannerViewPagerTouchListener so the banner pager can pause and resume the automatic
 * slide loop through removeCallback and scheduleCallback.
 */
@Suppress("NAME_SHADOWING", "NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS", "NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS", "NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS", "NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS", "NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS", "NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS", "NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS", "IMPLICIT_CAST_TO_ANY", "NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS", "NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS", "NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS", "NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS", "NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
class LibraryFullPageIssueFragment : BaseFragment(), BannerViewPager.BannerViewPagerTouchListener {
    /**
     * Replaced on every displayData call; null when the activity or fragment manager is
     * unavailable.
     */
    private var adapter: LibraryFullPageIssueAdapter? = null
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected, the same span in which
     * mBound is true.
     */
    private var mDownloadServiceBinder: DownloadBinder? = null
    private var mActivity: Activity? = null
    private var mView: View? = null
    /**
     * Created in onCreate, started in onResume and stopped in onPause, so it watches only while
     * the fragment is resumed.
     */
    private var mFileObserver: FileObserver? = null
    /**
     * Set once initBanner finds a library, even if it then returns early, so updateTopView does
     * not run initBanner again.
     */
    private var isBannerInitialized = false
    private var mLibrary: Library? = null
    private var mBannerFrame: View? = null
    private var mConnectingView: View? = null
    private var mBannerIndicator: CirclePageIndicator? = null
    /**
     * Milliseconds between automatic banner slides; taken from resources with a 500 ms floor, then
     * replaced by the library's banner_display_time when that is positive.
     */
    private var mBannerChangeInterval = 0
    /**
     * Zero means the banners have not been measured yet; initBanner then downloads them through
     * BannerLoadTask instead of building the adapter directly.
     */
    private var mMaxBannerHeight = 0
    private var mMaxBannerWidth = 0
    /**
     * Page restored from saved state; initBanner applies it only when it is nonzero.
     */
    private var mBannerPagerCurrentItem = 0
    private var mBound = false
    private lateinit var recyclerView: RecyclerView
    /**
     * Bound to the main looper, so the slide runnable can change the pager's views directly.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    private lateinit var pageIndicator: CircleIndicator
    private lateinit var pagerSnapHelper: PagerSnapHelper
    /**
     * Moves the banner pager forward one page and wraps after the last. With 3 banners and the
     * current page at 2, 2 >= 3 - 1, so the next page is 0. Each run reposts itself, so the loop
     * continues until removeCallbacks is called.
     */
    internal val mBannerSlideChange: Runnable = object : Runnable {
        override fun run() {
            val nextItem : Int
            if (mBannerViewPager!!.currentItem >= mBannerViewPager!!.adapter!!.count - 1) {
                nextItem = 0
            } else {
                nextItem = mBannerViewPager!!.currentItem + 1
            }
            mBannerViewPager!!.currentItem = nextItem
            // Every place that starts the loop removes any pending run first, so only one chain is
            // active and slides do not speed up.
            mHandler.postDelayed(this, mBannerChangeInterval.toLong())
        }
    }
    private var mBannerViewPager: BannerViewPager? = null

    //region Fragment lifecycle
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // The host must be an AlvaVexActivity, because the cast throws otherwise; pull-to-refresh
        // is enabled once the activity exists.
        super.onActivityCreated(savedInstanceState)
        (mActivity as AlvaVexActivity).enablePullTORefresh(true)
    }

    /**
     * Keeps the activity for building adapters, then migrates ElMorro library files into the
     * service's storage path before any issue list is shown. Migration is skipped when there is no
     * service; storagePath is asserted non-null.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = context as Activity
        val service: FulfillmentService? = FulfillmentService.getService()
        // migrate ElMorro Library files if necessary
        if (service != null) {
            ElMorroMigrator(context, service.storagePath!!).migrate()
        }
    }

    /**
     * Restores banner measurements, fixes the slide interval and creates the file observer. It
     * also registers mProductDataObserver, which onDestroy unregisters, so every product list
     * change calls displayData.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // restore banner stuff
        if (savedInstanceState != null) {
            // Restoring the measured size lets initBanner build the banner adapter at once after
            // recreation, without downloading the images again.
            mMaxBannerHeight = savedInstanceState.getInt("BannerHeight")
            mMaxBannerWidth = savedInstanceState.getInt("BannerWidth")
            mBannerPagerCurrentItem = savedInstanceState.getInt("BannerPagerCurrentItem")
        }

        // Set the banner change interval to at least half a second
        mBannerChangeInterval = activity?.resources!!
            .getInteger(R.integer.banner_change_interval)
        // For example, a resource value of 200 becomes 500, while 3000 is kept.
        if (mBannerChangeInterval < 500) {
            mBannerChangeInterval = 500
        }

        //region FileObserver initializing
        val sb = StringBuilder()
        // The watched path is the app's external Downloads directory followed by my_issues and a
        // trailing separator.
        sb.append(requireActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS))
        val separator = File.separator
        sb.append(separator)
        sb.append("my_issues")
        sb.append(separator)
        val pathOfFilesToWatch = sb.toString()
        mFileObserver = object : FileObserver(pathOfFilesToWatch) {
            override fun onEvent(event: Int, path: String?) {
            }
        }
        //endregion FileObserver initializing
        IssueManager.getInstance()!!.productList.registerDataSetObserver(mProductDataObserver)
    }

    /**
     * Inflates the layout, shows the connecting frame, then fills the list. The frame stays
     * visible until the offline branch of displayData or setHeaderVisibility(VISIBLE) hides it.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        changeActionBar(R.string.issues_title)
        mView = inflater.inflate(
            R.layout.library_full_page_issue_layout, container,
            false
        ) as ViewGroup
        recyclerView = mView!!.findViewById<View>(R.id.recyclerView) as RecyclerView
        recyclerView.isNestedScrollingEnabled = false
        pageIndicator = mView!!.findViewById(R.id.pageIndicator)

        mConnectingView = mView!!.findViewById(R.id.issue_connection_pending_frame)

        mConnectingView!!.visibility = View.VISIBLE

        // Must come after recyclerView and pageIndicator are assigned, because displayData uses
        // both lateinit fields.
        displayData()
        return mView!!
    }

    /**
     * Rebuilds the issue list. It also runs from ProductDataObserver on the UI thread. When online
     * it uses productList.filteredData; when offline it uses the local products as a set, which
     * drops duplicates. Either branch yields a null adapter if the activity or its fragment
     * manager is missing. It then attaches paging and the indicator, restores the saved page, and
     * sets up the banner once a library is known.
     */
    fun displayData() {
        val productList = IssueManager.getInstance()!!.productList
        val activity = activity
        adapter = if (MIBUtils.haveNetworkConnection(activity?.applicationContext)) {
            val mActivity = mActivity
            val supportFragmentManager = getActivity()?.supportFragmentManager
            if (mActivity != null && supportFragmentManager != null) {
                val filteredData = productList
                    .filteredData
                val pageIndicator = pageIndicator
                LibraryFullPageIssueAdapter(
                    mActivity,
                    supportFragmentManager,
                    filteredData,
                    pageIndicator
                )
            } else {
                null
            }
        } else {
            // Offline there is nothing to wait for, so the connecting frame is hidden right away.
            mConnectingView?.visibility = View.GONE
            val localProducts = IssueManager.getInstance()?.localProducts?.toSet()
            val mActivity = mActivity
            val supportFragmentManager = getActivity()?.supportFragmentManager
            if (mActivity != null && supportFragmentManager != null && localProducts != null) {
                val pageIndicator = pageIndicator
                LibraryFullPageIssueAdapter(
                    mActivity,
                    supportFragmentManager,
                    localProducts,
                    pageIndicator
                )
            } else {
                null
            }
        }
        // A null adapter leaves the list empty.
        recyclerView.adapter = adapter
        pagerSnapHelper = PagerSnapHelper()

        // SnapHelper.attachToRecyclerView throws IllegalStateException if a fling listener is
        // already set. On later calls the first helper stays attached, and only the new instance
        // is passed to the indicator.
        if (recyclerView.onFlingListener == null) {
            pagerSnapHelper.attachToRecyclerView(recyclerView)
        }

        pageIndicator.attachToRecyclerView(recyclerView, pagerSnapHelper)

        // Reads the page from the "PrefUtils" preferences under "position", defaulting to 0. The
        // indicator is then moved to the same page.
        recyclerView.scrollToPosition(
            PrefUtils.with(getActivity()?.applicationContext, "PrefUtils", 0)
                .getInt("position", 0)
        )
        pageIndicator.animatePageSelected(
            PrefUtils.with(getActivity()?.applicationContext, "PrefUtils", 0)
                .getInt("position", 0)
        )


        // The library is copied from the service only once, and the banner is set up only when it
        // exists.
        val service: FulfillmentService? = FulfillmentService.getService()
        if (mLibrary == null && service != null) {
            mLibrary = service.mLibrary
        }
        if (mLibrary != null) {
            initBanner()
            updateTopView()
        }
    }

    /**
     * Stops the slide loop and detaches the product observer. The saved page is cleared only on a
     * real exit, not during a configuration change, so the position survives rotation.
     */
    override fun onDestroy() {
        super.onDestroy()
        mHandler.removeCallbacks(mBannerSlideChange)
        IssueManager.getInstance()!!.productList.unregisterDataSetObserver(mProductDataObserver)
        if (getActivity()?.isChangingConfigurations != true) {
            val activity = getActivity()
            if (activity != null) {
                PrefUtils.with(activity.applicationContext, "PrefUtils", 0).clear()
            }
        }
    }

    /**
     * Applies the same clearing when only the view is torn down outside a configuration change.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (getActivity()?.isChangingConfigurations != true) {
            val activity = getActivity()
            if (activity != null) {
                PrefUtils.with(activity.applicationContext, "PrefUtils", 0).clear()
            }
        }
    }


    override fun onPause() {
        super.onPause()
        mFileObserver!!.stopWatching()
    }

    /**
     * Refreshes the product list on each resume. When OAuth or OpenID is enabled and a user role
     * exists, it updates with that role and returns; otherwise it runs a plain update. Both
     * resource lookups are asserted non-null.
     */
    override fun onResume() {
        super.onResume()
        mFileObserver!!.startWatching()
        if (activity?.resources?.getBoolean(R.bool.app_enable_oauth)!! || activity?.resources?.getBoolean(R.bool.app_enable_open_id)!!) {
            if (ManageOAuth.getInstance(activity?.applicationContext).oAuthUserRole() != null) {
                IssueManager.getInstance()?.updateProductListWithRole(
                    ManageOAuth.getInstance(
                        activity?.applicationContext
                    ).oAuthUserRole(), null, null
                )
                return
            }
        }
        IssueManager.getInstance()?.updateProductList(true)
    }

    /**
     * Saves the measured banner size and the current page, which onCreate reads back into the same
     * fields.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("BannerHeight", mMaxBannerHeight)
        outState.putInt("BannerWidth", mMaxBannerWidth)
        if (mBannerViewPager != null) {
            outState.putInt("BannerPagerCurrentItem", mBannerViewPager!!.currentItem)
        }
    }

    /**
     * Flags 0 omit BIND_AUTO_CREATE, so the connection succeeds only while MIBDownloadService is
     * already running.
     */
    override fun onStart() {
        super.onStart()
        // Bind to the download service
        val intent = Intent(activity, MIBDownloadService::class.java)
        requireActivity().bindService(intent, mDownloadServiceConn, 0)
    }

    /**
     * Removes the download listener only if the binder arrived, then unbinds the connection that
     * onStart made.
     */
    override fun onStop() {
        super.onStop()

        if (mBound) {
            mDownloadServiceBinder!!.removeIssueDownloadListener(mDownloadListener)
        }
        requireActivity().unbindService(mDownloadServiceConn)
    }

    /**
     * Handles the library menu: restore purchases, open the store subscription page, switch to the
     * archive, or share the app link.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        return if (itemId == R.id.restore) {
            IssueManager.getInstance()?.restorePurchases()
            true
        } else if (itemId == R.id.manage_subscriptions) {
            val browserIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_SUBSCRIPTION_URL))
            startActivity(browserIntent)
            true
        } else if (itemId == R.id.remove_issues) {
            // Posts a SwitchFragmentEvent with the archive title only when at least one local
            // issue exists; otherwise a toast reports that none were found.
            if (IssueManager.getInstance()?.localProducts != null && IssueManager.getInstance()?.localProducts?.size!! > 0) {
                EventBus.getDefault().post(
                    SwitchFragmentEvent(
                        resources.getString(
                            R.string.archive_title
                        )
                    )
                )
            } else {
                Toast.makeText(
                    activity,
                    if (activity != null && activity!!.resources != null) activity!!
                        .resources.getString(R.string.no_local_issues_found) else null,
                    Toast.LENGTH_LONG
                ).show()
            }
            true
        } else if (itemId == R.id.share) {
            val service: FulfillmentService? = FulfillmentService.getService()
            var appConfig: AppConfig? = null
            if (service != null) {
                appConfig = service.mAppConfig
            }
            // Shares the store link only when the app config enables sharing. This branch returns
            // the superclass result rather than true.
            if (appConfig != null && appConfig.isSharingEnabled) {
                val activity: Activity? = getActivity()
                if (activity != null) {
                    ShareCompat.IntentBuilder.from(activity).setType("text/plain")
                        .setChooserTitle("Share Url").setText(marketUrl()).startChooser()
                }
            }
            super.onOptionsItemSelected(item)
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Hides the search and reader action items and chooses settings-menu contents by brand id and
     * the show_store_menu flag. The share item's visibility follows the app config's sharing
     * switch, and its icon is tinted with the brand color.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        val ai = menu.findItem(R.id.app_settings)
        val si = menu.findItem(R.id.search)

        val si2 = menu.findItem(R.id.searchActionItem)
        val toc = menu.findItem(R.id.tocActionItem)
        val pla = menu.findItem(R.id.playlistActionItem)
        val shr = menu.findItem(R.id.shareActionItem)
        val shr_ai = menu.findItem(R.id.share)
        val bm = menu.findItem(R.id.bookmarksActionItem)
        val lo = menu.findItem(R.id.logoutActionItem)
        val rf = menu.findItem(R.id.refresh)
        if (si != null) {
            si.isVisible = false
            si.isEnabled = false
        }
        if (ai != null) {
            // For these two brand ids the whole settings menu is hidden.
            if (resources.getString(R.string.brand_id) == "acme-test-brand") {
                ai.isVisible = false
            } else if (resources.getString(R.string.brand_id) == "acme-digital-showcase") {
                ai.isVisible = false
            } else if ("google" == "google" && activity?.resources?.getBoolean(
                    R.bool.show_store_menu
                ) == true
            ) {
                ai.isVisible = true
                val rii = ai.subMenu?.findItem(R.id.remove_issues)
                rii?.isVisible = true
            } else {
                // When the store menu is off, restore and manage-subscriptions are hidden and only
                // remove-issues stays visible.
                ai.isVisible = true
                val restoreItem = ai.subMenu?.findItem(R.id.restore)
                restoreItem?.isVisible = false

                val manageSubscriptionsItem = ai.subMenu?.findItem(R.id.manage_subscriptions)
                manageSubscriptionsItem?.isVisible = false

                val removeItem = ai.subMenu?.findItem(R.id.remove_issues)
                removeItem?.isVisible = true
            }
        }
        if (si2 != null) si2.isVisible = false
        if (shr != null) shr.isVisible = false
        if (toc != null) toc.isVisible = false
        if (pla != null) pla.isVisible = false
        if (bm != null) bm.isVisible = false
        if (lo != null) lo.isVisible = false
        if (rf != null) rf.isVisible = false
        var appConfig: AppConfig? = null
        val service: FulfillmentService? = FulfillmentService.getService()
        if (service != null) {
            appConfig = service.mAppConfig
        }
        if (shr_ai != null && appConfig != null) {
            shr_ai.isVisible = appConfig.isSharingEnabled
            val shr_ic = shr_ai.icon
            val activity: Activity? = getActivity()
            if (activity != null) {
                val mBrandColor =
                    ContextCompat.getColor(activity.applicationContext, R.color.brand_color)
                if (shr_ic != null) {
                    DrawableCompat.setTint(shr_ic, mBrandColor)
                }
            }
        }
    }

    //endregion Fragment lifecycle
    private val mDownloadServiceConn = object : ServiceConnection {
        // The service must return a DownloadBinder, because the cast throws otherwise. The
        // listener is added before mBound is set, so onStop removes it only when it was added.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder = service as DownloadBinder
            mDownloadServiceBinder = binder
            mDownloadServiceBinder!!.addIssueDownloadListener(mDownloadListener)
            mBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mDownloadServiceBinder = null
            mBound = false
        }
    }
    /**
     * Holds a reference to this fragment; ProductDataObserver calls displayData from it.
     */
    private val mProductDataObserver: ProductDataObserver = ProductDataObserver(this)
    /**
     * Finds the banner views and wires touch handling. If no size is stored, it downloads the
     * banners through BannerLoadTask, which needs a network connection. If a size is stored, it
     * builds the adapter, restores the page, starts the slide loop and shows the indicator when
     * there are several banners. When the library has no banners, both banner views are hidden.
     */
    private fun initBanner() {
        mBannerViewPager = mView?.findViewById<View>(R.id.bannerView) as BannerViewPager
        mBannerIndicator = mView?.findViewById<View>(R.id.bannerPagerIndicator) as CirclePageIndicator
        if (mBannerViewPager == null) return
        mBannerViewPager!!.setListener(this)
        if (mLibrary != null) {
            isBannerInitialized = true
            if (mLibrary!!.banner_display_time > 0) {
                mBannerChangeInterval = mLibrary!!.banner_display_time
            }
            val banners = mLibrary!!.banners
            if (!banners.isNullOrEmpty()) {
                if (mMaxBannerHeight == 0) {
                    var connected = false
                    if (activity != null) {
                        connected = NetworkUtils.isConnectionAvailable(activity!!.applicationContext)
                    }
                    // Without a connection it returns with isBannerInitialized already true, so
                    // updateTopView does not retry and the pager's visibility is left as it was.
                    if (!(connected)) {
                        // do not bother getting the banner
                        return
                    }
                    val bannerLoadTask = BannerLoadTask()
                    bannerLoadTask.execute(banners)
                } else {
                    val adapter = BannerViewAdapter(banners, mMaxBannerWidth, mMaxBannerHeight)
                    mBannerViewPager!!.setAdapter(adapter)
                    if (mBannerPagerCurrentItem != 0) {
                        mBannerViewPager!!.currentItem = mBannerPagerCurrentItem
                    }
                    // Removing first ensures that a repeated initBanner call leaves only one slide
                    // chain running.
                    mHandler.removeCallbacks(mBannerSlideChange)
                    mHandler.postDelayed(mBannerSlideChange, mBannerChangeInterval.toLong())
                    mBannerViewPager!!.visibility = View.VISIBLE
                    // The indicator is shown only for two or more banners, and it is bound to the
                    // pager only when visible.
                    if (banners.size > 1) {
                        mBannerIndicator!!.visibility = View.VISIBLE
                    }
                    if ((mBannerIndicator != null) && mBannerIndicator!!
                            .visibility == View.VISIBLE
                    ) {
                        mBannerIndicator!!.setViewPager(mBannerViewPager)
                    }
                }
            } else {
                mBannerViewPager!!.visibility = View.GONE
                mBannerIndicator!!.visibility = View.GONE
            }
        }
    }

    /**
     * Builds the store listing link from the activity's package name; the result is null if there
     * is no activity name to append.
     */
    private fun marketUrl(): String? {
        var url: String? = null
        if ("google" == "google") {
            url = "http://play.google.com/store/apps/details?id=" +
                    activity?.packageName
        } else if ("google" == "amazon") {
            url = "http://www.amazon.com/gp/mas/dl/android?p=" +
                    activity?.packageName
        }
        return url
    }

    /**
     * Changes the banner frame only when it is set and the library has banners. Any VISIBLE
     * request also hides the connecting frame.
     */
    private fun setHeaderVisibility(visibility: Int) {
        val banners = if (mLibrary != null) mLibrary!!.banners else null
        if (mBannerFrame != null && banners != null && !banners.isEmpty()) {
            mBannerFrame!!.visibility = visibility
        }
        if (visibility == View.VISIBLE) {
            mConnectingView?.visibility = View.GONE
        }
    }

    /**
     * Initializes the banner at most once, then shows the header, which also hides the connecting
     * frame.
     */
    private fun updateTopView() {
        if (!isBannerInitialized) {
            initBanner()
        }
        setHeaderVisibility(View.VISIBLE)
    }

    /**
     * Downloads the banner images to find the banner size, then shows the banners.
     */
    inner class BannerLoadTask :
        AsyncTask<List<Banner>, Void, List<Int>?>() {
        /**
         * Assigned in doInBackground; onPostExecute reads it to build the adapter.
         */
        lateinit var banners: List<Banner>
        var bannerHeight = 0
        var bannerWidth = 0
        val bannerHeights = ArrayList<Int>()
        var bannerSizes = ArrayList<Int>()
        /**
         * Downloads and decodes each banner image in order. It records every height, but only the
         * width of the last decoded image. Any exception ends the loop and keeps what was
         * collected. For example, heights 300, 420 and 360 with a last width of 1080 give [1080,
         * 420]. If either value is zero, the list is empty.
         */
        override fun doInBackground(vararg params: List<Banner>): List<Int>? {
            banners = params[0]
            try {
                for (index in banners.indices) {
                    val banner = banners[index]
                    if (banner.image != null) {
                        val url = URL(banner.image)
                        // decodeStream returns null for data it cannot decode. The height access
                        // then throws, which ends up in the generic Exception catch.
                        val bm = BitmapFactory.decodeStream(url.openConnection().getInputStream())
                        bannerHeights.add(bm.height)
                        bannerWidth = bm.width
                    }
                }
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (exception: NoSuchElementException) {
                LogUtils.e(LOG_TAG, exception.message)
            } catch (illegalState: IllegalStateException) {
                LogUtils.e(LOG_TAG, illegalState.message)
            } catch (generic: Exception) {
                LogUtils.e(LOG_TAG, generic.message)
            }
            // no banner image could be loaded
            bannerHeight = if (bannerHeights.isEmpty()) 0 else Collections.max(bannerHeights)
            if (bannerWidth > 0 && bannerHeight > 0) {
                bannerSizes.add(0, bannerWidth)
                bannerSizes.add(1, bannerHeight)
            }
            return bannerSizes
        }

        /**
         * Returns early if the fragment is no longer added. It adopts the measured size only when
         * both values arrived; otherwise it keeps the previous size, which is zero on first load.
         * It then builds the adapter and starts the slide loop as initBanner does.
         */
        override fun onPostExecute(integerList: List<Int>?) {
            super.onPostExecute(integerList)
            if (!isAdded) return
            if (integerList != null && integerList.size > 1) {
                mMaxBannerWidth = integerList[0]
                mMaxBannerHeight = integerList[1]
            }
            val adapter = BannerViewAdapter(banners, mMaxBannerWidth, mMaxBannerHeight)
            mBannerViewPager!!.adapter = adapter
            mHandler.removeCallbacks(mBannerSlideChange)
            mHandler.postDelayed(mBannerSlideChange, mBannerChangeInterval.toLong())
            mBannerViewPager!!.visibility = View.VISIBLE
            if (banners.size > 1) {
                mBannerIndicator!!.visibility = View.VISIBLE
            }
            if ((mBannerIndicator != null) && mBannerIndicator!!
                    .visibility == View.VISIBLE
            ) {
                mBannerIndicator!!.setViewPager(mBannerViewPager)
            }
        }
    }

    /**
     * Called by the banner pager while it is touched; stops the automatic slides.
     */
    override fun removeCallback() {
        mHandler.removeCallbacks(mBannerSlideChange)
    }

    /**
     * Resumes after five intervals, so a 500 ms interval waits 2.5 s. No pending run is removed
     * first.
     */
    override fun scheduleCallback() {
        mHandler.postDelayed(mBannerSlideChange, (mBannerChangeInterval * 5).toLong())
    }

    /**
     * Added to the download binder in onServiceConnected and removed in onStop.
     */
    private val mDownloadListener: MIBDownloadService.SimpleIssueDownloadListener =
        object : MIBDownloadService.SimpleIssueDownloadListener() {
            override fun onComplete(issueUrl: String) {
                mHandler.post(Runnable {  })
            }
        }

    /**
     * The Activity overload also stores mActivity.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mActivity = activity
    }

    /**
     * Returns the first visible item's index. The cast throws if the receiver is null or its
     * layout manager is not a LinearLayoutManager.
     */
    private fun RecyclerView?.getCurrentPosition(): Int = (this?.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

    /**
     * Forwards to the host activity, which must be an AlvaVexActivity.
     */
    override fun showPullToRefresh(show: Boolean) {
        (activity as AlvaVexActivity).enablePullTORefresh(show)
    }

    companion object {
        private const val LOG_TAG = "LibraryFullPageIssueFragment"
        private const val PLAY_STORE_SUBSCRIPTION_URL =
            "https://play.google.com/store/account/subscriptions"

        // Minimum change interval in milliseconds
        private const val MINIMUM_BANNER_CHANGE_TIME = 500
    }
}
