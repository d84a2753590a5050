package com.alvavex.svenbenny.applib

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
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
import com.alvavex.semblekit.ExternalLinkHandler
import com.alvavex.semblekit.SemblePageNavigator
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.hacks.AlvaVexShareActionProvider
import com.alvavex.svenbenny.applib.util.SystemUiHider
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.utils.MIBCompressor
import com.alvavex.svenbenny.mibkit.utils.MIBDecompressor
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import java.io.File

abstract class AlvaVexActivity : AppCompatActivity(),
        AlvaVexShareActionProvider.OnShareTargetSelectedListener, FavoriteCallbacks,
        SwipeRefreshLayout.OnRefreshListener, SemblePageNavigator, ExternalLinkHandler {

    lateinit var mActionBarDrawable: ColorDrawable
    lateinit var mDrawerLayout: DrawerLayout
    lateinit var mDrawerToggle: ActionBarDrawerToggle
    lateinit var mDrawerList: ListView
    var mFavoritesService: Messenger? = null
    var mDrawerListAdapter: DrawerListAdapter? = null
    internal var mAlertDialog: AlertDialog? = null
    internal var mAdColonyEnabled: Boolean = false
    internal var mBound: Boolean = false
    var mAudioPlaylistPlayer: PlaylistPlayer? = null
    var toolbarTitle: TextView? = null
    var mHeaderView: View? = null
    var mToolbar: Toolbar? = null
    var isToolbarBackButtonVisible: Boolean = false
    lateinit var pullToRefreshView: SwipeRefreshLayout
    var gridContentPath: String? = null
    var isArchiveFragment: Boolean = false
    var isSingleIssue: Boolean = false

    internal var gridContentFragment: Fragment? = null

    var mShareMenuItem: MenuItem? = null
    var mShareActionProvider: AlvaVexShareActionProvider? = null

    var mShareIntent: Intent? = null
    var oncreateCalled: Boolean = false
    var disableBackButton: Boolean = false

    var mSystemUiHider: SystemUiHider? = null
    lateinit var alarmMgr: AlarmManager
    lateinit var wakeAnalyticsPushIntent: PendingIntent
    var mLogOutMenuItem: MenuItem? = null

    val mNavigationDrawerClickListener: AdapterView.OnItemClickListener = AdapterView.OnItemClickListener {
        _, _, position, _ ->

        val adapter = mDrawerList.getAdapter() as DrawerListAdapter

        // The icon is forced non-null below, so an item with no icon throws instead of posting the
        // event; the label may be null.
        val drawerSwitchIntent = Bundle()
        // Each drawer adapter item is read as a Triple whose first value is the icon resource and
        // second the label; a different item type fails the cast here.
        val drawerIcon = (adapter.getItem(position) as Triple<*, *, *>).first as Int?
        val drawerLabel = (adapter.getItem(position) as Triple<*, *, *>).second as String?
        drawerSwitchIntent.putInt(DrawerConstants.ICON, drawerIcon!!)
        drawerSwitchIntent.putString(DrawerConstants.LABEL, drawerLabel)
        // The drawer click is forwarded as an event carrying the position and bundle, and the
        // drawers close only after the event is posted.
        eventBus.post(DrawerButtonClickEvent(position, drawerSwitchIntent))
        mDrawerLayout.closeDrawers()
    }

    var mMIBDecompressor: MIBDecompressor? = null
    var mMIBCompressor: MIBCompressor? = null
    open var mFulfillmentBinder: FulfillmentService.FulfillmentBinder? = null
    open var isFulfillmentServiceBound = false

    abstract fun onEventMainThread(event: SwitchFragmentEvent)
    abstract fun pdfContent(pdfPath: String, pdfName: String?, pdfPageNo: Int)
    abstract fun htmlContentPath(contentPath: String)
    abstract fun switchVisibleFragment(name: String, index: Int)

    fun compressIssue(uncompressedIssue: String, destFile: String) {
        // Requires mMIBCompressor to be assigned first, otherwise this throws a
        // NullPointerException.
        mMIBCompressor!!.compressFolderToMIB(uncompressedIssue, destFile)
    }


    fun enablePullTORefresh(enable: Boolean) {
        // pullToRefreshView is lateinit and must be initialised before this is called.
        pullToRefreshView.isEnabled = enable
    }

    override fun onExternalIntent(intent: Intent): Boolean {
        // Returning false leaves external intents unhandled by this activity.
        return false
    }

    fun updateAutoDeleteState(isEnabled: Boolean) {
    }


    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    }

    override fun isPageAvailable(pageId: String): Boolean {
        // A page counts as available only when its directory under the grid content directory
        // holds a "page.json" file; the directory alone is not enough.
        return File(getPageContentDirectory(pageId), "page.json").exists()
    }

    override val gridContentDirectory: File
        get() = File(gridContentPath)

    override fun getPageContentDirectory(pageId: String): File {
        return File(gridContentDirectory, pageId)
    }

    companion object {

        private fun onNavigationIconClicked(activityRef: AlvaVexActivity, view: View) {
                activityRef.handleToolBarBackClick()
        }

        /**
         * Reloads the grid content using the string resources for the grid content and the
         * now-reading title, with the given path.
         */
        private fun onActionBackButtonClicked(activityRef: AlvaVexActivity, path: String?) {
                activityRef.loadGridContent(activityRef.resources.getString(R.string.grid_content), path,
                activityRef.resources.getString(R.string.nowreading_title))
        }
    }

    fun handleToolBarBackClick() {
        // This does not go back itself; it installs a listener so that later taps on the toolbar
        // navigation icon call onBackPressed, and it requires mToolbar to be set.
        mToolbar!!.setNavigationOnClickListener { onBackPressed() }
    }
}
