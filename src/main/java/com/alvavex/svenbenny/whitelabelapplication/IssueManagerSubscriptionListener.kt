/*
 * Checks the subscriptions returned by the backend against the purchases the billing store reports
 * and removes those the store does not confirm. A successful request hands the list to the issue
 * manager's executor; for each subscription a type-1 BillingProduct is built from the
 * store-specific sku, an observer on the shared purchase LiveData is registered on the UI thread,
 * and the StoreManager is asked to report ownership into that LiveData. Skus missing from the
 * reported purchases are deleted on the fulfillment service, dropped from the owned-sku
 * preferences and posted to the server on separate threads. A one-element array carries the
 * removed flag, which is read once after the loop to choose between requesting the library again
 * and dismissing the restore dialog.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import androidx.lifecycle.Observer
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.alvavex.fulfillmentkit.util.SubscriptionDetails
import com.alvavex.svenbenny.billingmanager.BillingProduct
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription
import java.util.ArrayList
import java.util.HashSet

/**
 * Implementation of [Listeners.SubscriptionRequestListener] receiving the result
 * of requesting subscriptions.
 */
internal class IssueManagerSubscriptionListener(
    private val issueManager: IssueManager
) : Listeners.SubscriptionRequestListener {

    /**
     * An error occurred requesting subscriptions.
     */
    override fun onRequestFail() {
        // A failed request only closes the restore dialog and logs.
        issueManager.dismissRestoreSubscriptionDialog()
        LogUtils.e(IssueManager.LOG_TAG, "Unable to verify owned subscriptions.")
    }

    /**
     * Request for List of {@link ServicePlusSubscription} was successful.
     *
     * @param resultList List of {@link ServicePlusSubscription}
     */
    override fun onRequestSuccess(resultList: List<ServicePlusSubscription>) {
        issueManager.mExecutor.execute { checkOwnedSubscriptions(issueManager, resultList) }
    }

    companion object {

        private fun checkOwnedSubscriptions(
            issueManager: IssueManager,
            subscriptionList: List<ServicePlusSubscription>
        ) {
            // With no bound service or an empty list, the dialog is closed and nothing is checked.
            if (!issueManager.isFulfillmentServiceBound) {
                issueManager.dismissRestoreSubscriptionDialog()
                return
            }
            if (subscriptionList.isEmpty()) {
                issueManager.dismissRestoreSubscriptionDialog()
                return
            }
            var removedInvalidSubscription = false
            // The one-element array lets the observer lambdas and worker threads set the flag this
            // method reads; the local boolean itself is never changed afterwards.
            var removed = booleanArrayOf(removedInvalidSubscription)

            for (sub in subscriptionList) {
                // The sku depends on the current store's identifier.
                val sku = sub.getProductIdentifier(
                    StoreManager.getInstance()!!.storeIdentifier
                )
                val subscriptionProduct = BillingProduct(
                    sku,
                    1
                )
                try {
                    // LiveData observers must be registered on the main thread; each subscription
                    // adds its own observer to the same LiveData, so every later purchase update
                    // is checked against all subscriptions registered so far.
                    issueManager.mActivity?.runOnUiThread {
                        showOwnedProduct(issueManager, subscriptionProduct, removed)
                    }

                    val sm = StoreManager.getInstance()!!
                    // Ownership is reported through the shared LiveData, which the observers
                    // registered above react to.
                    sm.isProductOwned(subscriptionProduct, issueManager.mutableLiveData)

                } catch (e: UnsupportedOperationException) {
                    // An unsupported check is logged and the loop continues with the next
                    // subscription.
                    LogUtils.e(IssueManager.LOG_TAG, "Unable to check if product is owned", e)
                }
            }
            // The flag is read only here, once the loop has finished.
            if (removed[0]) {
                if (issueManager.mContext != null) {
                    var isFound = false
                    // With OAuth or OpenID enabled and a user role available, the library is
                    // requested for that role; in every other case, including a null context, the
                    // plain library request is made.
                    if (issueManager.mContext!!.resources
                            .getBoolean(R.bool.app_enable_oauth) || issueManager.mContext!!
                            .resources.getBoolean(R.bool.app_enable_open_id)
                    ) {
                        val oauthRole = ManageOAuth.getInstance(issueManager.mContext)
                            .oAuthUserRole()
                        if (oauthRole != null) {
                            issueManager.mFulfillmentBinder!!
                                .service.requestLibraryRole(
                                    issueManager.mRequestLibraryListener,
                                    ManageOAuth.getInstance(issueManager.mContext).oAuthUserRole(),
                                    null, null
                                )
                            isFound = true
                        }
                    }
                    if (!isFound) {
                        issueManager.mFulfillmentBinder!!
                            .service
                            .requestLibrary(issueManager.mRequestLibraryListener, false)
                    }
                } else {
                    issueManager.mFulfillmentBinder!!
                        .service
                        .requestLibrary(issueManager.mRequestLibraryListener, false)
                }
            } else {
                issueManager.dismissRestoreSubscriptionDialog()
            }
        }

        private fun showOwnedProduct(
            issueManager: IssueManager, subscriptionProduct: BillingProduct, removedInvalidSubscription: BooleanArray
        ) {
            // The observer is bound to the activity's lifecycle, so LiveData removes it when the
            // activity is destroyed.
            issueManager.mutableLiveData.observe(issueManager.mActivity!!, Observer<List<Purchase>> { purchases ->
                val purchasedSkus: MutableList<String> = ArrayList()
                val purchasedTokens: MutableList<String> = ArrayList()
                val signature: MutableList<String> = ArrayList()
                for (sub in purchases) {
                    // Only the first sku of each purchase is compared against the subscription.
                    purchasedSkus.add(sub.skus[0])
                    purchasedTokens.add(sub.originalJson)
                    signature.add(sub.signature)
                }
                // A subscription counts as invalid when no purchases are reported or its sku is
                // absent, e.g. purchases with skus a and b against subscription sku c; removal
                // then runs on a new thread off the UI thread.
                if (purchasedSkus.size == 0 || !purchasedSkus.contains(
                        subscriptionProduct.getSku()
                    )
                ) {
                    // remove invalid subscription
                    Thread(Runnable {
                        // remove invalid subscription
                        removeInvalidSubscription(issueManager, subscriptionProduct, removedInvalidSubscription)
                    }).start()
                }
            })
        }

        private fun removeInvalidSubscription(issueManager: IssueManager, subscriptionProduct: BillingProduct, removedInvalidSubscription: BooleanArray) {
            // On a false result only a warning is logged; the flag, the preferences and the server
            // post are all skipped.
            val removedSubs = issueManager.mFulfillmentBinder!!
                .service.deleteGoogleSubscriptionPurchase(subscriptionProduct.getSku()!!)
            if (!removedSubs) {
                LogUtils.w(
                    IssueManager.LOG_TAG, "Unable to remove invalid google subscription."
                )
            } else {
                removedInvalidSubscription[0] = true
                if (issueManager.mContext != null) {
                    // The preference key follows the product type: the INAPP mapping selects the
                    // in-app set, any other type the subscription set.
                    val ownedSkusPrefKey = (if (subscriptionProduct.getType() ==
                        BillingProduct.getBillingTypeFromString(
                            BillingClient.SkuType.INAPP
                        )
                    )
                        "owned_skus_inapp" else "owned_skus_subs")
                    val preferences = issueManager.mContext!!
                        .getSharedPreferences("owned_items", Context.MODE_PRIVATE)
                    // A missing key starts from an empty set; the sku is removed and the set
                    // written back asynchronously with apply.
                    var oldSet = preferences.getStringSet(ownedSkusPrefKey, HashSet())
                    if (oldSet != null) {
                        oldSet.remove(subscriptionProduct.getSku())
                    }
                    preferences.edit().putStringSet(ownedSkusPrefKey, oldSet).apply()
                }
                // post subscription to server
                Thread {
                    issueManager.mFulfillmentBinder!!
                        .service.postSubscriptionData(
                            SubscriptionDetails.subsDataRequestBody(
                                SubscriptionDetails.postData(
                                    subscriptionProduct.getSku()!!
                                )
                            ), object : Listeners.PostSubscriptionDataListener {
                                // On success the locally kept data for the sku is removed; on
                                // failure nothing happens, so that data stays stored.
                                override fun onSuccess() {
                                    SubscriptionDetails.removeData(subscriptionProduct.getSku()!!)
                                    LogUtils.d(IssueManager.LOG_TAG, "Data posted successfully")
                                }

                                override fun onFail() {}
                            })
                }.start()
            }
        }
    }
}
