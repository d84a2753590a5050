/*
 * Every level method goes through write. write splits off a trailing Throwable, formats the
 * message, prints it to logcat and then hands the text to the sink if one is set.
 */
package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.util.Log;

import com.calravik.retail.android.internal.service.LogSink;

import java.util.Arrays;
import java.util.Locale;

/**
 * Logs to logcat and to the sink set with {@link #setSink} (the SDK's file log). A Throwable as the
 * last argument is logged with its stack trace and is not a format argument.
 */
public final class Logger {
    /**
     * Volatile, so a sink set on one thread is seen by logging on other threads; null means logcat
     * only.
     */
    private static volatile LogSink sink;

    public static void setSink(LogSink logSink) {
        sink = logSink;
    }

    public static void log(Context context, String tag, String message, Object... args) {
        // Logs at the same level as debug.
        write(Log.DEBUG, tag, message, args);
    }

    public static void debug(Context context, String tag, String message, Object... args) {
        write(Log.DEBUG, tag, message, args);
    }

    public static void info(Context context, String tag, String message, Object... args) {
        write(Log.INFO, tag, message, args);
    }

    public static void warn(Context context, String tag, String message, Object... args) {
        write(Log.WARN, tag, message, args);
    }

    public static void error(Context context, String tag, String message, Object... args) {
        write(Log.ERROR, tag, message, args);
    }

    private static void write(int level, String tag, String message, Object[] args) {
        Throwable error = null;
        // Only the last argument is checked; a Throwable in any other position stays a format
        // argument.
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            error = (Throwable) args[args.length - 1];
            // The copy leaves out the Throwable, so the format string does not use it.
            args = Arrays.copyOf(args, args.length - 1);
        }
        // With no arguments the message is printed as it is, so a literal % in it cannot make
        // formatting throw.
        String text = args.length == 0 ? message : String.format(Locale.US, message, args);
        Log.println(level, tag, error == null ? text : text + "\n" + Log.getStackTraceString(error));
        // Read into a local once, so a concurrent setSink cannot change the sink between the null
        // check and the call.
        LogSink logSink = sink;
        if (logSink != null) {
            Optional<Throwable> throwable = Optionals.ofNullable(error);
            if (level == Log.ERROR) {
                logSink.error(tag, text, throwable);
            } else if (level == Log.WARN) {
                logSink.warn(tag, text, throwable);
            } else {
                // INFO and DEBUG both reach the sink's debug method. The sink gets the text
                // without the stack trace, with the Throwable passed separately.
                logSink.debug(tag, text, throwable);
            }
        }
    }
}
