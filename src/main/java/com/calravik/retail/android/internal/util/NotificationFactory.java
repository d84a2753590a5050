/*
 * Copies a match's fields into a new FilterableNotification and tells whether a filter suppressed
 * a notification.
 */
package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.model.Match;

import java.util.UUID;

/** Makes the FilterableNotification of a match. */
public final class NotificationFactory {
    /**
     * With a session, the notification is about to be sent and gets a match id of its own; without
     * one (listing the loaded notifications) its match id is null.
     */
    public FilterableNotification create(Match match, String session, int returnedLimit, int delayLimit) {
        // The session only decides whether a random UUID or null is passed; its value is not
        // stored. Unlike the geotrigger, the match's handler type is copied.
        return new FilterableNotification(match.getId(), session == null ? null : UUID.randomUUID().toString(),
                match.getMessage(), match.getData(), match.getLatitude(), match.getLongitude(), match.getMatchRange(),
                match.getHandlerType(), match.getRegionType(), match.getTrigger(), match.getDwellingMinutes());
    }

    /** A filter suppresses a notification by returning it without a message. */
    public boolean isSuppressed(FilterableNotification notification) {
        return notification.getMessage() == null || notification.getMessage().isEmpty();
    }
}
