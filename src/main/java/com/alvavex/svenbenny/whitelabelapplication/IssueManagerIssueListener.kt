/*
 * Handles the backend's answer to an issue request: a failure only logs and closes the progress
 * dialogs on the UI thread, while a success is processed on the issue manager's executor.
 * Processing builds a ProductInfo per issue, applies the library's availability, entitlement and
 * deletion lists, stores it in the product list, and asks the StoreManager for billing details of
 * issues that carry a product identifier. It then refreshes the filter and empty-list message,
 * saves the issue directories, may trigger deep-link handling, requests folders and finally
 * dismisses the dialogs. Every UI change is posted back through runOnUiThread because the
 * processing runs off the main thread.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Dialog
import android.text.TextUtils
import android.view.View
import androidx.collection.LongSparseArray
import androidx.fragment.app.DialogFragment
import com.alvavex.svenbenny.billingmanager.BillingProduct
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue
import java.util.ArrayList
import java.util.LinkedHashSet

/**
 * Implementation of [Listeners.IssueRequestListener] receiving the result
 * of requesting issues.
 */
internal class IssueManagerIssueListener(
    private val issueManager: IssueManager
) : Listeners.IssueRequestListener {

    /**
     * An error occurred requesting issues.
     *
     * @param backgroundTransparentProgressBarDialog
     * transparent background progress bar dialog
     * @param progressDialogFragment progress dialog displayed to user
     */
    override fun onRequestFail(
        backgroundTransparentProgressBarDialog: Dialog?,
        progressDialogFragment: DialogFragment?
    ) {
        LogUtils.e(IssueManager.LOG_TAG, "Unable to get issues.")

        // The dialogs are dismissed on the UI thread; when the activity is null nothing is
        // dismissed.
        issueManager.mActivity?.runOnUiThread {
            dismissDialogAndFragment(
                backgroundTransparentProgressBarDialog,
                progressDialogFragment
            )
        }
    }

    /**
     * Request for List of {@link ServicePlusIssue} was successful.
     *
     * @param resultList         List of {@link ServicePlusIssue}
     * @param backgroundTransparentProgressBarDialog
     * transparent background progress bar dialog
     * @param progressDialogFragment      progress dialog displayed to user
     */
    override fun onRequestSuccess(
        resultList: List<ServicePlusIssue>,
        backgroundTransparentProgressBarDialog: Dialog?,
        progressDialogFragment: DialogFragment?
    ) {
        // Processing runs on the executor, so every UI step inside it has to be posted back to the
        // UI thread explicitly.
        issueManager.mExecutor.execute {
            processIssueResults(
                issueManager,
                resultList,
                backgroundTransparentProgressBarDialog,
                progressDialogFragment
            )
        }
    }

    companion object {
        /**
         * @param backgroundTransparentProgressBarDialog
         * background progress bar dialog
         * @param progressDialogFragment  progress dialog
         */
        private fun dismissDialogAndFragment(
            backgroundTransparentProgressBarDialog: Dialog?,
            progressDialogFragment: DialogFragment?
        ) {
            // The fragment is dismissed only when the plain dialog is non-null and showing; a
            // fragment passed with a hidden or null dialog stays open.
            if (backgroundTransparentProgressBarDialog != null
                && backgroundTransparentProgressBarDialog.isShowing
            ) {
                backgroundTransparentProgressBarDialog.dismiss()
                progressDialogFragment?.dismiss()
            }
        }

        private fun processIssueResults(
            issueManager: IssueManager,
            issuesList: List<ServicePlusIssue>,
            backgroundTransparentProgressBarDialog: Dialog?,
            progressDialogFragment: DialogFragment?
        ) {
            // Without a bound fulfillment service or a context the results are dropped and the
            // progress dialogs are closed.
            if (!issueManager.isFulfillmentServiceBound || issueManager.mContext == null) {
                issueManager.mActivity?.runOnUiThread {
                    dismissDialogAndFragment(backgroundTransparentProgressBarDialog, progressDialogFragment)
                }
                return
            }
            // The binder is dereferenced with !! right after the bound check, which is its only
            // guard here.
            val library = issueManager.mFulfillmentBinder!!.service.mLibrary
            if (library == null) {
                LogUtils.w(IssueManager.LOG_TAG, "Library is null when receiving issues from backend")
                issueManager.mActivity?.runOnUiThread {
                    dismissDialogAndFragment(backgroundTransparentProgressBarDialog, progressDialogFragment)
                }
                return
            }
            // Deleted ids, entitlements and unreleased ids may each be null; a null list simply
            // skips its step below.
            val deletedIssues = library.deleted_issue_ids
            val entitlements = library.entitlements
            // Sized to the issue count, since at most every issue can carry a product identifier.
            val activeProductInfoList = ArrayList<ProductInfo>(issuesList.size)
            val unpublishedIssuesIds = library.available_unreleased_issues
            if (unpublishedIssuesIds != null) {
                issueManager.setUnpublishedIssueIds(unpublishedIssuesIds)
            }
            for (issue in issuesList) {
                val productInfo = ProductInfo(issueManager.mContext)
                productInfo.addInfo(issue)
                // Issues asked for by a library since replaced (the login's role changed meanwhile) stay out.
                if (library.available_issues?.contains(productInfo.id) == false) continue

                // An issue is entitled when its id appears in the entitlements, e.g. entitlements
                // [7, 9] mark issue 9 entitled and leave issue 8 unentitled.
                if (entitlements != null && entitlements.contains(productInfo.id)) {
                    productInfo.setEntitled(true)
                }
                // Download state is fixed for every issue, deleted ones included, before it is
                // either disabled or stored.
                issueManager.fixDownloadState(productInfo)
                // Deleted issues go to disableIssues instead of the product list, but they can
                // still reach the billing list below if they have a product identifier.
                if (deletedIssues != null && deletedIssues.contains(productInfo.id)) {
                    issueManager.disableIssues(productInfo)
                } else {
                    issueManager.productList.put(productInfo)
                }
                // Only issues with a product identifier are sent for billing details; of the
                // others, unentitled ones are hidden from the grid while entitled ones stay
                // visible.
                if (!TextUtils.isEmpty(productInfo.productIdentifier)) {
                    activeProductInfoList.add(productInfo)
                } else if (!productInfo.isEntitled) {
                    productInfo.setDisplayInIssuesGridView(false)
                }
            }
            // This callback fills only entries whose type is not 1, while
            // IssueManagerBillingDetailsListener fills type-1 entries, so the two split the
            // product list between them.
            val storeManager = StoreManager.getInstance()!!
            storeManager.getBillingDetails(activeProductInfoList,
                object : StoreManager.OnGetBillingDetailsResultListener {
                    override fun onGetBillingDetailsResult(
                        result: Int,
                        bpList: LongSparseArray<BillingProduct>?
                    ) {
                        if (result == StoreManager.RESULT_SUCCESSFUL && bpList != null) {
                            if (bpList.size() == 0) {
                                return
                            }

                            for (pi in issueManager.productList) {
                                if (pi.type == 1) {
                                    continue
                                }
                                val id = pi.id
                                // A non-negative index means the id is a key in the returned
                                // array, which is what the !! on bpList[id] relies on.
                                val index = bpList.indexOfKey(id)
                                if (index >= 0) {
                                    pi.addInfo(bpList[id]!!)
                                }
                            }
                        }
                    }
                })

            // The filter is updated as soon as getBillingDetails returns, whether or not its
            // callback has run by then.
            issueManager.productList.updateFilter()

            issueManager.mActivity?.runOnUiThread { updateEmptyListMessage(issueManager) }

            // The LinkedHashSet drops duplicate directories and keeps product-list order; stored
            // ids are replaced only when at least one directory exists, so an empty product list
            // leaves the old ids in place.
            val settings = LinkedHashSet<String?>()
            for (productInfo in issueManager.productList.data) {
                settings.add(productInfo.issueDirectory)
            }
            if (settings.isNotEmpty()) {
                issueManager.mLoginPreferences?.removeIssueIds()
                issueManager.mLoginPreferences?.saveIssueIds(settings)
            }
            // Deep-link handling runs only when both brand flags are on and the activity is a
            // WhiteLabelActivity; a logged-in user whose login page has not been shown and who has
            // a stored product id leads to checkForDynamicLink, and every other branch calls
            // enableDynamicLink(null).
            if (issueManager.productList != null && issueManager.mContext!!
                    .resources.getBoolean(R.bool.brand_enable_universal_link)
                && issueManager.mContext!!
                    .resources.getBoolean(R.bool.fcm_json_enabled)
                && issueManager.activity is WhiteLabelActivity
            ) {
                if (DeepLinkingSharedPref.getInstance(issueManager.mContext!!)
                        .isLoggedIn
                ) {
                    if (!DeepLinkingSharedPref.getInstance(issueManager.mContext!!)
                            .loginPageShown
                    ) {
                        val productType =
                            DeepLinkingSharedPref.getInstance(issueManager.mContext!!)
                                .productType
                        // The product id is read twice from the preferences; if the second read is
                        // null, neither dynamic-link call is made.
                        if (DeepLinkingSharedPref.getInstance(issueManager.mContext!!).productId != null) {
                            val productId =
                                DeepLinkingSharedPref.getInstance(issueManager.mContext!!)
                                    .productId
                            if (productId != null) {
                                (issueManager.activity as WhiteLabelActivity).checkForDynamicLink(
                                    productId,
                                    productType
                                )
                            }
                        } else {
                            (issueManager.activity as WhiteLabelActivity).enableDynamicLink(null)
                        }
                    } else {
                        (issueManager.activity as WhiteLabelActivity).enableDynamicLink(null)
                    }
                } else {
                    (issueManager.activity as WhiteLabelActivity).enableDynamicLink(null)
                }
            }
            // Folders are requested only after the product list, filter and stored issue ids have
            // been updated.
            issueManager.mFulfillmentBinder!!.service
                .requestFolders(issueManager.mRequestFolderListener)
            // The dialogs are closed last, after the folder request has been issued.
            issueManager.mActivity?.runOnUiThread {
                dismissDialogAndFragment(
                    backgroundTransparentProgressBarDialog,
                    progressDialogFragment
                )
            }
        }

        /**
         * Shows the empty-list text view and flag when the product list has no data and hides them
         * otherwise; it changes view visibility, so callers run it on the UI thread.
         */
        internal fun updateEmptyListMessage(issueManager: IssueManager) {
            if (issueManager.productList.getData().isEmpty()) {
                issueManager.mTextView?.visibility = View.VISIBLE
                issueManager.setEmptyListMessageVisibility(true)
            } else {
                issueManager.mTextView?.visibility = View.GONE
                issueManager.setEmptyListMessageVisibility(false)
            }
        }
    }
}
