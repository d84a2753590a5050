/*
 * Static helpers, callable from Java through @JvmStatic, that copy fulfillmentkit models into app
 * pojos through a Gson JSON tree and build cover image URLs.
 */
package com.alvavex.svenbenny.serviceplus

import com.alvavex.fulfillmentkit.util.FulfillmentKitUtil
import com.google.gson.Gson

/** Turns fulfillmentkit models into the service plus pojos and builds cover image URLs. */
object FulfillmentHelper {
    /** Copies [source] into a new [type] through its JSON form: members of the same name carry over. */
    @JvmStatic
    fun <T> map(type: Class<T>, source: Any?, gson: Gson): T = gson.fromJson(gson.toJsonTree(source), type)

    /**
     * Passes all three arguments straight to FulfillmentKitUtil without checking them.
     */
    @JvmStatic
    fun generateCoverImageUrl(imageUrlTemplate: String, id: Long, small: Boolean): String =
        FulfillmentKitUtil.generateCoverImageUrl(imageUrlTemplate, id, small)
}
