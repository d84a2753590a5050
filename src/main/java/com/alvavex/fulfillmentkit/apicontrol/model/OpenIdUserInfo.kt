package com.alvavex.fulfillmentkit.apicontrol.model

/**
 * API sırasında kullanılan kullanıcı bilgileri
 */
data class OpenIdUserInfo (

    /**
     * API vb kullanıcı id
     */
    val user_id: String?,

    /**
     * Öznitelikler
     */
    val custom_attributes: CustomAttributesOpenId

)
