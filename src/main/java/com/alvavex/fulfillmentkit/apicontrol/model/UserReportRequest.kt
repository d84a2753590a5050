/*
 * Request body that names a consultant and the device sending the report.
 */
package com.alvavex.fulfillmentkit.apicontrol.model

data class UserReportRequest(
    val consultant_id: String,
    val consultant_level: String,
    val device_model: String,
    val device_os: String
)
