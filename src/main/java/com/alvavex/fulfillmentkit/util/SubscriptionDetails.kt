/*
 * Stores the purchase JSON of each subscription in private SharedPreferences as one string set. A
 * purchase is looked up by its productId, turned into a JSON request body for the server, and then
 * removed. init() must run first; until it does, reads return an empty set and writes are silently
 * skipped.
 */
package com.alvavex.fulfillmentkit.util

import android.content.Context
import android.content.SharedPreferences
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Keeps the Google purchase JSON of each bought subscription, so that when a subscription ends
 * (cancelled, no longer owned) its data can be posted to the fulfilment server, then dropped.
 */
object SubscriptionDetails {
    private const val PREFS_FILE = "subscription_details"
    private const val KEY = "purchases"
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
    }

    /** The stored purchase JSONs; setting adds the given ones. */
    var json: Set<String>
        get() = prefs?.getStringSet(KEY, null) ?: emptySet()
        set(purchases) {
            prefs?.edit()?.putStringSet(KEY, json + purchases)?.apply()
        }

    /**
     * Parses each stored string and takes the first whose productId matches. optString gives an
     * empty string when the key is absent, so such a purchase matches no real sku.
     */
    private fun purchaseOf(sku: String): String? = json.firstOrNull { JSONObject(it).optString("productId") == sku }

    /** The data posted for the ended subscription [sku]: its id and stored purchase. */
    fun postData(sku: String): JSONObject = JSONObject().put("google_subscription_id", sku)
        .put("purchase", purchaseOf(sku)?.let { JSONObject(it) })

    /**
     * Serializes the given data as a UTF-8 JSON request body.
     */
    fun subsDataRequestBody(data: JSONObject): RequestBody =
        data.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

    /** Forgets the stored purchase of [sku]. */
    fun removeData(sku: String) {
        // Nothing stored for this sku means nothing to remove.
        val purchase = purchaseOf(sku) ?: return
        // apply() saves asynchronously; reads in this process see the new set at once.
        prefs?.edit()?.putStringSet(KEY, json - purchase)?.apply()
    }
}
