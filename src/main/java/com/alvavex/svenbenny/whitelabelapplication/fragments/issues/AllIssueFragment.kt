/*
 * Shows the all-issues grid with a header that holds a rotating banner pager, a featured-content
 * view and archive buttons, and keeps those header parts in step with the library, downloads and
 * login state. onCreate restores the measured banner size, sets the slide interval, registers an
 * adapter observer and builds a deletion watcher. onCreateView and every later adapter change
 * re-run the same checks: initBanner, featured-content visibility and whether downloaded issues
 * justify the archive button. initBanner either starts BannerSizeTask to measure the banner images
 * or builds the pager at once, and mBannerSlideChange then rotates pages on mHandler until its
 * callbacks are removed. The download service stays bound between onStart and onStop, the file
 * watcher runs between onResume and onPause, and EventBus events toggle the header parts.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.issues

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.FileObserver
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alvavex.fulfillmentkit.apicontrol.preferences.SharedPrefManager
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.mibkit.events.ShowArchiveEvent
import com.alvavex.svenbenny.mibkit.services.download.DownloadBinder
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.Banner
import com.alvavex.svenbenny.serviceplus.pojos.Library
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ManageOAuth
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.adapters.BannerViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssueGridViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.events.HideLoaderForIssuesEvent
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import com.alvavex.svenbenny.whitelabelapplication.events.ShowLoaderForIssuesEvent
import com.alvavex.svenbenny.whitelabelapplication.events.UpdateFeaturedContentEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment
import com.alvavex.svenbenny.whitelabelapplication.views.BannerViewPager
import com.alvavex.svenbenny.whitelabelapplication.views.FeaturedContentView
import com.viewpagerindicator.CirclePageIndicator

import de.greenrobot.event.EventBus

import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.net.URLConnection
import java.util.Collections
import java.util.NoSuchElementException

// all issues fragment
@SuppressLint("ValidFragment")
class AllIssueFragment() : IssueGridViewFragment(), BannerViewPager.BannerViewPagerTouchListener {

    /**
     * Delay in milliseconds between banner slides: taken from a resource, raised to at least
     * MINIMUM_BANNER_CHANGE_TIME, and replaced by the library's banner_display_time whenever that
     * is positive.
     */
    private var mBannerChangeInterval = 0
    /**
     * Banner size measured by BannerSizeTask; a height of 0 means not yet measured and makes
     * initBanner start a measurement. Both values survive through the saved instance state.
     */
    private var mMaxBannerWidth = 0
    private var mMaxBannerHeight = 0
    /**
     * Pager position restored from saved state; initBanner applies it only when it is nonzero.
     */
    private var mBannerPagerCurrentItem = 0
    /**
     * Cached from FulfillmentService.service; stays null until the service has a library, and most
     * header logic does nothing while it is null.
     */
    private var mLibrary: Library? = null
    private var mBannerFrame: View? = null
    private var mHeaderView: View? = null
    private var mBannerViewPager: BannerViewPager? = null
    private var mBannerIndicator: CirclePageIndicator? = null
    private var mConnectingView: View? = null
    /**
     * True only between onServiceConnected and onServiceDisconnected; onStop checks it before
     * touching the binder.
     */
    private var mBound = false
    private var mDownloadServiceBinder: DownloadBinder? = null
    private var mEmptyListText: TextView? = null
    private var mFileObserver: FileObserver? = null
    private var mFeaturedContent: ProductInfo? = null
    var mFeaturedContentView: FeaturedContentView? = null
    /**
     * Set by initBanner once a library is available; while false, every adapter change retries
     * initBanner.
     */
    var isBannerInitialized: Boolean = false


    var mArchiveButtonLayout: View? = null
    var mArchiveButtonView: View? = null
    private var mSubscriptionText: TextView? = null
    var fragView: View? = null
    private var mLoginPreferences: LoginPreferences? = null

    // moves the banner pager to the next page and reschedules itself
    internal val mBannerSlideChange = object : Runnable {
        override fun run() {
            var pos = mBannerViewPager!!.currentItem
            // The last valid page index. With 3 pages the count is 3, so maxPos is 2, and the
            // pager goes 0, 1, 2, then back to 0. Without an adapter the bound falls back to 1000.
            val maxPos = if (mBannerViewPager == null
                    || mBannerViewPager!!.adapter == null)
                1000
            else
                mBannerViewPager!!.adapter!!.count - 1 // minus 1 to compenstate the zero index

            if (pos >= maxPos) {
                pos = 0
            } else {
                pos += 1
            }
            mBannerViewPager!!.currentItem = pos
            // Reposting itself keeps the rotation going until removeCallbacks is called for this
            // runnable.
            mHandler.postDelayed(this, mBannerChangeInterval.toLong())
        }
    }

    /**
     * Hands the base class the adapter's issues-grid filter constant.
     */
    override fun getConstraint(): Int? {
        return IssueGridViewAdapter.FILTER_ISSUES_GRID
    }

    /**
     * Runs on every adapter data change and refreshes the banner, the featured content and the
     * archive button from the current data.
     */
    private val mAdapterObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()
            // A banner that could not be set up earlier, because no library existed yet, is
            // retried here. A pull-to-refresh forces a rebuild as well.
            if (!isBannerInitialized || AlvaVexActivity.PULLTOREFRESH_CALLED) {
                initBanner()
            }
            // Code to make featured content the header of the list.
            val featuredContent: ProductInfo?
            if (fragView != null) {
                // Looked up lazily from the saved root view, because the view may not have been
                // found when the observer first fired.
                if (mFeaturedContentView == null) {
                    mFeaturedContentView = fragView!!.findViewById<View>(R.id.featured_content_view) as? FeaturedContentView
                }
            }
            if (mFeaturedContentView != null) {
                featuredContent = IssueManager.instance!!.featuredContent
                // An identity comparison, so the view is rebound only when the manager returns a
                // different object, not a changed one.
                if (mFeaturedContentView!!.product !== featuredContent) {
                    mFeaturedContentView!!.product = featuredContent
                    mFeaturedContentView!!.onProductInfoChanged()
                }
                updateFeaturedContent()
            }

            setHeaderVisibility(View.VISIBLE)
            // The archive decision needs the bound fulfillment service and its loaded app config,
            // because preview_enabled feeds the download check.
            if (IssueManager.instance!!.mFulfillmentBinder != null && IssueManager.instance!!.isFulfillmentServiceBound) {
                if (IssueManager.instance!!.mFulfillmentBinder!!.service.mAppConfig != null) {
                    val isPreviewEnabled = IssueManager.instance!!.mFulfillmentBinder!!
                            .service
                            .mAppConfig!!
                            .preview_enabled
                    // Folder of downloaded issues in the app's external downloads directory; each
                    // issue is a subfolder named by product id.
                    val myIssuesDir = File(activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString()
                            + File.separator + "my_issues" + File.separator)
                    // a local product stored in this folder supplies its preview and entitlement state
                    val listEntIssues = myIssuesDir.listFiles { file ->
                        val product = IssueManager.instance!!.localProducts?.find {
                            // Finds the local product whose id folder is this file, so its preview
                            // and entitlement flags can be passed on.
                            File(activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + File.separator
                                    + "my_issues" + File.separator + it.id).absolutePath == file.absolutePath
                        }
                        // Keeps only the folders the download service counts as downloaded. A
                        // folder with no matching product is checked with false flags and preview
                        // index 0.
                        MIBDownloadService.isIssueDownloaded(file.absolutePath,
                                isPreviewEnabled,
                                product?.interactablePreviewEnable ?: false,
                                product?.isEntitled ?: false,
                                product?.verticalPreviewToIndex ?: 0)
                    }
                    // listFiles returns null when the folder does not exist, which counts as no
                    // downloads.
                    val hasEntresult = listEntIssues != null && listEntIssues.isNotEmpty()
                    if (hasEntresult) {
                        // With OAuth or OpenID enabled, the archive needs a stored user role and
                        // at least one local issue from the filtered product list. Without either,
                        // any downloaded issue is enough.
                        val showArchive = if (resources.getBoolean(R.bool.app_enable_oauth) || resources.getBoolean(R.bool.app_enable_open_id)) {
                            mLoginPreferences?.oauthUserRole != null
                        } else false
                        if (showArchive) {
                            val filteredData = IssueManager.instance!!.productList.filteredData
                            if (ManageOAuth.getInstance(activity?.applicationContext).getLocalIssues(filteredData) != null) {
                                val localissues = ManageOAuth.getInstance(activity?.applicationContext).getLocalIssues(filteredData)
                                if (localissues?.size!! > 0) {
                                    mArchiveButtonLayout?.visibility = View.VISIBLE
                                    mArchiveButtonView?.visibility = View.VISIBLE
                                } else hideArchiveLayout()
                            } else hideArchiveLayout()
                        } else {
                            mArchiveButtonLayout?.visibility = View.VISIBLE
                            mArchiveButtonView?.visibility = View.VISIBLE
                        }
                    } else hideArchiveLayout()
                }
            }
        }

    }

    // Listener for download issue
    private val mDownloadListener = object : MIBDownloadService.SimpleIssueDownloadListener() {
        // Posts to mHandler because view visibility must be changed on the main looper.
        override fun onComplete(issueUrl: String) {
            mHandler.post {
                // Returns if the header views have not been created yet.
                mArchiveButtonLayout ?: return@post
                mArchiveButtonView ?: return@post
                mArchiveButtonLayout!!.visibility = View.VISIBLE
                mArchiveButtonView!!.visibility = View.VISIBLE
            }
        }
    }
    // Bind/Un Bind service. This is used to bind the download service class.
    // Download service is responsible for downloading the issue.
    private val mDownloadServiceConn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // Registers the download listener on the binder. onStop removes it again before
            // unbinding.
            mDownloadServiceBinder = service as DownloadBinder?
            mDownloadServiceBinder!!.addIssueDownloadListener(mDownloadListener)
            mBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // The binder is dropped, so onStop skips listener removal after a disconnect.
            mDownloadServiceBinder = null
            mBound = false
        }
    }

    /**
     * Starts a purchase of the current featured product through EventBus; it does nothing when
     * there is no featured content.
     */
    private val mFeaturedContentBuyClickListener = View.OnClickListener {
        if (mFeaturedContent != null) {
            EventBus.getDefault().post(PurchaseProductEvent(mFeaturedContent!!))
        }
    }

    override fun getTitle(): String {
        return mTitle!!
    }

    override fun removeCallback() {
        // Stops banner rotation without touching the current page.
        mHandler.removeCallbacks(mBannerSlideChange)
    }

    override fun scheduleCallback() {
        // Resumes rotation after five times the normal interval; for example, a 4000 ms interval
        // gives 20000 ms before the next slide.
        mHandler.postDelayed(mBannerSlideChange, (mBannerChangeInterval * 5).toLong())
    }

    /**
     * Bound to the main looper so that posted runnables can update views.
     */
    override var mHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Sets mTitle, which getTitle requires to be non-null.
     */
    constructor(title: String) : this() {
        mTitle = title
    }

    internal fun hideArchiveLayout() {
        // The whole layout is hidden only when the featured view exists, is not visible and the
        // subscription text is GONE; otherwise the layout stays for that content and only the
        // archive button is hidden.
        if (mFeaturedContentView != null && mFeaturedContentView!!.visibility != View.VISIBLE
                && mSubscriptionText!!.visibility == View.GONE) {
            mArchiveButtonLayout?.visibility = View.GONE
        }
        mArchiveButtonView?.visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restoring the measured banner size lets initBanner skip downloading the images again
        // after a recreation.
        savedInstanceState?.run {
            mMaxBannerHeight = getInt("BannerHeight")
            mMaxBannerWidth = getInt("BannerWidth")
            mBannerPagerCurrentItem = getInt("BannerPagerCurrentItem")
        }
        mBannerChangeInterval = resources.getInteger(R.integer.banner_change_interval)
        // Raises an interval below 500 ms to 500 ms.
        if (mBannerChangeInterval < MINIMUM_BANNER_CHANGE_TIME) {
            mBannerChangeInterval = MINIMUM_BANNER_CHANGE_TIME
        }
        // Paired with unregisterAdapterDataObserver in onDestroy.
        mAdapter!!.registerAdapterDataObserver(mAdapterObserver)
        // Watches the issues folder for deletions only. Watching starts in onResume and stops in
        // onPause.
        mFileObserver = object : FileObserver(
            activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + File.separator
                    + "my_issues" + File.separator, FileObserver.DELETE) {
            override fun onEvent(event: Int, path: String?) {
                if ((event and FileObserver.DELETE) == FileObserver.DELETE) {
                    // Checks the service's storage directory and does nothing when the path or its
                    // listing is unavailable. FileObserver calls onEvent on its own thread, so
                    // hiding the archive button is posted to the main looper.
                    val storagePath = FulfillmentService.service?.storagePath ?: return
                    val files = File(storagePath).listFiles() ?: return
                    if (files.isEmpty()) {
                        mHandler.post { hideArchiveLayout() }
                    }
                }
            }
        }
        mLoginPreferences = LoginPreferences(activity?.applicationContext)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // root view
        val rootView = super.onCreateView(inflater, container, savedInstanceState)
        // The empty-list text and its visibility come from IssueManager's empty-list state.
        mEmptyListText = rootView?.findViewById<View>(R.id.empty_list_text) as TextView
        mEmptyListText?.let {
                IssueManager.instance!!.setEmptyListMessage(activity, it)
                if (IssueManager.instance!!.isEmptyListMessageVisible) mEmptyListText?.visibility = View.VISIBLE
                else mEmptyListText?.visibility = View.GONE
        }
        // mHeaderView is set by getHeaderView; while it is null these lookups return null and the
        // related views are skipped.
        mConnectingView = mHeaderView?.findViewById(R.id.issue_connection_pending_frame)
        mBannerFrame = mHeaderView?.findViewById(R.id.bannerFrame)
        // A library that is already cached means data has arrived, so the connecting indicator is
        // hidden.
        mLibrary?.apply {
            mConnectingView?.visibility = View.GONE
        }
        mFeaturedContent = IssueManager.instance!!.featuredContent
        mFeaturedContentView = rootView!!.findViewById<View>(R.id.featured_content_view) as? FeaturedContentView
        mFeaturedContentView?.let {
            if (mFeaturedContent != null) {
                mFeaturedContentView!!.product = mFeaturedContent
                mFeaturedContentView!!.onProductInfoChanged()
                mLibrary?.let {
                    if (it.hasFeaturedContent()) {
                        // A featured subscription is hidden when the library already has active
                        // subscription products. Other featured content is shown, subject to the
                        // language filter. Without a library the view stays hidden.
                        if (it.featuredContentType == "subscription" && it.activeSubscriptionProducts.isNotEmpty()) {
                            mFeaturedContentView!!.visibility = View.GONE
                        } else {
                            mFeaturedContentView!!.visibility = View.VISIBLE
                            setFeaturedContentVisibility()
                            mConnectingView?.visibility = View.GONE
                        }
                    } else {
                        mFeaturedContentView!!.visibility = View.GONE
                    }
                }?: let {
                    mFeaturedContentView!!.visibility = View.GONE
                }
            }
        }
        mArchiveButtonLayout = mHeaderView?.findViewById(R.id.archiveButtonsLayout)
        mSubscriptionText = mHeaderView?.findViewById<View>(R.id.featured_content_expire_date) as? TextView
        mArchiveButtonView = mHeaderView?.findViewById(R.id.featured_content_archive_button)
        mArchiveButtonView?.setOnClickListener {
            EventBus.getDefault().post(SwitchFragmentEvent(resources.getString(R.string.archive_title)))
        }
        // Unlike the adapter observer, this check passes no preview or entitlement flags, only
        // false values and index 0.
        val listofIssues = File(activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString()
                + File.separator + "my_issues" + File.separator).listFiles { file ->
            MIBDownloadService.isIssueDownloaded(file.absolutePath, false, false, false, 0)
        }
        if (listofIssues != null && listofIssues.isNotEmpty()) {
            val showArchive = if (resources.getBoolean(R.bool.app_enable_oauth) || resources.getBoolean(R.bool.app_enable_open_id)) {
                mLoginPreferences?.oauthUserRole != null
            } else false
            if (showArchive) {
                val filteredData = IssueManager.instance!!.productList.filteredData
                if (ManageOAuth.getInstance(activity?.applicationContext).getLocalIssues(filteredData) != null) {
                    val localIssues = ManageOAuth.getInstance(activity?.applicationContext).getLocalIssues(filteredData)
                    val localissues = localIssues?.size!! > 0
                    if (localissues) {
                        mArchiveButtonLayout?.visibility = View.VISIBLE
                        mArchiveButtonView?.visibility = View.VISIBLE
                    } else hideArchiveLayout()
                } else hideArchiveLayout()
            } else {
                mArchiveButtonLayout?.visibility = View.VISIBLE
                mArchiveButtonView?.visibility = View.VISIBLE
            }
        } else hideArchiveLayout()
        // look for banner
        initBanner()
        // An open search in the parent fragment keeps the header hidden.
        if ((parentFragment as IssuesFragment?)?.isSearchOpen == true) {
            setHeaderVisibility(View.GONE)
        }
        // Kept so the adapter observer can find the featured view later.
        fragView = rootView
        return rootView
    }

    override fun onDestroy() {
        // Stops the observer and the banner loop, so neither runs against this fragment after it
        // is destroyed.
        mAdapter!!.unregisterAdapterDataObserver(mAdapterObserver)
        mHandler.removeCallbacks(mBannerSlideChange)
        if (mFeaturedContentView != null && mFeaturedContent != null) {
            mFeaturedContentView!!.endEvent()
        }
        super.onDestroy()
    }

    override fun onEventMainThread(event: SearchEvent) {
        super.onEventMainThread(event)
        // An open search hides the header parts, and closing the search shows them again.
        setHeaderVisibility(if (event.searchIsOpen) View.GONE else View.VISIBLE)
    }

    override fun onPause() {
        super.onPause()
        // Deletion events are only needed while the fragment is in the foreground.
        mFileObserver!!.stopWatching()
    }

    override fun onResume() {
        super.onResume()
        mFileObserver!!.startWatching()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.run {
            putInt("BannerHeight", mMaxBannerHeight)
            putInt("BannerWidth", mMaxBannerWidth)
            mBannerViewPager?.let {
                putInt("BannerPagerCurrentItem", mBannerViewPager!!.currentItem)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Flags of 0 bind without creating the service, so onServiceConnected fires only when the
        // service is already running.
        activity!!.bindService(Intent(activity, MIBDownloadService::class.java),
                mDownloadServiceConn, 0)
    }

    override fun onStop() {
        super.onStop()
        // The listener is removed only while the connection is live, because the binder is null
        // otherwise.
        if (mBound) {
            mDownloadServiceBinder!!
                    .removeIssueDownloadListener(mDownloadListener)
        }
        activity!!.unbindService(mDownloadServiceConn)
        if (mFeaturedContentView != null && mFeaturedContent != null) {
            mFeaturedContentView!!.endEvent()
        }
    }

    // Responsible for setting the header for the banner and featured content
    fun setHeaderVisibility(visibility: Int) {
        // The banner frame is toggled only when the library has banners; when it is shown, the
        // connecting indicator is hidden.
        val banners = mLibrary?.banners
        val hasBanner = banners?.isNotEmpty() == true

        if (mBannerFrame != null && hasBanner) {
            mBannerFrame!!.visibility = visibility
            if (visibility == View.VISIBLE) {
                mConnectingView?.visibility = View.GONE
            }
        }

        if (mFeaturedContentView != null) {
            if (visibility == View.VISIBLE) {
                // The featured view is shown only for content whose id is not -1. Hiding applies
                // regardless of content.
                if (mFeaturedContent != null && mFeaturedContent!!.id != -1L) {
                    mFeaturedContentView!!.visibility = visibility
                    mArchiveButtonLayout!!.visibility = visibility
                    setFeaturedContentVisibility()
                    mConnectingView?.visibility = View.GONE
                }
            } else mFeaturedContentView!!.visibility = visibility
        }

        if (mArchiveButtonLayout != null) {
            // A layout that is already GONE stays GONE, so earlier decisions to hide the archive
            // survive. Otherwise the layout follows the requested visibility.
            if (mArchiveButtonLayout?.visibility != View.GONE)
                mArchiveButtonLayout?.visibility = visibility
        }
    }

    fun onEventMainThread(event: ShowArchiveEvent) {
        mArchiveButtonLayout ?: return
        mArchiveButtonView ?: return
        // The archive is shown only when showButton returns 1; this event never hides it.
        if (event.showButton() == 1) {
            mArchiveButtonLayout?.visibility = View.VISIBLE
            mArchiveButtonView?.visibility = View.VISIBLE
        }
    }

    fun onEventMainThread(event: UpdateFeaturedContentEvent) {
        // An update event hides the featured view when featured content is present.
        if (event.update && mFeaturedContent != null && mFeaturedContentView != null) {
            mFeaturedContentView?.visibility = View.GONE
        }
    }

    fun onEventMainThread(event: ShowLoaderForIssuesEvent) {
        if (event.show) {
            mConnectingView?.visibility = View.VISIBLE
        }
    }

    fun onEventMainThread(event: HideLoaderForIssuesEvent) {
        // The loader is hidden only once the adapter holds items, so an empty grid keeps showing
        // it.
        if (event.hide && mConnectingView != null && mAdapter != null) {
            if (mAdapter!!.itemCount > 0) {
                mConnectingView!!.visibility = View.GONE
            }
        }
    }

    private fun setFeaturedContentVisibility() {
        // With the language feature on and no stored issue ids, the view is hidden only if the
        // language setting is empty. Otherwise it is visible only when the featured id is in the
        // list: for ids "5" and "9" with featured id 9, the first pass sets GONE and the second
        // sets VISIBLE and returns.
        if (resources.getBoolean(R.bool.app_enable_language)) {
            if (mFeaturedContent != null && mFeaturedContentView != null) {
                val issueIds = SharedPrefManager.getInstance(activity?.applicationContext!!).issueIds
                if (issueIds.isNullOrEmpty()) {
                    if (SharedPrefManager.getInstance(activity?.applicationContext!!).isLanguageEmpty)
                        mFeaturedContentView?.visibility = View.GONE
                } else for (issueId in issueIds) {
                    if (mFeaturedContent != null && issueId.toLong() == mFeaturedContent!!.id) {
                        mFeaturedContentView?.visibility = View.VISIBLE
                        return
                    }
                    else mFeaturedContentView?.visibility = View.GONE
                }
            }
        }
    }

    internal fun updateFeaturedContent() {
        // Loads the library lazily from the service and returns early if there is no library,
        // featured product or view.
        val service = FulfillmentService.service
        if (mLibrary == null) {
            mLibrary = service?.mLibrary
            if (mLibrary == null) return
        }
        mFeaturedContent = IssueManager.instance!!.featuredContent
        mFeaturedContent ?: return
        mFeaturedContentView ?: return
        // Featured content found among the active subscription products is hidden only when its
        // type is 1; any other featured content is shown, subject to the language filter.
        if (mLibrary!!.activeSubscriptionProducts.contains(mFeaturedContent!!.id)) {
            if (mFeaturedContent!!.type == 1) {
                mFeaturedContentView!!.visibility = View.GONE
            }
        } else {
            mFeaturedContentView!!.visibility = View.VISIBLE
            setFeaturedContentVisibility()
            mConnectingView?.visibility = View.GONE
        }
    }

    internal fun initBanner() {
        // Needs the inflated header and the pager view; otherwise it returns without marking the
        // banner as initialized.
        mHeaderView ?: return
        mBannerViewPager = mHeaderView?.findViewById<View>(R.id.bannerView) as? BannerViewPager
        mBannerIndicator = mHeaderView?.findViewById<View>(R.id.bannerPagerIndicator) as? CirclePageIndicator
        if (mBannerViewPager == null) return
        FulfillmentService.service?.let {
            mLibrary = it.mLibrary
        }
        mBannerViewPager!!.setListener(this)
        mLibrary?.run {
            isBannerInitialized = true
            // A positive display time from the library replaces the resource interval, including
            // the 500 ms minimum.
            if (banner_display_time > 0) {
                mBannerChangeInterval = banner_display_time
            }
            val banners = mLibrary!!.banners
            // The header becomes visible when there are banners or featured content, even if the
            // pager itself ends up hidden.
            val hasBanner: Boolean = (!banners.isNullOrEmpty() || hasFeaturedContent())
            if (hasBanner) {
                mHeaderView?.visibility = View.VISIBLE
                mConnectingView?.visibility = View.GONE
            }
            if (banners.isNullOrEmpty()) {
                mBannerViewPager!!.visibility = View.GONE
                mBannerIndicator!!.visibility = View.GONE
                return@run
            }
            // An unmeasured size needs a network download. Without a connection nothing is shown
            // until a later initBanner call, for example from the adapter observer.
            if (mMaxBannerHeight == 0) {
                if (NetworkUtils.isConnectionAvailable(context!!)) {
                    BannerSizeTask().execute(banners)
                }
            } else {
                // Sizes are already known, so the pager is built directly, as in
                // BannerSizeTask.onPostExecute.
                mBannerViewPager!!.adapter = BannerViewAdapter(banners!!,
                        mMaxBannerWidth,
                        mMaxBannerHeight)
                if (mBannerPagerCurrentItem != 0) {
                    mBannerViewPager!!.currentItem = mBannerPagerCurrentItem
                }
                // Removing before posting keeps exactly one rotation loop pending.
                mHandler.removeCallbacks(mBannerSlideChange)
                mHandler.postDelayed(mBannerSlideChange,
                        mBannerChangeInterval.toLong())
                mBannerViewPager!!.visibility = View.VISIBLE
                // The indicator is shown only for more than one banner, and it is bound to the
                // pager only when visible.
                if (banners.size > 1) {
                    mBannerIndicator!!.visibility = View.VISIBLE
                }
                mBannerIndicator?.run {
                    if (visibility == View.VISIBLE) {
                        setViewPager(mBannerViewPager)
                    }
                }
            }
        }

    }

    /**
     * Enables pull-to-refresh only while the list is at its top; the host activity must be an
     * AlvaVexActivity.
     */
    override fun reachedListViewTop(topdetected: Boolean) {
        (activity as AlvaVexActivity).enablePullTORefresh(topdetected)
    }

    // background task that loads the banner images to measure the banner size
    inner class BannerSizeTask: AsyncTask<Any?, Any, Any?>() {
        /**
         * Measures the banners off the main thread: the width comes from the last decoded image
         * and the height is the tallest one. The result is a list of width and height, or an empty
         * list.
         */
        lateinit var banners: List<Banner>
        var maxHeight = 0
        var width = 0
        val heights: ArrayList<Int> = ArrayList()
        val sizes: ArrayList<Int> = ArrayList()

        @Suppress("UNCHECKED_CAST", "DEPRECATED_IDENTITY_EQUALS")
        public override fun doInBackground(vararg objs: Any?): Any? {
            // The banner list passed to execute by initBanner.
            banners = objs[0] as List<Banner>
                try {
                    for (i in 0 until banners.size) {
                        if (banners[i].image !== null) {
                            val bannerUrl: URL = URL(banners[i].image)
                            val bannerConnection: URLConnection
                                    = bannerUrl.openConnection()

                            val bitmap: Bitmap = BitmapFactory.decodeStream(bannerConnection
                                    .inputStream)
                            heights.add(bitmap.height)
                            width = bitmap.width
                        }
                    }

                    // With images of 600x200 and 600x250 the result is [600, 250]. When no image
                    // was decoded, max throws NoSuchElementException, which is caught, and the
                    // list stays empty.
                    maxHeight = Collections.max(heights)
                    if (width > 0 && maxHeight > 0) {
                        sizes.add(0, width)
                        sizes.add(1, maxHeight)
                    }
                } catch (e: MalformedURLException) {
                    LogUtils.e(LOG_TAG, e.message)
                } catch (e: IOException) {
                    LogUtils.e(LOG_TAG, e.message)
                } catch (e: NoSuchElementException) {
                    LogUtils.e(LOG_TAG, e.message)
                } catch (e: IllegalStateException) {
                    LogUtils.e(LOG_TAG, e.message)
                } catch (e: Exception) {
                    LogUtils.e(LOG_TAG, e.message)
                }
            // Any failure in the loop leaves the list empty or partly filled.
            return sizes
        }

        @Suppress("UNCHECKED_CAST")
        public override fun onPostExecute(result: Any?) {
            super.onPostExecute(result)
            (result as List<Int>?)?.let {
                // The stored sizes are overwritten only when both values are present; otherwise
                // the earlier values, possibly 0, go into the adapter.
                if (it.size > 1) {
                    mMaxBannerWidth = it[0]
                    mMaxBannerHeight = it[1]
                }
            }

            // This runs on the main thread after doInBackground. If the fragment is gone by then,
            // only the sizes are kept and the slide loop is not restarted.
            if (!isAdded) return
            // Builds the pager and restarts rotation in the same way as initBanner's measured-size
            // branch.
            val adapter = BannerViewAdapter(banners, mMaxBannerWidth, mMaxBannerHeight)
            mBannerViewPager!!.adapter = adapter
            mHandler.removeCallbacks(mBannerSlideChange)
            mHandler.postDelayed(mBannerSlideChange, mBannerChangeInterval.toLong())
            mBannerViewPager!!.visibility = View.VISIBLE
            if (banners.size > 1) {
                mBannerIndicator!!.visibility = View.VISIBLE
            }
            mBannerIndicator?.run {
                if (visibility == View.VISIBLE) {
                    setViewPager(mBannerViewPager)
                }
            }
        }

    }

    override fun getHeaderView(inflater: LayoutInflater, container: ViewGroup?): View? {
        // Inflated without a parent and kept so that onCreateView and initBanner can find the
        // header's child views.
        mHeaderView = inflater.inflate(layoutTemplate(), null, false)
        return mHeaderView
    }

    private fun layoutTemplate(): Int {
        // template_1, template_2 and template_4 use the template_1 header; template_3 and any
        // other value use the default header.
        return if(IssueManager.instance!!.template_type == "template_1" ||
                IssueManager.instance!!.template_type == "template_2") R.layout.issues_list_header_template_1
        else if(IssueManager.instance!!.template_type == "template_3") R.layout.issues_list_header
        else if(IssueManager.instance!!.template_type == "template_4") R.layout.issues_list_header_template_1
        else R.layout.issues_list_header
    }

    /**
     * The log tag for BannerSizeTask errors and the lower bound for the slide interval in
     * milliseconds.
     */
    companion object {
        private val LOG_TAG = "AllIssueFragment"
        private val MINIMUM_BANNER_CHANGE_TIME = 500
    }
}
