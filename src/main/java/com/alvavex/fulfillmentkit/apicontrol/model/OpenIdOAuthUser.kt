package com.alvavex.fulfillmentkit.apicontrol.model

/**
 * API sırasında kullanılacak kullanıcı bilgileri
 */
data class OpenIdOAuthUser (

    /**
     * Bu kullanıcıyı nasıl çağıracağımızı belirleyelim
     */

    val name: String?,

    /* Email adresi */
    val email: String?,

    /* contactType => Type de contact */
    val authorized_contactType: String?,

    /* consultant_id, Kullanıcının consultant_id bilgisi */
    val authorized_consultant_id: String?,

    /* consultant_key, Kullanıcının consultant_key bilgisi */
    val authorized_consultant_key: String?

)
