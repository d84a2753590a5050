/*
 * Keeps one SQLiteDatabase for a named file in the app's private storage and reopens it after it
 * has been fully closed. Stores register a Callback at construction to create their tables.
 * Synchronizing getDatabase keeps two threads from opening the file at the same moment.
 */
package com.calravik.retail.android.internal.service.database;

import android.content.Context;
import android.database.sqlite.SQLiteClosable;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the SDK's database. Every caller closes what it gets: each handle holds a reference, so
 * the database stays open while any caller (such as a TaskQueue batch) still holds one.
 */
public final class DatabaseProvider {
    /** Creates the tables of one store when they do not exist yet. */
    public interface Callback {
        void onCreate(SQLiteDatabase database);
    }

    private final Context context;
    private final String name;
    private SQLiteDatabase database;

    public DatabaseProvider(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public synchronized SQLiteDatabase getDatabase() {
        // A fresh open starts with one reference, owned by this caller. An open handle gets an
        // extra reference, so each caller's close releases only its own.
        if (database == null || !database.isOpen()) {
            database = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
        } else {
            database.acquireReference();
        }
        return database;
    }

    public SQLiteClosable openDatabase() {
        return getDatabase();
    }

    public void registerCallback(Callback callback) {
        SQLiteDatabase db = getDatabase();
        try {
            // The handle is closed even when table creation throws.
            callback.onCreate(db);
        } finally {
            db.close();
        }
    }
}
