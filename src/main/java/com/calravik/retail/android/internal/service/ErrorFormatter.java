/*
 * Classifies throwables for logging; instanceof also covers subclasses of IOException and
 * ApiException, and a null throwable is never message-only.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.service.http.ApiException;

import java.io.IOException;

public final class ErrorFormatter {
    /** Expected failures (network, server errors) are logged by message, without a stack trace. */
    public static boolean isMessageOnly(Throwable throwable) {
        return throwable instanceof IOException || throwable instanceof ApiException;
    }
}
