/*
 * Keeps one process-wide instance, bound to the application context, over a single private
 * preferences file. Token objects are stored as Gson JSON strings and read back through read,
 * which turns a missing key into an empty object. Plain values use the typed SharedPreferences
 * getters with null, 0 or false as defaults. Every write uses apply, so it is visible in memory at
 * once and reaches disk in the background.
 */
package com.alvavex.fulfillmentkit.apicontrol.preferences

import android.content.Context
import android.content.SharedPreferences
import com.alvavex.fulfillmentkit.apicontrol.model.Auth
import com.alvavex.fulfillmentkit.apicontrol.model.OAuth
import com.alvavex.fulfillmentkit.apicontrol.model.OpenIdOAuth
import com.alvavex.fulfillmentkit.apicontrol.model.OpenIdOAuthUser
import com.google.gson.Gson

/**
 * Stores the sign-in tokens (Google API auth, OAuth, OpenID and its user), the signed-in user's
 * role, the retry counters of the user info and role calls, and the language filter of the
 * library (language names, the chosen language and the ids of its issues). Unset tokens read as
 * empty ones (null members, expiry 0).
 */
class SharedPrefManager private constructor(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * A key written with null holds the JSON text null. Gson reads that back as null, so such a
     * key also yields the empty object.
     */
    private fun <T> read(key: String, type: Class<T>, empty: T): T =
        prefs.getString(key, null)?.let { gson.fromJson(it, type) } ?: empty

    /**
     * Serialises value by its runtime class and replaces any earlier string under the key.
     */
    private fun write(key: String, value: Any?) = prefs.edit().putString(key, gson.toJson(value)).apply()

    /**
     * Once the key is removed, the getters return their empty objects again.
     */
    private fun clear(key: String) = prefs.edit().remove(key).apply()

    /**
     * Each read parses the stored JSON anew, so changing the returned object has no effect until
     * it is saved.
     */
    val auth: Auth get() = read(AUTH, Auth::class.java, Auth(null, 0))
    fun saveAuth(auth: Auth) = write(AUTH, auth)

    val oAuth: OAuth get() = read(OAUTH, OAuth::class.java, OAuth(null, 0, null, null, null, null))
    fun saveOAuth(auth: OAuth) = write(OAUTH, auth)
    fun clearOAuth() = clear(OAUTH)

    val openIdOAuth: OpenIdOAuth
        get() = read(OPEN_ID_OAUTH, OpenIdOAuth::class.java, OpenIdOAuth(null, null, null, null, null, null))
    fun saveOpenIdOAuth(auth: OpenIdOAuth) = write(OPEN_ID_OAUTH, auth)
    fun clearOpenIdOAuth() = clear(OPEN_ID_OAUTH)

    val openIdOAuthUser: OpenIdOAuthUser
        get() = read(OPEN_ID_OAUTH_USER, OpenIdOAuthUser::class.java, OpenIdOAuthUser(null, null, null, null, null))
    fun saveOpenIdOAuthUser(user: OpenIdOAuthUser) = write(OPEN_ID_OAUTH_USER, user)
    fun clearOpenIdOAuthUser() = clear(OPEN_ID_OAUTH_USER)

    val loggedInUser: String? get() = prefs.getString(LOGGED_IN_USER, null)
    /**
     * Putting a null string removes the key, so loggedInUser then reads null.
     */
    fun saveLoggedInUser(role: String?) = prefs.edit().putString(LOGGED_IN_USER, role).apply()

    val userInfoApiHitCount: Int get() = prefs.getInt(USER_INFO_HITS, 0)
    /**
     * The caller passes the new count, and nothing here increments it.
     */
    fun saveUserInfoApiHitCount(count: Int) = prefs.edit().putInt(USER_INFO_HITS, count).apply()

    val userRoleApiHitCount: Int get() = prefs.getInt(USER_ROLE_HITS, 0)
    fun saveUserRoleApiHitCount(count: Int) = prefs.edit().putInt(USER_ROLE_HITS, count).apply()

    /** The language names offered in the language filter. */
    val languageList: Set<String>? get() = prefs.getStringSet(LANGUAGE_LIST, null)
    /**
     * The set is stored as given. The set read back should be treated as read-only.
     */
    fun saveLanguageList(languages: Set<String>) = prefs.edit().putStringSet(LANGUAGE_LIST, languages).apply()
    fun clearLanguageList() = clear(LANGUAGE_LIST)

    /** The language chosen in the filter. */
    val languageTitle: String? get() = prefs.getString(LANGUAGE_TITLE, null)
    fun saveLanguageTitle(title: String?) = prefs.edit().putString(LANGUAGE_TITLE, title).apply()

    /** True when the chosen language has no issues. */
    val isLanguageEmpty: Boolean get() = prefs.getBoolean(LANGUAGE_EMPTY, false)
    fun saveLanguageEmpty(empty: Boolean) = prefs.edit().putBoolean(LANGUAGE_EMPTY, empty).apply()

    /** The ids of the issues in the chosen language. */
    val issueIds: Set<String>? get() = prefs.getStringSet(LANGUAGE_ISSUES, null)
    fun saveLanguageIssues(ids: Set<String>) = prefs.edit().putStringSet(LANGUAGE_ISSUES, ids).apply()
    fun clearLanguageIssues() = clear(LANGUAGE_ISSUES)

    companion object {
        private const val PREFS_NAME = "fulfillmentkit_api"
        private const val AUTH = "auth"
        private const val OAUTH = "oauth"
        private const val OPEN_ID_OAUTH = "open_id_oauth"
        private const val OPEN_ID_OAUTH_USER = "open_id_oauth_user"
        private const val LOGGED_IN_USER = "logged_in_user"
        private const val USER_INFO_HITS = "user_info_api_hit_count"
        private const val USER_ROLE_HITS = "user_role_api_hit_count"
        private const val LANGUAGE_LIST = "language_list"
        private const val LANGUAGE_TITLE = "language_title"
        private const val LANGUAGE_EMPTY = "language_empty"
        private const val LANGUAGE_ISSUES = "language_issues"

        // Volatile, so a thread that skips the lock still sees a fully built instance.
        @Volatile
        private var instance: SharedPrefManager? = null

        @JvmStatic
        fun getInstance(context: Context): SharedPrefManager =
            instance ?: synchronized(this) {
                // Checks again inside the lock, so two threads racing past the first null check
                // build only one instance.
                instance ?: SharedPrefManager(context.applicationContext).also { instance = it }
            }
    }
}
