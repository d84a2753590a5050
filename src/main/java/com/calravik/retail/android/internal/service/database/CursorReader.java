/*
 * Wraps a cursor so that row mappers can read values by column name. readAll walks the cursor from
 * its current position to the end, calls the mapper once per row and keeps the results in cursor
 * order.
 */
package com.calravik.retail.android.internal.service.database;

import android.database.Cursor;

import java.util.ArrayList;

/** Reads the rows of a cursor by column name. */
public final class CursorReader {
    /**
     * Builds one row's object from the reader's current cursor position; readAll casts the result
     * to the caller's type.
     */
    public interface RowMapper {
        Object map(CursorReader reader);
    }

    public final Cursor cursor;

    public CursorReader(String[] columns, Cursor cursor) {
        this.cursor = cursor;
    }

    @SuppressWarnings("unchecked")
    public <T> ArrayList<T> readAll(RowMapper mapper) {
        ArrayList<T> rows = new ArrayList<T>();
        while (cursor.moveToNext()) {
            rows.add((T) mapper.map(this));
        }
        return rows;
    }

    public int getColumnIndex(String column) {
        // Throws IllegalArgumentException when the column is not in the cursor.
        return cursor.getColumnIndexOrThrow(column);
    }

    public String getString(String column) {
        return cursor.getString(getColumnIndex(column));
    }

    public double getDouble(String column) {
        // A SQL NULL reads as NaN, so callers can tell it apart from a stored 0.
        return cursor.isNull(getColumnIndex(column)) ? Double.NaN : cursor.getDouble(getColumnIndex(column));
    }

    public int getInt(String column) {
        return cursor.getInt(getColumnIndex(column));
    }

    public long getLong(String column) {
        return cursor.getLong(getColumnIndex(column));
    }
}
