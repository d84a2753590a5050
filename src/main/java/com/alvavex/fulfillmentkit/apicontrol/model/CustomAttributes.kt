/*
 * Holds three nullable authorized_ strings: contact type, consultant id and consultant key.
 */
package com.alvavex.fulfillmentkit.apicontrol.model

data class CustomAttributes(
    val authorized_contactType: String?,
    val authorized_consultant_id: String?,
    val authorized_consultant_key: String?
)
