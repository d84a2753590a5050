package com.alvavex.fulfillmentkit.apicontrol.model

/**
 * OpenID üzerinden OAuth olunduğunda dönen kullanıcı bilgileri
 */
data class OpenIdOAuthUserInfo (

    /**
     * Bu kullanıcıyı nasıl çağıracağımızı belirleyelim
     */
    val name: String?,

    /**
     * Kullanıcı e-posta adresi
     */
    val email: String?,

    /**
     * Kullanıcı değerleri
     */
    val custom_attributes: CustomAttributes

)
