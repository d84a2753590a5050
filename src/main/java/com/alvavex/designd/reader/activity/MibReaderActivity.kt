/*
 * Shows one issue folder in a content fragment and surrounds it with the action bar, a scrubber
 * drawer, a navigation drawer and menu actions for bookmarks, table of contents, playlist, search
 * and sharing. The folder path comes from the MIB_PATH intent extra. Most input arrives as
 * EventBus events (taps, long presses, vertical selection, internal links, audio playlist) or as
 * menu callbacks, and nearly every handler finds the content fragment by MIB_CONTENT_FRAGMENT_TAG
 * to read its loaded issue. currentVertical, set from VerticalSelectedEvent, drives analytics and
 * the shared shareIntent, which updateShareIntent rebuilds from a cached screenshot and the parsed
 * vertical. Favorite changes go as messages to a service bound between onStart and onStop, and the
 * audio player lives in a retained fragment so it survives recreation.
 */
package com.alvavex.designd.reader.activity

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.ShareActionProvider
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import androidx.core.view.MenuItemCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager

import com.alvavex.svenbenny.applib.favorites.FavoritesDialog
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.applib.services.FavoritesService.Companion.FAVORITE_NAME_KEY
import com.alvavex.svenbenny.applib.services.FavoritesService.Companion.FAVORITE_TYPE_KEY
import com.alvavex.svenbenny.applib.services.FavoritesService.Companion.ISSUE_ID_KEY
import com.alvavex.svenbenny.applib.services.FavoritesService.Companion.IS_LOCAL_KEY
import com.alvavex.svenbenny.applib.services.FavoritesService.Companion.MSG_ADD_FAVORITE
import com.alvavex.svenbenny.applib.services.FavoritesService.Companion.MSG_REMOVE_FAVORITE
import com.alvavex.svenbenny.applib.services.FavoritesService.Companion.VERTICAL_ID_KEY
import com.alvavex.svenbenny.applib.services.FavoritesService.Companion.VERTICAL_NUM_KEY
import com.alvavex.svenbenny.applib.views.PlaylistDialog
import com.alvavex.svenbenny.applib.fragments.PlaylistFragment
import com.alvavex.svenbenny.applib.fragments.ContentFragment as MibContentFragment
import com.alvavex.svenbenny.applib.fragments.RetainFragment
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.util.PrefsHelper
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent
import com.alvavex.svenbenny.mibkit.events.LongPressEvent
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent
import com.alvavex.svenbenny.mibkit.fragments.SearchTextFragment
import com.alvavex.svenbenny.mibkit.fragments.TableOfContentFragment
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.model.MIBIssue
import com.alvavex.svenbenny.mibkit.model.Vertical
import com.alvavex.svenbenny.mibkit.model.VerticalListElement
import com.alvavex.svenbenny.mibkit.parsers.VerticalParser
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaSingleton
import com.alvavex.svenbenny.mibkit.utils.IssueSize
import com.alvavex.svenbenny.mibkit.utils.AlvaVexSingletonManager
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import com.alvavex.svenbenny.mibkit.utils.RenderUtils
import com.alvavex.svenbenny.mibkit.utils.ReviewerPreferences
import com.alvavex.svenbenny.mibkit.utils.SlideShowObjectStateHandler
import com.alvavex.svenbenny.mibkit.views.ScrubberDrawer
import com.alvavex.svenbenny.mibkit.views.ScrubberView

import de.greenrobot.event.EventBus

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import org.xml.sax.SAXException

class MibReaderActivity : AppCompatActivity(), ShareActionProvider.OnShareTargetSelectedListener,
	FavoriteCallbacks {
	/**
	 * Index into the issue's verticalList of the vertical last reported by VerticalSelectedEvent,
	 * or -1 before any event; every reader checks it against the list range first, so with 5
	 * verticals only 0 to 4 are ever used.
	 */
	private var currentVertical = -1
	/**
	 * Built once on first access and then reused; updateShareIntent only replaces its extras, so
	 * the share provider keeps pointing at the same object, and the read-permission flag lets the
	 * receiving app open the content URIs placed in EXTRA_STREAM.
	 */
	val shareIntent: Intent by lazy {
		Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
			.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
	}

	/**
	 * Rebuilt by updateShareIntent each time a custom sharing file is attached; holds that file
	 * plus the screenshot when one exists.
	 */
	private var mFiles: ArrayList<File>? = null
	/**
	 * Content or file URIs that updateShareIntent puts into EXTRA_STREAM; replaced on each rebuild
	 * that attaches anything.
	 */
	private var mUris: ArrayList<Uri>? = null
	var audioPlaylistPlayer: PlaylistPlayer? = null
	var shareActionProvider: ShareActionProvider? = null
	var shareMenuItem: MenuItem? = null

	/**
	 * Set only while the favorites service is connected; sends go through ?. so they are skipped
	 * while it is null.
	 */
	private var favoritesServiceMessenger: Messenger? = null
	private var isFavoritesServiceBound = false

	/**
	 * Read from resources on every access, so the value follows the current configuration's
	 * resource qualifiers.
	 */
	private val bookmarksFullscreen: Boolean
		get() = resources.getBoolean(R.bool.bookmarks_fullscreen)

	private val playlistFullscreen: Boolean
		get() = resources.getBoolean(R.bool.playlist_fullscreen)

	/**
	 * Deletes used vertical screenshots
	 */
	private fun deleteVerticalScreenshots() {
		// Removes every file directly inside the external cache dir, which includes the
		// vertical_N.jpg screenshots; onCreate runs it so updateShareIntent, which captures only
		// when the file is missing, takes fresh screenshots instead of reusing old ones.
		val cache = externalCacheDir
		if (cache != null && cache.exists()) {
			val files = cache.listFiles()
			for (file in files) {
				file.delete()
			}
		}
	}

	/**
	 * A helper method to properly set scrubber elements
	 */
	private fun toggleScrubberActionBar() {
		// Two states: when the bar is showing and the drawer is open, both are hidden; in every
		// other case both are shown. For example, a showing bar with a closed drawer reopens the
		// drawer and leaves the bar up. Layouts without a scrubber drawer toggle only the action
		// bar.
		val drawer = findViewById<ScrubberDrawer>(R.id.scrubber_drawer)
		if (drawer != null) {
			if (supportActionBar!!.isShowing && drawer.isOpened) {
				drawer.animateClose()
				supportActionBar?.hide()
			} else {
				drawer.animateOpen()
				supportActionBar?.show()
				val pager = findViewById<ViewPager>(R.id.pager)

				if (pager != null) {
					val scrubber = findViewById<ScrubberView>(R.id.scrubber)
					if (scrubber != null) {
						// Aligns the scrubber's highlighted item with the page the pager is
						// showing as the drawer opens.
						scrubber.setSelection(pager.currentItem)
					}
				}
			}
		} else {
			if (supportActionBar!!.isShowing) {
				supportActionBar?.hide()
			} else {
				supportActionBar?.show()
			}
		}
	}

	override fun finish() {
		super.finish()
		// Clears the static reference so the companion does not keep a finished activity.
		instance = null
	}

	override fun onBackPressed() {
		// Back first closes an open navigation drawer; exit logging and navigation run only when
		// the drawer is already closed.
		if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(
				GravityCompat.START
			)
		) {
			findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(
				GravityCompat.START
			)
		} else {
			val exitEvent = AnalyticsEvent()
			val contentFragment =
				supportFragmentManager.findFragmentByTag(MIB_CONTENT_FRAGMENT_TAG) as MibContentFragment?
			if (contentFragment != null && contentFragment.mibIssue?.issueGUID != null) {
				exitEvent.mParameters["issue"] = contentFragment.mibIssue!!.issueGUID
				val verticals = contentFragment.mibIssue!!.verticalList
				var vertical: VerticalListElement? = null
				if (currentVertical in verticals.indices) {
					vertical = verticals[currentVertical]
				}
				if (vertical != null) {
					exitEvent.mParameters["article"] = vertical.name
				}
				exitEvent.mEventDescription = "App Exit"
				EventBus.getDefault().post(exitEvent)
			}
			// With more than one entry, everything above the first entry (the content fragment
			// added in onCreate) is popped and flag 0 keeps that entry, so a fullscreen playlist
			// is removed while the activity stays. With one entry or fewer, the player is
			// destroyed and the activity leaves.
			if (supportFragmentManager.backStackEntryCount > 1) {
				supportFragmentManager.popBackStackImmediate(
					supportFragmentManager.getBackStackEntryAt(0).id,
					0
				)
			} else {
				if (audioPlaylistPlayer != null) {
					audioPlaylistPlayer?.destroy()
				}
				audioPlaylistPlayer = null
				supportFragmentManager.popBackStackImmediate()
				super.onBackPressed()
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_mib_reader)
		setSupportActionBar(findViewById(R.id.toolbar))
		// The bar starts hidden; tap and long-press handlers bring it back through
		// toggleScrubberActionBar.
		supportActionBar?.hide()
		// Published in the companion so other code can reach the running reader; cleared in
		// finish.
		instance = this

		// Init HTML Renderer and container singleton
		RenderUtils.initRenderer(this)
		// The returned object is not used; the call is made so the preferences singleton is set up
		// with this context.
		ReviewerPreferences.getInstance(this)

		PrefsHelper.init(applicationContext)

		// Lay out the content behind the system bars and keep the window fullscreen
		@Suppress("DEPRECATION")
		val decor = window.decorView
		// Stable fullscreen layout flags let content draw behind the system bars without relaying
		// out when they change.
		@Suppress("DEPRECATION")
		decor.systemUiVisibility =
			(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
		window.setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN
		)

		// Registers the onEvent and onEventMainThread methods below as EventBus subscribers;
		// onDestroy unregisters them.
		EventBus.getDefault().register(this)

		// The retained fragment keeps the player across activity recreation so playback is not
		// rebuilt on rotation; a new player with NO_ID is created only when none was retained.
		val retainFragment = RetainFragment.findOrCreateRetainFragment(
			supportFragmentManager,
			PLAYLIST_PLAYER_TAG
		)
		audioPlaylistPlayer = retainFragment!!.retainObject as PlaylistPlayer?
		if (audioPlaylistPlayer == null) {
			audioPlaylistPlayer = PlaylistPlayer(applicationContext, AlvavexMediaPlayer.NO_ID)
			retainFragment.retainObject = audioPlaylistPlayer
		}

		// Runs before the content fragment is added, so later screenshots are taken from the new
		// session.
		deleteVerticalScreenshots()

		// Pops any restored content fragment entry, including the entry itself, before a fresh
		// content fragment is added under the same tag.
		supportFragmentManager.popBackStack(
			MIB_CONTENT_FRAGMENT_TAG,
			FragmentManager.POP_BACK_STACK_INCLUSIVE
		)

		// The content fragment is tagged and placed on the back stack so other methods can look it
		// up and onBackPressed can pop back to it.
		supportFragmentManager.beginTransaction()
			.add(
				R.id.content,
				// Without an issue folder there is nothing to read: the activity ends.
				MibContentFragment.newInstance(intent.getStringExtra(MIB_PATH) ?: return finish()),
				MIB_CONTENT_FRAGMENT_TAG
			)
			.addToBackStack(MIB_CONTENT_FRAGMENT_TAG)
			.commit()
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		val inflater = menuInflater
		inflater.inflate(R.menu.mib_reader_menu, menu)

		shareMenuItem = menu.findItem(R.id.shareActionItem)
		// The provider may be null when the menu item has no ShareActionProvider; sharing then
		// stays only reachable through internal "share/open" links.
		shareActionProvider = MenuItemCompat.getActionProvider(shareMenuItem) as ShareActionProvider?
		updateShareIntent()
		if (shareActionProvider != null) {
			shareActionProvider!!.setShareIntent(shareIntent)
			shareActionProvider!!.setOnShareTargetSelectedListener(this)
		}
		return true
	}

	override fun onDestroy() {
		EventBus.getDefault().unregister(this)

		// Shared caches and singletons are cleared only when the activity really ends; on a
		// configuration change they are kept so the recreated activity continues where it was.
		if (!isChangingConfigurations) {
			ReviewerPreferences.verticalPositions.clear()
			ReviewerPreferences.getVerticalPositions().clear()
			ReviewerPreferences.removeVerticalPositions()
			AlvaVexSingletonManager.getInstance().clearAll()
			ClickableAreaSingleton.getInstance().clearBlock()
			SlideShowObjectStateHandler.getInstance().clear()

			// Clear the stored HTML zip content URL
			PrefsHelper.writeUrl("html_zip_content_url", null)
		}
		super.onDestroy()
	}

	fun onEvent(event: LongPressEvent) {
		// Issues using LinksNoChrome never show the bars on long press.
		if (shouldHideChrome()) {
			return
		}
		toggleScrubberActionBar()
	}

	fun onEventMainThread(event: AudioPlaylistEvent) {
		// Delivered on the main thread so the player can touch UI-bound state.
		audioPlaylistPlayer?.handleEvent(event)
	}

	override fun onFavoriteAdded(
		issueID: String,
		verticalID: String,
		verticalName: String,
		verticalNum: Int,
		type: Int,
		issueContentType: String,
		isLocal: Boolean,
		readMibBackwards: Boolean,
		role: String?,
	) {
		// Only issue ID, vertical ID, name, number, type and the local flag are packed;
		// issueContentType, readMibBackwards and role are not sent.
		val msg = Message.obtain(null, MSG_ADD_FAVORITE)
		val data = Bundle()

		data.putString(ISSUE_ID_KEY, issueID)
		data.putString(VERTICAL_ID_KEY, verticalID)
		data.putString(FAVORITE_NAME_KEY, verticalName)
		data.putInt(VERTICAL_NUM_KEY, verticalNum)
		data.putInt(FAVORITE_TYPE_KEY, type)
		data.putBoolean(IS_LOCAL_KEY, isLocal)
		msg.data = data

		// A RemoteException is ignored, and with no bound service nothing is sent; the bookmark
		// analytics event below is posted in either case.
		try {
			favoritesServiceMessenger?.send(msg)
		} catch (e: RemoteException) {
		}

		// Type 2 is a bookmarked vertical
		if (type == 2) {
			val analyticsEvent = AnalyticsEvent()
			analyticsEvent.mEventDescription = "Vertical Bookmarked"
			analyticsEvent.mParameters["issue"] = issueID
			analyticsEvent.mParameters["article"] = verticalID
			EventBus.getDefault().post(analyticsEvent)
		}
	}

	override fun onFavoriteRemoved(issueID: String, verticalID: String) {
		// Removal identifies the favorite by issue and vertical IDs alone.
		val msg = Message.obtain(null, MSG_REMOVE_FAVORITE)
		val data = Bundle()

		data.putString(ISSUE_ID_KEY, issueID)
		data.putString(VERTICAL_ID_KEY, verticalID)
		msg.data = data

		try {
			favoritesServiceMessenger?.send(msg)
		} catch (e: RemoteException) {
		}

	}

	public override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		// Stores the new intent so getIntent returns it; the content fragment is not rebuilt here,
		// because only onCreate reads MIB_PATH.
		setIntent(intent)
	}

	public override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (item.itemId == R.id.bookmarksActionItem) {
			val fragmentManager = supportFragmentManager
			val dialog = FavoritesDialog.newInstance()
			// In fullscreen mode the dialog is added as a plain fragment on the back stack so Back
			// removes it; otherwise it is shown as a floating dialog.
			if (bookmarksFullscreen) {
				fragmentManager.beginTransaction().add(dialog, BOOKMARKS_TAG)
					.addToBackStack(null).commitAllowingStateLoss()
			} else {
				dialog.show(fragmentManager, BOOKMARKS_TAG)
			}
			return true
		} else if (item.itemId == R.id.tocActionItem) {
			val fragmentManager = supportFragmentManager
			val contentFragment =
				fragmentManager.findFragmentByTag(MIB_CONTENT_FRAGMENT_TAG) as MibContentFragment
			val mibIssue = contentFragment.mibIssue
			// The table of contents opens only when the loaded issue has one; the item is still
			// reported as handled.
			if (mibIssue?.toc != null) {
				TableOfContentFragment.newInstance(mibIssue)
					.show(fragmentManager, TOC_TAG)
			}
			return true
		} else if (item.itemId == R.id.playlistActionItem) {
			val fragManager = supportFragmentManager
			// Fullscreen playlist is placed over the content fragment in R.id.content with a
			// back-stack entry, which is what lets onBackPressed's multi-entry branch remove it.
			// Either way the retained player is handed over.
			if (playlistFullscreen) {
				val playlistFrag = PlaylistFragment.newInstance()
				playlistFrag.setPlayer(audioPlaylistPlayer)
				fragManager.beginTransaction().add(R.id.content, playlistFrag, PLAYLIST_TAG)
					.addToBackStack(PLAYLIST_TAG).commit()
			} else {
				val playlistDialog = PlaylistDialog.newInstance()
				playlistDialog.setPlayer(audioPlaylistPlayer)
				playlistDialog.show(fragManager, PLAYLIST_TAG)
			}
			return true
		} else if (item.itemId == R.id.searchActionItem) {
			val fragmentManager = supportFragmentManager
			val contentFragment =
				fragmentManager.findFragmentByTag(MIB_CONTENT_FRAGMENT_TAG) as MibContentFragment
			val dialog =
				SearchTextFragment.newInstance(
					contentFragment.mibIssue,
					false
				)

			dialog.show(fragmentManager, SEARCH_TAG)
			// Posting a LongPressEvent runs the same chrome toggle as a real long press while the
			// search dialog opens.
			EventBus.getDefault().post(LongPressEvent())
			return true
		}
		return super.onOptionsItemSelected(item)
	}

	/**
	 * Each of the four items is shown only when the loaded issue supports it; with no content
	 * fragment all four are hidden, and with a fragment but no loaded issue the items are left as
	 * they are.
	 */
	override fun onPrepareOptionsMenu(menu: Menu): Boolean {
		var hasTOC = false
		var hasPlaylistMedia = false
		var hasBookmarkingEnabled = false
		var hasSearchEnable = false
		val contentFragment =
			supportFragmentManager.findFragmentByTag(MIB_CONTENT_FRAGMENT_TAG) as MibContentFragment?

		if (contentFragment != null) {
			val mibIssue = contentFragment.mibIssue
			if (mibIssue != null) {
				hasTOC = mibIssue.hasTOC()
				hasPlaylistMedia = mibIssue.hasPlaylistMedia()
				hasBookmarkingEnabled = mibIssue.isBookmarksEnabled
				hasSearchEnable = mibIssue.isSearchEnable
			} else {
				return super.onPrepareOptionsMenu(menu)
			}
		}

		val tocItem = menu.findItem(R.id.tocActionItem)
		if (tocItem != null) {
			tocItem.isVisible = hasTOC
		}

		val playlistItem = menu.findItem(R.id.playlistActionItem)
		if (playlistItem != null) {
			playlistItem.isVisible = hasPlaylistMedia
		}

		val favoritesItem = menu.findItem(R.id.bookmarksActionItem)
		if (favoritesItem != null) {
			favoritesItem.isVisible = hasBookmarkingEnabled
		}

		val searchItem = menu.findItem(R.id.searchActionItem)
		if (searchItem != null) {
			searchItem.isVisible = hasSearchEnable
		}
		return super.onPrepareOptionsMenu(menu)
	}

	/**
	 * Posts an analytics event for the selected share target.
	 *
	 * @param source Current ShareActionProvider
	 * @param intent The Intent of the selected share target
	 * @return false all time
	 */
	override fun onShareTargetSelected(
		source: ShareActionProvider,
		intent: Intent,
	): Boolean {
		// Records the chosen target's component as the share method, along with the issue GUID and
		// the current vertical's name.
		val contentFragment =
			supportFragmentManager.findFragmentByTag(MIB_CONTENT_FRAGMENT_TAG) as MibContentFragment
		val mibIssue = contentFragment.mibIssue
		if (mibIssue == null) {
			return false
		}

		val shareEvent = AnalyticsEvent()
		shareEvent.mEventDescription = "Article Shared"
		shareEvent.mParameters["issue"] = mibIssue.issueGUID
		val verticals = mibIssue.verticalList

		var vertical: VerticalListElement? = null
		if (currentVertical in verticals.indices) {
			vertical = verticals[currentVertical]
		}

		// An out-of-range currentVertical yields an empty article name instead of skipping the
		// event.
		val verticalName: String = if (vertical != null) vertical.name else ""
		shareEvent.mParameters["article"] = verticalName

		shareEvent.mParameters["method"] = intent.component?.flattenToShortString()
		EventBus.getDefault().post(shareEvent)
		return false
	}

	public override fun onStart() {
		super.onStart()
		bindService(
			Intent(
				applicationContext,
				FavoritesService::class.java
			), favoritesConnection, BIND_AUTO_CREATE
		)
	}

	public override fun onStop() {
		super.onStop()

		if (isFavoritesServiceBound) {
			unbindService(favoritesConnection)
		}
	}

	/**
	 * Checks if content chrome has to be hidden or not.
	 *
	 * @return true if the chrome should be hidden
	 */
	fun shouldHideChrome(): Boolean {
		// True only when a loaded issue uses LinksNoChrome; a missing fragment or an unloaded
		// issue gives false.
		val contentFragment =
			supportFragmentManager.findFragmentByTag(MIB_CONTENT_FRAGMENT_TAG) as MibContentFragment?
				?: return false

		val mibIssue = contentFragment.mibIssue
		return mibIssue?.navigationType == MIBIssue.NavigationType.LinksNoChrome
	}

	/**
	 * Updates the share intent dynamically depending on the
	 * current active vertical.
	 */
	fun updateShareIntent() {
		// Builds the extras in three steps: capture a screenshot of the current vertical if none
		// is cached, parse the vertical's XML for sharing settings, then set subject, stream and
		// text. Every early return leaves the previous extras in place.
		val contentFragment =
			supportFragmentManager.findFragmentByTag(MIB_CONTENT_FRAGMENT_TAG) as MibContentFragment?
				?: return

		val mibIssue = contentFragment.mibIssue ?: return

		// Skips when the index is outside the list; for example, with 3 verticals an index of 3
		// returns here.
		if (currentVertical < 0 || currentVertical > mibIssue.verticalList.size - 1) {
			return
		}

		val cacheDir = externalCacheDir
		// One screenshot per vertical index, named vertical_<index>.jpg; an existing file is
		// reused and not captured again.
		val imageFile = File(
			(if (cacheDir != null) cacheDir.path else null) +
					File.separator +
					"vertical_" +
					currentVertical + ".jpg"
		)

		val data = Bundle()

		// First at all create a screenshot of the current vertical as a JPEG
		if (!imageFile.exists()) {
			var fOut: FileOutputStream? = null
			try {
				val dynamicRoot = findViewById<FrameLayout>(R.id.issueViewFrame) ?: return

				// The bitmap matches the frame's current size; a zero width or height makes
				// createBitmap throw IllegalArgumentException, which is caught below and returns.
				val bmp = Bitmap.createBitmap(
					dynamicRoot.width, dynamicRoot.height,
					Bitmap.Config.ARGB_8888
				)
				val canvas = Canvas(bmp)
				// Laying out at the current size and drawing into the canvas renders the frame off
				// screen; requestLayout and invalidate afterwards return it to the normal layout
				// pass.
				dynamicRoot.layout(0, 0, dynamicRoot.width, dynamicRoot.height)
				dynamicRoot.draw(canvas)
				fOut = FileOutputStream(imageFile)
				// JPEG at quality 70 keeps the attached file smaller than a full-quality capture.
				bmp.compress(Bitmap.CompressFormat.JPEG, 70, fOut)

				dynamicRoot.requestLayout()
				dynamicRoot.invalidate()
			} catch (e: IllegalArgumentException) {
				return
			} catch (e: FileNotFoundException) {
				shareIntent.type = "plain/text"
			} catch (e: OutOfMemoryError) {
				return
			} finally {
				try {
					if (fOut != null) {
						fOut.flush()
						fOut.close()
					}
				} catch (e: IOException) {
					shareIntent.type = "plain/text"
				}
			}
		}
		var vertical: Vertical? = null

		// The scale factor comes from the display metrics and the issue's native height and width,
		// and it is passed to the parser so the vertical is read at screen resolution.
		val size = IssueSize(mibIssue.issueHeight, mibIssue.issueWidth)
		val issueResolution = RenderUtils.calcScaleFactor(resources.displayMetrics, size)

		// Resolves to <mibPath>/verticals/<link>/vertical.xml for the selected vertical.
		val path =
			mibIssue.mibPath + "/verticals/" + mibIssue.verticalList[currentVertical].link
		try {
			vertical = VerticalParser.parse(
				path + "/vertical.xml",
				resources.configuration.orientation,
				true,
				issueResolution,
				mibIssue.mibPath,
				mibIssue.issueGUID
			)
		} catch (e: SAXException) {
			// no vertical.xml found
		}

		// A custom sharing URL is treated as a local file path: the stream holds that file and
		// then the screenshot if it exists. Without one, only the screenshot is attached when it
		// exists.
		if (vertical != null) {
			// Check for a custom sharing URL on the vertical
			if (vertical.verticalCustomSharingURL != null &&
				!TextUtils.isEmpty(vertical.verticalCustomSharingURL) &&
				vertical.verticalCustomSharingURL.isNotEmpty()
			) {
				val url = vertical.verticalCustomSharingURL
				val uriPDF = File(url)
				mFiles = ArrayList()
				mFiles!!.add(uriPDF)
				if (imageFile.exists()) {
					mFiles!!.add(imageFile)
				}
				mUris = ArrayList()
				for (file in mFiles ?: emptyList()) {
					val contentUri: Uri
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						contentUri = FileProvider.getUriForFile(
							this@MibReaderActivity, "$packageName.provider", file
						)
					} else {
						contentUri = Uri.fromFile(file)
					}

					mUris!!.add(contentUri)
				}
				data.putParcelableArrayList(Intent.EXTRA_STREAM, mUris)
			} else {
				// Attach the vertical screenshot to the share content
				if (imageFile.exists()) {
					mUris = ArrayList()
					val imageUri: Uri
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						imageUri = FileProvider.getUriForFile(
							this@MibReaderActivity, "$packageName.provider", imageFile
						)
					} else {
						imageUri = Uri.fromFile(imageFile)
					}


					mUris!!.add(imageUri)
					data.putParcelableArrayList(Intent.EXTRA_STREAM, mUris)
				}
			}
		}

		// The subject reads "<vertical name> from <brand>" plus ", <releasedAt>" when a release
		// value exists; for example, name "Intro", brand "Weekly" and no release value give "Intro
		// from Weekly".
		val title = mibIssue.verticalList[currentVertical].name
		val publisher = mibIssue.brand
		val published = mibIssue.releasedAt
		val stringBuilder = StringBuilder()
			.append(title)
			.append(" from ")
			.append(publisher)
			.append(if (published != null) ", $published" else "")
		data.putString(Intent.EXTRA_SUBJECT, stringBuilder.toString())
		// The text is the vertical's sharing URL when it is non-empty, otherwise a fixed default
		// address; no text is set when the vertical could not be parsed.
		if (vertical != null) {
			if (vertical.sharingURL != null &&
				vertical.sharingURL.toString().isNotEmpty()
			) {
				data.putString(Intent.EXTRA_TEXT, vertical.sharingURL.toString())
			} else {
				data.putString(Intent.EXTRA_TEXT, "http://reader.example")
			}
		}

		// replaceExtras drops all earlier extras, so a stream or text left over from a previous
		// vertical does not survive into this one.
		shareIntent.replaceExtras(data)
	}

	/**
	 * Keeps the share intent in sync with the selected vertical.
	 *
	 * @param event
	 */
	fun onEventMainThread(event: VerticalSelectedEvent) {
		// The position is always stored, but the share intent is refreshed only once the menu has
		// created the provider.
		currentVertical = event.mPosition

		if (shareActionProvider != null) {
			updateShareIntent()
			shareActionProvider!!.setShareIntent(shareIntent)
		}
	}

	/**
	 * With LinksNoChrome nothing happens. Otherwise the chrome toggles on every tap, except for
	 * longPressOnly issues, where a tap acts only while the bar is showing or the drawer is open,
	 * so it can close the chrome but not open it.
	 */
	fun onEvent(event: SingleTapEvent) {
		if (shouldHideChrome()) {
			return
		}

		var showingScrubber = false
		val contentFragment =
			supportFragmentManager.findFragmentByTag(MIB_CONTENT_FRAGMENT_TAG) as MibContentFragment

		val drawer = findViewById<ScrubberDrawer>(R.id.scrubber_drawer)
		if (drawer != null) {
			// Grouped as (bar present and showing) or drawer open.
			val drawerOpen = (supportActionBar != null
					&& supportActionBar!!.isShowing
					|| drawer.isOpened)
			if (drawerOpen) {
				showingScrubber = true
			}
		}

		if (!(contentFragment.mibIssue?.longPressOnly ?: false)
				|| showingScrubber
		) {
			toggleScrubberActionBar()
		}
	}

	/**
	 * Only the action "on", in any letter case, does anything: it opens the scrubber drawer, shows
	 * the bar and opens the navigation drawer, each only if not already open. Every other action
	 * is ignored.
	 */
	fun onEvent(event: ScrubberEvent) {
		val actionBar = actionBar
		val drawer = findViewById<ScrubberDrawer>(R.id.scrubber_drawer)
		if (event.mAction.equals("on", ignoreCase = true)) {
			if (drawer != null && !drawer.isOpened) {
				drawer.animateOpen()
			}
			if (actionBar != null && !actionBar.isShowing) {
				actionBar.show()
			}
			if (!findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(
					GravityCompat.START
				)
			) {
				findViewById<DrawerLayout>(R.id.drawer_layout)
					.openDrawer(GravityCompat.START)
			}
		}

	}

	/**
	 * Handles internal link events (scrubber, share, toc, bookmarks and search).
	 *
	 * @param event The given InternalLinkEvent
	 */
	fun onEvent(event: InternalLinkEvent) {
		// The destination is split on "/" and trailing empty parts are dropped, so "toc/toggle/"
		// becomes ["toc", "toggle"]. The first part picks the target and the second the action;
		// destinations with fewer than two parts are ignored.
		val strings = event.mDestination.split("/".toRegex(), 0).dropLastWhile { it.isEmpty() }.toTypedArray()
		if (strings.size > 1 && strings[0].equals("scrubber", ignoreCase = true)) {
			val scrubberEvent = ScrubberEvent()
			scrubberEvent.mAction = strings[1]
			onEvent(scrubberEvent)
		} else if (strings.size > 1 && strings[0].equals("share", ignoreCase = true)) {
			if (strings[1].equals("open", ignoreCase = true)) {
				updateShareIntent()
				startActivity(
					Intent.createChooser(
						shareIntent, resources.getString(
							R.string.shareactionprovider_share_with_application
						)
					)
				)
			}
		} else if (strings.size > 1 && strings[0].equals("toc", ignoreCase = true)) {
			val fragmentManager = supportFragmentManager
			val dialog = fragmentManager.findFragmentByTag(TOC_TAG)
			// Opens on "open", or on "toggle" when no dialog with this tag exists. Any other
			// action removes an existing dialog; for example, "toggle" while the table of contents
			// is showing removes it.
			if (strings[1].equals("open", ignoreCase = true) ||
				!strings[1].equals("close", ignoreCase = true) &&
				strings[1].equals("toggle", ignoreCase = true) && dialog == null
			) {
				// Get the ContentFragment first before use it
				val contentFragment =
					fragmentManager.findFragmentByTag(MIB_CONTENT_FRAGMENT_TAG) as MibContentFragment
				val mibIssue = contentFragment.mibIssue
				if (mibIssue?.toc != null) {
					TableOfContentFragment.newInstance(mibIssue).show(fragmentManager, TOC_TAG)
				}
			} else if (dialog != null) {
				fragmentManager.beginTransaction().remove(dialog)
					.commitAllowingStateLoss()
			}
		} else if (strings.size > 1 && strings[0].equals("bookmarks", ignoreCase = true)) {
			val fragmentManager = supportFragmentManager
			var dialog = fragmentManager.findFragmentByTag(BOOKMARKS_TAG)
			// Same open, toggle and close rules as the table of contents above, applied to the
			// bookmarks dialog.
			if (strings[1].equals("open", ignoreCase = true) ||
				!strings[1].equals("close", ignoreCase = true) &&
				strings[1].equals("toggle", ignoreCase = true) && dialog == null
			) {
				dialog = FavoritesDialog.newInstance()
				if (bookmarksFullscreen) {
					fragmentManager.beginTransaction().add(dialog, BOOKMARKS_TAG)
						.addToBackStack(null).commit()
				} else {
					dialog.show(fragmentManager, BOOKMARKS_TAG)
				}
			} else if (dialog != null) {
				fragmentManager.beginTransaction().remove(dialog)
					.commitAllowingStateLoss()
			}
		} else if (strings.size > 1 && strings[0].equals("search", ignoreCase = true)) {
			// Search supports only "open"; other actions are ignored.
			if (strings[1].equals("open", ignoreCase = true)) {
				val fragmentManager = supportFragmentManager
				val contentFragment =
					fragmentManager.findFragmentByTag(MIB_CONTENT_FRAGMENT_TAG) as MibContentFragment
				val dialog =
					SearchTextFragment.newInstance(
						contentFragment.mibIssue,
						false
					)
				dialog.show(fragmentManager, SEARCH_TAG)
			}
		}
	}

	/**
	 * Bound in onStart with BIND_AUTO_CREATE and unbound in onStop only while the connected flag
	 * is set; the flag and the messenger change together in both callbacks.
	 */
	private val favoritesConnection = object : ServiceConnection {
		override fun onServiceConnected(name: ComponentName, service: IBinder) {
			// Talk to the favorites service through a Messenger
			favoritesServiceMessenger = Messenger(service)
			isFavoritesServiceBound = true
		}

		override fun onServiceDisconnected(name: ComponentName) {
			favoritesServiceMessenger = null
			isFavoritesServiceBound = false
		}
	}

	/**
	 * Asks the service instance returned by FavoritesService.getService directly, not through the
	 * messenger; the answer is false when none is available.
	 */
	override fun isIssueFavorite(issueID: String): Boolean {
		val favoritesService = FavoritesService.getService()
		return favoritesService?.isIssueFavorite(
			issueID
		) ?: false
	}

	override fun isVerticalFavorite(issueID: String, verticalID: String): Boolean {
		val favoritesService = FavoritesService.getService()
		return favoritesService?.isVerticalFavorite(
			issueID, verticalID
		) ?: false
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
	}

	companion object {
		/**
		 * Intent extra key for the issue folder path that onCreate passes to the content fragment.
		 */
		const val MIB_PATH = "mib-path"
		private const val TAG = "MibReaderActivity"
		const val MIB_CONTENT_FRAGMENT_TAG = "mib-content-fragment"

		/**
		 * Set in onCreate and cleared in finish; it is the only static handle to the running
		 * reader.
		 */
		var instance: MibReaderActivity? = null
		const val PLAYLIST_TAG = "playlist"
		const val PLAYLIST_PLAYER_TAG = "audioPlaylistPlayer"

		const val BOOKMARKS_TAG = "bookmarks"
		const val TOC_TAG = "toc"
		const val SEARCH_TAG = "search"
	}
}
