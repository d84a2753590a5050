/*
 * Turns the reply to a plain event upload into a SyncService.CompletionCallback call. The body is
 * parsed as a status, and onSuccess receives the original items only when status.isNegated() is
 * true. onFailure turns an error response into an ApiException, or rethrows the transport error.
 * Every exception ends in onError.
 */
package com.calravik.retail.android.internal.service.http;

import com.calravik.retail.android.internal.model.trigger.ValueFilter;
import com.calravik.retail.android.internal.service.SyncService;
import com.calravik.retail.android.internal.util.Optional;

import java.util.Set;

public final class StoreEventsCallback implements ResponseCallback {
  public final SyncService.CompletionCallback callback;
  public final Set items;

  public StoreEventsCallback(SyncService.CompletionCallback callback, Set items) {
    this.callback = callback;
    this.items = items;
  }

  @Override
  public final void onResponse(HttpResponse response) {
    try {
      ValueFilter status =
          com.calravik.retail.android.internal.json.encoding.JsonParser.parseStatus(response.getBody());
      // When isNegated() is false, the status is turned into an ApiException and routed to onError
      // by the catch.
      if (!status.isNegated()) {
        throw new ApiException(status.getPattern(), status.getFallback());
      }

      callback.onSuccess(items);
    } catch (Exception e) {
      callback.onError(e);
    }
  }

  @Override
  public final void onFailure(Optional<HttpResponse> response, Optional<Exception> error) {
    try {
      if (!response.isEmpty()) {
        String body = response.get().getBody();
        // There is no fallback to the HTTP status code, so a body that cannot be parsed reaches
        // onError as the parser's own exception.
        ValueFilter status =
            com.calravik.retail.android.internal.json.encoding.JsonParser.parseStatus(body);
        throw new ApiException(status.getPattern(), status.getFallback());
      } else {
        throw error.get();
      }
    } catch (Exception e) {
      callback.onError(e);
    }
  }
}
