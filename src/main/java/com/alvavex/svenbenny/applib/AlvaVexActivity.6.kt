package com.alvavex.svenbenny.applib

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.SystemClock
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alvavex.semblekit.ExternalLinkHandler
import com.alvavex.semblekit.SemblePageNavigator
import com.alvavex.svenbenny.applib.fcm.FcmManager
import com.alvavex.svenbenny.applib.fragments.CompressDialogFragment
import com.alvavex.svenbenny.applib.fragments.RetainFragment
import com.alvavex.svenbenny.applib.gcm.GcmManager
import com.alvavex.svenbenny.applib.hacks.AlvaVexShareActionProvider
import com.alvavex.svenbenny.applib.services.AnalyticsDataPushService
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.applib.util.PrefsHelper
import com.alvavex.svenbenny.applib.util.SystemUiHider
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.utils.ConfigPrefs
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.MIBCompressor
import com.alvavex.svenbenny.mibkit.utils.MIBDecompressor
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import com.alvavex.svenbenny.mibkit.utils.RenderUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService

import de.greenrobot.event.EventBus

/**
 * Base activity that wires up the toolbar, navigation drawer, sharing menu, pull-to-refresh,
 * retained compressor, decompressor and playlist workers, push registration and hourly analytics
 * upload for every screen built on it.
 */
abstract class AlvaVexActivity : AppCompatActivity(),
    AlvaVexShareActionProvider.OnShareTargetSelectedListener, FavoriteCallbacks,
    SwipeRefreshLayout.OnRefreshListener, SemblePageNavigator, ExternalLinkHandler {
    private var mShareIntent: Intent? = null
    private var mShareActionProvider: AlvaVexShareActionProvider? = null
    private var mShareMenuItem: MenuItem? = null
    private var mLogOutMenuItem: MenuItem? = null
    private var mSettingsMenuItem: MenuItem? = null
    private lateinit var gridSharedPreferences: SharedPreferences
    private var gridContentPath: String? = null


    private var mMIBDecompressor: MIBDecompressor? = null

    private var mMIBCompressor: MIBCompressor? = null

    private var mLoginPreferences: LoginPreferences? = null
    private var mPlaylistFullscreen: Boolean = false
    private var mBookmarksFullscreen: Boolean = false
    private var disableBackButton: Boolean = false
    private var mAdColonyEnabled: Boolean = false

    protected var mAudioPlaylistPlayer: PlaylistPlayer? = null

    private var mSystemUiHider: SystemUiHider? = null
    private var toolbarTitle: TextView? = null
    private var oncreateCalled = false
    private var mToolbar: androidx.appcompat.widget.Toolbar? = null

    companion object {

        var isFcmPushEnabled = false
        lateinit var WAS_NAV_FRAGMENT_VISIBLE: String
        private var mAdsSharedPreferences: SharedPreferences? = null
        private var mAdsPrefsEditor: SharedPreferences.Editor? = null
        private lateinit var AD_PREFERENCE_FILE: String
        var isPushEnabled = false
        lateinit var GRID_CONTENT_PATH: String
        //saving play list items
        private lateinit var PLAYLIST_PLAYER_TAG: String
        // Keys for Saved Instance
        private lateinit var ACTION_BAR_VISIBLE_KEY: String

        var mContext: Context? = null
        protected var CONTENT_TAG = ""
        private lateinit var COMPRESS_PROGRESS_TAG: String

        lateinit var ACTION_BAR_BACKGROUND_COLOR_KEY: String
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        oncreateCalled = true

        // Application object
        mContext = applicationContext
        PrefsHelper.init(applicationContext)
        // The pull-to-refresh flag is reset to false on every create, matching
        // enablePullTORefresh(false) below.
        PrefsHelper.write("pull_to_refresh", false)
        mLoginPreferences = LoginPreferences(mContext)
        gridSharedPreferences = getSharedPreferences("FontDirectory", Context.MODE_PRIVATE)
        mAdColonyEnabled = resources.getBoolean(R.bool.adcolony_enabled)
        mAdsSharedPreferences = getSharedPreferences(AD_PREFERENCE_FILE, Context.MODE_PRIVATE)
        mAdsPrefsEditor = mAdsSharedPreferences!!.edit()
        if (NetworkUtils.isConnectionAvailable(this)) {
            // Binding happens only with a network connection and while no binder is held. The
            // binder field is filled asynchronously by the connection callback, not by this call.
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
        // The toolbar must be installed before supportActionBar is read further down, or that
        // lookup returns null.
        setSupportActionBar(mToolbar)
        pullToRefreshView = findViewById(R.id.pull_to_refresh)
        pullToRefreshView!!.setOnRefreshListener(this)
        disableLayoutBehaviour()
        enablePullTORefresh(false)

        val apiVersion = Build.VERSION.SDK_INT
        // The same drawable is handed to the drawer toggle below. Changing its color, as the
        // restore step does, affects the toolbar background as well.
        mToolbar!!.background = mActionBarDrawable

        // Set up the drawer.
        mDrawerLayout = findViewById(R.id.drawer_layout)
        mDrawerList = findViewById(R.id.left_drawer)


        //Brands with a new UI have no black line between items
        if (resources.getBoolean(R.bool.brand_enable_new_ui)) {
            // The new UI draws no divider between drawer items; the old UI uses a one-pixel line.
            mDrawerList!!.setDividerHeight(0)
        } else {
            mDrawerList!!.setDividerHeight(1)
            // Place the drawer list below the toolbar
            val params = mDrawerList!!.layoutParams as ViewGroup.MarginLayoutParams
            // The top margin equals the toolbar's layout height, so the drawer list starts just
            // below the toolbar in the old UI.
            params.setMargins(0, mToolbar!!.layoutParams.height, 0, 0)
        }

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
        window.setBackgroundDrawable(null)

        if (savedInstanceState != null) {

            if (savedInstanceState.getBoolean(ACTION_BAR_VISIBLE_KEY)) {
                mSystemUiHider!!.show()
            }

            // getInt returns 0 when the key is missing, so 0 is treated as "no saved color". A
            // saved color whose int value is 0 is therefore not restored.
            val savedColor = savedInstanceState.getInt(ACTION_BAR_BACKGROUND_COLOR_KEY)
            if (savedColor != 0) {
                mActionBarDrawable!!.color = savedColor
            }

            // Restoring with the navigation fragment visible turns off back handling and
            // re-enables the layout behaviour that was disabled above.
            if (savedInstanceState.getBoolean(WAS_NAV_FRAGMENT_VISIBLE)) {
                disableBackButton = true
                enableLayoutBehaviour()
            }
            gridContentPath = savedInstanceState.getString(GRID_CONTENT_PATH)
        } else {

            // A fresh start always begins with system UI hidden. Only a restored state with the
            // visible flag shows it again.
            mSystemUiHider!!.hide()
        }

        val fm = supportFragmentManager

        val retainFragment = RetainFragment.findOrCreateRetainFragment(
                supportFragmentManager, "decompressor"
        )
        // The retain fragment outlives configuration changes, so a rotation reuses the same
        // decompressor. A new one is made only when none was kept or the kept one has been shut
        // down.
        mMIBDecompressor = retainFragment!!.retainObject as MIBDecompressor?
        if (mMIBDecompressor == null || mMIBDecompressor!!.isShutdown) {
            mMIBDecompressor = MIBDecompressor(applicationContext)
            retainFragment.retainObject = mMIBDecompressor
        }
        val retainFragment2 = RetainFragment.findOrCreateRetainFragment(
                supportFragmentManager, "compressor"
        )
        // The compressor is replaced only when absent. Unlike the decompressor, its shutdown state
        // is not checked here.
        mMIBCompressor = retainFragment2!!.retainObject as MIBCompressor?
        if (mMIBCompressor == null) {
            mMIBCompressor = MIBCompressor(applicationContext)
            retainFragment2.retainObject = mMIBCompressor
        }
        // After recreation the fragment manager may still hold the progress dialog under its tag.
        // Reusing it avoids stacking a second dialog, and a new instance is made only when none is
        // found.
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
            // The action bar follows the same rule: shown only if the saved state says it was
            // visible, hidden otherwise.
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
        // Push lifecycle callbacks are registered on the application, not this activity, and never
        // on Amazon devices. GCM and FCM are each gated by their own brand flag.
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

        // Request code 0 and the same intent yield the same PendingIntent on every launch.
        // Re-arming the alarm with it replaces the earlier schedule instead of adding another.
        // From API 23 the intent is marked immutable.
        wakeAnalyticsPushIntent =
            if (apiVersion >= Build.VERSION_CODES.M)
                PendingIntent.getService(
                    this, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE
                )
            else
                PendingIntent.getService(this, 0, intent, 0)

        // A launch event is stored in the local database on every onCreate, including recreation
        // after rotation.
        event.analytics_event_id = events.getEventId("Application launch")
        PushEventInDB.getInstance().insertInDB(this@AlvaVexActivity, event)
        // The alarm first fires one hour from now, then roughly hourly, and may wake the device.
        // Elapsed realtime is used, so wall-clock changes do not shift it.
        alarmMgr!!.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
            AlarmManager.INTERVAL_HOUR, wakeAnalyticsPushIntent
        )
        // Search and background-video settings are copied from resources into ConfigPrefs on every
        // launch, overwriting earlier values.
        val prefs = ConfigPrefs.getInstance(applicationContext)
        prefs.save(
                resources.getBoolean(R.bool.brand_play_background_video_enabled),
                resources.getBoolean(R.bool.brand_enable_highlight_search_block),
                resources.getString(R.string.mib_search_placeholder),
                resources.getString(R.string.mib_search_message_no_data))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main_menu, menu)
        mShareMenuItem = menu.findItem(R.id.shareActionItem)
        mLogOutMenuItem = menu.findItem(R.id.logoutActionItem)
        mSettingsMenuItem = menu.findItem(R.id.app_settings)
        val printMenu = menu.findItem(R.id.printPageItem)
        // Printing is always hidden in this menu.
        printMenu.isVisible = false
        val mShareActionProviderTemp = MenuItemCompat.getActionProvider(mShareMenuItem)
        if (mShareActionProviderTemp is AlvaVexShareActionProvider) {
            mShareActionProvider = mShareActionProviderTemp
        } else {
            mShareActionProvider = null
        }
        // The share intent is built once and kept across menu re-creation. It targets multiple
        // items of any MIME type.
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
        // Sharing starts hidden until content makes it available.
        mShareMenuItem!!.isVisible = false

        return true
    }

    /**
     * Clearing the binder on disconnect lets the next onCreate bind again, since binding is
     * skipped while a binder is held.
     */
    private val mFulfillmentServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            mFulfillmentBinder = binder as FulfillmentService.FulfillmentBinder
        }

        override fun onServiceDisconnected(className: ComponentName) {
            mFulfillmentBinder = null
        }
    }
    protected var mCompressProgressDialog: CompressDialogFragment? = null


}
