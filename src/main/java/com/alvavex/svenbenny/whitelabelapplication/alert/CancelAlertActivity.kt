/*
 * Reads the product from its intent extra, then has AlertActivityInfo show the confirmation
 * dialog; the cancel runs only inside that dialog's confirm callback.
 */
package com.alvavex.svenbenny.whitelabelapplication.alert

import android.app.Activity
import android.os.Bundle
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo

/**
 * Asks before cancelling a download; yes cancels it (on the library's own instance of the product).
 */
class CancelAlertActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val product = intent.getParcelableExtra<ProductInfo>(PRODUCT_KEY)
        AlertActivityInfo.showDialog(this) {
            // A missing or unreadable extra leaves the confirm callback doing nothing.
            if (product != null) {
                val manager = IssueManager.getInstance()!!
                // Looks up the list entry by both id and type, and falls back to the parcelled
                // copy when no entry matches.
                manager.cancelDownload(manager.productList.getProductItem(product.id, product.type) ?: product)
            }
        }
    }

    companion object {
        const val PRODUCT_KEY = "product"
    }
}
