/*
 * Keeps a single SQLite table of bookmark rows on the device. SQLiteOpenHelper runs onCreate the
 * first time the database file is opened, and onUpgrade when DB_VERSION is higher than the stored
 * version. The companion holds the table name, column names and query strings that callers use to
 * read and write rows. SQL_VERTICAL_FAVORITES takes two bind arguments, while SQL_ALL_ITEMS takes
 * none.
 */
package com.alvavex.designd.favorites.util

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class FavoritesDatabaseHelper(
    context: Context
) : SQLiteOpenHelper(
    context, DB_NAME,
    null,
    DB_VERSION
) {

    override fun onCreate(db: SQLiteDatabase) {
        // Builds text such as "create table bookmarks(_id integer primary key autoincrement,type
        // text not null,...,vertical_num integer);". Only type and issue_id reject null; every
        // other data column may be left empty.
        val builder = StringBuilder()
            .append("create table ")
            .append(TABLE_BOOKMARKS)
            .append("(")
            .append(COLUMN_ID)
            .append(" integer primary key autoincrement,")
            .append(COLUMN_TYPE.toString())
            .append(" text not null,")
            .append(COLUMN_ISSUE_ID)
            .append(" text not null,")
            .append(COLUMN_ISSUE_AVAILABLE)
            .append(" byte,")
            .append(COLUMN_VERTICAL_ID)
            .append(" text,")
            .append(COLUMN_BOOKMARK_NAME)
            .append(" text,")
            .append(COLUMN_ISSUE_TYPE)
            .append(" text,")
            .append(COLUMN_VERTICAL_NUM)
            .append(" integer")
            .append(");")

        db.execSQL(builder.toString())
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Upgrading does not migrate anything: every saved row is dropped before the table is
        // created again.
        db.execSQL("drop table if exists $TABLE_BOOKMARKS")

        onCreate(db)
    }

    companion object {

        val TABLE_BOOKMARKS = "bookmarks"
        val COLUMN_ID = "_id"
        val COLUMN_ISSUE_ID = "issue_id"
        val COLUMN_ISSUE_AVAILABLE = "issue_available"
        val COLUMN_VERTICAL_ID = "vertical_id"
        val COLUMN_VERTICAL_NUM = "vertical_num"
        val COLUMN_BOOKMARK_NAME = "bookmark_name"
        val COLUMN_ISSUE_TYPE = "issue_type"


        /**
         * 0x01 and 0x02 use separate bits, so OR-ing both gives 0x03.
         */
        val FAVORITES_MASK = 0x01
        val BOOKMARKS_MASK = 0x02
        val COLUMN_TYPE = "type"
        /**
         * Orders by issue_id, then by vertical_num.
         */
        val SQL_ALL_ITEMS = ("select * from " + TABLE_BOOKMARKS + " order by " + COLUMN_ISSUE_ID +
                ", " + COLUMN_VERTICAL_NUM)
        /**
         * The two ? placeholders are bound in order: first the type, then the issue_id. Matching
         * rows come back sorted by vertical_num.
         */
        val SQL_VERTICAL_FAVORITES = ("select * from " + TABLE_BOOKMARKS + " where " + COLUMN_TYPE +
                " = ? " + "and " + COLUMN_ISSUE_ID + "= ? order by " + COLUMN_VERTICAL_NUM)
        val DB_NAME = "BookmarksDB"
        /**
         * Raising this number makes the next open run onUpgrade, which clears the table.
         */
        private val DB_VERSION = 1
    }
}
