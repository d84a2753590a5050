package com.alvavex.svenbenny.applib

import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alvavex.semblekit.ExternalLinkHandler
import com.alvavex.semblekit.SemblePageNavigator
import com.alvavex.svenbenny.applib.apprater.AppRater
import com.alvavex.svenbenny.applib.favorites.FavoritesDialog
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.fragments.PlaylistFragment
import com.alvavex.svenbenny.applib.fragments.ZipReaderFragment
import com.alvavex.svenbenny.applib.hacks.AlvaVexShareActionProvider
import com.alvavex.svenbenny.applib.util.PrefsHelper
import com.alvavex.svenbenny.applib.views.PlaylistDialog
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import com.alvavex.svenbenny.mibkit.events.LongPressEvent
import com.alvavex.svenbenny.mibkit.fragments.SearchTextFragment
import com.alvavex.svenbenny.mibkit.fragments.TableOfContentFragment
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.model.VerticalListElement
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaSingleton
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import com.alvavex.svenbenny.mibkit.utils.SlideShowObjectStateHandler
import com.alvavex.svenbenny.mibkit.views.ScrubberDrawer
import de.greenrobot.event.EventBus

abstract class AlvaVexActivity : AppCompatActivity(), AlvaVexShareActionProvider.OnShareTargetSelectedListener, FavoriteCallbacks, SwipeRefreshLayout.OnRefreshListener, SemblePageNavigator, ExternalLinkHandler {
  /**************************************************************************************************
   * FIELD DECLARATIONS
   *************************************************************************************************/
  /******************************************************
   * CLASS SPECIFIC
   ******************************************************/
  companion object {
    private val BOOKMARKS_TAG = "bookmarks"
    private val TOC_TAG = "toc"
    private val SEARCH_TAG = "search"
    private val PLAYLIST_TAG = "playlist"
  }

  private var isSingleIssue = false
  private var mAlertDialog: AlertDialog? = null
  private var mAudioPlaylistPlayer: PlaylistPlayer? = null
  private var mBookmarksFullscreen = false
  private var mLoginPreferences: LoginPreferences? = null
  private var mPlaylistFullscreen = false
  private var mCurrentVertical = -1

  /**************************************************************************************************
   * PREDEFINED OVERRIDES
   *************************************************************************************************/
  override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
    // Only the back key is handled here; every other key code, and a back press that falls out of
    // this block, goes to the superclass.
    when (keyCode) {
      KeyEvent.KEYCODE_BACK -> {

        /**
         * Close the navigation drawer first if it is open and consume the key.
         */
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
          mDrawerLayout.closeDrawer(Gravity.START)
          return true
        }

        // Single-issue mode has no issues list to go back to. Each back press peels off one layer:
        // the drawer, then the scrubber, then the action bar, and only then does the app exit.
        if (this.isSingleIssue) {
          val fm = supportFragmentManager
          val issuesTag = resources.getString(R.string.nowreading_title)
          // The now-reading fragment is shown again before any later step decides whether this
          // press is consumed.
          this.switchVisibleFragment(issuesTag, 0)
          val scrubberDrawerLayout = findViewById<View>(R.id.scrubber_drawer)
          val scrubberDrawer = scrubberDrawerLayout as? ScrubberDrawer
          if (scrubberDrawer != null) {
            if (scrubberDrawer.isOpened) {
              scrubberDrawer.animateClose()
              // Hiding the action bar resets its drawable to the brand colour when the new UI flag
              // is set, otherwise to the custom colour. The same pair of branches appears in each
              // hide path below.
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
          // With one back-stack entry or none, this press ends the app. The playlist player is
          // destroyed first and the field cleared, so it is not released twice.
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
              // mCurrentVertical starts at -1, so the article parameter is only added once it
              // points inside the vertical list. For example, with 5 entries valid indices are
              // 0..4.
              if (mCurrentVertical in 0..(vlEntries.size - 1)) {
                vlElement = vlEntries[mCurrentVertical]
              }
              if (vlElement != null) {
                analyticsEvent.mParameters.put("article", vlElement.name)
              }
              analyticsEvent.mEventDescription = "App Exit"
              EventBus.getDefault().post(analyticsEvent)
              // The rater hit is counted only when the reader fragment is actually on screen at
              // exit.
              if (tabFragment.isVisible()) {
                AppRater.getInstance(this).incrementEventHit()
              }
            }
            // finish() is called even when no issue is loaded; in that case no exit event is
            // posted.
            finish()
            return true
          }
          // Returning false lets the system handle the press while fragments are still on the back
          // stack.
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
          // A fullscreen playlist is removed first. The action bar is hidden, any open scrubber is
          // closed, and the back button is re-enabled, all within one consumed press.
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
          // An open scrubber uses up the press. The action bar is hidden only when the issues
          // fragment exists but is not visible, so it stays up on the issues list.
          if (scrubberDrawer?.isOpened == true) {
            scrubberDrawer.animateClose()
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
          // The same visibility condition applies here, so a showing action bar over the issues
          // list is left alone and the press continues on.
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
          // The exit event is posted whenever an issue is loaded, even on paths that do not leave
          // the app, such as returning from the archive.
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
            val tag = resources.getString(R.string.issues_title)
            this.switchVisibleFragment(tag, 0)
            this.pauseInlineVideo()
            SlideShowObjectStateHandler.getInstance().clear()
            ClickableAreaSingleton.getInstance().clearBlock()
            PrefsHelper.writeUrl("html_zip_content_url", null)
            return true
          } else if (zipFragment?.isVisible == true) {
            // When the issues list is already showing, the default back behaviour takes over.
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

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    val id = item.itemId
    // The drawer toggle gets first claim on the item, which covers the home/up button opening the
    // drawer.
    if (mDrawerToggle.onOptionsItemSelected(item)) {
      return true
    }
    if (id == R.id.bookmarksActionItem) {
      val bookmarksDialog = FavoritesDialog.newInstance()
      // Fullscreen bookmarks are added as a back-stack transaction so back removes them; otherwise
      // they open as a normal dialog.
      if ((mBookmarksFullscreen)) {
        val t = supportFragmentManager.beginTransaction()
        t.add(bookmarksDialog, BOOKMARKS_TAG).addToBackStack(null).commit()
      } else {
        bookmarksDialog.show(supportFragmentManager, BOOKMARKS_TAG)
      }
      return true
    }
    if (id == R.id.printPageItem) {
      // This cast fails if no fragment is registered under the non-MIB content tag, so the print
      // item should only be offered while that fragment exists.
      val printableFrag = supportFragmentManager.findFragmentByTag(resources.getString(R.string.non_mib_content_title)) as ZipReaderFragment
      printableFrag.openPrintDialog(this)
      return true
    }
    if (id == R.id.tocActionItem) {
      val fm = supportFragmentManager
      val tabFragment = fm.findFragmentByTag(resources.getString(R.string.nowreading_title)) as ContentFragment
      val issue = tabFragment.mibIssue
      // The TOC dialog opens only when the issue has a table of contents, but the item is consumed
      // either way. A missing reader fragment or a null issue throws here.
      if (issue!!.toc != null) {
        val tocDialog = TableOfContentFragment.newInstance(issue)
        tocDialog.show(fm, TOC_TAG)
      }
      return true
    } else if (id == R.id.playlistActionItem) {
      if (mPlaylistFullscreen) {
        val ft = supportFragmentManager.beginTransaction()
        val playlistFragment = PlaylistFragment.newInstance()
        // Both playlist forms need a player. A null mAudioPlaylistPlayer throws, so this item must
        // only be shown once a player has been created.
        playlistFragment.setPlayer(this.mAudioPlaylistPlayer!!)
        // The fullscreen playlist is tagged PLAYLIST_TAG, which lets onKeyUp find it and remove it
        // on back.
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
      // Logout only takes effect when the initial page is enabled. Both session entries are
      // removed before recreate() so the rebuilt activity starts logged out.
      if (resources.getBoolean(R.bool.app_enable_initial_page)) {
        mLoginPreferences!!.removeSessionTokenKey()
        mLoginPreferences!!.removeSessionToken()
        this.recreate()
      }
      return true
    }
    return super.onOptionsItemSelected(item)
  }

  override fun onPause() {
    super.onPause()
    // The dialog is dismissed on pause so it is not left attached to a window that may be
    // destroyed.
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
}
