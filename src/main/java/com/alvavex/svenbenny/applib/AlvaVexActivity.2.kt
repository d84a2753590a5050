package com.alvavex.svenbenny.applib

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.ConnectivityManager
import android.os.IBinder
import android.os.Messenger
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.alvavex.semblekit.ExternalLinkHandler
import com.alvavex.semblekit.SemblePageNavigator
import com.alvavex.semblekit.model.Tags
import com.alvavex.semblekit.model.blocks.Block
import com.alvavex.semblekit.model.deserializer.BlockDeserializer
import com.alvavex.semblekit.model.deserializer.DateTypeAdapter
import com.alvavex.semblekit.model.deserializer.RectDeserializer
import com.alvavex.semblekit.model.deserializer.TagsDeserializer
import com.alvavex.semblekit.utils.Rect
import com.alvavex.svenbenny.applib.events.NetworkConnectivityEvent
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.hacks.AlvaVexShareActionProvider
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.utils.CheckHelpMibStateSingleton
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaTriggerActionState
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import de.greenrobot.event.EventBus
import java.io.File
import java.util.Date

// This file is an excerpt of the AlvaVexActivity class. This part sets up its fulfillment,
// network and favorites service connections and the drawer item click handling that decides
// which content opens for a chosen menu entry.
// Members used here that other parts declare:
//   companion object { fun showAdsInterstitialAd() }
//   val mDrawerLayout: DrawerLayout
//   val mDrawerList: ListView
//   internal val mAdColonyEnabled: Boolean
//   internal var mBound: Boolean
//   var mFavoritesService: Messenger?
//   var isFulfillmentServiceBound: Boolean
//   var gridContentPath: String?
//   abstract fun htmlContentPath(contentPath: String)
//   abstract fun pdfContent(pdfPath: String, pdfName: String?, pdfPageNo: Int)
//   abstract fun switchVisibleFragment(name: String, index: Int)
//   fun issuePathExists(file: File): Boolean
//   fun newContentFragmentFromMIB(path: String, flag1: Boolean, flag2: Boolean)
abstract class AlvaVexActivity : AppCompatActivity(), AlvaVexShareActionProvider.OnShareTargetSelectedListener, FavoriteCallbacks, SemblePageNavigator, ExternalLinkHandler, SwipeRefreshLayout.OnRefreshListener {

    open var mFulfillmentBinder: FulfillmentService.FulfillmentBinder? = null
    private var mLoginPreferences: LoginPreferences? = null
    private val mGson: Gson

    private val mFulfillmentServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mFulfillmentBinder = service as FulfillmentService.FulfillmentBinder
            isFulfillmentServiceBound = true
            // The options menu depends on the app config. If it has not arrived yet, a listener is
            // registered to handle it later; otherwise the menu is rebuilt now.
            if (!mFulfillmentBinder!!.service.isAppConfigReceived) {
                mFulfillmentBinder!!.service.addAppConfigRequestListener(AppConfigRequestListener(this@AlvaVexActivity))
            } else {
                invalidateOptionsMenu()
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Cleared so callers stop using a binder whose service process has gone; the bound
            // flag is reset with it.
            mFulfillmentBinder = null
            isFulfillmentServiceBound = false
        }

    }

    private val mNavigationDrawerClickListener = object : AdapterView.OnItemClickListener {

        override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {

            // Ad Colony Show Interstitial Ad
            if (mAdColonyEnabled) {showAdsInterstitialAd()}

            val wrappedAdapter = (parent.adapter as android.widget.HeaderViewListAdapter).wrappedAdapter as ArrayAdapter<Triple<Int, String, Int>>
            // Position 0 is the list header, so valid rows run from 1 to the wrapped adapter's
            // count; a tap on the header or past the last row does nothing. For example, with
            // three menu entries, positions 1 to 3 map to adapter items 0 to 2.
            if (position > 0 && position <= wrappedAdapter.count) {
                // +1 for the magazine title, then -1 as list views are zero index based
                val (_, title, index) = wrappedAdapter.getItem(position - 1)!!

                // If the title matches what nowreading is in the strings.xml
                if (title == resources.getString(R.string.nowreading_title)) {
                    val issuePath: String?
                    val issueName: String?
                    val vertical: Int
                    val userRole: String?

                    baseContext.getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE).apply {
                        issuePath = getString(ContentFragment.ISSUE_KEY, null)
                        // A missing issue name falls back to "Issue", and a missing orientation
                        // value to 0, so pdfContent always gets a value for these.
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


                        // Each role may open issues of its own role or of any role below it in the
                        // chain National Sales Director, Sales Director, IBC, Public. An issue
                        // with no stored role is never blocked by these checks.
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

                        // A stored path containing the demo folder is treated as no issue at all,
                        // so the user is sent to the drawer with the no-issue message instead of
                        // opening demo content.
                        val tempIssuePath: String? = if (issuePath?.contains("/files/demo/demo") == true) {
                            null
                        } else {
                            issuePath
                        }

                        // When tempIssuePath is null this builds a path starting with the text
                        // "null", but the when below tests for null first, so that file is never
                        // checked in that case.
                        val fileToCheck: File = File(tempIssuePath + File.separator + "issue.xml")

                        // Order matters: issue.xml wins over index.html, which wins over a "0"
                        // entry, which wins over grid.json. A folder holding more than one of
                        // these always opens as the first match.
                        when {
                            tempIssuePath == null -> {
                                mDrawerLayout.openDrawer(Gravity.START)
                                Toast.makeText(this@AlvaVexActivity, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                            }
                            fileToCheck.exists() -> {
                                // Unlike the branch without login, the content fragment is rebuilt
                                // from the stored issue path before it is shown, so the
                                // role-checked path always loads the current issue.
                                newContentFragmentFromMIB(tempIssuePath, false, false)
                                switchVisibleFragment(title, index)
                                mDrawerList.setItemChecked(position, true)
                                val clasClickableArea = ClickableAreaTriggerActionState.getInstance(applicationContext)
                                // The name is always the now-reading title, even from other menu
                                // entries; the value carries the tapped title. Both are trimmed of
                                // leading and trailing characters at or below a space, so
                                // whitespace and control characters are removed.
                                ClickableAreaTriggerActionState.saveName(resources.getString(R.string.nowreading_title).trim { it <= ' ' })
                                ClickableAreaTriggerActionState.saveValue(title.trim { it <= ' ' })
                                ClickableAreaTriggerActionState.saveReadValue(0)
                                // State 0 marks ordinary content; the help branch below sets 1
                                // instead.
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
                        // Returning here keeps the role-checked flow from falling through to the
                        // unchecked one below, which would otherwise run the same lookup a second
                        // time.
                        return
                    }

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
                    CheckHelpMibStateSingleton.Instance().state = 1

                    // If the title matches downloaded issues
                } else if (title == resources.getString(R.string.downloaded_title)) {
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

                    // Matching is case-insensitive, so a menu title like "Issues" also logs the
                    // library view event.
                    if (title.toLowerCase().equals("issues")) {
                        val event = AppEvents()
                        event.setAnalytics_event_id(AlvaVexAnalyticsEvents().getEventId("View menu library"))
                        PushEventInDB.getInstance().insertInDB(this@AlvaVexActivity, event)
                    }

                }
            }
        }
    }

    private val mOnNetworkConnectivityChanged = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val connManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connManager.activeNetworkInfo
            // A network that is still connecting counts as connected, so the receiver may
            // unregister before traffic actually flows.
            val isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting
            // Send event to deliver in current state.
            EventBus.getDefault().post(NetworkConnectivityEvent(isConnected))
            if (isConnected) {
                // When returned online. No need to observe changes
                // anymore.
                unregisterReceiver(this)
                mNetworkReceiverRegistered = false
            }
        }

    }
    private var mNetworkReceiverRegistered = false

    private val IssueAccessed = "FulfillmentService"

    private var mAppVersion = "1.0"

    /**
     * The Gson instance is built once per activity, with custom handling for polymorphic blocks,
     * dates, rects and tags; without these adapters, parsing those types would fall back to Gson's
     * reflective defaults.
     */
    init {
        mGson = GsonBuilder()
                .registerTypeAdapter(Block::class.java, BlockDeserializer())
                .registerTypeAdapter(Date::class.java, DateTypeAdapter())
                .registerTypeAdapter(Rect::class.java, RectDeserializer())
                .registerTypeAdapter(Tags::class.java, TagsDeserializer())
                .create()
    }


    // -------------------------- BEGIN FAVORITES CODE -------------------------------
    /** Defines callbacks for binding the favorites service  */
    private val mConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // Wrap the binder in a Messenger to talk to the favorites service
            mFavoritesService = Messenger(service)
            mBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mFavoritesService = null
            mBound = false
        }
    }
    // -------------------------- END FAVORITES CODE -------------------------------

}
