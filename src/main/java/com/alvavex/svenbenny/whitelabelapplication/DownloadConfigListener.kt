/*
 * Registered with the fulfillment service as an app config listener. The first non-null config is
 * forwarded to mDownloadService, and the listener then unregisters itself.
 */
package com.alvavex.svenbenny.whitelabelapplication

import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig

/**
 * Applies the progressive-download setting of the app config to the download service once the
 * config arrives after the service was bound.
 */
internal class DownloadConfigListener(
    private val issueManager: IssueManager
) : Listeners.AppConfigRequestListener {
    override fun onResult(appConfig: AppConfig?) {
        // A null config leaves the listener registered, so a later result can still apply the
        // setting.
        if (appConfig == null) {
            return
        }
        // Removed first so the setting is applied once; with no binder nothing is removed.
        issueManager.mFulfillmentBinder?.service?.removeAppConfigRequestListener(this)
        issueManager.mDownloadService?.allowProgressiveDownload(appConfig.progressive_download)
    }
}
