/*
 * Sends one access check through FulfillmentService and handles the answer on the UI thread. A
 * revoked user has the revoke flag saved and the session token removed in LoginPreferences before
 * the activity is recreated. Otherwise the product, badge view and origin are stored in
 * ItemViewHelper's static fields and its click listeners are run.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.view.View
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.Listeners

/**
 * Asks the server, before an item action of a signed-in user (login on the initial page), whether
 * the user's access still stands. If it does, the action runs; if it was revoked, the user is
 * signed out (the downloaded issues are removed when the login page is left without a session)
 * and the screen starts again on the login page. Without an answer nothing happens.
 */
object CheckUserAccessSingleton {
    /**
     * Returns the object itself, so Java callers can write getInstance().checkAccess(...).
     */
    @JvmStatic
    fun getInstance(): CheckUserAccessSingleton = this

    fun checkAccess(activity: Activity, product: ProductInfo, badgeView: View?, callingFrom: Int) {
        // With no service available the method returns at once and the action never runs.
        val service = FulfillmentService.getService() ?: return
        service.requestCheckAccess(Listeners.CheckAccessRequestListener { checkAccess ->
            activity.runOnUiThread {
                // An activity that is finishing is left alone, so a late answer never recreates or
                // acts on it.
                if (checkAccess == null || activity.isFinishing) return@runOnUiThread
                if (checkAccess.access_revoked) {
                    val loginPreferences = LoginPreferences(activity)
                    // The revoke flag is stored before both the token key and the token are
                    // removed, so the recreated screen starts with no session.
                    loginPreferences.saveRevokeIssues(true)
                    loginPreferences.removeSessionTokenKey()
                    loginPreferences.removeSessionToken()
                    activity.recreate()
                } else {
                    // These shared static fields are set before performClickListeners is called,
                    // so the click runs with this product, badge and origin.
                    ItemViewHelper.callingFrom = callingFrom
                    ItemViewHelper.mproduct = product
                    ItemViewHelper.mbadgeView = badgeView
                    ItemViewHelper.performClickListeners()
                }
            }
        })
    }
}
