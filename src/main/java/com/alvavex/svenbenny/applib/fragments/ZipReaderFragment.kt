/*
 * Shows an unpacked HTML issue in a WebView, sends link taps to share choosers, a separate viewer
 * activity or an in-place load, and prints either the current page or the whole issue. onCreate
 * turns the content-path argument into a file url, and onCreateView configures the WebView and
 * loads either the last in-place url saved under "html_zip_content_url" or that file url, always
 * with user info appended. The WebViewClient sets isLinkClicked, and the tap gesture reads it so
 * that a tap on a link does not also toggle the action bar. When printing is enabled for the
 * brand, onPageFinished builds pageList once from page.json, and printFullIssue later joins those
 * pages into one document. onResume, onStop and onSaveInstanceState store the issue directory
 * derived from url.
 */
package com.alvavex.svenbenny.applib.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.provider.Settings
import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider

import com.alvavex.designd.reader.activity.ContentReaderActivity
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.util.CoroutineTask
import com.alvavex.svenbenny.applib.util.PrefsHelper
import com.alvavex.svenbenny.applib.views.PrintDialog
import com.alvavex.svenbenny.mibkit.activities.WebViewActivity

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * Listens for touches on its own WebView and receives PrintDialog's choice between printing one
 * page or the whole issue.
 */
class ZipReaderFragment : BaseFragment(), View.OnTouchListener, PrintDialog.IPrintDialog {
    /**
     * Assigned in onCreateView, so code that runs before the view exists, including
     * onActivityCreated, must not come earlier than that.
     */
    lateinit var mWebView : WebView
    /**
     * The raw argument path, kept unchanged and handed to the viewer activity when a linked PDF is
     * opened.
     */
    internal var contentPath: String? = null


    /**
     * Set when a new navigation is overridden before the previous page finished, so that the next
     * onPageFinished does not mark loading as done.
     */
    internal var redirect = false
    /**
     * The last share intent built from a link; onPause checks it to report that a share chooser is
     * open.
     */
    private var shareIntent : Intent?=null
    private var gestureDetector : GestureDetector?=null
    /**
     * Set by every overridden navigation and cleared by the next confirmed single tap, so the tap
     * that opened a link does not toggle the action bar.
     */
    private var isLinkClicked = false
    /**
     * Only read while isRunning is true, and isRunning is set only after this timer has been
     * assigned, so the lateinit is never read before initialisation.
     */
    lateinit var countDownTimer : CountDownTimer
    /**
     * Cleared by onPageStarted and by overridden navigations, and set again by onPageFinished
     * unless a redirect is pending.
     */
    internal var loadingFinished = true
    /**
     * Raw HTML of every page in page.json order, built by createAllPageList; null means the list
     * has not been built and the full issue cannot be printed.
     */
    var pageList: Array<String>? = null
    /**
     * True while the auto-hide timer for the action bar counts down.
     */
    private var isRunning = false
    /**
     * The file url of the issue's index page, derived in onCreate.
     */
    internal var url: String? = null
    /**
     * Assigned by createAllPageList just before pageList is filled, so a non-null pageList implies
     * this is initialised for printFullIssue.
     */
    lateinit var issuePath: File





    /**
     * A long press toggles the action bar; returning false leaves the WebView's own long-press
     * handling in place.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        mWebView.setOnLongClickListener {
            toggleActionBar()
            false
        }
        disableTitle()
        showPullToRefresh(false)
        super.onActivityCreated(savedInstanceState)
    }
    /**
     * The share chooser is started with REQUEST_CODE_SHARE_INTENT, so its return clears the
     * open-share flag that onPause set.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CODE_SHARE_INTENT -> AlvaVexActivity.setShareIntentOpen(false)
        }
    }

    /**
     * Needed so that onPrepareOptionsMenu is called and can hide the menu group.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        setHasOptionsMenu(true)
    }
    /**
     * Concatenates every page's HTML in list order with no separator, for example pages "<p>A</p>"
     * and "<p>B</p>" give "<p>A</p><p>B</p>". printFullIssue checks pageList for null before this
     * runs.
     */
    private fun createMultiplePageDoc(): String {
        var docPath = ""
        for (string in pageList!!){
            docPath += string
        }
        return docPath
    }
    // Appends the user's role, consultant id, issue id and device id as query parameters.
    fun addUserInfoInUrl(url: String):String {
        val urlSplit = url.split("/")
        val iid = urlSplit.getOrElse(urlSplit.size -2) { "" }
        val deviceID = Settings.Secure.getString(context?.contentResolver, Settings.Secure.ANDROID_ID)
        val mSharedPreference =  context?.getSharedPreferences("com.alvavex.svenbenny.whitelabelapplication.ManageOAuth",
                Context.MODE_PRIVATE)
        // Role and consultant id stay empty when the context is gone or the key is absent, so the
        // parameters are still sent with empty values.
        var role = ""
        if (mSharedPreference != null){
            if (mSharedPreference.contains("oauth_user_role")){
                role = mSharedPreference.getString("oauth_user_role","").toString()
            }
        }
        var consultantId = ""
        if (mSharedPreference != null){
            if (mSharedPreference.contains("oauth_consultant_id")){
                consultantId = mSharedPreference.getString("oauth_consultant_id","").toString()
            }
        }
        // The raw url gets the parameters appended here. Callers store only the raw url, so
        // reloading a saved url never repeats them.
        var pUrl = "$url?r=$role"
        pUrl += "&c=$consultantId"
        pUrl += "&i=$iid"
        pUrl += "&d=$deviceID"
        return pUrl
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments!!.let {
            contentPath = it.getString(CONTENT_PATH)
            url = it.getString(CONTENT_PATH)
            if (it.getString(CONTENT_PATH)!!.substring(0,7) != "file://"){
                url = "file://${it.getString(CONTENT_PATH)}index.html"
            }
        }
    }
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.zip_reader, container, false)
        gestureDetector = GestureDetector(activity,GestureTap())
        mWebView = rootView.findViewById(R.id.webview_zip_reader)
        // Clears cached resources so that pages re-read from disk show their current content.
        mWebView.clearCache(true)
        val webSettings : WebSettings = mWebView.settings
        val version = Build.VERSION.SDK_INT
        webSettings.mediaPlaybackRequiresUserGesture = false;
        // Remote inspection of the page is turned on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled(0 != (inflater.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE))
        webSettings.javaScriptEnabled = true
        // Scale 1 together with overview mode and a wide viewport makes the page start zoomed out
        // to fit the screen width, while pinch zoom stays enabled without on-screen buttons.
        mWebView.setInitialScale(1);
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false
        webSettings.setSupportZoom(true)
        webSettings.allowFileAccess = true
        webSettings.domStorageEnabled = true
        webSettings.allowFileAccessFromFileURLs = true
        webSettings.allowUniversalAccessFromFileURLs = true
        // With multiple windows supported, links that open a new window go to
        // ZipReaderWebChromeClient.onCreateWindow.
        webSettings.setSupportMultipleWindows(true);
        webSettings.allowContentAccess = true
        webSettings.loadsImagesAutomatically = true;
        // The mixed-content setting exists only from API 21.
        if (version >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW;
        }
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        mWebView.webViewClient = ZipReaderWebViewClient()
        mWebView.webChromeClient = ZipReaderWebChromeClient()
        // The in-place navigation in ZipReaderWebViewClient writes this key, so the fragment
        // returns to the last page viewed inside the issue instead of the index.
        if (PrefsHelper.readUrl("html_zip_content_url", null) != null){
            PrefsHelper.readUrl("html_zip_content_url", null)?.let { mWebView.loadUrl(addUserInfoInUrl(it)) }
        }else{
            url?.let { mWebView.loadUrl(addUserInfoInUrl(it)) }
        }
        // Touches reach the gesture detector first; onTouch returns false so the WebView still
        // scrolls, zooms and follows links.
        mWebView.setOnTouchListener(this)
        return rootView
    }
    // Strips the "file://" prefix and the trailing "index.html" from an issue url.
    private fun getPath(mSingleIssuePath: String): String? {
        if (mSingleIssuePath.substring(mSingleIssuePath.length - 10, mSingleIssuePath.length) == "index.html") return mSingleIssuePath.substring(0, mSingleIssuePath.length - 10).substring(7, mSingleIssuePath.substring(0, mSingleIssuePath.length - 10).length)
        return null
    }

    override fun onResume() {
        super.onResume()
        // Stores the issue directory under ContentFragment's key once the view exists; apply
        // writes asynchronously.
        val sharedPref  = activity!!.getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
        if (sharedPref != null) {
            if (url != null && view != null){
                with (sharedPref.edit()) {
                    putString(ContentFragment.ISSUE_KEY, getPath(url!!))
                    apply()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // A chooser started from a share link pauses this fragment. If some app can handle the
        // last share intent, the activity is told a share is open until onActivityResult clears
        // it.
        val available = activity?.applicationContext?.let {
            isIntentAvailable(it, shareIntent)
        }
        if (available == true) {
            AlvaVexActivity.setShareIntentOpen(true)
        }
    }
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Every item in this group is hidden while the reader is shown.
        menu.setGroupVisible(R.id.menuItemGroup, false)
    }
    private fun getMimeType(url: String?): String? {
        var type: String? = null
        // The type comes from the url's file extension, so a url whose extension has no known
        // mapping gives null.
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }
        return type
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the same issue directory that onResume and onStop write to preferences.
        outState.putString(ContentFragment.ISSUE_KEY, getPath(url!!))
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        super.onStop()
        // Same write as onResume, so the issue directory is stored again whenever the fragment
        // leaves the screen.
        val sharedPref  = activity!!.getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
        if (sharedPref != null) {
            if (url != null && view != null){
                with (sharedPref.edit()) {
                    putString(ContentFragment.ISSUE_KEY, getPath(url!!))
                    apply()
                }
            }
        }
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }
    override fun onDestroy() {
        super.onDestroy()
    }
    /** The HTML content shows no title in the action bar. */
    private fun disableTitle() {
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    /**
     * Only the two host activity types have a toggle; any other host leaves the action bar
     * unchanged.
     */
    private fun toggleActionBar() {
        val activity = activity
        if (activity is AlvaVexActivity) {
            (activity as AlvaVexActivity).toggleScrubberActionBar()
        } else if (activity is ContentReaderActivity) {
            (activity as ContentReaderActivity).toggleActionBar()
        }
    }

    /**
     * The detector only observes the event; returning false leaves touch handling to the WebView.
     */
    override fun onTouch(v: View?, motionEvent: MotionEvent?): Boolean {
        if (motionEvent == null) return false
        gestureDetector?.onTouchEvent(motionEvent)
        return false
    }

    /**
     * The action bar is toggled on confirmed single taps, so a double tap used for zooming does
     * not toggle it.
     */
    inner class GestureTap : GestureDetector.SimpleOnGestureListener(){
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // A tap that started a link navigation is swallowed once, which also resets the flag
            // for the next tap.
            if (!isLinkClicked){
                toggleActionBar()
                // A second tap within the delay toggles the bar back and cancels the timer, so the
                // timer does not toggle it a third time.
                if (isRunning){
                    isLinkClicked = false
                    isRunning = false
                    countDownTimer.cancel()
                }else{
                    // The first tap shows the bar and starts a 5000 ms timer whose finish toggles
                    // it back; ticks are ignored.
                    countDownTimer = object : CountDownTimer(DELAY_MILLISECONDS, 1000){
                        override fun onFinish() {
                            toggleActionBar()
                            isRunning = false
                            isLinkClicked = false
                        }

                        override fun onTick(millisUntilFinished: Long) {

                        }
                    }.start()
                    isRunning = true
                }
            }else{
                isLinkClicked = false
            }
            return true
        }
    }

    /**
     * Opens the print choice under TAG in the child fragment manager; the dialog calls singlePage
     * or allIssue back.
     */
    fun openPrintDialog(activity: Activity) {
        val printDialog = PrintDialog.newInstance(this)
        printDialog.show(childFragmentManager, TAG)
    }
    // The fragment itself is the listener, so a recreated PrintDialog finds it again as its parent.
    override fun singlePage(printDialog: PrintDialog) {
        printCurrentPage(requireActivity())
        printDialog.dismissAllowingStateLoss()
    }
    /**
     * printFullIssue dismisses the dialog itself, either at once when there are no pages or after
     * the print job has been handed over.
     */
    override fun allIssue(printDialog: PrintDialog) {
        printFullIssue(requireActivity(), printDialog)
    }
    /**
     * Prints what the visible WebView currently shows. From API 21 the adapter carries a document
     * name, and the same name is used for the print job.
     */
    fun printCurrentPage(activity: Activity) {
        val version = Build.VERSION.SDK_INT
        val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
        val printAdapter : PrintDocumentAdapter = if (version >= 21) mWebView.createPrintDocumentAdapter("First  Document")
        else mWebView.createPrintDocumentAdapter()
        printManager.print("First  Document", printAdapter, PrintAttributes.Builder().build())
    }

    fun printFullIssue(activity: Activity, printDialog: PrintDialog) {
        // Without pageList there is nothing to join, so the dialog closes and nothing is printed.
        if (pageList == null) {
            printDialog.dismissAllowingStateLoss()
            return
        }
        // An offscreen WebView that only renders the joined pages for printing and is never added
        // to a layout.
        val multipleBook = WebView(activity);
        val webSettings = multipleBook.settings
        webSettings.allowFileAccess = true
        webSettings.allowFileAccessFromFileURLs = true
        webSettings.allowUniversalAccessFromFileURLs = true
        webSettings.allowContentAccess = true
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        webSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        // Whichever thread runs doInBackground, the load is posted to the main looper and returns
        // without a result.
        object : CoroutineTask<Void?, Void?, String?>(){
            override fun onPreExecute() {
            }

            override fun doInBackground(vararg params: Void?): String? {
                val mainHandler = Handler(Looper.getMainLooper())
                // The WebView may only be touched on the main thread
                val myRunnable = Runnable {
                    // Using the issue directory as the base url makes relative image and style
                    // references in each page resolve inside that directory.
                    multipleBook.loadDataWithBaseURL(issuePath.toURI().toASCIIString(), createMultiplePageDoc(), "text/HTML", "utf-8", null)
                }
                mainHandler.post(myRunnable)
                return null
            }

            override fun onPostExecute(result: String?) {

            }

        }.execute()


        // printFullIssue runs on the main thread and the load is posted to the main queue, so this
        // client is already set when the load starts, even though it is assigned after execute.
        multipleBook.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                val printAdapter = multipleBook.createPrintDocumentAdapter("First  Document")
                printManager.print("First  Document", printAdapter, PrintAttributes.Builder().build())
                // Closes the dialog once the job has been passed to the print manager.
                printDialog.dismissAllowingStateLoss()
            }
        }
    }
    /**
     * Only AlvaVexActivity hosts have pull-to-refresh; onActivityCreated turns it off for the
     * reader.
     */
    override fun showPullToRefresh(enabled: Boolean) {
        val activity = activity
        if (activity is AlvaVexActivity) {
            activity.enablePullTORefresh(enabled)
        }
    }

    /**
     * Wraps a path in a borderless iframe; for example "p1.html" gives <iframe src="p1.html"
     * style="border: none"></iframe>.
     */
    private fun createIframeTag(path: String): String {
        val str = "<iframe src=\""
        val str2 = "\" style=\"border: none\"></iframe>"
        return "$str$path$str2"
    }

    /**
     * A null intent gives false; otherwise true when at least one activity matches it with the
     * default category.
     */
    private fun isIntentAvailable(context: Context, intent: Intent?): Boolean {
        val resolvedActivityList = intent?.let { context.packageManager?.queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY) }
        return resolvedActivityList != null && resolvedActivityList.size > 0
    }
    /**
     * Handles every navigation of the main WebView itself, so the WebView never loads a url on its
     * own.
     */
    inner class ZipReaderWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, urlNewString: String): Boolean {
            isLinkClicked = true
            // A navigation that arrives before the current page finished loading is treated as a
            // redirect.
            if (!loadingFinished) {
                redirect = true
            }
            loadingFinished = false
            val uri = Uri.parse(urlNewString)
            val type = uri.getQueryParameter("type")
            val shareType = uri.getQueryParameter("sharetype")
            // A "sharetype" query parameter takes priority over "type"; a sharetype other than
            // "file" or "link" does nothing and the navigation is still consumed.
            if (shareType != null) {
                when(shareType) {
                    "file" -> {
                        // The url's path names a local file, which is exposed through the
                        // FileProvider authority "<package>.provider" with read permission granted
                        // to the receiving app.
                        var weburi: Uri? = activity?.applicationContext?.let{ FileProvider.getUriForFile(it, activity?.packageName + ".provider", File(uri.path!!)) }
                        val shareIntent = Intent()
                        shareIntent.action = Intent.ACTION_SEND
                        shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        shareIntent.putExtra(Intent.EXTRA_STREAM, weburi)
                        shareIntent.type = this@ZipReaderFragment.getMimeType(urlNewString)
                        // Kept in the field so that onPause can tell whether a share chooser is
                        // open.
                        this@ZipReaderFragment.shareIntent  = shareIntent
                        startActivityForResult(
                                Intent.createChooser(this@ZipReaderFragment.shareIntent, null),
                                REQUEST_CODE_SHARE_INTENT
                        )
                    }
                    "link" -> {
                        activity?.let {
                            this@ZipReaderFragment.shareIntent = ShareCompat.IntentBuilder.from(it)
                                .setType("text/plain")
                                .setText(urlNewString)
                                .intent
                            // The chooser is started only when some activity can receive plain
                            // text.
                            if (activity?.packageManager?.let { packageManager -> this@ZipReaderFragment.shareIntent?.resolveActivity(packageManager) }
                                    != null) {
                                startActivityForResult(
                                        Intent.createChooser(this@ZipReaderFragment.shareIntent, null),
                                        REQUEST_CODE_SHARE_INTENT
                                )
                            }
                        }
                    }
                }

            } else if (type != null && type == "self") {
                // type=self opens the link in WebViewActivity as a new task; the bundle depends on
                // the extension, and PDFs also get contentPath.
                val intent = Intent(context, WebViewActivity::class.java)
                if (urlNewString.endsWith(".pdf")) {
                    intent.putExtras(
                            WebViewActivity.createBundle(
                                    urlNewString, false, true, false, true, contentPath
                            )
                    )
                } else if (urlNewString.endsWith(".html") || urlNewString.endsWith(".htm")) {
                    intent.putExtras(
                            WebViewActivity.createBundle(
                                    urlNewString, true, true, true
                            )
                    )
                } else {
                    intent.putExtras(WebViewActivity.createBundle(urlNewString, true, true))
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context?.startActivity(intent)
            } else {
                // Any other link is saved raw, so that onCreateView can return to it later, and is
                // then loaded here with the user info appended.
                PrefsHelper.writeUrl("html_zip_content_url", urlNewString)
                view.loadUrl(addUserInfoInUrl(urlNewString))
            }
            return true
        }
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
        }
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            return super.shouldInterceptRequest(view, request)
        }

        override fun onPageFinished(view: WebView, url: String) {
            // Trace: with no redirect, loading is marked finished; with a redirect pending,
            // loadingFinished stays false and redirect is cleared, so the following load can
            // finish normally.
            if (!redirect) {
                loadingFinished = true
            }
            if (loadingFinished && !redirect) {
            } else {
                redirect = false
            }
            // The page list is built at most once, after the first finished load, and only when
            // the brand enables HTML printing and the fragment is still attached.
            if (activity != null && resources.getBoolean(R.bool.brand_enable_print_html) && pageList == null){
                createAllPageList()
            }
            // A url of "#" sets isLinkClicked, so the next single tap is swallowed instead of
            // toggling the action bar.
            if (url.trim() == "#"){
                isLinkClicked = true
            }
        }

        override fun onPageStarted(view: WebView, url: String, facIcon: Bitmap?) {
            loadingFinished = false
        }

        override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
            return super.shouldInterceptRequest(view, url)
        }

        override fun onLoadResource(view: WebView, url: String) {
            super.onLoadResource(view, url)
        }
    }
    fun createAllPageList(){
        // Nothing is built without a stored book id or when any of the downloads, my_issues or
        // issue directories under the external files dir is missing.
        val issue_id = PrefsHelper.read("book_id", "")
        if (issue_id != "") {
            val download = context?.getExternalFilesDir(
                    Environment.DIRECTORY_DOWNLOADS
            )
            if (download != null && download.exists()) {
                val path = context?.getExternalFilesDir(
                        "${Environment.DIRECTORY_DOWNLOADS}/my_issues"
                )
                if (path != null && path.exists()) {
                    issuePath = context?.getExternalFilesDir(
                            "${Environment.DIRECTORY_DOWNLOADS}/my_issues/${issue_id}"
                    )!!
                    if (issuePath.exists()) {
                        val page = File(issuePath, "page.json")
                        if (page != null && page.exists() && page.isFile) {
                            val readText = page.readText()
                            // page.json is read as an array; only its first object is used, and
                            // its "pages" entries name HTML files relative to the issue directory.
                            val jsonArray = JSONArray(readText)
                            val jsonObject = jsonArray[0] as JSONObject
                            // Reset before the loop. For example, pages
                            // [{"name":"p1.html"},{"name":"p2.html"}] give the text of p1.html and
                            // then p2.html.
                            pageList = emptyArray()
                            for (index in 0 until jsonObject.getJSONArray("pages").length()) {
                                Log.d(TAG, "createAllPageList: $index")
                                val mpage = jsonObject.getJSONArray("pages").get(index) as JSONObject
                                val mHtmlFile = File(issuePath.absolutePath + "/" + mpage.optString("name"))
                                pageList = pageList?.plus(mHtmlFile.readText())
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Windows a page opens, for example through target="_blank", get a child WebView that is never
     * shown; its first navigation is routed out of the app or to a share chooser.
     */
    inner class ZipReaderWebChromeClient : WebChromeClient() {
        override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
            val newWebView: WebView? = view?.context?.let { WebView(it)}
            newWebView?.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    // Marks the tap as a link tap, exactly like the main client, so the action bar
                    // stays unchanged.
                    isLinkClicked = true
                    val context: Context? = view?.context
                    val uri = Uri.parse(url)
                    val viewOnCreate = uri.getQueryParameter("sharetype")
                    // Sharing follows the same rules as ZipReaderWebViewClient.
                    if (viewOnCreate != null) {
                        if (viewOnCreate == "file") {
                            var weburi: Uri? = activity?.applicationContext?.let{ FileProvider.getUriForFile(it, activity?.packageName + ".provider", File(uri.path!!)) }
                            val shareIntent = Intent()
                            shareIntent.action = Intent.ACTION_SEND
                            shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                            shareIntent.putExtra(Intent.EXTRA_STREAM, weburi)
                            shareIntent.type = getMimeType(url)
                            this@ZipReaderFragment.shareIntent  = shareIntent
                            startActivityForResult(
                                    Intent.createChooser(this@ZipReaderFragment.shareIntent, null),
                                    REQUEST_CODE_SHARE_INTENT
                            )
                        } else if (viewOnCreate == "link") {
                            activity?.let {
                                this@ZipReaderFragment.shareIntent = ShareCompat.IntentBuilder.from(it)
                                    .setType("text/plain")
                                    .setText(url)
                                    .intent
                                if (activity?.packageManager?.let { packageManager -> this@ZipReaderFragment.shareIntent?.resolveActivity(packageManager) }
                                        != null) {
                                    startActivityForResult(
                                            Intent.createChooser(this@ZipReaderFragment.shareIntent, null),
                                            REQUEST_CODE_SHARE_INTENT
                                    )
                                }
                            }
                        }
                    } else if (getMimeType(url) == null) {
                        val mUri = Uri.parse(url)
                        val intent = Intent(Intent.ACTION_VIEW, mUri)
                        context?.startActivity(intent)
                    } else {
                        val browserIntent = Intent()
                        browserIntent.action = Intent.ACTION_VIEW
                        browserIntent.setDataAndType(Uri.parse(url), getMimeType(url))
                        context?.startActivity(browserIntent)
                    }
                    return true
                }
            }
            // Passing the child WebView through the transport and sending the message attaches it
            // to the new-window request, which makes its client receive the first navigation.
            val transport = resultMsg!!.obj as WebView.WebViewTransport
            transport.webView = newWebView
            resultMsg.sendToTarget()
            return true
        }
    }
    companion object {
        val TAG = "ZipReaderFragment"
        /**
         * How long the action bar stays toggled after a tap before the timer toggles it back.
         */
        const val DELAY_MILLISECONDS = 5000L
        val CONTENT_PATH = "content_path"
        /**
         * Matches the request code checked in onActivityResult.
         */
        private const val REQUEST_CODE_SHARE_INTENT = 1


        /**
         * The path is stored under CONTENT_PATH, and onCreate reads it back and requires it to be
         * non-null.
         */
        fun newInstance(contentPath: String?): ZipReaderFragment {
            val fragment = ZipReaderFragment()
            val args = Bundle()
            args.putString(CONTENT_PATH, contentPath)
            fragment.arguments = args
            return fragment
        }
    }
}
