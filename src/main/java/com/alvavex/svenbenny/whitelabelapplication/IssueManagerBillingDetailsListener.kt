/*
 * Receives store billing details and attaches each returned BillingProduct to the matching type-1
 * entries of the issue manager's product list, clearing the pull-to-refresh flag first whatever
 * the result.
 */
package com.alvavex.svenbenny.whitelabelapplication

import androidx.collection.LongSparseArray
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.billingmanager.BillingProduct

/**
 * Implementation of [StoreManager.OnGetBillingDetailsResultListener] to be provided to
 * [StoreManager.getBillingDetails].
 *
 */
internal class IssueManagerBillingDetailsListener(
    private val issueManager: IssueManager
) : StoreManager.OnGetBillingDetailsResultListener {
    override fun onGetBillingDetailsResult(
        result: Int,
        bpList: LongSparseArray<BillingProduct>?
    ) {
        // The flag is reset on every callback, failures included, before the result is checked.
        if (AlvaVexActivity.PULLTOREFRESH_CALLED) {
            AlvaVexActivity.PULLTOREFRESH_CALLED = false
        }
        if (result == StoreManager.RESULT_SUCCESSFUL && bpList != null) {
            if (bpList.size() == 0) {
                return
            }

            for (pi in issueManager.productList) {
                // Only type-1 products are matched here; for example an entry with id 42 gets
                // bpList[42] if the store returned one, otherwise it stays unchanged.
                if (pi.type != 1) {
                    continue
                }
                val id = pi.id
                val billingProduct = bpList[id]
                if (billingProduct != null) {
                    pi.addInfo(billingProduct)
                }
            }
        }
    }
}
