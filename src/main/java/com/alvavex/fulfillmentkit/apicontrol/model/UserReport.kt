package com.alvavex.fulfillmentkit.apicontrol.model

/**
 * Okuyucu raporu basma
 */
data class UserReport (

    /**
     * Kullanıcı raporu
     */
    val user_reports: UserReportRequest

)
