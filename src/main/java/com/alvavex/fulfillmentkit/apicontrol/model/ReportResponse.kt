package com.alvavex.fulfillmentkit.apicontrol.model

/**
 * Bildirim süreci yanıt response
 */
data class ReportResponse (

    /* Mesaj */
    val message: String?

)
