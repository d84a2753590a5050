/*
 * Handles the fulfillment service's library answer. On success the login dialog and progress
 * dialog are handed on to the issues request; this listener dismisses them itself only when the
 * library cannot be used.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Dialog
import androidx.fragment.app.DialogFragment
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.Library

/**
 * Receives the library: marks new issues, removes expired downloads, then requests the issues,
 * the subscriptions on sale and the active subscriptions (checked against the store).
 * Without a library only the progress dialogs are closed.
 */
internal class RequestLibraryListener(
    private val issueManager: IssueManager
) : Listeners.RequestLibraryListener {
    override fun onResult(library: Library?, dialog: Dialog?, progressDialog: DialogFragment?) {
        val binder = issueManager.mFulfillmentBinder
        // A missing library, binder or context all count as failure; the filter is rerun so the
        // lists show whatever productList already holds.
        if (library == null || binder == null || issueManager.mContext == null) {
            LogUtils.e(IssueManager.LOG_TAG, "Unable to get library.")
            issueManager.mActivity?.runOnUiThread {
                if (dialog != null && dialog.isShowing) {
                    dialog.dismiss()
                    // The progress dialog is dismissed only together with a dialog that is
                    // showing.
                    progressDialog?.dismiss()
                }
            }
            issueManager.productList.updateFilter()
            issueManager.mActivity?.runOnUiThread { IssueManagerIssueListener.updateEmptyListMessage(issueManager) }
            return
        }
        // Both run on the library just received, before the new requests go out.
        issueManager.updateBadges(library)
        issueManager.deleteExpiredIssues(library)
        val service = binder.service
        service.requestAvailableIssues(issueManager.mIssueRequestListener, dialog, progressDialog)
        service.requestAvailableSubscriptions(issueManager.mSubscriptionListener)
        // A new listener is made each time, while the issues and subscriptions requests use
        // IssueManager's shared listeners.
        service.requestActiveSubscriptions(IssueManagerSubscriptionListener(issueManager))
    }
}
