/*
 * Holds one vertical id in a single instance created lazily by getInstance; callers set, read and
 * clear it, and null means that no id is held.
 */
package com.alvavex.svenbenny.mibkit.utils;

/**
 * The vertical whose auto-play slideshows were started when the issue opened (null: none yet).
 */
public class SlideShowObjectStateHandler {
    private static SlideShowObjectStateHandler sInstance;
    private String mVerticalId;

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized SlideShowObjectStateHandler getInstance() {
        if (sInstance == null) sInstance = new SlideShowObjectStateHandler();
        return sInstance;
    }

    public String getVerticalId() { return mVerticalId; }
    public void setVerticalId(String verticalId) { mVerticalId = verticalId; }
    public void clear() { mVerticalId = null; }
}
