/*
 * Bridges the fulfillment service's app config callback to IssueManager.init, unregistering itself
 * first so init runs once per registration.
 */
package com.alvavex.svenbenny.whitelabelapplication

import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig

/**
 * Waits for the app config when the fulfillment service connected before it arrived, then loads
 * the library (IssueManager.init) once. Without a config (offline) the library is still requested,
 * so that the cache or the empty library shows.
 */
internal class FulfillmentConfigListener(
    private val issueManager: IssueManager
) : Listeners.AppConfigRequestListener {
    override fun onResult(appConfig: AppConfig?) {
        // With the service unbound there is nothing to remove and init is skipped; the config
        // itself is never read.
        val binder = issueManager.mFulfillmentBinder ?: return
        binder.service.removeAppConfigRequestListener(this)
        issueManager.init()
    }
}
