/*
 * Holds three nullable access strings named ICANAccess, CMAccess and PMAccess.
 */
package com.alvavex.fulfillmentkit.apicontrol.model

data class CustomAttributesOpenId(
    val ICANAccess: String?,
    val CMAccess: String?,
    val PMAccess: String?
)
