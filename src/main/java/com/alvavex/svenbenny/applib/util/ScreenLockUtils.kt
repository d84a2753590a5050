/*
 * Pins an activity to the orientation it currently shows, and later hands the choice back to the
 * system; both calls do nothing for a null activity.
 */
package com.alvavex.svenbenny.applib.util

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration

/**
 * Holds the screen in its current orientation while long work runs, and frees it afterwards.
 */
object ScreenLockUtils {
    fun lockScreenOrientation(activity: Activity?) {
        activity ?: return
        // Any orientation other than landscape, undefined included, locks to portrait.
        activity.requestedOrientation = if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    fun unlockScreenOrientation(activity: Activity?) {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
