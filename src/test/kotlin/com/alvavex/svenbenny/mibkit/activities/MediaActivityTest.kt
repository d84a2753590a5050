/*
 * Places a data file in a video issue's folder and opens MediaActivity with the bundle from
 * createBundle. It checks that the VideoView was given that file's URI and started, then that
 * pausing the activity pauses the video.
 */
package com.alvavex.svenbenny.mibkit.activities

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.ViewGroup
import android.widget.VideoView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaActivityTest {
    @Test
    fun playsTheDataFileOfAVideoIssueAndPausesWithTheActivity() {
        val app = RuntimeEnvironment.getApplication()
        val issueDirectory = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "my_issues/7").apply { mkdirs() }
        // Only the file's existence and path matter here; its bytes are never decoded.
        val data = File(issueDirectory, "data").apply { writeBytes(ByteArray(16)) }
        val intent = Intent(app, MediaActivity::class.java)
            .putExtras(MediaActivity.createBundle(issueDirectory.path + "/data"))

        val controller = Robolectric.buildActivity(MediaActivity::class.java, intent).setup()
        val content = controller.get().findViewById<ViewGroup>(android.R.id.content)
        // The VideoView is the first child of the first child of the content frame.
        val video = shadowOf((content.getChildAt(0) as ViewGroup).getChildAt(0) as VideoView)
        // The URI must be the file URI of the data file itself.
        assertEquals(Uri.fromFile(data).toString(), video.videoURIString)
        assertEquals(ShadowVideoView.START, video.currentVideoState)

        // Pausing the activity must pause the video too.
        controller.pause()
        assertEquals(ShadowVideoView.PAUSE, video.currentVideoState)
    }
}
