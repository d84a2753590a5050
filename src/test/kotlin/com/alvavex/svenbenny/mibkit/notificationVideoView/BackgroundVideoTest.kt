/*
 * Checks inline video while the brand's background video setting is on: playback moves into
 * VideoViewService, whose foreground notification toggles play and pause, and AudioManagerService
 * pauses it on audio focus loss and during a ringing call. Each test first calls playInlineVideo,
 * which seeds the config, the MIME mapping and the shadow media info, then starts a view and gives
 * it a surface. That leaves a playing view and a pending service start intent, which the tests
 * then feed to the services. Their commands are delivered in order, and the looper is idled where
 * listeners post work.
 */
package com.alvavex.svenbenny.mibkit.notificationVideoView

import android.Manifest
import android.app.Activity
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.telephony.TelephonyManager
import android.webkit.MimeTypeMap
import com.alvavex.svenbenny.mibkit.utils.ConfigPrefs
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** Inline video with the brand's background video setting on. */
@RunWith(RobolectricTestRunner::class)
class BackgroundVideoTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun playInlineVideo(): AlvaVexVideoView {
        // Saved before the view is built and started, so the setting is already in place when
        // playback begins.
        ConfigPrefs.getInstance(app).save(true, false, "", "")
        // Robolectric's MimeTypeMap starts without mappings; without this one the .mp4 URI would
        // resolve to no video type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
        val clip = Uri.parse("file:///sdcard/issue/verticals/v1/assets/clip.mp4")
        // The media info is keyed by the same DataSource the player derives from this URI, so
        // setSource finds a 60 s clip.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, clip), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val video = AlvaVexVideoView(activity).apply { setSource(clip) }
        activity.setContentView(video)
        // Started before it has a surface; the assertion after the surface is handed over shows
        // that playback is underway only then.
        video.start()
        // Robolectric draws no hardware layer: hand the texture view its surface as a device would.
        video.onSurfaceTextureAvailable(SurfaceTexture(0), 320, 240)
        return video
    }

    @Test
    fun keepsPlayingInAForegroundServiceWhoseNotificationPlaysAndPauses() {
        val video = playInlineVideo()
        assertTrue(video.isPlaying)
        // Starting playback sent a service start intent with START_FOREGROUND_ACTION;
        // nextStartedService removes it from the queue.
        val start = shadowOf(app).nextStartedService
        assertEquals(VideoViewService.START_FOREGROUND_ACTION, start.action)

        // The service is built with the very intent the view sent, and that intent is delivered as
        // start command 1.
        val service = Robolectric.buildService(VideoViewService::class.java, start).create().startCommand(0, 1).get()
        val playing = shadowOf(service).lastForegroundNotification
        // While the video plays, the notification's first action is titled Pause.
        assertEquals("Pause", playing.actions[0].title)

        // The Pause action's PendingIntent holds the intent it would fire; delivering that as
        // command 2 pauses the view.
        service.onStartCommand(shadowOf(playing.actions[0].actionIntent).savedIntent, 0, 2)
        assertFalse(video.isPlaying)
        // The pause queued a further start intent; handling it as command 3 rebuilds the
        // notification, whose first action now reads Play.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 3)
        assertEquals("Play", shadowOf(service).lastForegroundNotification.actions[0].title)
    }

    @Test
    fun audioFocusLossPausesItAndACallPausesItUntilTheCallEnds() {
        val video = playInlineVideo()
        // Granted before the service is created, because the call-state part of the test needs
        // phone state access.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val service = Robolectric.buildService(AudioManagerService::class.java).create().get()
        val looper = shadowOf(Looper.getMainLooper())
        // Runs one second of main-looper time so that work the service posted on creation has
        // happened before its listeners are used.
        looper.idleFor(Duration.ofSeconds(1))

        val audio = service.getSystemService(AudioManager::class.java)
        // Calls the listener of the last focus request directly, as the system would on a
        // permanent loss of focus.
        shadowOf(audio).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertFalse(video.isPlaying)

        // Playback resumes through VideoViewServiceHandler's player, so the pause seen after
        // ringing comes from the call.
        VideoViewServiceHandler.getPlayer().start()
        val telephony = shadowOf(service.getSystemService(TelephonyManager::class.java))
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
        // Each call state change is followed by an idle so that work posted by the phone listener
        // runs before the assertion.
        looper.idle()
        assertFalse(video.isPlaying)
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        looper.idle()
        // Returning to CALL_STATE_IDLE resumes playback that the call paused.
        assertTrue(video.isPlaying)
    }
}
