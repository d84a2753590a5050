/*
 * Tests single-issue brand configurations, where the launcher activity finishes and hands over to
 * SingleIssueActivity. Robolectric records that intent without starting anything, so
 * launchSingleIssue builds SingleIssueActivity from it. Downloads run through the
 * AndroidHost.SystemDownloads shadow and advance only when a polling loop calls
 * AndroidHost.runDownloads.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.AlertDialog
import android.content.Intent
import com.alvavex.stubserver.FulfillmentStubServer
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** Single-issue brands (values-mcc920: Google Play, values-mcc921: the app config's issue) started from the launcher intent. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AndroidHost.SystemDownloads::class])
class SingleIssueAppTest {
    @get:Rule val temp = TemporaryFolder()

    /** The launcher hands over to SingleIssueActivity; Android then starts the activity it asked for. */
    private fun launchSingleIssue(): SingleIssueActivity {
        // The launcher must finish at once; the assertion fails if it stays open.
        val launcher = AndroidHost.launch()
        assertTrue(launcher.isFinishing)
        // nextStartedActivity removes the intent from Robolectric's queue, so each call reads the
        // newest hand-over.
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(SingleIssueActivity::class.java, next).setup().get()
    }

    @Test
    @Config(qualifiers = "mcc920")
    fun playAppRefusedByTheLicenceCheckFailsTheExpansionDownload() {
        val activity = launchSingleIssue()
        // The dialog is polled for because the licence check answers asynchronously.
        assertTrue(AndroidHost.runUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.downloader_state_failed_unlicensed), shadowOf(dialog).message)
        // The neutral button is the only one the test presses; the never-true 200 wait after it
        // lets its effects run.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        AndroidHost.runUntil(200) { false }
        // Pressing it sends the user to the home screen, and no issue was opened.
        assertTrue(shadowOf(activity).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertNull(activity.supportFragmentManager.findFragmentByTag(activity.getString(R.string.nowreading_title)))
    }

    @Test
    @Config(qualifiers = "mcc921")
    fun appConfigIssueIsDownloadedOpenedAndOpenedAgainAtTheNextStart() {
        val data = temp.newFolder()
        // overwrite = true lets the copy replace any files already in the new folder.
        File(FulfillmentStubServer.DATA).copyRecursively(data, true)
        File(data, "config.json").apply {
            // replaceFirst with a String matches "{" literally, so the single-issue keys are
            // inserted right after config.json's first opening brace.
            writeText(readText().replaceFirst("{", """{"single_issue_id": 1, "single_issue_content_id": 1,
                "single_issue_content_url": "{base}issues/1/content.mib", "single_issue_content_type": "mib","""))
        }
        val server = FulfillmentStubServer(8765, data).start()
        // try/finally stops the server on port 8765 even when an assertion fails, so later tests
        // can bind that port again.
        try {
            val activity = launchSingleIssue()
            val tag = activity.getString(R.string.nowreading_title)
            // The longer 20,000 limit covers the download, which advances only because each poll
            // calls runDownloads.
            assertTrue(AndroidHost.runUntil(20_000) {
                AndroidHost.runDownloads()
                (activity.supportFragmentManager.findFragmentByTag(tag) as? ContentFragment)?.mibIssue != null
            })
            val reader = activity.supportFragmentManager.findFragmentByTag(tag) as ContentFragment
            // The issue is stored in a folder named after its id, 1.
            assertTrue(reader.mibIssue!!.mibPath.endsWith("1"))
            // A file inside the stored folder shows the content was unpacked, not just fetched.
            assertTrue(File(reader.mibIssue!!.mibPath, "verticals/v1/vertical.xml").isFile)
            // The next start opens the stored issue again.
            val again = launchSingleIssue()
            // The second start must reuse the same stored path instead of downloading again.
            assertTrue(AndroidHost.runUntil { (again.supportFragmentManager.findFragmentByTag(tag) as? ContentFragment)?.mibIssue?.mibPath == reader.mibIssue!!.mibPath })
        } finally {
            server.stop()
        }
    }
}
