/*
 * RequestRunnable calls exactly one of these methods per request, on its handler's thread.
 */
package com.calravik.retail.android.internal.service.http;

import com.calravik.retail.android.internal.util.Optional;

/** Gets a 2xx response, or else the response and/or the exception of a failed request. */
public interface ResponseCallback {
    void onResponse(HttpResponse response);

    void onFailure(Optional<HttpResponse> response, Optional<Exception> error);
}
