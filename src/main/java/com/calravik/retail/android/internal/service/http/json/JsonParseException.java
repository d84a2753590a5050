/*
 * An unchecked exception, so parse failures pass through callers without throws clauses; it
 * carries either a message or the cause.
 */
package com.calravik.retail.android.internal.service.http.json;

/** A response or request body that is not the JSON the SDK expects. */
public class JsonParseException extends RuntimeException {
    public JsonParseException(String message) {
        super(message);
    }

    public JsonParseException(Throwable cause) {
        super(cause);
    }
}
