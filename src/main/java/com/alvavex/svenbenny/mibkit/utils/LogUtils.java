/*
 * Static wrappers over android.util.Log that turn a null message into the text "null" before
 * logging.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log used across the reader; LOG gates the verbose dumps.
 */
public class LogUtils {
    /**
     * This is a final compile-time constant set to true, so any check of it passes.
     */
    public static final boolean LOG = true;

    public static void v(String tag, String msg) { Log.v(tag, String.valueOf(msg)); }
    public static void d(String tag, String msg) { Log.d(tag, String.valueOf(msg)); }
    public static void i(String tag, String msg) { Log.i(tag, String.valueOf(msg)); }
    public static void w(String tag, String msg) { Log.w(tag, String.valueOf(msg)); }
    public static void w(String tag, String msg, Throwable t) { Log.w(tag, String.valueOf(msg), t); }
    public static void e(String tag, String msg) { Log.e(tag, String.valueOf(msg)); }
    public static void e(String tag, String msg, Throwable t) { Log.e(tag, String.valueOf(msg), t); }
}
