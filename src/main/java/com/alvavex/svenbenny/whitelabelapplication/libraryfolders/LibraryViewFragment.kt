/*
 * Shows the library screen: a list of issue folders topped by a header with an auto-advancing
 * banner carousel, a featured-content card, a connection-pending frame and archive buttons. The
 * issue-folder data set in IssueManager drives the list: every change re-applies the
 * archive-button rules and calls displayData, which rebuilds the adapter and refreshes the header
 * from the FulfillmentService library. Several inputs decide whether the archive controls show:
 * issue files on disk in the my_issues downloads folder, a FileObserver on that folder,
 * download-completion callbacks from the bound MIBDownloadService, and EventBus events. All view
 * updates go through one main-looper Handler, which also runs the self-reposting banner timer.
 * Lifecycle pairing matters: EventBus and the folder observer live from onCreate to onDestroy, the
 * service binding from onStart to onStop, and file watching from onResume to onPause.
 */
package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.database.DataSetObserver
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.FileObserver
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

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
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuePreviewAdapter
import com.alvavex.svenbenny.whitelabelapplication.events.HideLoaderForIssuesEvent
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveIssuesEvent
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import com.alvavex.svenbenny.whitelabelapplication.events.ShowLoaderForIssuesEvent
import com.alvavex.svenbenny.whitelabelapplication.events.UpdateFeaturedContentEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuePreviewFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment
import com.alvavex.svenbenny.whitelabelapplication.views.BannerViewPager
import com.alvavex.svenbenny.whitelabelapplication.views.FeaturedContentView
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener
import com.viewpagerindicator.CirclePageIndicator

import de.greenrobot.event.EventBus

import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.ArrayList
import java.util.Collections
import java.util.NoSuchElementException

/**
 * Implements BannerViewPagerTouchListener so the banner pager can stop and restart the
 * auto-advance timer through removeCallback and scheduleCallback.
 */
class LibraryViewFragment : Fragment, BannerViewPager.BannerViewPagerTouchListener {

    /**
     * Replaced with a new adapter on every displayData call, so it stays null until the view has
     * been created and data displayed once.
     */
    private var mAdapter: LibraryViewAdapter? = null
    private var mHeaderView: View? = null
    private var mIssueGridView: ListView? = null
    private var mSubscriptionText: TextView? = null

    /**
     * Container of the archive button; hideArchiveLayout hides the button unconditionally but
     * keeps this container when other header content is showing.
     */
    internal var mArchiveButtonLayout: View? = null

    internal var mArchiveButtonView: View? = null

    private var mBannerViewPager: BannerViewPager? = null
    /**
     * Auto-advance delay in milliseconds, passed straight to Handler.postDelayed.
     */
    private var mBannerChangeInterval: Int = 0
    private var mBannerIndicator: CirclePageIndicator? = null
    /**
     * Zero in both dimensions means the banners have not been measured yet, which makes initBanner
     * start a BannerSizeTask instead of building the adapter directly.
     */
    private var mMaxBannerWidth: Int = 0
    private var mMaxBannerHeight: Int = 0
    /**
     * Page restored from saved state and applied once the banner adapter exists; page 0 is never
     * explicitly applied.
     */
    private var mBannerPagerCurrentItem: Int = 0
    private var mFeaturedContent: ProductInfo? = null
    private var mFeaturedContentView: FeaturedContentView? = null
    private var mConnectingView: View? = null
    private var mEmptyListText: TextView? = null
    private var mActivity: Activity? = null
     private var mLibrary: Library? = null
    private var mBannerFrame: View? = null
    private var mFileObserver: FileObserver? = null

    internal var mLoginPreferences:LoginPreferences? = null
    private var mDownloadServiceBinder: DownloadBinder? = null
    /**
     * Set only by the service connection callbacks; onStop uses it to decide whether the download
     * listener must be removed from the binder.
     */
    private var mBound = false
    /**
     * Lets UpdateTopView skip initBanner when displayData has already configured the banners.
     */
    private var isBannerInitialized = false

    /**
     * When an issue download finishes, the archive controls are shown; the update is posted to the
     * main looper so views are touched on the UI thread.
     */
    private val mDownloadListener = object : MIBDownloadService.SimpleIssueDownloadListener() {
        override fun onComplete(issueUrl: String) {
            mHandler.post {
                if (mArchiveButtonLayout != null && mArchiveButtonView != null) {
                    mArchiveButtonLayout!!.visibility = View.VISIBLE
                    mArchiveButtonView!!.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * The listener is registered only after the binder arrives, so download completions are
     * observed only while the fragment is bound.
     */
    private val mDownloadServiceConn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mDownloadServiceBinder = service as DownloadBinder
            mDownloadServiceBinder!!.addIssueDownloadListener(mDownloadListener)
            mBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mDownloadServiceBinder = null
            mBound = false
        }
    }

    /**
     * Both onAttach overloads store the host, so mActivity is set on old and new platform versions
     * alike; later code assumes it is non-null.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mActivity = activity
    }

    /**
     * A public no-argument constructor lets the framework recreate the fragment after process
     * death or a configuration change.
     */
    constructor() {}


    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = context as Activity
    }

    /**
     * Registers for EventBus events only once, restores banner measurements, prepares the
     * download-folder watcher and subscribes to issue-folder changes; all of these must exist
     * before onCreateView calls displayData.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        if (savedInstanceState != null) {
            // Bundle.getInt yields 0 for a missing key, so a bundle without these entries still
            // counts as "not measured".
            mMaxBannerHeight = savedInstanceState.getInt("BannerHeight")
            mMaxBannerWidth = savedInstanceState.getInt("BannerWidth")
            mBannerPagerCurrentItem = savedInstanceState.getInt("BannerPagerCurrentItem")
        }
        // The resource value is raised to the minimum; for example, 300 becomes 500 ms while 4000
        // stays 4000.
        mBannerChangeInterval = mActivity!!.resources.getInteger(R.integer.banner_change_interval)
        if (mBannerChangeInterval < MINIMUM_BANNER_CHANGE_TIME) {
            mBannerChangeInterval = MINIMUM_BANNER_CHANGE_TIME
        }
        val path = StringBuilder()
        path.append(this.activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS))
        path.append(File.separator).append("my_issues").append(File.separator)

        // Watches only deletions inside my_issues; it is started in onResume and stopped in
        // onPause.
        mFileObserver = object : FileObserver(path.toString(), FileObserver.DELETE) {
            override fun onEvent(event: Int, path: String?) {
                // The event value is a bit mask, so the DELETE bit is tested instead of comparing
                // for equality.
                if (event and FileObserver.DELETE == FileObserver.DELETE) {
                    // The emptiness check runs against the service's storage path, not the watched
                    // folder, and is skipped when the service or path is absent or the listing
                    // fails.
                    val dir = FulfillmentService.service?.storagePath ?: return
                    val fileList = File(dir).listFiles() ?: return

                    if (fileList.isEmpty()) {
                        // FileObserver callbacks arrive on a background thread, so the view change
                        // is posted to the main handler.
                        mHandler.post { hideArchiveLayout() }
                    }
                }
            }
        }
        // Any change to the folder list now triggers mFolderDataObserver; it is unregistered in
        // onDestroy.
        IssueManager.getInstance()!!.folderList.registerDataSetObserver(mFolderDataObserver)
        mLoginPreferences = LoginPreferences(activity?.applicationContext)
    }

    override fun onResume() {
        super.onResume()
        mFileObserver!!.startWatching()
    }

    override fun onStart() {
        super.onStart()
        // With flags 0 (no BIND_AUTO_CREATE) the bind connects only to a MIBDownloadService that
        // is already running; it does not start one.
        activity!!.bindService(Intent(activity, MIBDownloadService::class.java), mDownloadServiceConn, 0)
    }

    override fun onStop() {
        super.onStop()
        // The listener is removed only if the connection ever delivered a binder; unbinding
        // follows regardless.
        if (mBound) {
            mDownloadServiceBinder!!.removeIssueDownloadListener(mDownloadListener)
        }
        activity!!.unbindService(mDownloadServiceConn)
    }

    /**
     * Builds the list and its header, sets the initial archive-button state from files on disk,
     * and then fills the list through displayData.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.folder_list_view, container, false) as ViewGroup

        mIssueGridView = view.findViewById(R.id.store_library_folders) as ListView

        mEmptyListText = view.findViewById(R.id.empty_list_text) as TextView

        // IssueManager supplies the empty-list text and decides whether it is shown.
        IssueManager.getInstance()!!.setEmptyListMessage(activity, mEmptyListText)

        if (IssueManager.getInstance()!!.isEmptyListMessageVisible) {
            mEmptyListText?.visibility = View.VISIBLE
        } else {
            mEmptyListText?.visibility = View.GONE
        }

        val emptyView = view.findViewById<View>(R.id.empty_view_folders)

        // Besides its image-loader behaviour, this listener turns the host's pull-to-refresh on or
        // off depending on scroll position.
        val scrollListnerCustom = ScrollListnerCustom()
        mIssueGridView!!.setOnScrollListener(scrollListnerCustom)
        mHeaderView = inflater.inflate(R.layout.issues_list_header, null, false)

        mConnectingView = mHeaderView!!.findViewById(R.id.issue_connection_pending_frame)

        // When the view is recreated after the library has already loaded, the connection-pending
        // frame is hidden right away.
        if (mLibrary != null) {
            mConnectingView?.visibility = View.GONE
        }

        mSubscriptionText = mHeaderView!!.findViewById(R.id.featured_content_expire_date) as TextView
        mArchiveButtonLayout = mHeaderView!!.findViewById(R.id.archiveButtonsLayout)
        mArchiveButtonView = mHeaderView!!.findViewById(R.id.featured_content_archive_button)
        mFeaturedContentView = mHeaderView!!.findViewById(R.id.featured_content_view) as FeaturedContentView

        // The archive button asks the host to switch to the fragment titled by the archive_title
        // string.
        mArchiveButtonView!!.setOnClickListener {
            EventBus.getDefault().post(SwitchFragmentEvent(mActivity!!.resources.getString(R.string.archive_title)))
        }

        val directoryPath = StringBuilder()
        directoryPath.append(activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS))
        directoryPath.append(File.separator).append("my_issues").append(File.separator)
        val path = directoryPath.toString()

        // Counts only folders that MIBDownloadService considers downloaded, with all preview
        // options off and a preview index of 0.
        val items = File(path).listFiles(FileFilter { file ->
            MIBDownloadService.isIssueDownloaded(file.absolutePath, false, false, false, 0)
        })

        // No downloaded issue hides the archive controls. Otherwise they show, except when OAuth
        // or OpenID is enabled and a user role is stored; then they show only if ManageOAuth finds
        // at least one local issue in the filtered product list.
        if (items != null && items.isNotEmpty()) {
            if (resources.getBoolean(R.bool.app_enable_oauth) || resources.getBoolean(R.bool.app_enable_open_id)) {
                if (mLoginPreferences?.oauthUserRole != null) {
                    val filteredIssuesList = IssueManager.getInstance()!!.productList.filteredData

                    if (ManageOAuth.getInstance(activity?.applicationContext).getLocalIssues(filteredIssuesList) != null && ManageOAuth.getInstance(activity?.applicationContext).getLocalIssues(filteredIssuesList)?.size!! > 0) {
                        mArchiveButtonLayout?.visibility = View.VISIBLE
                        mArchiveButtonView?.visibility = View.VISIBLE
                    } else {
                        hideArchiveLayout()
                    }
                } else {
                    mArchiveButtonLayout?.visibility = View.VISIBLE
                    mArchiveButtonView?.visibility = View.VISIBLE
                }
            } else {
                mArchiveButtonLayout?.visibility = View.VISIBLE
                mArchiveButtonView?.visibility = View.VISIBLE
            }
        } else {
            hideArchiveLayout()
        }

        if (mHeaderView != null) {
            // The header is added before displayData sets the adapter; ListView on older platform
            // versions rejects headers added after setAdapter.
            mIssueGridView!!.addHeaderView(mHeaderView)
        }

        if (emptyView != null) {
            val emptyViewText = emptyView.findViewById(R.id.empty_view_text_folders) as TextView

            val parentFragment = parentFragment
            // The empty-state text depends on whether the parent IssuesFragment's search is open;
            // SearchEvent keeps it current afterwards.
            if (parentFragment is IssuesFragment && parentFragment.isSearchOpen()) {
                emptyViewText.setText(R.string.issues_search_empty)
            } else {
                emptyViewText.setText(R.string.issues_search_default)
            }
        }

        // Must run after the header views are looked up, because initBanner and the
        // featured-content methods read those fields.
        displayData()

        return@onCreateView view

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPause() {
        super.onPause()
        // Paired with startWatching in onResume, so deletions are not observed while the fragment
        // is paused.
        mFileObserver!!.stopWatching()

    }

    /**
     * Cleans up what onCreate and the banner timer set up: removing the pending slide runnable
     * stops its self-reposting chain.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        mHandler.removeCallbacks(mBannerSlideChange)
        IssueManager.getInstance()!!.folderList.unregisterDataSetObserver(mFolderDataObserver)
    }

    /**
     * Refreshes the header: configures banners if not yet done, swaps in a new featured product
     * only when the instance differs, re-applies featured visibility, then shows the header
     * pieces.
     */
    private fun UpdateTopView() {
        if (!isBannerInitialized)
            initBanner()
        if (mFeaturedContentView != null) {
            var product = IssueManager.getInstance()!!.featuredContent
            if (product != null && mFeaturedContentView!!.product !== product) {
                mFeaturedContentView!!.product = product
                mFeaturedContentView!!.onProductInfoChanged()
            }
            updateFeaturedContent()
        }
        setHeaderVisibility(View.VISIBLE)
    }

    /**
     * Rebuilds the list adapter from the current folder list and, once a library is available,
     * refreshes banners and the featured-content header; called on view creation and after every
     * folder-list change.
     */
    internal fun displayData() {
        mAdapter = LibraryViewAdapter(mActivity!!, IssueManager.getInstance()!!.folderList.data)
        // The column count comes from resources, so the adapter lays each list row out as a row of
        // grid cells.
        mAdapter!!.setNumColumns(mActivity!!.resources.getInteger(R.integer.library_grid_items))
        mIssueGridView!!.adapter = mAdapter

        val service = FulfillmentService.service
        // The library is taken from the service only once; later calls reuse the cached instance
        // even if the service holds a newer one.
        if (mLibrary == null && service != null) {
            mLibrary = service.mLibrary
        }

        // Without a library nothing in the header is configured, and the connection-pending frame
        // stays as it is.
        if (mLibrary != null) {
            initBanner()
            setFeaturedContent()

            UpdateTopView()
        }
    }

    /**
     * Requires the header views to exist, since the archive button and the subscription text are
     * dereferenced directly.
     */
    internal fun hideArchiveLayout() {
        if(mFeaturedContentView !=null){
            // The container stays visible while the featured card or the subscription text is
            // showing, so hiding the archive button does not collapse that header area.
            if (mFeaturedContentView!!.visibility != View.VISIBLE && mSubscriptionText!!.visibility == View.GONE)
                mArchiveButtonLayout!!.visibility = View.GONE
        }

        mArchiveButtonView!!.visibility = View.GONE
    }

    /**
     * Saving the measured banner size lets the recreated fragment skip the network measurement in
     * initBanner.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("BannerHeight", mMaxBannerHeight)
        outState.putInt("BannerWidth", mMaxBannerWidth)
        if (mBannerViewPager != null)
            outState.putInt("BannerPagerCurrentItem", mBannerViewPager!!.currentItem)

    }
    /**
     * Main-looper handler shared by the download listener, the file observer, the banner timer and
     * the BannerSizeTask results.
     */
    internal val mHandler = Handler(Looper.getMainLooper())
    /**
     * On each folder-list change, recomputes archive visibility using per-product preview settings
     * and then calls displayData exactly once on every path.
     */
    private val mFolderDataObserver = object : DataSetObserver() {
        override fun onChanged() {
            super.onChanged()
            // run() is called directly instead of start(), so the body executes synchronously on
            // the thread that delivers onChanged.
            Thread(Runnable {
                // Only with a bound fulfillment binder that has an app config is the archive state
                // recomputed; otherwise only displayData runs.
                if (IssueManager.getInstance()!!.mFulfillmentBinder != null && IssueManager.getInstance()!!.isFulfillmentServiceBound
                        && IssueManager.getInstance()!!.mFulfillmentBinder!!.service.mAppConfig != null) {
                    val config = IssueManager.getInstance()!!.mFulfillmentBinder!!.service.mAppConfig
                    val previewsEnabled = config!!.preview_enabled
                    val path = StringBuilder()
                    path.append(activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS))
                    path.append(File.separator).append("my_issues").append(File.separator)
                    val directoryPath = path.toString()
                    // Each folder is matched to a local product by comparing its absolute path
                    // with my_issues/<product id>; unmatched folders are checked with previews
                    // off, not entitled and index 0.
                    val fileList = File(directoryPath).listFiles(FileFilter { file ->

                        var middlePageInteractable = false
                        var issueEntitled = false
                        var verticalPreviewToIndex = 0

                        val localProducts = IssueManager.getInstance()?.localProducts
                        if (localProducts != null) {
                            for (product in localProducts) {
                                val productFilePath = StringBuilder().append(activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)).append(File.separator).append("my_issues").append(File.separator).append(product.id).toString()

                                if (File(productFilePath).absolutePath == file.absolutePath) {
                                    middlePageInteractable = product.interactablePreviewEnable
                                    issueEntitled = product.isEntitled
                                    verticalPreviewToIndex = product.verticalPreviewToIndex
                                    break
                                }
                            }
                        }

                        // previewsEnabled comes from the app config, the other flags from the
                        // matched product, so a preview-only download can count as downloaded.
                        MIBDownloadService.isIssueDownloaded(file.absolutePath, previewsEnabled, middlePageInteractable, issueEntitled, verticalPreviewToIndex)
                    })

                    // Same decision as in onCreateView, but based on the preview-aware file list.
                    if (fileList != null && fileList.isNotEmpty()) {
                        if (resources.getBoolean(R.bool.app_enable_oauth) || resources.getBoolean(R.bool.app_enable_open_id)) {
                            if (mLoginPreferences?.oauthUserRole != null) {
                                val filteredIssuesList = IssueManager.getInstance()!!.productList.filteredData

                                if (ManageOAuth.getInstance(activity?.applicationContext).getLocalIssues(filteredIssuesList) != null && ManageOAuth.getInstance(activity?.applicationContext).getLocalIssues(filteredIssuesList)?.size!! > 0) {
                                    mArchiveButtonLayout?.visibility = View.VISIBLE
                                    mArchiveButtonView?.visibility = View.VISIBLE

                                    // The OAuth-role branch returns right after displayData, so
                                    // the trailing displayData call is not run a second time.
                                    displayData()
                                    return@Runnable

                                } else {
                                    hideArchiveLayout()

                                    displayData()
                                    return@Runnable
                                }
                            } else {
                                mArchiveButtonLayout?.visibility = View.VISIBLE
                                mArchiveButtonView?.visibility = View.VISIBLE
                            }
                        } else {
                            mArchiveButtonLayout?.visibility = View.VISIBLE
                            mArchiveButtonView?.visibility = View.VISIBLE
                        }
                    } else {
                        hideArchiveLayout()
                    }
                }
                displayData()

            }).run()
        }
    }

    /**
     * Needs the header and banner pager views; does real work only once a library is known, and
     * then marks the banners as initialized.
     */
    private fun initBanner() {

        if (mHeaderView == null) {
            return
        }
        mBannerViewPager = mHeaderView!!.findViewById(R.id.bannerView) as BannerViewPager
        mBannerIndicator = mHeaderView!!.findViewById(R.id.bannerPagerIndicator) as CirclePageIndicator
        if (mBannerViewPager == null) {
            return
        }
        mBannerViewPager!!.setListener(this)
        if (mLibrary != null) {

            isBannerInitialized = true
            // A positive banner_display_time from the library replaces the interval set in
            // onCreate.
            val bannerTime = mLibrary!!.banner_display_time
            if (bannerTime > 0) {
                mBannerChangeInterval = bannerTime
            }
            val listBanners = mLibrary!!.banners

            // The header becomes visible and the connection-pending frame is hidden when there is
            // at least one banner or featured content.
            if ((listBanners != null && !listBanners.isEmpty()) || (mLibrary!!.hasFeaturedContent())) {
                mHeaderView!!.visibility = View.VISIBLE
                mConnectingView?.visibility = View.GONE

            }

            if (listBanners == null || listBanners.isEmpty()) {
                mBannerViewPager!!.visibility = View.GONE
                mBannerIndicator!!.visibility = View.GONE
            } else {

                // Unmeasured banners are measured from their images; without a network connection
                // nothing is shown, and a later initBanner call tries again.
                if (mMaxBannerHeight == 0) {
                    // Banner sizes are measured from the downloaded images
                    if (NetworkUtils.isConnectionAvailable(context!!)) {
                        BannerSizeTask().execute(listBanners)
                    }
                } else {
                    // Known sizes go straight into the adapter, and the page restored from saved
                    // state is reapplied.
                    val adapter = BannerViewAdapter(listBanners, this.mMaxBannerWidth, this.mMaxBannerHeight)
                    mBannerViewPager!!.adapter = adapter
                    if (mBannerPagerCurrentItem != 0) {
                        mBannerViewPager!!.currentItem = mBannerPagerCurrentItem
                    }
                    // Removing first keeps repeated initBanner calls from stacking several slide
                    // timers.
                    mHandler.removeCallbacks(mBannerSlideChange)
                    mHandler.postDelayed(mBannerSlideChange, mBannerChangeInterval.toLong())
                    mBannerViewPager!!.visibility = View.VISIBLE
                    // The page indicator appears only with two or more banners, and it is bound to
                    // the pager only when visible.
                    if (listBanners.size > 1) {
                        mBannerIndicator!!.visibility = View.VISIBLE
                    }
                    if (mBannerIndicator != null && mBannerIndicator!!.visibility == View.VISIBLE) {
                        mBannerIndicator!!.setViewPager(mBannerViewPager)
                    }
                }
            }
        }
    }


    /**
     * Downloads every banner image off the main thread to find a common display size: the largest
     * height and the width of the last decoded image.
     */
    inner class BannerSizeTask : AsyncTask<Any, Any, Any>() {
        val sizes: ArrayList<Int> = ArrayList()
        val heights: ArrayList<Int> = ArrayList()
        lateinit var banners: List<Banner>
        var bannerHeight = 0
        var bannerWidth = 0

        override fun doInBackground(vararg params: Any): Any? {
            // The single parameter must be the banner list; the same list is reused in
            // onPostExecute to build the adapter.
            banners = params[0] as List<Banner>
            try {

                // Banners without an image URL are skipped. Any exception ends the loop early, but
                // the heights gathered before it still count.
                for (i in banners.indices) {
                    if (banners[i].image != null) {
                        val aURL = URL(banners[i].image)
                        val conn = aURL.openConnection()
                        val inputStream = conn.inputStream
                        val bmp = BitmapFactory.decodeStream(inputStream)

                        heights.add(bmp.height)
                        bannerWidth = bmp.width
                    }
                }

            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: NoSuchElementException) {
                LogUtils.e(LOG_TAG, e.message)
            } catch (e: IllegalStateException) {
                LogUtils.e(LOG_TAG, e.message)
            } catch (e: Exception) {
                LogUtils.e(LOG_TAG, e.message)
            }

            // Example: images of 800x200, 800x250 and 800x180 give width 800 and height 250, so
            // the result is [800, 250]; with no decoded image the result is empty.
            bannerHeight = if (heights.isEmpty()) 0 else Collections.max(heights)
            if (bannerWidth > 0 && bannerHeight > 0) {
                sizes.add(0, bannerWidth)
                sizes.add(1, bannerHeight)
            }

            return sizes
        }

        /**
         * Runs on the main thread; if the fragment is no longer added it does nothing, so detached
         * views are never touched.
         */
        override fun onPostExecute(o: Any?) {
            super.onPostExecute(o)
            if (!isAdded) {
                return
            }
            val size = o as List<*>?
            if (size != null && size.size > 1) {
                // An empty result leaves the previous dimensions (usually 0) in place, and the
                // adapter is still built with them.
                mMaxBannerWidth = ((size as MutableList<Int>)[0].toInt())
                mMaxBannerHeight = ((size as MutableList<Int>)[1].toInt())
            }
            // Mirrors the known-size branch of initBanner: adapter, restarted slide timer, pager
            // shown, indicator only for more than one banner.
            val adapter = BannerViewAdapter(banners, mMaxBannerWidth, mMaxBannerHeight)
            mBannerViewPager!!.adapter = adapter
            mHandler.removeCallbacks(mBannerSlideChange)
            mHandler.postDelayed(mBannerSlideChange, mBannerChangeInterval.toLong())
            mBannerViewPager!!.visibility = View.VISIBLE
            if (banners.size > 1) {
                mBannerIndicator!!.visibility = View.VISIBLE
            }
            if (mBannerIndicator != null && mBannerIndicator!!.visibility == View.VISIBLE) {
                mBannerIndicator!!.setViewPager(mBannerViewPager)
            }
        }
    }

    /**
     * PauseOnScrollListener with pauseOnScroll false and pauseOnFling true: image loading pauses
     * only during flings.
     */
    inner class ScrollListnerCustom : PauseOnScrollListener(ImageLoader.getInstance(), false, true) {

        override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount)
            // Pull-to-refresh is enabled only when the first child is at position 0 and its top
            // edge is exactly 0; any offset or later position disables it.
            if (firstVisibleItem == 0) {
                val childAt = mIssueGridView!!.getChildAt(0)
                mIssueGridView!!.headerViewsCount
                // With no child laid out yet, top is treated as 0, which enables pull-to-refresh.
                val top = childAt?.top ?: 0
                // Pull-to-refresh only when the list is scrolled to the very top
                if (top == 0) {
                    (mActivity as AlvaVexActivity).enablePullTORefresh(true)
                    // Casting requires the host activity to be an AlvaVexActivity.
                    return
                }
                (mActivity as AlvaVexActivity).enablePullTORefresh(false)
            } else {
                (mActivity as AlvaVexActivity).enablePullTORefresh(false)
            }
        }

        override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
            super.onScrollStateChanged(view, scrollState)
        }
    }


    /**
     * Advances the banner pager by one page, wrapping at the end, and reposts itself, so a single
     * chain runs until its callbacks are removed.
     */
    internal val mBannerSlideChange: Runnable = object : Runnable {
        override fun run() {
            val nextPageNum: Int
            // Example: with 4 pages, page 3 goes to 0 and page 1 goes to 2; it needs the pager to
            // have an adapter.
            if (mBannerViewPager!!.currentItem >= mBannerViewPager!!.adapter!!.count - 1) {
                nextPageNum = 0
            } else {
                nextPageNum = mBannerViewPager!!.currentItem + 1
            }
            mBannerViewPager!!.currentItem = nextPageNum
            // Uses the current interval on each tick, so a change made by initBanner takes effect
            // on the next post.
            mHandler.postDelayed(this, mBannerChangeInterval.toLong())
        }
    }

    /**
     * Binds IssueManager's featured product to the card and decides whether the card shows, based
     * on the library's featured settings and active subscriptions.
     */
    private fun setFeaturedContent() {
        mFeaturedContent = IssueManager.getInstance()!!.featuredContent
        val product = mFeaturedContent
        if (mFeaturedContentView != null && product != null) {
            mFeaturedContentView!!.product = mFeaturedContent!!
            mFeaturedContentView!!.onProductInfoChanged()

            // Without a library or with no featured content flagged, the card is hidden even
            // though it has been bound to the product.
            if (mLibrary == null || !mLibrary!!.hasFeaturedContent()) {
                mFeaturedContentView!!.visibility = View.GONE
            } else {
                // For the "subscription" type the card shows only when there are no active
                // subscription products; any other type always shows it, subject to the language
                // filter.
                if (mLibrary!!.featuredContentType == "subscription") {
                    if (mLibrary!!.activeSubscriptionProducts.isEmpty()) {
                        mFeaturedContentView!!.visibility = View.VISIBLE
                        setFeaturedContentVisibility()
                        mConnectingView?.visibility = View.GONE
                    } else {
                        mFeaturedContentView!!.visibility = View.GONE
                    }
                } else {
                    mFeaturedContentView!!.visibility = View.VISIBLE
                    setFeaturedContentVisibility()
                    mConnectingView?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Sets the featured content visibility based on the issue ids stored in SharedPreferences.
     */
    private fun setFeaturedContentVisibility() {
        // Has an effect only when the language feature is on and both the featured product and the
        // card exist.
        if (resources.getBoolean(R.bool.app_enable_language) && mFeaturedContent != null && mFeaturedContentView != null) {
            val issueIds: Set<String>? = SharedPrefManager.getInstance(activity?.applicationContext!!).issueIds
            if (issueIds != null && !issueIds.isEmpty()) {
                // Each non-matching id hides the card and a matching id shows it and stops; for
                // ids {"12","40"} and featured id 40, the card is hidden, then shown.
                for (issueId in issueIds) {
                    if (java.lang.Long.parseLong(issueId) == mFeaturedContent?.id) {
                        mFeaturedContentView?.visibility = View.VISIBLE
                        return
                    } else {
                        mFeaturedContentView?.visibility = View.GONE
                    }
                }
            } else {
                // With no stored ids, the card is hidden only when the language setting is empty;
                // otherwise its visibility is left as is.
                if (SharedPrefManager.getInstance(activity?.applicationContext!!).isLanguageEmpty) {
                    mFeaturedContentView?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Re-reads the featured product and adjusts the card against the active subscriptions;
     * requires mLibrary to be set, which holds when called through displayData.
     */
    private fun updateFeaturedContent() {
        mFeaturedContent = IssueManager.getInstance()!!.featuredContent
        if (mFeaturedContent == null) {
            return
        }
        if (mFeaturedContentView == null) {
            return
        }
        // If the featured product is already an active subscription, the card is hidden only for
        // type 1; otherwise it is shown and the language filter applied.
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

    /**
     * Applies one visibility to the header parts; when making them visible, the featured card and
     * archive container are shown only for a featured product whose id is not -1.
     */
    fun setHeaderVisibility(visibility: Int) {
        val bannerList = if (mLibrary != null) mLibrary!!.banners else null
        if (mBannerFrame != null && bannerList != null && !bannerList.isEmpty()) {
            mBannerFrame!!.visibility = visibility
            if (visibility == View.VISIBLE) {
                mConnectingView?.visibility = View.GONE
            }
        }
        if (mFeaturedContentView != null) {
            if (visibility == View.VISIBLE) {
                if ((mFeaturedContent != null) && (mFeaturedContent!!.id != -1L)) {
                    mFeaturedContentView!!.visibility = visibility
                    mArchiveButtonLayout!!.visibility = visibility
                    setFeaturedContentVisibility()
                    mConnectingView?.visibility = View.GONE
                }
            } else {
                mFeaturedContentView!!.visibility = visibility
            }
        }
        // This step never un-hides a GONE container; only the featured branch above can make it
        // visible.
        if (mArchiveButtonLayout != null && mArchiveButtonLayout!!.visibility != View.GONE)
            mArchiveButtonLayout!!.visibility = visibility
    }

    /**
     * Stops the auto-advance timer.
     */
    override fun removeCallback() {
        mHandler.removeCallbacks(mBannerSlideChange)
    }

    /**
     * Restarts auto-advance after five intervals; for example, a 3000 ms interval waits 15000 ms.
     */
    override fun scheduleCallback() {
        mHandler.postDelayed(mBannerSlideChange, (mBannerChangeInterval * 5).toLong())
    }

    /**
     * Posts a purchase request for the current featured product; does nothing when there is none.
     */
    private val mFeaturedContentBuyClickListener = View.OnClickListener {
        if (mFeaturedContent != null) {
            EventBus.getDefault().post(PurchaseProductEvent(mFeaturedContent!!))
        }
    }

    /**
     * EventBus delivers onEventMainThread handlers on the main thread; here the archive controls
     * are shown only when the event's showButton value is 1.
     */
    fun onEventMainThread(event: ShowArchiveEvent) {
        if (mArchiveButtonLayout != null && mArchiveButtonView != null && event.showButton() == 1) {
            mArchiveButtonLayout!!.visibility = View.VISIBLE
            mArchiveButtonView!!.visibility = View.VISIBLE
        }
    }

    /**
     * After issues are removed, the archive controls are hidden if the my_issues folder is missing
     * or empty.
     */
    fun onEventMainThread(event: RemoveIssuesEvent) {
        if (event.mRemoveIssuesButton == 1) {
            val path = StringBuilder()
            path.append(activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS))
            path.append(File.separator).append("my_issues")
            val contents = File(path.toString()).listFiles()
            if (contents == null || contents.isEmpty()) {
                hideArchiveLayout()
            }
            // Resetting the flag on the event object keeps the same event from triggering this
            // cleanup again.
            event.mRemoveIssuesButton = 0
        }
    }

    fun onEventMainThread(event: IssuePreviewEvent) {
        // Removing the sticky event first keeps it from being redelivered when the fragment
        // registers again.
        EventBus.getDefault().removeStickyEvent(event)
        // A preview dialog opens only for a product with a preview count of 1; the count is then
        // zeroed so the same event does not open it twice.
        if (event.mProduct != null && event.mPreviewCount == 1) {
            val fragment: DialogFragment? = IssuePreviewFragment.newInstance(
                    IssuePreviewAdapter.FILTER_ONLY_FOCUSED, event.mProduct!!.id, event.mProduct!!.type)
            fragment?.show(childFragmentManager, "preview")
            event.mPreviewCount = 0
        }
    }

    /**
     * Keeps the empty-state text in line with the search state after onCreateView; it has no
     * effect while there is no view.
     */
    fun onEventMainThread(event: SearchEvent) {
        val view = view
        if (view != null) {
            val emptyViewText = view.findViewById(R.id.empty_view_text_folders) as TextView
            if (event.searchIsOpen) {
                emptyViewText.setText(R.string.issues_search_empty)
            } else {
                emptyViewText.setText(R.string.issues_search_default)
            }
        }
    }

    /**
     * Hides the featured card on request, but only while a featured product is set.
     */
    fun onEventMainThread(event: UpdateFeaturedContentEvent) {
        if (event.update && mFeaturedContent != null) {
            mFeaturedContentView?.visibility = View.GONE
        }
    }

    fun onEventMainThread(event: ShowLoaderForIssuesEvent) {
        if (event.show) {
            mConnectingView?.visibility = View.VISIBLE
        }
    }

    /**
     * The connection-pending frame is hidden only when the list already has items; with an empty
     * adapter it stays visible.
     */
    fun onEventMainThread(event: HideLoaderForIssuesEvent) {
        if ((event.hide && (mConnectingView != null) && ((mAdapter != null) && (mAdapter!!.count > 0)))) {
            mConnectingView?.visibility = View.GONE
        }
    }

    /**
     * Retrieves the adapter backing the folder list.
     */
    fun fragAdapter(): LibraryViewAdapter? {
        // Null until displayData first runs; every displayData call replaces the instance.
        return mAdapter
    }

    companion object {
        private const val LOG_TAG = "LibraryViewFragment"
        /**
         * Lower bound, in milliseconds, for the banner interval read from resources in onCreate.
         */
        private const val MINIMUM_BANNER_CHANGE_TIME = 500
    }

}
