package com.alvavex.svenbenny.applib

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alvavex.semblekit.ExternalLinkHandler
import com.alvavex.semblekit.SemblePageNavigator
import com.alvavex.svenbenny.applib.events.HideLeftDrawerItemsFullPageIssueLayout
import com.alvavex.svenbenny.applib.events.LoadDemoMIBEvent
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.events.MIBIssueAvailableEvent
import com.alvavex.svenbenny.applib.events.NetworkConnectivityEvent
import com.alvavex.svenbenny.applib.events.ToggleMenuItemVisibilityEvent
import com.alvavex.svenbenny.applib.events.UpdateShareEvent
import com.alvavex.svenbenny.applib.favorites.FavoritesDialog
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.hacks.AlvaVexShareActionProvider
import com.alvavex.svenbenny.applib.util.SystemUiHider
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent
import com.alvavex.svenbenny.mibkit.events.DecompressEvent
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent
import com.alvavex.svenbenny.mibkit.events.JumpEvent
import com.alvavex.svenbenny.mibkit.events.LongPressEvent
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent
import com.alvavex.svenbenny.mibkit.fragments.SearchTextFragment
import com.alvavex.svenbenny.mibkit.fragments.TableOfContentFragment
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.model.LogOutEvent
import com.alvavex.svenbenny.mibkit.utils.MIBUtils
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import com.alvavex.svenbenny.mibkit.views.ScrubberDrawer
import com.alvavex.svenbenny.mibkit.views.SlidingDrawer
import com.nostra13.universalimageloader.core.ImageLoader
import de.greenrobot.event.EventBus
import java.io.File
import java.lang.ref.WeakReference
import rx.subjects.PublishSubject

abstract class AlvaVexActivity : AppCompatActivity(),
    AlvaVexShareActionProvider.OnShareTargetSelectedListener, FavoriteCallbacks,
    SwipeRefreshLayout.OnRefreshListener, SemblePageNavigator, ExternalLinkHandler {
    companion object {
        private lateinit var TOC_TAG: String

        private lateinit var BOOKMARKS_TAG: String

        private lateinit var SEARCH_TAG: String
    }

    private var mVerticalFragments: ArrayList<WeakReference<Fragment>>? = null

    private var mUserConsentForDataCollectionSubject: PublishSubject<Boolean>? = null

    private var mShareActionProvider: AlvaVexShareActionProvider? = null

    private var mSystemUiHider: SystemUiHider? = null

    private var mPdfContent: Boolean = false

    private var mMenuItemVisibility: Int = 0

    private var mCurrentVertical: Int = -1

    private var mReadMibBackwards: Boolean = false

    private var mNetworkReceiverRegistered: Boolean = false

    private var mAudioPlaylistPlayer: PlaylistPlayer? = null

    private var mBookmarksFullscreen: Boolean = false

    private var mShareIntent: Intent? = null

    private var isSingleIssue: Boolean = false

    private val mOnNetworkConnectivityChanged = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }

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
        // When an issue is already showing, its fragment and every still-live vertical fragment go
        // in one transaction. The weak-reference list is then emptied and the image memory cache
        // cleared before the new issue loads.
        if (contentFragment != null) {
            transaction.remove(contentFragment)
            var index = 0
            // Entries whose fragment has already been collected return null and are skipped.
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
        // Popping inclusively by the now-reading tag removes that back-stack entry and everything
        // above it. The add below can then push a single fresh entry.
        supportFragmentManager.popBackStack(
            getResources().getString(R.string.nowreading_title),
            FragmentManager.POP_BACK_STACK_INCLUSIVE
        )
        val newTransaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        // -1 means no start position. Any other value is stored under the issue path key for
        // ContentFragment to read.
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
        // Sending "off" goes through onEvent, which acts only on "on", so this call changes
        // nothing on screen.
        val scrubberEvent: ScrubberEvent = ScrubberEvent()
        scrubberEvent.mAction = "off"
        onEvent(scrubberEvent)
        if (verticalId != null) {
            val jumpEvent: JumpEvent = JumpEvent()
            // Produces "/vertical" or "/vertical/block". It is posted sticky so a fragment that
            // subscribes after this call still receives the jump.
            jumpEvent.mPath = "/" + verticalId
            if (blockId != null) {
                jumpEvent.mPath = jumpEvent.mPath + "/" + blockId
            }
            EventBus.getDefault().postSticky(jumpEvent)
        }
        if (s != null) {
            enableActionBackButton(true, null)
        }
        // Only the all-empty call (null path, start 0, no ids, no URL) turns the back button off.
        // A null path with any other argument leaves it as it was.
        if (s == null && startPosition == 0 && verticalId == null && blockId == null && mibUrl == null) {
            enableActionBackButton(false, null)
        }
    }

    fun onEvent(scrubberEvent: ScrubberEvent) {
        val actionBar: ActionBar? = getSupportActionBar()
        val sliderDrawer: SlidingDrawer? =
            findViewById<View?>(R.id.scrubber_drawer) as? ScrubberDrawer
        // Only "on" is handled, compared ignoring case. Every other action, "off" included, leaves
        // the drawer, action bar and system UI unchanged.
        if (scrubberEvent.mAction.equals("on", true)) {
            if (sliderDrawer != null && !sliderDrawer.isOpened) {
                sliderDrawer.animateOpen()
            }
            if (actionBar != null && !actionBar.isShowing) {
                actionBar.show()
            }
            // This assumes mSystemUiHider was set before any scrubber event arrives, or the
            // double-bang throws.
            if (!mSystemUiHider!!.isVisible()) {
                mSystemUiHider!!.show()
            }
        }
    }

    fun onEvent(longPressEvent: LongPressEvent) {
        // A PDF image long press always toggles the action bar and system UI together. Other long
        // presses toggle the scrubber only when chrome is not being hidden.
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

    fun onEventMainThread(loadNewMIBEvent: LoadNewMIBEvent) {
        if (loadNewMIBEvent.mMIBPath != null) {
            // The backwards flag is only ever set to true here, never cleared. After one backwards
            // load, later loads on the first branch keep reading backwards.
            if (loadNewMIBEvent.mReadMibBackwards) {
                mReadMibBackwards = loadNewMIBEvent.mReadMibBackwards
            }
            disableLayoutBehaviour()
            // A non-zero start vertical is passed as a position. A zero start uses -1, meaning no
            // stored position, and jumps by vertical and block id instead, always reading forward.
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

    fun onEventMainThread(loadDemoMIBEvent: LoadDemoMIBEvent) {
        // Skips showing the demo when the event arrives while the activity is finishing or already
        // destroyed.
        if (!isFinishing() && !isDestroyed()) {
            showDemoMIB(false)
        }
    }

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
                        // Any action other than "open" or "toggle", and also "toggle" while the
                        // table of contents is already shown, removes the shown fragment and stops
                        // here. Only "toggle" with nothing shown falls through to open it.
                        if (parts[1].equals(
                                "close",
                                true
                            ) || !parts[1].equals("toggle", true) || existingFragment != null
                        ) {
                            if (existingFragment != null) {
                                // commitAllowingStateLoss lets the close go through even when a
                                // link event arrives after the activity state has been saved, at
                                // the cost of the removal being lost on restore.
                                supportFragmentManager.beginTransaction().remove(existingFragment)
                                    .commitAllowingStateLoss()
                                return
                            }
                            return
                        }
                        tag = TOC_TAG
                    }
                    // This cast throws if no now-reading fragment is attached, so
                    // table-of-contents links assume an issue is already open.
                    val contentFragment: ContentFragment =
                        supportFragmentManager.findFragmentByTag(
                            getResources().getString(R.string.nowreading_title)
                        ) as ContentFragment
                    val mibIssue = contentFragment.mibIssue!!
                    // An issue without a table of contents ignores the link silently rather than
                    // showing an empty dialog.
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
                        // Same rule as for the table of contents: "close", any unknown action, or
                        // "toggle" while bookmarks are shown removes them. Only "toggle" with
                        // nothing shown goes on to open them.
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
                    // In fullscreen mode bookmarks are added as a back-stack entry, so the back
                    // button closes them. Otherwise they show as a dialog.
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

    fun onEventMainThread(toggleMenuItemVisibilityEvent: ToggleMenuItemVisibilityEvent) {
        mMenuItemVisibility = toggleMenuItemVisibilityEvent.visibility
        invalidateOptionsMenu()
    }

    fun onEventMainThread(issueAvailableEvent: MIBIssueAvailableEvent) {
        invalidateOptionsMenu()
    }

    fun onEventMainThread(logOutEvent: LogOutEvent) {
        // A log-out event with enable false is ignored. Otherwise the activity is recreated to
        // rebuild its UI for the new account state.
        if (logOutEvent.enable) {
            recreate()
        }
    }

    open fun onEventMainThread(decompressEvent: DecompressEvent?) {
        if (decompressEvent != null
            && decompressEvent.javaClass == DecompressEvent::class.java
            && decompressEvent.isDone
        ) {
            val decompressPath: String? = decompressEvent.mDecompressPath
            if (decompressEvent.result && decompressPath != null) {
                // The demo issue, or a brand with completion notice turned off, opens straight
                // away. Otherwise the user is asked first.
                if (!getResources().getBoolean(R.bool.notify_decompress_complete)
                    || decompressPath == demoMIBPath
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
                // On failure any partly written directory is removed, so no half-extracted issue
                // stays on disk.
                if (decompressPath != null) {
                    val file: File = File(decompressPath)
                    if (file.exists()) {
                        MIBUtils.deleteDir(file)
                    }
                }
                // 0 is Toast.LENGTH_SHORT.
                Toast.makeText(
                    getApplicationContext(),
                    R.string.decompress_error_notification_message,
                    0
                ).show()
                return
            }
        }
    }

    fun onEvent(verticalSelectedEvent: VerticalSelectedEvent) {
        mCurrentVertical = verticalSelectedEvent.mPosition
        mPdfContent = verticalSelectedEvent.isPdfContent
    }

    fun onEvent(updateShareEvent: UpdateShareEvent) {
        if (mShareActionProvider != null) {
            updateShareIntent()
            // updateShareIntent is expected to fill mShareIntent. If it stays null, the
            // double-bang throws.
            mShareActionProvider!!.setShareIntent(mShareIntent!!)
        }
    }

    fun onEvent(networkConnectivityEvent: NetworkConnectivityEvent) {
        // The flag keeps repeated events from registering the same receiver more than once.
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
}
