package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;

/**
 * The log-out behaviour chosen by the app configuration (2: the initial page asks for access).
 */
public class LogoutPreferences {
    private final int mLogoutType;

    public LogoutPreferences(Context context) {
        mLogoutType = context.getSharedPreferences("LogoutPreferences", Context.MODE_PRIVATE).getInt("logout_type", 0);
    }

    public int getLogoutType() { return mLogoutType; }

    /** Keeps the log-out type of the app configuration received last. */
    public static void saveLogoutType(Context context, int logoutType) {
        context.getSharedPreferences("LogoutPreferences", Context.MODE_PRIVATE).edit().putInt("logout_type", logoutType).apply();
    }
}
