/*
 * Reads and writes the user's login state in a private SharedPreferences file. It holds the
 * session token and its header name, the OAuth role, code, redirect URI and expiry, the exit-login
 * flags, revoked issue ids and the OpenID settings. Every instance wraps the same file, so
 * instances built from different contexts see the same values. Each save or remove is a separate
 * apply that is written in the background.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The signed-in user's session and OAuth / OpenID state, kept in SharedPreferences.
 */
public class LoginPreferences {
    private static final String PREFS = "LoginPreferences";
    private final SharedPreferences mPrefs;

    public LoginPreferences(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Helpers for single-key edits; each call opens and applies its own editor.
     */
    private void put(String key, String value) { mPrefs.edit().putString(key, value).apply(); }
    private void put(String key, boolean value) { mPrefs.edit().putBoolean(key, value).apply(); }
    private void remove(String key) { mPrefs.edit().remove(key).apply(); }

    /** The signed-in session (the one the fulfilment requests send) and the name of the header that sends it to web pages. */
    public String getSessionToken() { return mPrefs.getString("session_token", null); }
    /**
     * AlvavexWebViewClient saves this together with the key when a page URL carries both query
     * parameters.
     */
    public void saveSessionToken(String token) { put("session_token", token); }
    public String getSessionTokenKey() { return mPrefs.getString("session_token_key", null); }
    public void saveSessionTokenKey(String key) { put("session_token_key", key); }
    public void removeSessionToken() { remove("session_token"); }
    public void removeSessionTokenKey() { remove("session_token_key"); }
    /**
     * Returns 0 when nothing is stored; this class has no method that writes the count.
     */
    public int getAdFrequencyCount() { return mPrefs.getInt("ad_frequency_count", 0); }

    public String getOauthUserRole() { return mPrefs.getString("oauth_user_role", null); }
    public void saveOauthUserRole(String role) { put("oauth_user_role", role); }
    /**
     * Returns the same value as getOauthUserRole.
     */
    public String getUserRole() { return getOauthUserRole(); }
    /** A signed-in user whose role is not the publisher's own ("alvavex"). */
    public boolean isNotAlvaVexUser() { return !"alvavex".equalsIgnoreCase(getOauthUserRole()); }
    public void saveOauthConsultantId(String id) { put("oauth_consultant_id", id); }
    public String getOauthCode() { return mPrefs.getString("oauth_code", null); }
    public void saveOauthCode(String code) { put("oauth_code", code); }
    public String getOAuthRedirectUri() { return mPrefs.getString("oauth_redirect_uri", null); }
    public void saveOAuthRedirectUri(String uri) { put("oauth_redirect_uri", uri); }
    /**
     * Returns 0 when no expiry has been saved.
     */
    public long getOAuthExpiryTime() { return mPrefs.getLong("oauth_expiry_time", 0); }
    public void saveOAuthExpiryTime(long time) { mPrefs.edit().putLong("oauth_expiry_time", time).apply(); }
    public boolean getExitLogin() { return mPrefs.getBoolean("exit_login", false); }
    /**
     * AlvavexWebViewClient sets this to true when it stores a session from a page URL; it reads
     * false until then.
     */
    public void saveExitLogin(boolean value) { put("exit_login", value); }
    public boolean getOauthExitLogin() { return mPrefs.getBoolean("oauth_exit_login", false); }
    public void saveOauthExitLogin(boolean value) { put("oauth_exit_login", value); }
    public boolean getRevokeIssues() { return mPrefs.getBoolean("revoke_issues", false); }
    public void saveRevokeIssues(boolean value) { put("revoke_issues", value); }
    /**
     * The default is a new empty set, so callers never get null. The set that getStringSet returns
     * is not to be changed in place; saveIssueIds with a new set replaces it.
     */
    public Set<String> getIssueIds() { return mPrefs.getStringSet("issue_ids", new HashSet<String>()); }
    /**
     * The whole set is stored under one key, replacing the previous contents.
     */
    public void saveIssueIds(Set<String> ids) { mPrefs.edit().putStringSet("issue_ids", ids).apply(); }
    public void removeIssueIds() { remove("issue_ids"); }

    /**
     * The OpenID enabled flag, base URL and URL are only written by this class; only the log-out
     * URL, state and state failure flag have getters here.
     */
    public void saveOpenIdOAuthEnabled(boolean enabled) { put("openid_enabled", enabled); }
    public void saveOpenIdOAuthBaseUrl(String url) { put("openid_base_url", url); }
    public void saveOpenIdOAuthUrl(String url) { put("openid_url", url); }
    public String getOpenIdOAuthLogOutUrl() { return mPrefs.getString("openid_logout_url", null); }
    public void saveOpenIdOAuthLogOutUrl(String url) { put("openid_logout_url", url); }
    public String getOpenIdOAuthState() { return mPrefs.getString("openid_state", null); }
    public void saveOpenIdOAuthState(String state) { put("openid_state", state); }
    public boolean getOpenIdOAuthStateFail() { return mPrefs.getBoolean("openid_state_fail", false); }
    public void saveOpenIdOAuthStateFail(boolean value) { put("openid_state_fail", value); }

    /** Forgets the OAuth session (role, code, expiry, tokens). */
    public void clearOAuthDetails() {
        // One edit removes all six keys at once. The OpenID settings, exit flags, redirect URI and
        // issue ids are kept.
        mPrefs.edit().remove("oauth_user_role").remove("oauth_consultant_id").remove("oauth_code")
                .remove("oauth_expiry_time").remove("session_token").remove("session_token_key").apply();
    }
}
