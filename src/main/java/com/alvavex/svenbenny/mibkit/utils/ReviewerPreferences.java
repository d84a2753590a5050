/*
 * Keeps a set of vertical position strings in memory and mirrors it into a private
 * SharedPreferences file. getInstance must run before saves are persisted: until then
 * saveVerticalIds and removeVerticalPositions change only the in-memory set, and the first
 * getInstance then replaces that set with the stored one.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * For reviewer accounts: the vertical positions already seen (their overlay is then hidden).
 */
public class ReviewerPreferences {
    private static final String KEY = "vertical_positions";
    private static SharedPreferences sPrefs;
    public static Set<String> verticalPositions = new LinkedHashSet<>();

    public static synchronized void getInstance(Context context) {
        if (sPrefs == null) {
            sPrefs = context.getApplicationContext().getSharedPreferences("ReviewerPreferences", Context.MODE_PRIVATE);
            // The stored set is copied because the instance returned by getStringSet must not be
            // modified, and later adds go to this copy.
            verticalPositions = new LinkedHashSet<>(sPrefs.getStringSet(KEY, new LinkedHashSet<String>()));
        }
    }

    public static Set<String> getVerticalPositions() { return verticalPositions; }

    public static void saveVerticalIds(String position) {
        verticalPositions.add(position);
        // Writes a fresh copy of the whole set, so the file never shares the live instance; adding
        // a position twice leaves the set unchanged. The write is asynchronous (apply).
        if (sPrefs != null) sPrefs.edit().putStringSet(KEY, new LinkedHashSet<>(verticalPositions)).apply();
    }

    public static void removeVerticalPositions() {
        verticalPositions.clear();
        if (sPrefs != null) sPrefs.edit().remove(KEY).apply();
    }
}
