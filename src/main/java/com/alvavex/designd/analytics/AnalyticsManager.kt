/*
 * Fans out Android activity lifecycle callbacks, once this object is registered for them, and
 * AnalyticsEvent objects posted on the default EventBus to a list of analytics handlers. One
 * shared instance is built lazily through a private holder, and building it subscribes it to the
 * bus. Each callback and event goes to every handler in the order the handlers were added.
 */
package com.alvavex.designd.analytics

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import de.greenrobot.event.EventBus

class AnalyticsManager private constructor() : Application.ActivityLifecycleCallbacks {

    private object InstanceHolder {
        val instance = AnalyticsManager()
    }

    companion object {
        /** The instance of this class. */
        val instance: AnalyticsManager by lazy {
            InstanceHolder.instance
        }
    }

    /**
     * Handlers are called in insertion order; adding the same handler twice makes it receive every
     * call twice.
     */
    private val handlers = ArrayList<AnalyticsHandler>()

    init {
        // Events posted before the instance is first read are not delivered, because subscribing
        // happens only here.
        EventBus.getDefault().register(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        handlers.forEach { it.onActivityCreated(activity, savedInstanceState) }
    }

    override fun onActivityDestroyed(activity: Activity) {
        handlers.forEach { it.onActivityDestroyed(activity) }
    }

    override fun onActivityPaused(activity: Activity) {
        handlers.forEach { it.onActivityPaused(activity) }
    }

    override fun onActivityResumed(activity: Activity) {
        handlers.forEach { it.onActivityResumed(activity) }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        handlers.forEach { it.onActivitySaveInstanceState(activity, outState) }
    }

    override fun onActivityStarted(activity: Activity) {
        handlers.forEach { it.onActivityStarted(activity) }
    }

    override fun onActivityStopped(activity: Activity) {
        handlers.forEach { it.onActivityStopped(activity) }
    }

    @Suppress("unused")
    fun onEventBackgroundThread(event: AnalyticsEvent) {
        handlers.forEach { it.handleEvent(event) }
    }

    fun addHandler(handler: AnalyticsHandler) {
        handlers.add(handler)
    }

    fun addHandlers(handlers: Collection<AnalyticsHandler>) {
        this.handlers.addAll(handlers)
    }

    fun removeHandler(handler: AnalyticsHandler) {
        // Removes only the first matching entry, so a handler added twice stays registered once.
        handlers.remove(handler)
    }
}
