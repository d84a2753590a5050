/*
 * Pairs a required CareerLevel with a KeyInformation, each also readable through lowercase getters
 * named for Java.
 */
package com.alvavex.fulfillmentkit.apicontrol.model

data class OAuthUser(
    val CareerLevel: CareerLevel,
    val KeyInformation: KeyInformation
) {
    val careerLevel @JvmName("careerLevel") get() = CareerLevel
    val keyInformation @JvmName("keyInformation") get() = KeyInformation
}
