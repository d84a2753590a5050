/*
 * Immutable holder of one event for upload. The extra map is kept by reference as passed, so later
 * changes the caller makes to it show through getExtra.
 */
package com.calravik.retail.android.internal.config;

import java.util.Map;

/** One event as uploaded: its local id, type, age in seconds and extra values. */
public final class Event {
    private final String localId;
    private final String eventType;
    /**
     * The age is an int count of seconds, not a date.
     */
    private final int secondsAgo;
    private final Map<String, String> extra;

    public Event(String localId, String eventType, int secondsAgo, Map<String, String> extra) {
        this.localId = localId;
        this.eventType = eventType;
        this.secondsAgo = secondsAgo;
        this.extra = extra;
    }

    public String getLocalId() {
        return localId;
    }

    public String getEventType() {
        return eventType;
    }

    public int getSecondsAgo() {
        return secondsAgo;
    }

    public Map<String, String> getExtra() {
        return extra;
    }
}
