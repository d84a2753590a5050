/*
 * Declares storage for the history of sent notifications and geotriggers, each kept under a match
 * id with the date it was sent and, once opened, the date it was opened. Implementations supply
 * the abstract methods. The default methods below are alternative names that forward one-to-one,
 * so a class that overrides only the abstract methods gets both sets.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.util.Optional;

import java.util.ArrayList;

/** History of the notifications and geotriggers sent, by match id. */
public interface SentNotificationStore {
    Optional<SentNotification> findByMatchId(String matchId);

    void saveNotification(FilterableNotification notification, long dateSent);

    void saveGeotrigger(Geotrigger geotrigger, long dateSent);

    void markNotificationOpened(String matchId, long dateOpened);

    void markGeotriggerOpened(String matchId, long dateOpened);

    void clearNotifications();

    void clearGeotriggers();

    ArrayList<SentNotification> getAllNotifications();

    ArrayList<SentGeotrigger> getAllGeotriggers();

    /**
     * Only notifications are looked up here; this interface has no lookup of a sent geotrigger by
     * match id.
     */
    default Optional<SentNotification> find(String matchId) { return findByMatchId(matchId); }
    default void add(FilterableNotification notification, long dateSent) { saveNotification(notification, dateSent); }
    default void add(Geotrigger geotrigger, long dateSent) { saveGeotrigger(geotrigger, dateSent); }
    default void markOpened(String matchId, long dateOpened) { markNotificationOpened(matchId, dateOpened); }
    /**
     * Forwards to the geotrigger method, so the handling time is stored as the geotrigger's date
     * opened.
     */
    default void markHandled(String matchId, long dateHandled) { markGeotriggerOpened(matchId, dateHandled); }
    default ArrayList<SentNotification> getSentNotifications() { return getAllNotifications(); }
    default ArrayList<SentGeotrigger> getSentGeotriggers() { return getAllGeotriggers(); }
    default void clearSentNotifications() { clearNotifications(); }
    default void clearSentGeotriggers() { clearGeotriggers(); }
}
