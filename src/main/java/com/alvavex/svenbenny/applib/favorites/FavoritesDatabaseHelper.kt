/*
 * Creates and upgrades the SQLite database that holds the single bookmarks table, and names its
 * columns and the queries that read it. The adapter reads its rows through these column names.
 */
package com.alvavex.svenbenny.applib.favorites

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class FavoritesDatabaseHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
    override fun onCreate(db: SQLiteDatabase) {
        // Builds a single create statement, with _id as the autoincrement key that cursor adapters
        // require.
        var sql = "create table" + " " + TABLE_BOOKMARKS
        sql += "("
        sql += "$COLUMN_ID integer primary key autoincrement,"
        sql += "$COLUMN_TYPE text not null,"
        sql += "$COLUMN_ISSUE_ID text not null,"
        sql += "$COLUMN_ISSUE_AVAILABLE byte,"
        sql += "$COLUMN_VERTICAL_ID text,"
        sql += "$COLUMN_BOOKMARK_NAME text,"
        sql += "$COLUMN_ISSUE_TYPE text,"
        sql += "$COLUMN_READ_MIB_BACKWARDS byte,"
        sql += "$COLUMN_VERTICAL_NUM integer,"
        sql += COLUMN_ROLE + " text"
        sql += ");"
        db.execSQL(sql)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change drops the table, so all stored bookmarks are lost and the table is
        // recreated empty.
        db.execSQL("drop table if exists $TABLE_BOOKMARKS")
        onCreate(db)
    }

    companion object {
        /**
         * Raising this number makes onUpgrade run on existing installs.
         */
        private const val DB_VERSION = 2

        val DB_NAME = "BookmarksDB"
        val TABLE_BOOKMARKS = "bookmarks"
        val COLUMN_ID = "_id"
        val FAVORITES_MASK = 1
        val BOOKMARKS_MASK = 2
        val COLUMN_TYPE = "type"
        val COLUMN_ISSUE_ID = "issue_id"
        val COLUMN_ISSUE_AVAILABLE = "issue_available"
        val COLUMN_VERTICAL_ID = "vertical_id"
        val COLUMN_BOOKMARK_NAME = "bookmark_name"
        val COLUMN_ISSUE_TYPE = "issue_type"
        val COLUMN_READ_MIB_BACKWARDS = "read_mib_backwards"
        val COLUMN_VERTICAL_NUM = "vertical_num"
        val COLUMN_ROLE = "role"
        /**
         * Groups rows by issue id, then orders them by vertical number within each issue.
         */
        val SQL_ALL_ITEMS = "select * from $TABLE_BOOKMARKS order by $COLUMN_ISSUE_ID, $COLUMN_VERTICAL_NUM"
        /**
         * The placeholders are bound in order: type first, then issue id.
         */
        val SQL_VERTICAL_FAVORITES = "select * from $TABLE_BOOKMARKS where $COLUMN_TYPE = ? and $COLUMN_ISSUE_ID= ? order by $COLUMN_VERTICAL_NUM"
    }
}
