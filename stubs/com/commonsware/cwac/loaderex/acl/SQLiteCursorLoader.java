// Small replacement for CWAC LoaderEx's SQLiteCursorLoader (com.commonsware.cwac, not served by any
// registry): an AsyncTaskLoader that runs a raw query on a SQLiteOpenHelper's database in the
// background and delivers the Cursor, closing the one it replaces; forceLoad runs the query again.
package com.commonsware.cwac.loaderex.acl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.loader.content.AsyncTaskLoader;

public class SQLiteCursorLoader extends AsyncTaskLoader<Cursor> {
    private final SQLiteOpenHelper mDb;
    private final String mRawQuery;
    private final String[] mArgs;
    private Cursor mLastCursor;

    public SQLiteCursorLoader(Context context, SQLiteOpenHelper db, String rawQuery, String[] args) {
        super(context);
        mDb = db;
        mRawQuery = rawQuery;
        mArgs = args;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = mDb.getReadableDatabase().rawQuery(mRawQuery, mArgs);
        if (cursor != null) {
            // Fills the cursor window here, off the main thread.
            cursor.getCount();
        }
        return cursor;
    }

    @Override
    public void deliverResult(Cursor cursor) {
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        Cursor oldCursor = mLastCursor;
        mLastCursor = cursor;
        if (isStarted()) {
            super.deliverResult(cursor);
        }
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mLastCursor != null) {
            deliverResult(mLastCursor);
        }
        if (takeContentChanged() || mLastCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (mLastCursor != null && !mLastCursor.isClosed()) {
            mLastCursor.close();
        }
        mLastCursor = null;
    }
}
