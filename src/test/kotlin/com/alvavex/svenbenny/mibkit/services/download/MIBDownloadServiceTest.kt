/*
 * Binds MIBDownloadService through an Intent, as the app does, and drives issue downloads from a
 * local FulfillmentStubServer. Each test calls bind, which starts the server that the @After hook
 * stops. It then advances the service with AndroidHost.runUntil loops, some of which also call
 * AndroidHost.runDownloads to process requests handed to the system DownloadManager. The checks
 * cover the events a Heard listener records and their order, the files extracted into the issue
 * directory, isDownloadingIssue turning false, and the DownloadManager shadow's request count
 * returning to 0.
 */
package com.alvavex.svenbenny.mibkit.services.download

import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Environment
import android.os.IBinder
import android.os.Looper
import com.alvavex.stubserver.FulfillmentStubServer
import com.alvavex.svenbenny.whitelabelapplication.AndroidHost
import com.alvavex.svenbenny.whitelabelapplication.OtherReadersTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** MIBDownloadService bound as the app binds it, downloading issues from the fulfilment server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AndroidHost.SystemDownloads::class])
class MIBDownloadServiceTest {
    /**
     * Gives a test a fresh directory for an altered copy of the server data, so the shared
     * FulfillmentStubServer.DATA is never written to.
     */
    @get:Rule val temp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private var server: FulfillmentStubServer? = null

    @After fun stop() { server?.stop() }

    /** What an issue's listener heard, in order; at metadata time, whether the project counts the metadata as downloaded. */
    private class Heard(val dir: File) : MIBDownloadService.SimpleIssueDownloadListener() {
        /**
         * A CopyOnWriteArrayList lets the runUntil conditions iterate the events while callbacks
         * append to them, without a ConcurrentModificationException.
         */
        val events = CopyOnWriteArrayList<String>()
        override fun onMetadataDownloadComplete(downloadPath: String) {
            // Records "metadata true" or "metadata false" with the same arguments assertDownloaded
            // uses, so the progressive test can require the metadata to count as downloaded when
            // the callback fires.
            events += "metadata " + MIBDownloadService.isMetadataDownloaded(dir.path, false, false, false, 0)
        }
        override fun onComplete(downloadPath: String) { events += "complete" }
        override fun onFailed(downloadPath: String, error: Int) { events += "failed $error" }
        /**
         * Becomes true at the first terminal event, either "complete" or any "failed …" entry; the
         * runUntil loops wait on it.
         */
        val done get() = events.any { it == "complete" || it.startsWith("failed") }
    }

    private fun bind(data: File = File(FulfillmentStubServer.DATA)): DownloadBinder {
        // Port 0 leaves the choice of port to the server; download builds its URLs from
        // server.baseUrl, so no fixed port is needed.
        server = FulfillmentStubServer(0, data).start()
        AndroidHost.bindServices(MIBDownloadService::class.java)
        var binder: DownloadBinder? = null
        app.bindService(Intent(app, MIBDownloadService::class.java), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) { binder = service as DownloadBinder }
            override fun onServiceDisconnected(name: ComponentName) {}
        }, Context.BIND_AUTO_CREATE)
        // The ServiceConnection callback runs on the main looper, so idling it is what assigns
        // binder; without this, binder!! would throw.
        shadowOf(Looper.getMainLooper()).idle()
        return binder!!
    }

    /** Starts the download as IssueManager does (content URL + session token); returns the bare content URL. */
    private fun DownloadBinder.download(id: Int, heard: Heard, contentType: String = "mib"): String {
        // The bare URL identifies the download in isDownloadingIssue and cancelIssueDownload,
        // while downloadIssue receives it with the session_token query appended.
        val contentUrl = server!!.baseUrl + "issues/$id/content.mib"
        downloadIssue("$contentUrl?session_token=token", "test-agent", heard.dir.path, heard, contentType, false, false, true, 0, false)
        return contentUrl
    }

    private fun assertDownloaded(dir: File) {
        // Besides the extracted files, the vertical's .downloaded marker must exist.
        for (file in listOf("issue.xml", "verticals/v1/vertical.xml", "verticals/v1/assets/page1.png", "verticals/v1/.downloaded")) {
            assertTrue(file, File(dir, file).isFile)
        }
        assertTrue(MIBDownloadService.isMetadataDownloaded(dir.path, false, false, false, 0))
    }

    /**
     * Counts requests still held by the DownloadManager shadow; each test expects 0 at its end, so
     * nothing is left queued.
     */
    private val requests get() = shadowOf(app.getSystemService(DownloadManager::class.java)).requestCount

    @Test fun downloadsTheWholeArchiveThroughTheSystemDownloadManager() {
        val binder = bind()
        val heard = Heard(File(app.filesDir, "my_issues/1"))
        val contentUrl = binder.download(1, heard)
        assertTrue(binder.isDownloadingIssue(contentUrl))
        // runDownloads is called on every poll because this archive is fetched through the system
        // downloads, which only progress when advanced.
        assertTrue(AndroidHost.runUntil { AndroidHost.runDownloads(); heard.done })
        assertEquals(listOf("complete"), heard.events)
        assertDownloaded(heard.dir)
        // Polled, not asserted once, so the service may drop its record of the download some time
        // after onComplete.
        assertTrue(AndroidHost.runUntil { !binder.isDownloadingIssue(contentUrl) })
        assertEquals(0, requests)
    }

    @Test fun progressiveDownloadFetchesIssueXmlAndMetadataFirstThenEachVertical() {
        // A progressive archive holds metadata.zip (every vertical.xml and its thumbnails).
        val data = temp.newFolder("data")
        // The zip below is written into this copy, leaving the shared data unchanged for the other
        // tests.
        File(FulfillmentStubServer.DATA).copyRecursively(data)
        val content = File(data, "issues/1/content")
        ZipOutputStream(File(content, "metadata.zip").outputStream()).use { zip ->
            for (name in listOf("verticals/v1/vertical.xml", "verticals/v1/thumbnails/page1.png")) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(File(content, name).readBytes())
                zip.closeEntry()
            }
        }
        // Registers 1000 total, free and available blocks for external storage, so a free-space
        // query there returns non-zero values.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000)
        val binder = bind(data)
        // Set before download so issue 1 is fetched progressively, which is what puts "metadata
        // true" ahead of "complete".
        binder.allowProgressiveDownload(true)
        val heard = Heard(File(app.filesDir, "my_issues/1"))
        binder.download(1, heard)
        // This loop never calls runDownloads, so both events must arrive without system downloads;
        // the later requests == 0 check agrees.
        assertTrue(AndroidHost.runUntil { heard.done })
        assertEquals(listOf("metadata true", "complete"), heard.events)
        assertDownloaded(heard.dir)
        assertEquals(0, requests)
    }

    @Test
    @Config(shadows = [AndroidHost.SystemDownloads::class, OtherReadersTest.Renderer::class, OtherReadersTest.RendererPage::class])
    fun aPdfDownloadSavedAtARestartResumesAsAPdf() {
        val binder = bind()
        val heard = Heard(File(app.filesDir, "my_issues/5"))
        // The restarted service is queried with the token-bearing URL, the same string
        // downloadIssue was given.
        val url = binder.download(5, heard, "pdf") + "?session_token=token"
        // Waits for exactly one DownloadManager request, so the PDF download is under way when its
        // state is saved.
        assertTrue(AndroidHost.runUntil { requests == 1 })
        // The app's task is removed: the running download is saved, and the service made again resumes it.
        ReflectionHelpers.getField<MIBDownloadService>(binder, "mService").saveState()
        // A new instance is created but not bound; the loop below expects it to resume the saved
        // download unprompted.
        val restarted = Robolectric.buildService(MIBDownloadService::class.java).create().get()
        assertTrue(AndroidHost.runUntil { AndroidHost.runDownloads(); !restarted.isDownloadingIssue(url) })
        // The file named "0" in the issue directory shows that the resumed job finished as a PDF.
        assertTrue(File(heard.dir, "0").isFile)
    }

    @Test fun cancelledOrRefusedDownloadsFailAndLeaveNothing() {
        val binder = bind()
        val cancelled = Heard(File(app.filesDir, "my_issues/1"))
        val contentUrl = binder.download(1, cancelled)
        // Cancelling only after the request exists makes the cancel hit a download already handed
        // to the system.
        assertTrue(AndroidHost.runUntil { requests == 1 })
        binder.cancelIssueDownload(contentUrl)
        assertTrue(AndroidHost.runUntil { cancelled.done && !binder.isDownloadingIssue(contentUrl) })
        assertEquals(listOf("failed ${MIBDownloadService.ERROR_USER_CANCELED}"), cancelled.events)
        assertEquals(0, requests)

        // The stand-in answers 404 for an issue it does not hold.
        val refused = Heard(File(app.filesDir, "my_issues/99"))
        // A refused download reports ERROR_UNKNOWN rather than ERROR_USER_CANCELED.
        binder.download(99, refused)
        assertTrue(AndroidHost.runUntil { AndroidHost.runDownloads(); refused.done })
        assertEquals(listOf("failed ${MIBDownloadService.ERROR_UNKNOWN}"), refused.events)
        // Both failure paths must delete the issue's directory.
        assertFalse(cancelled.dir.exists() || refused.dir.exists())
        assertEquals(0, requests)
    }
}
