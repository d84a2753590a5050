/*
 * Shows one library folder as a full-screen dialog: a list of the folder's sub-folders and issues,
 * under a header with search, title, back button and an archive button. onCreate fills mFolderData
 * from the fragment arguments, sub-folders first and then the products from the shared product
 * list whose ids were passed, sorted through a TreeSet. displayData wraps that list in a
 * LibraryFolderViewAdapter. mProductDataObserver rebuilds it when the shared product list changes,
 * and mAdapterObserver re-checks archive-button visibility when the adapter changes. The
 * download-service listener also shows the archive button, and the FileObserver hides it.
 * Lifecycle pairs must stay matched: the FileObserver runs from onResume to onPause, the download
 * service is bound from onStart to onStop, and EventBus and the product-list observer last from
 * onCreate to onDestroy.
 */
package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.database.DataSetObserver
import android.os.Bundle
import android.os.Environment
import android.os.FileObserver
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import app.util.AppUtils

import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.mibkit.services.download.DownloadBinder
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ManageOAuth
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.ProductInfoComparator
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuePreviewAdapter
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuePreviewFragment
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener

import de.greenrobot.event.EventBus

import java.io.File
import java.io.FileFilter
import java.util.TreeSet

/**
 * Expects arguments under FOLDERTITLE and, optionally, FOLDERDATA (serialized sub-folders) and
 * ISSUESID (serialized issue ids); onCreate dereferences the arguments with !!, so a dialog shown
 * without any arguments fails there.
 */
class LibraryFolderViewDialog : DialogFragment() {
    /**
     * Mixed list passed to the adapter; both builders add every sub-folder before any product, so
     * sub-folders always come first.
     */
    internal var mFolderData: MutableList<Any>? = ArrayList()
    private var mSubFolderData: List<Folders.SubFolders>? = null
    /**
     * Products are ordered by ProductInfoComparator; as a TreeSet, it stores only once any
     * products the comparator treats as equal, so repeated ids in the arguments add nothing.
     */
    private var mProductData: TreeSet<ProductInfo>? = sortedSetOf(productInfoComparator)
    /**
     * Stays null when the ISSUESID argument is absent; in that case no products are listed and
     * later product-list changes add none.
     */
    private var mIssuesIdData: List<Long>? = null
    private var mIssueGridView: ListView? = null
    private lateinit var mSearchView: SearchView
    internal var mAdapter: LibraryFolderViewAdapter? = null
    private var mHeaderView: View? = null
    private var mTopBarLayout: RelativeLayout? = null
    private var mTopBarTitle: TextView? = null
    private var mFolderTitle: String? = null
    private var mConnectingView: View? = null
    private var mArchiveButtonLayout: View? = null
    private var mArchiveButtonView: View? = null
    private var mTopBarBackButton: ImageView? = null

    // File observer on contents of the issue download folder in the external files area.
    private var mFileObserver: FileObserver? = null

    /**
     * Set by both onAttach overloads; displayData and onCreateView dereference it with !!, so they
     * need the dialog to be attached.
     */
    private var mActivity: Activity? = null

    // A handler to post back on the UI thread;
    internal val mHandler = Handler(Looper.getMainLooper())

    private var mLoginPreferences: LoginPreferences? = null

    // Binder to the download service
    private var mBound = false
    /**
     * Set in onServiceConnected and cleared on disconnect; mBound tells onStop whether the
     * listener was ever added and so needs removing.
     */
    private var mDownloadServiceBinder: DownloadBinder? = null

    /**
     * Builds a new adapter on every call, with the column count read from resources, and registers
     * mAdapterObserver on it; an empty or null list leaves the list without an adapter and shows a
     * toast instead.
     */
    private fun displayData() {

        if (mFolderData != null && mFolderData!!.size > 0) {
            mAdapter = LibraryFolderViewAdapter(mActivity!!, mFolderData!!)
            val numCols = mActivity!!.resources.getInteger(R.integer.library_grid_items)
            mAdapter!!.setNumColumns(numCols)
            mAdapter!!.registerDataSetObserver(mAdapterObserver)
            mIssueGridView!!.adapter = mAdapter!!
        } else {
            mIssueGridView!!.adapter = null
            Toast.makeText(context, mActivity!!.resources.getString(R.string.no_folders_found), Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Bound in onStart with flags 0, that is without BIND_AUTO_CREATE, so the connection only
     * comes up while the download service is running for some other reason.
     */
    private val mDownloadServiceConn = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mDownloadServiceBinder = service as DownloadBinder
            // The listener is only added once a binder exists, so any download that finishes
            // before the connection comes up is not reported here.
            mDownloadServiceBinder!!.addIssueDownloadListener(mDownloadListener)
            mBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mDownloadServiceBinder = null
            mBound = false
        }
    }

    /**
     * Listener for issue downloads.
     */
    private val mDownloadListener = object : MIBDownloadService.SimpleIssueDownloadListener() {
        // Download callbacks may arrive off the main thread, so the view change is posted to
        // mHandler.
        override fun onComplete(issueUrl: String) {
            mHandler.post {
                // Returns early when onCreateView has not yet created the header views.
                val archiveButtonLayout = mArchiveButtonLayout ?: return@post
                val archiveButtonView = mArchiveButtonView ?: return@post
                archiveButtonLayout.visibility = View.VISIBLE
                archiveButtonView.visibility = View.VISIBLE
            }
        }
    }

    private val mProductDataObserver = object : DataSetObserver() {
        // Rebuilds the list the same way onCreate first builds it: it clears both collections,
        // adds the sub-folders, matches the ids against the current filtered products and calls
        // displayData. Nothing runs while the fragment is detached, because activity is then null.
        override fun onChanged() {
            val activity = activity
            activity?.runOnUiThread {
                // The old adapter is dropped here because displayData always creates a new one.
                mAdapter = null

                mFolderData?.clear()
                mProductData?.clear()
                if (mSubFolderData != null && !mSubFolderData!!.isEmpty()) {
                    mFolderData?.addAll(mSubFolderData!!)
                }
                if (mIssuesIdData != null && !mIssuesIdData!!.isEmpty()) {
                    // Nested scan over products × ids. For example, ids [7, 3] and filtered
                    // products with ids 3, 5 and 7 add products 3 and 7; their order comes from
                    // the comparator, not from the id list.
                    for (productInfo in IssueManager.getInstance()!!.productList.filteredData) {
                        for (issueId in mIssuesIdData!!) {
                            if (productInfo.id == issueId) {
                                mProductData?.add(productInfo)
                            }
                        }
                    }
                    if (mProductData != null && !mProductData!!.isEmpty()) {
                        if (mProductData != null) {
                            mFolderData?.addAll(mProductData!!)
                        }
                    }
                }
                displayData()
            }

        }
    }

    /**
     * Shows or hides the archive button depending on the locally downloaded issues.
     */
    private val mAdapterObserver = object : DataSetObserver() {
        // Runs each time the adapter reports a data change; it first restores the header, then
        // hides or shows the archive button from what is downloaded locally.
        override fun onChanged() {
            super.onChanged()

            // Only takes effect when the archive layout is not GONE (see setHeaderVisibility).
            setHeaderVisibility(View.VISIBLE)

            // Goes on only when the fulfillment binder is bound and the app config has loaded,
            // since preview_enabled is read from that config; otherwise the button's current
            // visibility is kept.
            if (IssueManager.getInstance()!!.mFulfillmentBinder != null && IssueManager.getInstance()!!.isFulfillmentServiceBound && IssueManager.getInstance()!!.mFulfillmentBinder!!.service.mAppConfig != null) {
                val previewEnabled = IssueManager.getInstance()!!.mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled

                val downloadFolder = StringBuilder()
                AppUtils.appendExternalFilesPath(activity!!, Environment.DIRECTORY_DOWNLOADS, downloadFolder)
                // Resolves to <external files>/Downloads/my_issues/, the same folder that onCreate
                // watches and onCreateView scans.
                downloadFolder.append(File.separator).append("my_issues").append(File.separator)
                val downloadDir = File(downloadFolder.toString())
                // Keeps only the entries that the download service reports as downloaded. For an
                // entry such as my_issues/42, a local product with id 42 gives its own
                // interactablePreviewEnable, isEntitled and verticalPreviewToIndex. With no
                // matching product, the checks use false, false and 0.
                val localIssues = downloadDir.listFiles(FileFilter { pathname -> //get the locally downloaded products
                    var localProductIds: Collection<ProductInfo>? = null
                    val issueManager = IssueManager.getInstance()
                    if (issueManager != null)
                        localProductIds = issueManager.localProducts
                    // With no IssueManager or no local products, every entry is checked with the
                    // default preview arguments.
                    val localProductIdIterator = localProductIds?.iterator() ?: return@FileFilter MIBDownloadService.isIssueDownloaded(pathname.absolutePath, previewEnabled, false, false, 0)
                    while (localProductIdIterator.hasNext()) {
                        //construct path
                        var localDataPath: String? = null
                        val product = localProductIdIterator.next()
                        val mydir = StringBuilder()
                        AppUtils.appendExternalFilesPath(activity!!, Environment.DIRECTORY_DOWNLOADS, mydir)
                        mydir.append(File.separator).append("my_issues").append(File.separator).append(product.id)
                        localDataPath = mydir.toString()
                        //build local product path
                        if (File(localDataPath).absolutePath == pathname
                                        .absolutePath)
                            return@FileFilter MIBDownloadService.isIssueDownloaded(pathname.absolutePath, previewEnabled,
                                    product.interactablePreviewEnable, product.isEntitled, product.verticalPreviewToIndex)
                    }
                    MIBDownloadService.isIssueDownloaded(pathname.absolutePath, previewEnabled, false, false, 0)
                })

                // listFiles returns null when the folder is missing or cannot be read, and that
                // case is treated as having no downloads.
                if (localIssues == null || localIssues.size <= 0) {
                    hideArchiveLayout()
                } else if (resources.getBoolean(R.bool.app_enable_oauth)
                        || resources.getBoolean(R.bool.app_enable_open_id)) {
                    if (mLoginPreferences?.oauthUserRole != null) {
                        val products = IssueManager.getInstance()!!.productList.filteredData
                        if (ManageOAuth.getInstance(activity?.applicationContext).getLocalIssues(products) != null) {
                            val mLocalIssues = ManageOAuth.getInstance(activity?.applicationContext).getLocalIssues(products)
                            if (mLocalIssues!!.size > 0) {
                                mArchiveButtonLayout?.visibility = View.VISIBLE
                                mArchiveButtonView?.visibility = View.VISIBLE
                            } else {
                                hideArchiveLayout()
                            }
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
            }

        }
    }

    /**
     * Submitting filters the shared product list through IssueManager and drops the keyboard
     * focus. Typing only filters the current adapter, and typing before any adapter exists does
     * nothing.
     */
    private val mOnQueryTextListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String): Boolean {
            IssueManager.getInstance()!!.filterProducts(query)
            mSearchView.clearFocus()
            return true
        }

        override fun onQueryTextChange(newText: String): Boolean {
            if (mAdapter != null)
                mAdapter!!.filter.filter(newText)
            return true
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException unless the host context is an Activity.
        this.mActivity = context as Activity
    }

    /**
     * search is called here because it uses mSearchView, a lateinit field that is only assigned in
     * onCreateView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        search()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // The isRegistered check keeps EventBus from throwing on a second registration of the same
        // subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        val args = arguments
        mFolderTitle = args!!.getString(FOLDERTITLE)
        if (arguments != null && arguments!!.containsKey(FOLDERDATA)) {
            // Unchecked cast: the argument must have been stored as an ArrayList of SubFolders.
            mSubFolderData = args.getSerializable(FOLDERDATA) as ArrayList<Folders.SubFolders>
            mFolderData?.addAll(mSubFolderData!!)
        }
        if (arguments != null && arguments!!.containsKey(ISSUESID)) {
            mIssuesIdData = args.getSerializable(ISSUESID) as ArrayList<Long>
            // Products are matched against the filtered list at creation time, so the contents
            // depend on any search filter already applied in IssueManager.
            for (productInfo in IssueManager.getInstance()!!.productList.filteredData) {
                for (issueId in mIssuesIdData!!) {
                    if (productInfo.id == issueId) {
                        mProductData?.add(productInfo)
                    }
                }
            }
            if (mProductData != null && !mProductData!!.isEmpty()) {
                if (mProductData != null) {
                    mFolderData?.addAll(mProductData!!)
                }
            }
        }
        // A normal style with the full DeviceDefault theme makes the dialog look like a full
        // screen; onStart also stretches the window to match its parent.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_DeviceDefault)

        val downloadFolder = StringBuilder()
        AppUtils.appendExternalFilesPath(activity!!, Environment.DIRECTORY_DOWNLOADS, downloadFolder)
        downloadFolder.append(File.separator).append("my_issues").append(File.separator)
        // File watching setup for the file observer
        mFileObserver = object : FileObserver(downloadFolder.toString(), FileObserver.DELETE) {

            override fun onEvent(event: Int, path: String?) {
                // event is a bit mask, so DELETE is tested with a bitwise and rather than with
                // equality.
                if (event and FileObserver.DELETE == FileObserver.DELETE) {
                    val storagePath = FulfillmentService.getService()?.storagePath ?: return
                    val localIssues = File(storagePath).listFiles() ?: return
                    if (localIssues.size == 0) {
                        mHandler.post { hideArchiveLayout() }
                    }
                }
            }
        }
        // Paired with the unregister call in onDestroy, so changes to the product list rebuild
        // this dialog for its whole lifetime.
        IssueManager.getInstance()!!.productList.registerDataSetObserver(mProductDataObserver)
        mLoginPreferences = LoginPreferences(activity?.applicationContext)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The no-title feature has to be requested before the dialog gets any content, which is
        // why it is set on the freshly created dialog here.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    /**
     * Inflates the list and a separate header holding the search view, connecting indicator,
     * archive button and top bar. It sets the archive visibility from the downloaded issues, then
     * attaches the header and the adapter.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.folder_list_view, container, false)
        mIssueGridView = rootView.findViewById(R.id.store_library_folders)
        mIssueGridView!!.setOnScrollListener(PauseOnScrollListener(ImageLoader.getInstance(), false, true))
        mHeaderView = inflater.inflate(R.layout.issues_list_header, null, false)
        mSearchView = mHeaderView!!.findViewById(R.id.top_bar_search_view)
        mConnectingView = mHeaderView!!.findViewById(R.id.issue_connection_pending_frame)
        mConnectingView!!.visibility = View.GONE
        mArchiveButtonLayout = mHeaderView!!.findViewById(R.id.archiveButtonsLayout)
        mArchiveButtonView = mHeaderView!!.findViewById(R.id.featured_content_archive_button)
        mArchiveButtonView!!.setOnClickListener { openArchive(this, it) }
        mTopBarLayout = mHeaderView!!.findViewById(R.id.TopBarLayout)
        mTopBarLayout!!.visibility = View.VISIBLE
        mTopBarTitle = mHeaderView!!.findViewById(R.id.top_bar_title)
        mTopBarTitle!!.text = mFolderTitle
        mTopBarTitle!!.setTextColor(resources.getColor(android.R.color.darker_gray))
        mTopBarBackButton = mHeaderView!!.findViewById(R.id.top_bar_back_button)
        mTopBarBackButton!!.setColorFilter(ContextCompat.getColor(mActivity!!.applicationContext, android.R.color.darker_gray))
        mTopBarBackButton!!.setOnClickListener { dismissDialog(this, it) }

        val downloadFolder = StringBuilder()
        AppUtils.appendExternalFilesPath(activity!!, Environment.DIRECTORY_DOWNLOADS, downloadFolder)
        downloadFolder.append(File.separator).append("my_issues").append(File.separator)
        val downloadDir = File(downloadFolder.toString())
        // Uses the companion check with all-default preview arguments, unlike mAdapterObserver,
        // which passes each matching product's own settings.
        val localIssues = downloadDir.listFiles(FileFilter { isIssueDownloaded(it) })

        // Same visibility rules as mAdapterObserver, but without requiring the fulfillment service
        // first.
        if (localIssues == null || localIssues.size <= 0) {
            hideArchiveLayout()
        } else if (resources.getBoolean(R.bool.app_enable_oauth)
                || resources.getBoolean(R.bool.app_enable_open_id)) {
            if (mLoginPreferences?.oauthUserRole != null) {
                val products = IssueManager.getInstance()!!.productList.filteredData
                if (ManageOAuth.getInstance(activity?.applicationContext).getLocalIssues(products) != null) {
                    val mLocalIssues = ManageOAuth.getInstance(activity?.applicationContext).getLocalIssues(products)
                    if (mLocalIssues!!.size > 0) {
                        mArchiveButtonLayout?.visibility = View.VISIBLE
                        mArchiveButtonView?.visibility = View.VISIBLE
                    } else {
                        hideArchiveLayout()
                    }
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
        if (mHeaderView != null) {
            // The header is added before displayData sets the adapter, an order that older
            // ListView versions require.
            mIssueGridView!!.addHeaderView(mHeaderView)
        }
        displayData()
        return rootView
    }

    override fun onDestroy() {
        // Unregisters each registration made in onCreate; only the current adapter's observer is
        // removed.
        EventBus.getDefault().unregister(this)
        if (mAdapter != null) {
            mAdapter!!.unregisterDataSetObserver(mAdapterObserver)
        }
        IssueManager.getInstance()!!.productList
                .unregisterDataSetObserver(mProductDataObserver)
        super.onDestroy()
    }

    /**
     * EventBus delivers this method on the main thread. The sticky event is removed so it is not
     * delivered again. A preview opens only when mPreviewCount is 1, and the count is then set to
     * 0 so the same event object cannot open a second one.
     */
    fun onEventMainThread(event: IssuePreviewEvent) {
        EventBus.getDefault().removeStickyEvent(event)
        if (event.mProduct != null && event.mPreviewCount == 1) {
            val previewFragment = IssuePreviewFragment.newInstance(IssuePreviewAdapter.FILTER_ONLY_FOCUSED,
                    event.mProduct!!.id, event.mProduct!!.type)
            previewFragment?.show(childFragmentManager, "preview")
            event.mPreviewCount = 0
        }
    }

    /**
     * Stopping the observer here matches the startWatching call in onResume, so no delete events
     * are handled while the dialog is paused.
     */
    override fun onPause() {
        super.onPause()

        // stop watching
        mFileObserver!!.stopWatching()

    }

    override fun onResume() {
        super.onResume()

        // begin the file watch
        mFileObserver!!.startWatching()
    }

    /**
     * The window is sized after super.onStart, once the dialog window exists, and then the
     * download service is bound.
     */
    override fun onStart() {

        super.onStart()

        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window!!
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        // Bind to the download service
        activity!!.bindService(Intent(activity, MIBDownloadService::class.java),
                mDownloadServiceConn, 0)
    }

    override fun onStop() {

        super.onStop()

        // Only removes the listener if the connection ever came up; unbindService is called
        // unconditionally, to match the bindService call in onStart.
        if (mBound) {
            mDownloadServiceBinder!!.removeIssueDownloadListener(mDownloadListener)
        }
        activity!!.unbindService(mDownloadServiceConn)
    }

    /**
     * Sets up the search field. Opening it widens the field and hides the title and back button;
     * closing restores a wrap-content width and shows them again.
     */
    fun search() {
        mSearchView.setOnQueryTextListener(mOnQueryTextListener)
        mSearchView.queryHint = resources.getText(R.string.issues_search_hint)
        mSearchView.setOnSearchClickListener { expandSearch(this, it) }
        mSearchView.setOnCloseListener {
            val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            params.addRule(RelativeLayout.ALIGN_PARENT_END)
            mSearchView.setLayoutParams(params)
            mTopBarTitle?.visibility = View.VISIBLE
            mTopBarBackButton?.visibility = View.VISIBLE
            // Returning false lets SearchView carry on with its own close handling after the
            // layout is restored.
            false
        }
    }

    /**
     * Changes the archive layout only while it is not GONE, so a layout that was fully removed
     * stays removed; hideArchiveLayout hides only the inner button, so it does not block this.
     */
    fun setHeaderVisibility(visibility: Int) {

        if (mArchiveButtonLayout != null) {
            if (mArchiveButtonLayout!!.visibility != View.GONE) {
                mArchiveButtonLayout!!.visibility = visibility
            }
        }

    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mActivity = activity
    }

    /**
     * Hides only the button view; the surrounding layout keeps its own visibility.
     */
    private fun hideArchiveLayout() {
        mArchiveButtonView!!.visibility = View.GONE
    }

    companion object {

        private val LOG_TAG = "LibraryFolderViewActivity"
        internal val FOLDERDATA = "mFolderData"
        internal val FOLDERTITLE = "mFolderTitle"
        internal val ISSUESID = "mIssuesId"

        /**
         * Each access builds a new comparator instance.
         */
        val productInfoComparator: Comparator<ProductInfo>
            get() = ProductInfoComparator()

        /**
         * Stretches the search view across the top bar and hides the title and back button so it
         * has the space; the close listener in search undoes this.
         */
        private fun expandSearch(libraryFolderViewDialog: LibraryFolderViewDialog,
                                 v: View) {
            val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            params.addRule(RelativeLayout.ALIGN_PARENT_END)
            libraryFolderViewDialog.mSearchView.layoutParams = params
            libraryFolderViewDialog.mTopBarTitle?.visibility = View.GONE
            libraryFolderViewDialog.mTopBarBackButton?.visibility = View.GONE
        }

        /**
         * Dismisses every library folder dialog first, then posts SwitchFragmentEvent with the
         * archive title so that the host switches to the archive screen.
         */
        private fun openArchive(libraryFolderViewDialog: LibraryFolderViewDialog,
                                v: View) {
            RemoveAllLibraryFoldersFragments.dismissAllLibraryDialogs(libraryFolderViewDialog.activity!!
                    .supportFragmentManager)
            EventBus.getDefault().post(SwitchFragmentEvent(libraryFolderViewDialog
                    .mActivity!!.resources.getString(R.string.archive_title)))
        }

        /**
         * Dismisses only a dialog that exists and is showing, so a repeated tap does nothing.
         */
        private fun dismissDialog(libraryFolderViewDialog: LibraryFolderViewDialog, v: View) {
            val dialog = libraryFolderViewDialog.dialog
            if (dialog != null && dialog.isShowing) {
                dialog.dismiss()
            }
        }

        /**
         * Checks with preview off, no interactable preview, not entitled and index 0, the same
         * defaults mAdapterObserver uses for unmatched entries.
         */
        private fun isIssueDownloaded(downloadedFile: File): Boolean {
            return MIBDownloadService.isIssueDownloaded(downloadedFile.absolutePath, false, false, false, 0)
        }
    }
}
