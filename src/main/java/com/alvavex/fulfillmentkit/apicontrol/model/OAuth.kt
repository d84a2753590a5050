/*
 * Holds OAuth token fields; every string may be null, while expires_in is a non-null Long.
 */
package com.alvavex.fulfillmentkit.apicontrol.model

data class OAuth(
    val access_token: String?,
    val expires_in: Long,
    val refresh_token: String?,
    val authorized_consultant_key: String?,
    val mac_key: String?,
    val scope: String?,
)
