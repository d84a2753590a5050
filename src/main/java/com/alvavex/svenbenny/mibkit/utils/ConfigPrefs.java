/*
 * Process-wide store of four reader settings in a private preferences file: background video
 * playback, search block highlighting, the search placeholder text and the no-result text. save
 * writes all of them together. Until then the getters return false or an empty string.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Brand settings of the reader, copied from the app resources at start.
 */
public class ConfigPrefs {
    private static ConfigPrefs sInstance;
    private final SharedPreferences mPrefs;

    private ConfigPrefs(Context context) {
        mPrefs = context.getSharedPreferences("ConfigPrefs", Context.MODE_PRIVATE);
    }

    public static synchronized ConfigPrefs getInstance(Context context) {
        // The application context is kept, so the instance outlives any activity that first asked
        // for it.
        if (sInstance == null) sInstance = new ConfigPrefs(context.getApplicationContext());
        return sInstance;
    }

    public void save(boolean playBackgroundVideo, boolean highlightSearchBlock, String searchPlaceholder, String searchNoData) {
        // All four values go into one edit, so a read never sees only part of a save.
        mPrefs.edit().putBoolean("play_background_video", playBackgroundVideo)
                .putBoolean("highlight_search_block", highlightSearchBlock)
                .putString("search_placeholder", searchPlaceholder)
                .putString("search_no_data", searchNoData).apply();
    }

    public boolean isPlayBackgroundVideoEnabled() { return mPrefs.getBoolean("play_background_video", false); }
    public boolean isHighlightSearchBlockEnabled() { return mPrefs.getBoolean("highlight_search_block", false); }
    public String mibSearchPlaceholderText() { return mPrefs.getString("search_placeholder", ""); }
    public String mibSearchMessageText() { return mPrefs.getString("search_no_data", ""); }
}
