/*
 * The two kinds of alert dialog: a plain message or a login message.
 */
package com.alvavex.svenbenny.applib.util

/**
 * What an alert dialog reports: a plain message, or a login message.
 */
enum class AlvaVexAlertDialogType {
    NORMAL, LOGIN
}
