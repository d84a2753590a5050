/*
 * Base class for tables that hold matches of one type, each row holding a match's id and its
 * Java-serialized object. The subclass supplies the table name, and the constructor registers a
 * callback that creates the table. Reads deserialize every row and filter in memory, writes
 * replace rows by id, and each method opens and closes its own database handle. Pending flags are
 * not kept in this table; they are forwarded to the MatchCooldownStore given at construction.
 */
package com.calravik.retail.android.internal.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.model.Match;
import com.calravik.retail.android.internal.service.database.DatabaseProvider;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The loaded notifications of one kind, kept serialized in a table by id. */
public abstract class MatchStore<T extends Match> {
    private final MatchCooldownStore matchCooldowns;
    private final DatabaseProvider provider;
    private final String table;

    protected MatchStore(MatchCooldownStore matchCooldowns, DatabaseProvider provider, final String table) {
        this.matchCooldowns = matchCooldowns;
        this.provider = provider;
        this.table = table;
        provider.registerCallback(new DatabaseProvider.Callback() {
            @Override
            public void onCreate(SQLiteDatabase database) {
                // The table name is concatenated into the SQL, so only fixed identifiers supplied
                // by subclasses belong here.
                database.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (id TEXT PRIMARY KEY, object BLOB)");
            }
        });
    }

    /** All stored matches; with activeOnly, only those whose time spans hold now. */
    @SuppressWarnings("unchecked")
    public Set<T> getAll(boolean activeOnly) {
        Set<T> matches = new HashSet<T>();
        // Activity is tested against the device's current time, not against an injected Clock.
        Date now = new Date();
        SQLiteDatabase database = provider.getDatabase();
        try {
            Cursor cursor = database.query(table, new String[] {"object"}, null, null, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    // The cast is unchecked: every row is assumed to hold an object of this
                    // store's type.
                    T match = (T) new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(0))).readObject();
                    // With activeOnly false every row is kept; otherwise isActive decides for each
                    // match.
                    if (!activeOnly || match.isActive(now)) {
                        matches.add(match);
                    }
                }
            } finally {
                cursor.close();
            }
        } catch (IOException | ClassNotFoundException e) {
            // A row that cannot be deserialized fails the whole read instead of being skipped.
            throw new IllegalStateException(e);
        } finally {
            database.close();
        }
        return matches;
    }

    public Optional<T> findMatch(String id) {
        // Deserializes every row to find one id; an unknown id gives an absent value.
        for (T match : getAll(false)) {
            if (match.getId().equals(id)) {
                return new Present<T>(match);
            }
        }
        return Absent.instance();
    }

    public void addAll(List<? extends T> matches) {
        SQLiteDatabase database = provider.getDatabase();
        try {
            for (T match : matches) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Each match is serialized into its own fresh stream, so the stored rows share no
                // stream headers or back references.
                ObjectOutputStream out = new ObjectOutputStream(bytes);
                out.writeObject(match);
                // Closing flushes the object stream before its bytes are taken.
                out.close();
                ContentValues values = new ContentValues();
                values.put("id", match.getId());
                values.put("object", bytes.toByteArray());
                // CONFLICT_REPLACE makes the id the key: adding a match whose id is already stored
                // overwrites the earlier object.
                database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        } catch (IOException e) {
            // No transaction wraps the loop, so a failure partway through leaves the earlier
            // matches written.
            throw new IllegalStateException(e);
        } finally {
            database.close();
        }
    }

    public void remove(String id) {
        SQLiteDatabase database = provider.getDatabase();
        try {
            // Deleting an id that is not stored changes nothing.
            database.delete(table, "id = ?", new String[] {id});
        } finally {
            database.close();
        }
    }

    public void clear() {
        SQLiteDatabase database = provider.getDatabase();
        try {
            database.delete(table, null, null);
        } finally {
            database.close();
        }
    }

    public void reset() {
        // Same as clear; the cooldown state in MatchCooldownStore is not touched.
        clear();
    }

    /** Marks a match as waiting for the app's filter or geotrigger handler. */
    public void setPending(String id, boolean pending) {
        matchCooldowns.setPending(id, pending);
    }
}
