/*
 * Wraps a single mutable template text string in a data class.
 */
package com.alvavex.designd.license

data class LicenseTemplate(var text:String)
