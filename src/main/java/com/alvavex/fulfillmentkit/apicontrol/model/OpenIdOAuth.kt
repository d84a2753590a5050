/*
 * Holds OpenID token fields as nullable strings, with issued_at kept as text rather than a number.
 */
package com.alvavex.fulfillmentkit.apicontrol.model

data class OpenIdOAuth(
    val access_token: String?,
    val refresh_token: String?,
    val id_token: String?,
    val scope: String?,
    val token_type: String?,
    val issued_at: String?
)
