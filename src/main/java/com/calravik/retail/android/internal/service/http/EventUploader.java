/*
 * Sends pending sync items to the server as JSON PUT requests, through an HttpClient. uploadEvents
 * posts the items with location, sensor, Wi-Fi and trigger-type data to the
 * "/storeEventsAndLoadNotifications" path, and StoreAndNotifyCallback handles the reply.
 * fetchSettings posts the items to "/storeEvents" without location or trigger data, and
 * StoreEventsCallback handles the reply. Both methods authenticate with the app key and report
 * success at once, without any request, when no key is given.
 */
package com.calravik.retail.android.internal.service.http;

import com.calravik.retail.android.internal.model.Coordinate;
import com.calravik.retail.android.internal.model.SyncItem;
import com.calravik.retail.android.internal.config.Event;
import com.calravik.retail.android.internal.config.EventUploadRequest;
import com.calravik.retail.android.internal.config.RegionSettings;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.DeviceInfoProvider;
import com.calravik.retail.android.internal.service.SyncService;
import com.calravik.retail.android.internal.json.encoding.JsonEncoder;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EventUploader implements SyncService {
  private final HttpClient client;
  private final DeviceInfoProvider device;
  private final Clock clock;
  private final String baseUrl;
  /**
   * Always an empty map, so requests carry only the headers that the executor adds.
   */
  private final Map<String, String> headers;

  public EventUploader(
      HttpClient client,
      Clock clock,
      DeviceInfoProvider device,
      String baseUrl) {
    this.client = client;
    this.clock = clock;
    this.device = device;
    this.baseUrl = baseUrl;
    headers = Collections.emptyMap();
  }

  /**
   * The app key travels as the Basic-auth password with an empty username, so the encoded pair is
   * ":<key>".
   */
  private static HttpRequest.Credentials basicCredentials(String appKey) {
    return new HttpRequest.Credentials("", appKey);
  }

  /**
   * Converts absolute item dates into ages relative to one clock reading, so all items in a batch
   * share the same reference time. For example, now = 10,000 ms and an item dated 4,500 ms gives
   * (10000-4500)/1000 = 5 seconds, because integer division truncates. Items dated after now get
   * negative ages. The list follows the set's iteration order.
   */
  private List<Event> toEventDtos(Set<SyncItem> events) {
    List<Event> dtos = new ArrayList<>(events.size());

    Date now = clock.now();
    long millisNow = now.getTime();

    for(SyncItem event: events) {
      long millisEventDate = event.getDate().getTime();
      int secondsSinceEvent = (int) ((millisNow - millisEventDate) / 1000);
      Event eventDto = new Event(event.getId(), event.getType(), secondsSinceEvent, event.getData());
      dtos.add(eventDto);
    }

    return dtos;
  }

  @Override
  public final void uploadEvents(
    Set<SyncItem> events,
    Coordinate location,
    float gpsAccuracy,
    Optional<Long> gpsTime,
    Optional<String> activityType,
    Optional<Boolean> sensorsAvailable,
    Map<String, String> wifiAccessPoints,
    ResultCallback callback,
    Optional<String> appKey,
    boolean beaconTriggersEnabled
  ) {
    // Without a key the items are handed back as successfully handled, with an empty list and
    // every other result absent, so the caller can clear them without a network call.
    if (appKey.isEmpty()) {
      callback.onSuccess(events, new ArrayList(), Absent.instance(), Absent.instance(), Absent.instance(), Absent.instance(), Absent.instance(), Absent.instance(), Absent.instance(), appKey);
      return;
    }

    try {
      URI endpoint = new URI(baseUrl + "/storeEventsAndLoadNotifications");

      List<Event> eventDtos = toEventDtos(events);

      // The shared list is copied before "beacon" is added, so the constant is never modified.
      List<String> triggerTypes = RegionSettings.TRIGGER_TYPES;
      if (beaconTriggersEnabled) {
        triggerTypes = new ArrayList<>(triggerTypes);
        triggerTypes.add("beacon");
      }

        RegionSettings body = new RegionSettings(
                device.getDeviceInfo(), eventDtos, location, gpsAccuracy, gpsTime, activityType, sensorsAvailable, wifiAccessPoints, triggerTypes);

      String serialized = JsonEncoder.toJson(body);

      HttpRequest request = new HttpRequest(
          endpoint,
          HttpRequest.HttpMethod.PUT,
          new Present<HttpRequest.Credentials>(basicCredentials(appKey.get())),
          headers,
          new Present<>(serialized));

      StoreAndNotifyCallback responseCallback =
          new StoreAndNotifyCallback(callback, events, appKey);
      // The response callback keeps the original items and key so that onSuccess can return them
      // to the caller.
      client.execute(request, responseCallback);
    } catch (URISyntaxException e) {
      // Only a malformed baseUrl is caught here; other exceptions propagate to the caller.
      callback.onSyncError(e);
    }
  }

  /**
   * Uploads events only, to "/storeEvents", and completes through a CompletionCallback that
   * receives just the items.
   */
  @Override
  public final void fetchSettings(Set<SyncItem> events, Optional<String> activityType, Optional<Boolean> sensorsAvailable, Map<String, String> wifiAccessPoints, CompletionCallback callback, Optional<String> appKey) {
    // Same no-key shortcut as uploadEvents: success is reported immediately with the unchanged
    // items.
    if (appKey.isEmpty()) {
      callback.onSuccess(events);
      return;
    }

    try {
      URI endpoint = new URI(baseUrl + "/storeEvents");

      List<Event> eventDtos = toEventDtos(events);
      EventUploadRequest body = new EventUploadRequest(device.getDeviceInfo(), eventDtos, activityType, sensorsAvailable, wifiAccessPoints);

      String serialized = JsonEncoder.toJson(body);

      HttpRequest request = new HttpRequest(
          endpoint,
          HttpRequest.HttpMethod.PUT,
          new Present<HttpRequest.Credentials>(basicCredentials(appKey.get())),
          headers,
          new Present<>(serialized));

      StoreEventsCallback responseCallback = new StoreEventsCallback(callback, events);
      client.execute(request, responseCallback);
    } catch (URISyntaxException e) {
      callback.onError(e);
    }
  }
}
