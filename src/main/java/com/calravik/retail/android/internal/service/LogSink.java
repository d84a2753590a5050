/*
 * Receives log lines at three levels, each with a tag, a message and an optional throwable that is
 * absent when there is none.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.util.Optional;

public interface LogSink {
    void debug(String tag, String message, Optional<Throwable> throwable);

    void warn(String tag, String message, Optional<Throwable> throwable);

    void error(String tag, String message, Optional<Throwable> throwable);
}
