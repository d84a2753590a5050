/*
 * Writes analytics rows into a local SQLite database through one shared instance. Each insertInDB
 * overload turns its row object into column values and passes them, with the row's table name, to
 * one synchronized insert. That insert builds the database helper on first use, adds the current
 * time in milliseconds as created_at and inserts the row. The helper creates the three tables on
 * first open; each has an autoincrement _id, the event id and the time, plus the columns of its
 * kind.
 */
package com.alvavex.svenbenny.mibkit.eventsTracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alvavex.svenbenny.mibkit.db.tables.AppEvents;
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;

/**
 * Stores analytics rows in the local SQLite database "AnalyticsEvents.db" (one table per kind,
 * each row stamped with its time) until they are sent.
 */
public class PushEventInDB {
    public static final String DB_NAME = "AnalyticsEvents.db";
    /**
     * Created lazily under the class lock, so every caller shares one helper and one database
     * connection.
     */
    private static PushEventInDB sInstance;
    private Helper mHelper;

    public static synchronized PushEventInDB getInstance() {
        if (sInstance == null) sInstance = new PushEventInDB();
        return sInstance;
    }

    public void insertInDB(Context context, AppEvents event) {
        insert(context, AppEvents.TABLE, event.toValues());
    }

    public void insertInDB(Context context, IssueEvents event) {
        insert(context, IssueEvents.TABLE, event.toValues());
    }

    public void insertInDB(Context context, VerticalEvents event) {
        insert(context, VerticalEvents.TABLE, event.toValues());
    }

    private synchronized void insert(Context context, String table, ContentValues values) {
        // Without a context no helper can be built, so the row is dropped without notice.
        if (context == null) return;
        // The application context is kept rather than the caller's, so an activity passed in is
        // not held by the singleton.
        if (mHelper == null) mHelper = new Helper(context.getApplicationContext());
        values.put("created_at", System.currentTimeMillis());
        // getWritableDatabase opens or creates the file on its first call; insert returns -1 for a
        // failed row rather than throwing.
        mHelper.getWritableDatabase().insert(table, null, values);
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String common = "_id INTEGER PRIMARY KEY AUTOINCREMENT, analytics_event_id INTEGER, created_at INTEGER";
            db.execSQL("CREATE TABLE " + AppEvents.TABLE + " (" + common + ")");
            db.execSQL("CREATE TABLE " + IssueEvents.TABLE + " (" + common
                    + ", analytics_type TEXT, product_id TEXT, price TEXT, currency TEXT)");
            db.execSQL("CREATE TABLE " + VerticalEvents.TABLE + " (" + common
                    + ", issue_id TEXT, vertical_id TEXT, url TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
