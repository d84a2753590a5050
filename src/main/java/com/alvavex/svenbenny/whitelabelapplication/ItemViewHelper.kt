/*
 * Routes taps on a library item's controls to their actions: download, read, preview thumbnail,
 * subscribe, purchase, share, and the HTML, PDF, video and grid readers, plus cancel and favorite
 * toggles. Most click listeners copy their product, badge view, fragment manager, view and context
 * into this object's shared static fields and set callingFrom to an action code. They then run
 * performClickListeners, show the updated-issue dialog through showDialog, or pass the code to an
 * access check. performClickListeners reads only those shared fields, so they must be filled
 * before it runs, and each new click overwrites them. The open* methods post an EventBus event for
 * content already on disk or one that loads from the issue directory, and helpers record
 * analytics, remove badges and store roles and timestamps in shared preferences.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast

import androidx.fragment.app.FragmentManager

import app.text.StringHelpers

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.apprater.AppRater
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.applib.util.PrefsHelper
import com.alvavex.svenbenny.mibkit.activities.MediaActivity
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.services.download.IssueXmlParser
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaTriggerActionState
import com.alvavex.svenbenny.mibkit.utils.LogoutPreferences
import com.alvavex.svenbenny.mibkit.utils.PreviewProductSharedPreferences
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.alert.AlertActivityInfo
import com.alvavex.svenbenny.whitelabelapplication.alert.CancelAlertActivity
import com.alvavex.svenbenny.whitelabelapplication.alert.DownloadAlertActivity
import com.alvavex.svenbenny.whitelabelapplication.events.DecompressIssueEvent
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenGridContent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenHtmlContentEvent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenPdfContent
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveBadgeEvent
import com.alvavex.svenbenny.whitelabelapplication.events.SubscriptionPopupEvent
import com.alvavex.svenbenny.whitelabelapplication.libraryfolders.RemoveAllLibraryFoldersFragments
import com.alvavex.svenbenny.whitelabelapplication.tabLayouts.HideLibraryTabProductFragment
import com.alvavex.svenbenny.whitelabelapplication.views.FavoriteFullPageIssueView

import de.greenrobot.event.EventBus

import java.io.File
import java.io.FileInputStream

/**
 * A single object keeps the current activity, context and view in static fields that persist
 * between clicks, so the lint warning about static fields holding them is suppressed for the whole
 * object.
 */
@SuppressLint("StaticFieldLeak")
object ItemViewHelper {
    /**
     * Exposed as a plain static field so Java callers can read and assign it directly. It is set
     * through setActivity, and also by every click listener that routes through
     * performClickListeners, which resolves it from the clicked view's context.
     */
    @JvmField
    var mActivity: Activity? = null
    /**
     * Preferences file and key for stored search data. Both the read path (code 2) and the
     * thumbnail path (code 3) remove this key before an issue opens.
     */
    private val PREFS_PAN_AMERICANO_SEARCH_FILE = "search_file"
    private val PREFS_PAN_AMERICANO_SEARCHED_DATA = "searched_data"
    private val IssueAccessed = "FulfillmentService"
    /**
     * Reassigned on every read or thumbnail action rather than cached once. They always point at
     * the search preferences file.
     */
    private var mSharedPreferences: SharedPreferences? = null
    private var mEditor: SharedPreferences.Editor? = null


    /**
     * lateinit, so reading it before any listener's onClick has assigned it throws. Every onClick
     * that can reach performClickListeners assigns it first, and the subscribe and purchase
     * branches pass it to the subscription dialog.
     */
    internal lateinit var mView: View
    /**
     * The product the pending action works on. Each listener's constructor writes it, and its
     * onClick writes it again, so the last click decides which product performClickListeners sees.
     */
    internal var mproduct: ProductInfo? = null
    /**
     * Badge view hidden by removeBadge once the user has acted on the item. It may be null, and
     * removeBadge still posts its event in that case.
     */
    internal var mbadgeView: View? = null
    /**
     * Passed to the two library-dialog dismissers before any content opens, so folder and
     * hidden-tab dialogs close first.
     */
    internal var mFragmentManager: FragmentManager? = null
    /**
     * The clicked view's context. addUserRoleToReadNow, openHTMLContent, openIssue and
     * openPDFContent check it for null before they read brand flags through it.
     */
    private var mContext: Context? = null
    /**
     * Action code that selects the branch in performClickListeners: 1 download, 2 read, 3
     * thumbnail, 4 subscribe, 5 purchase, 6 share, 7 HTML reader, 8 PDF, 9 video, 10 grid. The
     * dialog's read button sets it from its type argument.
     */
    internal var callingFrom: Int = 0
    /**
     * Rebuilt on each click from the view's context. A logout type of 2 together with the
     * initial-page flag sends the click through CheckUserAccessSingleton instead of straight to
     * performClickListeners.
     */
    private var mLogoutPreferences: LogoutPreferences? = null



    /**
     * Stores the user role of the product being read when OAuth or OpenID login is enabled.
     */
    private fun addUserRoleToReadNow(role: String?) {
        // Skips the write when no click has set a context yet, or when neither login flag is on.
        // In either case the stored role stays as it was.
        if (mContext != null && (StringHelpers.getBooleanResource(
                    mContext,
                    R.bool.app_enable_oauth
                ) || StringHelpers.getBooleanResource(
                    mContext,
                    R.bool.app_enable_open_id
                ))
        ) {
            // Writes to the same ContentFragment preference file that setLastAccessTimestamp uses.
            // A null role is passed through to putString unchanged.
            val sharedPreferences = mContext!!.getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
            sharedPreferences?.let { pref ->
                val editor = pref.edit()
                editor?.let { editor->
                    editor.putString(ContentFragment.USER_ROLE, role)?.apply()
                }
            }

        }

    }

    /**
     * Runs the action chosen by callingFrom for mproduct, using only the shared fields the last
     * listener filled. Most branches assume mproduct, mContext and the fulfillment service are
     * non-null and use !! on them. After the switch, an app-rater hit is counted for every code
     * except 3.
     */
    internal fun performClickListeners() {
        // Captured once because the subscribe and purchase branches hand this view to
        // openDisableSubscriptionApiDialog to build its dialog.
        val view = mView
        // A code outside 1 to 10 matches no branch, so only the app-rater count that follows runs.
        when (callingFrom) {
            // Download. With app config present, an issue directory on disk and the preview
            // conditions all met, a partial download is checked first. Every other case goes to
            // the network check and then starts a download.
            1 -> {
                removeBadge(mproduct, mbadgeView)
                // The issue directory is trusted to be non-null here, because File(path) rejects a
                // null path.
                val path = mproduct!!.issueDirectory
                val issuePath = File(path)
                // With no app config loaded, the preview test is skipped and the branch goes
                // straight to the network and download flow further down.
                if (FulfillmentService.getService()!!.mAppConfig != null) {
                   // All five tests must pass: the directory exists, previews are enabled in the
                   // config, the product allows interactive preview, the user is not entitled, and
                   // its preview index is positive. For example, an entitled product fails here
                   // and is downloaded normally.
                   if (issuePath.exists() &&
                        FulfillmentService.getService()!!.mAppConfig!!.preview_enabled &&
                        mproduct!!.interactablePreviewEnable &&
                        !mproduct!!.isEntitled &&
                        mproduct!!.verticalPreviewToIndex > 0
                    ) {
                        // Library dialogs are closed before the issue is deleted or opened, so no
                        // folder sheet stays on top of the reader.
                        RemoveAllLibraryFoldersFragments.dismissAllLibraryDialogs(mFragmentManager)
                        HideLibraryTabProductFragment.dismissAllLibraryDialogs(mFragmentManager)
                        //If downloaded
                        val verticalsDirPath= File(issuePath,"verticals")
                        // Without a verticals folder, the preview contents are not inspected and
                        // the issue opens as it is.
                        if(verticalsDirPath.exists()){
                            val issueXmlFile= File("$issuePath/issue.xml")
                            val verticalsDir= File("$issuePath/verticals")
                            // Counts verticals from issue.xml together with the verticals folder.
                            // The count is compared with the product's preview index to decide
                            // whether the copy on disk goes beyond that index.
                            val verticalsCount= IssueXmlParser.verticalsCountForPreview(issueXmlFile, verticalsDir)
                            // Example: with verticalPreviewToIndex 3, a count of 10 deletes the
                            // local issue and downloads it again, while a count of 3 or fewer
                            // opens it.
                            if (verticalsCount > mproduct!!.verticalPreviewToIndex) {
                                // The local copy is deleted before connectivity is checked, so
                                // when offline the user sees the toast with the issue already
                                // removed.
                                IssueManager.getInstance()?.deleteIssue(mproduct!!)
                                // The same three-way flow recurs in every download path: offline
                                // shows a toast, a metered network opens a confirmation activity
                                // carrying the product, and otherwise the download starts at once.
                                if (!NetworkUtils.isConnectionAvailable(mContext!!)) {
                                    Toast.makeText(
                                        mContext, R.string.no_internet_connection, Toast.LENGTH_LONG
                                    ).show()
                                } else {
                                    // On a metered connection nothing starts here. The product is
                                    // packed under DownloadAlertActivity.PRODUCT_KEY for the
                                    // confirmation screen, which handles the download from there.
                                    if (NetworkUtils.inConnectionMetered(mContext!!)) {
                                        AlertActivityInfo.Builder()
                                            .setTitle(R.string.metered_download_dialog_title)
                                            .setMessage(R.string.metered_download_dialog_text)
                                            .setPositiveButton(R.string.metered_download_dialog_positive_button)
                                            .setNegativeButton(R.string.metered_download_dialog_negative_button)
                                            .addParcelableExtra(
                                                DownloadAlertActivity.PRODUCT_KEY,
                                                mproduct!!
                                            )
                                            .show(mContext!!, DownloadAlertActivity::class.java)
                                    } else {
                                        // mproduct was already dereferenced with !! above, so this
                                        // check always passes on this path. The interstitial ad is
                                        // shown only after a download has started and only when
                                        // the brand's ad flag is on.
                                        if (mproduct != null) {
                                            IssueManager.getInstance()!!.startDownload(mproduct!!)
                                            if (StringHelpers.getBooleanResource(
                                                    mContext,
                                                    R.bool.adcolony_enabled
                                                )
                                            ) {
                                                AlvaVexActivity.showAdsInterstitialAd()
                                            }
                                        }
                                    }
                                }
                            } else {
                                // The preview copy on disk does not exceed the index, so it is
                                // opened as it is, without any network check.
                                openIssue(mproduct!!)
                            }
                        } else
                            openIssue(mproduct!!)
                    } else {
                        // Preview conditions were not met: a normal download, with the same
                        // offline, metered and direct cases.
                        if (!NetworkUtils.isConnectionAvailable(mContext!!)) {
                            Toast.makeText(
                                mContext, R.string.no_internet_connection, Toast.LENGTH_LONG
                            ).show()
                        } else {
                            if (NetworkUtils.inConnectionMetered(mContext!!)) {
                                AlertActivityInfo.Builder().setTitle(R.string.metered_download_dialog_title)
                                    .setMessage(R.string.metered_download_dialog_text)
                                    .setPositiveButton(R.string.metered_download_dialog_positive_button)
                                    .setNegativeButton(R.string.metered_download_dialog_negative_button)
                                    .addParcelableExtra(
                                        DownloadAlertActivity.PRODUCT_KEY,
                                        mproduct!!
                                    )
                                    .show(mContext!!, DownloadAlertActivity::class.java)
                            } else {
                                if (mproduct != null) {
                                    IssueManager.getInstance()!!.startDownload(mproduct!!)

                                    if (StringHelpers.getBooleanResource(mContext, R.bool.adcolony_enabled)) {
                                        AlvaVexActivity.showAdsInterstitialAd()
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // No app config loaded: the preview check is skipped entirely and the issue is
                    // downloaded normally.
                    if (!NetworkUtils.isConnectionAvailable(mContext!!)) {
                        Toast.makeText(
                            mContext, R.string.no_internet_connection, Toast.LENGTH_LONG
                        ).show()
                    } else {
                        if (NetworkUtils.inConnectionMetered(mContext!!)) {
                            AlertActivityInfo.Builder().setTitle(R.string.metered_download_dialog_title)
                                .setMessage(R.string.metered_download_dialog_text)
                                .setPositiveButton(R.string.metered_download_dialog_positive_button)
                                .setNegativeButton(R.string.metered_download_dialog_negative_button)
                                .addParcelableExtra(
                                    DownloadAlertActivity.PRODUCT_KEY,
                                    mproduct!!
                                )
                                .show(mContext!!, DownloadAlertActivity::class.java)
                        } else {
                            if (mproduct != null) {
                                IssueManager.getInstance()!!.startDownload(mproduct!!)

                                if (StringHelpers.getBooleanResource(mContext, R.bool.adcolony_enabled)) {
                                    AlvaVexActivity.showAdsInterstitialAd()
                                }
                            }
                        }
                    }
                }
            }
            // Read. Unlike the download branch there is no network check: dialogs close, the badge
            // is removed, and openIssue chooses between the local .mib file and loading from the
            // issue directory.
            2 -> {
                RemoveAllLibraryFoldersFragments.dismissAllLibraryDialogs(mFragmentManager)
                HideLibraryTabProductFragment.dismissAllLibraryDialogs(mFragmentManager)
                removeBadge(mproduct, mbadgeView)
                // openIssue runs before the search data is cleared. The search key is therefore
                // removed only after the issue has been requested.
                openIssue(mproduct!!)
                // Removes any stored search data so the reader does not open with an earlier
                // search. commit is called only when the key exists, which avoids a write when
                // there is nothing to remove.
                mSharedPreferences = mContext!!.getSharedPreferences(
                    PREFS_PAN_AMERICANO_SEARCH_FILE,
                    Context.MODE_PRIVATE
                )
                mEditor = mSharedPreferences!!.edit()
                if (mSharedPreferences!!.contains(PREFS_PAN_AMERICANO_SEARCHED_DATA)) {
                    mEditor!!.remove(PREFS_PAN_AMERICANO_SEARCHED_DATA)
                    mEditor!!.commit()
                }
                // getInstance is called first, presumably to give the state object a context
                // before saveReadValue, which is called without one.
                ClickableAreaTriggerActionState.getInstance(mContext)
                ClickableAreaTriggerActionState.saveReadValue(1)

                if (StringHelpers.getBooleanResource(mContext, R.bool.adcolony_enabled)) {
                    AlvaVexActivity.showAdsInterstitialAd()
                }
            }
            // Thumbnail tap. A product that is neither ready nor readable while downloading always
            // gets the preview event. A readable product gets it only when the preview conditions
            // hold; otherwise the issue opens.
            3 -> {
                //If mib file issue is not downloaded and only preview is downloaded then
                //If preview enabled from config =true but product status=false then open dialog or
                //if previewProduct True , but read now product condition true , then open dialog
                if (!(mproduct!!.state == ProductInfo.STATE_READY ||
                            mproduct!!.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ)) {
                    // A preview count of 1 goes out with the product on the EventBus. In this case
                    // the search data and read state are left alone, and only the badge removal
                    // after the if runs.
                    val previewEvent = IssuePreviewEvent()
                    previewEvent.mProduct = mproduct
                    previewEvent.mPreviewCount = 1
                    EventBus.getDefault().post(previewEvent)
                } else {
                    // The same five preview conditions as the download branch, but here a failed
                    // config check means the issue opens rather than downloads.
                    if (FulfillmentService.getService()!!.mAppConfig != null &&
                        FulfillmentService.getService()!!.mAppConfig!!.preview_enabled &&
                        mproduct!!.interactablePreviewEnable &&
                        !mproduct!!.isEntitled &&
                        mproduct!!.verticalPreviewToIndex > 0
                    ) {
                        val previewEvent = IssuePreviewEvent()
                        previewEvent.mProduct = mproduct
                        previewEvent.mPreviewCount = 1
                        EventBus.getDefault().post(previewEvent)
                    } else {
                        // Dialogs are dismissed only when the issue actually opens. The preview
                        // event path leaves them as they are.
                        RemoveAllLibraryFoldersFragments.dismissAllLibraryDialogs(mFragmentManager)
                        HideLibraryTabProductFragment.dismissAllLibraryDialogs(mFragmentManager)
                        openIssue(mproduct!!)
                    }

                    // Runs for both readable outcomes, the preview event and the opened issue, so
                    // the search data is cleared even when only a preview is shown.
                    mSharedPreferences = mContext!!.getSharedPreferences(
                        PREFS_PAN_AMERICANO_SEARCH_FILE,
                        Context.MODE_PRIVATE
                    )
                    mEditor = mSharedPreferences!!.edit()
                    if (mSharedPreferences!!.contains(PREFS_PAN_AMERICANO_SEARCHED_DATA)) {
                        mEditor!!.remove(PREFS_PAN_AMERICANO_SEARCHED_DATA)
                        mEditor!!.commit()
                    }
                    ClickableAreaTriggerActionState.getInstance(mContext)
                    ClickableAreaTriggerActionState.saveReadValue(1)

                    if (StringHelpers.getBooleanResource(mContext, R.bool.adcolony_enabled)) {
                        AlvaVexActivity.showAdsInterstitialAd()
                    }
                }
                // Runs after every thumbnail path, including the unready product's preview.
                removeBadge(mproduct, mbadgeView)
            }
            // Subscribe. For a type 1 product, when the brand forbids duplicate subscriptions and
            // a session token exists, an information dialog replaces the subscription popup and
            // the badge stays. Every other case posts the popup event and removes the badge.
            4 -> {
                if (mproduct!!.type == 1) {
                    if (StringHelpers.getBooleanResource(
                            mContext,
                            R.bool.brand_no_duplicate_subscription
                        )
                        && FulfillmentService.getService()!!.sessionToken != null
                    ) {
                        // Shows a non-cancelable dialog with a single button that only closes it.
                        // No subscription event is posted.
                        openDisableSubscriptionApiDialog(view)
                    } else {
                        EventBus.getDefault().post(SubscriptionPopupEvent())
                        removeBadge(mproduct, mbadgeView)
                    }
                } else {
                    EventBus.getDefault().post(SubscriptionPopupEvent())
                    removeBadge(mproduct, mbadgeView)
                }

            }
            // Purchase. The same duplicate-subscription guard as code 4, but the non-blocked path
            // posts a PurchaseProductEvent for mproduct instead of the popup.
            5 -> {
                if (mproduct!!.type == 1) {
                    if (StringHelpers.getBooleanResource(
                            mContext,
                            R.bool.brand_no_duplicate_subscription
                        )
                        && FulfillmentService.getService()!!.sessionToken != null
                    ) {
                        openDisableSubscriptionApiDialog(view)
                    } else {
                        EventBus.getDefault().post(PurchaseProductEvent(mproduct!!))
                        removeBadge(mproduct, mbadgeView)
                    }
                } else {
                    EventBus.getDefault().post(PurchaseProductEvent(mproduct!!))
                    removeBadge(mproduct, mbadgeView)
                }

            }
            // Share. getShareIntent on the product builds the intent, which is wrapped in a
            // chooser titled from resources and started from the stored context. No badge is
            // removed and no dialogs are dismissed.
            6 -> {
                val shareIntent = mproduct!!.getShareIntent(mContext!!)
                val shareIntentChoser = Intent.createChooser(
                    shareIntent,
                    mContext!!.resources.getString(R.string.shareactionprovider_share_with_application)
                )
                mContext!!.startActivity(shareIntentChoser)
            }
            // HTML reader. A ready product, or one readable while downloading, opens through
            // openHTMLContent; any other state posts the preview event.
            7 -> {
                if (mproduct!!.state == ProductInfo.STATE_READY || mproduct!!.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                    RemoveAllLibraryFoldersFragments.dismissAllLibraryDialogs(mFragmentManager)
                    HideLibraryTabProductFragment.dismissAllLibraryDialogs(mFragmentManager)
                    openHTMLContent(mproduct!!)
                } else {
                    val previewEvent = IssuePreviewEvent()
                    previewEvent.mProduct = mproduct
                    previewEvent.mPreviewCount = 1
                    EventBus.getDefault().post(previewEvent)
                }
            }
            // PDF reader. The same state gate as code 7, opening through openPDFContent.
            8 -> {
                if (mproduct!!.state == ProductInfo.STATE_READY || mproduct!!.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                    RemoveAllLibraryFoldersFragments.dismissAllLibraryDialogs(mFragmentManager)
                    HideLibraryTabProductFragment.dismissAllLibraryDialogs(mFragmentManager)
                    openPDFContent(mproduct!!)
                } else {
                    val previewEvent = IssuePreviewEvent()
                    previewEvent.mProduct = mproduct
                    previewEvent.mPreviewCount = 1
                    EventBus.getDefault().post(previewEvent)
                }
            }
            // Video. The same state gate; a readable product starts the media activity directly
            // rather than through an EventBus event.
            9 -> {
                if (mproduct!!.state == ProductInfo.STATE_READY || mproduct!!.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                    RemoveAllLibraryFoldersFragments.dismissAllLibraryDialogs(mFragmentManager)
                    HideLibraryTabProductFragment.dismissAllLibraryDialogs(mFragmentManager)
                    // The media bundle points at the data subfolder of the issue directory. For
                    // example, an issue directory of /x/17 becomes /x/17/data.
                    val playIntent = Intent(mActivity, MediaActivity::class.java)
                    playIntent.putExtras(
                        MediaActivity.createBundle(
                            mproduct!!.issueDirectory + "/" + "data"
                        )
                    )
                    mActivity!!.startActivity(playIntent)
                    // Unlike the open* methods, which store the role before opening, the role is
                    // stored here only after the media activity has been started.
                    addUserRoleToReadNow(mproduct?.role);
                } else {
                    val previewEvent = IssuePreviewEvent()
                    previewEvent.mProduct = mproduct
                    previewEvent.mPreviewCount = 1
                    EventBus.getDefault().post(previewEvent)
                }
            }
            // Grid. The same state gate, opening through openGridContent.
            10 -> {
                if (mproduct!!.state == ProductInfo.STATE_READY || mproduct!!.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                    RemoveAllLibraryFoldersFragments.dismissAllLibraryDialogs(mFragmentManager)
                    HideLibraryTabProductFragment.dismissAllLibraryDialogs(mFragmentManager)
                    openGridContent(mproduct!!)
                } else {
                    val previewEvent = IssuePreviewEvent()
                    previewEvent.mProduct = mproduct
                    previewEvent.mPreviewCount = 1
                    EventBus.getDefault().post(previewEvent)
                }
            }
        }
        // Every action except a thumbnail tap counts as an app-rater event. The count is skipped
        // when the activity is not a AlvaVexActivity.
        if (callingFrom != 3) {
            if (mActivity !is AlvaVexActivity) {
                return
            }
            AppRater.getInstance((mActivity as AlvaVexActivity)).incrementEventHit()
        }
    }

    /**
     * Asks whether to download an updated issue again or read the copy on disk. The download
     * button calls reDownload; the read button restores type into callingFrom and product into
     * mproduct, then runs performClickListeners. The other shared fields are left as the calling
     * listener set them.
     */
    internal fun showDialog(
        context: Activity,
        product: ProductInfo?,
        dialogTitle: String,
        dialogMessage: String,
        readBtnTxt: String,
        downloadBtnTxt: String,
        type: Int
    ) {
        // From Lollipop onward the Material alert theme is applied; older versions use the default
        // dialog theme.
        val dialogBuilder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                AlertDialog.Builder(
                    context,
                    android.R.style.Theme_Material_Dialog_Alert
                )
            else
                AlertDialog.Builder(context)
        // The download label goes on the positive button and the read label on the negative one,
        // so the callers' readBtnTxt and downloadBtnTxt map to those sides.
        dialogBuilder.setTitle(dialogTitle)
            .setMessage(dialogMessage)
            .setPositiveButton(
                downloadBtnTxt
            ) { dialog, which ->
                if (product != null) {
                    // Nothing happens for a null product. The interstitial ad is shown only after
                    // reDownload has been called and only when the brand's ad flag is on.
                    IssueManager.getInstance()!!.reDownload(product)

                    if (StringHelpers.getBooleanResource(mContext, R.bool.adcolony_enabled)) {
                        AlvaVexActivity.showAdsInterstitialAd()
                    }
                }
            }
            .setNegativeButton(
                readBtnTxt
            ) { dialog, which ->
                callingFrom = type
                // The listener already set both values before calling this dialog. They are set
                // again because another click may have changed them while the dialog was showing.
                mproduct = product
                performClickListeners()
            }
            .show()
    }

    /**
     * The id is appended directly to the storage path, so any separator must come from
     * getStoragePath. For example, storage path /s/ and id 17 give /s/17/index.html.
     */
    fun hTMLContentPath(product: ProductInfo): String? {
        return FulfillmentService.getService()!!.getStoragePath() + product.id + "/index.html"
    }

    /**
     * Lets code outside the click listeners set the activity used by the video, HTML, PDF and grid
     * paths and by the app-rater check.
     */
    fun setActivity(activity: Activity) {
        mActivity = activity
    }

    /**
     * Base class for click listeners.
     */
    internal abstract class BaseClickListener(
        internal var product: ProductInfo?,
        internal var badgeView: View?,
        internal var fragmentManager: FragmentManager?
    ) : View.OnClickListener {

        /**
         * Writes into the object's shared fields as soon as a listener is constructed. Until a
         * click assigns them again, the most recently constructed listener's product and badge are
         * the ones performClickListeners would use.
         */
        init {
            mproduct = product
            mbadgeView = badgeView
            mFragmentManager = fragmentManager
        }
    }

    /**
     * Action code 1. It follows the same flow as the subscribe, purchase and share listeners: fill
     * the shared fields, then either run the access check or call performClickListeners.
     */
    internal class DownloadClickListener(
        product: ProductInfo?,
        badgeView: View?,
        fragmentManager: FragmentManager?
    ) :
        BaseClickListener(product, badgeView, fragmentManager) {

        /**
         * The fields are assigned before any branch, because both CheckUserAccessSingleton and
         * performClickListeners depend on them.
         */
        override fun onClick(v: View) {
            callingFrom = 1
            mView = v
            mContext = v.context
            // The activity is resolved from the view's context, which replaces any value set
            // earlier through setActivity.
            mActivity = GetActivity.getActivity(mContext!!)
            mproduct = product
            mbadgeView = badgeView
            mFragmentManager = fragmentManager
            mLogoutPreferences = LogoutPreferences(mContext!!)
            // With the initial-page flag on and a logout type of 2, the click waits on the access
            // check, which receives the action code. When offline that check is skipped and the
            // click has no effect.
            if (v.context.resources.getBoolean(R.bool.app_enable_initial_page) && mLogoutPreferences!!.logoutType == 2) {
                if (NetworkUtils.isConnectionAvailable(v.context)) {
                    CheckUserAccessSingleton.getInstance()
                        .checkAccess(mActivity!!, mproduct!!, mbadgeView, callingFrom)
                }

            } else {
                performClickListeners()
            }
        }
    }

    /**
     * Does not touch the shared fields. It works only with the product and badge it was built with
     * and opens the cancel confirmation activity for that product.
     */
    internal class CancelDownloadClickListener(
        product: ProductInfo?,
        badgeView: View?,
        fragmentManager: FragmentManager?
    ) :
        BaseClickListener(product, badgeView, fragmentManager) {

        override fun onClick(v: View) {
            // A listener built without a product ignores clicks.
            if (product == null) {
                return
            }
            // In product state 5 the button is disabled, and neither the badge nor the dialog is
            // touched.
            if (product!!.state == 5) {
                v.isEnabled = false
                return
            }
            // The badge is removed before the confirmation appears, so it is gone even if the user
            // answers no.
            removeBadge(product, badgeView)
            AlertActivityInfo.Builder()
                .setTitle(R.string.cancel_dialog_title)
                .setMessage(R.string.cancel_dialog_text)
                .setPositiveButton(R.string.cancel_dialog_button_yes)
                .setNegativeButton(R.string.cancel_dialog_button_no)
                .addParcelableExtra(CancelAlertActivity.PRODUCT_KEY, product!!)
                .show(v.context, CancelAlertActivity::class.java)
        }
    }

    /**
     * Action code 5. The purchase-start analytics record is written after either branch, including
     * when the access check is skipped because the device is offline.
     */
    internal class PurchaseClickListener(
        product: ProductInfo?,
        badgeView: View?,
        fragmentManager: FragmentManager?
    ) :
        BaseClickListener(product, badgeView, fragmentManager) {

        override fun onClick(v: View) {

            // The same shared-field setup as the download listener, with code 5.
            callingFrom = 5
            mView = v
            mContext = v.context
            mActivity = GetActivity.getActivity(mContext!!)
            mproduct = product
            mbadgeView = badgeView
            mFragmentManager = fragmentManager
            mLogoutPreferences = LogoutPreferences(mContext!!)
            if (v.context.resources.getBoolean(R.bool.app_enable_initial_page) && mLogoutPreferences!!.logoutType == 2) {
                if (NetworkUtils.isConnectionAvailable(v.context)) {
                    CheckUserAccessSingleton.getInstance()
                        .checkAccess(mActivity!!, mproduct!!, mbadgeView, callingFrom)
                }

            } else {
                performClickListeners()
            }
            // Recorded only for product types 0 and 1; see savePurchaseStartAnalytics.
            savePurchaseStartAnalytics(product)
        }
    }

    /**
     * Action code 2. The updated-issue check comes before the access check, and a read event is
     * logged after every branch, even when the dialog or the access check is used instead of
     * opening.
     */
    internal class ReadClickListener(
        product: ProductInfo?,
        badgeView: View?,
        fragmentManager: FragmentManager?
    ) :
        BaseClickListener(product, badgeView, fragmentManager) {

        override fun onClick(v: View) {
            callingFrom = 2
            mView = v
            mContext = v.context
            mActivity = GetActivity.getActivity( mContext!!)
            mproduct = product
            mbadgeView = badgeView
            mFragmentManager = fragmentManager
            mLogoutPreferences = LogoutPreferences(mContext!!)
            // product is dereferenced with !!, so unlike the cancel listener this listener needs a
            // non-null product.
            val productMibId = product!!.mibId
            // getMiBId returns the text of the issue's mib_id.txt, or "0" when that file is
            // missing, and the text is parsed as an integer. For example, a file holding 42
            // compared with a product mibId of 43 triggers the dialog; with no file the check is
            // skipped.
            val localMibId = Integer.parseInt(getMiBId(product!!))
            // Only a known local id that differs from the product's id opens the dialog. A local
            // id of 0 always falls through to the normal flow.
            if (localMibId != 0 && productMibId != localMibId) {
                showDialog(
                    mActivity!!,
                    product,
                    mActivity!!.resources
                        .getString(R.string.updated_issue_alert_title),
                    mActivity!!.resources
                        .getString(R.string.updated_issue_alert_message),
                    mActivity!!.resources
                        .getString(R.string.updated_issue_alert_button_read),
                    mActivity!!.resources
                        .getString(R.string.updated_issue_alert_button_download), callingFrom
                )
            } else if (v.context.resources.getBoolean(R.bool.app_enable_initial_page) && mLogoutPreferences!!.logoutType == 2
            ) {
                if (NetworkUtils.isConnectionAvailable(v.context)) {
                    CheckUserAccessSingleton.getInstance()
                        .checkAccess(mActivity!!, mproduct!!, mbadgeView, callingFrom)
                }

            } else {
                performClickListeners()
            }

            // An IssueEvents record with the read event's id, price, currency and product id is
            // stored through PushEventInDB with the click's context.
            val alvaVexEvent = IssueEvents()
            alvaVexEvent.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("Read issue")
            alvaVexEvent.product_id = product?.id.toString()
            alvaVexEvent.price = product?.price
            // The analytics type comes from the product's productType string: exactly
            // "subscriptions-api" gives subscription, and any other value, including null, gives
            // issue.
            if (product!!.productType.equals("subscriptions-api")) {
                alvaVexEvent.analytics_type = "subscription"
            } else {
                alvaVexEvent.analytics_type = "issue"
            }
            alvaVexEvent.currency = product?.currencyCode
            PushEventInDB.getInstance().insertInDB(mContext, alvaVexEvent)
        }
    }

    /**
     * Action code 7, for HTML content. It runs the updated-issue check but, unlike the read and
     * thumbnail listeners, never goes through the access check.
     */
    internal class ReadZipClickListener(
        product: ProductInfo?,
        badgeView: View?,
        fragmentManager: FragmentManager?
    ) :
        BaseClickListener(product, badgeView, fragmentManager) {

        /**
         * The same shared-field setup as the other listeners, with code 7.
         */
        override fun onClick(v: View) {
            callingFrom = 7
            mView = v
            mContext = v.context
            mActivity = GetActivity.getActivity(mContext!!)
            mproduct = product
            mbadgeView = badgeView
            mFragmentManager = fragmentManager
            mLogoutPreferences = LogoutPreferences(mContext!!)
            val productMibId = product!!.mibId
            val localMibId = Integer.parseInt(getMiBId(product!!))
            if (localMibId != 0 && productMibId != localMibId) {
                showDialog(mActivity!!,
                    product,
                    mActivity!!.resources
                        .getString(R.string.updated_issue_alert_title),
                    mActivity!!.resources
                        .getString(R.string.updated_issue_alert_message),
                    mActivity!!.resources
                        .getString(R.string.updated_issue_alert_button_read),
                    mActivity!!.resources
                        .getString(R.string.updated_issue_alert_button_download), callingFrom)
            } else {
                performClickListeners()
            }
        }
    }

    /**
     * Action code 8. After the updated-issue check, devices older than Lollipop get an error toast
     * instead of opening the PDF.
     */
    internal class ReadPDFClickListener(
        product: ProductInfo?,
        badgeView: View?,
        fragmentManager: FragmentManager?
    ) :
        BaseClickListener(product, badgeView, fragmentManager) {

        override fun onClick(v: View) {
            callingFrom = 8
            mView = v
            mContext = v.context
            mActivity = GetActivity.getActivity(mContext!!)
            mproduct = product
            mbadgeView = badgeView
            mFragmentManager = fragmentManager
            mLogoutPreferences = LogoutPreferences(mContext!!)
            val productMibId = product!!.mibId
            val localMibId = Integer.parseInt(getMiBId(product!!))
            if (localMibId != 0 && productMibId != localMibId) {
                showDialog(mActivity!!,
                    product,
                    mActivity!!.resources
                        .getString(R.string.updated_issue_alert_title),
                    mActivity!!.resources
                        .getString(R.string.updated_issue_alert_message),
                    mActivity!!.resources
                        .getString(R.string.updated_issue_alert_button_read),
                    mActivity!!.resources
                        .getString(R.string.updated_issue_alert_button_download), callingFrom
                )
            } else {
                // The version check applies only on the no-dialog path. Reading from the
                // updated-issue dialog's read button goes straight into performClickListeners
                // without it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    Toast.makeText(
                        mActivity, mActivity!!.getString(R.string.pdf_read_version_error),
                        Toast.LENGTH_LONG
                    )
                        .show()
                } else {
                    performClickListeners()
                }
            }
        }
    }

    /**
     * Action code 9. It differs from the reader listeners only in passing the play label to the
     * dialog's read button.
     */
    internal class PlayVideoClickListener(
        product: ProductInfo?,
        badgeView: View?,
        fragmentManager: FragmentManager?
    ) :
        BaseClickListener(product, badgeView, fragmentManager) {

        override fun onClick(v: View) {
            callingFrom = 9
            mView = v
            mContext = v.context
            mActivity = GetActivity.getActivity(mContext!!)
            mproduct = product
            mbadgeView = badgeView
            mFragmentManager = fragmentManager
            mLogoutPreferences = LogoutPreferences(mContext!!)
            val productMibId = product!!.mibId
            val localMibId = Integer.parseInt(getMiBId(product!!))
            if (localMibId != 0 && productMibId != localMibId) {
                showDialog(mActivity!!,
                    product,
                    mActivity!!.resources
                        .getString(R.string.updated_issue_alert_title),
                    mActivity!!.resources
                        .getString(R.string.updated_issue_alert_message),
                    mActivity!!.resources
                        .getString(R.string.updated_issue_alert_button_play),
                    mActivity!!.resources
                        .getString(R.string.updated_issue_alert_button_download), callingFrom
                )
            } else {
                performClickListeners()
            }
        }
    }

    /**
     * Action code 10, for grid content, with the updated-issue check and no access check.
     */
    internal class ReadGridClickListener(
        product: ProductInfo?,
        badgeView: View?,
        fragmentManager: FragmentManager?
    ) :
        BaseClickListener(product, badgeView, fragmentManager) {

        override fun onClick(v: View) {
            callingFrom = 10
            mView = v
            mContext = v.context
            mActivity = GetActivity.getActivity(mContext!!)
            mproduct = product
            mbadgeView = badgeView
            mFragmentManager = fragmentManager
            mLogoutPreferences = LogoutPreferences(mContext!!)
            val productMibId = product!!.mibId
            val localMibId = Integer.parseInt(getMiBId(product!!))
            if (localMibId != 0 && productMibId != localMibId) {
                showDialog(mActivity!!,
                    product,
                    mActivity!!.resources
                        .getString(R.string.updated_issue_alert_title),
                    mActivity!!.resources
                        .getString(R.string.updated_issue_alert_message),
                    mActivity!!.resources
                        .getString(R.string.updated_issue_alert_button_read),
                    mActivity!!.resources
                        .getString(R.string.updated_issue_alert_button_download), callingFrom
                )
            } else {
                performClickListeners()
            }
        }
    }

    /**
     * Action code 3. Unlike the others its badge view is non-null, and it applies both the
     * updated-issue check and the access check, in the same order as the read listener.
     */
    internal class ThumbNailClickListener(
        product: ProductInfo?,
        badgeView: View,
        fragmentManager: FragmentManager?
    ) :
        BaseClickListener(product, badgeView, fragmentManager) {

        override fun onClick(v: View) {
            callingFrom = 3
            mView = v
            mContext = v.context
            mActivity = GetActivity.getActivity(mContext!!)
            mproduct = product
            mbadgeView = badgeView
            mFragmentManager = fragmentManager
            mLogoutPreferences = LogoutPreferences(mContext!!)
            val productMibId = product!!.mibId
            val localMibId = Integer.parseInt(getMiBId(product!!))
            if (localMibId != 0 && productMibId != localMibId) {
                showDialog(mActivity!!,
                    product,
                    mActivity!!.resources
                        .getString(R.string.updated_issue_alert_title),
                    mActivity!!.resources
                        .getString(R.string.updated_issue_alert_message),
                    mActivity!!.resources
                        .getString(R.string.updated_issue_alert_button_read),
                    mActivity!!.resources
                        .getString(R.string.updated_issue_alert_button_download), callingFrom
                )
            } else if (v.context.resources.getBoolean(R.bool.app_enable_initial_page) && mLogoutPreferences!!.logoutType == 2
            ) {
                if (NetworkUtils.isConnectionAvailable(v.context)) {
                    CheckUserAccessSingleton.getInstance()
                        .checkAccess(mActivity!!, mproduct!!, mbadgeView, callingFrom)
                }
            } else {
                performClickListeners()
            }
        }
    }

    /**
     * Action code 4. It has no updated-issue check; it goes through the access check or straight
     * to performClickListeners.
     */
    internal class SubscribeClickListener(
        product: ProductInfo?,
        badgeView: View?,
        fragmentManager: FragmentManager?
    ) :
        BaseClickListener(product, badgeView, fragmentManager) {

        override fun onClick(v: View) {
            callingFrom = 4
            mView = v
            mContext = v.context
            mActivity = GetActivity.getActivity(mContext!!)
            mproduct = product
            mbadgeView = badgeView
            mFragmentManager = fragmentManager
            mLogoutPreferences = LogoutPreferences(mContext!!)
            if (v.context.resources.getBoolean(R.bool.app_enable_initial_page) && mLogoutPreferences!!.logoutType == 2) {
                if (NetworkUtils.isConnectionAvailable(v.context)) {
                    CheckUserAccessSingleton.getInstance()
                        .checkAccess(mActivity!!, mproduct!!, mbadgeView, callingFrom)
                }

            } else {
                performClickListeners()
            }
        }
    }

    /**
     * Action code 6. Sharing also goes through the access check when the initial-page flag and
     * logout type 2 both apply.
     */
    internal class ShareClickListener(
        product: ProductInfo?,
        badgeView: View?,
        fragmentManager: FragmentManager?
    ) :
        BaseClickListener(product, badgeView, fragmentManager) {

        override fun onClick(v: View) {
            callingFrom = 6
            mView = v
            mContext = v.context
            mActivity = GetActivity.getActivity(mContext!!)
            mproduct = product
            mbadgeView = badgeView
            mFragmentManager = fragmentManager
            mLogoutPreferences = LogoutPreferences(mContext!!)
            if (v.context.resources.getBoolean(R.bool.app_enable_initial_page) && mLogoutPreferences!!.logoutType == 2) {
                if (NetworkUtils.isConnectionAvailable(v.context)) {
                    CheckUserAccessSingleton.getInstance()
                        .checkAccess(mActivity!!, mproduct!!, mbadgeView, callingFrom)
                }

            } else {
                performClickListeners()
            }
        }
    }

    /**
     * Base class for check changed listeners.
     */
    internal abstract class BaseCheckedChangeListener(
        internal var product: ProductInfo,
        internal var badgeView: View?
    ) : CompoundButton.OnCheckedChangeListener

    /**
     * Forwards favorite toggles to the given callbacks. The constructor asserts the product is
     * non-null with !!, so building it with null throws.
     */
    internal class FavoriteCheckedChangeListener(
        product: ProductInfo?,
        badgeView: View?,
        internal var mBallSacks: FavoriteCallbacks
    ) : BaseCheckedChangeListener(product!!, badgeView) {

        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            // Type 1 products are never added to or removed from favorites, and their badge stays.
            if (product.type == 1) {
                return
            }

            // The favorite key is the storage path with the product id appended directly, matching
            // the directory used by openGridContent and openPDFContent.
            val magazineId = FulfillmentService.getService()!!.getStoragePath() + product.id
            if (isChecked) {
                // The ready flag is true only in STATE_READY; a product that is readable while
                // downloading is passed as false.
                mBallSacks.onFavoriteAdded(
                    magazineId,
                    "null",
                    product.title!!,
                    0,
                    1,
                    product.contentType,
                    product.state == ProductInfo.STATE_READY,
                    product.readMibBackwards,
                    product.role
                )
            } else {
                mBallSacks.onFavoriteRemoved(magazineId, "null")
            }
            // The badge is removed for both checking and unchecking.
            removeBadge(product, badgeView)
        }
    }

    /**
     * Base class for full page issue check changed listeners.
     */
    internal abstract class FavoriteFullPageIssueBaseCheckedChangeListener(
        internal var product: ProductInfo,
        internal var badgeView: View?
    ) : FavoriteFullPageIssueView.Companion.OnCheckedChangeListener

    /**
     * The same logic as FavoriteCheckedChangeListener, for the full-page issue view's own
     * checked-change interface, which passes a plain View rather than a CompoundButton.
     */
    internal class FavoriteFullPageIssueCheckedChangeListener(
        product: ProductInfo?,
        badgeView: View?,
        internal var mBallSacks: FavoriteCallbacks
    ) : FavoriteFullPageIssueBaseCheckedChangeListener(product!!, badgeView) {


        /**
         * Type 1 products are skipped here as well, and the key and arguments are built exactly as
         * in the other favorite listener.
         */
        override fun onCheckedChanged(buttonView: View, isChecked: Boolean) {
            if (product.type == 1) {
                return
            }

            val magazineId = FulfillmentService.getService()!!.getStoragePath() + product.id
            if (isChecked) {
                mBallSacks.onFavoriteAdded(
                    magazineId,
                    "null",
                    product.title!!,
                    0,
                    1,
                    product.contentType,
                    product.state == ProductInfo.STATE_READY,
                    product.readMibBackwards,
                    product.role
                )
            } else {
                mBallSacks.onFavoriteRemoved(magazineId, "null")
            }
            removeBadge(product, badgeView)
        }
    }

    /**
     * Builds a non-cancelable dialog whose single button only closes it. Subscribe and purchase
     * use it when the brand forbids duplicate subscriptions and a session token exists.
     */
    fun openDisableSubscriptionApiDialog(view: View) {
        val dialogBuilder = AlertDialog.Builder(view.context)
        dialogBuilder.setTitle(view.context.resources.getString(R.string.title_subscription_signed_in))
        dialogBuilder.setMessage(view.context.resources.getString(R.string.message_subscription_signed_in))
            .setCancelable(false)
            .setPositiveButton(
                view.context.resources.getString(R.string.button_subscription_signed_in)
            ) { dialog, which -> dialog.cancel() }
        dialogBuilder.create().show()
    }

    /**
     * Opens grid content from the product's storage directory, or asks for the issue to be loaded
     * when that directory or an activity is missing. The role is stored first, whichever path is
     * taken.
     */
    fun openGridContent(product: ProductInfo) {
        addUserRoleToReadNow(product.role);
        // The id is appended directly, so /s/ and 17 give /s/17.
        val path = FulfillmentService.getService()!!.getStoragePath() + product.id
        val directory = File(path)
        if (directory.exists() && mActivity != null) {
            EventBus.getDefault().post(
                OpenGridContent(
                    mActivity!!.resources
                        .getString(R.string.grid_content), directory.path, false
                )
            )
        } else {
            // When there is neither local grid content nor a usable activity, the issue directory
            // and content URL go out in a LoadNewMIBEvent. An empty or null issue directory means
            // nothing is posted at all.
            if (!TextUtils.isEmpty(product.issueDirectory)) {
                val event = LoadNewMIBEvent()
                event.mMIBPath = product.issueDirectory
                event.mUrl = product.contentUrl
                EventBus.getDefault().post(event)
            }
        }
    }

    /**
     * Opens HTML content from index.html under the product's storage directory, or asks for the
     * issue to be loaded. The access timestamp and the print book id are written first, each under
     * its own brand flag.
     */
    fun openHTMLContent(product: ProductInfo) {
        addUserRoleToReadNow(product.role);
        // Each flag is read only when a click has set a context. Without one, neither the
        // timestamp nor the book id is written.
        if (mContext != null &&
            StringHelpers.getBooleanResource(
                mContext,
                R.bool.brand_enable_auto_remove_issue
            )
        ) {
            setLastAccessTimestamp(product)
        }

        if (mContext != null &&
            StringHelpers.getBooleanResource(
                mContext,
                R.bool.brand_enable_print_html
            )
        ) {
            // The product id is stored under book_id only when the brand's print-HTML flag is on.
            PrefsHelper.write("book_id", product.id.toString())
        }

        val path = hTMLContentPath(product)
        val file = File(path)
        if (file.exists() && mActivity != null) {
            EventBus.getDefault().post(
                OpenHtmlContentEvent(
                    mActivity!!.resources
                        .getString(R.string.non_mib_content_title), "file://" + hTMLContentPath(
                        product
                    )!!, false
                )
            )
        } else {
            if (!TextUtils.isEmpty(product.issueDirectory)) {
                val event = LoadNewMIBEvent()
                event.mMIBPath = product.issueDirectory
                event.mUrl = product.contentUrl
                EventBus.getDefault().post(event)
            }
        }
    }

    /**
     * Opens a MIB issue. A packed .mib file in storage is decompressed and the method returns;
     * otherwise the issue directory is loaded. Preview settings are saved only on the second path.
     */
    fun openIssue(product: ProductInfo) {
        addUserRoleToReadNow(product.role);
        val path =
            FulfillmentService.getService()!!.getStoragePath() + product.id + ".mib"
        val file = File(path)
        // This early return also skips the access timestamp and the preview preferences further
        // down.
        if (file.exists()) {
            EventBus.getDefault().post(DecompressIssueEvent(file.path, null))
            return
        } else {
            if (mContext != null &&
                StringHelpers.getBooleanResource(
                    mContext,
                    R.bool.brand_enable_auto_remove_issue
                )
            ) {
                setLastAccessTimestamp(product)
            }
            // With an empty or null issue directory no load event is posted, but the preview
            // preferences below are still written.
            if (!TextUtils.isEmpty(product.issueDirectory)) {
                val event = LoadNewMIBEvent()
                event.mMIBPath = product.issueDirectory
                event.mUrl = product.contentUrl

                // For backward reading, the start vertical is the vertical count read from
                // issue.xml, so the reader begins at the last vertical rather than the first.
                if (product.readMibBackwards) {
                    val path = product.issueDirectory + "/issue.xml"
                    val issuePath = File(path)
                  val startVertical=  IssueXmlParser.getVerticalsCount(issuePath)
                    event.mStartVertical = startVertical
                    event.mReadMibBackwards = product.readMibBackwards
                }
                EventBus.getDefault().post(event)
            }

        }
        // The same five preview conditions as performClickListeners. When they all hold, the
        // product's preview settings are stored so the reader can limit the preview.
        if (FulfillmentService.getService()!!.mAppConfig != null) {
            if (FulfillmentService.getService()!!.mAppConfig!!.preview_enabled &&
                product.interactablePreviewEnable &&
                !product.isEntitled && product.verticalPreviewToIndex > 0
            ) {
                // The application context is used rather than the view's context. If no click has
                // set a context yet, null is passed.
                val context = if (mContext != null) mContext!!.applicationContext else null
                val sharedPreferences = PreviewProductSharedPreferences(context)
                sharedPreferences.setProductId(product.id)
                sharedPreferences.setProductEntitled(product.isEntitled)
                sharedPreferences.setProductPreview(product.interactablePreviewEnable)
                sharedPreferences.setPreviewEnabled(FulfillmentService.getService()!!.mAppConfig!!.preview_enabled)
                sharedPreferences.setProductVerticalIndex(product.verticalPreviewToIndex)
            }
        }

    }

    /**
     * Opens PDF content from the product's storage directory, or asks for the issue to be loaded.
     * The access timestamp is written first under the auto-remove flag.
     */
    fun openPDFContent(product: ProductInfo) {
        addUserRoleToReadNow(product.role);
        if (mContext != null &&
            StringHelpers.getBooleanResource(
                mContext,
                R.bool.brand_enable_auto_remove_issue
            )
        ) {
            setLastAccessTimestamp(product)
        }
        val path =
            FulfillmentService.getService()!!.getStoragePath() + product.id
        val directory = File(path)
        // Page 0 and the product title are passed with the directory. title is asserted non-null,
        // so a product without a title throws here.
        if (directory.exists() && mActivity != null) {
            EventBus.getDefault().post(
                OpenPdfContent(
                    mActivity!!.resources
                        .getString(R.string.pdf_content), directory.path, product.title!!, 0, false
                )
            )
        } else {
            if (!TextUtils.isEmpty(product.issueDirectory)) {
                val event = LoadNewMIBEvent()
                event.mMIBPath = product.issueDirectory
                event.mUrl = product.contentUrl
                EventBus.getDefault().post(event)
            }
        }
    }

    /**
     * Hides the given badge view and posts a RemoveBadgeEvent for the product, so other views
     * showing this product can react too.
     */
    fun removeBadge(product: ProductInfo?, badgeView: View?) {
        if (badgeView != null) {
            badgeView.visibility = View.GONE
        }
        // The event is posted even when badgeView or product is null.
        val event = RemoveBadgeEvent()
        event.product = product
        EventBus.getDefault().post(event)
    }

    /**
     * Stores a purchase-start analytics record. Type 0 gets the paid-issue event and type 1 the
     * subscription event; a null product or any other type writes nothing.
     */
    fun savePurchaseStartAnalytics(product: ProductInfo?) {
        var alvavexEvent: IssueEvents
        // The two branches differ only in the event name. Price, currency, product id and the
        // productType-based analytics type are filled the same way in both.
        if (product != null && product.type == 0) {
            alvavexEvent = IssueEvents()
            alvavexEvent.analytics_event_id =
                AlvaVexAnalyticsEvents().getEventId("Paid issue purchase start")
            alvavexEvent.price = product.price
            alvavexEvent.currency = product.currencyCode
            // As in the read analytics, only an exact "subscriptions-api" productType gives
            // subscription.
            if (product.productType.equals("subscriptions-api")) {
                alvavexEvent.analytics_type = "subscription"
            } else {
                alvavexEvent.analytics_type = "issue"
            }
            alvavexEvent.product_id = product.id.toString()
            PushEventInDB.getInstance().insertInDB(mContext, alvavexEvent)
        } else if (product != null && product.type == 1) {
            alvavexEvent = IssueEvents()
            alvavexEvent.analytics_event_id =
                AlvaVexAnalyticsEvents().getEventId("Subscription purchase start")
            alvavexEvent.price = product.price
            alvavexEvent.currency = product.currencyCode
            if (product.productType.equals("subscriptions-api")) {
                alvavexEvent.analytics_type = "subscription"
            } else {
                alvavexEvent.analytics_type = "issue"
            }
            alvavexEvent.product_id = product.id.toString()
            PushEventInDB.getInstance().insertInDB(mContext, alvavexEvent)
        }
    }

    /**
     * This method saves the last access status of issue with accessed timestamp
     *
     * @param productInfo
     */

    fun setLastAccessTimestamp(productInfo: ProductInfo) {

        // mContext is asserted non-null. Every caller here checks it first together with the
        // auto-remove flag.
        val accessPrefs =
            mContext!!.getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
        val prefsEditor = accessPrefs?.edit()
        val currentTimeStamp = System.currentTimeMillis()

        // One key per product id. For example, id 17 gives 17last_accessed, and each call
        // overwrites the earlier entry.
        val issueLastAccessedKey = productInfo.id.toString() + "last_accessed"
        // The value joins id, type, current time in milliseconds and issue directory with hyphens,
        // for example 17-0-123456-/x/17. A null directory appears as the text null.
        val value0 =
            productInfo.id.toString() + "-" + productInfo.type + "-" + currentTimeStamp.toString() + "-" + productInfo.issueDirectory.toString()

        if (prefsEditor != null) prefsEditor.putString(issueLastAccessedKey, value0)
        if (prefsEditor != null) prefsEditor.commit()

        val allEntries = accessPrefs.all
        val value = accessPrefs.getString(issueLastAccessedKey, "")
    }

    /**
     * Returns the text of mib_id.txt inside the issue directory, or "0" when that file is missing.
     * The listeners parse the result with Integer.parseInt.
     */
    fun getMiBId(product: ProductInfo): String {
        val file = File(product.issueDirectory, "mib_id.txt")
        if (file.exists()) {
            // The buffer is sized to the whole file and filled with a single read call. The stream
            // is closed in finally even if the read fails.
            val buffer = ByteArray(file.length().toInt())
            val stream = FileInputStream(file)
            try {
                stream.read(buffer)
            } finally {
                stream.close()
            }
            return String(buffer, Charsets.UTF_8)
        }
        // "0" is the value the listeners treat as having no local id, so their updated-issue
        // dialog is skipped.
        return "0"
    }
}
