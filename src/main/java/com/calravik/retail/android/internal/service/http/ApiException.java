/*
 * Builds the exception's message from the optional server message and code.
 */
package com.calravik.retail.android.internal.service.http;

import com.calravik.retail.android.internal.util.Optional;

/** An error the server reported, with its message and error code when given. */
public final class ApiException extends Exception {
    public ApiException(Optional<String> message, Optional<String> errorCode) {
        // A message of "Bad key" with code E1 gives "Bad key (E1)"; without a code only the
        // message remains.
        super(message.getOrElse("") + (errorCode.isEmpty() ? "" : " (" + errorCode.get() + ")"));
    }
}
