package com.alvavex.designd.license

/**
 * Plain data holder for one license entry; all four fields are required and non-null.
 */
data class License (
        val title:String,
        val url : String,
        val license_template: String,
        val template_copyright: String
)
