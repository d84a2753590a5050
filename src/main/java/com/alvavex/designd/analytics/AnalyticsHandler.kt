/*
 * Implementations get the lifecycle callbacks inherited from
 * Application.ActivityLifecycleCallbacks, plus handleEvent as the single entry point for events.
 */
package com.alvavex.designd.analytics

import android.app.Application
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent

/**
 * One analytics back end: AnalyticsManager hands it every activity lifecycle callback and every
 * AnalyticsEvent posted on the bus.
 */
interface AnalyticsHandler : Application.ActivityLifecycleCallbacks {
    fun handleEvent(event: AnalyticsEvent)
}
