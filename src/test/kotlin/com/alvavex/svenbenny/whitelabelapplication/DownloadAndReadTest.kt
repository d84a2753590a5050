/*
 * Downloads a hand-made issue from the stub server's library, opens it in the reader and tests
 * each way of moving through it: gestures on the tower and deck, page swipes, jump links, search,
 * table of contents, bookmarks, popups, web links and reopening after a restart. issueData copies
 * the server's data into a temporary folder and rebuilds issue 1's content from one PNG.
 * launchAndDownload serves that folder, fakes mounted storage and Wi-Fi, and taps Download.
 * launchDownloadAndRead then taps Read. touch sends synthetic taps and drags through the root
 * view, and leave ends the activity through its pause, stop and destroy callbacks.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.SearchView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.alvavex.stubserver.FulfillmentStubServer
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.favorites.FavoritesDialog
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.mibkit.activities.WebViewActivity
import com.alvavex.svenbenny.mibkit.adapters.IssueViewerAdapter
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock
import com.alvavex.svenbenny.mibkit.views.DeckViewPager
import com.alvavex.svenbenny.mibkit.views.InlinePopupView
import com.alvavex.svenbenny.mibkit.views.IssueViewPager
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File

/** Issue 11: download an issue from the library and read it (the issue is made here, as MIB-FORMAT.md tells). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [AndroidHost.SystemDownloads::class])
class DownloadAndReadTest {
    /**
     * A fresh folder for each test, deleted after the test, which holds the served data.
     */
    @get:Rule val temp = TemporaryFolder()
    /**
     * Null until launchAndDownload runs, so stop stops only a server that was actually started.
     */
    private var server: FulfillmentStubServer? = null
    private lateinit var activity: FragmentActivity

    /** The user leaves the app: the activity ends as Android ends it. */
    @After fun stop() {
        leave()
        server?.stop()
    }

    /**
     * Does nothing if no activity was launched. The restart test also calls it before relaunching.
     */
    private fun leave() {
        if (::activity.isInitialized) with(InstrumentationRegistry.getInstrumentation()) {
            callActivityOnPause(activity)
            callActivityOnStop(activity)
            callActivityOnDestroy(activity)
        }
    }

    /** Issue 1 of the stand-in made over: v1 (deck of two slides, popup, web link), v2 (jump link to v1, search text), a table of contents to v1, v3 malformed. */
    private fun issueData(): File {
        // A full copy, so the other issues and the config stay as the server serves them and only
        // issue 1 changes.
        val data = temp.newFolder("data")
        File(FulfillmentStubServer.DATA).copyRecursively(data)
        // Issue 1's content is deleted, so only the files written below exist.
        val content = File(data, "issues/1/content").apply { deleteRecursively() }
        // Read from the unchanged server data and used as the image of every block.
        val png = File(FulfillmentStubServer.DATA, "issues/1/content/verticals/v1/assets/page1.png")
        fun write(path: String, text: String) = File(content, path).apply { parentFile!!.mkdirs() }.writeText(text)
        // A 768×1024 image block. extra, such as a clickable area, goes inside the block after its
        // image.
        fun block(id: String, extra: String = "") = """<block id="$id" type="image" width="768" height="1024"><img src="page1.png" x="0" y="0" width="768" height="1024"/>$extra</block>"""
        // The area covers the whole block, so a tap at the middle of the view lands on it.
        fun area(url: String) = """<clickable_area id="a" x="0" y="0" width="768" height="1024" url="$url" type="0"/>"""
        // Slides are numbered from zero after the vertical's ID: vertical("v1", t, a, b) writes
        // slides v1-s0 and v1-s1. Each vertical also gets its own copy of the PNG.
        fun vertical(id: String, tower: String, vararg slides: String) {
            write("verticals/$id/vertical.xml", """<?xml version="1.0" encoding="UTF-8"?><vertical vertical-id="$id" orientation="auto"><tower>$tower</tower><deck>""" +
                slides.mapIndexed { i, s -> """<slide slide-id="$id-s$i" height="1024">$s</slide>""" }.joinToString("") + "</deck></vertical>")
            png.copyTo(File(content, "verticals/$id/assets/page1.png"))
        }
        // The reader's verticals are listed in the order v1, v2, v3. The table of contents is
        // listed on its own and points at the vertical toc.
        write("issue.xml", """<?xml version="1.0" encoding="UTF-8"?><issue mib-version="6.70" orientation="auto" navigation-type="default" search-enable="1"><issue-guid>TEST-1</issue-guid><brand>T</brand><device>x_1024x768</device>""" +
            """<toc><vertical link="toc" name="Contents"/></toc><verticals><vertical link="v1" name="Cover"/><vertical link="v2" name="Story"/><vertical link="v3" name="Broken"/></verticals></issue>""")
        // In v1's deck, slide 0 holds d1, whose link opens popup block p1, and slide 1 holds d2,
        // which links to WEB_LINK.
        vertical("v1", block("t1"), block("d1", area("popup:p1")) + """<block id="p1" type="popup" width="300" height="300"><img src="page1.png" width="300" height="300"/><popup type="0"/></block>""", block("d2", area(WEB_LINK)))
        // Both of v2's areas, in its tower and its deck, link to /v1.
        vertical("v2", block("t2", area("/v1")), block("d3", area("/v1")))
        vertical("toc", block("t3", area("/v1")), block("d4", area("/v1")))
        // The XML is cut off, so v3 can't be parsed. The reader test expects only two verticals.
        write("verticals/v3/vertical.xml", """<?xml version="1.0" encoding="UTF-8"?><vertical vertical-id="v3"><tower><block""")
        // v2's search text. unicorn appears only here, so a search for it should give exactly one
        // hit.
        write("verticalsText/v2m@g+textm@g+1.txt", "Once upon a time a unicorn walked into the story.")
        return data
    }


    /** Starts the app against the stand-in with the test issue and taps Download on it. */
    private fun launchAndDownload(): File {
        // The stub server must be running before launch so the library lists the test issue.
        server = FulfillmentStubServer(8765, issueData()).start()
        // A device with its external storage mounted, on Wi-Fi (Robolectric's default network is metered mobile data, where a download asks first).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        activity = AndroidHost.launch() as FragmentActivity
        AndroidHost.downloadFromLibrary(activity, "Spring Issue")
        // The place where the tests expect the unpacked issue.
        return File(activity.getExternalFilesDir(null), "Download/my_issues/1")
    }

    /** [taps] taps on the middle of [v], or a finger moved by (dx, dy) from there, dispatched to the window holding it. */
    private fun touch(v: View, dx: Float = 0f, dy: Float = 0f, taps: Int = 1) {
        // Window coordinates are used because the events go to the root view of the window that
        // holds v.
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        val x = at[0] + v.width / 2f
        val y = at[1] + v.height / 2f
        // A tap is DOWN then UP at the same point. A drag adds ten MOVE steps: with dy = -600,
        // step i is at -60·i, and UP comes at -600.
        val steps = if (dx == 0f && dy == 0f) 0 else 10
        val t = SystemClock.uptimeMillis()
        repeat(taps) { n ->
            fun send(action: Int, i: Int) = v.rootView.dispatchTouchEvent(MotionEvent.obtain(t + n * 100, t + n * 100 + i * 10L, action, x + dx * i / 10, y + dy * i / 10, 0))
            send(MotionEvent.ACTION_DOWN, 0)
            for (i in 1..steps) send(MotionEvent.ACTION_MOVE, i)
            send(MotionEvent.ACTION_UP, steps)
        }
        // Gives the app one second to react before the caller checks the result.
        AndroidHost.runUntil(1_000) { false }
    }

    /** Downloads the test issue from the library and taps Read on it. */
    private fun launchDownloadAndRead() {
        launchAndDownload()
        AndroidHost.itemButton(activity, "Spring Issue", R.id.read_button)!!.performClick()
        // The reader is the ContentFragment tagged with the now-reading title.
        assertTrue(AndroidHost.runUntil { activity.supportFragmentManager.findFragmentByTag(activity.getString(R.string.nowreading_title)) is ContentFragment })
        // One more second, so the reader's pages are in place before the test touches them.
        AndroidHost.runUntil(1_000) { false }
    }

    /**
     * single() fails unless exactly one reader pager is on screen.
     */
    private val pager get() = AndroidHost.views(activity.window.decorView).filterIsInstance<IssueViewPager>().single()
    /** The views of the vertical shown. */
    private val shown get() = AndroidHost.views((pager.adapter as IssueViewerAdapter).getFragment(pager.currentItem).requireView())
    private fun dialog(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment

    @Test fun downloadFromTheLibraryUnpacksMarksAndReportsTheIssue() {
        val dir = launchAndDownload()
        // Each vertical gets a .downloaded marker next to the unpacked issue.xml.
        assertTrue(File(dir, "issue.xml").isFile && File(dir, "verticals/v1/.downloaded").isFile && File(dir, "verticals/v2/.downloaded").isFile)
        // The server must have logged the download_complete report for issue 1.
        assertTrue(server!!.requests.toString(), server!!.requests.any { it.startsWith("issues/1/download_complete") })
    }

    @Test fun readOpensTheIssueAndEveryWayOfMovingInItLands() {
        launchDownloadAndRead()
        // The malformed v3 is left out; the reader opens on v1.
        assertEquals(2, pager.adapter!!.count)
        assertEquals(0, pager.currentItem)
        // A double tap hides v1's tower; its deck swipes up to the second slide.
        val deck = shown.filterIsInstance<DeckViewPager>().single()
        // The double tap lands in the deck's middle and hides the tower, as the comment above
        // says.
        touch(deck, taps = 2)
        touch(deck, dy = -600f)
        assertEquals(1, deck.currentItem)
        // Swiping left on the pager moves from v1 to v2.
        touch(pager, dx = -600f)
        assertEquals(1, pager.currentItem)
        // v2's jump link goes back to v1.
        touch(shown.filterIsInstance<ClickableAreaBlock.ClickableAreaView>().first { it.isShown })
        assertEquals(0, pager.currentItem)
        // Search finds the word of v2's text and jumps there.
        AndroidHost.clickMenuItem(activity, R.id.searchActionItem)
        AndroidHost.runUntil(1_000) { false }
        val search = dialog("search").requireView()
        AndroidHost.views(search).filterIsInstance<SearchView>().single().setQuery("unicorn", true)
        val hits = AndroidHost.views(search).filterIsInstance<ListView>().single()
        // Exactly one hit, from v2's text.
        assertTrue(AndroidHost.runUntil { hits.count == 1 })
        hits.performItemClick(hits.getChildAt(0), 0, 0)
        assertTrue(AndroidHost.runUntil { pager.currentItem == 1 })
        // The table of contents' entry goes to v1.
        AndroidHost.clickMenuItem(activity, R.id.tocActionItem)
        AndroidHost.runUntil(1_000) { false }
        // The table of contents' only area links to /v1.
        touch(AndroidHost.views(dialog("toc").requireView()).filterIsInstance<ClickableAreaBlock.ClickableAreaView>().first())
        assertTrue(AndroidHost.runUntil { pager.currentItem == 0 })
        // The bookmarks item opens the issue's bookmarks.
        AndroidHost.clickMenuItem(activity, R.id.bookmarksActionItem)
        assertTrue(AndroidHost.runUntil { activity.supportFragmentManager.findFragmentByTag(AlvaVexActivity.BOOKMARKS_TAG) is FavoritesDialog })
    }

    @Test fun popupLinkOpensThePopupAndWebLinkStartsTheWebView() {
        launchDownloadAndRead()
        // With v1's tower hidden, d1's link opens popup p1 and d2's web link starts the web view.
        val deck = shown.filterIsInstance<DeckViewPager>().single()
        touch(deck, taps = 2)
        // The popup view is on the slide but stays invisible until its link is tapped.
        val popup = shown.filterIsInstance<InlinePopupView>().single()
        assertEquals(View.INVISIBLE, popup.visibility)
        // A tap at the deck's middle hits d1's area, which covers the whole of slide 0.
        touch(deck)
        assertEquals(View.VISIBLE, popup.visibility)
        // Swipes up to slide 1, where a tap hits d2's web link.
        touch(deck, dy = -600f)
        touch(deck)
        // The web view is checked through the started intent only; nothing is loaded.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, started.component!!.className)
        assertEquals(WEB_LINK, started.getStringExtra(WebViewActivity.URL))
    }

    @Test fun theIssueReadLastIsNowReadingAfterARestart() {
        launchDownloadAndRead()
        // Records which issue was open, to compare after the restart.
        val path = (activity.supportFragmentManager.findFragmentByTag(activity.getString(R.string.nowreading_title)) as ContentFragment).mibIssue!!.mibPath
        leave()
        activity = AndroidHost.launch() as FragmentActivity
        val drawer = activity.findViewById<ListView>(R.id.left_drawer)
        // Drawer rows are Triples whose second value is the row's title.
        val row = (0 until drawer.adapter.count).first { (drawer.adapter.getItem(it) as? Triple<*, *, *>)?.second == activity.getString(R.string.nowreading_title) }
        drawer.performItemClick(drawer, row, 0)
        assertTrue(AndroidHost.runUntil {
            (activity.supportFragmentManager.findFragmentByTag(activity.getString(R.string.nowreading_title)) as? ContentFragment)?.let { it.isVisible && it.mibIssue?.mibPath == path } == true
        })
    }

    private companion object {
        /**
         * Uses the stub server's address and port. Only the intent's URL extra is compared with
         * it.
         */
        const val WEB_LINK = "http://127.0.0.1:8765/v1/config"
    }
}
