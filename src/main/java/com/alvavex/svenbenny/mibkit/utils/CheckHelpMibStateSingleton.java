/*
 * Lazily created holder of one int state that is 0 until set; its accessor is named Instance
 * rather than getInstance. Values other than 0 and 1 are stored as given.
 */
package com.alvavex.svenbenny.mibkit.utils;

/**
 * Whether the reader shows the help MIB (1) or a regular issue (0); the parsers pick the overlay
 * set by it.
 */
public class CheckHelpMibStateSingleton {
    private static CheckHelpMibStateSingleton sInstance;
    private int mState = 0;

    public static synchronized CheckHelpMibStateSingleton Instance() {
        if (sInstance == null) sInstance = new CheckHelpMibStateSingleton();
        return sInstance;
    }

    public int getState() { return mState; }

    public void setState(int state) { mState = state; }
}
