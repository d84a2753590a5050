/*
 * Implemented by screens; the position is the selected tab's index.
 */
package com.alvavex.svenbenny.whitelabelapplication

/**
 * A library screen that can reload its issues for the category or language at a tab position.
 */
interface UpdateLib {
    fun doUpdateLib(position: Int)
}
