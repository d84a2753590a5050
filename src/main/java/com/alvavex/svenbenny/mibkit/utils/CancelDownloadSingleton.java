/*
 * Process-wide map from issue URL key to OkHttp download id, plus an int flag for the archive
 * button that starts at 0.
 */
package com.alvavex.svenbenny.mibkit.utils;

import java.util.HashMap;

/**
 * Registry of the OkHttp download ids of running issue downloads, keyed by issue URL without
 * its session token, and the flag that asks the library to show the archive button once.
 */
public class CancelDownloadSingleton {
    private static CancelDownloadSingleton sInstance;
    private final HashMap<String, Integer> mArray = new HashMap<>();
    private int mShowArchiveButton = 0;

    public static synchronized CancelDownloadSingleton getInstance() {
        if (sInstance == null) {
            sInstance = new CancelDownloadSingleton();
        }
        return sInstance;
    }

    /**
     * The live map is returned, so removals made by callers change the registry itself.
     */
    public HashMap<String, Integer> getArray() {
        return mArray;
    }

    public void addToArray(String issueUrlKey, int downloadId) {
        // Adding the same key again replaces the stored id, so each issue URL keeps one id.
        mArray.put(issueUrlKey, downloadId);
    }

    public int getShowArchiveButton() {
        return mShowArchiveButton;
    }

    public void setShowArchiveButton(int showArchiveButton) {
        mShowArchiveButton = showArchiveButton;
    }
}
