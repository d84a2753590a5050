/*
 * Turns in-memory request objects into JSON text for upload. Each public toJson overload fills a
 * fresh JSONObject field by field and hands nested values to private helpers, which build event
 * arrays, a latitude/longitude object and flat string maps. The helpers declare JSONException and
 * let it rise to the public method, where it is converted. No state is kept between calls, so the
 * methods need no call order.
 */
package com.calravik.retail.android.internal.json.encoding;

import com.calravik.retail.android.internal.model.Coordinate;
import com.calravik.retail.android.internal.config.Event;
import com.calravik.retail.android.internal.config.EventUploadRequest;
import com.calravik.retail.android.internal.config.RegionSettings;
import com.calravik.retail.android.internal.service.http.json.JsonParseException;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON request bodies sent by the SDK; every JSONException is rethrown unchecked as
 * JsonParseException, so callers never see a checked exception.
 */
public final class JsonEncoder {

    /**
     * The value of getLabel() is written under deviceId, getConfig() becomes the location object,
     * config() goes under accuracy and getTriggers() fills the events array. These four keys are
     * always written, whatever their values.
     */
    public static String toJson(RegionSettings regionSettings) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceId", regionSettings.getLabel());
            jsonObject.put("location", encodeLocation(regionSettings.getConfig()));
            jsonObject.put("accuracy", regionSettings.config());
            jsonObject.put("events", encodeEvents(regionSettings.getTriggers()));
            // Each optional value is written only when present, so an empty one leaves its key out
            // instead of writing null.
            if (!regionSettings.getTimeout().isEmpty()) {
                jsonObject.put("beaconNotificationVersion", regionSettings.getTimeout().get());
            }
            if (!regionSettings.getMessage().isEmpty()) {
                jsonObject.put("advertisingId", regionSettings.getMessage().get());
            }
            if (!regionSettings.getEnabled().isEmpty()) {
                jsonObject.put("advertisingOptOut", regionSettings.getEnabled().get());
            }
            if (!regionSettings.enabled().isEmpty()) {
                // An empty map leaves out segmentationProperties entirely. This differs from event
                // extras, which are always written.
                jsonObject.put("segmentationProperties", encodeMap(regionSettings.enabled()));
            }
            // capabilities is written on every call, and holds whatever extras() returns wrapped
            // as a JSONArray.
            jsonObject.put("capabilities", new JSONArray(regionSettings.extras()));
        } catch (JSONException e) {
            throw new JsonParseException(e);
        }
        return jsonObject.toString();
    }

    /**
     * Only deviceId and events are always written. The advertising and segmentation keys follow
     * the same omit-when-empty rule as the other overload.
     */
    public static String toJson(EventUploadRequest eventUploadRequest) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceId", eventUploadRequest.getDeviceId());
            jsonObject.put("events", encodeEvents(eventUploadRequest.getEvents()));
            if (!eventUploadRequest.getAdvertisingId().isEmpty()) {
                jsonObject.put("advertisingId", eventUploadRequest.getAdvertisingId().get());
            }
            if (!eventUploadRequest.getAdvertisingOptOut().isEmpty()) {
                jsonObject.put("advertisingOptOut", eventUploadRequest.getAdvertisingOptOut().get());
            }
            if (!eventUploadRequest.getSegmentationProperties().isEmpty()) {
                jsonObject.put("segmentationProperties", encodeMap(eventUploadRequest.getSegmentationProperties()));
            }
        } catch (JSONException e) {
            throw new JsonParseException(e);
        }
        return jsonObject.toString();
    }

    private static JSONArray encodeEvents(Collection<Event> events) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (Event event : events) {
            jsonArray.put(encodeEvent(event));
        }
        return jsonArray;
    }

    private static JSONObject encodeEvent(Event event) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("localId", event.getLocalId());
        jsonObject.put("eventType", event.getEventType());
        jsonObject.put("secondsAgo", event.getSecondsAgo());
        // extra is always written, as {} for an empty map, so every event object carries the same
        // four keys.
        jsonObject.put("extra", encodeMap(event.getExtra()));
        return jsonObject;
    }

    private static JSONObject encodeLocation(Coordinate location) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // JSONObject.put rejects NaN and infinite doubles with JSONException, so a coordinate like
        // that makes toJson throw JsonParseException.
        jsonObject.put("latitude", location.getLatitude());
        jsonObject.put("longitude", location.getLongitude());
        return jsonObject;
    }

    private static JSONObject encodeMap(Map<String, String> m) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, String> entry : m.entrySet()) {
            // Entries are copied one by one, so the JSON object ends up with exactly the map's
            // keys. For the Android org.json, a null value removes the key rather than writing
            // JSON null.
            jsonObject.put(entry.getKey(), entry.getValue());
        }
        return jsonObject;
    }
}
