/*
 * Answers whether an issue is saved as a favorite by looking for a matching row in the bookmarks
 * table. getInstance must run first with a non-null context, since it opens the helper and
 * database that isIssueFavorite queries. The issue is matched by its download folder path, not by
 * its bare id.
 */
package com.alvavex.svenbenny.applib.util

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import com.alvavex.svenbenny.applib.favorites.FavoritesDatabaseHelper
import java.io.File

class FavoriteIssueDBManager(context: Context?) {

  companion object {
    /**
     * These three fields are shared by every caller and are set only on the first getInstance
     * call.
     */
    private var instance: FavoriteIssueDBManager? = null
    private var database: SQLiteDatabase? = null
    private var dbHelper: FavoritesDatabaseHelper? = null

    @Synchronized
    fun getInstance(context: Context?): FavoriteIssueDBManager {
      // Later calls return the same instance and ignore the context they pass.
      if (instance == null) {
        instance = FavoriteIssueDBManager(context)
        dbHelper = context?.let { FavoritesDatabaseHelper(it) }
        database = dbHelper?.writableDatabase
      }
      return instance as FavoriteIssueDBManager
    }
  }

  fun isIssueFavorite(context: Context?, issueId: String): Boolean {
    val query =
      "select 1 from " + FavoritesDatabaseHelper.TABLE_BOOKMARKS + " where " + FavoritesDatabaseHelper.COLUMN_TYPE + " = ? and " + FavoritesDatabaseHelper.COLUMN_ISSUE_ID + " = ?"
    // The issue column is matched against a full folder path: the external Downloads directory,
    // then "my_issues", then issueId.
    val issueFolder =
      context?.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + File.separator + "my_issues" + File.separator + issueId
    // If the helper is null this gives a null cursor, and the method returns false.
    val cursor: Cursor? = FavoriteIssueDBManager.dbHelper?.readableDatabase?.rawQuery(
      query,
      arrayOf("1", issueFolder)
    )
    var isFavorite = false
    if (cursor != null) {
      // This is true when at least one row matches, so duplicate bookmark rows give the same
      // answer.
      isFavorite = cursor.moveToFirst()
      cursor.close()
    }
    return isFavorite
  }

  // Close the database when not needed anymore
  fun destroy() {
    dbHelper?.close()
  }
}
