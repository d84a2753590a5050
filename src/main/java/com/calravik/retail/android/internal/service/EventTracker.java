/*
 * Queues events in an SQLite event table until they are uploaded. track and its aliases insert one
 * row each, storing the date as epoch milliseconds and the extra data as a JSON string. getEvents
 * reads every row back into SyncItem values keyed by the row id, and removeEvents deletes exactly
 * those ids. Every method opens its own database handle and closes it in finally, so no connection
 * is held between calls; the table is created through the onCreate callback registered in the
 * constructor.
 */
package com.calravik.retail.android.internal.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.model.SyncItem;
import com.calravik.retail.android.internal.service.database.DatabaseProvider;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Events waiting for upload. They stay until the server has taken them (removeEvents). */
public final class EventTracker {
    private final DatabaseProvider provider;

    public EventTracker(DatabaseProvider provider) {
        this.provider = provider;
        provider.registerCallback(new DatabaseProvider.Callback() {
            @Override
            public void onCreate(SQLiteDatabase database) {
                // AUTOINCREMENT keeps the ids of deleted rows from being reused, so an id removed
                // after upload never names a later event; IF NOT EXISTS makes a repeated run
                // harmless.
                database.execSQL("CREATE TABLE IF NOT EXISTS event (id INTEGER PRIMARY KEY AUTOINCREMENT, session TEXT, type TEXT, date INTEGER, data TEXT)");
            }
        });
    }

    public void track(String session, String type, Date date, Map<String, String> data) {
        SQLiteDatabase database = provider.getDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("session", session);
            values.put("type", type);
            // Stored as milliseconds since the epoch; getEvents rebuilds the Date from this long.
            values.put("date", date.getTime());
            // The map becomes one JSON object, for example {"store":"12"}; an empty map gives {}.
            values.put("data", new JSONObject(data).toString());
            database.insert("event", null, values);
        } finally {
            database.close();
        }
    }

    public void addEvent(String session, String type, Date date, Map<String, String> data) {
        track(session, type, date, data);
    }

    public void logEvent(String session, String type, Date date) {
        // Events without extra data still store an empty JSON object, so getEvents can parse every
        // row.
        track(session, type, date, new HashMap<String, String>());
    }

    public Set<SyncItem> getEvents() {
        Set<SyncItem> events = new HashSet<SyncItem>();
        SQLiteDatabase database = provider.getDatabase();
        try {
            // The projection order fixes the column indices used below: 0 id, 1 type, 2 date, 3
            // data.
            Cursor cursor = database.query("event", new String[] {"id", "type", "date", "data"}, null, null, null, null, "id");
            try {
                while (cursor.moveToNext()) {
                    Map<String, String> data = new HashMap<String, String>();
                    JSONObject json = new JSONObject(cursor.getString(3));
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        // Values are read back as strings, matching the String map they were
                        // written from.
                        data.put(key, json.getString(key));
                    }
                    // The row id, read as text, becomes the SyncItem id that removeEvents later
                    // deletes by.
                    events.add(new SyncItem(cursor.getString(0), cursor.getString(1), new Date(cursor.getLong(2)), data));
                }
            } finally {
                cursor.close();
            }
        } catch (JSONException e) {
            // A row whose data is not valid JSON aborts the whole read instead of being skipped.
            throw new IllegalStateException(e);
        } finally {
            database.close();
        }
        return events;
    }

    public void removeEvents(Set<SyncItem> events) {
        SQLiteDatabase database = provider.getDatabase();
        try {
            for (SyncItem event : events) {
                // One delete per event; an id that is no longer in the table deletes nothing, and
                // with no transaction a failure midway leaves the earlier deletes in place.
                database.delete("event", "id = ?", new String[] {event.getId()});
            }
        } finally {
            database.close();
        }
    }

    public void reset() {
        SQLiteDatabase database = provider.getDatabase();
        try {
            // A null where clause deletes every queued event.
            database.delete("event", null, null);
        } finally {
            database.close();
        }
    }
}
