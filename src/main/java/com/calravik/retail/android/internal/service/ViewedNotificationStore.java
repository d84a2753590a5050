/*
 * Keeps a time in milliseconds for each notification id in the notification_viewed table and
 * answers whether a notification was viewed by a given date.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.service.database.DatabaseProvider;
import com.calravik.retail.android.internal.service.database.LongTable;

import java.util.Date;

/** Notifications the user opened, by id, with the time of the first opening. */
public final class ViewedNotificationStore {
    private final LongTable viewed;

    public ViewedNotificationStore(DatabaseProvider provider) {
        this.viewed = new LongTable(provider, "notification_viewed");
    }

    public boolean isViewed(String id, Date date) {
        Long time = viewed.all().get(id);
        // Viewed only if a time is stored and is not after date: a stored 1000 with date 1500
        // gives true, with date 500 false, and an unknown id false.
        return time != null && time <= date.getTime();
    }

    public void markViewed(String id, Date date) {
        // Replaces any earlier time for the same id.
        viewed.put(id, date.getTime());
    }

    public void init() {
        viewed.clear();
    }
}
