/*
 * Holds a response's status code, body text and headers exactly as given; only the status and body
 * have getters.
 */
package com.calravik.retail.android.internal.service.http;

import java.util.List;
import java.util.Map;

public final class HttpResponse {
    private final int statusCode;
    private final String body;
    private final Map<String, List<String>> headers;

    public HttpResponse(int statusCode, String body, Map<String, List<String>> headers) {
        this.statusCode = statusCode;
        this.body = body;
        this.headers = headers;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }
}
