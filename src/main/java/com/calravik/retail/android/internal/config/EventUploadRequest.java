/*
 * Immutable value carrying a device's queued events plus advertising and segmentation data as one
 * upload body. It does no checks, so each field is whatever the caller passed, and the list and
 * map are held by reference.
 */
package com.calravik.retail.android.internal.config;

import com.calravik.retail.android.internal.util.Optional;

import java.util.List;
import java.util.Map;

/** Body of storeEvents: the events of a device, without a location. */
public final class EventUploadRequest {
    private final String deviceId;
    private final List<Event> events;
    /**
     * Optional instead of null, so absence is explicit; callers test isEmpty before calling get.
     */
    private final Optional<String> advertisingId;
    private final Optional<Boolean> advertisingOptOut;
    /**
     * Held by reference, like events.
     */
    private final Map<String, String> segmentationProperties;

    public EventUploadRequest(String deviceId, List<Event> events, Optional<String> advertisingId,
            Optional<Boolean> advertisingOptOut, Map<String, String> segmentationProperties) {
        this.deviceId = deviceId;
        this.events = events;
        this.advertisingId = advertisingId;
        this.advertisingOptOut = advertisingOptOut;
        this.segmentationProperties = segmentationProperties;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public List<Event> getEvents() {
        return events;
    }

    public Optional<String> getAdvertisingId() {
        return advertisingId;
    }

    public Optional<Boolean> getAdvertisingOptOut() {
        return advertisingOptOut;
    }

    public Map<String, String> getSegmentationProperties() {
        return segmentationProperties;
    }
}
