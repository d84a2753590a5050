/*
 * Registers a handler on the AnalyticsManager singleton, posts an event on the default EventBus,
 * and waits up to five seconds for the handler to receive that same instance.
 */
package com.alvavex.designd.analytics

import android.app.Activity
import android.os.Bundle
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import de.greenrobot.event.EventBus
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AnalyticsManagerTest {
    @Test
    fun handsAPostedEventToARegisteredHandler() {
        // The latch lets the test wait for delivery on whatever thread the bus uses; await returns
        // false on timeout, which fails the assertion.
        val received = CountDownLatch(1)
        var got: AnalyticsEvent? = null
        val handler = object : AnalyticsHandler {
            // got is set before countDown, so once await returns the stored event is visible to
            // the test thread.
            override fun handleEvent(event: AnalyticsEvent) { got = event; received.countDown() }
            // The lifecycle callbacks are required by the interface but play no part in this
            // check.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        }
        val manager = AnalyticsManager.instance
        manager.addHandler(handler)
        val event = AnalyticsEvent().apply { mEventDescription = "Article Viewed" }

        EventBus.getDefault().post(event)

        assertTrue(received.await(5, TimeUnit.SECONDS))
        assertSame(event, got)
        // Removes the handler from the shared singleton so it does not reach later tests; this
        // only runs when both assertions pass.
        manager.removeHandler(handler)
    }
}
