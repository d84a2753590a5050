/*
 * Obtains one issue and opens it. Content arrives in one of three ways: expansion files through
 * the downloader service when isSingleIssueAppGoogle is set, an archive copied from assets when
 * isSingleIssueAppAmazon is set, or a download through IssueManager once appConfigReceived
 * supplies product data. The first two end in mMIBDecompressor, whose DecompressEvent updates
 * drive the progress overlay and then open HTML, grid or MIB content. IssueDownloadHandler
 * finishes the IssueManager path by moving a "_temp" folder into place and posting an open event
 * for the content type. Shared preferences carry the issue path, content type, downloaded flag and
 * overlay visibility between launches.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Messenger
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.google.android.vending.expansion.downloader.DownloadProgressInfo
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller
import com.google.android.vending.expansion.downloader.Helpers
import com.google.android.vending.expansion.downloader.IDownloaderClient
import com.google.android.vending.expansion.downloader.IDownloaderService
import com.google.android.vending.expansion.downloader.IStub
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.fragments.RetainFragment
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.mibkit.activities.MediaActivity
import com.alvavex.svenbenny.mibkit.events.DecompressEvent
import com.alvavex.svenbenny.mibkit.services.download.IssueXmlParser
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.alvavex.svenbenny.whitelabelapplication.events.OpenGridContent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenHtmlContentEvent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenPdfContent
import com.alvavex.svenbenny.whitelabelapplication.singleissue.SingleIssueDownloadService
import com.alvavex.svenbenny.whitelabelapplication.singleissue.SingleIssueHelper

import de.greenrobot.event.EventBus

import java.io.File
import java.io.FileInputStream
import java.io.IOException

import org.apache.commons.io.FileUtils

class SingleIssueActivity : WhiteLabelActivity(), IDownloaderClient {
    /**
     * Shows the overlay with text for mCurrentDownloadState and a play button that asks the
     * service to resume. It is posted through mHandler for states 9, 8, 6 and 7. mRemoteService
     * must already be set by onServiceConnected before the button is tapped.
     */
    private val mPauseStateRunnable = Runnable {
        addProgressView()
        val mDownloadingText = findViewById<TextView>(R.id.singleissue_progress_text)
        mDownloadingText.setText(Helpers.getDownloaderStringResourceIDFromState(mCurrentDownloadState))
        val mButton = findViewById<ImageButton>(R.id.pause_continue_button)
        mButton.visibility = View.VISIBLE
        mButton.setImageResource(R.drawable.media_button_play)
        mButton.setOnClickListener {
            // Reads the field when the button is tapped, not when the runnable was built, so a
            // proxy that connected later is used.
            val mRemoteService = mRemoteService
            mRemoteService!!.requestContinueDownload()
        }
    }
    /**
     * Counterpart of mPauseStateRunnable: a pause button that asks the service to pause. It leaves
     * the text alone, so the text keeps whatever onDownloadProgress last wrote.
     */
    private val mContinueStateRunnable = Runnable {
        addProgressView()
        val mButton = findViewById<ImageButton>(R.id.pause_continue_button)
        mButton.setImageResource(R.drawable.media_button_pause)
        mButton.visibility = View.VISIBLE
        mButton.setOnClickListener {
            val mRemoteService = mRemoteService
            mRemoteService!!.requestPauseDownload()
        }
    }

    /**
     * Bound to the main looper in onCreate. Downloader and IssueManager callbacks post view
     * changes through it so they run on the main thread.
     */
    private var mHandler: Handler? = null

    /**
     * Proxy to the download service, created in onServiceConnected. The pause, continue and
     * cellular buttons call it.
     */
    private var mRemoteService: IDownloaderService? = null
    /**
     * Kept in a RetainFragment under DOWNLOADER_CLIENT_ID so a recreated activity reuses it. It is
     * connected in onResume and downloadSingleIssueMib and disconnected in onStop.
     */
    private var mDownloaderClientStub: IStub? = null
    /**
     * Last value passed to onDownloadStateChanged. mPauseStateRunnable reads it to choose its
     * text.
     */
    private var mCurrentDownloadState = 0
    private var mPrefs: SharedPreferences? = null
    private var mAppConfig: AppConfig? = null
    /**
     * True between onStop and onResume. While it is true, onDownloadStateChanged records the state
     * but shows no UI.
     */
    private var mActivityStopped = false

    /**
     * Folder the issue is extracted into. It is loaded from ISSUE_KEY, defaults in onCreate to a
     * path ending in a separator, and is replaced by issueDirectory after an IssueManager
     * download.
     */
    var mSingleIssuePath: String? = null
    var mproduct: ProductInfo? = null
    /**
     * Set to true when the user picks re-download in showDialog and reset in onResume. It is
     * passed into every open event posted by IssueDownloadHandler.onComplete.
     */
    var isAutoUpdateType = false
    var isSingleIssueDownloaded = false
    /**
     * Both fields are null when no dot animation runs. showExtractionAnimation creates them
     * together and clears them when called with 100.
     */
    private var threadHandler: Handler? = null
    private var runnable: Runnable? = null

    /**
     * Idempotent: when the overlay is already in the layout, it returns, so the many callers need
     * not check. It first removes the fragment tagged with the nowreading_title string, then adds
     * the inflated overlay on top of content_frame. This touches views, so callers run it on the
     * main thread or post it.
     */
    fun addProgressView() {
        if (findViewById<View?>(R.id.singleissue_progress) != null) {
            //Already shown.
            return
        }
        val fragment =
            supportFragmentManager.findFragmentByTag(resources.getString(R.string.nowreading_title))
        fragment?.let {
            supportFragmentManager.beginTransaction().remove(it).commit()
        }
        val inflater = layoutInflater
        val mTransView = inflater.inflate(R.layout.singleissue_progress_ui, null)
        val mMainFrame = findViewById<ViewGroup>(R.id.content_frame)
        mMainFrame.addView(mTransView)
    }

    /**
     * Starts SingleIssueDownloadService only when the marshaller reports something to fetch. In
     * that case it restores the overlay and connects a client stub, and updates then arrive
     * through onServiceConnected, onDownloadStateChanged and onDownloadProgress. Otherwise the
     * files are already present and it opens them directly.
     */
    private fun downloadSingleIssueMib() {
        // When tapped, the PendingIntent reopens this activity, and CLEAR_TOP reuses any existing
        // instance in the task.
        val fileIntent = Intent(this, javaClass)
        fileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_IMMUTABLE only exists from API 23, so older devices fall back to
        // FLAG_UPDATE_CURRENT.
        val pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getActivity(
                this, 0, fileIntent,
                PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getActivity(
                this, 0, fileIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        // If the package lookup throws, startResult stays 0 and is compared below like any
        // returned value.
        var startResult = 0
        try {
            startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(
                this,
                pendingIntent, SingleIssueDownloadService::class.java
            )
        } catch (e: PackageManager.NameNotFoundException) {
            LogUtils.e(
                LOG_TAG,
                "Can't find our own package name... Something has gone seriously wrong here."
            )
            e.printStackTrace()
        }
        LogUtils.d(LOG_TAG, "Start result: $startResult")
        if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
            // PROGRESS_VISIBLE_KEY is written in onPause, so an overlay that was open before the
            // activity was recreated reappears.
            mHandler!!.post {
                // Restore the progress view if it was visible before
                if (mPrefs!!.getBoolean(PROGRESS_VISIBLE_KEY, false)) {
                    addProgressView()
                    findViewById<View>(R.id.pause_continue_button).visibility = View.VISIBLE
                }
            }
            // Reusing the retained stub avoids a second stub after a configuration change. A new
            // one is created only on the first run.
            val retainFragment = RetainFragment.findOrCreateRetainFragment(
                supportFragmentManager, DOWNLOADER_CLIENT_ID
            )
            mDownloaderClientStub = retainFragment.retainObject as IStub?
            if (mDownloaderClientStub == null) {
                mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(
                    this,
                    SingleIssueDownloadService::class.java
                )
                retainFragment.retainObject = mDownloaderClientStub
            }
            // Connecting makes the service call back onServiceConnected with its Messenger.
            mDownloaderClientStub?.connect(this)
        } else {
            openSingleIssueMib()
        }
    }

    /**
     * Returns at once when mSingleIssuePath is an existing folder with any entry, treating the
     * issue as already extracted; nothing is opened here in that case. Otherwise, if the
     * decompressor exists and is idle, it locks orientation, shows the overlay and extracts the
     * expansion file. The result arrives as DecompressEvent in onEventMainThread.
     */
    private fun openSingleIssueMib() {
        LogUtils.d(LOG_TAG, "Opening single issue mib")
        val singleIssuePath = File(
            mSingleIssuePath!!
        )
        if (singleIssuePath.exists() && singleIssuePath.isDirectory) {
            if (singleIssuePath.listFiles()!!.size > 0) {
                return
            }
        }
        // A running extraction is not restarted; the call is ignored.
        if ((mMIBDecompressor != null) && (!mMIBDecompressor!!.isDecompressing)) {
            mHandler!!.post {
                lockOrientation()
                addProgressView()
            }
            mMIBDecompressor!!.extractMibToFolder(
                SingleIssueHelper.getExpansionFilePath(this),
                mSingleIssuePath, false
            )
        }
    }

    private fun removeProgressView() {
        val mTransView = findViewById<View>(R.id.singleissue_progress)
        val mMainFrame = findViewById<ViewGroup>(R.id.content_frame)
        mMainFrame.removeView(mTransView)
    }

    /**
     * Fills mproduct from the config, then chooses one path. Below API 21 it shows a toast and
     * stops. With contentId 0 it shows a toast and stops. If the issue is already downloaded, it
     * compares the config id with the id stored on disk and asks whether to update. Otherwise it
     * shows the overlay and starts an IssueManager download handled by IssueDownloadHandler.
     */
    override fun appConfigReceived(appConfig: AppConfig?) {
        if (appConfig == null) return
        mAppConfig = appConfig
        mproduct = ProductInfo(this)
        mproduct!!.contentUrl = appConfig.single_issue_content_url
        mproduct!!.contentId = appConfig.single_issue_content_id.toInt()
        mproduct!!.id = appConfig.single_issue_id
        mproduct!!.title = appConfig.single_issue_content_title ?: ""
        mproduct!!.contentType = appConfig.single_issue_content_type

        val fulfillmentService = FulfillmentService.getService()!!
        val storagePath = fulfillmentService.storagePath
        // Plain concatenation, so storagePath must end with a separator. For example,
        // "/data/issues/" with id 42 gives "/data/issues/42". IssueDownloadHandler.onComplete
        // builds the same path.
        mproduct!!.issueDirectory = storagePath + mproduct!!.id
        mproduct!!.readMibBackwards = appConfig.single_issue_enable_mib_read_backwards

        if (Build.VERSION.SDK_INT < 21) {
            Toast.makeText(applicationContext, R.string.pdf_read_version_error, Toast.LENGTH_LONG)
                .show()
            return
        } else if (mproduct!!.contentId == 0) {
            Toast.makeText(applicationContext, R.string.single_issue_app_fail, Toast.LENGTH_LONG)
                .show()
            return
        } else if (isSingleIssueDownloaded) {
            val appContentId = mproduct!!.contentId

            // The file must hold only digits; toInt rejects other characters, including whitespace
            // such as a trailing newline.
            val issueContentId: Int =
                getContentId(mproduct!!).toInt()
            // A missing mib_id.txt gives 0, so no dialog. For example, config id 12 against a
            // stored "11" opens the dialog, while "12" does nothing and leaves the stored content
            // as is.
            if (issueContentId != 0 && appContentId != issueContentId) {
                //ask user to read it or download latest one
                if (mproduct!!.contentType == "video") {
                    showDialog(
                        mproduct,
                        resources.getString(R.string.updated_issue_alert_title),
                        resources.getString(R.string.updated_issue_alert_message),
                        resources.getString(R.string.updated_issue_alert_button_play),
                        resources.getString(R.string.updated_issue_alert_button_download),
                        IssueDownloadHandler()
                    )
                } else {
                    showDialog(
                        mproduct,
                        resources.getString(R.string.updated_issue_alert_title),
                        resources.getString(R.string.updated_issue_alert_message),
                        resources.getString(R.string.updated_issue_alert_button_read),
                        resources.getString(R.string.updated_issue_alert_button_download),
                        IssueDownloadHandler()
                    )
                }
            }
        } else {
            addProgressView()

            //Download
            IssueManager.getInstance()!!.startDownload(mproduct!!, IssueDownloadHandler())
        }
    }

    /**
     * Returns the whole of mib_id.txt in issueDirectory, decoded as UTF-8, or "0" when the file is
     * missing. The buffer is sized from the file length, converted to Int.
     */
    fun getContentId(product: ProductInfo): String {
        val dir = product.issueDirectory
        val sdf = File(dir, "mib_id.txt")
        if (sdf.exists()) {
            val bytes = ByteArray(sdf.length().toInt()) //byte array to contain the file content
            val input: FileInputStream = FileInputStream(sdf)
            try {
                input.read(bytes)
            } finally {
                input.close()
            }
            return String(bytes, Charsets.UTF_8)
        } else {
            return "0"
        }
    }

    /**
     * Create a new fragment to show MIB. Overriding here to make the background transparent.
     *
     * @param mDecompressPath     Path where MIB files will be extracted
     */
    override fun newContentFragmentFromMIB(
        mDecompressPath: String?,
        startPosition: Int,
        isSingleIssue: Boolean,
        readMibBackwards: Boolean
    ) {
        // Cleared before super builds the fragment.
        window.setBackgroundDrawable(null)
        super.newContentFragmentFromMIB(
            mDecompressPath,
            startPosition,
            isSingleIssue,
            readMibBackwards
        )
    }

    /**
     * Every value set before super.onCreate, including the three flags and mSingleIssuePath, is
     * already in place while super.onCreate runs. The fulfillment service is bound only when a
     * connection is available. mFulfillmentBinder, used in IssueDownloadHandler.onComplete, comes
     * from that binding.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (NetworkUtils.isConnectionAvailable(this)) {
            val intent = Intent(
                applicationContext,
                FulfillmentService::class.java
            )
            bindService(intent, mFulfillmentServiceConnection, Context.BIND_AUTO_CREATE)
        }
        mHandler = Handler(mainLooper)
        isSingleIssueAppGoogle = resources.getBoolean(R.bool.is_single_issue_app_google)
        isSingleIssueAppAmazon = resources.getBoolean(R.bool.is_single_issue_app_amazon)
        isSingleIssueApp = resources.getBoolean(R.bool.is_single_issue_app)

        mPrefs = getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
        mSingleIssuePath = mPrefs!!.getString(ContentFragment.ISSUE_KEY, null)
        isSingleIssueDownloaded = mPrefs!!.getBoolean(IS_SINGLE_ISSUE_DOWNLOADED, false)

        // First launch only: external Download files when storage is mounted, else internal files.
        // For example, ".../files/Download/my_single_issue/", always with a trailing separator. It
        // is saved so later launches reuse it.
        if (mSingleIssuePath == null) {
            val baseDownloadPath: String = if (Environment.MEDIA_MOUNTED ==
                Environment.getExternalStorageState()
            ) {
                getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath
            } else {
                this.filesDir.absolutePath
            }

            mSingleIssuePath = StringBuilder().append(baseDownloadPath)
                .append(File.separator).append(SINGLE_ISSUE_PATH).append(File.separator).toString()
            mPrefs!!.edit().putString(ContentFragment.ISSUE_KEY, mSingleIssuePath).apply()
        }

        super.onCreate(savedInstanceState)

        // Runs only while the issue is not yet downloaded and isSingleIssueApp is false.
        if (!isSingleIssueDownloaded && !isSingleIssueApp) {
            if (isSingleIssueAppGoogle) {
                // Null on first launch; downloadSingleIssueMib then creates and retains one.
                mDownloaderClientStub = RetainFragment.findOrCreateRetainFragment(
                    supportFragmentManager, DOWNLOADER_CLIENT_ID
                ).retainObject as IStub?
                SingleIssueHelper.checkGooglePlayLicense(
                    this,
                    object : SingleIssueHelper.LicenseCheckListener {
                        override fun licenseCheckCompleted(resultCode: Int) {
                            when (resultCode) {
                                SingleIssueHelper.LicenseCheckListener.LICENCE_CHECK_APP_ERROR -> {
                                    Toast.makeText(
                                        applicationContext,
                                        R.string.single_issue_license_app_fail, Toast.LENGTH_LONG
                                    ).show()
                                    // The license check failed with an app error, so the activity
                                    // closes and nothing is downloaded.
                                    finish()
                                    return
                                }
                                else ->
                                    if (SingleIssueHelper.isExpansionFilesDelivered(applicationContext)) {
                                        LogUtils.d(LOG_TAG, "Expansion files delivered")
                                        // Posted so the open runs on the main thread, after the
                                        // listener returns.
                                        mHandler!!.post { this@SingleIssueActivity.openSingleIssueMib() }
                                    } else {
                                        LogUtils.d(LOG_TAG, "Expansion not files delivered")
                                        downloadSingleIssueMib()
                                    }
                            }
                        }
                    })
            }

            // mSingleIssuePath already ends with a separator, so these paths contain "//".
            // java.io.File collapses duplicate separators, so ".../my_single_issue//issue.xml"
            // checks ".../my_single_issue/issue.xml".
            if (isSingleIssueAppAmazon) {
                val firstFile = File(
                    StringBuilder().append(mSingleIssuePath).append(File.separator).append(
                        "issue.xml"
                    ).toString()
                )
                val indexFile = File(
                    StringBuilder().append(mSingleIssuePath).append(File.separator).append(
                        "index.html"
                    ).toString()
                )
                val gridJsonFile = File(
                    StringBuilder().append(mSingleIssuePath).append(File.separator).append(
                        "grid.json"
                    ).toString()
                )
                // None of the three entry files exist, so the archive is copied from assets and
                // extracted. The copy runs in the background; progress and extraction run on the
                // main thread.
                if (!firstFile.exists() && !indexFile.exists() && !gridJsonFile.exists()) {
                    val singleIssueMibFromAssets =
                        SingleIssueHelper.getAmazonSingleIssueMibFromAssets(this)
                    object : AsyncTask<String, Void, Boolean?>() {
                        internal lateinit var targetPath: String
                        // Shows an indeterminate bar because the copy reports no progress.
                        override fun onPreExecute() {
                            lockOrientation()
                            addProgressView()
                            val progressBar =
                                this@SingleIssueActivity.findViewById<ProgressBar>(R.id.singleissue_progress_bar)
                            progressBar.isIndeterminate = true
                            val progressText =
                                this@SingleIssueActivity.findViewById<TextView>(R.id.singleissue_progress_text)
                            progressText.text =
                                getString(R.string.initializing_string)
                        }

                        override fun doInBackground(vararg params: String): Boolean? {
                            // Kept in a field so onPostExecute can build the extraction source.
                            // Here it is "singleissue/<asset file name>".
                            targetPath = params[0]
                            return try {
                                copyMIBFromAssets(targetPath)
                                true
                            } catch (e: IOException) {
                                false
                            }
                        }

                        override fun onPostExecute(result: Boolean?) {
                            // doInBackground returns only true or false, so the result is never
                            // null here.
                            if (!result!!) {
                                // Can't recover from this.
                                LogUtils.e(
                                    LOG_TAG,
                                    "Unrecoverable error, failed to copy singleIssueMib"
                                )
                                val builder =
                                    AlertDialog.Builder(this@SingleIssueActivity)
                                builder.setMessage(R.string.single_issue_amazon_mib_missing)
                                builder.setCancelable(false)
                                builder.setNeutralButton(
                                    android.R.string.ok
                                ) { _, _ -> this@SingleIssueActivity.finish() }
                                builder.show()
                            } else {
                                val progressBar =
                                    this@SingleIssueActivity.findViewById<ProgressBar>(R.id.singleissue_progress_bar)
                                progressBar.isIndeterminate = false
                                // Extraction reads filesDir/targetPath, so the copy must land
                                // there. It is skipped if the decompressor has shut down.
                                if (!mMIBDecompressor!!.isShutdown) {
                                    mMIBDecompressor!!.extractMibToFolder(
                                        this@SingleIssueActivity.filesDir.toString() + File.separator + targetPath,
                                        mSingleIssuePath, true
                                    )
                                }
                            }
                        }
                    }.execute(
                        StringBuilder().append(SINGLE_ISSUE_ASSET_PATH).append(File.separator).append(
                            singleIssueMibFromAssets
                        ).toString()
                    )
                }
            }
            // Hides the action bar title on every not-yet-downloaded launch, so supportActionBar
            // must exist then.
            val actionBar = supportActionBar
            actionBar!!.setDisplayShowTitleEnabled(false)
        }
    }

    /**
     * The state is stored and logged before the mActivityStopped check, so mPauseStateRunnable
     * still shows the latest text on return. Only the listed values act; any other value changes
     * nothing on screen. Unlike the posted runnables, the dialogs below are built directly in this
     * callback.
     */
    override fun onDownloadStateChanged(newState: Int) {
        mCurrentDownloadState = newState
        LogUtils.i(LOG_TAG, getString(Helpers.getDownloaderStringResourceIDFromState(newState)))
        if (mActivityStopped) return
        when (newState) {
            9, 8 -> {
                mHandler!!.post(mPauseStateRunnable)
                // Integer division truncates. For example, a size of 157286400 gives 150.
                val message = String.format(
                    "Continue downloading %d MB over cellular connection?",
                    SingleIssueHelper.getExpansionFileSize(applicationContext) / 1048576
                )
                AlertDialog.Builder(this)
                    .setTitle(Helpers.getDownloaderStringResourceIDFromState(newState))
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        mRemoteService!!.apply {
                            // The flag is set before the continue request so the resumed download
                            // may use the cellular network.
                            setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR)
                            requestContinueDownload()
                        }
                    }
                    .setNeutralButton(getString(R.string.singleissue_open_wifi_settings)) { dialog, _ ->
                        dialog.dismiss()
                        val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    }
                    .setNegativeButton(android.R.string.cancel) { dialog: DialogInterface, _: Int ->
                        dialog.cancel()
                    }
                    .show()
            }
            // These states close the flow. OK unlocks orientation, deletes whatever sits at the
            // expansion file path if the helper returns one, and sends the user to the home
            // screen. The dialog cannot be cancelled, so OK is the only way out.
            15, 16, 17, 18, 19 -> AlertDialog.Builder(this)
                .setTitle(getString(R.string.store_download_failed))
                .setMessage(Helpers.getDownloaderStringResourceIDFromState(newState))
                .setNeutralButton(android.R.string.ok) { _, _ ->
                    unlockOrientation()
                    val mLicenseCheckerHelper_Path = SingleIssueHelper.getExpansionFilePath(applicationContext)

                    mLicenseCheckerHelper_Path?.let {
                        val mLicenseCheckerHelper_File = File(it)
                        FileUtils.deleteQuietly(mLicenseCheckerHelper_File)
                    }
                    val intent = Intent(Intent.ACTION_MAIN)
                    intent.addCategory(Intent.CATEGORY_HOME)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }.setCancelable(false)
                .show()
            // Orientation stays locked until decompress succeeds or the failure dialog is
            // confirmed.
            4 -> {
                lockOrientation()
                mHandler!!.post(mContinueStateRunnable)
            }
            5 -> {
                mHandler!!.post {
                    val button = findViewById<View?>(R.id.pause_continue_button)
                    if (button != null) {
                        button.visibility = View.GONE
                    }
                }
                // Called directly, not posted, so extraction starts right away. The button is
                // hidden later, on the main thread.
                openSingleIssueMib()
            }
            6 -> {
                mHandler!!.post(mPauseStateRunnable)
                Toast.makeText(
                    this,
                    Helpers.getDownloaderStringResourceIDFromState(newState), Toast.LENGTH_LONG
                ).show()
            }
            7 -> mHandler!!.post(mPauseStateRunnable)
        }
    }

    /**
     * Copies the overall byte counts into the bar and writes three lines: amount downloaded, time
     * remaining, and speed in KB/s. Each update is posted through mHandler.
     */
    override fun onDownloadProgress(progress: DownloadProgressInfo) {
        mHandler!!.post(Runnable {
            val mDownloadingText = findViewById<TextView>(R.id.singleissue_progress_text)
            val mProgressBar = findViewById<ProgressBar>(R.id.singleissue_progress_bar)
            mProgressBar.max = progress.mOverallTotal.toInt()
            mProgressBar.progress = progress.mOverallProgress.toInt()
            val progressString = getString(R.string.downloaded_progress) + String.format(
                " %s",
                Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal)
            ) + "\n" + getString(R.string.download_time_remaining) + String.format(
                ": %s",
                Helpers.getTimeRemaining(progress.mTimeRemaining)
            ) + "\n" + String.format("%s KB/s", Helpers.getSpeedString(progress.mCurrentSpeed))

            mDownloadingText.text = progressString
        })
    }

    /**
     * The exact class check skips any subclass of DecompressEvent. A started event sets the bar's
     * maximum to the entry count. A done event either opens content or cleans up. Every other
     * event is a progress tick.
     */
    override fun onEventMainThread(event: DecompressEvent?) {
        if (event!!.javaClass != DecompressEvent::class.java) return
        if (event.isStarted) {
            // Received the number of entries in the zip file.
            val progressBar =
                this@SingleIssueActivity.findViewById<ProgressBar>(R.id.singleissue_progress_bar)
            progressBar.max = event.mNumOfEntries
            return
        }
        if (event.isDone) {
            if (event.result) {
                removeProgressView()
                unlockOrientation()
                val indexFile = File(
                    StringBuilder().append(event.mDecompressPath).append(File.separator).append(
                        "index.html"
                    ).toString()
                )
                val gridJsonFile = File(
                    StringBuilder().append(event.mDecompressPath).append(File.separator).append(
                        "grid.json"
                    ).toString()
                )
                if (indexFile.exists()) newContentFragmentFromHTML(
                    StringBuilder().append("file://").append(event.mDecompressPath).append(
                        "index.html"
                    ).toString()
                ) else if (gridJsonFile.exists()) newContentFragmentFromGrid(File(event.mDecompressPath).path + File.separator + "grid.json") else newContentFragmentFromMIB(
                    event.mDecompressPath,
                    true, false
                )
            } else {
                // Decompress failed.
                FileUtils.deleteQuietly(File(mSingleIssuePath!!))
                Toast.makeText(
                    this,
                    R.string.single_issue_decompress_failed, Toast.LENGTH_LONG
                ).show()
                finish()
            }
            return
        }

        // Decompress progress update.
        val progressBar =
            this@SingleIssueActivity.findViewById<ProgressBar>(R.id.singleissue_progress_bar)
        progressBar.progress = event.mProgress
        val decompressingText =
            findViewById<TextView>(R.id.singleissue_progress_text)
        val decompressingExtractText =
            findViewById<TextView>(R.id.singleissue_extract_progress_txt)

        // For example, 45 of 50 entries gives 90, shown as a number; 46 of 50 gives 92 and starts
        // the dot animation. With 0 entries, a positive count gives Infinity, which toInt turns
        // into Int.MAX_VALUE, and 0 of 0 gives NaN, which becomes 0.
        val mDecompressingProgress =
            (event.mProgress * 100 / (1.0f * event.mNumOfEntries)).toInt()


        if (mDecompressingProgress > 90) {
            decompressingText.text = getString(R.string.decompressProgressBarTitle)
            // Values 91 to 99 keep the animation running. Only exactly 100, when progress equals
            // entries, stops it.
            showExtractionAnimation(decompressingExtractText, mDecompressingProgress)

        } else {
            val progressString = getString(R.string.decompressProgressBarTitle) + String.format(
                " %d",
                (event.mProgress * 100 / (1.0f * event.mNumOfEntries)).toInt()
            ) + " %"
            decompressingText.text = progressString

        }


    }

    /**
     * commit writes synchronously so the flag is stored before the activity can be killed.
     * downloadSingleIssueMib reads it.
     */
    override fun onPause() {
        super.onPause()

        // Remember whether the progress view is shown so that it can be restored later.
        mPrefs!!.edit().putBoolean(
            PROGRESS_VISIBLE_KEY, java.lang.Boolean.valueOf(
                findViewById<View?>(R.id.singleissue_progress) != null
            )
        ).commit()
    }

    /**
     * Both flags are reset before super.onResume. The stub reconnects only if one exists, which
     * after a rotation is the retained stub.
     */
    override fun onResume() {
        isAutoUpdateType = false
        mActivityStopped = false
        if (isSingleIssueAppGoogle) {
            // If we have a stub instance, connect to IDownloaderService so that we're updated
            // on state changes.
            if (null != mDownloaderClientStub) {
                mDownloaderClientStub!!.connect(this)
            }
        }
        enableActionBackButton(false, null)
        super.onResume()
    }

    // The download service has yielded it's protocol proxy object, now we can
    // set up our reference.
    override fun onServiceConnected(m: Messenger) {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m)
        mRemoteService!!.onClientUpdated(mDownloaderClientStub!!.messenger)
    }

    override fun onStop() {
        // Set first so state changes that arrive during teardown show no UI.
        mActivityStopped = true
        // We're no longer visible, so we shouldn't get messages from the remote
        // service.
        if (isSingleIssueAppGoogle) {
            mDownloaderClientStub?.disconnect(this)
        }
        super.onStop()
    }

    /**
     * Builds a Material alert dialog from API 21 on. The positive button, labelled with
     * downloadBtnTxt, shows the overlay, asks IssueManager to download again and marks the result
     * as an update. The negative button, labelled with readBtnTxt, only dismisses, so the content
     * on disk stays. With a null product, neither button does anything.
     */
    internal fun showDialog(
        product: ProductInfo?,
        dialogTitle: String,
        dialogMessage: String,
        readBtnTxt: String,
        downloadBtnTxt: String,
        listener: MIBDownloadService.IssueDownloadListener
    ) {
        val builder = if (Build.VERSION.SDK_INT >= 21) {
            AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        } else {
            AlertDialog.Builder(this)
        }
        builder.setTitle(dialogTitle).setMessage(dialogMessage)
            .setPositiveButton(downloadBtnTxt) { _, _ ->
                if (product != null) {
                    addProgressView()
                    IssueManager.getInstance()!!.reDownload(product, listener)
                    isAutoUpdateType = true
                }
            }
            .setNegativeButton(readBtnTxt) { _, _ -> }
            .show()
    }

    /**
     * Listener handed to IssueManager. onComplete swaps in the new folder and opens it, onProgress
     * and onExtractionStarted update the overlay, and onFailed closes the activity.
     */
    inner class IssueDownloadHandler : MIBDownloadService.IssueDownloadListener {
        /**
         * Does nothing unless issueDirectory is set. A sibling folder named issueDirectory +
         * "_temp" replaces the original only when it holds issue.xml, index.html or grid.json, or
         * the type is pdf or video. The content is then opened by type, the id is saved, and the
         * path, type and downloaded flag are stored in preferences.
         */
        override fun onComplete(issueUrl: String) {
            if (!mproduct!!.issueDirectory.isNullOrEmpty()) {
                val fulfillmentService = FulfillmentService.getService()
                val storagePath = fulfillmentService!!.storagePath
                val firstFile1 = File(storagePath + mproduct!!.id)
                val founded =
                    File(mproduct!!.issueDirectory + "_temp")

                if (founded.exists()) {
                    val firstFile = File(founded.path + File.separator + "issue.xml")
                    val indexFile = File(founded.path + File.separator + "index.html")
                    val gridJsonFile = File(founded.path + File.separator + "grid.json")
                    // Because founded.exists() was checked above, this comes down to the content
                    // type being "pdf" or "video".
                    val pdffile =
                        (mproduct!!.contentType != null) && mproduct!!.contentType != null
                                && ((mproduct!!.contentType == "pdf") || (mproduct!!.contentType == "video"))
                                && File(founded.path).exists()
                    if (!firstFile.exists() && !indexFile.exists() && !gridJsonFile.exists() && !pdffile) {
                        // Don't move it
                    } else {
                        val originalDirectory = File(mproduct!!.issueDirectory)
                        // The original folder must be gone for renameTo to take its name.
                        // forceDelete is a second try when deleteQuietly reports failure.
                        if (!FileUtils.deleteQuietly(
                                originalDirectory
                            )
                        ) {
                            //Double verification
                            try {
                                FileUtils.forceDelete(originalDirectory)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        founded.renameTo(File(mproduct!!.issueDirectory))
                        mproduct!!.tempIssueDirectory = null
                    }
                }
                // firstFile1 uses the same storagePath + id formula as issueDirectory in
                // appConfigReceived, so both name the same folder.
                if (mproduct!!.contentType == "pdf") {
                    EventBus.getDefault().post(
                        OpenPdfContent(
                            resources
                                .getString(R.string.pdf_content),
                            firstFile1.path, mproduct!!.title!!, 0, isAutoUpdateType!!
                        )
                    )
                } else if (mproduct!!.contentType == "html") {
                    EventBus.getDefault().post(
                        OpenHtmlContentEvent(
                            resources.getString(R.string.non_mib_content_title),
                            "file://" + firstFile1.path + "/index.html", isAutoUpdateType!!
                        )
                    )
                } else if (mproduct!!.contentType == "grid") {
                    EventBus.getDefault().post(
                        OpenGridContent(
                            resources.getString(R.string.grid_content),
                            firstFile1.path, isAutoUpdateType!!
                        )
                    )
                } else if (mproduct!!.contentType == "video") {
                    val intent = Intent(this@SingleIssueActivity, MediaActivity::class.java)
                    intent.flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    // Video is started in a new, cleared task, reading the "data" entry inside the
                    // issue folder.
                    intent.putExtras(MediaActivity.createBundle(mproduct!!.issueDirectory + "/data"))
                    this@SingleIssueActivity.startActivity(intent)
                } else {
                    val firstEvent = LoadNewMIBEvent()
                    firstEvent.setMMIBPath(mproduct!!.issueDirectory)
                    firstEvent.setMUrl(mproduct!!.contentUrl)
                    // Reading backwards starts at the vertical count parsed from issue.xml.
                    if (mproduct!!.readMibBackwards) {
                        val mFilename = mproduct!!.issueDirectory + "/issue.xml"
                        firstEvent.setMStartVertical(IssueXmlParser.getVerticalsCount(File(mFilename)))
                        firstEvent.setMReadMibBackwards(mproduct!!.readMibBackwards)
                    }
                    EventBus.getDefault().post(firstEvent)
                }

                // mFulfillmentBinder exists only if the service was bound in onCreate, which needs
                // a connection at launch.
                mFulfillmentBinder!!.service.saveMibId(mproduct!!.id.toString(),mproduct!!.contentId.toString())

                // Later launches use the downloaded folder instead of the default path.
                mSingleIssuePath = mproduct!!.issueDirectory
                mPrefs!!.edit().putString(ContentFragment.ISSUE_KEY, mSingleIssuePath)
                    .apply()
                mPrefs!!.edit().putString(ContentFragment.CONTENT_TYPE, mproduct!!.contentType)
                    .apply()
                mPrefs!!.edit().putBoolean(IS_SINGLE_ISSUE_DOWNLOADED, true).apply()
            }
        }

        override fun onProgress(issueUrl: String, progress: Long, total: Long) {
            // For example, 512 of 2048 gives 25. With total 0, 0 of 0 gives 0, and a positive
            // progress gives Int.MAX_VALUE.
            val percent = (progress.toFloat() / total * 100.0f).toInt()
            mHandler!!.post {
                val progressView =
                    findViewById<TextView>(R.id.singleissue_progress_text)
                val progressBar = findViewById<ProgressBar>(R.id.singleissue_progress_bar)
                progressView.text =
                    getString(R.string.downloaded_progress) + " $progress/$total ($percent%)"
                progressBar.max = total.toInt()
                progressBar.progress = progress.toInt()
                progressView.visibility = View.VISIBLE

            }
        }

        override fun onFailed(issueUrl: String, errorCode: Int) {
            mHandler!!.post(Runnable {
                Toast.makeText(
                    this@SingleIssueActivity,
                    getString(R.string.alert_text_message),
                    Toast.LENGTH_LONG
                )
                    .show()
            })
            // finish runs at once; only the toast is posted.
            finish()
        }

        override fun onMetadataDownloadComplete(issueUrl: String) {

        }

        /**
         * The views are looked up immediately and changed in a posted runnable. Calling
         * showExtractionAnimation with 100 shows a single dot frame, then stops the loop.
         */
        override fun onExtractionStarted(issueUrl: String) {
            val decompressingProgressTxt =
                findViewById<TextView>(R.id.singleissue_extract_progress_txt)
            val progressBar = findViewById<ProgressBar>(R.id.singleissue_progress_bar)
            val decompressingText =
                findViewById<TextView>(R.id.singleissue_progress_text)
            mHandler!!.post(Runnable {
                progressBar.max = 100
                progressBar.progress = 100
                decompressingProgressTxt.visibility = View.VISIBLE
                decompressingText.text = getString(R.string.decompressProgressBarTitle)
                showExtractionAnimation(decompressingProgressTxt, 100)
            })
        }

    }

    /**
     * With no loop running, it creates a Handler on the calling thread's Looper and runs the
     * runnable once. Each run reschedules itself in 500 ms, then cycles the text "", dot_1, dot_2,
     * dot_3, dot_4 and back to "". Text outside that cycle is left unchanged. A value of 100
     * removes the callback and clears both fields, so a first call with 100 shows dot_1 and stops.
     */
    fun showExtractionAnimation(
        mExtractingProgress: TextView,
        mDecompressingProgress: Int
    ) {
        if (threadHandler == null && runnable == null) {
            threadHandler = Handler()
            runnable = object : Runnable {
                override fun run() {
                    // Scheduled before the text update, so the next tick is queued on every run.
                    threadHandler?.postDelayed(this, 500)
                    if (mExtractingProgress != null) {
                        mExtractingProgress.visibility = View.VISIBLE
                        if (mExtractingProgress.text == "") mExtractingProgress.setText(R.string.dot_1) else if (mExtractingProgress.text == getString(
                                R.string.dot_1
                            )
                        ) mExtractingProgress.setText(R.string.dot_2) else if (mExtractingProgress.text == getString(
                                R.string.dot_2
                            )
                        ) mExtractingProgress.setText(R.string.dot_3) else if (mExtractingProgress.text == getString(
                                R.string.dot_3
                            )
                        ) mExtractingProgress.setText(R.string.dot_4) else if (mExtractingProgress.text == getString(
                                R.string.dot_4
                            )
                        ) mExtractingProgress.setText("")
                        mExtractingProgress.invalidate()
                    } else {
                        if (runnable != null) {
                            threadHandler?.removeCallbacks(runnable!!)
                        }
                    }
                }
            }
            runnable!!.run()
        }
        if (mDecompressingProgress == 100) {
            if (runnable != null && threadHandler != null) {
                threadHandler!!.removeCallbacks(runnable!!)
            }
            threadHandler = null
            runnable = null
        }
    }

    /**
     * Locks the orientation of the activity to conform with the current device orientation.
     */
    fun lockOrientation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
    }

    /**
     * Unlocks the orientation of this activity (it will be allowed to switch orientations as the
     * device rotates).
     */
    private fun unlockOrientation() {
        // Called after a successful decompress and from the download failure dialog.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    /**
     * The preference keys below are values stored on devices; changing one makes previously saved
     * data unreadable under the new key.
     */
    companion object {
        const val LOG_TAG = "SingleIssueActivity"
        private const val PROGRESS_VISIBLE_KEY = "download_progress_visible"
        private const val DOWNLOADER_CLIENT_ID = "downloader_client_stub"
        private const val SINGLE_ISSUE_ASSET_PATH = "singleissue"
        /**
         * Folder name under the base download path, used only when no path is stored yet.
         */
        private const val SINGLE_ISSUE_PATH = "my_single_issue"
        private const val IS_SINGLE_ISSUE_DOWNLOADED = "is_single_issue_dowloaded"
    }
}
