/*
 * Holds an access token, which may be null, and its expiry value.
 */
package com.alvavex.fulfillmentkit.apicontrol.model

data class Auth(
    val access_token: String?,
    val expires_in: Long
)
