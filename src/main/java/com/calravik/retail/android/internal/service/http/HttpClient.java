/*
 * Sends a request and reports its outcome to a ResponseCallback.
 */
package com.calravik.retail.android.internal.service.http;

public interface HttpClient {
    void execute(HttpRequest request, ResponseCallback callback);
}
