/*
 * Wraps one nullable ConsultantId, which Java callers can also read through consultantId().
 */
package com.alvavex.fulfillmentkit.apicontrol.model

data class KeyInformation(
    val ConsultantId: String?
) {
    val consultantId @JvmName("consultantId") get() = ConsultantId
}
