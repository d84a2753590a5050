package com.alvavex.svenbenny.applib

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.MeasureSpec
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alvavex.semblekit.ExternalLinkHandler
import com.alvavex.semblekit.GridAppContentSingleton
import com.alvavex.semblekit.GridAppContentType
import com.alvavex.semblekit.SemblePageNavigator
import com.alvavex.svenbenny.applib.fragments.BaseFragment
import com.alvavex.svenbenny.applib.fragments.CompressDialogFragment
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.fragments.ZipReaderFragment
import com.alvavex.svenbenny.applib.hacks.AlvaVexShareActionProvider
import com.alvavex.svenbenny.applib.services.AnalyticsDataPushService
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.applib.util.SystemUiHider
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent
import com.alvavex.svenbenny.mibkit.eventsTracker.IssueIdFromPath
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.model.MIBIssue
import com.alvavex.svenbenny.mibkit.model.VerticalListElement
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.MIBCompressor
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import de.greenrobot.event.EventBus

@Suppress("DEPRECATION")
abstract class AlvaVexActivity : AppCompatActivity(),
    AlvaVexShareActionProvider.OnShareTargetSelectedListener, FavoriteCallbacks,
    SwipeRefreshLayout.OnRefreshListener, SemblePageNavigator, ExternalLinkHandler {
    private var mFulfillmentBinder: FulfillmentService.FulfillmentBinder? = null

    private var mMenuItemVisibility = 0

    private var isFulfillmentServiceBound = false
    private var mLogoutEnabled = false
    private var mLogoutType = 0
    private var mCompressProgressDialog: CompressDialogFragment? = null
    private var mMIBCompressor: MIBCompressor? = null
    private var gridContentPath: String? = null
    private var mPdfContent = false
    private var mSettingsMenuItem: MenuItem? = null
    private var mShareMenuItem: MenuItem? = null
    private var mSystemUiHider: SystemUiHider? = null
    private var mToolbar: Toolbar? = null
    private var toolbarTitle: TextView? = null
    private var mCurrentVertical = -1


    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        LogUtils.d(LOG_TAG, "onPrepareOptionsMenu mMenuItemVisibility:$mMenuItemVisibility")
        val currentAppConfig: AppConfig?
        var currentLogoutType: Int
        // While the start drawer is open the whole menu group is hidden, and none of the per-item
        // visibility below is recomputed.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            menu.setGroupVisible(R.id.menuItemGroup, false)
        } else {
            // A visibility value of 0 shows the group; any other value hides it and skips the
            // per-item rules.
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

                // Without a content fragment or its issue, the TOC, playlist, bookmarks and search
                // items all stay hidden because their flags keep the false defaults.
                if (contentFragment != null && mibIssue != null) {
                    hasTOC = mibIssue.hasTOC()
                    hasPlaylistMedia = mibIssue.hasPlaylistMedia()
                    hasBookmarks = mibIssue.isBookmarksEnabled
                    isIssueSearchable = mibIssue.isSearchEnable
                }

                // Printing is shown only when the brand flag is on and the non-MIB content
                // fragment holds a non-null, non-empty content path.
                var flag = false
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
                // Non-null assertion: this menu pass assumes the share item was already captured
                // before the menu is first prepared; if it is null here the activity crashes.
                mShareMenuItem!!.isVisible = false

                if (mSettingsMenuItem != null) {
                    mSettingsMenuItem!!.isVisible = false
                }
                // Sharing and logout visibility come only from a received app config. Until the
                // fulfillment service is bound and its config has arrived, both stay hidden from
                // the resets above.
                if (isFulfillmentServiceBound()) {
                    val service = getMFulfillmentBinder()!!.service
                    if (service.isAppConfigReceived) {
                        currentAppConfig = getMFulfillmentBinder()!!.service.mAppConfig
                        if (currentAppConfig != null) {
                            if (contentFragment != null && contentFragment.isVisible) {
                                mShareMenuItem!!.isVisible = currentAppConfig.isSharingEnabled
                            }
                            mLogoutEnabled = currentAppConfig.isLogoutEnabled
                            mLogoutType = currentAppConfig.logoutType
                            currentLogoutType = mLogoutType
                            if (mLogOutMenuItem != null) {
                                // Logout is offered only when the config enables it and its logout
                                // type is 1; every other type hides the item even when logout is
                                // enabled.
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


    override fun onResume() {
        super.onResume()

        invalidateOptionsMenu()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Assumes a support action bar is set; its visibility and the toolbar colour are saved so
        // they can be restored after recreation.
        outState.putBoolean(ACTION_BAR_VISIBLE_KEY, getSupportActionBar()!!.isShowing)
        outState.putInt(ACTION_BAR_BACKGROUND_COLOR_KEY, mActionBarDrawable.color)
        outState.putBoolean(WAS_NAV_FRAGMENT_VISIBLE, fragVisibleStatus())
        outState.putString(GRID_CONTENT_PATH, gridContentPath)
        super.onSaveInstanceState(outState)
    }

    override fun onShareTargetSelected(
        source: AlvaVexShareActionProvider,
        intent: Intent,
    ): Boolean {

        val contentFragment = supportFragmentManager
            .findFragmentByTag(resources
                .getString(R.string.nowreading_title)) as ContentFragment
        // Share analytics are recorded only for non-PDF content, and the result is always false.
        if (!mPdfContent) {

            // Send Analytics
            val event = AnalyticsEvent()
            event.mEventDescription = "Article Shared"
            event.mParameters["issue"] = contentFragment.mibIssue!!.issueGUID
            val verticalList = contentFragment.mibIssue!!.verticalList
            var element: VerticalListElement? = null
            // The current vertical may be -1 or out of range; the article name then falls back to
            // an empty string and the vertical id to null.
            if (mCurrentVertical >= 0 && mCurrentVertical < verticalList.size) {
                element = verticalList[mCurrentVertical]
            }
            val elementName: String = if (element != null) element.name else ""
            event.mParameters["article"] = elementName
            // Assumes the chosen share intent carries an explicit component; its short flattened
            // name is reported as the share method.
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

    override fun onStart() {
        super.onStart()
        // Assumes the compress dialog fragment exists by the time of onStart. A progress dialog
        // left showing after compression has finished is dismissed, allowing state loss because
        // this can run around a state save.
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
        // Binding here is paired with the unbind in onStop, so the favorites binder is only
        // expected to be available between start and stop.
        bindService(favIntent, mConnection,
            Context.BIND_AUTO_CREATE)

        isMagActivityActive = true
    }

    private val mConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(
            className: ComponentName?,
            service: IBinder,
        ) {
            mFavoritesMgrBinder = service as FavoritesService.FavoritesMgrBinder
        }

        override fun onServiceDisconnected(className: ComponentName?) {
            mFavoritesMgrBinder = null
        }
    }

    override fun onStop() {
        super.onStop()
        // Unbinding must match the bind made in onStart; an unbind without that bind makes Android
        // throw.
        unbindService(mConnection)
        isMagActivityActive = false
        // Leaving the foreground resets the shared pager position to the first item.
        pagerItemLastPos = 0

        // send DB events
        val event = AppEvents().apply {
            analytics_event_id = AlvaVexAnalyticsEvents().getEventId("Application exit")
        }
        PushEventInDB.getInstance().insertInDB(this, event)

        val intent = Intent(this, AnalyticsDataPushService::class.java)
        // An app-exit event is stored first, so the queued push work can include it. The repeating
        // wake alarm is then cancelled while the activity is stopped.
        AnalyticsDataPushService.enqueueWork(this, intent)
        alarmMgr.cancel(wakeAnalyticsPushIntent)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            val actionBar = getSupportActionBar()
            // With no action bar the scrubber is turned off. The later non-null assertion still
            // runs when a UI hider is set, so that combination crashes.
            if (actionBar == null) {
                val event = ScrubberEvent()
                event.mAction = "off"
                onEvent(event)
            }
            if (mSystemUiHider != null) {
                // The system UI follows the action bar: shown together and hidden together.
                if (actionBar!!.isShowing) {
                    mSystemUiHider!!.show()
                } else {
                    mSystemUiHider!!.hide()
                }
            }
        }
    }
    private var mLogOutMenuItem: MenuItem? = null


    fun removeGridFragment(gridFragment: BaseFragment, backPage: Boolean) {
        // Nothing happens for a grid fragment that is not visible. Otherwise it is removed, the
        // back stack is popped once and the grid count is reset.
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

    fun setDrawerState(isEnabled: Boolean) {
        if (isEnabled) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            mDrawerToggle.onDrawerStateChanged(DrawerLayout.LOCK_MODE_UNLOCKED)
            mDrawerToggle.syncState()
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            // Both branches report the unlocked state to the toggle. Only the lock mode on the
            // layout differs.
            mDrawerToggle.onDrawerStateChanged(DrawerLayout.LOCK_MODE_UNLOCKED)
            mDrawerToggle.syncState()
        }
    }

    fun shouldHideChrome(): Boolean {
        val cf = supportFragmentManager
            .findFragmentByTag(resources
                .getString(R.string.nowreading_title)) as ContentFragment

        // Assumes the now-reading fragment and its issue exist; either one missing throws. Only
        // the LinksNoChrome navigation type hides chrome.
        val isNoChrome =
            cf.mibIssue!!.navigationType == MIBIssue.NavigationType.LinksNoChrome
        return isNoChrome

    }

    @SuppressLint("ResourceType")
    fun showNavigationIconWithAppIcon(name: String?) {

        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view =
            inflater.inflate(R.layout.navigation_icon_view, null, false)
        val imageView = view.findViewById<View>(R.id.toolbar_app_icon) as ImageView
        imageView.setImageResource(R.drawable.app_icon)
        // The icon layout is never attached to a window, so it is measured unconstrained, laid out
        // at its natural size and drawn into a cache. That cache is copied into a bitmap used as
        // the toolbar navigation icon.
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
        mToolbar!!.setNavigationOnClickListener {
            // When the brand flag is on and the first page is not a single issue in the grid, the
            // arrow opens the drawer, or goes back if the drawer is already open. In every other
            // case it simply goes back.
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
     * Shared by every instance of this activity: the flags survive recreation, and only this class
     * may change them.
     */
    companion object {
        var isMagActivityActive = false
            private set
        var pagerItemLastPos = 0
            private set

        private var gridFragCount = 0
    }
}
