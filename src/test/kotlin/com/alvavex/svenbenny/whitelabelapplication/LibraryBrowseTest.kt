/*
 * Drives the library screen under Robolectric against a FulfillmentStubServer that serves a
 * per-test copy of its data folder, with an issue 3 and two categories added to it. data() builds
 * that copy and starts the server before each test, and stop() shuts it down after. start()
 * launches the activity and waits until the named titles are on screen. grid() then reads back the
 * visible pager page: it walks the view tree with views() and all() and maps each shown
 * ProductItemView title to its visible buttons. Both static pager positions are reset before every
 * launch, so one test's page choice cannot carry into the next.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.viewpager.widget.ViewPager
import com.alvavex.stubserver.FulfillmentStubServer
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuePreviewAdapter
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuePreviewFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView
import com.alvavex.svenbenny.whitelabelapplication.views.ProductPreviewItemView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The classic library from the app's start, against the stand-in holding: 1 Spring (free, entitled,
 * Design), 2 Summer (for sale, Design), 3 Autumn (entitled, News) and 4, which the library lists but
 * the server cannot describe.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LibraryBrowseTest {
    /**
     * A fresh folder for each test, deleted afterwards, so the edits made to the data never reach
     * the shared FulfillmentStubServer.DATA folder.
     */
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: FulfillmentStubServer
    private lateinit var activity: AlvaVexActivity
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Downloaded issues sit here in one subfolder per issue id; the archive and expiry tests check
     * that subfolder "3" is gone.
     */
    private val issues get() = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "my_issues")

    private lateinit var data: File

    @Before
    fun data() {
        data = tmp.newFolder("data")
        File(FulfillmentStubServer.DATA).copyRecursively(data)
        // Issue 3 starts as a full copy of issue 1's folder, so it has whatever files issue 1 has;
        // its issue.json is then overwritten with its own title, position and entitlement.
        File(data, "issues/1").copyRecursively(File(data, "issues/3"))
        File(data, "issues/3/issue.json").writeText("""{"title":"Autumn Issue","description":"Leaves","position":2,
            "type":"issue","product_identifiers":{},"entitled":true,"content_type":"mib"}""")
        // Issue 4 gets only an empty folder with no issue.json; the first test checks that id 4
        // never reaches productList.
        File(data, "issues/4").mkdirs()
        // Issues 1 and 2 go under Design and issue 3 under News; choosing News must leave only
        // Autumn Issue on the page.
        File(data, "categories.json").writeText("""{"categories":[{"id":20,"name":"Design","issue_ids":[1,2]},
            {"id":21,"name":"News","issue_ids":[3]}]}""")
        server = FulfillmentStubServer(8765, data).start()
        IssuesFragment.pagerPosition = 0 // the page last shown, kept for the process
        AlvaVexActivity.pagerItemLastPos = 0
    }

    @After
    fun stop() = server.stop()

    private fun start(vararg shown: String) {
        // With false, Robolectric's unbindService no longer calls the connection's
        // onServiceDisconnected first.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false) // as Android does
        activity = AndroidHost.launch() as AlvaVexActivity
        // The failure message prints grid(), so a missing title shows what the page held instead.
        assertTrue(grid().toString(), AndroidHost.runUntil { grid().keys.containsAll(shown.toList()) })
    }

    /**
     * Null until the fragment tagged with the issues_title string is added; grid() returns an
     * empty map in that case.
     */
    private val library get() = activity.supportFragmentManager.findFragmentByTag(activity.getString(R.string.issues_title)) as? IssuesFragment

    /** The cells of the library page shown: title -> its shown buttons. */
    private fun grid(): Map<String, List<String>> {
        val pager = library?.mPager ?: return emptyMap()
        // FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>",
        // so using currentItem picks the page on screen and not its kept neighbours.
        val page = library!!.childFragmentManager.findFragmentByTag("android:switcher:${pager.id}:${pager.currentItem}")?.view ?: return emptyMap()
        // Buttons are listed in the fixed order Download, Read, Buy, keeping only the shown ones;
        // a downloaded Autumn Issue gives "Autumn Issue" to ["Read"]. If two cells share a title,
        // associate keeps the last one.
        return views<ProductItemView>(page).filter { it.isShown }.associate { cell ->
            cell.mIssueTitle!!.text.toString() to listOf(R.id.download_button to "Download", R.id.read_button to "Read",
                R.id.purchase_button to "Buy").filter { cell.findViewById<View>(it.first).isShown }.map { it.second }
        }
    }

    private inline fun <reified T : View> views(view: View): List<T> = all(view).filterIsInstance<T>()

    /**
     * Pre-order walk: the view itself, then each child's whole subtree in child order.
     */
    private fun all(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun libraryListsIssuesWithTheirStateButtonsLeavingOutUnknownIds() {
        // Put on disk before launch, so the library finds issue 3 downloaded at startup and offers
        // Read rather than Download.
        AndroidHost.downloadedIssue(3) // Autumn Issue
        start("Spring Issue", "Summer Issue", "Autumn Issue", "PDF Catalogue")
        // Five cells, including two titles that are not in categories.json; Summer is for sale, so
        // it offers only Buy.
        assertEquals(mapOf("Svenbenny yearly" to listOf("Buy"), "Spring Issue" to listOf("Download"), "Summer Issue" to listOf("Buy"),
            "Autumn Issue" to listOf("Read"), "PDF Catalogue" to listOf("Download")), grid())
        // Sorted ids after the type-0 filter: 4, which the library lists without an issue.json,
        // must be missing.
        assertEquals(listOf(1L, 2L, 3L, 5L), IssueManager.getInstance()!!.productList.filter { it.type == 0 }.map { it.id }.sorted())
    }

    @Test
    fun theFirstStartBadgesOneNewIssue() {
        start("Spring Issue")
        assertEquals(1, IssueManager.getInstance()!!.getNumOfBadgedItems())
    }

    @Test
    fun searchLeavesOnlyTheMatches() {
        start("Spring Issue", "Summer Issue")
        val search = activity.mToolbar!!.menu.findItem(R.id.search)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("summer", true)
        // setQuery with true submits the query; the filtered page must then hold exactly one cell.
        assertTrue(grid().toString(), AndroidHost.runUntil { grid().keys == setOf("Summer Issue") })
        // No match: the page says so.
        (search.actionView as SearchView).setQuery("winter", true)
        // When nothing matches there are no cells to read, so the test looks for the empty-search
        // text anywhere in the library's view.
        assertTrue(AndroidHost.runUntil { AndroidHost.texts(library!!.view!!).contains(app.getString(R.string.issues_search_empty)) })
        (search.actionView as SearchView).setQuery("", true)
        // Clearing the query brings back all five cells from the first test.
        assertTrue(grid().toString(), AndroidHost.runUntil { grid().size == 5 })
    }

    @Test
    fun choosingACategoryShowsOnlyItsIssues() {
        start("Spring Issue", "Summer Issue", "Autumn Issue")
        // Tapped where the user sees it: below the toolbar, the category bar takes the tap.
        val button = library!!.view!!.findViewById<View>(R.id.categories_txt)
        // getLocationInWindow gives the top-left corner in window coordinates, and half the size
        // is added to reach the centre; a 360x48 view at (0,100) is tapped at (180,124).
        val at = IntArray(2).also { button.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Sent through the decor view rather than performClick, so whichever view lies on top
            // at that point receives the tap; down and up share one timestamp.
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0] + button.width / 2f, at[1] + button.height / 2f, 0))
        }
        // The condition is never true, so this waits out the full 500 ms and lets the category
        // dialog open.
        AndroidHost.runUntil(500) { false }
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.dialog_list_category)
        // The row is found by its text, not by a fixed position; first throws if no row reads
        // "News".
        val news = (0 until list.count).first { list.getItemAtPosition(it) == "News" }
        list.performItemClick(list.getChildAt(news), news, 0)
        assertTrue(grid().toString(), AndroidHost.runUntil { grid().keys == setOf("Autumn Issue") })
    }

    @Test
    fun tappingACoverOpensItsPreview() {
        start("Spring Issue", "Summer Issue")
        // The tap goes to the cover image of the shown Summer cell, not to the cell itself.
        views<ProductItemView>(library!!.view!!).first { it.isShown && it.mIssueTitle!!.text == "Summer Issue" }.findViewById<View>(R.id.image).performClick()
        AndroidHost.runUntil { library!!.childFragmentManager.findFragmentByTag("preview") != null }
        val preview = library!!.childFragmentManager.findFragmentByTag("preview") as IssuePreviewFragment
        val pager = preview.view!!.findViewById<ViewPager>(R.id.issue_preview_item_pager)
        // The preview pager holds neighbouring pages too, so the page whose product matches the
        // adapter's current item is chosen, not the first child.
        val page = views<ProductPreviewItemView>(pager).first { it.product == (pager.adapter as IssuePreviewAdapter).getProductInfo(pager.currentItem) }
        assertEquals("Summer Issue", page.mIssueTitle!!.text.toString())
    }

    @Test
    fun theArchiveDeletesACheckedDownloadAndItLeavesTheList() {
        AndroidHost.downloadedIssue(3) // Autumn Issue
        start("Autumn Issue")
        // Only the shown archive button is tapped, because the view tree may hold other copies.
        views<View>(library!!.view!!).first { it.id == R.id.featured_content_archive_button && it.isShown }.performClick()
        // The archive lists only downloads, so its count is 1 once it has loaded Autumn Issue.
        AndroidHost.runUntil { activity.findViewById<ListView>(R.id.archive_list)?.count == 1 }
        val list = activity.findViewById<ListView>(R.id.archive_list)
        assertEquals("Autumn Issue", (list.getItemAtPosition(0) as ProductInfo).title)
        // Checks the row first; delete from the toolbar acts on the checked rows and asks for
        // confirmation, which is accepted below.
        list.performItemClick(list.getChildAt(0), 0, 0)
        activity.mToolbar!!.menu.performIdentifierAction(R.id.delete, 0)
        AndroidHost.runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Both have to hold together: the folder is gone and the cell is back to offering
        // Download.
        assertTrue(AndroidHost.runUntil { !File(issues, "3").exists() && grid()["Autumn Issue"] == listOf("Download") })
    }

    @Test
    @Config(instrumentedPackages = ["retrofit2"], shadows = [OtherReadersTest.MainThreadCallbacks::class])
    fun aDownloadTheServerListsAsExpiredIsRemovedAtStart() { // expired at the epoch: past on Robolectric's clock too
        // Replacing only the first "{" adds expired_products as the first key of library.json's
        // top object, marking issue 3 expired.
        File(data, "library.json").writeText(File(data, "library.json").readText().replaceFirst("{", """{"expired_products":{"3":"1970-01-01T00:00:00Z"},"""))
        AndroidHost.downloadedIssue(3) // Autumn Issue
        start("Spring Issue")
        assertTrue(AndroidHost.runUntil { !File(issues, "3").exists() })
        // The singular message is expected, because exactly one download has expired.
        assertEquals(app.getString(R.string.expired_issues_dialog_message_sing), ShadowToast.getTextOfLatestToast())
    }
}
