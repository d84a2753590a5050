package com.alvavex.svenbenny.mibkit.utils

import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.fragments.PlaylistFragment
import com.alvavex.svenbenny.applib.views.PlaylistView
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent
import com.alvavex.svenbenny.mibkit.views.AlvavexMediaControllerView
import com.alvavex.svenbenny.whitelabelapplication.AndroidHost
import de.greenrobot.event.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.FileNotFoundException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlaylistPlayerTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A 2 s track of an issue, described to the shadows with its title and artist tags. */
    private fun track(title: String, artist: String): Uri {
        val uri = Uri.parse("file:///sdcard/issue/verticals/v1/assets/$title.mp3")
        val source = DataSource.toDataSource(app, uri)
        ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(2000, 0))
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        return uri
    }

    /** A track whose file is gone: opening it fails as it does on a device. */
    private fun missingTrack(): Uri {
        val uri = Uri.parse("file:///sdcard/issue/verticals/v1/assets/gone.mp3")
        val source = DataSource.toDataSource(app, uri)
        ShadowMediaPlayer.addException(source, FileNotFoundException(uri.path))
        ShadowMediaMetadataRetriever.addException(source, IllegalArgumentException(uri.path))
        return uri
    }

    /** The reader adds the playlist media through AudioPlaylistEvent "add". */
    private fun playlistOf(vararg uris: Uri) = PlaylistPlayer(app, AlvavexMediaPlayer.NO_ID).apply {
        for (uri in uris) handleEvent(AudioPlaylistEvent().apply { mUri = uri; mAction = "add" })
    }

    private fun show(player: PlaylistPlayer): PlaylistView {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = PlaylistFragment.newInstance()
        fragment.setPlayer(player)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        return fragment.requireView() as PlaylistView
    }

    private fun PlaylistView.row(position: Int): View {
        val list = findViewById<ListView>(R.id.playlistList)
        return list.adapter.getView(position, null, list)
    }

    private fun View.line(id: Int) = findViewById<TextView>(id).text.toString()

    /** Controller buttons: 0 previous, 1 play/pause, 2 next. */
    private fun PlaylistView.press(button: Int) =
        findViewById<AlvavexMediaControllerView>(R.id.playlistMediaController).getChildAt(button).performClick()

    private fun elapse(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun listsTheTracksAndNextPlaysTheSecond() {
        val first = track("Overture", "Orchestra")
        val second = track("Finale", "Choir")
        val player = playlistOf(first, second)
        val view = show(player)

        assertEquals("Overture", view.row(0).line(R.id.playlistItemTextTopLine))
        assertTrue(view.row(1).line(R.id.playlistItemTextBottomLine).startsWith("Choir"))
        assertEquals("00:02", view.row(1).line(R.id.playlistItemTotalTime))

        view.press(1)
        assertEquals(first, player.uri)
        assertTrue(player.isPlaying)
        view.press(2)
        assertEquals(1, player.currentItemIndex)
        assertEquals(second, player.uri)
        assertTrue(player.isPlaying)
        view.press(0)
        assertEquals(first, player.uri)
    }

    @Test
    fun advancesAtTheEndOfATrackAndStopsAfterTheLastWithoutWrapping() {
        val first = track("One", "A")
        val second = track("Two", "B")
        val player = playlistOf(first, second)

        player.play(0)
        elapse(2100)
        assertEquals(second, player.uri)
        assertTrue(player.isPlaying)
        elapse(2100)
        assertFalse(player.isPlaying)
        assertEquals(1, player.currentItemIndex)
        assertEquals(second, player.uri)
    }

    @Test
    fun aMissingTrackIsReportedAndSkippedWithoutACrash() {
        val first = track("One", "A")
        val player = playlistOf(first, missingTrack())
        val errors = mutableListOf<Int>()
        player.setOnErrorListener { _, what, _ -> errors += what; true }
        val view = show(player)
        assertEquals(app.getString(R.string.playlist_unknown_title), view.row(1).line(R.id.playlistItemTextTopLine))

        player.play(0)
        elapse(2100)
        assertEquals(listOf(MediaPlayer.MEDIA_ERROR_UNKNOWN), errors)
        assertFalse(player.isPlaying)
        assertEquals(-1, player.currentItemIndex)

        view.press(1)
        assertEquals(first, player.uri)
        assertTrue(player.isPlaying)
    }

    @Test
    fun theReadersPlaylistEventsDriveTheAppsPlayerShownFromItsMenu() {
        val first = track("Overture", "Orchestra")
        val second = track("Finale", "Choir")
        val activity = AndroidHost.launch() as AlvaVexActivity
        // As the reader posts them: the playlist media, then a media block's action on the second.
        for (uri in listOf(first, second)) EventBus.getDefault().post(AudioPlaylistEvent().apply { mUri = uri; mAction = "add" })
        EventBus.getDefault().post(AudioPlaylistEvent().apply { mUri = second })
        shadowOf(Looper.getMainLooper()).idle()
        val player = activity.mAudioPlaylistPlayer!!
        assertEquals(second, player.uri)
        assertTrue(player.isPlaying)

        shadowOf(activity).clickMenuItem(R.id.playlistActionItem)
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.supportFragmentManager.findFragmentByTag("playlist")!!.requireView().findViewById<PlaylistView>(R.id.playlistView)
        assertEquals("Finale", view.row(1).line(R.id.playlistItemTextTopLine))
        view.press(1)
        assertFalse(player.isPlaying)
    }
}
