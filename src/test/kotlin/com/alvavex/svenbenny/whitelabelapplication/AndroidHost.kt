/*
 * Supplies Android behaviour that Robolectric leaves out for the app's tests: binding real
 * services, launching the app from its manifest, clearing process-wide singletons, seeding a
 * finished issue download, tapping toolbar items and library buttons, and performing system
 * downloads. runUntil is the waiting step most helpers share. It advances the main looper in 50 ms
 * steps and sleeps between them, so other threads can run and post back. System downloads are
 * split in two: the SystemDownloads shadow, installed through @Config, marks every enqueued
 * request pending, and runDownloads fetches pending requests over HTTP and marks them successful
 * or failed.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.app.DownloadManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.alvavex.stubserver.FulfillmentStubServer
import com.alvavex.svenbenny.applib.apprater.AppRater
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.applib.util.FavoriteIssueDBManager
import com.alvavex.svenbenny.googlebilling.GoogleBillingService
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueGridViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.views.BaseProductItemView
import de.greenrobot.event.EventBus
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** What Android does for the app and Robolectric leaves to the test. */
object AndroidHost {
    /** bindService(Intent(context, X::class.java)) reaches the real service's onBind, as on a device. */
    fun bindServices(vararg classes: Class<out Service>) {
        val app = RuntimeEnvironment.getApplication()
        for (cls in classes) {
            val intent = Intent(app, cls)
            // Each call creates a new service instance; its onBind result is registered for
            // exactly this Intent, so bindService with an equal intent connects to that binder.
            val service = Robolectric.buildService(cls, intent).create().get()
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, cls), service.onBind(intent))
        }
    }

    /** Starts the app (in a new process, or again in this one) from the manifest's launcher intent, or from [link] opened (ACTION_VIEW) in the activity the manifest routes it to, with the services IssueManager binds, as Android would. */
    fun launch(inNewProcess: Boolean = true, link: Uri? = null): Activity {
        // By default the singletons are cleared first; passing false keeps them, as when the app
        // starts again in the same process.
        if (inNewProcess) newProcess()
        // The services are bound before the activity is built, so bindService calls made during
        // its setup already connect.
        bindServices(FulfillmentService::class.java, FavoritesService::class.java, MIBDownloadService::class.java, GoogleBillingService::class.java)
        val app = RuntimeEnvironment.getApplication()
        // With no link this is the manifest's launcher intent; with a link it is ACTION_VIEW aimed
        // at the activity the package manager resolves for it. error is raised only when the whole
        // intent is null.
        val intent = (if (link == null) app.packageManager.getLaunchIntentForPackage(app.packageName) else Intent(Intent.ACTION_VIEW, link).apply {
            component = app.packageManager.resolveActivity(this, 0)?.activityInfo?.let { ComponentName(it.packageName, it.name) }
        }) ?: error("no MAIN/LAUNCHER activity in the manifest")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** A new process, as Android starts the app in: no IssueManager (and its library), favourites database or rate prompt left from an earlier test. */
    fun newProcess() {
        // The static fields are cleared by reflection, so the next launch builds new instances.
        AppRater.mInstance = null
        // The old IssueManager is unregistered from EventBus before its field is nulled, so it
        // stops receiving events meant for the next instance; once the field is null it could no
        // longer be reached.
        val manager = IssueManager::class.java.getDeclaredField("sManager").apply { isAccessible = true }
        (manager.get(null) as IssueManager?)?.let { EventBus.getDefault().unregister(it) }
        manager.set(null, null)
        FavoriteIssueDBManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Issue [id] as a finished download leaves it (on mounted storage): the stand-in's issue content in my_issues/<id>, its vertical marked downloaded, its state Ready. */
    fun downloadedIssue(id: Long): File {
        // External storage is set to mounted, so getExternalFilesDir gives a folder for the issue.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val app = RuntimeEnvironment.getApplication()
        val issue = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "my_issues/$id")
        // Issue 1's content is copied whatever the id is, so only the folder name and the stored
        // state depend on id.
        File(FulfillmentStubServer.DATA, "issues/1/content").copyRecursively(issue)
        File(issue, "verticals/v1/.downloaded").createNewFile()
        // The state is stored under the id as a string key, and commit writes it synchronously,
        // before the method returns.
        app.getSharedPreferences(BaseIssueGridViewAdapter.ADAPTER_SETTINGS, Context.MODE_PRIVATE).edit().putInt("$id", ProductInfo.STATE_READY).commit()
        return issue
    }

    /** Taps the toolbar's menu item [id] as a user can: only once it is shown. */
    fun clickMenuItem(activity: Activity, id: Int) {
        val menu = activity.findViewById<Toolbar>(R.id.mag_toolbar).menu
        // Fails with "menu item not shown" if the item does not become visible within runUntil's
        // default 10 s.
        assertTrue("menu item not shown", runUntil { menu.findItem(id)?.isVisible == true })
        // performIdentifierAction sends the item through the menu's normal handling, as a tap
        // would.
        menu.performIdentifierAction(id, 0)
    }

    /** Taps Download on the library item titled [title] and runs the system download until the item shows Read. */
    fun downloadFromLibrary(activity: Activity, title: String) {
        // Waits for the Download button to be shown before it is clicked.
        assertTrue(runUntil { itemButton(activity, title, R.id.download_button) != null })
        itemButton(activity, title, R.id.download_button)!!.performClick()
        // Allows 20 s and performs pending system downloads on every poll until the item's Read
        // button is shown.
        assertTrue(runUntil(20_000) { runDownloads(); itemButton(activity, title, R.id.read_button) != null })
    }

    /** [view] and every view under it. */
    fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The shown view [id] of the library item titled [title]. */
    fun itemButton(activity: Activity, title: String, id: Int): View? = views(activity.window.decorView).filterIsInstance<BaseProductItemView>()
        .firstOrNull { title in texts(it) }?.findViewById<View>(id)?.takeIf { it.isShown }

    /** The texts of the TextViews shown under [view]. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.isShown) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Runs the main looper until [done] holds or [timeoutMs] passes, letting network threads post back. */
    fun runUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        // The limit is measured in wall-clock time, not in looper time.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            // The short sleep lets background threads run and post their results to the main
            // looper.
            Thread.sleep(20)
        }
        // One last check after the time runs out, so a condition met during the final pass still
        // counts.
        return done()
    }

    /** Robolectric's DownloadManager with a new request pending, as Android's (@Config(shadows = [AndroidHost.SystemDownloads::class])). */
    @Implements(DownloadManager::class)
    class SystemDownloads : ShadowDownloadManager() {
        @Implementation
        override fun enqueue(request: DownloadManager.Request): Long {
            // Robolectric gives a recorded request no pending status; runDownloads handles only
            // pending requests.
            shadowOf(request).status = DownloadManager.STATUS_PENDING
            return super.enqueue(request)
        }
    }

    /** The system DownloadManager's work, which Robolectric only records: fetches each pending request into its destination. */
    fun runDownloads() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(DownloadManager::class.java)
        // use closes the cursor after the pass.
        manager.query(DownloadManager.Query()).use { cursor ->
            while (cursor.moveToNext()) {
                // the app may remove a finished download (on its own thread) while this goes over the list
                val request = shadowOf(shadowOf(manager).getRequest(cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))) ?: continue)
                // Requests already marked successful or failed are skipped, so repeated calls
                // fetch each request only once.
                if (request.status != DownloadManager.STATUS_PENDING) continue
                val connection = URL(request.uri.toString()).openConnection() as HttpURLConnection
                // The request's headers are copied onto the connection, so the server sees what
                // the app set.
                request.requestHeaders.forEach { connection.setRequestProperty(it.first, it.second) }
                // Any response other than 200 marks the request failed and writes nothing.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    request.status = DownloadManager.STATUS_FAILED
                    continue
                }
                // The whole body is read into memory before the file is written.
                val bytes = connection.inputStream.use { it.readBytes() }
                // Parent folders are created first, because the destination's folder may not exist
                // yet.
                File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
                // Total size and bytes so far are set equal, so the request reports itself as
                // fully transferred.
                request.totalSize = bytes.size.toLong()
                request.bytesSoFar = bytes.size.toLong()
                request.status = DownloadManager.STATUS_SUCCESSFUL
            }
        }
    }
}
