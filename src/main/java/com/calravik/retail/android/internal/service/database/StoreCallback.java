/*
 * Creates the notification_sent and geotrigger_sent tables, which share the sent-history columns
 * and differ only in their last ones.
 */
package com.calravik.retail.android.internal.service.database;

import android.database.sqlite.SQLiteDatabase;

/** Tables of the sent history. */
public final class StoreCallback implements DatabaseProvider.Callback {
    @Override
    public void onCreate(SQLiteDatabase database) {
        // Columns that both tables have: the match, its region and trigger, and the sent and
        // opened dates.
        String common = "id TEXT, match_id TEXT, data TEXT, geofence_latitude REAL, geofence_longitude REAL, match_range INTEGER, "
                + "region_type TEXT, trigger TEXT, dwelling_minutes INTEGER, date_sent INTEGER, date_opened INTEGER";
        database.execSQL("CREATE TABLE IF NOT EXISTS notification_sent (" + common + ", message TEXT, handler_type TEXT)");
        database.execSQL("CREATE TABLE IF NOT EXISTS geotrigger_sent (" + common + ", name TEXT)");
    }
}
