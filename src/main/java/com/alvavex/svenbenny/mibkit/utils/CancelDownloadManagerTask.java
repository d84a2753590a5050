/*
 * Process-wide list, created lazily, of issue URLs carrying a session token whose system
 * DownloadManager download is running. getArray returns the live list, so callers' changes act on
 * the shared state, and addToArray keeps duplicates.
 */
package com.alvavex.svenbenny.mibkit.utils;

import java.util.ArrayList;

/**
 * Issue URLs with a session token whose system DownloadManager download is running.
 */
public class CancelDownloadManagerTask {
    private static CancelDownloadManagerTask sInstance;
    private final ArrayList<String> mArray = new ArrayList<>();

    public static synchronized CancelDownloadManagerTask getInstance() {
        if (sInstance == null) {
            sInstance = new CancelDownloadManagerTask();
        }
        return sInstance;
    }

    public ArrayList<String> getArray() {
        return mArray;
    }

    public void addToArray(String issueUrl) {
        mArray.add(issueUrl);
    }
}
