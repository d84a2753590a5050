package com.alvavex.svenbenny.whitelabelapplication

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What Android does for the app and Robolectric leaves to the test. */
object AndroidHost {
    /** bindService(Intent(context, X::class.java)) reaches the real service's onBind, as on a device. */
    fun bindServices(vararg classes: Class<out Service>) {
        val app = RuntimeEnvironment.getApplication()
        for (cls in classes) {
            val intent = Intent(app, cls)
            val service = Robolectric.buildService(cls, intent).create().get()
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, cls), service.onBind(intent))
        }
    }

    /** Runs the main looper until [done] holds or [timeoutMs] passes, letting network threads post back. */
    fun runUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }
}
