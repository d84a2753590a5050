package com.alvavex.svenbenny.applib

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alvavex.semblekit.ExternalLinkHandler
import com.alvavex.semblekit.SemblePageNavigator
import com.alvavex.svenbenny.applib.fragments.CompressDialogFragment
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.hacks.AlvaVexShareActionProvider
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.applib.util.FavoriteIssueDBManager
import com.alvavex.svenbenny.applib.util.PrefsHelper
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import com.alvavex.svenbenny.mibkit.events.CompressEvent
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaSingleton
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaTriggerActionState
import com.alvavex.svenbenny.mibkit.utils.MIBCompressor
import com.alvavex.svenbenny.mibkit.utils.MIBDecompressor
import com.alvavex.svenbenny.mibkit.utils.MIBUtils
import com.alvavex.svenbenny.mibkit.utils.AlvaVexSingletonManager
import com.alvavex.svenbenny.mibkit.utils.SlideShowObjectStateHandler
import com.alvavex.svenbenny.mibkit.views.ScrubberDrawer
import de.greenrobot.event.EventBus
import java.io.File
import java.lang.ref.WeakReference

abstract class AlvaVexActivity :
    AppCompatActivity(),
    AlvaVexShareActionProvider.OnShareTargetSelectedListener,
    FavoriteCallbacks,
    SwipeRefreshLayout.OnRefreshListener,
    SemblePageNavigator,
    ExternalLinkHandler {
    private val mFulfillmentServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The flag is set before any send, so onDestroy unbinds even when the sync message
            // below throws.
            isFulfillmentServiceBound = true
            mFavoritesService = Messenger(service)
            try {
                val favMsg = Message.obtain(null, FavoritesService.MSG_SYNC_FAVORITES)
                // The service replies through this messenger. The handler holds the activity only
                // weakly, so a late reply cannot keep a destroyed activity in memory.
                favMsg.replyTo = Messenger(FavoritesCallbackHandler(application, WeakReference(this@AlvaVexActivity)))
                mFavoritesService!!.send(favMsg)
            } catch (e: RemoteException) {
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {

        }
    }
    private val mOnNetworkConnectivityChanged = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }
    private var isFulfillmentServiceBound: Boolean = false
    private var mFavoritesService: Messenger? = null
    private var mCompressProgressDialog: CompressDialogFragment? = null
    private var mMIBDecompressor: MIBDecompressor? = null
    private var mMIBCompressor: MIBCompressor? = null
    private var mAlertDialog: AlertDialog? = null
    private var mNetworkReceiverRegistered: Boolean = false
    open fun isFulfillmentServiceBound(): Boolean {
        return isFulfillmentServiceBound
    }

    override fun onDestroy() {
        super.onDestroy()
        // unbindService throws if the connection was never bound, so the flag guards it.
        if (isFulfillmentServiceBound()) {
            unbindService(mFulfillmentServiceConnection)
        }
        EventBus.getDefault().unregister(this)

        if (mNetworkReceiverRegistered) {
            unregisterReceiver(mOnNetworkConnectivityChanged)
            mNetworkReceiverRegistered = false
        }

        // Work in this block runs only when the activity is really finishing, not when it is
        // recreated for a rotation or other configuration change, so a running compress or
        // decompress job and the shared singletons survive the restart.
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
        // The trigger-action state is fetched with the application context first, so the static
        // remove calls below act on an initialized instance.
        if (!isChangingConfigurations) {
            ClickableAreaTriggerActionState.getInstance(applicationContext)
            ClickableAreaTriggerActionState.removeName()
            ClickableAreaTriggerActionState.removeValue()
            ClickableAreaTriggerActionState.removeReadValue()
            ClickableAreaTriggerActionState.clearAll()
        }
        if (mAlertDialog != null) {
            if (mAlertDialog!!.isShowing) {
                mAlertDialog!!.dismiss()
            }
        }
    }

    fun onEvent(event: SingleTapEvent) {
        if (shouldHideChrome()) {
            return
        }
        val fm = supportFragmentManager
        val backStackEntryCount = fm.backStackEntryCount
        // With an empty back stack the index is -1 and this call throws, so a tap is expected only
        // once at least one entry has been pushed.
        val bse = fm.getBackStackEntryAt(backStackEntryCount - 1)
        val frag: ContentFragment
        val aBar: ActionBar?
        val drawer: ScrubberDrawer?
        var shouldToggleActionbar: Boolean
        // Only the now-reading screen reacts to a single tap. Taps on any other top entry are
        // ignored.
        if (bse.name == resources.getString(R.string.nowreading_title)) {
            frag = fm.findFragmentByTag(resources.getString(R.string.nowreading_title)) as ContentFragment
            aBar = supportActionBar
            val slidingDrawer = findViewById<View?>(R.id.scrubber_drawer)
            drawer = if (slidingDrawer is ScrubberDrawer) slidingDrawer else null
            // Issues marked long-press-only do not toggle the chrome on a single tap, unless the
            // action bar is already showing or the scrubber drawer is open. In that case the tap
            // still toggles, so the chrome can always be hidden again.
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


    fun onEventMainThread(event: CompressEvent?) {
        // Only exact CompressEvent instances are handled here. Subclasses are skipped, and they
        // still arrive through their own overloads.
        if (event == null || event::class.java != CompressEvent::class.java) {
            return
        }
        if (event.isStarted) {
            val args = Bundle()
            args.putInt(CompressDialogFragment.MAX_KEY, event.mNumOfEntries)
            // The dialog must already exist when a start event arrives. It is sized from the entry
            // count so progress values map onto its maximum.
            mCompressProgressDialog!!.arguments = args
            mCompressProgressDialog!!.show(supportFragmentManager, COMPRESS_PROGRESS_TAG)
        }
        // A done event closes the dialog and reports the outcome. Any other event only moves the
        // progress bar.
        if (event.isDone) {
            val prog = mCompressProgressDialog
            if (prog != null) {
                // When the dialog is not attached, the state-loss variant is used so that a
                // dismiss after the state is saved does not throw.
                if (prog.isAdded) {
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
                // On failure a partly written output directory is removed, so no incomplete issue
                // is left on disk.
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
            mCompressProgressDialog!!.setProgress(event.mProgress)
        }
    }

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
            // Before the service connects, mFavoritesService is null and the add is silently
            // dropped.
            mFavoritesService?.send(msg)
        } catch (ex: RemoteException) {
        }

        // type 2 is a bookmarked vertical
        if (type == 2) {
            val analytics = AnalyticsEvent()
            analytics.mEventDescription = "Vertical Bookmarked"
            analytics.mParameters.put("issue", issueID)
            analytics.mParameters.put("article", verticalID)
            EventBus.getDefault().post(analytics)
        }
    }

    override fun onFavoriteRemoved(issueID: String, verticalID: String) {
        val msg = Message.obtain(null, FavoritesService.MSG_REMOVE_FAVORITE)
        val favoriteData = Bundle()
        favoriteData.putString(FavoritesService.ISSUE_ID_KEY, issueID)
        favoriteData.putString(FavoritesService.VERTICAL_ID_KEY, verticalID)
        msg.data = favoriteData
        try {
            // Unlike the add path, this asserts the service is connected and throws before it is.
            mFavoritesService!!.send(msg)
        } catch (ex: RemoteException) {
        }

    }

    companion object {
        private val COMPRESS_PROGRESS_TAG: String = ""
    }
}
