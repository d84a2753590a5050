/*
 * Static accessors over a private SharedPreferences file that holds a name string, a value string
 * and an int read value. getInstance must run first with any context, and it keeps the application
 * context's preferences so no activity is held. Until then the getters return null or 0 and
 * clearAll does nothing.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persisted state that gates clickable-area actions: the screen title the reader was opened from
 * (name), the screen now shown (value) and whether the reader screen is in front (read value 1).
 */
public class ClickableAreaTriggerActionState {
    private static final String PREFS = "ClickableAreaTriggerActionState";
    private static SharedPreferences sPrefs;

    public static synchronized void getInstance(Context context) {
        if (sPrefs == null) sPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getName() { return sPrefs == null ? null : sPrefs.getString("name", null); }
    public static String getValue() { return sPrefs == null ? null : sPrefs.getString("value", null); }
    public static int getReadValue() { return sPrefs == null ? 0 : sPrefs.getInt("read_value", 0); }
    /**
     * The save and remove methods use sPrefs without a null check, so getInstance must have been
     * called first. apply writes the change in the background.
     */
    public static void saveName(String name) { sPrefs.edit().putString("name", name).apply(); }
    public static void saveValue(String value) { sPrefs.edit().putString("value", value).apply(); }
    public static void saveReadValue(int value) { sPrefs.edit().putInt("read_value", value).apply(); }
    public static void removeName() { sPrefs.edit().remove("name").apply(); }
    public static void removeValue() { sPrefs.edit().remove("value").apply(); }
    public static void removeReadValue() { sPrefs.edit().remove("read_value").apply(); }
    public static void clearAll() { if (sPrefs != null) sPrefs.edit().clear().apply(); }
}
