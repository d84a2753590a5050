/*
 * Opens MibReaderActivity on a two-vertical issue written to the files directory. It checks that
 * the pager starts on vertical v1 and that the bookmarks menu item shows the favourites dialog,
 * and separately that starting without an issue path finishes the activity.
 */
package com.alvavex.designd.reader.activity

import android.content.Intent
import android.os.Looper
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.favorites.FavoritesDialog
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.mibkit.adapters.IssueViewerAdapter
import com.alvavex.svenbenny.mibkit.views.IssueViewPager
import com.alvavex.svenbenny.whitelabelapplication.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MibReaderActivityTest {
    /**
     * JUnit builds a new instance per test, so FavoritesService is bound again before every test.
     */
    private val app = RuntimeEnvironment.getApplication().also { AndroidHost.bindServices(FavoritesService::class.java) }

    @Test
    fun opensTheIssueOnItsFirstVerticalAndShowsItsBookmarks() {
        val issue = File(app.filesDir, "issue")
        // The issue lists verticals v1 and v2, and each must have a matching
        // verticals/<link>/vertical.xml.
        File(issue, "issue.xml").apply { parentFile!!.mkdirs() }.writeText("""<?xml version="1.0" encoding="UTF-8"?><issue mib-version="6.70" orientation="auto" navigation-type="default"><issue-guid>TEST-1</issue-guid><brand>T</brand><device>x_1024x768</device><verticals><vertical link="v1" name="Page 1"/><vertical link="v2" name="Page 2"/></verticals></issue>""")
        // Each vertical holds one image block in its tower and one slide in its deck.
        for (i in 1..2) File(issue, "verticals/v$i/vertical.xml").apply { parentFile!!.mkdirs() }.writeText("""<?xml version="1.0" encoding="UTF-8"?><vertical vertical-id="v$i" orientation="auto"><tower><block id="b1" type="image" width="768" height="1024"><img src="page1.png" x="0" y="0" width="768" height="1024"/></block></tower><deck><slide slide-id="s1" height="1024"><block id="d1" type="image" width="768" height="1024"><img src="page1.png" width="768" height="1024"/></block></slide></deck></vertical>""")
        val activity = Robolectric.buildActivity(MibReaderActivity::class.java,
            Intent(app, MibReaderActivity::class.java).putExtra(MibReaderActivity.MIB_PATH, issue.path)).setup().get()
        val pager = { activity.findViewById<IssueViewPager>(R.id.pager) }
        // The adapter creates the vertical fragments after setup, so the test polls until the
        // first one has a view.
        assertTrue(AndroidHost.runUntil { (pager()?.adapter as IssueViewerAdapter?)?.getFragment(0)?.view != null })
        assertEquals(0, pager().currentItem)
        assertEquals("v1", (pager().adapter as IssueViewerAdapter).getFragment(0)!!.verticalId)

        // clickMenuItem returns true only when the activity handles the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.bookmarksActionItem))
        // Idling the main looper lets the dialog fragment's pending transaction run before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag(MibReaderActivity.BOOKMARKS_TAG) as FavoritesDialog?
        assertTrue(dialog?.dialog?.isShowing == true)
    }

    @Test
    fun aMissingMibPathEndsTheActivity() {
        // The intent carries no MIB_PATH extra, so the activity finishes during setup.
        val controller = Robolectric.buildActivity(MibReaderActivity::class.java).setup()
        assertTrue(controller.get().isFinishing)
        // Completing the lifecycle releases the finishing activity.
        controller.pause().stop().destroy()
    }
}
