package com.alvavex.svenbenny.whitelabelapplication.fcm

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** FCM hands the service a message: it shows a notification that opens WhiteLabelActivity on the issue or the library. */
@RunWith(RobolectricTestRunner::class)
class WhiteLabelMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
    private fun service() = Robolectric.buildService(WhiteLabelMessagingService::class.java).create().get()

    private fun deliver(vararg data: Pair<String, String>) =
        service().onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build())

    private fun Notification.opens() = shadowOf(contentIntent).savedIntent.let { listOf(it.component!!.className, it.dataString) }

    @Test fun issueOrLibraryNotifications() {
        deliver("payload" to """{"issue_id":7,"issue_title":"Spring Issue"}""")
        deliver("payload" to """{"message":"Hello readers"}""")
        val (issue, library) = notifications
        assertEquals(listOf(WhiteLabelActivity::class.java.name, "internal://issue/7"), issue.opens())
        assertEquals("A new issue is available: Spring Issue", issue.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf(WhiteLabelActivity::class.java.name, "internal://library/open"), library.opens())
        assertEquals("Hello readers", library.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("svenbenny", issue.channelId)
    }

    @Test fun malformedMessagesShowNothing() {
        deliver("payload" to "not json")
        deliver("other" to "x")
        deliver()
        assertTrue(notifications.isEmpty())
    }
}
