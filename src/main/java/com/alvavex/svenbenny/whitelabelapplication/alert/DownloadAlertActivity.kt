/*
 * Reads the product from its intent extra, then has AlertActivityInfo show the confirmation
 * dialog; the download starts only inside that dialog's confirm callback.
 */
package com.alvavex.svenbenny.whitelabelapplication.alert

import android.app.Activity
import android.os.Bundle
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo

/**
 * Asks before downloading on a metered connection; yes starts the download of the product
 * (the library's own instance of it).
 */
class DownloadAlertActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val product = intent.getParcelableExtra<ProductInfo>(PRODUCT_KEY)
        AlertActivityInfo.showDialog(this) {
            // A missing or unreadable extra leaves the confirm callback doing nothing.
            if (product != null) {
                val manager = IssueManager.getInstance()!!
                // The list entry must match both id and type; when none does, the parcelled copy
                // is downloaded instead.
                manager.startDownload(manager.productList.getProductItem(product.id, product.type) ?: product)
            }
        }
    }

    companion object {
        const val PRODUCT_KEY = "product"
    }
}
