/*
 * Checks that an auto-start inline video on a vertical plays when that vertical's position is
 * selected and pauses when another position is selected. The test writes a one-vertical issue into
 * the app's files, parses it with IssueParser and builds the VerticalFragment as the issue pager
 * would. It then walks the fragment's view tree for every AlvaVexVideoView and posts
 * VerticalSelectedEvent on the default EventBus, idling the main looper after each post so the
 * fragment's handlers run. The order is fixed: select position 0, hand the views their surfaces,
 * then select position 1.
 */
package com.alvavex.svenbenny.mibkit.fragments

import android.graphics.SurfaceTexture
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent
import com.alvavex.svenbenny.mibkit.parsers.IssueParser
import com.alvavex.svenbenny.mibkit.utils.IssueSize
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView
import de.greenrobot.event.EventBus
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VerticalVideoTest {
    @Test
    fun anInlineVideoStartsWhenItsVerticalIsSelectedAndPausesWhenItIsLeft() {
        val app = RuntimeEnvironment.getApplication()
        val issue = File(app.filesDir, "issue").apply { mkdirs() }
        // issue.xml carries the GUID TEST-1, which both posted events repeat in mIssueGUID, and
        // one vertical linked as v1, so getVerticalList has exactly one entry.
        File(issue, "issue.xml").writeText("""<?xml version="1.0" encoding="UTF-8"?><issue mib-version="6.70" orientation="auto" navigation-type="default"><issue-guid>TEST-1</issue-guid><brand>T</brand><device>x_1024x768</device><verticals><vertical link="v1" name="Page 1"/></verticals></issue>""")
        val vertical = File(issue, "verticals/v1").apply { mkdirs() }
        // A single media block sized to the full 768x1024 page, inline and with auto-start="1", so
        // it should start without a tap.
        val block = """<block id="d1" type="media" width="768" height="1024"><media src="clip.mp4" mediatype="inline" mediaid="clip" auto-start="1" x="0" y="0" width="768" height="1024"/></block>"""
        // The block appears twice. The tower copy's id becomes t1 and its mediaid becomes clip-t,
        // since `clip"` matches only the mediaid attribute and not `clip.mp4"`. The deck slide s1
        // keeps the block unchanged.
        File(vertical, "vertical.xml").writeText("""<?xml version="1.0" encoding="UTF-8"?><vertical vertical-id="v1" orientation="auto"><tower>${block.replace("d1", "t1").replace("clip\"", "clip-t\"")}</tower><deck><slide slide-id="s1" height="1024">$block</slide></deck></vertical>""")
        // Every source the shadowed MediaPlayer opens reports a 60 000 ms duration and no
        // preparation delay, so it is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val mib = IssueParser.parse(issue.path, app.resources)

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // As the issue pager makes it for the first vertical.
        val first = mib.getVerticalList()[0]
        // The vertical's folder path is built as <MIB path>/verticals/<link>, here ending in
        // verticals/v1; the remaining arguments are copied from the parsed issue.
        val fragment = VerticalFragment.newInstance(0, mib.getMIBPath() + "/verticals/" + first.getLink(), null,
            mib.getIssueGUID(), mib.getMIBPath(), mib.getHotZoneMargin(), first.getName(),
            IssueSize(mib.getIssueHeight(), mib.getIssueWidth()), false, false, false, mib.getVersion(), mib.getOrientation(), mib)
        // commitNow attaches the fragment synchronously, and idling runs its posted work so the
        // view tree exists before it is walked.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        val videos = mutableListOf<AlvaVexVideoView>()
        // A depth-first walk that gathers both the tower's and the deck's video views.
        fun collect(v: android.view.View) {
            if (v is AlvaVexVideoView) videos += v
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(fragment.requireView())

        EventBus.getDefault().post(VerticalSelectedEvent().apply { mPosition = 0; mIssueGUID = "TEST-1" })
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric gives a TextureView no surface, so each one is handed a surface by hand
        // before playback is checked.
        videos.forEach { it.onSurfaceTextureAvailable(SurfaceTexture(0), 768, 1024) }
        // any: at least one of the collected views must play; the others may stay idle.
        assertTrue(videos.any { it.isPlaying })

        // Position 1 is not a vertical of this issue, so posting it means leaving vertical 0, and
        // every collected view must stop.
        EventBus.getDefault().post(VerticalSelectedEvent().apply { mPosition = 1; mIssueGUID = "TEST-1" })
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(videos.any { it.isPlaying })
    }
}

