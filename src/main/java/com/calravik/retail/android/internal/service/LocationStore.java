/*
 * Appends each reported Location to the location table and trims the table in the same call, so it
 * never holds more than 100 rows after a store. Rows are ranked by the location's own fix time,
 * not by the order they were inserted.
 */
package com.calravik.retail.android.internal.service;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.calravik.retail.android.internal.service.database.DatabaseProvider;

/** The locations the device reported, the last 100 kept. */
public final class LocationStore {
    private final DatabaseProvider provider;

    public LocationStore(DatabaseProvider provider) {
        this.provider = provider;
        provider.registerCallback(new DatabaseProvider.Callback() {
            @Override
            public void onCreate(SQLiteDatabase database) {
                // The table has no key column; the trim below addresses rows by SQLite's implicit
                // rowid.
                database.execSQL("CREATE TABLE IF NOT EXISTS location (time INTEGER, latitude REAL, longitude REAL, accuracy REAL)");
            }
        });
    }

    public void store(Location location) {
        SQLiteDatabase database = provider.getDatabase();
        try {
            ContentValues values = new ContentValues();
            // getTime is the fix time in epoch milliseconds, which the trim orders by.
            values.put("time", location.getTime());
            values.put("latitude", location.getLatitude());
            values.put("longitude", location.getLongitude());
            values.put("accuracy", location.getAccuracy());
            database.insert("location", null, values);
            // Runs after the insert. With 100 rows stored, the 101st insert makes 101, and the row
            // with the oldest time is deleted, even when that is the row just inserted.
            database.delete("location", "rowid NOT IN (SELECT rowid FROM location ORDER BY time DESC LIMIT 100)", null);
        } finally {
            database.close();
        }
    }
}
