/*
 * onBind returns null, so no client can bind to this service. JvmField exposes SALT as a static
 * field that Java reads without a Companion accessor. Changing its bytes changes every value keyed
 * by it.
 */
package com.alvavex.svenbenny.whitelabelapplication.singleissue

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * The service named to the APK expansion downloader for the single-issue app's expansion file;
 * SALT also keys the licence answer obfuscation. The downloader library drives the download
 * itself, so this service takes no binding of its own.
 */
class SingleIssueDownloadService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        @JvmField
        val SALT = byteArrayOf(17, -42, 63, 7, -101, -8, 74, -12, 43, 2, -8, -4, 9, 5, -106, -107, -33, 45, -1, 84)
    }
}
