/*
 * Turns the reply to an event upload into calls on a SyncService.ResultCallback. A reply is parsed
 * with configParser. If parsed.isNegated() is false, the result is raised as an ApiException;
 * otherwise the TriggerConditions fields are forwarded to onSuccess with the original items and
 * key. Each path ends in either onSuccess or onSyncError.
 */
package com.calravik.retail.android.internal.service.http;

import com.calravik.retail.android.internal.model.trigger.TriggerConditions;
import com.calravik.retail.android.internal.model.trigger.TypedFilter;
import com.calravik.retail.android.internal.model.trigger.ValueFilter;
import com.calravik.retail.android.internal.service.SyncService;
import com.calravik.retail.android.internal.service.http.json.JsonParseException;
import com.calravik.retail.android.internal.json.encoding.JsonParser;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import java.util.Set;

public final class StoreAndNotifyCallback implements ResponseCallback {
  public final SyncService.ResultCallback callback;
  public final Set items;
  /**
   * Holds the app key given by EventUploader, which is passed back unchanged in onSuccess.
   */
  public final Optional password;

  public StoreAndNotifyCallback(
      SyncService.ResultCallback callback,
      Set items,
      Optional password) {
    this.callback = callback;
    this.items = items;
    this.password = password;
  }

  @Override
  public final void onResponse(HttpResponse response) {
    try {
      TypedFilter parsed = JsonParser.parseResult(response.getBody(),
                                                                         JsonParser.configParser);
      if (!parsed.isNegated()) {
        // Throwing here sends the pattern and fallback to onSyncError through the catch below.
        throw new ApiException(parsed.getPattern(), parsed.getFallback());
      }

      // Expects a present TriggerConditions value; a missing or different value throws and is
      // reported through onSyncError.
      TriggerConditions triggerSettings = ((TriggerConditions) parsed.getValue().get());
      Optional triggerInstances = triggerSettings.getRules();

      callback.onSuccess(
        items,
        triggerSettings.getItems(),
        triggerSettings.getPriority(),
        triggerInstances,
        triggerSettings.getTimestamp(),
        triggerSettings.description(),
        triggerSettings.getMinCount(),
        triggerSettings.getMaxCount(),
        triggerSettings.active(),
        password
      );
    } catch (Exception e) {
      callback.onSyncError(e);
    }
  }

  @Override
  public final void onFailure(Optional<HttpResponse> response, Optional<Exception> error) {
    try {
      if (!response.isEmpty()) {
        // Try to get the error message from a normal response from plot
        String body = response.get().getBody();

        try {
          // A body that parses as a status becomes an ApiException with its pattern and fallback.
          ValueFilter errorMessage = JsonParser.parseStatus(body);
          throw new ApiException(errorMessage.getPattern(), errorMessage.getFallback());
        } catch (JsonParseException ex) {
          // No plot error response -- report HTTP code as message instead.
          throw new ApiException(new Present(body), new Present(Integer.toString(response.get().getStatusCode())));
        }
      } else {
        // HttpRequestExecutor.send pairs every absent response with a present error, so the
        // transport exception itself is rethrown and reported.
        throw error.get();
      }
    } catch (Exception e) {
      callback.onSyncError(e);
    }
  }
}
