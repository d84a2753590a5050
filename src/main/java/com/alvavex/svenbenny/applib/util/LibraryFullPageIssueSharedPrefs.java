/*
 * Persists one boolean in a private preferences file, so every instance opened on it shares the
 * same value and a setter call in one place shows through a getter elsewhere.
 */
package com.alvavex.svenbenny.applib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * State of the full-page issue library: whether the library shows a single issue.
 */
public class LibraryFullPageIssueSharedPrefs {
    private static final String PREFS_FILE = "LibraryFullPageIssue";
    private static final String SINGLE_ISSUE = "isSingleIssue";
    private final SharedPreferences mPrefs;

    public LibraryFullPageIssueSharedPrefs(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    public boolean isSingleIssue() {
        // Reads false until setSingleIssue has stored a value.
        return mPrefs.getBoolean(SINGLE_ISSUE, false);
    }

    public void setSingleIssue(boolean singleIssue) {
        // apply writes to disk in the background but updates the in-memory value at once, so an
        // immediate read sees it.
        mPrefs.edit().putBoolean(SINGLE_ISSUE, singleIssue).apply();
    }
}
