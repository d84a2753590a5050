/*
 * A row of the app_events table that holds only the catalogue id of the event; toValues gives the
 * column values for an insert, and PushEventInDB adds the creation time.
 */
package com.alvavex.svenbenny.mibkit.db.tables;

import android.content.ContentValues;

/**
 * An application-level analytics row (launch, exit, menu views, ...).
 */
public class AppEvents {
    public static final String TABLE = "app_events";
    private int analytics_event_id;

    public int getAnalytics_event_id() { return analytics_event_id; }
    public void setAnalytics_event_id(int id) { analytics_event_id = id; }

    public ContentValues toValues() {
        ContentValues v = new ContentValues();
        v.put("analytics_event_id", analytics_event_id);
        return v;
    }
}
