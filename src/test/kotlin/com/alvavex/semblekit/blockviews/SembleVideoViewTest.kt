/*
 * Plays a video block's URL in SembleVideoView with Robolectric's media player shadow and surface
 * holder. A tap shows the VideoController, whose first button starts playback and whose third
 * button opens FullscreenActivity. FullscreenActivity is then built from that intent and checked
 * for loading the URL.
 */
package com.alvavex.semblekit.blockviews

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.ViewGroup
import com.alvavex.semblekit.activities.FullscreenActivity
import com.alvavex.semblekit.model.blocks.VideoBlock
import com.alvavex.semblekit.utils.YoutubeVideo.VideoController
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SembleVideoViewTest {
    @Test
    fun playsItsUrlWithTheControllerAndOpensFullScreen() {
        val url = "http://127.0.0.1:8765/media/clip.mp4"
        // MediaInfo gives a 30 000 ms duration and a 10 ms preparation delay for this data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(30_000, 10))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The block is read from JSON the way the app reads blocks, with video type 0.
        val block = Gson().fromJson("""{"videoURL":"$url","videoType":0}""", VideoBlock::class.java)
        val view = SembleVideoView(activity, block)
        activity.setContentView(view, ViewGroup.LayoutParams(640, 360))
        val holder = shadowOf(view.getChildAt(0) as SurfaceView).fakeSurfaceHolder
        // Robolectric creates no real surface, so surfaceCreated is sent to each registered
        // callback by hand.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        // 20 ms is longer than the 10 ms preparation delay, so the player is prepared when this
        // returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

        // The tap makes the controller available as the view's second child.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        val controller = view.getChildAt(1) as VideoController
        controller.getChildAt(0).performClick()
        assertTrue(view.isPlaying)

        controller.getChildAt(2).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(FullscreenActivity::class.java.name, intent.component!!.className)
        // The extra is the video type followed directly by the URL.
        assertEquals("0$url", intent.getStringExtra("MYVIDEO_URL"))
        val fullscreen = Robolectric.buildActivity(FullscreenActivity::class.java, intent).setup().get()
        // The full-screen activity shows the video through data loaded into its web view, which
        // must contain the URL.
        assertTrue(shadowOf(fullscreen.webView).lastLoadData.data.contains(url))
    }
}
