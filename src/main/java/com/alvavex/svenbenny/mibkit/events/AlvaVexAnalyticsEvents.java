/*
 * Maps an analytics event name to the numeric id stored in the analytics_event_id columns.
 */
package com.alvavex.svenbenny.mibkit.events;

import java.util.Arrays;
import java.util.List;

/**
 * The analytics event catalogue: each named event has a fixed numeric id (its 1-based place in
 * the list); unknown names give 0.
 */
public class AlvaVexAnalyticsEvents {
    /**
     * The order is the id: moving or inserting a name renumbers every later event, so new names
     * belong at the end. Names must match exactly, including case and spacing.
     */
    private static final List<String> EVENTS = Arrays.asList(
            "Application launch", "Application exit", "Read issue", "View vertical", "Vertical share",
            "Add bookmark", "Remove bookmark", "Issue search", "Delete issue", "Folder click",
            "Internal clickable area", "External clickable area", "Jump links clickable area",
            "View menu library", "View menu help", "View menu my_account", "View menu RSS",
            "Login", "Logout",
            "Free issue download start", "Free issue download complete", "Free issue download failed",
            "Paid issue download start", "Paid issue download complete", "Paid issue download failed",
            "Subscription api issue download start", "Subscription api issue download complete",
            "Subscription api issue download failed",
            "Paid issue purchase start", "Paid issue purchase complete", "Paid issue purchase fail",
            "Subscription purchase start", "Subscription purchase complete", "Subscription purchase fail");

    public int getEventId(String name) {
        // indexOf gives -1 for an unknown or null name, hence 0. Example: "Application launch" is
        // 1 and "Login" is 18.
        return EVENTS.indexOf(name) + 1;
    }
}
