/*
 * Stores sent notifications and sent geotriggers in two SQLite tables, "notification_sent" and
 * "geotrigger_sent", records when each was opened, and reads them back. Each public method gets a
 * database from the provider, runs one insert, update, query or delete, and closes the database in
 * a finally block, so no connection stays open between calls. A save inserts one row and then
 * trims that table to the rows of the 100 newest match_ids by date_sent. Reads pass the cursor to
 * a CursorReader with a nested row mapper that rebuilds the value object and turns a NULL
 * date_opened into -1.
 */
package com.calravik.retail.android.internal.service.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.service.SentNotificationStore;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import java.util.ArrayList;

public class SentHistoryStore implements SentNotificationStore {
    /**
     * Projection for notification_sent. The same array goes to both the query and the
     * CursorReader, so every name SentNotificationMapper asks for must be in it.
     */
    private static final String[] NOTIFICATION_COLUMNS =
            {"id", "match_id", "message", "data", "geofence_latitude", "geofence_longitude",
                    "match_range", "handler_type", "region_type", "trigger", "dwelling_minutes",
                    "date_sent", "date_opened"};

    /**
     * Projection for geotrigger_sent: it has name where notifications have message, and no
     * handler_type column, matching SentGeotriggerMapper.
     */
    private static final String[] GEOTRIGGER_COLUMNS =
            {"id", "match_id", "name", "data", "geofence_latitude", "geofence_longitude",
                    "match_range", "region_type", "trigger", "dwelling_minutes",
                    "date_sent", "date_opened"};

    private final DatabaseProvider provider;

    public SentHistoryStore(DatabaseProvider provider) {
        this.provider = provider;
        // The callback is registered once per store instance, before any read or write can run.
        this.provider.registerCallback(new StoreCallback());
    }

    // Keeps only the 100 most recently sent rows of the table.
    private static void trimOldRows(SQLiteDatabase database, String table) {
        // The subquery picks the match_ids of the 100 newest rows, and any row whose match_id is
        // not among them is deleted. With 101 rows and distinct match_ids, only the row with the
        // oldest date_sent goes. A row that shares a match_id with a kept row also survives, so
        // repeated match_ids can leave more than 100 rows.
        String where = "match_id NOT IN (SELECT match_id FROM " + table
                + " ORDER BY date_sent DESC LIMIT 100)";

        database.delete(table, where, null);
    }

    /**
     * Sets date_opened on every row of the table whose match_id equals matchId. If no row matches,
     * nothing changes.
     */
    private void markOpened(String table, String matchId, long dateOpened) {
        SQLiteDatabase database = provider.getDatabase();
        try {
            ContentValues values = new ContentValues();

            values.put("date_opened", dateOpened);

            String where = "match_id = ?";
            String[] whereArgs = {matchId};

            database.update(table, values, where, whereArgs);
        } finally {
            database.close();
        }
    }

    /**
     * Removes every row but keeps the table itself.
     */
    private void deleteAll(String table) {
        SQLiteDatabase database = provider.getDatabase();
        try {
            database.execSQL("DELETE FROM " + table);
        } finally {
            database.close();
        }
    }

    @Override
    public final Optional<SentNotification> findByMatchId(String matchId) {
        SQLiteDatabase database = provider.getDatabase();
        try {
            String selection = "match_id = ?";
            String[] selectionArgs = {matchId};

            Cursor c = database.query("notification_sent", NOTIFICATION_COLUMNS,
                    selection, selectionArgs, null, null, null);
            try {

                CursorReader reader = new CursorReader(NOTIFICATION_COLUMNS, c);
                ArrayList<SentNotification> notifs = reader.readAll(new SentNotificationMapper());
                if (notifs.isEmpty()) {
                    return Absent.empty();
                } else {
                    return new Present<>(notifs.get(0));
                }
            } finally {
                // The cursor is closed in the inner finally, before the outer finally closes the
                // database it came from.
                c.close();
            }
        } finally {
            database.close();
        }
    }

    @Override
    public final void clearNotifications() {
        deleteAll("notification_sent");
    }

    @Override
    public final void saveNotification(final FilterableNotification notification, long dateSent) {


        // notification.getMatchId() becomes the key that findByMatchId and markNotificationOpened
        // search on later.
        SQLiteDatabase database = provider.getDatabase();
        try {
            ContentValues values = new ContentValues();

            values.put("id", notification.getId());
            values.put("match_id",notification.getMatchId());
            values.put("message", notification.getMessage());
            values.put("data", notification.getData());

            // A NaN coordinate is stored as SQL NULL rather than as a number.
            if (!Double.isNaN(notification.getGeofenceLatitude())) {
                values.put("geofence_latitude", notification.getGeofenceLatitude());
            } else {
                values.putNull("geofence_latitude");
            }

            if (!Double.isNaN(notification.getGeofenceLongitude())) {
                values.put("geofence_longitude", notification.getGeofenceLongitude());
            } else {
                values.putNull("geofence_longitude");
            }

            values.put("match_range", notification.getMatchRange());
            values.put("handler_type", notification.getHandlerType());
            values.put("region_type", notification.getRegionType());
            values.put("trigger", notification.getTrigger());
            values.put("dwelling_minutes", notification.getDwellingMinutes());
            values.put("date_sent", dateSent);
            // A new row starts unopened. The mappers read this NULL back as -1 until
            // markNotificationOpened sets a time.
            values.putNull("date_opened");

            database.insert("notification_sent", null, values);

            // The trim runs on the same open database right after the insert, so the new row
            // counts toward the 100 kept.
            trimOldRows(database, "notification_sent");
        } finally {
            database.close();
        }
    }

    @Override
    public final void saveGeotrigger(final Geotrigger geotrigger, long dateSent) {
        SQLiteDatabase database = provider.getDatabase();
        try {
            ContentValues values = new ContentValues();

            values.put("id", geotrigger.getId());
            values.put("match_id", geotrigger.getMatchId());
            values.put("name", geotrigger.getName());
            values.put("data", geotrigger.getData());

            // Same NaN-to-NULL rule as for notifications, applied to geotrigger coordinates.
            if (!Double.isNaN(geotrigger.getGeofenceLatitude())) {
                values.put("geofence_latitude", geotrigger.getGeofenceLatitude());
            } else {
                values.putNull("geofence_latitude");
            }
            if (!Double.isNaN(geotrigger.getGeofenceLongitude())) {
                values.put("geofence_longitude", geotrigger.getGeofenceLongitude());
            } else {
                values.putNull("geofence_longitude");
            }
            values.put("match_range", geotrigger.getMatchRange());
            values.put("region_type", geotrigger.getRegionType());
            values.put("trigger", geotrigger.getTrigger());
            values.put("dwelling_minutes", geotrigger.getDwellingMinutes());
            values.put("date_sent", dateSent);
            values.putNull("date_opened");

            // The row goes to geotrigger_sent with date_opened NULL, and that table is trimmed on
            // its own, apart from notification_sent.
            database.insert("geotrigger_sent", null, values);

            trimOldRows(database, "geotrigger_sent");
        } finally {
            database.close();
        }
    }

    @Override
    public final void markNotificationOpened(String matchId, long dateOpened) {
        markOpened("notification_sent", matchId, dateOpened);
    }

    @Override
    public final void clearGeotriggers() {
        deleteAll("geotrigger_sent");
    }

    @Override
    public final void markGeotriggerOpened(String matchId, long dateOpened) {
        markOpened("geotrigger_sent", matchId, dateOpened);
    }

    @Override
    public final ArrayList<SentNotification> getAllNotifications() {
        final SQLiteDatabase database = provider.getDatabase();
        try {
            String[] columns = NOTIFICATION_COLUMNS;
            // Rows come back in ascending date_sent order, oldest first.
            final Cursor cursor = database.query("notification_sent", columns,
                    null, null, null, null, "date_sent");
            try {
                CursorReader reader = new CursorReader(columns, cursor);

                return reader.readAll(new SentHistoryStore.SentNotificationMapper());
            } finally {
                cursor.close();
            }
        } finally {
            database.close();
        }
    }

    @Override
    public final ArrayList<SentGeotrigger> getAllGeotriggers() {
        SQLiteDatabase database = provider.getDatabase();
        try {
            String[] columns = GEOTRIGGER_COLUMNS;
            // Same read path as getAllNotifications, oldest first, using the geotrigger projection
            // and mapper.
            Cursor cursor = database.query("geotrigger_sent", columns, null, null, null, null, "date_sent");
            try {
                CursorReader reader = new CursorReader(columns, cursor);

                return reader.readAll(new SentHistoryStore.SentGeotriggerMapper());
            } finally {
                cursor.close();
            }
        } finally {
            database.close();
        }
    }

    /**
     * Builds a SentNotification from the current cursor row. The arguments follow the
     * SentNotification constructor's order, and a NULL date_opened is passed as -1.
     */
    public static final class SentNotificationMapper implements CursorReader.RowMapper {
        @Override
        public final Object map(CursorReader reader) {
            return new SentNotification(
                    reader.getString("id"),
                    reader.getString("match_id"),
                    reader.getString("message"),
                    reader.getString("data"),
                    reader.getDouble("geofence_latitude"),
                    reader.getDouble("geofence_longitude"),
                    reader.getInt("match_range"),

                    reader.getString("handler_type"),
                    reader.getString("region_type"),
                    reader.getString("trigger"),
                    reader.getInt("dwelling_minutes"),

                    reader.getLong("date_sent"),
                    reader.cursor.isNull(reader.getColumnIndex("date_opened")) ? -1L : reader.getLong("date_opened")
            );
        }
    }

    /**
     * Builds a SentGeotrigger from the current cursor row, with name instead of message and no
     * handler type. A NULL date_opened becomes -1, as in SentNotificationMapper.
     */
    public static final class SentGeotriggerMapper implements CursorReader.RowMapper {
        @Override
        public final Object map(CursorReader reader) {
            return new SentGeotrigger(
                    reader.getString("id"),
                    reader.getString("match_id"),
                    reader.getString("name"),
                    reader.getString("data"),

                    reader.getDouble("geofence_latitude"),
                    reader.getDouble("geofence_longitude"),
                    reader.getInt("match_range"),

                    reader.getString("region_type"),
                    reader.getString("trigger"),
                    reader.getInt("dwelling_minutes"),

                    reader.getLong("date_sent"),
                    reader.cursor.isNull(reader.getColumnIndex("date_opened")) ? -1L : reader.getLong("date_opened")
            );
        }
    }

}
