/*
 * Hands WhiteLabelMessagingService FCM messages and new tokens and checks what comes out of them.
 * For messages, the test checks the notifications it posts, their texts and channel, and the
 * WhiteLabelActivity Intent each one opens. For tokens, it checks the registration request the
 * server receives and the token stored in preferences. deliver builds a RemoteMessage from data
 * pairs and passes it to a newly created service. The notifications getter reads the
 * NotificationManager shadow each time it is used. The last test opens the saved notification
 * Intents as activities in a new process to check that they land on the issue or on the library.
 */
package com.alvavex.svenbenny.whitelabelapplication.fcm

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.platform.app.InstrumentationRegistry
import com.alvavex.stubserver.FulfillmentStubServer
import com.alvavex.svenbenny.applib.fcm.FcmManager
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.googlebilling.GoogleBillingService
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.AndroidHost
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

/** FCM hands the service a message: it shows a notification that opens WhiteLabelActivity on the issue or the library. */
@RunWith(RobolectricTestRunner::class)
class WhiteLabelMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use sees the notifications posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
    /**
     * Each call creates a new service instance.
     */
    private fun service() = Robolectric.buildService(WhiteLabelMessagingService::class.java).create().get()

    /**
     * With no pairs the message carries empty data, one of the malformed cases.
     */
    private fun deliver(vararg data: Pair<String, String>) =
        service().onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build())

    private fun Notification.opens() = shadowOf(contentIntent).savedIntent.let { listOf(it.component!!.className, it.dataString) }

    @Test fun issueOrLibraryNotifications() {
        deliver("payload" to """{"issue_id":7,"issue_title":"Spring Issue"}""")
        deliver("payload" to """{"message":"Hello readers"}""")
        // Destructuring takes the first two notifications in the order they were posted: the issue
        // one first, then the library one.
        val (issue, library) = notifications
        assertEquals(listOf(WhiteLabelActivity::class.java.name, "internal://issue/7"), issue.opens())
        assertEquals("A new issue is available: Spring Issue", issue.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf(WhiteLabelActivity::class.java.name, "internal://library/open"), library.opens())
        assertEquals("Hello readers", library.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("svenbenny", issue.channelId)
    }

    @Test fun aMessageWithALinkKeepsItsEqualsSigns() {
        // The "=" inside the URL must reach the text intact.
        deliver("payload" to """{"message":"See https://brand.example/?a=1"}""")
        assertEquals("See https://brand.example/?a=1", notifications.single().extras.getString(Notification.EXTRA_TEXT))
    }

    @Test fun malformedMessagesShowNothing() {
        // Invalid JSON, a data key other than "payload", and no data at all: none of them may post
        // anything.
        deliver("payload" to "not json")
        deliver("other" to "x")
        deliver()
        assertTrue(notifications.isEmpty())
    }

    /** A device with Google Play services. */
    @Implements(GooglePlayServicesUtil::class)
    class PlayServices {
        companion object {
            /**
             * Returning SUCCESS makes the Play services check pass, so the push brand sets up FCM.
             */
            @JvmStatic @Implementation fun isGooglePlayServicesAvailable(context: Context) = ConnectionResult.SUCCESS
        }
    }

    /** The push brand (mcc912): FcmManager, registered by the main activity, sends FCM's new token, retrying while the server is unreachable. */
    @Test
    @Config(qualifiers = "mcc912", shadows = [PlayServices::class], instrumentedPackages = ["com.google.android.gms.common"])
    fun newTokenReachesTheServerAlsoAfterAnOutage() {
        // A var, because the server is stopped and started again on the same port.
        var server = FulfillmentStubServer(8765, File(FulfillmentStubServer.DATA)).start()
        try {
            AndroidHost.launch()
            // Waits until the app config has arrived, so the outage begins after the app is set
            // up.
            assertTrue(AndroidHost.runUntil { FulfillmentService.getService()?.isAppConfigReceived == true })
            server.stop()
            // The token arrives while nothing is listening on port 8765.
            service().onNewToken("fcm-token-1")
            AndroidHost.runUntil(1_000) { false }
            server = FulfillmentStubServer(8765, File(FulfillmentStubServer.DATA)).start()
            // Up to 30 s for a later retry to send a "registration" request carrying the token.
            assertTrue(AndroidHost.runUntil(30_000) { server.requests.any { it.startsWith("registration ") && "fcm-token-1" in it } })
        } finally {
            server.stop()
        }
    }

    /** A notification opened a second library screen; back from it, a new token is still stored for the screen shown. */
    @Test
    @Config(qualifiers = "mcc912", shadows = [PlayServices::class], instrumentedPackages = ["com.google.android.gms.common"])
    fun aNewTokenIsStoredAfterBackFromASecondScreen() {
        val server = FulfillmentStubServer(8765, File(FulfillmentStubServer.DATA)).start()
        try {
            val first = AndroidHost.launch()
            // The second screen is built from the first one's Intent. Pausing it, restarting the
            // first and destroying the second follows the order of a back press.
            val second = Robolectric.buildActivity(first.javaClass, first.intent).setup()
            second.pause()
            InstrumentationRegistry.getInstrumentation().callActivityOnStart(first)
            second.stop().destroy()
            service().onNewToken("fcm-token-2")
            // The token must be stored under PROPERTY_REG_ID in the GCM_PREF preferences.
            assertEquals("fcm-token-2", app.getSharedPreferences(FcmManager.GCM_PREF, Context.MODE_PRIVATE).getString(FcmManager.PROPERTY_REG_ID, null))
        } finally {
            server.stop()
        }
    }

    @Test fun openingTheIssueNotificationShowsTheDownloadedIssue() {
        val server = FulfillmentStubServer(8765, File(FulfillmentStubServer.DATA)).start()
        try {
            deliver("payload" to """{"issue_id":1,"issue_title":"Spring Issue"}""")
            // Starts as a new process, so only the notification's Intent carries the issue.
            AndroidHost.newProcess()
            AndroidHost.bindServices(FulfillmentService::class.java, FavoritesService::class.java, MIBDownloadService::class.java, GoogleBillingService::class.java)
            // Issue 1's content is copied into the fulfilment storage path under "1", overwriting,
            // so it counts as downloaded.
            File(FulfillmentStubServer.DATA, "issues/1/content").copyRecursively(File(FulfillmentService.getService()!!.storagePath, "1"), true)
            val activity = Robolectric.buildActivity(WhiteLabelActivity::class.java, shadowOf(notifications.single().contentIntent).savedIntent).setup().get()
            assertTrue(AndroidHost.runUntil { activity.supportFragmentManager.findFragmentByTag(activity.getString(R.string.nowreading_title)) is ContentFragment })

            // With that issue read, the library's notification starts on the library, not on the issue read last.
            deliver("payload" to """{"message":"Hello readers"}""")
            AndroidHost.newProcess()
            val library = Robolectric.buildActivity(WhiteLabelActivity::class.java, shadowOf(notifications.last().contentIntent).savedIntent).setup().get()
            // Waits until the product list has loaded, then another second for any screen change
            // it might trigger.
            assertTrue(AndroidHost.runUntil { IssueManager.getInstance()!!.productList.size() > 0 })
            AndroidHost.runUntil(1_000) { false }
            assertTrue(library.supportFragmentManager.findFragmentByTag(library.getString(R.string.issues_title))!!.isVisible)
            // Having no now-reading fragment shows that the issue read last was not reopened.
            assertNull(library.supportFragmentManager.findFragmentByTag(library.getString(R.string.nowreading_title)))
        } finally {
            server.stop()
        }
    }
}
