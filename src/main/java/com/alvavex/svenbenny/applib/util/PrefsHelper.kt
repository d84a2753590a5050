/*
 * Holds one process-wide handle to a private preferences file, through which boolean and string
 * values are read and written. init must run before any other call, because mPrefs is lateinit and
 * an earlier access throws UninitializedPropertyAccessException.
 */
package com.alvavex.svenbenny.applib.util

import android.content.Context
import android.content.SharedPreferences

/**
 * App-wide preferences (flags, the last opened book, the HTML zip content URL); init runs at the
 * app's start (WhiteLabelApplication.onCreate).
 */
object PrefsHelper {
    private const val PREFS_FILE = "PrefsHelper"
    private lateinit var mPrefs: SharedPreferences

    fun init(context: Context) {
        mPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
    }

    fun write(key: String, value: Boolean) = mPrefs.edit().putBoolean(key, value).apply()

    fun write(key: String, value: String?) = mPrefs.edit().putString(key, value).apply()

    fun read(key: String, defValue: Boolean): Boolean = mPrefs.getBoolean(key, defValue)

    /**
     * getString can return null for a stored null, so the elvis falls back to defValue; readUrl
     * passes that null through instead.
     */
    fun read(key: String, defValue: String): String = mPrefs.getString(key, defValue) ?: defValue

    /** A null url removes the entry. */
    fun writeUrl(key: String, url: String?) = mPrefs.edit().putString(key, url).apply()

    fun readUrl(key: String, defValue: String?): String? = mPrefs.getString(key, defValue)
}
