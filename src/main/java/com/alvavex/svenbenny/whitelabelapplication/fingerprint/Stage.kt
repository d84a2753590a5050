/*
 * Holds the single constant FINGERPRINT, so there is no other stage to move to.
 */
package com.alvavex.svenbenny.whitelabelapplication.fingerprint

/**
 * Stage of the fingerprint authentication dialog.
 */
enum class Stage {
    FINGERPRINT
}
