/*
 * Inserts a bookmarks row of type 1 whose issue id column holds the full my_issues/42 folder path
 * under the external downloads directory. It then checks that FavoriteIssueDBManager reports issue
 * 42 as a favourite and issue 43 as not.
 */
package com.alvavex.svenbenny.applib.util

import android.content.ContentValues
import android.os.Environment
import com.alvavex.svenbenny.applib.favorites.FavoritesDatabaseHelper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FavoriteIssueDBManagerTest {
    @Test
    fun issueIsFavoriteOnlyWhenItsFolderIsStoredAsFavorite() {
        val app = RuntimeEnvironment.getApplication()
        // The stored value is the full folder path, while the lookups below pass only the bare id.
        val folder = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() +
            File.separator + "my_issues" + File.separator + "42"
        // The row is written through the helper directly, so the manager reads state it did not
        // write.
        FavoritesDatabaseHelper(app).writableDatabase.insert(FavoritesDatabaseHelper.TABLE_BOOKMARKS, null,
            ContentValues().apply {
                put(FavoritesDatabaseHelper.COLUMN_TYPE, "1")
                put(FavoritesDatabaseHelper.COLUMN_ISSUE_ID, folder)
            })

        val manager = FavoriteIssueDBManager.getInstance(app)

        assertTrue(manager.isIssueFavorite(app, "42"))
        assertFalse(manager.isIssueFavorite(app, "43"))
    }
}
