/*
 * Acts as the abstract base activity of the reader app. It owns the toolbar, the left drawer, the
 * options menu and the fragment stack in R.id.content_frame, and it picks the fragment for stored
 * content from the marker files in its folder (issue.xml, index.html, an entry named 0,
 * grid.json). Fragments and services reach it over EventBus, and its onEvent and onEventMainThread
 * handlers load issues, toggle chrome and refresh the share intent. It binds a fulfillment service
 * for app config and a favorites service that it talks to through a Messenger. Subclasses switch
 * the visible fragment and show PDF and HTML content through the abstract methods.
 */
package com.alvavex.svenbenny.applib

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Dialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.MenuItemCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.alvavex.semblekit.ExternalLinkHandler
import com.alvavex.semblekit.GridAppContentSingleton
import com.alvavex.semblekit.events.LinkEvent
import com.alvavex.semblekit.GridAppContentType
import com.alvavex.semblekit.SemblePageAdapter
import com.alvavex.semblekit.SemblePageNavigator
import com.alvavex.semblekit.activities.PageTransition
import com.alvavex.semblekit.model.Tags
import com.alvavex.semblekit.model.blocks.AppContent
import com.alvavex.semblekit.model.blocks.Block
import com.alvavex.semblekit.model.blocks.PageInfo
import com.alvavex.semblekit.model.deserializer.BlockDeserializer
import com.alvavex.semblekit.model.deserializer.DateTypeAdapter
import com.alvavex.semblekit.model.deserializer.RectDeserializer
import com.alvavex.semblekit.model.deserializer.TagsDeserializer
import com.alvavex.semblekit.model.pages.Page
import com.alvavex.semblekit.utils.Rect
import com.alvavex.svenbenny.applib.apprater.AppRater
import com.alvavex.svenbenny.applib.comparators.AssetMibComparator
import com.alvavex.svenbenny.applib.events.HideLeftDrawerItemsFullPageIssueLayout
import com.alvavex.svenbenny.applib.events.LoadDemoMIBEvent
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.events.MIBIssueAvailableEvent
import com.alvavex.svenbenny.applib.events.NetworkConnectivityEvent
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.events.ToggleMenuItemVisibilityEvent
import com.alvavex.svenbenny.applib.events.UpdateShareEvent
import com.alvavex.svenbenny.applib.favorites.FavoritesDialog
import com.alvavex.svenbenny.applib.fcm.FcmManager
import com.alvavex.svenbenny.applib.fragments.AlvaVexAlertDialogFragment
import com.alvavex.svenbenny.applib.fragments.BaseFragment
import com.alvavex.svenbenny.applib.fragments.CompressDialogFragment
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.fragments.PlaylistFragment
import com.alvavex.svenbenny.applib.fragments.RetainFragment
import com.alvavex.svenbenny.applib.fragments.ShowPdfContentFragment
import com.alvavex.svenbenny.applib.fragments.ZipReaderFragment
import com.alvavex.svenbenny.applib.gcm.GcmManager
import com.alvavex.svenbenny.applib.gridfragments.ArticleGridPageFragment
import com.alvavex.svenbenny.applib.gridfragments.GridPageFragment
import com.alvavex.svenbenny.applib.hacks.AlvaVexShareActionProvider
import com.alvavex.svenbenny.applib.services.AnalyticsDataPushService
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.applib.util.AlvaVexAlertDialogType
import com.alvavex.svenbenny.applib.util.FavoriteIssueDBManager
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.applib.util.PrefsHelper
import com.alvavex.svenbenny.applib.util.SystemUiHider
import com.alvavex.svenbenny.applib.util.enableNewUI
import com.alvavex.svenbenny.applib.views.PlaylistDialog
import com.alvavex.svenbenny.mibkit.activities.MediaActivity
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent
import com.alvavex.svenbenny.mibkit.events.CompressEvent
import com.alvavex.svenbenny.mibkit.events.DecompressEvent
import com.alvavex.svenbenny.mibkit.events.InlineVideoEvent
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent
import com.alvavex.svenbenny.mibkit.events.JumpEvent
import com.alvavex.svenbenny.mibkit.events.LongPressEvent
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent
import com.alvavex.svenbenny.mibkit.eventsTracker.IssueIdFromPath
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.fragments.SearchTextFragment
import com.alvavex.svenbenny.mibkit.fragments.TableOfContentFragment
import com.alvavex.svenbenny.mibkit.fragments.VerticalFragment
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.model.LogOutEvent
import com.alvavex.svenbenny.mibkit.model.MIBIssue
import com.alvavex.svenbenny.mibkit.model.Vertical
import com.alvavex.svenbenny.mibkit.model.VerticalListElement
import com.alvavex.svenbenny.mibkit.parsers.VerticalParser
import com.alvavex.svenbenny.mibkit.utils.AlvaVexSingletonManager
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer
import com.alvavex.svenbenny.mibkit.utils.CheckHelpMibStateSingleton
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaSingleton
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaTriggerActionState
import com.alvavex.svenbenny.mibkit.utils.ConfigPrefs
import com.alvavex.svenbenny.mibkit.utils.IssueSize
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.MIBCompressor
import com.alvavex.svenbenny.mibkit.utils.MIBDecompressor
import com.alvavex.svenbenny.mibkit.utils.MIBUtils
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import com.alvavex.svenbenny.mibkit.utils.RenderUtils
import com.alvavex.svenbenny.mibkit.utils.SlideShowObjectStateHandler
import com.alvavex.svenbenny.mibkit.views.ScrubberDrawer
import com.alvavex.svenbenny.mibkit.views.ScrubberView
import com.alvavex.svenbenny.mibkit.views.SlidingDrawer
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.google.android.material.appbar.AppBarLayout
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.nostra13.universalimageloader.core.ImageLoader
import com.pkmmte.pkrss.Article
import de.greenrobot.event.EventBus
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.Date
import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils
import org.xml.sax.SAXException
import rx.Observable
import rx.subjects.PublishSubject

/**
 * Besides serving as the base activity, it answers the grid page navigator calls by reading page
 * folders below gridContentPath and the AppContent held in GridAppContentSingleton. It also
 * receives share-target and favorites callbacks from its views and fragments.
 */
abstract class AlvaVexActivity : AppCompatActivity(),AlvaVexShareActionProvider.OnShareTargetSelectedListener,FavoriteCallbacks,
        SwipeRefreshLayout.OnRefreshListener,SemblePageNavigator,ExternalLinkHandler {

    /**
     * Companion state is process-wide. Every instance shares it, and other classes read it through
     * the accessors below, so a recreated activity sees the counters and flags left by the
     * previous one.
     */
    companion object {

        /**
         * Set to the application context in onCreate and read by DrawerListAdapter to open the
         * auto-delete preferences; it holds the application context, not the activity, and it
         * outlives each activity instance.
         */
        private var mContext: Context? = null
        /**
         * Assigned the now-reading title in onCreate.
         */
        private var CONTENT_TAG = ""

        private val LOG_TAG = "AlvaVexActivity"
        private val ACTION_BAR_VISIBLE_KEY = "actionBarVisible"
        private val SHARE_GOOGLEPLUS = "com.google.android.apps.plus"
        private val SHARE_FACEBOOK = "com.facebook.katana"
        private val ACTION_BAR_BACKGROUND_COLOR_KEY = "actionBarBackgroundColor"
        private val WAS_NAV_FRAGMENT_VISIBLE = "issueFragActive"
        private val LOCAL_PREFERENCES = "localPreferences"
        private var mTargetParams: Map<String, Any>? = null
        private val COMPRESS_PROGRESS_TAG = "compress_progress"
        private var isPushEnabled = false
        private var isFcmPushEnabled = false
        private val ALLOW_USER_DATA_COLLECTION_KEY = "allowUserDataCollection"
        /**
         * Both are set in onCreate from the ad preference file. showAdsInterstitialAd dereferences
         * them with !!, so it may only run after an activity has been created.
         */
        private var mAdsSharedPreferences: SharedPreferences? = null
        private var mAdsPrefsEditor: SharedPreferences.Editor? = null
        private val AD_PREFERENCE_FILE = "ad_preference_file"
        private val AD_PREFERENCE_FREQUENCY_AD_READ = "ad_frequency_ad_read"
        /**
         * showAdsInterstitialAd only requests an interstitial when both ids are non-null.
         */
        internal var mAdColonyAppId: String? = null
        internal var mAdColonyZoneId: String? = null
        private var mAdsFrequencyCountRead = 0 //stores number of mags or archive items read to show ad mib
        internal var mInterstitialFrequency = 0 //This will determine when the ad should be shown
        /**
         * Created by initAdColonyInterstitialAd and shared by all instances, so an ad request from
         * showAdsInterstitialAd uses whichever listener was installed last.
         */
        internal var mAdColonyListener: AdColonyInterstitialListener? = null
        /**
         * Appended to the package name to form the content URI authority in startPage, as
         * <package>.fileprovider. This differs from the <package>.provider authority used when
         * sharing screenshots.
         */
        private val PROVIDER_PACKAGE = "fileprovider"

        val PLAYLIST_PLAYER_TAG = "audioPlaylistPlayer"
        /**
         * These tags are how shown dialogs and fragments are found again; for example,
         * onEvent(InternalLinkEvent) looks up TOC_TAG or BOOKMARKS_TAG to decide whether to remove
         * an open dialog.
         */
        val BOOKMARKS_TAG = "bookmarks"
        val TOC_TAG = "toc"
        val SEARCH_TAG = "search"
        val PLAYLIST_TAG = "playlist"
        /**
         * Bundle key under which onSaveInstanceState stores gridContentPath and onCreate restores
         * it.
         */
        val GRID_CONTENT_PATH = "grid_content_path"

        /**
         * While true, checkRateReviewPop does not count a launch; onBackPressed resets it to
         * false.
         */
        var PULLTOREFRESH_CALLED = false
        internal var isMagActivityActive = false //AlvaVex is running
        private var isShareIntentOpen = false
        /**
         * Reset to 0 by removeGridFragment.
         */
        private var gridFragCount = 0
        /**
         * Cleared to 0 in onStop.
         */
        var pagerItemLastPos = 0

        /**
         * Stores the consent flag in the given preferences, then emits true on the activity's
         * consent subject and completes it. The subject must exist, which holds only while the
         * consent dialog from getUserConsentForDataCollection is pending.
         */
        private fun onUserConsentForDataCollection(
            preferences: SharedPreferences,
            activity: AlvaVexActivity,
            dialog: DialogInterface,
            which: Int
        ) {
            preferences.edit().putBoolean(ALLOW_USER_DATA_COLLECTION_KEY, true).apply()
            activity.mUserConsentForDataCollectionSubject!!.onNext(true)
            activity.mUserConsentForDataCollectionSubject!!.onCompleted()
        }


        /**
         * Goes back to the issues list at index 0 and drops per-issue playback state: inline video
         * is paused, the slideshow and clickable-area singletons are cleared, and the stored html
         * zip content URL is erased. enableActionBackButton attaches it to the custom Issues title
         * in the old UI.
         */
        private fun onNavigationIconClicked(activity: AlvaVexActivity, view: View ){
            activity.switchVisibleFragment(activity.resources.getString(R.string.issues_title),0)

            activity.pauseInlineVideo()
            SlideShowObjectStateHandler.getInstance().clear()
            ClickableAreaSingleton.getInstance().clearBlock()
            PrefsHelper.writeUrl("html_zip_content_url", null)
        }

        /**
         * When the back flag is set, it does the same cleanup as onNavigationIconClicked and
         * clears the flag. Otherwise it opens or closes the left drawer, depending on its current
         * state.
         */
        private fun onToolBarBackClick(  activity: AlvaVexActivity, view:View){
            if(activity.isToolbarBackButtonVisible) {//Back button
                activity.switchVisibleFragment(activity.resources.getString(R.string.issues_title),0)
                activity.pauseInlineVideo()
                activity.isToolbarBackButtonVisible = false
                SlideShowObjectStateHandler.getInstance().clear()
                ClickableAreaSingleton.getInstance().clearBlock()
                PrefsHelper.writeUrl("html_zip_content_url", null)
            } else {
                if(activity.mDrawerLayout.isDrawerOpen(Gravity.START)){
                    activity.mDrawerLayout.closeDrawer(Gravity.START)
                }else{
                    activity.mDrawerLayout.openDrawer(Gravity.START)
                }
            }
        }

        /**
         * Reloads grid.json from path. Because the type is the now-reading title, loadGridContent
         * then opens the grid's start page.
         */
        private fun onActionBackButtonClicked(activityRef: AlvaVexActivity, path: String?) {
                activityRef.loadGridContent(activityRef.resources.getString(R.string.grid_content), path,
                activityRef.resources.getString(R.string.nowreading_title))
        }

        // Counts reads and requests an AdColony interstitial once every mInterstitialFrequency reads.
        fun showAdsInterstitialAd() {

            // Example: with mInterstitialFrequency 3 and a stored count of 2, the count becomes 3;
            // 3 <= 3 holds, so the stored count goes back to 0 and an ad is requested. A frequency
            // of 0 never requests an ad, and the count keeps growing.
            mAdsFrequencyCountRead = mAdsSharedPreferences!!.getInt(AD_PREFERENCE_FREQUENCY_AD_READ, 0) + 1
            mAdsPrefsEditor!!.putInt(AD_PREFERENCE_FREQUENCY_AD_READ, mAdsFrequencyCountRead)
            mAdsPrefsEditor!!.apply()
            mAdsPrefsEditor!!.commit()

            if (mInterstitialFrequency != 0 && mInterstitialFrequency <= mAdsFrequencyCountRead) {
                // reset the counter in ads sharedPreference for next iteration(frequency)
                mAdsPrefsEditor!!.putInt(AD_PREFERENCE_FREQUENCY_AD_READ, 0)
                mAdsPrefsEditor!!.apply()
                mAdsPrefsEditor!!.commit()

                // Both ids must be set. The listener is dereferenced with !!, so
                // initAdColonyInterstitialAd has to have run before this point is reached.
                if (mAdColonyAppId != null && mAdColonyZoneId != null) {
                    AdColony.requestInterstitial(mAdColonyZoneId!!, mAdColonyListener!!)
                }

            }
        }

        /**
         * Compares Build.MANUFACTURER ignoring case. When this is true, onCreate skips registering
         * the GCM and FCM lifecycle callbacks.
         */
        val isDeviceAmazon: Boolean
            get() {
                val manufacturer = Build.MANUFACTURER
                return manufacturer.equals("amazon", ignoreCase = true)
            }

        /**
         * These accessors let other classes read the process-wide flags, for example whether an
         * activity is between onStart and onStop.
         */
        fun isMagActivityActive() = isMagActivityActive
        fun isPushEnabled() = isPushEnabled
        fun isFcmPushEnabled() = isFcmPushEnabled
        fun setShareIntentOpen(open: Boolean) { isShareIntentOpen = open }
    }

    private var mAppVersion = "1.0"
    private val mGson: Gson

    /**
     * The same Gson instance parses page.json in getPage and grid.json in loadGridContent, so the
     * registered adapters for Block, Date, Rect and Tags apply to both.
     */
    init {
        mGson = GsonBuilder()
                .registerTypeAdapter(Block::class.java, BlockDeserializer())
                .registerTypeAdapter(Date::class.java, DateTypeAdapter())
                .registerTypeAdapter(Rect::class.java, RectDeserializer())
                .registerTypeAdapter(Tags::class.java, TagsDeserializer())
                .create()
    }
    /**
     * Rebuilt on every share update by updateShareIntent or pdfContentShareIntent and handed to
     * the share intent as EXTRA_STREAM.
     */
    private var mFiles: ArrayList<File>? = null
    private var mUris: ArrayList<Uri>? = null

    /**
     * Bound in onCreate only when a connection is available and no binder is set yet.
     * isFulfillmentServiceBound tells onDestroy and onPrepareOptionsMenu whether the binder can be
     * used.
     */
    protected val mFulfillmentServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mFulfillmentBinder = service as FulfillmentService.FulfillmentBinder
            isFulfillmentServiceBound = true
            // Until the service has the app config, a listener is registered to wait for it. If
            // the config is already there, the menu is invalidated at once so onPrepareOptionsMenu
            // can read the sharing and logout settings.
            if (!mFulfillmentBinder!!.service.isAppConfigReceived) {
                mFulfillmentBinder!!.service.addAppConfigRequestListener(AppConfigRequestListener(this@AlvaVexActivity))
            } else {
                invalidateOptionsMenu()
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // With the binder and flag cleared, onPrepareOptionsMenu skips the config-driven menu
            // items and onDestroy skips unbinding.
            mFulfillmentBinder = null
            isFulfillmentServiceBound = false
        }

    }
    /**
     * Registered by onEvent(NetworkConnectivityEvent) when asked, and posts the current
     * connectivity every time a change arrives.
     */
    private val mOnNetworkConnectivityChanged = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val connManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connManager.activeNetworkInfo
            // activeNetworkInfo is null when there is no network, which counts as offline; a
            // network that is still connecting already counts as online.
            val isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting
            // Send event to deliver in current state.
            EventBus.getDefault().post(NetworkConnectivityEvent(isConnected))
            if (isConnected) {
                // When returned online. No need to observe changes
                // anymore.
                unregisterReceiver(this)
                // Keeps onDestroy from unregistering the receiver a second time, which would throw
                // IllegalArgumentException.
                mNetworkReceiverRegistered = false
            }
        }

    }
    // -------------------------- BEGIN FAVORITES CODE -------------------------------
    /** Defines callbacks for binding the favorites service  */
    private val mConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // Wrap the binder in a Messenger to talk to the favorites service
            mFavoritesService = Messenger(service)
            // mBound and mFavoritesService track the binding made in onStart. onFavoriteRemoved
            // sends with !!, so it needs the service to be connected.
            mBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mFavoritesService = null
            mBound = false
        }
    }
    // -------------------------- END FAVORITES CODE -------------------------------
    lateinit var alarmMgr: AlarmManager
    /**
     * Set in onCreate, where an hourly inexact alarm starts AnalyticsDataPushService. onStop
     * cancels that alarm and queues one push instead.
     */
    lateinit var wakeAnalyticsPushIntent: PendingIntent
    /**
     * Wraps the content. onCreate disables refresh and the scrolling behavior, and
     * enablePullTORefresh and the layout behavior methods switch them later.
     */
    lateinit var pullToRefreshView: SwipeRefreshLayout
    /**
     * Non-null only while the fulfillment service is connected; it is open so subclasses can
     * override it.
     */
    open var mFulfillmentBinder: FulfillmentService.FulfillmentBinder? = null
    private var isFulfillmentServiceBound: Boolean = false
    var mHeaderView: View? = null
    private var mCompressProgressDialog: CompressDialogFragment? = null//uncompress progress dialog for sv compressed mibs
    internal var mBound: Boolean = false
    var mFavoritesService: Messenger? = null
    var toolbarTitle: TextView? = null
    var isToolbarBackButtonVisible: Boolean = false
    private lateinit var gridSharedPreferences: SharedPreferences
    /**
     * The last fragment built by startPage. It is set to null for PDF pages, which makes startPage
     * return before adding anything.
     */
    internal var gridContentFragment: Fragment? = null
    /**
     * Root folder of the grid content. getGridContentDirectory builds a File from it, so it must
     * be set before any page lookup.
     */
    var gridContentPath: String? = null

    /**
     * True from onCreate until checkRateReviewPop has counted this launch once.
     */
    var oncreateCalled: Boolean = false

    /**
     * True while mOnNetworkConnectivityChanged is registered.
     */
    private var mNetworkReceiverRegistered: Boolean = false

    lateinit var mDrawerLayout: DrawerLayout
    lateinit var mDrawerList: ListView
    /**
     * Handles taps in the left drawer. Each adapter item is a Triple of icon resource, title and
     * index, and the title decides the action: now reading, help and downloaded get checks first,
     * and every other title just switches fragments.
     */
    val mNavigationDrawerClickListener = object : AdapterView.OnItemClickListener {

        override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {

            // Ad Colony Show Interstitial Ad
            if (mAdColonyEnabled) {showAdsInterstitialAd()}

            // The ListView has a header, so its adapter is a HeaderViewListAdapter around the
            // drawer adapter; this cast needs that wrapper.
            val wrappedAdapter = (parent.adapter as android.widget.HeaderViewListAdapter).wrappedAdapter as ArrayAdapter<Triple<Int, String, Int>>
            // Position 0, the header, and any position past the item count are ignored.
            if (position > 0 && position <= wrappedAdapter.count) {
                // +1 for the magazine title, then -1 as list views are zero index based
                val (_, title, index) = wrappedAdapter.getItem(position - 1)!!

                // If the title matches what nowreading is in the strings.xml
                if (title == resources.getString(R.string.nowreading_title)) {
                    // The last opened issue as ContentFragment stored it: its folder, display name
                    // (Issue by default), vertical number (0 by default) and the role it was saved
                    // for.
                    val issuePath: String?
                    val issueName: String?
                    val vertical: Int
                    val userRole: String?

                    baseContext.getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE).apply {
                        issuePath = getString(ContentFragment.ISSUE_KEY, null)
                        issueName = getString(ContentFragment.ISSUE_NAME, "Issue")
                        vertical = getInt(ContentFragment.VERTICAL_KEY, 0)
                        userRole = getString(ContentFragment.USER_ROLE, null)
                    }

                    // If oauth or open id are enabled and a user role is logged in (we need to check the users role)
                    if ((resources.getBoolean(R.bool.app_enable_oauth) || resources.getBoolean(R.bool.app_enable_open_id)) && mLoginPreferences?.oauthUserRole != null) {

                        // A user with the test role may only open issues of the test role or of the roles listed here
                        if (mLoginPreferences?.oauthUserRole == FulfillmentService.service?.mAppConfig?.testRole &&
                                userRole != null && userRole != FulfillmentService.service?.mAppConfig?.testRole && userRole != "National Sales Director" && userRole != "Sales Director" && userRole != "IBC" && userRole != "Public") {
                            mDrawerLayout.openDrawer(Gravity.START)
                            Toast.makeText(this@AlvaVexActivity, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                            return
                        }


                        // The checks form a ladder from the test role down to Public: each
                        // logged-in role may open content saved for its own role and for the roles
                        // listed after it. For example, a Sales Director may open an issue saved
                        // for IBC but not one saved for National Sales Director. An issue saved
                        // with no role passes every check.
                        if (mLoginPreferences?.oauthUserRole == "National Sales Director" && userRole != null && userRole != "National Sales Director" && userRole != "Sales Director" && userRole != "IBC" && userRole != "Public") {
                            mDrawerLayout.openDrawer(Gravity.START)
                            Toast.makeText(this@AlvaVexActivity, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                            return
                        }

                        if (mLoginPreferences?.oauthUserRole == "Sales Director" && userRole != null && userRole != "Sales Director" && userRole != "IBC" && userRole != "Public") {
                            mDrawerLayout.openDrawer(Gravity.START)
                            Toast.makeText(this@AlvaVexActivity, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                            return
                        }

                        if (mLoginPreferences?.oauthUserRole == "IBC" && userRole != null && userRole != "IBC" && userRole != "Public") {
                            mDrawerLayout.openDrawer(Gravity.START)
                            Toast.makeText(this@AlvaVexActivity, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                            return
                        }

                        if (mLoginPreferences?.oauthUserRole == "Public" && userRole != null && userRole != "Public") {
                            mDrawerLayout.openDrawer(Gravity.START)
                            Toast.makeText(this@AlvaVexActivity, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                            return
                        }

                        // A path inside the bundled demo folder counts as no issue, so this entry
                        // never reopens the demo.
                        val tempIssuePath: String? = if (issuePath?.contains("/files/demo/demo") == true) {
                            null
                        } else {
                            issuePath
                        }

                        val fileToCheck: File = File(tempIssuePath + File.separator + "issue.xml")

                        // The content type follows from marker files, tested in this order:
                        // issue.xml (issue format), index.html (HTML bundle), an entry named 0
                        // (PDF pages) and grid.json (grid content). A folder holding both
                        // index.html and grid.json is therefore shown as HTML.
                        when {
                            tempIssuePath == null -> {
                                mDrawerLayout.openDrawer(Gravity.START)
                                Toast.makeText(this@AlvaVexActivity, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                            }
                            fileToCheck.exists() -> {
                                // In this role-checked branch, the content fragment is rebuilt
                                // from the path before switching to it. The branch for users
                                // without a role only switches to the existing fragment.
                                newContentFragmentFromMIB(tempIssuePath, false, false)
                                switchVisibleFragment(title, index)
                                mDrawerList.setItemChecked(position, true)
                                val clasClickableArea = ClickableAreaTriggerActionState.getInstance(applicationContext)
                                // Records the chosen menu entry by name and value with a read
                                // value of 0. The help state is set to 0 because only the help
                                // entry sets it to 1.
                                ClickableAreaTriggerActionState.saveName(resources.getString(R.string.nowreading_title).trim { it <= ' ' })
                                ClickableAreaTriggerActionState.saveValue(title.trim { it <= ' ' })
                                ClickableAreaTriggerActionState.saveReadValue(0)
                                CheckHelpMibStateSingleton.Instance().state = 0
                            }
                            File(tempIssuePath, "index.html").exists() -> {
                                htmlContentPath(tempIssuePath)
                                switchVisibleFragment(resources.getString(R.string.non_mib_content_title), index)
                                mDrawerList.setItemChecked(position, true)
                            }
                            File(tempIssuePath, "0").exists() -> {
                                pdfContent(tempIssuePath, issueName, vertical)
                                switchVisibleFragment(resources.getString(R.string.pdf_content), index)
                                mDrawerList.setItemChecked(position, true)
                            }
                            File(tempIssuePath, "grid.json").exists() -> {
                                // Only the path is stored here; after the switch,
                                // getGridContentDirectory and the grid page lookups read pages
                                // from it.
                                gridContentPath = tempIssuePath
                                switchVisibleFragment(resources.getString(R.string.grid_content), index)
                                mDrawerList.setItemChecked(position, true)
                            }
                            else -> {
                                mDrawerLayout.openDrawer(Gravity.START)
                                Toast.makeText(this@AlvaVexActivity, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                            }
                        }
                        return
                    }

                    // Same detection as in the login branch, used when neither OAuth nor OpenID is
                    // enabled or no role is logged in.
                    val tempIssuePath: String? = if (issuePath?.contains("/files/demo/demo") == true) {
                        null
                    } else {
                        issuePath
                    }

                    val fileToCheck: File = File(tempIssuePath + File.separator + "issue.xml")

                    when {
                        tempIssuePath == null -> {
                            mDrawerLayout.openDrawer(Gravity.START)
                            Toast.makeText(this@AlvaVexActivity, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                        }
                        fileToCheck.exists() -> {
                            switchVisibleFragment(title, index)
                            mDrawerList.setItemChecked(position, true)
                            val clasClickableArea = ClickableAreaTriggerActionState.getInstance(applicationContext)
                            ClickableAreaTriggerActionState.saveName(resources.getString(R.string.nowreading_title).trim { it <= ' ' })
                            ClickableAreaTriggerActionState.saveValue(title.trim { it <= ' ' })
                            ClickableAreaTriggerActionState.saveReadValue(0)
                            CheckHelpMibStateSingleton.Instance().state = 0
                        }
                        File(tempIssuePath, "index.html").exists() -> {
                            htmlContentPath(tempIssuePath)
                            switchVisibleFragment(resources.getString(R.string.non_mib_content_title), index)
                            mDrawerList.setItemChecked(position, true)
                        }
                        File(tempIssuePath, "0").exists() -> {
                            pdfContent(tempIssuePath, issueName, vertical)
                            switchVisibleFragment(resources.getString(R.string.pdf_content), index)
                            mDrawerList.setItemChecked(position, true)
                        }
                        File(tempIssuePath, "grid.json").exists() -> {
                            gridContentPath = tempIssuePath
                            switchVisibleFragment(resources.getString(R.string.grid_content), index)
                            mDrawerList.setItemChecked(position, true)
                        }
                        else -> {
                            mDrawerLayout.openDrawer(Gravity.START)
                            Toast.makeText(this@AlvaVexActivity, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                        }
                    }
                    // If the title matches help
                } else if (title == resources.getString(R.string.help_title)) {
                    switchVisibleFragment(title, index)
                    mDrawerList.setItemChecked(position, true)
                    val clasClickableArea = ClickableAreaTriggerActionState.getInstance(applicationContext)
                    ClickableAreaTriggerActionState.saveName(resources.getString(R.string.nowreading_title).trim { it <= ' ' })
                    ClickableAreaTriggerActionState.saveValue(title.trim { it <= ' ' })
                    ClickableAreaTriggerActionState.saveReadValue(0)
                    // Help is the only drawer entry that sets the help state to 1.
                    CheckHelpMibStateSingleton.Instance().state = 1

                    // If the title matches downloaded issues
                } else if (title == resources.getString(R.string.downloaded_title)) {
                    // The entry opens only when the service's storage folder holds at least one
                    // subfolder (see issuePathExists); otherwise the drawer stays open and a toast
                    // is shown.
                    val publicURL = FulfillmentService.service?.storagePath

                    // if the downloaded issues path exists, continue show fragment
                    if (issuePathExists(File(publicURL))) {
                        switchVisibleFragment(title, index)
                        mDrawerList.setItemChecked(position, true)
                        val clasClickableArea = ClickableAreaTriggerActionState.getInstance(applicationContext)
                        ClickableAreaTriggerActionState.saveName(resources.getString(R.string.nowreading_title).trim { it <= ' ' })
                        ClickableAreaTriggerActionState.saveValue(title.trim { it <= ' ' })
                        ClickableAreaTriggerActionState.saveReadValue(0)
                        CheckHelpMibStateSingleton.Instance().state = 0
                    } else {
                        mDrawerLayout.openDrawer(Gravity.START)
                        Toast.makeText(this@AlvaVexActivity, resources.getString(R.string.no_downloaded_issues), Toast.LENGTH_LONG).show()
                    }
                } else {
                    switchVisibleFragment(title, index)
                    mDrawerList.setItemChecked(position, true)
                    val clasClickableArea = ClickableAreaTriggerActionState.getInstance(applicationContext)
                    ClickableAreaTriggerActionState.saveName(resources.getString(R.string.nowreading_title).trim { it <= ' ' })
                    ClickableAreaTriggerActionState.saveValue(title.trim { it <= ' ' })
                    ClickableAreaTriggerActionState.saveReadValue(0)
                    CheckHelpMibStateSingleton.Instance().state = 0

                    // The title is lowercased and compared with the literal issues, so only a
                    // title spelled that way logs a View menu library event in the local analytics
                    // database.
                    if (title.lowercase().equals("issues")) {
                        val event = AppEvents()
                        event.setAnalytics_event_id(AlvaVexAnalyticsEvents().getEventId("View menu library"))
                        PushEventInDB.getInstance().insertInDB(this@AlvaVexActivity, event)
                    }

                }
            }
        }
    }
    /**
     * Created in onCreate as an AlvaVexDrawerToggle. enableActionBackButton, setDrawerState and
     * showNavigationIconWithAppIcon switch its indicator between the drawer icon and custom icons.
     */
    lateinit var mDrawerToggle: ActionBarDrawerToggle

    /**
     * Toolbar used as the support action bar; its background is mActionBarDrawable.
     */
    var mToolbar: Toolbar? = null

    /*
    * References to the each of the vertical fragments. This is needed here because when the grid fragment gets destroyed
    * and recreated, the list adapter for the vertical pager fragments have to be recreated with reference to the new
    * vertical fragments. The index of the array will correspond to the vertical position. So, Index 0 will be the first
    * vertical, 1 be the second vertical, and so on.*/

    private var mVerticalFragments: ArrayList<WeakReference<Fragment>>? = null
    private var mCurrentVertical = -1//used when restoring settings to know which vertical fragment to show

    /* Needed in vertical fragment. True if this grid is a
    * collection. ex:source data, load issue data, etc*/

    var isSingleIssue: Boolean = false
    var isArchiveFragment: Boolean = false

    /*true if this activity should be a single pagerfragment - no grid view capability. The activity will take up the whole screen. */
    internal var mPdfContent: Boolean = false
    /* this is a alvavex specific button
     * this property is to override the default swipe guestures; */
    var disableBackButton: Boolean = false
    private var mLogoutEnabled: Boolean = false//True when the key main_LogoutEnabled is true
    private var mLogoutType: Int = 0//orientation_value login location or location on main screen.
    internal var mAdColonyEnabled: Boolean = false

    /**
     * A single ColorDrawable serves as the toolbar background, so each setColor repaints the
     * toolbar in place. Its color is saved in onSaveInstanceState and restored in onCreate when
     * non-zero.
     */
    lateinit var mActionBarDrawable: ColorDrawable

    /**
     * Set only to true, and only by LoadNewMIBEvent. It is passed on only when that event carries
     * a non-zero start vertical.
     */
    private var mReadMibBackwards: Boolean = false

    /*show menu items based on fragment*/
    private var mMenuItemVisibility: Int = 0

    var mDrawerListAdapter: DrawerListAdapter? = null
    /*Action provider used in the search dialog to share out files*/
    var mShareActionProvider: AlvaVexShareActionProvider? = null

    /**
     * Found in onCreateOptionsMenu. onPrepareOptionsMenu shows the share item only for a visible
     * now-reading fragment, and only when the app config enables sharing.
     */
    var mShareMenuItem: MenuItem? = null
    var mLogOutMenuItem: MenuItem? = null
    private var mSettingsMenuItem: MenuItem? = null

    var mShareIntent: Intent? = null
    /**
     * The currently shown consent dialog; onPause and onDestroy dismiss it.
     */
    internal var mAlertDialog: AlertDialog? = null
    /*Used to show loggedin user name. Retrieves the userId and password*/
    private var mLoginPreferences: LoginPreferences? = null

    // Compressor and decompressor for sv compressed mibs
    var mMIBCompressor: MIBCompressor? = null
    /**
     * The compressor and decompressor are held by RetainFragments tagged compressor and
     * decompressor. onDestroy cancels them only when the activity is finishing, not on a
     * configuration change.
     */
    var mMIBDecompressor: MIBDecompressor? = null

    // This snippet hides the system bars.

    var mSystemUiHider: SystemUiHider? = null

    /**
     * Also kept in a RetainFragment, under PLAYLIST_PLAYER_TAG. AudioPlaylistEvent is forwarded to
     * it, the back key stops it, and leaving a single issue destroys it.
     */
    var mAudioPlaylistPlayer: PlaylistPlayer? = null

    /* This determines how the fragment will be displayed. If true, don't show the navigation drawer/./. Show full screen*/
    private var mPlaylistFullscreen: Boolean = false
    /**
     * Read from resources in onCreate. When true, bookmarks and the playlist open as fragments
     * with back stack entries instead of dialogs.
     */
    private var mBookmarksFullscreen: Boolean = false

    private val IssueAccessed = "FulfillmentService"

    /**
     * Checked by the navigation click listener in showNavigationIconWithAppIcon. While it is null,
     * the drawer-opening branch is taken whenever the resource flag allows it.
     */
    private var mSemblePageAdapter: SemblePageAdapter? = null

    /**
     * Removes the favorites and downloaded rows from the drawer adapter when a full-page issue
     * layout is shown.
     */
    private fun hideLeftDrawerItemsForFullPageIssueLayout() {
        // Walks from the last item down to the first, so removing an item never shifts one that
        // is still to be checked.
        for (i in mDrawerListAdapter?.count!! - 1 downTo 0) {
            if (mDrawerListAdapter?.getItem(i)?.second == resources.getString(R.string.favorites_title) || mDrawerListAdapter?.getItem(i)?.second == resources.getString(R.string.downloaded_title)) {
                mDrawerListAdapter?.remove(mDrawerListAdapter?.getItem(i) as Triple<Int, String, Int>?)
            }
        }
    }

    /**
     * Configures the ad SDK and installs the shared listener. A filled request shows the ad at
     * once, and an expiring one is requested again for the same zone. Both ids are dereferenced
     * with !!, so callers must pass non-null values.
     */
    internal fun initAdColonyInterstitialAd(adColonyAppId : String?, adColonyZoneId : String?) {
        AdColony.configure(this@AlvaVexActivity, adColonyAppId!!, adColonyZoneId!!)
        mAdColonyListener = object : AdColonyInterstitialListener() {
            override fun onRequestFilled(ad: AdColonyInterstitial) {
                ad.show()
            }

            override fun onExpiring(ad: AdColonyInterstitial) {
                // Request a fresh interstitial for the same zone
                AdColony.requestInterstitial(adColonyZoneId, this)
            }
        }
    }

    /**
     * Returns true when issueDir has at least one subdirectory; plain files don't count. listFiles
     * returns null for a missing folder or for a path that is not a directory, which gives false.
     */
    private fun issuePathExists(issueDir: File): Boolean {
        val files = issueDir.listFiles()
        if (files != null) {
            for (file in files) {
                if (file != null && file.isDirectory) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Posts an InlineVideoEvent with mPause set so that any playing inline video pauses; it is
     * called whenever the user leaves the reading view.
     */
    private fun pauseInlineVideo(){
        val event = InlineVideoEvent()
        event.mPause = true
        EventBus.getDefault().post(event)
    }

    /**
     * Builds the share extras for PDF content from the visible ShowPdfContentFragment: the
     * thumbnail of the current page is loaded, written to a screenshots folder beside the PDF and
     * attached. Nothing changes when the fragment is missing or hidden, or when the folder can't
     * be created. mShareIntent must already exist.
     */
    private fun pdfContentShareIntent(){
        mUris = ArrayList()
        val currentFragment = supportFragmentManager.findFragmentByTag(resources.getString(R.string.pdf_content))
        val fragment = currentFragment as? ShowPdfContentFragment
        val bundle = Bundle()
        if (fragment != null && fragment.isVisible()){
            val directory = File(fragment.pdfPath + File.separator + "screenshots")
            if (directory.exists() || directory.mkdirs()) {
                // Thumbnails are named by page index, so page 4 reads thumbnails/4 inside the PDF
                // folder.
                val f = fragment.pdfPath + "/thumbnails/" + mCurrentVertical
                val bm = ImageLoader.getInstance().loadImageSync("file://" + f)
                val file = fragment.saveScreenShotToShare(bm, directory, mCurrentVertical)

                val uriForFile: Uri

                // From Android N on, file URIs can't be passed to other apps, so a FileProvider
                // content URI with authority <package>.provider is used; older versions use the
                // plain file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uriForFile = FileProvider.getUriForFile(this,
                            packageName + ".provider", file)
                } else {
                    uriForFile = Uri.fromFile(file)
                }
                mUris!!.add(uriForFile)
                // The subject is the PDF name, and the text is a store link chosen by
                // MIBUtils.isKindle().
                bundle.putString(Intent.EXTRA_SUBJECT, fragment.pdfName)

                if (MIBUtils.isKindle()) {
                    bundle.putString(Intent.EXTRA_TEXT, "http://www.amazon.com/gp/mas/dl/android?p=" + packageName)
                } else {
                    bundle.putString(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + packageName)
                }
                bundle.putParcelableArrayList(Intent.EXTRA_STREAM, mUris)
                mShareIntent!!.replaceExtras(bundle)
            }
        }

    }

    /**
     * Deletes every top-level file in the external cache directory, which is where
     * updateShareIntent caches its vertical_N.jpg screenshots. A missing or empty cache does
     * nothing, and File.delete does not remove non-empty subfolders.
     */
    private fun deleteVerticalScreenshots() {
        val cacheDir = this.externalCacheDir
        if (cacheDir != null && cacheDir.exists() && cacheDir.listFiles().size > 0) {
            for (file in cacheDir.listFiles()) {
                file.delete()
            }
        }
    }

    /**
     * Copies one asset to the same relative path under filesDir, for example demo/x.mib to
     * <filesDir>/demo/x.mib, creating parent folders first. Both streams are closed in finally
     * even when the copy fails, and an IOException still reaches the caller.
     */
    @Throws(IOException::class)
    fun copyMIBFromAssets(sourceMIB: String) {

        var `is`: InputStream? = null
        var os: FileOutputStream? = null
        try {
            `is` = assets.open(sourceMIB)

            val targetFile = File(filesDir, sourceMIB)
            FileUtils.forceMkdir(targetFile.parentFile)

            os = FileOutputStream(targetFile)

            IOUtils.copy(`is`, os)
        } finally {
            IOUtils.closeQuietly(`is`)
            IOUtils.closeQuietly(os)
        }
    }

    /**
     * Opens the bundled demo as a new content fragment with a null path, starting at position 0
     * and reading forwards.
     */
    private fun showDemoMIB(isSingleIssue: Boolean) {
        this.isSingleIssue = isSingleIssue
        val blockId : String? = null
        val shouldReversePlay = false
        val url : String? = null
        val start = 0

        demoMibFromAssets
        // With a null path, start 0 and no vertical, block or URL, newContentFragmentFromMIB ends
        // by calling enableActionBackButton(false), so the demo shows the drawer icon rather than
        // a back button.
        this.newContentFragmentFromMIB(
                null,
                start,
                null,
                blockId,
                url,
                isSingleIssue = isSingleIssue,
                readMibBackwards = shouldReversePlay)
    }

    /**
     * Removing the CoordinatorLayout behavior stops the content from scrolling with the app bar;
     * enableLayoutBehaviour restores it with AppBarLayout.ScrollingViewBehavior.
     */
    fun disableLayoutBehaviour(){
        (pullToRefreshView.getLayoutParams() as CoordinatorLayout.LayoutParams).behavior = null
    }

    fun enableLayoutBehaviour(){
        (pullToRefreshView.getLayoutParams() as CoordinatorLayout.LayoutParams).behavior = AppBarLayout.ScrollingViewBehavior()
    }

    /**
     * Switches the toolbar between a back-button state and a drawer state and stores the choice in
     * isToolbarBackButtonVisible, which onToolBarBackClick reads. name is used as the toolbar
     * title only when the app icon is shown as the navigation icon.
     */
    fun enableActionBackButton(enableBackButton: Boolean, name: String?){
        isToolbarBackButtonVisible = enableBackButton

        // In single-issue mode only the old UI changes: the back flag is cleared and the app icon
        // becomes the navigation icon.
        if(isSingleIssue!=true){

            if(enableBackButton){

                this.toolbarTitle!!.visibility = View.GONE
                supportActionBar!!.setDisplayShowTitleEnabled(false)

                // Old UI: the navigation icon and drawer indicator are removed, and an Issues text
                // view is shown as a custom view; tapping it runs onNavigationIconClicked.
                if(!enableNewUI(applicationContext)) {

                    this.mToolbar!!.setNavigationIcon(null)

                    this.mDrawerToggle.isDrawerIndicatorEnabled = false

                    this.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                    this.supportActionBar!!.setDisplayShowHomeEnabled(false)

                    val params = ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL)
                    val v = layoutInflater.inflate(R.layout.now_reading_text, null)
                    val t = v.findViewById<View>(R.id.now_reading_issues_title) as TextView
                    t.setText(R.string.issues_title)

                    t.setOnClickListener { view -> onNavigationIconClicked(this, view) }

                    supportActionBar!!.setCustomView(v, params)
                    supportActionBar!!.setDisplayShowCustomEnabled(true)

                }else{
                    // New UI: the drawer indicator is hidden, and the navigation click goes to
                    // onBackPressed.
                    mDrawerToggle.isDrawerIndicatorEnabled = false

                    this.supportActionBar!!.setDisplayShowCustomEnabled(false)

                    handleToolBarBackClick()

                }
                // The drawer stays locked closed while a back button is shown.
                setDrawerState(false)

            }else{
                this.toolbarTitle!!.visibility = View.VISIBLE

                if(!enableNewUI(applicationContext)) {

                    this.supportActionBar!!.setDisplayShowCustomEnabled(false)

                    showNavigationIconWithAppIcon(name)

                }else{
                    // The new UI shows the drawer indicator in the brand color.
                    this.mDrawerToggle.drawerArrowDrawable.color = ContextCompat.getColor(this, R.color.brand_color)
                    this.mDrawerToggle.isDrawerIndicatorEnabled = true
                }

                setDrawerState(true)

                handleToolBarBackClick()


            }
        }else{
            if(!enableNewUI(applicationContext)) {
                isToolbarBackButtonVisible = false
                showNavigationIconWithAppIcon(name)
                handleToolBarBackClick()
            }
        }

    }

    /**
     * Puts the toolbar into a back-arrow state with the drawer locked closed and no title; a
     * navigation tap then calls onBackPressed. The old UI also sets the back arrow icon
     * explicitly.
     */
    fun actionBarForRemoveIssues() {

        if(!enableNewUI(applicationContext)) {
            mToolbar!!.setNavigationIcon(R.drawable.ic_action_back)
        }

        this.toolbarTitle!!.visibility = View.GONE

        val actionBar = this.supportActionBar


        this.mDrawerToggle.isDrawerIndicatorEnabled = false

        actionBar!!.setDisplayHomeAsUpEnabled(true)

        isToolbarBackButtonVisible = true
        handleToolBarBackClick()

        setDrawerState(false)


    }

    /**
     * Counts an app launch at most once per onCreate, and not during pull-to-refresh. It then
     * hands the config's thresholds (minimum days, use count, event count) to AppRater, which
     * decides whether to show the rating prompt. Nothing happens when rate-review is disabled.
     */
    fun checkRateReviewPop(config: AppConfig){
        val ar = AppRater.getInstance(this)
        if(config!!.isRateReviewEnabled() && oncreateCalled && !PULLTOREFRESH_CALLED) {
            // Clearing oncreateCalled stops later config updates in the same activity from
            // counting the launch again.
            this.oncreateCalled = false
            ar.incrementAppLaunchCount()
        }
        if(config!!.isRateReviewEnabled()){
            ar.setValues(config!!.rateReviewMinDays,
                    config!!.rateReviewAppUseCount,
                    config!!.rateReviewAppEventCount)
            ar.rateUsPopCheck()
        }
    }

    /**
     * Reports whether any of nine navigation fragments is visible: issues, favorites, account,
     * help, about, archive, RSS, downloaded or support. onSaveInstanceState stores the result, and
     * on restore onCreate then turns on disableBackButton and the scrolling behavior.
     */
    open fun fragVisibleStatus(): Boolean {

        val fm: Fragment? = supportFragmentManager.findFragmentByTag(resources.getString(R.string.favorites_title))
        val fm2: Fragment? = supportFragmentManager.findFragmentByTag(resources.getString(R.string.myaccount_title))
        val fm3: Fragment? = supportFragmentManager.findFragmentByTag(resources.getString(R.string.help_title))
        val fm4: Fragment? = supportFragmentManager.findFragmentByTag(resources.getString(R.string.about_title))
        val fm5: Fragment? = supportFragmentManager.findFragmentByTag(resources.getString(R.string.archive_title))
        val fm6: Fragment? = supportFragmentManager.findFragmentByTag(resources.getString(R.string.issues_title))
        val fm7: Fragment? = supportFragmentManager.findFragmentByTag(resources.getString(R.string.rss_feed_title))
        val fm8: Fragment? = supportFragmentManager.findFragmentByTag(resources.getString(R.string.downloaded_title))
        val fm9: Fragment? = supportFragmentManager.findFragmentByTag(resources.getString(R.string.customer_support_title))

        if (fm6 != null) {
            if (fm6.isVisible) {
                return true
            }
        }
        if (fm != null) {
            if (fm.isVisible) {
                return true
            }
        }

        if (fm2 != null) {
            if (fm2.isVisible) {
                return true
            }
        }
        if (fm3 != null) {
            if (fm3.isVisible) {
                return true
            }
        }
        if (fm4 != null) {
            if (fm4.isVisible) {
                return true
            }
        }
        if (fm5 != null) {
            if (fm5.isVisible) {
                return true
            }
        }
        if (fm7 != null) {
            if (fm7.isVisible) {
                return true
            }
        }
        if (fm8 != null) {
            if (fm8.isVisible) {
                return true
            }
        }
        if (fm9 != null) {
            if (fm9.isVisible) {
                return true
            }
        }


        return false


    }


    /**
     * Get the path of the unpacked demo mib on the file system.
     *
     * Shows a toast if the demo issue is not on the file system.
     *
     * @return The path, or null if the demo issue is missing
     */
    fun getDemoMIBPath(): String? {
        // Path of the demo mib relative to the assets directory
        val demoMibFilePath = demoMibFromAssets

        // Get the destination path
        val destMibPath = this.filesDir.toString() + File.separator + demoMibFilePath

        // Strip off the MIB extension from the destination path
        val unzippedFolder = destMibPath.substring(0, destMibPath.length - 4)

        // The unpacked demo issue has to exist already
        val destFileIssue = File(unzippedFolder)
        // Example: a demo asset demo/sample.mib gives <filesDir>/demo/sample, since the last four
        // characters are cut off as the extension. The unpacked folder must already exist, because
        // this method only checks for it.
        if (!destFileIssue.exists()) {
            Toast.makeText(this.applicationContext, R.string.failLoadDemoIssue,
                    Toast.LENGTH_SHORT).show()
            return null
        }
        return destFileIssue.absolutePath
    }

    /**
     * Get the path of the demo mib inside the assets.
     *
     * @return The path to the demo mib, or null if there is none
     */
    val demoMibFromAssets: String?
        get() {
            // Lists the assets/demo folder. The result is a path relative to the assets root, of
            // the form demo/<name>.
            var demoMibPath: String? = null
            var assets: Array<String>? = null
            try {
                assets = this.assets.list("demo")
            } catch (e: IOException) {
                LogUtils.d(LOG_TAG, e.message)
            }

            // The sort order from AssetMibComparator decides the result: once any entry's name
            // contains demo, the first sorted entry is returned, whatever its own name. With no
            // such entry, the result is null.
            val lAssets = Arrays.asList(*assets!!)
            Collections.sort(lAssets, AssetMibComparator(resources))

            var hasDemoMib = false
            for (currentAsset in lAssets) {
                if (currentAsset.contains("demo")) {
                    hasDemoMib = true
                }
            }

            if (hasDemoMib) {
                demoMibPath = "demo/" + lAssets[0]
            }

            return demoMibPath
        }

    /**
     * Returns the id of the first page whose tags contain tag, in the iteration order of the grid
     * map; an empty tag or no match gives null. The grid must already be loaded, because it is
     * dereferenced with !!.
     */
    override fun getFirstPageWithTag(tag: String): String? {
        if (TextUtils.isEmpty(tag)) {
            return null
        }
        val grid = GridAppContentSingleton.getInstance().appContent.grid!!
        for ((id, page) in grid) {
            val pageTags = page.tags
            if (pageTags != null && pageTags.contains(tag)) {
                return id
            }
        }

        return null
    }

    /**
     * Parses page.json in the page's folder with the custom Gson. A missing file is logged and
     * gives null, and the reader is closed either way.
     */
    override fun getPage(pageId: String): Page? {
        var reader: FileReader? = null
        var page: Page? = null
        try {
            val rootPageDirectory = getPageContentDirectory(pageId)
            reader = FileReader(File(rootPageDirectory, "page.json"))
            page = mGson.fromJson(reader, Page::class.java)
        } catch (e: FileNotFoundException) {
            LogUtils.e(LOG_TAG, "getPage: Unable to find page.json", e)
        } finally {
            IOUtils.closeQuietly(reader)
        }
        return page
    }

    /**
     * Looks the link up in the source page's links map; an unknown source page or link gives null.
     */
    override fun getPageId(linkId: String, sourcePageId: String): String? {
        val sourcePageInfo = getPageInfo(sourcePageId)
        return sourcePageInfo?.links?.get(linkId)
    }

    /**
     * Returns null when no grid has been loaded into GridAppContentSingleton yet, or when the id
     * is not in it.
     */
    override fun getPageInfo(pageId: String): PageInfo? {
        return if (GridAppContentSingleton.getInstance().appContent.grid == null) {
            null
        } else GridAppContentSingleton.getInstance().appContent.grid!![pageId]

    }

    /**
     * A subject to emit/store the users consent for data collection
     *
     *
     * This should be `null` under two conditions:
     * 1. We have never prompted for consent
     * 2. The users consent has been obtained and stored in SharedPreferences
     */
    private var mUserConsentForDataCollectionSubject: PublishSubject<Boolean>? = null

    /**
     * Asks the user if they are giving permission to collect data for analytics purposes
     */
    fun getUserConsentForDataCollection(): Observable<Boolean> {
        // Consent is asked for only when the brand enables the popup and no consent has been
        // stored yet. In every other case, a single-item Observable of true is returned.
        val sharedPrefs = getSharedPreferences(LOCAL_PREFERENCES, Context.MODE_PRIVATE)

        if (resources.getBoolean(R.bool.brand_consent_popup_enabled) && !sharedPrefs.getBoolean(ALLOW_USER_DATA_COLLECTION_KEY, false)) {

            // Create the user permission popup if it has not been shown to the user yet
            if (mUserConsentForDataCollectionSubject == null) {
                // A PublishSubject emits only to observers subscribed when onNext runs, so callers
                // must subscribe to the returned subject before the user taps the button. Repeated
                // calls while the dialog is showing return the same subject without opening a
                // second dialog.
                mUserConsentForDataCollectionSubject = PublishSubject.create()

                val that = this
                val builder = AlertDialog.Builder(this)
                        .setTitle(resources.getText(R.string.user_data_collection_consent_popup_title))
                        .setMessage(R.string.user_data_collection_consent_popup_text)
                        .setPositiveButton(R.string.user_data_collection_consent_popup_neutral_button
                        ) { _, _ ->
                            // User has opted in -> Store this for future reference
                            sharedPrefs.edit().putBoolean(ALLOW_USER_DATA_COLLECTION_KEY, true).apply()
                            Toast.makeText(that, R.string.user_data_collection_consent_popup_thanks_toast, Toast.LENGTH_LONG).show()
                            // Only onNext(true) is sent here; no path emits false. The dialog
                            // can't be cancelled, so this button is the user's only way out of it.
                            mUserConsentForDataCollectionSubject!!.onNext(true)
                        }.setCancelable(false)

                // Dismissal also happens in onPause and onDestroy. Because the subject is reset
                // then and consent was never stored, the next call shows the dialog again.
                builder.setOnDismissListener {
                    // Reset the cached value of the `PublishSubject` when the dialog is dismissed
                    mUserConsentForDataCollectionSubject = null
                    this.mAlertDialog = null
                }

                mAlertDialog = builder.create()
                mAlertDialog!!.show()
            }

            // Return the subject corresponding to the permission status for user data collection
            return mUserConsentForDataCollectionSubject!!

        } else {
            // User consent has already been given -> Create Observable that will emit `true`
            return Observable.just(true)
        }
    }

    /**
     * PDF pages always report a back link. Other pages use their page.json, and a page that can't
     * be read reports none.
     */
    override fun hasBackLink(pageId: String): Boolean {
        val pageInfo = getPageInfo(pageId)
        if (pageInfo != null && "PDFPage" == pageInfo.pageType) {
            return true
        }

        val page = getPage(pageId)
        return !(page == null || !page.hasBackLink())

    }

    /**
     * Returns false when the favorites service instance is null.
     */
    override fun isIssueFavorite(issueID: String): Boolean {

        val serv = FavoritesService.service
        return serv?.isIssueFavorite(issueID) ?: false

    }

    override fun isVerticalFavorite(issueID: String, verticalID: String): Boolean {
        val serv = FavoritesService.service
        return serv?.isVerticalFavorite(issueID, verticalID) ?: false
    }


    /**
     * Loads grid.json from gridContentPath into GridAppContentSingleton, then acts on type: the
     * issues title switches to fragmentType at index 0, and the now-reading title opens the grid's
     * start page with no transition. Any other type only loads the data. The path is stored even
     * when grid.json is missing.
     */
    fun loadGridContent(fragmentType: String, gridContentPath: String?, type: String?) {
        this.gridContentPath = gridContentPath
        val destFile = File(gridContentPath, "grid.json")
        if (!destFile.exists()) {
            // If the grid file doesn't exist don't even try to load the content
            return
        }

        // FontDirectory is the same preference file as gridSharedPreferences, so clearing it also
        // drops FirstpageContentDirectory, and startPage records the first page of this grid
        // again.
        val fontfacePrefs = getSharedPreferences("FontDirectory", Context.MODE_PRIVATE)
        val editor = fontfacePrefs.edit()
        editor.clear()
        editor.commit()

        var reader: FileReader? = null
        try {
            reader = FileReader(destFile)
            val gridAppContent = mGson.fromJson(reader, AppContent::class.java)
            GridAppContentSingleton.getInstance().appContent = gridAppContent
            if(type == resources.getString(R.string.issues_title)) {
                switchVisibleFragment(fragmentType, 0)
            }

            else if(type == resources.getString(R.string.nowreading_title)) {
                // grid.json must name appInfo.startPage. That page is opened first and then stored
                // as the singleton's start page.
                var sPage = GridAppContentSingleton.getInstance().appContent.appInfo?.startPage!!
                startPage(sPage, 0, null, resources.getString(R.string.nowreading_title))
                GridAppContentSingleton.getInstance().setStartPage(GridAppContentSingleton.getInstance().appContent.appInfo?.startPage!!)

            }


        } catch (e: FileNotFoundException) {
            LogUtils.e(LOG_TAG, "Unable to load content ", e)
        } finally {
            // Only FileNotFoundException is caught; a malformed grid.json lets the Gson exception
            // propagate after the reader is closed.
            IOUtils.closeQuietly(reader)
        }


    }

    /**
     * Restores what was last read from the preferences ContentFragment writes. If a content
     * fragment already exists, only the toolbar state is set; otherwise the demo or the stored
     * content is reopened. Afterwards, a logged-in role that may not see the stored content's role
     * is sent to the issues list. With isDeleted set, no stored content is reopened, only the demo
     * when no path is stored.
     */
    fun loadPreviousMib(allowDemo: Boolean, isSingleIssue: Boolean, isDeleted: Boolean) {
        this.isSingleIssue = isSingleIssue
        val lastMibInfo = getSharedPreferences(ContentFragment.PREFERENCE_FILE, MODE_PRIVATE)

        var mibPath = lastMibInfo.getString(ContentFragment.ISSUE_KEY, null)
        // The condition below accepts every content type other than video, so only stored video
        // content reaches the else branch and opens MediaActivity.
        val contentType = lastMibInfo.getString(ContentFragment.CONTENT_TYPE, "mib")
        val contentName = lastMibInfo.getString(ContentFragment.ISSUE_NAME, "Issue")
        val currPage = lastMibInfo.getInt(ContentFragment.VERTICAL_KEY, 0)
        val defaultRole = lastMibInfo.getString(ContentFragment.USER_ROLE, null)
        //if the content type is html or pdf, jump to content fragment
        if (contentType == "pdf" || contentType == "html" || contentType == "grid" || contentType != "video") {
            //mibPath shd not point to /demo/demo
            if (mibPath != null && mibPath.contains("/files/demo/demo")) {
                mibPath = null
            }
            var isHtmlContent = false
            var isGridContent = false
            var isPdfContent = false

            // Example: a folder with no issue.xml but with grid.json is restored as grid content.
            // A folder with none of the markers clears mibPath, which lets the demo load when
            // allowDemo is set.
            if (mibPath != null && !isDeleted) {
                if (!File(mibPath + File.separator + "issue.xml").exists()) {
                    val index_html = File(mibPath + File.separator + "index.html")
                    val grid_json = File(mibPath + File.separator + "grid.json")
                    val mib_path = File(mibPath + File.separator + "0")
                    if (index_html.exists()) {
                        isHtmlContent = true
                    } else if (grid_json.exists()) {
                        isGridContent = true
                    } else if (mib_path.exists()) {
                        isPdfContent = true
                    } else {
                        // no known content left at the stored path
                        mibPath = null
                    }
                }
            }
            val nowReadingFragment = supportFragmentManager.findFragmentByTag(resources.getString(R.string.nowreading_title))
            val htmlContentFragment = supportFragmentManager.findFragmentByTag(resources.getString(R.string.non_mib_content_title))
            val grid_content = supportFragmentManager.findFragmentByTag(resources.getString(R.string.grid_content))
            val pdf_content = supportFragmentManager.findFragmentByTag(resources.getString(R.string.pdf_content))
            // Cached share screenshots belong to the previous content, so they are removed before
            // anything is restored.
            deleteVerticalScreenshots()
            if (nowReadingFragment != null || htmlContentFragment != null || grid_content != null || pdf_content != null) {  //there is an existing ContentFragment instance
                if (!isSingleIssue) {
                    // disableBackButton is set when a navigation fragment was visible at save
                    // time, and it keeps the drawer icon instead of the back button.
                    if (disableBackButton) enableActionBackButton(false, null) else enableActionBackButton(true, null)
                }
            } else { //recreate the ContentFragment
                if (mibPath == null && allowDemo) {
                    //first launch in demo mode
                    showDemoMIB(isSingleIssue)
                } else if (!isDeleted) {
                    var mib_url = lastMibInfo.getString(ContentFragment.URL_KEY, null)
                    val backward = lastMibInfo.getBoolean(ContentFragment.READ_MIB_BACKWARDS_KEY, false)
                    // A ContentFragment is built first for every restored type; HTML, grid and PDF
                    // content is then added over it under its own tag.
                    newContentFragmentFromMIB(mibPath, mib_url, isSingleIssue, backward)
                    if (isHtmlContent) {
                        newContentFragmentFromHTML(mibPath)
                    } else if (isGridContent) {
                        // When the singleton's pullToRefresh flag is set, the grid rebuild is
                        // skipped once and the flag is cleared.
                        if (GridAppContentSingleton.getInstance().pullToRefresh) {
                            GridAppContentSingleton.getInstance().pullToRefresh = false
                        } else {
                            newContentFragmentFromGrid(mibPath)
                        }
                    } else if (isPdfContent) {
                        newContentFragmentFromPDF(mibPath, contentName, currPage)
                    }
                }
            }
            // content saved for a role the logged-in user doesn't cover sends the user back to the issues list
            if (resources.getBoolean(R.bool.app_enable_oauth) || resources.getBoolean(R.bool.app_enable_open_id)) {
                // Same role ladder as in the drawer listener: a logged-in role may see content
                // saved for its own role or for any role below it, and content saved with no role
                // always passes.
                if (mLoginPreferences?.oauthUserRole != null) {
                    val entitlementRole = FulfillmentService.getService()?.mAppConfig?.getTestRole()
                    if (mLoginPreferences?.oauthUserRole == entitlementRole && defaultRole != null
                            && (defaultRole != entitlementRole && defaultRole != "National Sales Director" && defaultRole != "Sales Director" && defaultRole != "IBC" && defaultRole != "Public")) {
                        switchVisibleFragment(resources.getString(R.string.issues_title), 0)
                    } else if (mLoginPreferences?.oauthUserRole == "National Sales Director" && defaultRole != null
                            && (defaultRole != "National Sales Director" && defaultRole != "Sales Director" && defaultRole != "IBC" && defaultRole != "Public")) {
                        switchVisibleFragment(resources.getString(R.string.issues_title), 0)
                    } else if (mLoginPreferences?.oauthUserRole == "Sales Director" && defaultRole != null
                            && (defaultRole != "Sales Director" && defaultRole != "IBC" && defaultRole != "Public")) {
                        switchVisibleFragment(resources.getString(R.string.issues_title), 0)
                    } else if (mLoginPreferences?.oauthUserRole == "IBC"
                            && defaultRole != null && (defaultRole != "IBC" && defaultRole != "Public")) {
                        switchVisibleFragment(resources.getString(R.string.issues_title), 0)
                    } else if (mLoginPreferences?.oauthUserRole == "Public" && defaultRole != null
                            && defaultRole != "Public") {
                        switchVisibleFragment(resources.getString(R.string.issues_title), 0)
                    }
                }
            }
        } else {
            // video content opens in the media player
            val intent = Intent(this, MediaActivity::class.java)
            // NEW_TASK with CLEAR_TASK clears the existing task, so this activity is finished and
            // the media player becomes the only screen; the player reads the data subfolder of the
            // stored path.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.putExtras(MediaActivity.createBundle(mibPath + "/data"))
            startActivity(intent)
        }

    }


    /**
     * Replaces the grid content. The old grid fragment and all tracked vertical fragments are
     * removed in one transaction, the image memory cache is cleared and the grid back stack entry
     * is popped; after one second, loadGridContent reopens the start page.
     */
    fun newContentFragmentFromGrid(contentPath: String?) {
        val fm = supportFragmentManager
        val fragmentTransaction = fm.beginTransaction()
        val currentIndexFragment: BaseFragment? = fm.findFragmentByTag(resources.getString(R.string.grid_content)) as? BaseFragment
        if (currentIndexFragment != null) {
            fragmentTransaction.remove(currentIndexFragment)
            // The tracked vertical fragments belong to the content being replaced, so they are
            // removed in the same transaction, and references already collected are skipped.
            for (fragment in mVerticalFragments!!) {
                val sFragment = fragment.get()
                if (sFragment != null) {
                    fragmentTransaction.remove(sFragment)
                }
            }
            mVerticalFragments!!.clear()
            ImageLoader.getInstance().clearMemoryCache()
            fragmentTransaction.commit()
        }
        deleteVerticalScreenshots()
        // Pops the grid entry and every entry above it.
        supportFragmentManager.popBackStack(resources.getString(R.string.grid_content),
                FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val mHandler = Handler()
        // The grid's start page is added one second later, after the removal and back-stack pop
        // above have run. With a null path, the delayed block returns and no fragment is added.
        mHandler.postDelayed({
            // startPage adds the page under the same tag that popBackStack clears, so the next
            // rebuild removes exactly this entry.
            loadGridContent(resources.getString(R.string.grid_content), contentPath ?: return@postDelayed,
                    resources.getString(R.string.nowreading_title))
        }, 1000)

        // The toolbar color is reset only when a path was given.
        if (contentPath != null) {
            if (resources.getBoolean(R.bool.brand_enable_new_ui)) {
                mActionBarDrawable.setColor(resources.getColor(R.color.brand_action_bar_color))
            } else {
                mActionBarDrawable.setColor(resources.getColor(R.color.custom_actionbar_background_color))
            }
        }
    }

    /**
     * Same replacement pattern as for the grid: the old ZipReaderFragment is removed with the
     * vertical fragments and its back stack entry is popped, then a new one for contentPath is
     * added under the non-MIB content tag. contentPath must be non-null.
     */
    fun newContentFragmentFromHTML(contentPath: String?) {
        var currentIndexFragment: ZipReaderFragment? = null
        var fragmentTransaction = supportFragmentManager.beginTransaction()
        currentIndexFragment = supportFragmentManager.findFragmentByTag(resources
                .getString(R.string.non_mib_content_title)) as? ZipReaderFragment
        if (currentIndexFragment != null) {
            fragmentTransaction.remove(currentIndexFragment)
            for (fragment in mVerticalFragments!!) {
                val sFragment = fragment.get()
                if (sFragment != null) {
                    fragmentTransaction.remove(sFragment)
                }
            }
            mVerticalFragments!!.clear()
            ImageLoader.getInstance().clearMemoryCache()
            fragmentTransaction.commit()
        }
        deleteVerticalScreenshots()
        supportFragmentManager.popBackStack(resources.getString(R.string.non_mib_content_title),
                FragmentManager.POP_BACK_STACK_INCLUSIVE)
        fragmentTransaction = supportFragmentManager.beginTransaction()
        // Added on top of the content frame with its own back stack entry, so the next
        // popBackStack on this tag removes exactly this fragment.
        val currentContentFragment = ZipReaderFragment.newInstance(contentPath!!)
        fragmentTransaction.add(R.id.content_frame,
                currentContentFragment, resources.getString(R.string.non_mib_content_title))
        fragmentTransaction.addToBackStack(resources.getString(R.string.non_mib_content_title))
        fragmentTransaction.commit()
        if (resources.getBoolean(R.bool.brand_enable_new_ui)) {
            mActionBarDrawable.setColor(resources.getColor(R.color.brand_action_bar_color))
        } else {
            mActionBarDrawable.setColor(resources.getColor(R.color.custom_actionbar_background_color))
        }
        val event = ScrubberEvent()
        event.mAction = "off"
        onEvent(event)
    }

    /**
     * Opens a MIB at its saved position, with no start vertical, block or URL.
     */
    fun newContentFragmentFromMIB(mibPath: String?, isSingleIssue: Boolean, readMibBackwards: Boolean) {
        newContentFragmentFromMIB(mibPath, -1, null, null, isSingleIssue, readMibBackwards)
    }

    /**
     * PDF variant of the replacement pattern. pageNo is dereferenced with !!, so callers must pass
     * a page number.
     */
    fun newContentFragmentFromPDF(mibPath: String?, contentName: String?,
                                  pageNo: Int?) {
        var currentIndexFragment: ShowPdfContentFragment? = null
        var fragmentTransaction = supportFragmentManager.beginTransaction()
        currentIndexFragment = supportFragmentManager.findFragmentByTag(resources.getString(
                R.string.pdf_content)) as? ShowPdfContentFragment
        if (currentIndexFragment != null) {
            fragmentTransaction.remove(currentIndexFragment)
            for (fragment in mVerticalFragments!!) {
                val sFragment = fragment.get()
                if (sFragment != null) {
                    fragmentTransaction.remove(sFragment)
                }
            }
            mVerticalFragments!!.clear()
            ImageLoader.getInstance().clearMemoryCache()
            fragmentTransaction.commit()
        }
        deleteVerticalScreenshots()
        supportFragmentManager.popBackStack(resources.getString(R.string.pdf_content),
                FragmentManager.POP_BACK_STACK_INCLUSIVE)
        fragmentTransaction = supportFragmentManager.beginTransaction()
        val currentContentFragment = ShowPdfContentFragment.newInstance(mibPath, contentName,
                pageNo!!)
        fragmentTransaction.add(R.id.content_frame,
                currentContentFragment, resources.getString(R.string.pdf_content))
        fragmentTransaction.addToBackStack(resources.getString(R.string.pdf_content))
        fragmentTransaction.commit()

        if (mibPath != null) {
            if (resources.getBoolean(R.bool.brand_enable_new_ui)) {
                mActionBarDrawable.setColor(resources.getColor(R.color.brand_action_bar_color))
            } else {
                mActionBarDrawable.setColor(resources.getColor(R.color.custom_actionbar_background_color))
            }
        }
    }

    /**
     * Every attached VerticalFragment is kept through a weak reference, so that the
     * newContentFragment methods can remove it when content is replaced; references already
     * collected are skipped there.
     */
    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        if (mVerticalFragments == null) {
            mVerticalFragments = ArrayList()
        }
        if (VerticalFragment::class.java.isInstance(fragment)) {
            mVerticalFragments!!.add(WeakReference(fragment))
        }
    }

    /**
     * Always finishes the activity rather than popping fragments. Clearing the AppRater instance
     * and the pull-to-refresh flag makes the next start count as a fresh launch.
     */
    override fun onBackPressed() {
        AppRater.Companion.mInstance = null
        PULLTOREFRESH_CALLED = false
        this.finish()
    }

    /**
     * The drawer toggle must be told about configuration changes to keep its icon state in sync.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mDrawerToggle.onConfigurationChanged(newConfig)
    }

    /**
     * Order matters here: the layout must be set before views are looked up, the ad preferences
     * before any ad counting, and the drawer toggle before it is attached as the drawer listener.
     * EventBus registration comes before any event can reach this activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        oncreateCalled = true

        // Application object
        mContext = applicationContext
        // PrefsHelper is initialised and the pull-to-refresh flag is cleared on every create.
        PrefsHelper.init(applicationContext)
        PrefsHelper.write("pull_to_refresh", false)
        mLoginPreferences = LoginPreferences(mContext)
        gridSharedPreferences = getSharedPreferences("FontDirectory", Context.MODE_PRIVATE)
        mAdColonyEnabled = resources.getBoolean(R.bool.adcolony_enabled)
        mAdsSharedPreferences = getSharedPreferences(AD_PREFERENCE_FILE, Context.MODE_PRIVATE)
        mAdsPrefsEditor = mAdsSharedPreferences!!.edit()
        // The fulfillment service is bound only when a network connection is available at
        // creation; without it, the menu runs with no app config.
        if (NetworkUtils.isConnectionAvailable(this)) {
            if (mFulfillmentBinder == null) {
                // bind to the fulfillment service
                bindService(
                    Intent(
                        applicationContext,
                        FulfillmentService::class.java
                    ), mFulfillmentServiceConnection, Context.BIND_AUTO_CREATE
                )
            }
        }
        CONTENT_TAG = resources.getString(R.string.nowreading_title)

        // The new-UI brand color or the custom action bar color seeds the single toolbar
        // background drawable.
        mActionBarDrawable = if (resources.getBoolean(R.bool.brand_enable_new_ui)) {
            val actionbarColor = resources.getColor(R.color.brand_action_bar_color)
            ColorDrawable(actionbarColor)
        } else {
            val actionbarColor =
                resources.getColor(R.color.custom_actionbar_background_color)
            ColorDrawable(actionbarColor)
        }

        mToolbar = findViewById(R.id.mag_toolbar)
        toolbarTitle = findViewById(R.id.mag_toolbar_title)
        if (resources.getBoolean(R.bool.brand_enable_new_ui) && toolbarTitle != null) {
            toolbarTitle!!.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.brand_library_top_title_color
                )
            )
        }
        setSupportActionBar(mToolbar)
        pullToRefreshView = findViewById(R.id.pull_to_refresh)
        // Pull-to-refresh starts disabled and without the scrolling behavior; other code enables
        // them when needed.
        pullToRefreshView!!.setOnRefreshListener(this)
        disableLayoutBehaviour()
        enablePullTORefresh(false)

        val apiVersion = Build.VERSION.SDK_INT
        mToolbar!!.background = mActionBarDrawable

        // Set up the drawer.
        mDrawerLayout = findViewById(R.id.drawer_layout)
        mDrawerList = findViewById(R.id.left_drawer)


        //Brands with a new UI have no black line between items
        if (resources.getBoolean(R.bool.brand_enable_new_ui)) {
            mDrawerList!!.setDividerHeight(0)
        } else {
            mDrawerList!!.setDividerHeight(1)
            // Place the drawer list below the toolbar
            val params = mDrawerList!!.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(0, mToolbar!!.layoutParams.height, 0, 0)
        }

        // Zero is passed for the open and close description resources, and the toggle receives the
        // shared action bar drawable.
        mDrawerToggle = AlvaVexDrawerToggle(
            this,  /* host Activity */
            mDrawerLayout!!,  /* DrawerLayout */
            mToolbar!!,
            0, /* "open drawer" description */
            0,  /* "close drawer" description */
            mActionBarDrawable!!
        )


        // Set the drawer toggle as the DrawerListener
        mDrawerLayout!!.setDrawerListener(mDrawerToggle)

        // Register AlvaVexActivity as a subscriber for EventBus events
        EventBus.getDefault().register(this)

        // Hide the status bar
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // Initialize a new SystemUiHider
        mSystemUiHider = SystemUiHider.getInstance(this, window.decorView, 0)
        mSystemUiHider!!.setup()
        // With FLAG_FULLSCREEN set and the window background removed, SystemUiHider controls
        // whether the system bars show.
        window.setBackgroundDrawable(null)

        // On restore, the action bar visibility, its color (0 means none was saved) and whether a
        // navigation fragment was visible are read back. A fresh start hides the system UI.
        if (savedInstanceState != null) {

            if (savedInstanceState.getBoolean(ACTION_BAR_VISIBLE_KEY)) {
                mSystemUiHider!!.show()
            }

            val savedColor = savedInstanceState.getInt(ACTION_BAR_BACKGROUND_COLOR_KEY)
            if (savedColor != 0) {
                mActionBarDrawable!!.color = savedColor
            }

            if (savedInstanceState.getBoolean(WAS_NAV_FRAGMENT_VISIBLE)) {
                disableBackButton = true
                enableLayoutBehaviour()
            }
            gridContentPath = savedInstanceState.getString(GRID_CONTENT_PATH)
        } else {

            mSystemUiHider!!.hide()
        }

        val fm = supportFragmentManager

        val retainFragment = RetainFragment.findOrCreateRetainFragment(
                supportFragmentManager, "decompressor"
        )
        // An existing decompressor is reused only if it has not been shut down, while a held
        // compressor is always reused.
        mMIBDecompressor = retainFragment!!.retainObject as MIBDecompressor?
        if (mMIBDecompressor == null || mMIBDecompressor!!.isShutdown) {
            mMIBDecompressor = MIBDecompressor(applicationContext)
            retainFragment.retainObject = mMIBDecompressor
        }
        val retainFragment2 = RetainFragment.findOrCreateRetainFragment(
                supportFragmentManager, "compressor"
        )
        mMIBCompressor = retainFragment2!!.retainObject as MIBCompressor?
        if (mMIBCompressor == null) {
            mMIBCompressor = MIBCompressor(applicationContext)
            retainFragment2.retainObject = mMIBCompressor
        }
        // A compress progress dialog already restored by the fragment manager is reused so that
        // progress events keep updating it; otherwise a new dialog, not yet shown, is prepared.
        val possibleFragment = fm.findFragmentByTag(COMPRESS_PROGRESS_TAG)
        if (possibleFragment is CompressDialogFragment) {
            mCompressProgressDialog = possibleFragment as CompressDialogFragment?

        } else {
            mCompressProgressDialog = null
        }
        if (mCompressProgressDialog == null) {
            mCompressProgressDialog = CompressDialogFragment()
        }
        val retainFragmentForPlaylist = RetainFragment.findOrCreateRetainFragment(
                supportFragmentManager, PLAYLIST_PLAYER_TAG
        )
        // The playlist player is retained the same way, so audio keeps its state across
        // recreation. A fresh one starts with AlvavexMediaPlayer.NO_ID.
        mAudioPlaylistPlayer = retainFragmentForPlaylist!!.retainObject as PlaylistPlayer?
        if (mAudioPlaylistPlayer == null) {
            mAudioPlaylistPlayer = PlaylistPlayer(applicationContext, AlvavexMediaPlayer.NO_ID)
            retainFragmentForPlaylist.retainObject = mAudioPlaylistPlayer
        }
        val ab = supportActionBar
        if (ab != null) {
            ab.setHomeButtonEnabled(true)
            ab.setDisplayHomeAsUpEnabled(true)
            // The action bar is shown only when it was showing at save time; a fresh start hides
            // it.
            if (savedInstanceState != null &&
                savedInstanceState.getBoolean(ACTION_BAR_VISIBLE_KEY)
            ) {
                ab.show()
            } else {
                ab.hide()
            }
        }
        RenderUtils.initRenderer(applicationContext)

        mBookmarksFullscreen = resources.getBoolean(R.bool.bookmarks_fullscreen)
        mPlaylistFullscreen = resources.getBoolean(R.bool.playlist_fullscreen)
        isPushEnabled = resources.getBoolean(R.bool.brand_push_enabled)
        isFcmPushEnabled = resources.getBoolean(R.bool.brand_firebase_push_enabled)
        // Push lifecycle callbacks are registered on the application, not the activity, and are
        // skipped on devices for which isDeviceAmazon is true.
        if (isPushEnabled && !isDeviceAmazon) {
            application.registerActivityLifecycleCallbacks(GcmManager.getInstance()!!)
        }
        if (isFcmPushEnabled && !isDeviceAmazon) {
            application.registerActivityLifecycleCallbacks(FcmManager.getInstance()!!)
        }
        val event = AppEvents()
        val events = AlvaVexAnalyticsEvents()
        alarmMgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(this, AnalyticsDataPushService::class.java)

        // FLAG_IMMUTABLE exists from API 23, so it is passed from M onwards, and no flags are
        // passed before that.
        wakeAnalyticsPushIntent =
            if (apiVersion >= Build.VERSION_CODES.M)
                PendingIntent.getService(
                    this, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE
                )
            else
                PendingIntent.getService(this, 0, intent, 0)

        // Logs an application launch in the local event database. It then schedules the push
        // service roughly every hour, first about an hour from now, waking the device when the
        // alarm fires.
        event.analytics_event_id = events.getEventId("Application launch")
        PushEventInDB.getInstance().insertInDB(this@AlvaVexActivity, event)
        alarmMgr!!.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
            AlarmManager.INTERVAL_HOUR, wakeAnalyticsPushIntent
        )
        // The brand switches for background video and search highlighting, and the search
        // placeholder and no-data texts, are saved into ConfigPrefs.
        val prefs = ConfigPrefs.getInstance(applicationContext)
        prefs.save(
                resources.getBoolean(R.bool.brand_play_background_video_enabled),
                resources.getBoolean(R.bool.brand_enable_highlight_search_block),
                resources.getString(R.string.mib_search_placeholder),
                resources.getString(R.string.mib_search_message_no_data))
    }

    /**
     * Finds the share, logout and settings items and hides print and share. When the share item
     * uses AlvaVexShareActionProvider, the single share intent and this activity, as share-target
     * listener, are attached to the provider.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main_menu, menu)
        mShareMenuItem = menu.findItem(R.id.shareActionItem)
        mLogOutMenuItem = menu.findItem(R.id.logoutActionItem)
        mSettingsMenuItem = menu.findItem(R.id.app_settings)
        val printMenu = menu.findItem(R.id.printPageItem)
        // Print starts hidden; onPrepareOptionsMenu shows it for HTML content.
        printMenu.isVisible = false
        val mShareActionProviderTemp = MenuItemCompat.getActionProvider(mShareMenuItem)
        if (mShareActionProviderTemp is AlvaVexShareActionProvider) {
            mShareActionProvider = mShareActionProviderTemp
        } else {
            mShareActionProvider = null
        }
        if (mShareIntent == null) {
            mShareIntent = Intent("android.intent.action.SEND_MULTIPLE")
            mShareIntent!!.type = "*/*"
        }
        if (mShareActionProvider != null) {
            mShareActionProvider!!.setShareIntent(mShareIntent!!)
        }
        if (mShareActionProvider != null) {
            mShareActionProvider!!.setOnShareTargetSelectedListener(this)
        }
        mShareMenuItem!!.isVisible = false

        return true
    }

    open fun isFulfillmentServiceBound(): Boolean {
        return isFulfillmentServiceBound
    }

    /**
     * Unbinding, EventBus and receiver cleanup happen on every destroy. The compressor, the
     * singletons and the clickable-area state are cleared only when the activity is finishing, so
     * a rotation keeps them.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (isFulfillmentServiceBound()) {
            unbindService(mFulfillmentServiceConnection)
        }
        EventBus.getDefault().unregister(this)

        if (mNetworkReceiverRegistered) {
            unregisterReceiver(mOnNetworkConnectivityChanged)
            mNetworkReceiverRegistered = false
        }

        if (!isChangingConfigurations) {
            if (mMIBDecompressor != null) {
                mMIBDecompressor!!.cancel()
                mMIBDecompressor = null
            }
            if (mMIBCompressor != null) {
                mMIBCompressor!!.cancel()
                mMIBCompressor = null
            }
            AlvaVexSingletonManager.getInstance().clearAll()
            ClickableAreaSingleton.getInstance().clearBlock()
            SlideShowObjectStateHandler.getInstance().clear()
            PrefsHelper.writeUrl("html_zip_content_url", null)
            FavoriteIssueDBManager.getInstance(applicationContext).destroy()
        }
        if (!isChangingConfigurations) {
            ClickableAreaTriggerActionState.getInstance(applicationContext)
            ClickableAreaTriggerActionState.removeName()
            ClickableAreaTriggerActionState.removeValue()
            ClickableAreaTriggerActionState.removeReadValue()
            ClickableAreaTriggerActionState.clearAll()
        }
        // A dialog left showing past destroy would leak its window.
        if (mAlertDialog != null) {
            if (mAlertDialog!!.isShowing) {
                mAlertDialog!!.dismiss()
            }
        }
    }

    /**
     * A single tap toggles the action bar and scrubber only when the top back stack entry is the
     * now-reading fragment and the issue allows chrome. Issues set to long-press-only ignore taps
     * unless the bar or scrubber is already showing, so a tap can still hide them.
     */
    fun onEvent(event: SingleTapEvent) {
        if (shouldHideChrome()) {
            return
        }
        val fm = supportFragmentManager
        val backStackEntryCount = fm.backStackEntryCount
        // The top back stack entry stands for the current screen; a tap on any other screen does
        // nothing.
        val bse = fm.getBackStackEntryAt(backStackEntryCount - 1)
        val frag: ContentFragment
        val aBar: ActionBar?
        val drawer: ScrubberDrawer?
        var shouldToggleActionbar: Boolean
        if (bse.name == resources.getString(R.string.nowreading_title)) {
            frag = fm.findFragmentByTag(resources.getString(R.string.nowreading_title)) as ContentFragment
            aBar = supportActionBar
            val slidingDrawer = findViewById<View?>(R.id.scrubber_drawer)
            drawer = if (slidingDrawer is ScrubberDrawer) slidingDrawer else null
            shouldToggleActionbar = !frag.mibIssue!!.longPressOnly

            if (drawer != null) {
                if (aBar!!.isShowing || drawer.isOpened) {
                    shouldToggleActionbar = true
                }
            }
            if (shouldToggleActionbar) {
                toggleScrubberActionBar()
            }
        }
    }


    /**
     * Handles only CompressEvent itself, not subclasses. A start event shows the progress dialog
     * with the entry count as its maximum, and the final event dismisses it and reports the
     * result; a failed compress deletes the partial output folder.
     */
    fun onEventMainThread(event: CompressEvent?) {
        if (event == null || event::class.java != CompressEvent::class.java) {
            return
        }
        if (event.isStarted) {
            val args = Bundle()
            args.putInt(CompressDialogFragment.MAX_KEY, event.mNumOfEntries)
            mCompressProgressDialog!!.arguments = args
            mCompressProgressDialog!!.show(supportFragmentManager, COMPRESS_PROGRESS_TAG)
        }
        if (event.isDone) {
            val prog = mCompressProgressDialog
            if (prog != null) {
                if (prog.isAdded) {
                    // dismiss needs the dialog to be added. Otherwise dismissAllowingStateLoss is
                    // tried, and a NullPointerException from it is ignored.
                    mCompressProgressDialog!!.dismiss()
                } else {
                    try {
                        mCompressProgressDialog!!.dismissAllowingStateLoss()
                    } catch (e: NullPointerException) {
                        // tell no one :)
                    }

                }
            }
            if (event.result && event.mMIBPath != null) {
                Toast.makeText(applicationContext, R.string.compress_notification_message,
                    Toast.LENGTH_SHORT).show()
            } else {
                if (event.mMIBPath != null) {
                    val dir = File(event.mMIBPath!!)
                    if (dir.exists()) {
                        MIBUtils.deleteDir(dir)
                    }
                }
                val toast = Toast.makeText(applicationContext, R.string.compress_error_notification_message,
                    Toast.LENGTH_SHORT)
                toast.show()
            }
        } else {
            // Every event that is not done, the start event included, sets the progress.
            mCompressProgressDialog!!.setProgress(event.mProgress)
        }
    }

    /**
     * Sends an add request to the favorites service through its Messenger, with all favorite
     * fields in one Bundle. Nothing is sent while the service is not connected, and a
     * RemoteException is ignored.
     */
    override fun onFavoriteAdded(
        issueID: String, verticalID: String,
        favoriteName: String, verticalNum: Int,
        type: Int, issueContentType: String,
        isLocal: Boolean, readMibBackwards: Boolean,
        role: String?
    ) {
        val msg = Message.obtain(null, FavoritesService.MSG_ADD_FAVORITE)
        val b = Bundle()
        b.putString(FavoritesService.ISSUE_ID_KEY, issueID)
        b.putString(FavoritesService.VERTICAL_ID_KEY, verticalID)
        b.putString(FavoritesService.FAVORITE_NAME_KEY, favoriteName)
        b.putInt(FavoritesService.VERTICAL_NUM_KEY, verticalNum)
        b.putInt(FavoritesService.FAVORITE_TYPE_KEY, type)
        b.putBoolean(FavoritesService.IS_LOCAL_KEY, isLocal)
        b.putString(FavoritesService.ISSUE_TYPE, issueContentType)
        b.putBoolean(FavoritesService.READ_MIB_BACKWARDS, readMibBackwards)
        b.putString(FavoritesService.ROLE, role)
        msg.data = b
        try {
            mFavoritesService?.send(msg)
        } catch (ex: RemoteException) {
        }

        // type 2 is a bookmarked vertical
        if (type == 2) {
            // An analytics event with issue and article ids is posted only for bookmarked
            // verticals.
            val analytics = AnalyticsEvent()
            analytics.mEventDescription = "Vertical Bookmarked"
            analytics.mParameters.put("issue", issueID)
            analytics.mParameters.put("article", verticalID)
            EventBus.getDefault().post(analytics)
        }
    }

    /**
     * Sends a remove request keyed by issue and vertical id. Unlike adding, it dereferences the
     * Messenger with !!, so the favorites service must be bound.
     */
    override fun onFavoriteRemoved(issueID: String, verticalID: String) {
        val msg = Message.obtain(null, FavoritesService.MSG_REMOVE_FAVORITE)
        val favoriteData = Bundle()
        favoriteData.putString(FavoritesService.ISSUE_ID_KEY, issueID)
        favoriteData.putString(FavoritesService.VERTICAL_ID_KEY, verticalID)
        msg.data = favoriteData
        try {
            mFavoritesService!!.send(msg)
        } catch (ex: RemoteException) {
        }

    }

  /**
   * Handles the back key, with the first matching case winning. An open drawer closes. In
   * single-issue mode, the scrubber closes first, then the action bar, and with at most one back
   * stack entry the player is destroyed, an exit event posted and the activity finished. Otherwise
   * a visible playlist fragment closes, then the scrubber or action bar, and finally the user
   * returns to the issues list or leaves.
   */
  override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
    when (keyCode) {
      KeyEvent.KEYCODE_BACK -> {

        /**
         * Close the navigation drawer first if it is open and consume the key.
         */
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
          mDrawerLayout.closeDrawer(Gravity.START)
          return true
        }

        if (this.isSingleIssue) {
          val fm = supportFragmentManager
          val issuesTag = resources.getString(R.string.nowreading_title)
          // In single-issue mode, each back press first switches to the now-reading fragment at
          // index 0 before checking what to close.
          this.switchVisibleFragment(issuesTag, 0)
          val scrubberDrawerLayout = findViewById<View>(R.id.scrubber_drawer)
          val scrubberDrawer = scrubberDrawerLayout as? ScrubberDrawer
          if (scrubberDrawer != null) {
            if (scrubberDrawer.isOpened) {
              scrubberDrawer.animateClose()
              this.supportActionBar!!.hide()
              if (resources.getBoolean(R.bool.brand_enable_new_ui)) {
                mActionBarDrawable.setColor(resources.getColor(R.color.brand_action_bar_color))
              } else {
                mActionBarDrawable.setColor(resources.getColor(R.color.custom_actionbar_background_color))
              }
              return true
            }
          }
          val actionBar = this.supportActionBar
          if (actionBar!!.isShowing) {
            actionBar.hide()
            if (resources.getBoolean(R.bool.brand_enable_new_ui)) {
              mActionBarDrawable.setColor(resources.getColor(R.color.brand_action_bar_color))
            } else {
              mActionBarDrawable.setColor(resources.getColor(R.color.custom_actionbar_background_color))
            }
            return true
          }
          // With one or no back stack entries there is nothing to return to, so the player is
          // released and the activity finishes.
          if (fm.backStackEntryCount <= 1) {
            if (mAudioPlaylistPlayer != null) {
              mAudioPlaylistPlayer!!.destroy()
              mAudioPlaylistPlayer = null
            }
            /**
             * Fire the app exit event
             */
            val analyticsEvent = AnalyticsEvent()
            val tabFragment = fm.findFragmentByTag(resources.getString(R.string.nowreading_title)) as? ContentFragment
            if (tabFragment?.mibIssue != null && tabFragment.mibIssue!!.issueGUID != null) {
              analyticsEvent.mParameters["issue"] = tabFragment.mibIssue!!.issueGUID
              val vlEntries = tabFragment.mibIssue!!.verticalList
              var vlElement: VerticalListElement? = null
              // mCurrentVertical comes from VerticalSelectedEvent and is -1 before any selection,
              // in which case the range check leaves the article out.
              if (mCurrentVertical in 0..(vlEntries.size - 1)) {
                vlElement = vlEntries[mCurrentVertical]
              }
              if (vlElement != null) {
                analyticsEvent.mParameters.put("article", vlElement.name)
              }
              analyticsEvent.mEventDescription = "App Exit"
              EventBus.getDefault().post(analyticsEvent)
              // A visible reading fragment counts as a rating event on exit.
              if (tabFragment.isVisible()) {
                AppRater.getInstance(this).incrementEventHit()
              }
            }
            finish()
            return true
          }
          return false
        } else {
          val fm = supportFragmentManager
          val issuesTag = resources.getString(R.string.issues_title)
          val archiveTag = resources.getString(R.string.archive_title)
          val nowReadingTag = resources.getString(R.string.nowreading_title)
          val zipFragment = fm.findFragmentByTag(issuesTag)
          val archiveFragment = fm.findFragmentByTag(archiveTag)
          val contentFragment = fm.findFragmentByTag(nowReadingTag) as? ContentFragment
          val playlistFragment = fm.findFragmentByTag(PLAYLIST_TAG) as? PlaylistFragment
          // Removing the full-screen playlist fragment restores the back-button toolbar.
          if (playlistFragment != null && playlistFragment.isVisible()) {
            fm.beginTransaction().remove(playlistFragment).commit()
            val actionBar = this.supportActionBar
            if (actionBar != null && actionBar.isShowing) {
              actionBar.hide()
            }
            /**
             * Close the scrubber drawer if it is open.
             */
            val scrubberDrawerLayout = findViewById<View>(R.id.scrubber_drawer)
            val scrubberDrawer = scrubberDrawerLayout as? ScrubberDrawer
            if (scrubberDrawer != null) {
              if (scrubberDrawer.isOpened) {
                scrubberDrawer.animateClose()
              }
            }
            this.enableActionBackButton(true, null)
            return true
          }
          val scrubberDrawer: ScrubberDrawer? = findViewById<View>(R.id.scrubber_drawer) as? ScrubberDrawer
          if (scrubberDrawer?.isOpened == true) {
            scrubberDrawer.animateClose()
            // The action bar is hidden only when an issues fragment exists and is not visible.
            if (zipFragment != null && !zipFragment.isVisible) {
              this.supportActionBar!!.hide()
              if (resources.getBoolean(R.bool.brand_enable_new_ui)) {
                mActionBarDrawable.setColor(resources.getColor(R.color.brand_action_bar_color))
              } else {
                mActionBarDrawable.setColor(resources.getColor(R.color.custom_actionbar_background_color))
              }
            }
            return true
          }
          val actionBar = this.supportActionBar
          if (actionBar!!.isShowing && zipFragment != null && !zipFragment.isVisible) {
            actionBar.hide()
            if (resources.getBoolean(R.bool.brand_enable_new_ui)) {
              mActionBarDrawable.setColor(resources.getColor(R.color.brand_action_bar_color))
            } else {
              mActionBarDrawable.setColor(resources.getColor(R.color.custom_actionbar_background_color))
            }
            return true
          }
          // EVENTS LAYER CODE STARTS HERE
          /**
           * Fire the app exit event when an issue is loaded in the now reading fragment.
           */
          var event: AnalyticsEvent
          event = AnalyticsEvent()
          // An App Exit event is posted whenever an issue is loaded, even when the user only goes
          // back to the issues list below.
          if (contentFragment?.mibIssue?.issueGUID != null) {
            event.mParameters.put("issue", contentFragment.mibIssue!!.issueGUID)
            val vlEntries = contentFragment.mibIssue!!.verticalList
            var vlElement: VerticalListElement? = null
            if (mCurrentVertical in 0..(vlEntries.size - 1)) {
              vlElement = vlEntries[mCurrentVertical]
            }
            if (vlElement != null) {
              event.mParameters.put("article", vlElement.name)
            }
            event.mEventDescription = "App Exit"
            EventBus.getDefault().post(event)
          }
          // EVENTS LAYER CODE ENDS HERE

          if (archiveFragment?.isVisible == true) {
            // From the archive, back returns to the issues list with the same cleanup as the
            // toolbar back button.
            val tag = resources.getString(R.string.issues_title)
            this.switchVisibleFragment(tag, 0)
            this.pauseInlineVideo()
            SlideShowObjectStateHandler.getInstance().clear()
            ClickableAreaSingleton.getInstance().clearBlock()
            PrefsHelper.writeUrl("html_zip_content_url", null)
            return true
          } else if (zipFragment?.isVisible == true) {
            // From the issues list, back finishes the activity through onBackPressed.
            this.onBackPressed()
            return true
          } else {
            if (contentFragment?.isVisible == true) {
              AppRater.getInstance(this).incrementEventHit()
            }
            val tag = resources.getString(R.string.issues_title)
            this.switchVisibleFragment(tag, 0)
            this.pauseInlineVideo()
            ClickableAreaSingleton.getInstance().clearBlock()
            //Stop Audio on Back key
            if (mAudioPlaylistPlayer != null) {
              mAudioPlaylistPlayer!!.stop()
            }
            SlideShowObjectStateHandler.getInstance().clear()
            PrefsHelper.writeUrl("html_zip_content_url", null)
            return false
          }
        }
      }
    }
    return super.onKeyUp(keyCode, event)
  }

  /**
   * The drawer toggle gets the first chance at every item. Bookmarks and the playlist open as
   * fragments or dialogs depending on the fullscreen flags, and TOC and search need the
   * now-reading fragment to exist. Logout clears the session token and recreates the activity, but
   * only when the initial page is enabled.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    val id = item.itemId
    if (mDrawerToggle.onOptionsItemSelected(item)) {
      return true
    }
    if (id == R.id.bookmarksActionItem) {
      val bookmarksDialog = FavoritesDialog.newInstance()
      if ((mBookmarksFullscreen)) {
        val t = supportFragmentManager.beginTransaction()
        t.add(bookmarksDialog, BOOKMARKS_TAG).addToBackStack(null).commit()
      } else {
        bookmarksDialog.show(supportFragmentManager, BOOKMARKS_TAG)
      }
      return true
    }
    if (id == R.id.printPageItem) {
      val printableFrag = supportFragmentManager.findFragmentByTag(resources.getString(R.string.non_mib_content_title)) as ZipReaderFragment
      printableFrag.openPrintDialog(this)
      return true
    }
    if (id == R.id.tocActionItem) {
      val fm = supportFragmentManager
      val tabFragment = fm.findFragmentByTag(resources.getString(R.string.nowreading_title)) as ContentFragment
      val issue = tabFragment.mibIssue
      // A dialog is shown only when the issue has a table of contents, but the tap is consumed
      // either way.
      if (issue!!.toc != null) {
        val tocDialog = TableOfContentFragment.newInstance(issue)
        tocDialog.show(fm, TOC_TAG)
      }
      return true
    } else if (id == R.id.playlistActionItem) {
      if (mPlaylistFullscreen) {
        val ft = supportFragmentManager.beginTransaction()
        val playlistFragment = PlaylistFragment.newInstance()
        playlistFragment.setPlayer(this.mAudioPlaylistPlayer!!)
        ft.add(R.id.content_frame, playlistFragment, PLAYLIST_TAG).addToBackStack(PLAYLIST_TAG).commit()
      } else {
        val playlistDialog = PlaylistDialog.newInstance()
        playlistDialog.setPlayer(this.mAudioPlaylistPlayer!!)
        playlistDialog.show(supportFragmentManager, PLAYLIST_TAG)
      }
      return true
    } else if (id == R.id.searchActionItem) {
      val fm = supportFragmentManager
      val tabFragment = fm.findFragmentByTag(resources.getString(R.string.nowreading_title)) as ContentFragment
      val searchDialog = SearchTextFragment.newInstance(tabFragment.mibIssue, tabFragment.readMibBackwards)
      searchDialog.show(fm, SEARCH_TAG)

      // EVENTS LAYER CODE STARTS HERE
      EventBus.getDefault().post(LongPressEvent())
      // EVENTS LAYER CODE ENDS HERE
      return true
    } else if (id == R.id.logoutActionItem) {
      if (resources.getBoolean(R.bool.app_enable_initial_page)) {
        mLoginPreferences!!.removeSessionTokenKey()
        mLoginPreferences!!.removeSessionToken()
        // recreate runs onCreate again with the session token gone.
        this.recreate()
      }
      return true
    }
    return super.onOptionsItemSelected(item)
  }

  override fun onPause() {
    super.onPause()
    if (mAlertDialog != null) {
      if (mAlertDialog!!.isShowing) {
        mAlertDialog!!.dismiss()
      }
    }
  }

  override fun onPostCreate(savedInstanceState: Bundle?) {
    super.onPostCreate(savedInstanceState)
    // Sync the toggle state after onRestoreInstanceState has occurred.
    mDrawerToggle.syncState()
  }

    /**
     * Rebuilds menu visibility on every invalidate. With the drawer open, the whole item group is
     * hidden. Otherwise, when mMenuItemVisibility is 0, TOC, playlist, bookmarks and search follow
     * the loaded issue, print follows the HTML fragment's path and the fixed items are hidden,
     * while sharing and logout follow the app config once the fulfillment service has it. Any
     * other value hides the group.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        LogUtils.d(LOG_TAG, "onPrepareOptionsMenu mMenuItemVisibility:$mMenuItemVisibility")
        val currentAppConfig: AppConfig?
        var currentLogoutType: Int
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            menu.setGroupVisible(R.id.menuItemGroup, false)
        } else {
            menu.setGroupVisible(R.id.menuItemGroup, mMenuItemVisibility == 0)
            if (mMenuItemVisibility == 0) {
                val contentFragment = supportFragmentManager
                    .findFragmentByTag(resources
                        .getString(R.string.nowreading_title)) as? ContentFragment
                var hasTOC = false
                var hasPlaylistMedia = false
                var hasBookmarks = false
                var isIssueSearchable = false

                val mibIssue = contentFragment?.mibIssue

                if (contentFragment != null && mibIssue != null) {
                    hasTOC = mibIssue.hasTOC()
                    hasPlaylistMedia = mibIssue.hasPlaylistMedia()
                    hasBookmarks = mibIssue.isBookmarksEnabled
                    isIssueSearchable = mibIssue.isSearchEnable
                }

                var flag = false
                // Print is offered only for brands that enable it, and only when the HTML fragment
                // has a non-empty content path.
                if (resources.getBoolean(R.bool.brand_enable_print_html)) {
                    if (supportFragmentManager.findFragmentByTag(resources
                            .getString(R.string.non_mib_content_title)) != null) {
                        val htmlContent = supportFragmentManager
                            .findFragmentByTag(resources
                                .getString(R.string.non_mib_content_title)) as ZipReaderFragment
                        flag = if (htmlContent.contentPath != null && htmlContent.contentPath != ""
                        ) {
                            true
                        } else {
                            false
                        }
                    }
                }

                val tocActionItem = menu.findItem(R.id.tocActionItem)
                if (tocActionItem != null) {
                    tocActionItem.isVisible = hasTOC
                }
                val playlistActionItem = menu.findItem(R.id.playlistActionItem)
                if (playlistActionItem != null) {
                    playlistActionItem.isVisible = hasPlaylistMedia
                }

                val bookmarksActionItem = menu.findItem(R.id.bookmarksActionItem)
                if (bookmarksActionItem != null) {
                    bookmarksActionItem.isVisible = hasBookmarks
                }

                val printItem = menu.findItem(R.id.printPageItem)
                if (printItem != null) {
                    printItem.isVisible = flag
                }

                val searchActionItem = menu.findItem(R.id.searchActionItem)
                if (searchActionItem != null) {
                    searchActionItem.isVisible = isIssueSearchable
                }

                val refresh = menu.findItem(R.id.refresh)
                if (refresh != null) {
                    refresh.isVisible = false
                }
                val logOutMenuActionItem = menu.findItem(R.id.logoutActionItem)
                if (logOutMenuActionItem != null) {
                    logOutMenuActionItem.isVisible = false
                }

                val menuSearchItem = menu.findItem(R.id.search)
                if (menuSearchItem != null) {
                    menuSearchItem.isVisible = false
                }

                val menuLogoutUserItem = menu.findItem(R.id.logout_user)
                if (menuLogoutUserItem != null) {
                    menuLogoutUserItem.isVisible = false
                }
                val menuShareItem = menu.findItem(R.id.share)
                if (menuShareItem != null) {
                    menuShareItem.isVisible = false
                }
                // Share is hidden first and shown again below only when the config allows it.
                mShareMenuItem!!.isVisible = false

                if (mSettingsMenuItem != null) {
                    mSettingsMenuItem!!.isVisible = false
                }
                if (isFulfillmentServiceBound()) {
                    val service = mFulfillmentBinder!!.service
                    if (service.isAppConfigReceived) {
                        currentAppConfig = mFulfillmentBinder!!.service.mAppConfig
                        if (currentAppConfig != null) {
                            if (contentFragment != null && contentFragment.isVisible) {
                                mShareMenuItem!!.isVisible = currentAppConfig.isSharingEnabled
                            }
                            mLogoutEnabled = currentAppConfig.isLogoutEnabled
                            mLogoutType = currentAppConfig.logoutType
                            currentLogoutType = mLogoutType
                            if (mLogOutMenuItem != null) {
                                // Logout shows only when the config enables it and the logout type
                                // is 1.
                                if (mLogoutEnabled
                                    && currentLogoutType == 1
                                ) {
                                    mLogOutMenuItem!!.isVisible = true
                                } else {
                                    mLogOutMenuItem!!.isVisible = false
                                }
                            }
                        }
                    }
                }
            }
        }
        return super.onPrepareOptionsMenu(menu)
    }


    /**
     * The menu is rebuilt on every resume, so it reflects changes made while paused.
     */
    override fun onResume() {
        super.onResume()

        invalidateOptionsMenu()
    }

    /**
     * Saves what onCreate restores: the action bar visibility and color, whether a navigation
     * fragment was visible, and the grid content path.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(ACTION_BAR_VISIBLE_KEY, getSupportActionBar()!!.isShowing)
        outState.putInt(ACTION_BAR_BACKGROUND_COLOR_KEY, mActionBarDrawable.color)
        outState.putBoolean(WAS_NAV_FRAGMENT_VISIBLE, fragVisibleStatus())
        outState.putString(GRID_CONTENT_PATH, gridContentPath)
        super.onSaveInstanceState(outState)
    }

    /**
     * Logs an Article Shared event with the issue, the article name and the chosen target
     * component, and adds a Vertical share row to the local database. Nothing is logged for PDF
     * content. The now-reading fragment and its issue must exist.
     */
    override fun onShareTargetSelected(
        source: AlvaVexShareActionProvider,
        intent: Intent,
    ): Boolean {

        val contentFragment = supportFragmentManager
            .findFragmentByTag(resources
                .getString(R.string.nowreading_title)) as ContentFragment
        if (!mPdfContent) {

            // Send Analytics
            val event = AnalyticsEvent()
            event.mEventDescription = "Article Shared"
            event.mParameters["issue"] = contentFragment.mibIssue!!.issueGUID
            val verticalList = contentFragment.mibIssue!!.verticalList
            var element: VerticalListElement? = null
            // An unset vertical (-1), or one past the end of the list, logs an empty article name
            // and a null vertical id.
            if (mCurrentVertical >= 0 && mCurrentVertical < verticalList.size) {
                element = verticalList[mCurrentVertical]
            }
            val elementName: String = if (element != null) element.name else ""
            event.mParameters["article"] = elementName
            event.mParameters["method"] = intent.component!!.flattenToShortString()
            EventBus.getDefault().post(event)

            // send DB events
            val vert_share_event = VerticalEvents()
            vert_share_event.setAnalytics_event_id(AlvaVexAnalyticsEvents()
                .getEventId("Vertical share"))
            vert_share_event.setIssue_id(IssueIdFromPath
                .getIssueID(contentFragment.mibIssue!!.mibPath))
            vert_share_event.setVertical_id(element?.id)
            PushEventInDB.getInstance().insertInDB(this, vert_share_event)

        }
        return false
    }

    /**
     * A compress dialog restored after compression has already ended is dismissed. The favorites
     * service is bound here for the visible lifetime and unbound in onStop.
     */
    override fun onStart() {
        super.onStart()
        val dialog: Dialog? = mCompressProgressDialog!!.dialog
        if (dialog != null && dialog.isShowing) {
            val isCompressing = mMIBCompressor!!.isCompressing
            if (!isCompressing) {
                mCompressProgressDialog!!.dismissAllowingStateLoss()
            }
        }

        // Bind the favorites service
        val favIntent = Intent(applicationContext,
            FavoritesService::class.java)
        bindService(favIntent, mConnection,
            Context.BIND_AUTO_CREATE)

        isMagActivityActive = true
    }


    /**
     * Logs an application exit, queues one AnalyticsDataPushService run and stops the hourly
     * alarm, which onCreate sets again on the next creation.
     */
    override fun onStop() {
        super.onStop()
        unbindService(mConnection)
        isMagActivityActive = false
        pagerItemLastPos = 0

        // send DB events
        val event = AppEvents().apply {
            analytics_event_id = AlvaVexAnalyticsEvents().getEventId("Application exit")
        }
        PushEventInDB.getInstance().insertInDB(this, event)

        val intent = Intent(this, AnalyticsDataPushService::class.java)
        AnalyticsDataPushService.enqueueWork(this, intent)
        alarmMgr.cancel(wakeAnalyticsPushIntent)
    }

    /**
     * When focus returns, the system UI follows the action bar: shown when the bar shows, hidden
     * otherwise.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            val actionBar = getSupportActionBar()
            if (actionBar == null) {
                val event = ScrubberEvent()
                event.mAction = "off"
                onEvent(event)
            }
            if (mSystemUiHider != null) {
                if (actionBar!!.isShowing) {
                    mSystemUiHider!!.show()
                } else {
                    mSystemUiHider!!.hide()
                }
            }
        }
    }


    /**
     * Removes a visible grid page and pops its back stack entry. Going back plays the exit
     * animations at index 2 and 3 of the stored transition, which startPage saved from the page's
     * transition.
     */
    fun removeGridFragment(gridFragment: BaseFragment, backPage: Boolean) {
        if (gridFragment.isVisible) {
            if (backPage) {
                supportFragmentManager
                    .beginTransaction()
                    .setCustomAnimations(
                        GridAppContentSingleton.getInstance()
                            .transitionType[2],
                        GridAppContentSingleton.getInstance()
                            .transitionType[3]
                    )
                    .remove(gridFragment)
                    .commit()
            } else {
                supportFragmentManager.beginTransaction().remove(gridFragment).commit()
            }
            supportFragmentManager.popBackStack()
            gridFragCount = 0

        }
    }

    /**
     * Locks the drawer closed or unlocks it and resyncs the toggle icon; the toggle is told
     * LOCK_MODE_UNLOCKED in both branches.
     */
    fun setDrawerState(isEnabled: Boolean) {
        if (isEnabled) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            mDrawerToggle.onDrawerStateChanged(DrawerLayout.LOCK_MODE_UNLOCKED)
            mDrawerToggle.syncState()
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            mDrawerToggle.onDrawerStateChanged(DrawerLayout.LOCK_MODE_UNLOCKED)
            mDrawerToggle.syncState()
        }
    }

    /**
     * Returns true for issues whose navigation type is LinksNoChrome. The now-reading fragment and
     * its issue must exist.
     */
    fun shouldHideChrome(): Boolean {
        val cf = supportFragmentManager
            .findFragmentByTag(resources
                .getString(R.string.nowreading_title)) as ContentFragment

        val isNoChrome =
            cf.mibIssue!!.navigationType == MIBIssue.NavigationType.LinksNoChrome
        return isNoChrome

    }

    /**
     * Draws the navigation_icon_view layout into a bitmap through the drawing cache and sets it as
     * the toolbar navigation icon. The view is measured without constraints, so the bitmap has the
     * layout's natural size.
     */
    @SuppressLint("ResourceType")
    fun showNavigationIconWithAppIcon(name: String?) {

        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view =
            inflater.inflate(R.layout.navigation_icon_view, null, false)
        val imageView = view.findViewById<View>(R.id.toolbar_app_icon) as ImageView
        imageView.setImageResource(R.drawable.app_icon)
        view.isDrawingCacheEnabled = true
        view.measure(MeasureSpec.makeMeasureSpec(0,
            MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        view.buildDrawingCache(true)
        val drawable = BitmapDrawable(resources,
            Bitmap.createBitmap(view.drawingCache))
        mDrawerToggle.setDrawerIndicatorEnabled(false)
        if (resources.getBoolean(R.bool.brand_enable_new_ui)) {
            mActionBarDrawable.color = resources.getColor(R.color.brand_action_bar_color)
        } else {
            mActionBarDrawable.color = resources.getColor(R.color.solid_grey_40)
        }
        mToolbar!!.background = mActionBarDrawable

        toolbarTitle?.text = name
        mToolbar!!.navigationIcon = drawable
        // With the open-drawer-on-arrow flag set, a tap opens the drawer, or goes back if the
        // drawer is already open, unless the first page item is a single issue in grid. Otherwise
        // the tap goes back.
        mToolbar!!.setNavigationOnClickListener {
            if (resources.getBoolean(R.bool.brand_enable_open_drawer_on_arrow)
                && (mSemblePageAdapter?.getPageItem(0)?.gridAppContentType !=
                    GridAppContentType.SINGLE_ISSUE_IN_GRID)
            ) {
                mDrawerToggle.setDrawerIndicatorEnabled(true)
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerToggle.syncState()
                    onBackPressed()
                } else {
                    mDrawerLayout.openDrawer(Gravity.START)
                }
            } else {
                mDrawerToggle.setDrawerIndicatorEnabled(true)
                onBackPressed()
            }
        }
    }

    /**
     * Opens the page with the given identifier.
     *
     * @param pageId Id of the page to display
     * @param transition Transition animation type when opening page.
     * @param article Article to show in an article grid page, or null
     * @param type The fragment is only added to the content frame when this is the now-reading title
     *
     * @return false if no page info was found, true otherwise
     */
    fun startPage(pageId: String, transition: Int, article: Article?, type: String?): Boolean {
        // The first page started after grid data was loaded is recorded in the FontDirectory
        // preferences, and loadGridContent clears that file.
        val pageContentDirectory = getPageContentDirectory(pageId)

        // Save the first pageContentDirectory
        if (gridSharedPreferences.getString("FirstpageContentDirectory", null) == null) {
            val preferencesEditor = gridSharedPreferences.edit()
            preferencesEditor.putString("FirstpageContentDirectory", pageContentDirectory.toString())
            preferencesEditor.commit()
        }

        // Get the page data
        val pageInfo = getPageInfo(pageId) ?: run {
            LogUtils.w(LOG_TAG, "startPage: Unable to get page info")
            return false
        }

        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()

        // Determine the page type
        val pageType = pageInfo.pageType
        // An article always gives an ArticleGridPageFragment. Otherwise GeckoPage gives a
        // GridPageFragment, and PDFPage opens the file in an external viewer; any other type keeps
        // the previous gridContentFragment.
        if (article != null) {
            gridContentFragment = ArticleGridPageFragment.newInstance(
                pageId, pageContentDirectory.toString(), transition, article)
        } else if ("GeckoPage" == pageType) {
            gridContentFragment = GridPageFragment.newInstance(pageId, pageContentDirectory.toString(), transition)
        } else if ("PDFPage" == pageType) {
            gridContentFragment =null

            //Open the PDF in an external viewer
            val filePath: File = File(pageContentDirectory, pageInfo.pdfFileName!!)
            // The URI is built by hand from the <package>.fileprovider authority and the file's
            // path.
            val getPDFfile : Uri = Uri.parse("content://${packageName}.${PROVIDER_PACKAGE}${filePath.path}")

            val pdfIntent = Intent(Intent.ACTION_VIEW)
            pdfIntent.setDataAndType(getPDFfile, "application/pdf")
            pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    or Intent.FLAG_ACTIVITY_NO_HISTORY)
            pdfIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (pdfIntent.resolveActivity(packageManager) != null) {
                startActivity(pdfIntent)
                // pdfToIssue is set to 1 only when a viewer was found and started.
                GridAppContentSingleton.getInstance().pdfToIssue  = 1
            }
        }

        // Make sure we have a fragment to display
        val gridFragment = gridContentFragment ?: return true

        GridAppContentSingleton.getInstance().gridFragment = gridFragment
        // A transition of 0 keeps the previous transition style, which removeGridFragment later
        // uses for exit animations.
        if (transition != 0) {
            GridAppContentSingleton.getInstance().transitionType = PageTransition.getTransitionStyle(transition)
        }

        // The fragment is added only for the now-reading type. For other types the page is created
        // and registered in the singleton but not shown.
        if(type == resources.getString(R.string.nowreading_title)){
            if (transition != 0) {
                val anim = PageTransition.getTransitionStyle(transition)
                fragmentTransaction.setCustomAnimations(
                    anim[0],
                    anim[1]
                )
            }

            // Add the new fragment to the content frame and go
            fragmentTransaction.add(R.id.content_frame, gridFragment, resources.getString(R.string.grid_content))
            fragmentTransaction.addToBackStack(resources.getString(R.string.grid_content))
            fragmentTransaction.commit()
        }
        return true
    }

    /** A link of a grid page opens the page it points at, with the article of an article page. */
    fun onEventMainThread(event: LinkEvent) {
        // A link with no target or source, or with no matching entry in the source page's links,
        // is ignored.
        val pageId = getPageId(event.targetId ?: return, event.sourcePageId ?: return) ?: return
        startPage(pageId, event.transition, event.article, resources.getString(R.string.nowreading_title))
    }

    /**
     * Updates visibility of the ActionBar along with the Scrubber view (if
     * present).<br/>
     * <b>NOTE: </b>If the current view is not also showing a Scrubber then the
     * ActionBar will be toggled on its own.
     */
    fun toggleScrubberActionBar() {
        // With a scrubber present, both are hidden only when both are showing. Otherwise both are
        // shown, and the scrubber selection moves to the pager's current item.
        val ab = supportActionBar
        val scrubber = findViewById<View>(R.id.scrubber_drawer)
        val drawer: SlidingDrawer? = if (scrubber is ScrubberDrawer) scrubber else null

        //if there is no scrubber drawer, just toggle the actionbar
        if (drawer == null) {
            if (ab!!.isShowing) {
                ab.hide()
                mSystemUiHider!!.hide()
            } else {
                ab.show()
                mSystemUiHider!!.show()
            }
            return
        }

        //otherwise toggle both
        if (ab!!.isShowing && drawer.isOpened) {
            ab.hide()
            drawer.animateClose()
            mSystemUiHider!!.hide()
        } else {
            ab.show()
            drawer.animateOpen()

            mSystemUiHider!!.show()

            //sync the scrubber selection with the pager
            val pager = findViewById<View>(R.id.pager) as ViewPager
            val position = pager.currentItem
            val scrubberView = findViewById<View>(R.id.scrubber) as ScrubberView
            scrubberView.setSelection(position)
        }
    }

    /**
     * Updates the ShareIntent's data.
     */
    fun updateShareIntent() {
        //Acquire the current issue
        val fm = supportFragmentManager
        // Builds the share extras for the current vertical: a JPEG screenshot cached as
        // vertical_N.jpg, the vertical's custom sharing file, a subject and a text link. PDF
        // content is handed to pdfContentShareIntent instead. The now-reading fragment must exist.
        val contentFragment = fm.findFragmentByTag(resources.getString(R.string.nowreading_title)) as ContentFragment
        val issue = contentFragment.mibIssue

        //PDF content has its own share intent
        if (mPdfContent)
        {
            pdfContentShareIntent()
            return
        }

        //Only continue if we have a valid vertical to share.
        if (mCurrentVertical >= 0 && mCurrentVertical <= issue!!.verticalList.size - 1) {
            //Check for a cached screenshot that we've created already.
            val screenshot = File(
                externalCacheDir.toString() + File.separator + "vertical_" + mCurrentVertical + ".jpg")

            // Start adding the extras to the existing share intent.
            val extra = Bundle()
            // Make and cache the screenshot if it doesn't exist.
            if (!screenshot.exists()) {
                // The screenshot is drawn from the issue view at its current size and saved as a
                // JPEG at quality 70. A zero-sized view makes createBitmap throw
                // IllegalArgumentException and ends the share update, while an unwritable file
                // switches the type to plain/text.
                var streamy: FileOutputStream? = null
                try {
                    val collection = findViewById<View>(R.id.issueViewFrame)
                        ?: return
                    val bitmap = Bitmap.createBitmap(
                        collection.width,
                        collection.height, android.graphics.Bitmap.Config.ARGB_8888
                    )
                    val canvas = Canvas(bitmap)
                    collection.layout(0, 0, collection.width, collection.height)
                    collection.draw(canvas)
                    streamy = FileOutputStream(screenshot)
                    bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 70, streamy)
                    collection.requestLayout()
                    collection.invalidate()
                } catch (ignored: IllegalArgumentException) {
                    return
                } catch (ignored: FileNotFoundException) {
                    mShareIntent!!.setType("plain/text")
                } catch (ignored: OutOfMemoryError) {
                    return
                } finally {
                    try {
                        if (streamy != null) {
                            streamy.flush()
                            streamy.close()
                        }
                    } catch (ignored: IOException) {
                        mShareIntent!!.setType("plain/text")
                    }
                }
            }
            // Parsing the vertical's layout needs the scale factor derived from the issue size and
            // the display.
            val mibSize = IssueSize(issue.issueHeight, issue.issueWidth)
            val scaleFactor = RenderUtils.calcScaleFactor(resources.displayMetrics, mibSize)

            //Parse the vertical to read its sharing URLs.
            val verticalXmlDir =
                issue.mibPath + "/verticals/" + (issue.verticalList[mCurrentVertical] as VerticalListElement).link
            val vertical: Vertical? = try {
                VerticalParser.parse(
                    verticalXmlDir + "/vertical.xml",
                    resources.configuration.orientation,
                    true, scaleFactor, issue.mibPath, issue.issueGUID
                )
            } catch (e: SAXException) {
                LogUtils.d(LOG_TAG, e.message)
                null
            }

            //Get the custom sharing URL and add it as an attachment.
            if (vertical!!.verticalCustomSharingURL != null && !TextUtils.isEmpty(vertical.verticalCustomSharingURL)
                && vertical.verticalCustomSharingURL.length > 0
            ) {
                // With a custom sharing file, that file and the screenshot, if present, are
                // attached; without one, only the screenshot is.
                val customURL = File(vertical.verticalCustomSharingURL)

                //Add the important files
                mFiles = ArrayList<File>()
                mFiles!!.add(customURL)
                if (screenshot.exists()) mFiles!!.add(screenshot)

                //Create the Uri's for the intent.
                mUris = ArrayList<Uri>()
                for (file in mFiles!!) {
                    val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        FileProvider.getUriForFile(this, "$packageName.provider", file)
                    else
                        Uri.fromFile(file)

                    mUris!!.add(uri)
                }

                //Add the Uris to the intent.
                extra.putParcelableArrayList(Intent.EXTRA_STREAM, mUris)
            } else if (screenshot.exists()) {
                mUris = ArrayList<Uri>()

                //Create the Uri for the intent.
                val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    FileProvider.getUriForFile(this, "$packageName.provider", screenshot)
                else
                    Uri.fromFile(screenshot)

                mUris!!.add(uri)

                //Add the Uris to the intent
                extra.putParcelableArrayList(Intent.EXTRA_STREAM, mUris)
            }


            // Prepare the additional information from the vertical
            val subject = StringBuilder()
                .append((issue.verticalList[mCurrentVertical] as VerticalListElement).name)
                .append(" from ")
                .append(issue.brand)
                .append(if (issue.releasedAt != null) ", " + issue.releasedAt else "")
                .toString()
            // Example subject: <vertical name> from <brand>, <release date>; the date part is left
            // out when releasedAt is null.
            extra.putString(Intent.EXTRA_SUBJECT, subject)

            //Set the text that accompanies the intent using the following priority:
            //1) Vertical's custom url
            //2) Sharing URL from the app config
            //3) Kindle/Android URL.
            val config: AppConfig? = mFulfillmentBinder?.service?.mAppConfig
            if (vertical.sharingURL != null && vertical.sharingURL.toString().length > 0) {
                val data = vertical.sharingURL
                extra.putString(Intent.EXTRA_TEXT, data.toString())
            } else if (config != null && !TextUtils.isEmpty(config.sharingUrl) && config.sharingUrl!!.length > 0) {
                val data = config.sharingUrl
                extra.putString(Intent.EXTRA_TEXT, data)
            } else if (MIBUtils.isKindle())
                extra.putString(Intent.EXTRA_TEXT, "http://www.amazon.com/gp/mas/dl/android?p=$packageName")
            else
                extra.putString(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=$packageName")

            // Clear the existing extras and add in the new ones.
            mShareIntent!!.replaceExtras(extra)
        }
    }


    /**
     * In this overload chain, each shorter newContentFragmentFromMIB fills in the missing
     * arguments (start -1, null vertical, block or URL) and ends in the seven-argument version.
     */
    fun newContentFragmentFromMIB(
        s: String?, mibUrl: String?, isSingleIssue: Boolean, readMibBackwards: Boolean) {
        newContentFragmentFromMIB(
            s, -1, null, null, mibUrl, isSingleIssue, readMibBackwards
        )
    }

    open fun newContentFragmentFromMIB(
        s: String?, startPosition: Int, isSingleIssue: Boolean, readMibBackwards: Boolean) {
        newContentFragmentFromMIB(
            s, startPosition, null, null, isSingleIssue, readMibBackwards
        )
    }

    fun newContentFragmentFromMIB(
        s: String?, startPosition: Int, mibUrl: String?, isSingleIssue: Boolean,
        readMibBackwards: Boolean) {
        newContentFragmentFromMIB(
            s, startPosition, null, null, mibUrl, false, readMibBackwards
        )
    }

    fun newContentFragmentFromMIB(
        s: String?, startPosition: Int, verticalId: String?, blockId: String?,
        isSingleIssue: Boolean, readMibBackwards: Boolean) {
        newContentFragmentFromMIB(
            s, startPosition, verticalId, blockId, null, false, readMibBackwards
        )
    }

    /**
     * Replaces the reading fragment. The old one and the tracked vertical fragments are removed,
     * screenshots are deleted and the back stack entry is popped, then a new ContentFragment is
     * added. A start position other than -1 is stored for the path, a vertical id becomes a sticky
     * jump event, and the toolbar gets a back button when a path is given.
     */
    fun newContentFragmentFromMIB(
        s: String?,
        startPosition: Int,
        verticalId: String?,
        blockId: String?,
        mibUrl: String?,
        isSingleIssue: Boolean,
        readMibBackwards: Boolean
    ) {
        val supportFragmentManager: FragmentManager = getSupportFragmentManager()
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        var contentFragment: ContentFragment? = supportFragmentManager.findFragmentByTag(
            getResources().getString(R.string.nowreading_title)
        ) as? ContentFragment
        if (contentFragment != null) {
            transaction.remove(contentFragment)
            var index = 0
            while (index < mVerticalFragments!!.size) {
                val fragment: Fragment? = mVerticalFragments!![index].get()
                if (fragment != null) {
                    transaction.remove(fragment)
                }
                index++
            }
            mVerticalFragments!!.clear()
            ImageLoader.getInstance().clearMemoryCache()
            transaction.commit()
        }
        deleteVerticalScreenshots()
        supportFragmentManager.popBackStack(
            getResources().getString(R.string.nowreading_title),
            FragmentManager.POP_BACK_STACK_INCLUSIVE
        )
        val newTransaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        // Start positions are stored per path in their own preference file, with the path as the
        // key and the position as the value.
        if (startPosition != -1) {
            getSharedPreferences(ContentFragment.START_POSITION_PREFERENCE, 0).edit()
                .putInt(s, startPosition).apply()
        }
        contentFragment = ContentFragment.newInstance(s, mibUrl, readMibBackwards)
        newTransaction.add(
            R.id.content_frame,
            contentFragment,
            getResources().getString(R.string.nowreading_title)
        )
        newTransaction.addToBackStack(getResources().getString(R.string.nowreading_title))
        newTransaction.commit()
        if (mibUrl != null) {
            if (getResources().getBoolean(R.bool.brand_enable_new_ui)) {
                mActionBarDrawable.setColor(
                    getResources().getColor(R.color.brand_action_bar_color)
                )
            } else {
                mActionBarDrawable
                    .setColor(getResources().getColor(R.color.custom_actionbar_background_color))
            }
        }
        val scrubberEvent: ScrubberEvent = ScrubberEvent()
        scrubberEvent.mAction = "off"
        onEvent(scrubberEvent)
        if (verticalId != null) {
            val jumpEvent: JumpEvent = JumpEvent()
            jumpEvent.mPath = "/" + verticalId
            if (blockId != null) {
                jumpEvent.mPath = jumpEvent.mPath + "/" + blockId
            }
            // postSticky keeps the jump until a subscriber registers, so the ContentFragment
            // created above still receives it. Example: vertical v2 with block b7 gives the path
            // /v2/b7.
            EventBus.getDefault().postSticky(jumpEvent)
        }
        if (s != null) {
            enableActionBackButton(true, null)
        }
        // The call from showDemoMIB matches this combination (null path, start 0, nothing else),
        // which restores the drawer icon.
        if (s == null && startPosition == 0 && verticalId == null && blockId == null && mibUrl == null) {
            enableActionBackButton(false, null)
        }
    }

    /**
     * Only the on action is handled. It opens the scrubber and shows the action bar and system UI,
     * each only if it is hidden.
     */
    fun onEvent(scrubberEvent: ScrubberEvent) {
        val actionBar: ActionBar? = getSupportActionBar()
        val sliderDrawer: SlidingDrawer? =
            findViewById<View?>(R.id.scrubber_drawer) as? ScrubberDrawer
        if (scrubberEvent.mAction.equals("on", true)) {
            if (sliderDrawer != null && !sliderDrawer.isOpened) {
                sliderDrawer.animateOpen()
            }
            if (actionBar != null && !actionBar.isShowing) {
                actionBar.show()
            }
            if (!mSystemUiHider!!.isVisible()) {
                mSystemUiHider!!.show()
            }
        }
    }

    /**
     * A long press on a PDF image toggles only the action bar and system UI. Other long presses
     * toggle the scrubber as well, unless the issue hides chrome.
     */
    fun onEvent(longPressEvent: LongPressEvent) {
        if (longPressEvent.isPdfImageLongPress || !shouldHideChrome()) {
            if (longPressEvent.isPdfImageLongPress) {
                val actionBar: ActionBar? = getSupportActionBar()
                if (actionBar!!.isShowing()) {
                    actionBar.hide()
                    mSystemUiHider!!.hide()
                    return
                }
                actionBar.show()
                mSystemUiHider!!.show()
                return
            }
            toggleScrubberActionBar()
        }
    }

    /**
     * A non-zero start vertical opens at that position. Otherwise the issue opens with start -1,
     * jumps to the event's vertical and block ids, and always reads forwards.
     */
    fun onEventMainThread(loadNewMIBEvent: LoadNewMIBEvent) {
        if (loadNewMIBEvent.mMIBPath != null) {
            if (loadNewMIBEvent.mReadMibBackwards) {
                mReadMibBackwards = loadNewMIBEvent.mReadMibBackwards
            }
            disableLayoutBehaviour()
            if (loadNewMIBEvent.mStartVertical != 0) {
                newContentFragmentFromMIB(
                    loadNewMIBEvent.mMIBPath!!,
                    loadNewMIBEvent.mStartVertical,
                    loadNewMIBEvent.mUrl,
                    isSingleIssue,
                    mReadMibBackwards
                )
            } else {
                newContentFragmentFromMIB(
                    loadNewMIBEvent.mMIBPath,
                    -1,
                    loadNewMIBEvent.mStartVerticalId,
                    loadNewMIBEvent.mStartBlockId,
                    loadNewMIBEvent.mUrl,
                    isSingleIssue,
                    false
                )
            }
        }
    }

    /**
     * Ignored once the activity is finishing or destroyed.
     */
    fun onEventMainThread(loadDemoMIBEvent: LoadDemoMIBEvent) {
        if (!isFinishing() && !isDestroyed()) {
            showDemoMIB(false)
        }
    }

    /**
     * Destinations are command/action paths. scrubber/<action> goes to the scrubber handler,
     * share/open updates the share intent and opens a chooser, toc/... and bookmarks/... open,
     * close or toggle their dialog, and search/open shows search. Single-segment and unknown
     * destinations do nothing.
     */
    open fun onEvent(internalLinkEvent: InternalLinkEvent) {
        // Split on "/" and drop trailing empty segments
        val parts: Array<String> = internalLinkEvent.mDestination.split("/".toRegex())
            .dropLastWhile { it.isEmpty() }.toTypedArray()
        var tag: String?
        if (parts.size > 1 && parts[0].equals("scrubber", true)) {
            val scrubberEvent: ScrubberEvent = ScrubberEvent()
            scrubberEvent.mAction = parts[1]
            onEvent(scrubberEvent)
        } else {
            if (parts.size > 1 && parts[0].equals("share", true)) {
                if (parts[1].equals("open", true)) {
                    updateShareIntent()
                    startActivity(
                        Intent.createChooser(
                            mShareIntent,
                            getResources().getString(R.string.shareactionprovider_share_with_application)
                        )
                    )
                }
            } else {
                if (parts.size > 1 && parts[0].equals("toc", true)) {
                    val supportFragmentManager: FragmentManager = getSupportFragmentManager()
                    val existingFragment: Fragment? = supportFragmentManager.findFragmentByTag(TOC_TAG)
                    if (parts[1].equals("open", true)) {
                        tag = TOC_TAG
                    } else {
                        // For any action other than open, a close, an unknown action or an already
                        // open dialog removes the dialog if present and stops. Only toggle with no
                        // dialog open falls through to show it, so toc/toggle sent twice first
                        // shows and then removes the TOC.
                        if (parts[1].equals(
                                "close",
                                true
                            ) || !parts[1].equals("toggle", true) || existingFragment != null
                        ) {
                            if (existingFragment != null) {
                                supportFragmentManager.beginTransaction().remove(existingFragment)
                                    .commitAllowingStateLoss()
                                return
                            }
                            return
                        }
                        tag = TOC_TAG
                    }
                    val contentFragment: ContentFragment =
                        supportFragmentManager.findFragmentByTag(
                            getResources().getString(R.string.nowreading_title)
                        ) as ContentFragment
                    val mibIssue = contentFragment.mibIssue!!
                    // A TOC dialog is shown only when the issue has a table of contents.
                    if (mibIssue.getTOC() != null) {
                        TableOfContentFragment.newInstance(mibIssue)
                            .show(getSupportFragmentManager(), tag)
                        return
                    }
                    return
                }
                if (parts.size > 1 && parts[0].equals("bookmarks", true)) {
                    val supportFragmentManager: FragmentManager = getSupportFragmentManager()
                    val existingFragment: Fragment? =
                        supportFragmentManager.findFragmentByTag(BOOKMARKS_TAG)
                    if (parts[1].equals("open", true)) {
                        tag = BOOKMARKS_TAG
                    } else {
                        if (parts[1].equals(
                                "close",
                                true
                            ) || !parts[1].equals("toggle", true) || existingFragment != null
                        ) {
                            if (existingFragment != null) {
                                supportFragmentManager.beginTransaction().remove(existingFragment)
                                    .commitAllowingStateLoss()
                                return
                            }
                            return
                        }
                        tag = BOOKMARKS_TAG
                    }
                    // Fullscreen bookmarks are added as a fragment with a back stack entry;
                    // otherwise they are shown as a dialog.
                    if (mBookmarksFullscreen) {
                        val transaction: FragmentTransaction = supportFragmentManager
                            .beginTransaction()
                        transaction.add(FavoritesDialog.newInstance(), tag)
                            .addToBackStack(null as String?).commit()
                        return
                    }
                    FavoritesDialog.newInstance().show(getSupportFragmentManager(), tag)
                    return
                }
                if (parts.size > 1 && parts[0].equals("search", true)) {
                    if (parts[1].equals("open", true)) {
                        val contentFragment: ContentFragment =
                            getSupportFragmentManager().findFragmentByTag(
                                getResources().getString(R.string.nowreading_title)
                            ) as ContentFragment
                        SearchTextFragment.newInstance(
                            contentFragment.mibIssue,
                            contentFragment.readMibBackwards
                        ).show(getSupportFragmentManager(), SEARCH_TAG)
                        return
                    }
                    return
                }
                return
            }
        }
    }

    fun onEventMainThread(audioPlaylistEvent: AudioPlaylistEvent) {
        if (mAudioPlaylistPlayer != null) {
            mAudioPlaylistPlayer!!.handleEvent(audioPlaylistEvent)
        }
    }

    /**
     * Any non-zero visibility makes onPrepareOptionsMenu hide the menu item group.
     */
    fun onEventMainThread(toggleMenuItemVisibilityEvent: ToggleMenuItemVisibilityEvent) {
        mMenuItemVisibility = toggleMenuItemVisibilityEvent.visibility
        invalidateOptionsMenu()
    }

    fun onEventMainThread(issueAvailableEvent: MIBIssueAvailableEvent) {
        invalidateOptionsMenu()
    }

    fun onEventMainThread(logOutEvent: LogOutEvent) {
        if (logOutEvent.enable) {
            recreate()
        }
    }

    /**
     * Handles only finished events of exactly the DecompressEvent class. On success, the issue
     * opens directly when completion notices are off or the path is the demo; otherwise
     * ReadNowAlertDialogFragment asks first. On failure, the partial folder is deleted and a short
     * toast is shown.
     */
    open fun onEventMainThread(decompressEvent: DecompressEvent?) {
        if (decompressEvent != null
            && decompressEvent.javaClass == DecompressEvent::class.java
            && decompressEvent.isDone
        ) {
            val decompressPath: String? = decompressEvent.mDecompressPath
            if (decompressEvent.result && decompressPath != null) {
                if (!getResources().getBoolean(R.bool.notify_decompress_complete)
                    || decompressPath == getDemoMIBPath()
                ) {
                    newContentFragmentFromMIB(decompressPath, isSingleIssue, false)
                    return
                } else {
                    ReadNowAlertDialogFragment.newInstance(
                        R.string.read_now_title,
                        R.string.read_now_message,
                        decompressPath
                    ).show(getSupportFragmentManager(), null)
                    return
                }
            } else {
                if (decompressPath != null) {
                    val file: File = File(decompressPath)
                    if (file.exists()) {
                        MIBUtils.deleteDir(file)
                    }
                }
                Toast.makeText(
                    getApplicationContext(),
                    R.string.decompress_error_notification_message,
                    0
                ).show()
                return
            }
        }
    }

    /**
     * These two values drive sharing: updateShareIntent and the exit and share analytics read the
     * vertical index, and the PDF flag routes sharing to pdfContentShareIntent.
     */
    fun onEvent(verticalSelectedEvent: VerticalSelectedEvent) {
        mCurrentVertical = verticalSelectedEvent.mPosition
        mPdfContent = verticalSelectedEvent.isPdfContent
    }

    /**
     * The share intent is refreshed only once the menu has created the provider.
     */
    fun onEvent(updateShareEvent: UpdateShareEvent) {
        if (mShareActionProvider != null) {
            updateShareIntent()
            mShareActionProvider!!.setShareIntent(mShareIntent!!)
        }
    }

    /**
     * Registers the connectivity receiver once when asked; the receiver removes itself once the
     * device is online again.
     */
    fun onEvent(networkConnectivityEvent: NetworkConnectivityEvent) {
        if (networkConnectivityEvent.startBroadcastReceiver && !mNetworkReceiverRegistered) {
            registerReceiver(mOnNetworkConnectivityChanged, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
            mNetworkReceiverRegistered = true
        }
    }

    fun onEvent(hideLeftDrawerItemsFullPageIssueLayout: HideLeftDrawerItemsFullPageIssueLayout) {
        if (hideLeftDrawerItemsFullPageIssueLayout.hide) {
            hideLeftDrawerItemsForFullPageIssueLayout()
        }
    }

    /**
     * Subclasses implement fragment switching by name and index, plus the PDF and HTML display
     * hooks that the drawer listener uses.
     */
    abstract fun onEventMainThread(event: SwitchFragmentEvent)
    abstract fun pdfContent(pdfPath: String, pdfName: String?, pdfPageNo: Int)
    abstract fun htmlContentPath(contentPath: String)
    abstract fun switchVisibleFragment(name: String, index: Int)

    /**
     * Requires the compressor set up in onCreate.
     */
    fun compressIssue(uncompressedIssue: String, destFile: String) {
        mMIBCompressor!!.compressFolderToMIB(uncompressedIssue, destFile)
    }


    fun enablePullTORefresh(enable: Boolean) {
        pullToRefreshView.isEnabled = enable
    }

    /**
     * Returns false for every intent.
     */
    override fun onExternalIntent(intent: Intent): Boolean {
        return false
    }

    fun updateAutoDeleteState(isEnabled: Boolean) {
    }


    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    }

    /**
     * A page counts as available when its page.json exists in the page folder.
     */
    override fun isPageAvailable(pageId: String): Boolean {
        return File(getPageContentDirectory(pageId), "page.json").exists()
    }

    /**
     * Requires gridContentPath to be set, since File rejects a null path with a
     * NullPointerException.
     */
    override fun getGridContentDirectory(): File
        = File(gridContentPath)

    /**
     * Each page lives in a subfolder named after its id, so page p1 sits in <grid>/p1.
     */
    override fun getPageContentDirectory(pageId: String): File {
        return File(gridContentDirectory, pageId)
    }

    /**
     * Replaces any earlier navigation click handler on the toolbar, including the one the drawer
     * toggle installed.
     */
    fun handleToolBarBackClick() {
        mToolbar!!.setNavigationOnClickListener { onBackPressed() }
    }

    /**
     * Drawer rows show the icon and title of each Triple and use the title as the view tag. When
     * the brand enables it, the auto-delete row also shows a switch, a days field and a help icon,
     * all bound to the shared preference file.
     */
    open inner class DrawerListAdapter(context: Context, resource: Int, objects: List<Triple<Int, String, Int>>) : ArrayAdapter<Triple<Int, String, Int>>(context, resource, objects) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            val item = super.getItem(position)

            if (convertView == null) {
                convertView = layoutInflater!!.inflate(R.layout.nav_drawer_item, parent, false)
            }

            val itemTextView = convertView!!.findViewById(R.id.navigation_drawer_item_title) as TextView
            val itemImageView = convertView!!.findViewById(R.id.navigation_drawer_item_icon) as ImageView
            val helpImageView = convertView!!.findViewById(R.id.navigation_drawer_help_icon) as ImageView
            val autoDeleteEditText: AppCompatEditText = convertView!!.findViewById(R.id.nav_drawer_new_items_days) as AppCompatEditText
            val autoDeleteSwitch: SwitchCompat = convertView!!.findViewById(R.id.nav_drawer_new_items_toggle) as SwitchCompat

            itemImageView!!.setImageResource(item!!.first)
            itemTextView.text = item.second
            convertView!!.tag = item.second

            val isAutoDeleteEnabled = this@AlvaVexActivity.resources.getBoolean(R.bool.brand_enable_auto_remove_issue)

            if (item.second == resources.getString(R.string.auto_delete_title) && isAutoDeleteEnabled) {
                val defaultNumberOfDays = 30
                val autoRemovePref = mContext!!.getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
                val prefEditor = autoRemovePref.edit()
                val inputManager = this@AlvaVexActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                // Stored values: isAutoDeleteEnabled (default false) and numberOfDays, stored as
                // text (default 30).
                val isDeleteEnabled = autoRemovePref.getBoolean("isAutoDeleteEnabled", false)
                val autoDeleteDefaultDays = autoRemovePref.getString("numberOfDays", defaultNumberOfDays.toString())

                // Let the days field inside the drawer row receive focus.
                parent.descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
                (convertView!! as ViewGroup).descendantFocusability = LinearLayout.FOCUS_BEFORE_DESCENDANTS

                autoDeleteSwitch.visibility = View.VISIBLE
                autoDeleteEditText.visibility = if (isDeleteEnabled) View.VISIBLE else View.GONE
                autoDeleteEditText.setText(autoDeleteDefaultDays)
                autoDeleteSwitch.isChecked = isDeleteEnabled

                autoDeleteEditText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                    val text = autoDeleteEditText.text
                    // Leaving the field empty, blank or at 0 puts 30 back into both the field and
                    // the preferences, so typing 0 and then tapping elsewhere shows 30 again.
                    if (!hasFocus && (text == null || text.toString().trim { it <= ' ' } == "" || Integer.parseInt(text!!.toString().trim { it <= ' ' }) == 0)) {
                        autoDeleteEditText.setText(Integer.toString(defaultNumberOfDays))
                        prefEditor.putString("numberOfDays", "30")
                        prefEditor.apply()
                    }
                }

                // Further edits are saved by AutoDeleteTextWatcher, and AutoDeleteDrawerListener
                // receives the input manager and the field for drawer movements.
                autoDeleteEditText.addTextChangedListener(AutoDeleteTextWatcher(prefEditor))

                this@AlvaVexActivity.mDrawerLayout.addDrawerListener(AutoDeleteDrawerListener(inputManager, autoDeleteEditText))

                autoDeleteSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                    prefEditor.putBoolean("isAutoDeleteEnabled", isChecked)
                    prefEditor.apply()
                    // The keyboard is hidden when the switch changes, and the days field shows
                    // only while auto delete is on.
                    if (inputManager.isAcceptingText) {
                        inputManager.hideSoftInputFromWindow(autoDeleteEditText.windowToken, 0)
                    }
                    autoDeleteEditText.visibility = if (isChecked) View.VISIBLE else View.GONE
                }
                helpImageView.visibility = View.VISIBLE
                helpImageView.setOnClickListener { view -> showAutoDeleteHelp(this@AlvaVexActivity, view) }

            } else {
                autoDeleteEditText.visibility = View.GONE
                autoDeleteSwitch.visibility = View.GONE
                helpImageView.visibility = View.GONE
            }

            return convertView!!
        }

        private fun showAutoDeleteHelp(activity: AlvaVexActivity, view: View) {
            val msgTitle: String? = null
            val msgContent = activity.getString(R.string.help_auto_delete_message)
            val btnTextId = activity.getString(R.string.help_auto_delete_button)
            AlvaVexAlertDialogFragment.newInstance(msgTitle, msgContent, btnTextId, AlvaVexAlertDialogType.NORMAL).show(activity.supportFragmentManager, "AlvaVexAlertDialogFragment")

        }
    }

    /**
     * Asks whether to read a freshly decompressed issue. Yes posts a LoadNewMIBEvent with the
     * path, which this activity handles, and no cancels. The arguments come from newInstance, so
     * the fragment must be created through it.
     */
    class ReadNowAlertDialogFragment : DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val title = arguments!!.getInt("title")
            val msg = arguments!!.getInt("msg")
            val path = arguments!!.getString("path")

            return AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.yes) { di, i ->
                        val event = LoadNewMIBEvent()
                        event.setMMIBPath(path)
                        EventBus.getDefault().post(event)
                    }
                    .setNegativeButton(android.R.string.no) { di, i -> di.cancel() }
                    .create()

        }

        companion object {

            /**
             * Title and message are string resource ids. Storing them with the path in the
             * arguments lets them survive recreation of the dialog.
             */
            fun newInstance(title: Int, msg: Int, path: String): ReadNowAlertDialogFragment {
                val args = Bundle()
                args.putInt("title", title)
                args.putInt("msg", msg)
                args.putString("path", path)

                val fragment = ReadNowAlertDialogFragment()
                fragment.arguments = args
                return fragment
            }
        }
    }
}
