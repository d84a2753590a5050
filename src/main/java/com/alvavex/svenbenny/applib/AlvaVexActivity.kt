package com.alvavex.svenbenny.applib

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Messenger
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.adcolony.sdk.AdColonyInterstitialListener
import com.google.gson.Gson
import com.alvavex.semblekit.ExternalLinkHandler
import com.alvavex.semblekit.SemblePageNavigator
import com.alvavex.svenbenny.applib.fragments.CompressDialogFragment
import com.alvavex.svenbenny.applib.hacks.AlvaVexShareActionProvider
import com.alvavex.svenbenny.applib.util.SystemUiHider
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.MIBCompressor
import com.alvavex.svenbenny.mibkit.utils.MIBDecompressor
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import java.io.File
import java.lang.ref.WeakReference
import rx.subjects.PublishSubject

abstract class AlvaVexActivity : AppCompatActivity(),AlvaVexShareActionProvider.OnShareTargetSelectedListener,FavoriteCallbacks,
        SwipeRefreshLayout.OnRefreshListener,SemblePageNavigator,ExternalLinkHandler {

    companion object {

        /**
         * Lives in the companion object, so one value is shared by every instance of this activity
         * and outlives any single instance; it is not cleared here when an activity is destroyed.
         */
        private var mContext: Context? = null
        private var CONTENT_TAG = ""

        private val LOG_TAG = "AlvaVexActivity"
        private val ACTION_BAR_VISIBLE_KEY = "actionBarVisible"
        private val SHARE_GOOGLEPLUS = "com.google.android.apps.plus"
        private val SHARE_FACEBOOK = "com.facebook.katana"
        private val ACTION_BAR_BACKGROUND_COLOR_KEY = "actionBarBackgroundColor"
        private val WAS_NAV_FRAGMENT_VISIBLE = "issueFragActive"
        private val LOCAL_PREFERENCES = "localPreferences"
        /**
         * Shared across instances like the other companion state, so a value set by one activity
         * is still visible to the next one created.
         */
        private var mTargetParams: Map<String, Any>? = null
        private val COMPRESS_PROGRESS_TAG = "compress_progress"
        private var isPushEnabled = false
        private var isFcmPushEnabled = false
        private val ALLOW_USER_DATA_COLLECTION_KEY = "allowUserDataCollection"
        private var mAdsSharedPreferences: SharedPreferences? = null
        private var mAdsPrefsEditor: SharedPreferences.Editor? = null
        private val AD_PREFERENCE_FILE = "ad_preference_file"
        private val AD_PREFERENCE_FREQUENCY_AD_READ = "ad_frequency_ad_read"
        internal var mAdColonyAppId: String? = null
        internal var mAdColonyZoneId: String? = null
        /**
         * Counts reads across instances because it is companion state; compared against
         * mInterstitialFrequency to decide when an interstitial is due.
         */
        private var mAdsFrequencyCountRead = 0 //stores number of mags or archive items read to show ad mib
        /**
         * Zero until assigned; the read count in mAdsFrequencyCountRead is measured against this
         * value.
         */
        internal var mInterstitialFrequency = 0 //This will determine when the ad should be shown
        internal var mAdColonyListener: AdColonyInterstitialListener? = null
        private val PROVIDER_PACKAGE = "fileprovider"

        val PLAYLIST_PLAYER_TAG = "audioPlaylistPlayer"
        val BOOKMARKS_TAG = "bookmarks"
        val TOC_TAG = "toc"
        val SEARCH_TAG = "search"
        val PLAYLIST_TAG = "playlist"
        val GRID_CONTENT_PATH = "grid_content_path"

        private var PULLTOREFRESH_CALLED = false
        /**
         * Companion state, so it describes whether any instance is running rather than this
         * particular one.
         */
        internal var isMagActivityActive = false //AlvaVex is running
        private var isShareIntentOpen = false
        private var gridFragCount = 0
        private var pagerItemLastPos = 0

    }

    /**
     * Must be assigned before first read; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mAppVersion:String
    private val mGson: Gson = Gson()
    private var mFiles: ArrayList<File>? = null
    private var mUris: ArrayList<Uri>? = null

    private lateinit var mFulfillmentServiceConnection: ServiceConnection
    private lateinit var mOnNetworkConnectivityChanged: BroadcastReceiver
    private lateinit var mConnection: ServiceConnection
    lateinit var alarmMgr: AlarmManager
    lateinit var wakeAnalyticsPushIntent: PendingIntent
    lateinit var pullToRefreshView: SwipeRefreshLayout
    private var mFulfillmentBinder: FulfillmentService.FulfillmentBinder? = null
    /**
     * Mirrors whether mFulfillmentServiceConnection is currently bound; mFulfillmentBinder is null
     * whenever no binder has been received.
     */
    private var isFulfillmentServiceBound: Boolean = false
    private var mHeaderView: View? = null /* Header for library/cloudview in navigation drawer.*/
    private var mCompressProgressDialog: CompressDialogFragment? = null//uncompress progress dialog for sv compressed mibs
    /**
     * Paired with mFavoritesService in the same way: the messenger is null until the favorites
     * connection delivers it.
     */
    private var mBound: Boolean = false
    private var mFavoritesService: Messenger? = null
    private var toolbarTitle: TextView? = null
    private var isToolbarBackButtonVisible: Boolean = false
    private lateinit var gridSharedPreferences: SharedPreferences
    private var gridContentFragment: Fragment? = null
    private var gridContentPath: String? = null

    /**
     * Starts false and is set only once onCreate has run, so code that can run earlier can tell
     * whether setup has happened.
     */
    private var oncreateCalled: Boolean = false //This is set after the OnCreate() method has been called

    /**
     * Tracks registration of mOnNetworkConnectivityChanged so it is registered and unregistered at
     * most once each.
     */
    private var mNetworkReceiverRegistered: Boolean = false

    lateinit var mDrawerLayout: DrawerLayout
    lateinit var mDrawerList: ListView
    private lateinit var mNavigationDrawerClickListener: AdapterView.OnItemClickListener
    lateinit var mDrawerToggle: ActionBarDrawerToggle

    private var mToolbar: Toolbar? = null

    /*
    * References to the each of the vertical fragments. This is needed here because when the grid fragment gets destroyed
    * and recreated, the list adapter for the vertical pager fragments have to be recreated with reference to the new
    * vertical fragments. The index of the array will correspond to the vertical position. So, Index 0 will be the first
    * vertical, 1 be the second vertical, and so on.*/

    private var mVerticalFragments: ArrayList<WeakReference<Fragment>>? = null
    /**
     * Holds -1 until a vertical index is restored, so no vertical fragment is selected by default;
     * valid values index mVerticalFragments starting at 0.
     */
    private var mCurrentVertical = -1//used when restoring settings to know which vertical fragment to show

    /* Needed in vertical fragment. True if this grid is a
    * collection. ex:source data, load issue data, etc*/

    private var isSingleIssue: Boolean = false
    /**
     * Decides whether this activity hosts an issue grid with issue fragments as children, rather
     * than a single collection.
     */
    private var isArchiveFragment: Boolean = false //True if this activity has an IssueFragmentGrid and IssueFragment as a child

    /*true if this activity should be a single pagerfragment - no grid view capability. The activity will take up the whole screen. */
    internal var mPdfContent: Boolean = false
    /* this is a alvavex specific button
     * this property is to override the default swipe guestures; */
    private var disableBackButton: Boolean = false
    /**
     * Follows the main_LogoutEnabled key; false when that key is absent.
     */
    private var mLogoutEnabled: Boolean = false//True when the key main_LogoutEnabled is true
    /**
     * Selects where the logout control appears; 0 when no value has been set.
     */
    private var mLogoutType: Int = 0//orientation_value login location or location on main screen.
    private var mAdColonyEnabled: Boolean = false

    lateinit var mActionBarDrawable: ColorDrawable

    private var mReadMibBackwards: Boolean = false

    /*show menu items based on fragment*/
    private var mMenuItemVisibility: Int = 0

    /**
     * Null until the navigation drawer list is populated.
     */
    private var mDrawerListAdapter: DrawerListAdapter? = null
    /*Action provider used in the search dialog to share out files*/
    private var mShareActionProvider: AlvaVexShareActionProvider? = null

    private var mShareMenuItem: MenuItem? = null
    private var mLogOutMenuItem: MenuItem? = null
    private var mSettingsMenuItem: MenuItem? = null

    private var mShareIntent: Intent? = null
    /**
     * Kept so an already showing message dialog can be reached and dismissed later.
     */
    private var mAlertDialog: AlertDialog? = null //Used to show message dialog
    /*Used to show loggedin user name. Retrieves the userId and password*/
    private var mLoginPreferences: LoginPreferences? = null

    // Compressor and decompressor for sv compressed mibs
    private var mMIBCompressor: MIBCompressor? = null
    private var mMIBDecompressor: MIBDecompressor? = null

    /**
     * Created eagerly so subscribers can attach before any consent answer is published; values
     * published before a subscription are not replayed by a PublishSubject.
     */
    private var mUserConsentForDataCollectionSubject: PublishSubject<Boolean>? = PublishSubject.create<Boolean>()
    // This snippet hides the system bars.

    private var mSystemUiHider: SystemUiHider? = null

    /**
     * Null until audio playback is first requested.
     */
    private var mAudioPlaylistPlayer: PlaylistPlayer? = null

    /* This determines how the fragment will be displayed. If true, don't show the navigation drawer/./. Show full screen*/
    private var mPlaylistFullscreen: Boolean = false
    /**
     * When true the bookmarks view is shown full screen without the navigation drawer, like
     * mPlaylistFullscreen for the playlist.
     */
    private var mBookmarksFullscreen: Boolean = false

    /**
     * Same lateinit rule: reading before assignment throws.
     */
    private lateinit var IssueAccessed:String
}
