/*
 * Writes a three-vertical issue, opens it from the launched AlvaVexActivity and works its
 * bookmarks dialog. It checks adding bookmarks, jumping to one, removing one and refusing a
 * duplicate. A separate test uses a FulfillmentStubServer on a fixed port to check that an issue
 * starred in the library is still starred after a second launch. Each step that depends on later
 * work polls with AndroidHost.runUntil.
 */
package com.alvavex.svenbenny.applib.favorites

import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.stubserver.FulfillmentStubServer
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.mibkit.views.IssueViewPager
import com.alvavex.svenbenny.whitelabelapplication.AndroidHost
import com.alvavex.svenbenny.whitelabelapplication.views.FavoriteStarView
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Bookmarks while reading an MIB issue opened from the app's start, and the library's issue stars. */
@RunWith(RobolectricTestRunner::class)
class FavoritesDialogTest {
    /**
     * Set by openBookmarks and used by the helpers below.
     */
    private lateinit var activity: AlvaVexActivity
    /**
     * Set by openBookmarks and used by the helpers below.
     */
    private lateinit var list: ListView

    /** Opens a three-vertical test issue as the library's Read does and its bookmarks from the menu. */
    private fun openBookmarks() {
        val issue = File(RuntimeEnvironment.getApplication().filesDir, "issue")
        // Produces v1 to v3, shown as Page 1 to Page 3, each needing its own vertical.xml.
        val verticals = (1..3).joinToString("") { """<vertical link="v$it" name="Page $it"/>""" }
        File(issue, "issue.xml").apply { parentFile!!.mkdirs() }.writeText("""<?xml version="1.0" encoding="UTF-8"?><issue mib-version="6.70" orientation="auto" navigation-type="default"><issue-guid>TEST-1</issue-guid><brand>T</brand><device>x_1024x768</device><verticals>$verticals</verticals></issue>""")
        for (i in 1..3) File(issue, "verticals/v$i/vertical.xml").apply { parentFile!!.mkdirs() }.writeText("""<?xml version="1.0" encoding="UTF-8"?><vertical vertical-id="v$i" orientation="auto"><tower><block id="b1" type="image" width="768" height="1024"><img src="page1.png" x="0" y="0" width="768" height="1024"/></block></tower><deck><slide slide-id="s1" height="1024"><block id="d1" type="image" width="768" height="1024"><img src="page1.png" width="768" height="1024"/></block></slide></deck></vertical>""")
        activity = AndroidHost.launch() as AlvaVexActivity
        activity.newContentFragmentFromMIB(issue.path, false, false)
        // The pager exists only once the content fragment has been created, so the test polls for
        // it.
        AndroidHost.runUntil { activity.findViewById<View>(R.id.pager) != null }
        AndroidHost.clickMenuItem(activity, R.id.bookmarksActionItem)
        AndroidHost.runUntil { dialog()?.view != null }
        // Kept in list for names and the row clicks.
        list = dialog()!!.requireView().findViewById(R.id.bookmarksListView)
    }

    private fun dialog() = activity.supportFragmentManager.findFragmentByTag(AlvaVexActivity.BOOKMARKS_TAG) as FavoritesDialog?
    private fun pager() = activity.findViewById<IssueViewPager>(R.id.pager)
    /**
     * Builds each row afresh from the adapter and reads its name; with no adapter yet the count is
     * 0.
     */
    private fun names(): List<String> = (0 until (list.adapter?.count ?: 0)).map {
        list.adapter.getView(it, null, list).findViewById<TextView>(R.id.vertical_name).text.toString()
    }

    /** "+" on the shown vertical, then waits for the list to hold [expected] bookmarks. */
    private fun bookmark(position: Int, expected: Int) {
        pager().currentItem = position
        dialog()!!.requireView().findViewById<View>(R.id.favorites_plus_button).performClick()
        assertTrue(names().toString(), AndroidHost.runUntil { names().size == expected })
    }

    @Test
    fun bookmarksTwoVerticalsAndJumpsToOne() {
        openBookmarks()
        bookmark(0, 1)
        // Positions 0 and 2 are Page 1 and Page 3, and they are listed in that order.
        bookmark(2, 2)
        assertEquals(listOf("Page 1", "Page 3"), names())

        // Starting from page 0 makes the jump to page 2 observable.
        pager().currentItem = 0
        // Row 1 is Page 3, whose vertical sits at pager index 2.
        list.performItemClick(null, 1, 0)
        AndroidHost.runUntil { pager().currentItem == 2 }
        assertEquals(2, pager().currentItem)
    }

    @Test
    fun removingOneBookmarkLeavesTheOther() {
        openBookmarks()
        bookmark(0, 1)
        bookmark(1, 2)
        // Row 0 is Page 1, so only Page 2 should remain.
        list.adapter.getView(0, null, list).findViewById<View>(R.id.remove_bookmark_button).performClick()
        assertTrue(AndroidHost.runUntil { names() == listOf("Page 2") })
    }

    @Test
    fun sameVerticalTwiceKeepsOne() {
        openBookmarks()
        bookmark(1, 1)
        // Adding the same vertical again keeps the count at 1 and shows the already-added toast.
        bookmark(1, 1)
        assertEquals(activity.getString(R.string.favorites_already_added), ShadowToast.getTextOfLatestToast())
        // The condition is never true, so this just lets a full second of pending work run; a late
        // duplicate would then show up in the list.
        AndroidHost.runUntil(1_000) { false }
        assertEquals(listOf("Page 2"), names())
    }

    @Test
    fun starredIssueStaysStarredAfterARestart() {
        val server = FulfillmentStubServer(8765, File(FulfillmentStubServer.DATA)).start()
        try {
            // The existing comment stands; the library's issue stars are found below only with
            // this storage state set.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED) // a device's usual storage
            // The library's items appear only after the server's answers arrive, so the test polls
            // until the star is found.
            var root = AndroidHost.launch().window.decorView
            assertTrue(AndroidHost.runUntil { star(root) != null })
            assertFalse(star(root)!!.isChecked)
            star(root)!!.performClick()
            // The click is stored asynchronously, so the test polls the service until issue 1
            // counts as a favourite.
            assertTrue(AndroidHost.runUntil { FavoritesService.getService()!!.isIssueFavorite("1") })
            // A second launch plays the restart, and its star must come back checked from the
            // stored state.
            root = AndroidHost.launch().window.decorView
            assertTrue(AndroidHost.runUntil { star(root)?.isChecked == true })
        } finally {
            server.stop()
        }
    }

    /** The star of the library's "Spring Issue" (id 1). */
    private fun star(root: View): FavoriteStarView? = when {
        root is ProductItemView && "Spring Issue" in AndroidHost.texts(root) -> root.findViewById(R.id.favorite_button)
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { star(root.getChildAt(it)) }
        else -> null
    }
}
