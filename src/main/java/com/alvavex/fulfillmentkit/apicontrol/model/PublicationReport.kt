package com.alvavex.fulfillmentkit.apicontrol.model

/**
 * Yayın raporu için
 */
data class PublicationReport (

    /**
     * Yayın raporu bilgileri
     */
    val publication_reports: PublicationReportRequest

)
