package com.alvavex.fulfillmentkit.apicontrol.model

/**
 * Yayın isteği modeli
 */
data class PublicationReportRequest (

    /* Yayın id */
    val issue_id: Long,

    /* Danışman id */
    val consultant_id: String,

    /* Seviye bilgisi */
    val consultant_level: String,

    /* Cihaz bilgisi */
    val device_model: String,

    /* İşletim sistemi bilgisi */
    val device_os: String

)
