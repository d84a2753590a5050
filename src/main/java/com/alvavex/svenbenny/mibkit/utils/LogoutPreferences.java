/*
 * Holds an int log-out type in a private preferences file; it reads 0 until a value is saved.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;

/**
 * The log-out behaviour chosen by the app configuration (2: the initial page asks for access).
 */
public class LogoutPreferences {
    private static final String PREFERENCE_FILE = "LogoutPreferences";
    private static final String KEY_LOGOUT_TYPE = "logout_type";
    private final int mLogoutType;

    public LogoutPreferences(Context context) {
        // The value is read once here. A later saveLogoutType is not seen by an existing instance,
        // only by a new one.
        mLogoutType = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE).getInt(KEY_LOGOUT_TYPE, 0);
    }

    public int getLogoutType() { return mLogoutType; }

    /** Keeps the log-out type of the app configuration received last. */
    public static void saveLogoutType(Context context, int logoutType) {
        // The method is static, so it can be called with any context before an instance exists.
        context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE).edit().putInt(KEY_LOGOUT_TYPE, logoutType).apply();
    }
}
