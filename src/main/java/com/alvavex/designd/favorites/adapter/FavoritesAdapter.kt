/*
 * Binds each row of a favorites cursor to a favorites_item view showing a thumbnail, the bookmark
 * name and a remove button. Rows not marked available get a download icon; available rows whose
 * type is not 1 load a thumbnail from local storage through ImageLoader, with the file path built
 * from the issue and vertical ids. Tapping remove tells the hosting activity, posts a
 * FavoriteEvent on the default EventBus and stores a remove-bookmark analytics record, all using
 * the ids captured from that row.
 */
package com.alvavex.designd.favorites.adapter

import android.app.Activity
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SimpleCursorAdapter
import android.widget.TextView
import com.alvavex.designd.favorites.util.FavoritesDatabaseHelper
import com.alvavex.designd.library.model.LocalIssueModel
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents
import com.alvavex.svenbenny.mibkit.events.FavoriteEvent
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.IssueIdFromPath
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.nostra13.universalimageloader.core.ImageLoader
import de.greenrobot.event.EventBus
import java.io.File

class FavoritesAdapter(private val mActivity: Activity, layout: Int, cursor: Cursor?, from: Array<String>, to: IntArray, private val mFlags: Int) : SimpleCursorAdapter(mActivity, layout, cursor, from, to, 0) {

  override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
    // Reuses a recycled view when one is given; otherwise a new item is inflated with no parent.
    var convertView = convertView


    if (convertView == null) {
      convertView = LayoutInflater.from(mActivity).inflate(R.layout.favorites_item, null)
    }


    val cursor = cursor
    // Positions the shared cursor on this row so that every column read below comes from it.
    cursor.moveToPosition(position)

    val VerticalType = cursor.getString(
      cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_TYPE)
    )
    val AppId = cursor.getString(
      cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_ISSUE_ID)
    )
    val SectionId = cursor.getString(
      cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_VERTICAL_ID)
    )
    val issueType = cursor.getString(
      cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_ISSUE_TYPE)
    )
    val img = convertView!!
      .findViewById<View>(R.id.bookmark_thumbnail) as ImageView

    // Only the value 1 counts as available; any other value, including 0, falls to the
    // download-icon branch.
    val issue_available = cursor.getInt(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_ISSUE_AVAILABLE))

    if (issue_available == 1) {
      // The type column must hold a decimal integer, or Integer.valueOf throws
      // NumberFormatException.
      val vType = Integer.valueOf(VerticalType)
      if (vType == 1) {
        var path: String
        val mliModel = LocalIssueModel.modelFromPath(File(AppId))
        if (mliModel != null) {
          path = mliModel.coverPath
        }
        path = "Pretty certain this path is wrong: " + AppId
        TODO(path)
      } else {


        // For AppId "/data/issues/42" and SectionId "7" this gives
        // "/data/issues/42/verticals/7/thumbnails/7_stwt_00.jpg" on Android, where File.separator
        // is "/".
        val path = StringBuilder()
          .append(AppId)
          .append(File.separator)
          .append("verticals")
          .append(File.separator)
          .append(SectionId)
          .append(File.separator)
          .append("thumbnails")
          .append(File.separator)
          .append(SectionId)
          .append(PORTRAIT_SUFFIX)
          .toString()


        // local PDF issues use the issue path joined with the vertical id
        var path1: String? = null
        // PDF rows skip the thumbnails folder: the same ids give "/data/issues/42/7".
        if (issueType != null && issueType == "pdf") {
          path1 = AppId + '/' + SectionId
        } else {
          path1 = path
        }
        if (path1 != null) {

          ImageLoader.getInstance().displayImage("file:///" + path1, img)
        }
      }
    } else {
      img.setImageResource(R.drawable.ic_cloud_download_black_24dp)
      img.scaleType = ImageView.ScaleType.FIT_XY
    }


    val name: String
    name = cursor.getString(
      cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_BOOKMARK_NAME)
    )
    val nm = convertView
      .findViewById<View>(R.id.vertical_name) as TextView
    nm.text = name


    // Read once per bind and captured by the click listener below as the event's vertical
    // position.
    val appName = cursor.getInt(
      cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_VERTICAL_NUM)
    )


    val removeBookmarkView = convertView
      .findViewById<View>(R.id.remove_bookmark_button) as ImageView

    // A new listener replaces any left from the row this recycled view showed before, so it always
    // acts on this row's ids. The activity must implement FavoriteCallbacks, or the cast throws
    // ClassCastException on click.
    removeBookmarkView.setOnClickListener {

      (mActivity as FavoriteCallbacks).onFavoriteRemoved(AppId, SectionId)


      val favoriteEvent = FavoriteEvent()
      favoriteEvent.mType = 2
      favoriteEvent.mIssueID = AppId
      favoriteEvent.mVerticalID = SectionId
      favoriteEvent.mVerticalPosition = appName
      EventBus.getDefault().post(favoriteEvent)

      val item = VerticalEvents()
      item.setAnalytics_event_id(AlvaVexAnalyticsEvents().getEventId("Remove bookmark"))
      item.setVertical_id(SectionId)
      // The issue id is derived from the stored path by IssueIdFromPath rather than taken from a
      // column.
      item.setIssue_id(IssueIdFromPath.getIssueID(AppId))

      PushEventInDB.getInstance().insertInDB(mActivity, item)
    }


    return convertView
  }

  companion object {

    /**
     * Appended to the section id to form the thumbnail file name.
     */
    private val PORTRAIT_SUFFIX = "_stwt_00.jpg"
  }

}
