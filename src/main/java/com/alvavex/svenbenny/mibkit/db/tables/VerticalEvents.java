/*
 * A row of the vertical_events table: the catalogue event id with the issue, the vertical and the
 * URL the event concerns. toValues maps each field to its column for PushEventInDB, which adds
 * created_at; within this class the URL is read only by toValues.
 */
package com.alvavex.svenbenny.mibkit.db.tables;

import android.content.ContentValues;

/**
 * A vertical-level analytics row (views, bookmarks, clickable areas, shares, ...).
 */
public class VerticalEvents {
    public static final String TABLE = "vertical_events";
    private int analytics_event_id;
    private String issue_id;
    private String vertical_id;
    private String url;

    public int getAnalytics_event_id() { return analytics_event_id; }
    public void setAnalytics_event_id(int id) { analytics_event_id = id; }
    public String getIssue_id() { return issue_id; }
    public void setIssue_id(String id) { issue_id = id; }
    public String getVertical_id() { return vertical_id; }
    public void setVertical_id(String id) { vertical_id = id; }
    public void setUrl(String u) { url = u; }

    public ContentValues toValues() {
        ContentValues v = new ContentValues();
        v.put("analytics_event_id", analytics_event_id);
        v.put("issue_id", issue_id);
        v.put("vertical_id", vertical_id);
        v.put("url", url);
        return v;
    }
}
