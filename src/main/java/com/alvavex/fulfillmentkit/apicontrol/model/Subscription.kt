package com.alvavex.fulfillmentkit.apicontrol.model

/**
 * Abone olan kullanıcı yayınların bilgileri
 */
data class Subscription (
    /* Aboneliğin bitiş zamanı (milisaniye). */
    val expiryTimeMillis: Long,

    /* Otomatik yenilenir mi yoksa manuel yenilenecek mi. */
    val autoRenewing: Boolean
)
