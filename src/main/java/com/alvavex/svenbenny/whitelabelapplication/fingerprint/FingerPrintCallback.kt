/*
 * Neither call carries data, so no error code or message reaches the implementer.
 */
package com.alvavex.svenbenny.whitelabelapplication.fingerprint

/**
 * Result of a fingerprint authentication, reported by FingerPrintUiHelper.
 */
interface FingerPrintCallback {
    fun onAuthenticated()

    fun onError()
}
