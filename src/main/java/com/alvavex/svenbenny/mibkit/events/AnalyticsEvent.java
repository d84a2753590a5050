/*
 * A mutable holder: a description and a name-to-value parameter map, empty at first.
 */
package com.alvavex.svenbenny.mibkit.events;

import java.util.HashMap;
import java.util.Map;

/**
 * An analytics event with its parameters.
 */
public class AnalyticsEvent {
    public String mEventDescription = null;
    public Map<String, String> mParameters = new HashMap<>();
}
