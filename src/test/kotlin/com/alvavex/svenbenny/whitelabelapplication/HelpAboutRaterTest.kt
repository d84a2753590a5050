/*
 * Tests screens and background work that the app starts by itself, outside the library. These
 * include the help issue and its parse error, About with the licence dialog, the rate prompt, the
 * consent dialog, a one-time updater that marks old downloads, moving issues listed in an old
 * database into the library, and the analytics upload on its alarm. Drawer items are opened
 * through openFromDrawer, which taps the row whose title matches and returns the fragment tagged
 * with that title. data builds a stub server folder with extra members merged into config.json.
 * Tests that need the server start it themselves and stop it in finally.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.alvavex.stubserver.FulfillmentStubServer
import com.google.gson.JsonParser
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.services.AnalyticsDataPushService
import com.alvavex.svenbenny.mibkit.adapters.IssueViewerAdapter
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.views.IssueViewPager
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.fragments.HelpFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** Help, About, the rate prompt, the one-time updater and the analytics upload, as the app starts them. */
@RunWith(RobolectricTestRunner::class)
class HelpAboutRaterTest {
    @get:Rule val temp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    /** Taps the drawer item with this title, as the user does. */
    private fun openFromDrawer(activity: AlvaVexActivity, title: Int): Fragment? {
        // The activity's drawer list, which is read directly.
        val list = activity.mDrawerList
        // The search starts at position 1, so the first row is skipped. first() throws if no row
        // has the title.
        val position = (1 until list.count).first { (list.getItemAtPosition(it) as Triple<*, *, *>).second == activity.getString(title) }
        list.performItemClick(list, position, 0)
        // Fragments are looked up by their title string, and null means the tap opened nothing.
        return activity.supportFragmentManager.findFragmentByTag(activity.getString(title))
    }

    private fun helpPager(help: Fragment) = help.view?.findViewById<IssueViewPager>(R.id.pager)

    @Test
    fun helpShowsTheDemoIssuesFirstVertical() {
        val activity = AndroidHost.launch() as AlvaVexActivity
        val help = openFromDrawer(activity, R.string.help_title) as HelpFragment
        assertTrue(AndroidHost.runUntil { helpPager(help)?.adapter != null })
        val pager = helpPager(help)!!
        assertEquals(0, pager.currentItem)
        // The demo help issue's first vertical is the one with the ID help-welcome.
        assertEquals("help-welcome", (pager.adapter as IssueViewerAdapter).getFragment(0).verticalId)
    }

    @Test
    fun aHelpIssueThatDoesNotParseShowsTheError() {
        val activity = AndroidHost.launch() as AlvaVexActivity
        // Written after launch but before Help opens, so the help screen reads this unclosed
        // element.
        File(app.filesDir, "demo/help").apply { mkdirs() }.resolve("issue.xml").writeText("<issue>")
        val help = openFromDrawer(activity, R.string.help_title) as HelpFragment
        assertEquals(app.getString(R.string.decompress_error_notification_message), help.requireView().findViewById<TextView>(R.id.progress_text).text.toString())
    }

    @Test
    fun aboutShowsTheVersionAndTheLicences() {
        val activity = AndroidHost.launch() as AlvaVexActivity
        val about = openFromDrawer(activity, R.string.about_title)!!
        // A condition that never holds makes this a half-second wait, and the same happens after
        // the licence click.
        AndroidHost.runUntil(500) { false }
        val versionCode = app.packageManager.getPackageInfo(app.packageName, 0).versionCode
        // The About text is the build label, a space, then the installed versionCode.
        assertTrue(AndroidHost.texts(about.requireView()).contains(activity.getString(R.string.about_build_no_string) + " " + versionCode))
        about.requireView().findViewById<Button>(R.id.license_button).performClick()
        AndroidHost.runUntil(500) { false }
        assertTrue(activity.supportFragmentManager.findFragmentByTag("licenseDialogFragment")!!.isAdded)
    }

    /** The stand-in's data with these app config members added. */
    private fun data(config: String): File {
        // A new folder for each call, inside the per-test temporary rule.
        val data = temp.newFolder()
        // The second argument lets files already in the target be overwritten.
        File(FulfillmentStubServer.DATA).copyRecursively(data, true)
        File(data, "config.json").apply {
            val json = JsonParser.parseString(readText()).asJsonObject
            // Wrapping the members in braces lets a comma-separated list parse as one object. Each
            // member then replaces any member with the same key in config.json.
            JsonParser.parseString("{$config}").asJsonObject.entrySet().forEach { json.add(it.key, it.value) }
            writeText(json.toString())
        }
        return data
    }

    @Test
    fun ratePromptComesAfterTheConfiguredLaunchesAndDaysAndOpensTheStore() {
        // The rate prompt is enabled and needs three days and two launches; the event count is
        // zero.
        val server = FulfillmentStubServer(8765, data(""""rate_review_enabled": true, "rateReviewMinDays": 3, "rateReviewAppUseCount": 2, "rateReviewAppEventCount": 0""")).start()
        val prefs = app.getSharedPreferences("app_rater_prefs", Context.MODE_PRIVATE)
        try {
            for (launch in 1L..2L) { // the first below the launches, the second before the days
                AndroidHost.launch()
                // Waiting until the stored launch count equals this launch's number makes sure it
                // was saved before the test checks for a dialog.
                assertTrue(AndroidHost.runUntil { prefs.getLong("launch_count", 0) == launch })
                // Runs main-thread work posted for the next three seconds, so a delayed prompt
                // would already have shown.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
                assertNull(ShadowDialog.getLatestDialog())
            }
            // Moves the first-launch date back three days (3 × 86,400,000 ms), so the third launch
            // meets both the launch count and the day limit. commit writes the change at once.
            prefs.edit().putLong("date_first_launch", prefs.getLong("date_first_launch", 0) - 3 * 86_400_000L).commit()
            val third = AndroidHost.launch()
            assertTrue(AndroidHost.runUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Runs the click's main-thread work, so the store intent has been started before it is
            // read.
            shadowOf(Looper.getMainLooper()).idle()
            val store = shadowOf(third).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, store.action)
            // The positive button opens the store page for this package.
            assertEquals("market://details?id=" + app.packageName, store.dataString)
        } finally {
            server.stop()
        }
    }

    @Test
    @Config(qualifiers = "mcc922")
    fun consentIsAskedAtTheFirstStartOnly() {
        val first = AndroidHost.launch()
        // The test runs with a mobile country code qualifier. On the first launch the latest
        // dialog must be the consent prompt.
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals(first.getString(R.string.user_data_collection_consent_popup_text), shadowOf(dialog).message)
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        AndroidHost.runUntil(200) { false }
        // Forgets this dialog, so a null latest dialog afterwards means the second launch showed
        // none.
        ShadowDialog.reset()
        // The back press closes the first activity before the second launch.
        first.onBackPressed()
        AndroidHost.launch()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun updaterMarksTheVerticalsOfDownloadsFromBeforeProgressiveReleases() {
        val library = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "my_issues")
        // Two parentFile steps climb from v1 to the folder of issue 7.
        val issue = File(library, "7/verticals/v1").apply { mkdirs() }.parentFile.parentFile
        File(issue, "issue.xml").writeText("<issue/>")
        // Folder 8 has verticals but no issue.xml, so it must not be marked.
        val notAnIssue = File(library, "8/verticals/v1").apply { mkdirs() }
        val prefs = app.getSharedPreferences("svenbenny_update_prefs", Context.MODE_PRIVATE)
        // The first update starts from 5.4.0. The second starts from 5.3.9, and the marker is
        // checked only after both runs.
        prefs.edit().putString("svenbenny_version", "5.4.0").commit()
        SvenbennyUpdater.update(app)
        prefs.edit().putString("svenbenny_version", "5.3.9").commit()
        SvenbennyUpdater.update(app)
        assertTrue(AndroidHost.runUntil { File(issue, "verticals/v1/.downloaded").exists() })
        assertFalse(File(notAnIssue, ".downloaded").exists())
        // After updating, the stored version is 9.0.0.
        assertEquals("9.0.0", prefs.getString("svenbenny_version", null))
    }

    @Test
    fun elMorroIssuesListedInTheOldDatabaseMoveIntoTheLibrary() {
        val server = FulfillmentStubServer(8765, File(FulfillmentStubServer.DATA)).start()
        try {
            AndroidHost.launch()
            // The old download lives under external files in MIBs/.TEST-1. Its GUID ties it to the
            // database row inserted below.
            val old = File(app.getExternalFilesDir(null), "MIBs/.TEST-1").apply { mkdirs() }
            File(old, "cover.png").writeText("cover")
            // use closes the database, so the app can open and later delete the file.
            SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("elMorro.sqlite").apply { parentFile!!.mkdirs() }, null).use {
                it.execSQL("CREATE TABLE issue (slug TEXT, issueGUID TEXT, title TEXT)")
                it.execSQL("INSERT INTO issue VALUES (?, ?, ?)", arrayOf("1", "TEST-1", "Old issue"))
            }
            // A relaunch that keeps the current process state, after the old database and folder
            // exist.
            AndroidHost.launch(inNewProcess = false)
            (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            // The migrated issue's folder is the storage path followed by the row's slug, 1.
            val migrated = File(FulfillmentService.getService()!!.getStoragePath() + "1")
            // The old database file disappears once the move has finished.
            assertTrue(AndroidHost.runUntil { !app.getDatabasePath("elMorro.sqlite").exists() })
            // vertical.xml was never in the old folder, so finding it beside the moved cover shows
            // the issue's content was filled in too.
            assertTrue(File(migrated, "verticals/v1/vertical.xml").exists() && File(migrated, "cover.png").exists())
            // The library's state for slug 1, with -1 meaning nothing was stored.
            assertEquals(ProductInfo.STATE_READY, app.getSharedPreferences("adapter_settings", 0).getInt("1", -1))
        } finally {
            server.stop()
        }
    }

    @Test
    fun analyticsRowsWrittenWhileReadingReachTheServerOnTheAlarm() {
        // The process-wide store keeps the database of the Application it first served; each test has a new one.
        PushEventInDB::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        val server = FulfillmentStubServer(8765, File(FulfillmentStubServer.DATA)).start()
        try {
            val activity = AndroidHost.launch() as AlvaVexActivity
            val help = openFromDrawer(activity, R.string.help_title) as HelpFragment
            assertTrue(AndroidHost.runUntil { helpPager(help)?.adapter != null })
            // single() requires exactly one scheduled alarm that has a PendingIntent.
            val alarm = shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).scheduledAlarms.single { it.operation != null }
            // Cleared, so the next started service can only come from the alarm.
            shadowOf(app).clearStartedServices()
            alarm.operation!!.send()
            val start = shadowOf(app).nextStartedService
            assertEquals(AnalyticsDataPushService::class.java.name, start.component!!.className)
            // Robolectric does not run a started service on its own, so the service is built and
            // started here with the alarm's intent.
            Robolectric.buildService(AnalyticsDataPushService::class.java, start).create().startCommand(0, 1)
            // Upload requests are logged with a line that starts with app_events and a space.
            assertTrue(AndroidHost.runUntil { server.requests.any { it.startsWith("app_events ") } })
            val db = SQLiteDatabase.openDatabase(app.getDatabasePath(PushEventInDB.DB_NAME).path, null, SQLiteDatabase.OPEN_READONLY)
            // The uploaded rows are removed from the app's events table.
            assertTrue(AndroidHost.runUntil { db.rawQuery("SELECT _id FROM app_events", null).use { it.count } == 0 })
            db.close()
            val sent = server.requests.first { it.startsWith("app_events ") }
            // The request body must carry the events' analytics_event_id field.
            assertTrue(sent, sent.contains("analytics_event_id"))
        } finally {
            server.stop()
        }
    }
}
