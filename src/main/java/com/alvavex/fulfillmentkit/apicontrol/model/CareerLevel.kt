/*
 * Holds a career level's code, title and numeric value; Java callers can also read the code
 * through code().
 */
package com.alvavex.fulfillmentkit.apicontrol.model

data class CareerLevel(
    val Code: String?,
    val Title: String?,
    val Value: Int
) {
    val code @JvmName("code") get() = Code
}
