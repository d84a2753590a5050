/*
 * Wraps one SharedPreferences file, chosen by name and mode, and can only be built through the
 * companion's with().
 */
package com.alvavex.svenbenny.applib.util

import android.content.Context
import android.content.SharedPreferences

/**
 * A named preferences file, opened with with().
 */
class PrefUtils private constructor(private val mPrefs: SharedPreferences) {
    fun getInt(key: String, defValue: Int): Int = mPrefs.getInt(key, defValue)

    /** Removes every entry of the file. */
    fun clear() = mPrefs.edit().clear().apply()

    companion object {
        // context must not be null; a null one throws NullPointerException at the !! check.
        fun with(context: Context?, name: String, mode: Int): PrefUtils =
            PrefUtils(context!!.getSharedPreferences(name, mode))
    }
}
