/*
 * Asks the system ConnectivityManager about the active network: whether one is connected, and
 * whether it is metered.
 */
package com.alvavex.svenbenny.applib.util

import android.content.Context
import android.net.ConnectivityManager

/**
 * State of the device's network connection.
 */
object NetworkUtils {
    fun isConnectionAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        // With no active network the info is null, which counts as unavailable.
        return info != null && info.isConnected
    }

    /** True when the active connection is metered (mobile data), where large downloads ask first. */
    fun inConnectionMetered(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.isActiveNetworkMetered
    }
}
