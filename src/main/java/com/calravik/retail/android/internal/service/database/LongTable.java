/*
 * Stores one long for each string id in a single SQLite table, which is created at construction
 * through the provider's callback. Each method takes its own database handle from the provider and
 * closes it in finally, so no handle outlives the call.
 */
package com.calravik.retail.android.internal.service.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/** A table of ids, each with one number (a time or a flag). */
public final class LongTable {
    private final DatabaseProvider provider;
    private final String table;

    public LongTable(DatabaseProvider provider, final String table) {
        this.provider = provider;
        this.table = table;
        // Table creation runs right away, before the constructor returns; IF NOT EXISTS leaves an
        // existing table and its rows as they are.
        provider.registerCallback(new DatabaseProvider.Callback() {
            @Override
            public void onCreate(SQLiteDatabase database) {
                database.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (id TEXT PRIMARY KEY, value INTEGER)");
            }
        });
    }

    /**
     * Reads the whole table into a new map on every call; an empty table gives an empty map.
     */
    public Map<String, Long> all() {
        SQLiteDatabase database = provider.getDatabase();
        try {
            Cursor cursor = database.query(table, new String[] {"id", "value"}, null, null, null, null, null);
            try {
                Map<String, Long> rows = new HashMap<String, Long>();
                while (cursor.moveToNext()) {
                    // Column 0 is id and column 1 is value, in the order of the projection above.
                    rows.put(cursor.getString(0), cursor.getLong(1));
                }
                return rows;
            } finally {
                cursor.close();
            }
        } finally {
            database.close();
        }
    }

    public void put(String id, long value) {
        SQLiteDatabase database = provider.getDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("value", value);
            // Because id is the primary key, CONFLICT_REPLACE makes a second put for the same id
            // replace its value instead of failing.
            database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            database.close();
        }
    }

    public void remove(String id) {
        SQLiteDatabase database = provider.getDatabase();
        try {
            // The id is passed as a bound argument, so it is compared as text and not spliced into
            // the SQL.
            database.delete(table, "id = ?", new String[] {id});
        } finally {
            database.close();
        }
    }

    public void clear() {
        SQLiteDatabase database = provider.getDatabase();
        try {
            // A null where clause deletes every row.
            database.delete(table, null, null);
        } finally {
            database.close();
        }
    }
}
