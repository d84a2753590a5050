/*
 * Binds rows of the bookmarks table to list items, filling in a thumbnail, the bookmark name and a
 * remove button for each row. getView reads the row's columns from the adapter cursor. When OAuth
 * or OpenID is enabled and a user role is stored, it hides rows whose issue is not in the user's
 * issue list. The thumbnail comes from local issue files when the issue is marked available, and a
 * cloud placeholder is shown otherwise. Pressing remove tells the hosting activity, posts a
 * FavoriteEvent on the EventBus and stores an analytics record.
 */
package com.alvavex.svenbenny.applib.favorites

import android.app.Activity
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SimpleCursorAdapter
import android.widget.TextView

import com.alvavex.svenbenny.applib.LibraryItemInfo
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents
import com.alvavex.svenbenny.mibkit.events.FavoriteEvent
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.IssueIdFromPath
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.nostra13.universalimageloader.core.ImageLoader

import de.greenrobot.event.EventBus

import java.io.File

/**
 * The host activity must implement FavoriteCallbacks, because the remove handler casts it to that
 * interface and the cast throws otherwise.
 */
class FavoritesAdapter(
    private val mActivity: Activity,
    layout: Int,
    c: Cursor?,
    from: Array<String>,
    to: IntArray,
    private val mFlags: Int
) : SimpleCursorAdapter(mActivity, layout, c, from, to, 0) {
    /**
     * Rebuilt from the application context on every getView call, so each row reads the current
     * login role and issue list.
     */
    private var mLoginPreferences: LoginPreferences? = null
    /**
     * Fills every field by hand from the cursor rather than through the from/to mapping. A row
     * that is filtered out is returned with visibility GONE.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var view = convertView
        // A hidden row must not be recycled for a visible one
        if (view == null || view.visibility == View.GONE) view = LayoutInflater.from(mActivity).inflate(R.layout.favorites_item, null)
        mLoginPreferences = LoginPreferences(mActivity.applicationContext)
        val cursor = cursor
        // Moves the shared adapter cursor to this row, and every column read below depends on that
        // position.
        cursor.moveToPosition(position)
        val type = cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_TYPE))
        val issueId = cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_ISSUE_ID))
        val verticalId = cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_VERTICAL_ID))
        val issueType = cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_ISSUE_TYPE))
        // Filtering applies only when either login mode is enabled and a user role exists;
        // otherwise the else branch shows every row.
        if ((mActivity.resources!!.getBoolean(R.bool.app_enable_oauth) || mActivity!!.resources!!.getBoolean(
                R.bool.app_enable_open_id
            )) && mLoginPreferences?.oauthUserRole != null
        ) {
            val issueIds = mLoginPreferences?.issueIds
            // A null or empty issue list turns the filter off, so every bookmark is shown.
            if (issueIds != null && !issueIds.isEmpty()) {
                // Hide bookmarks whose issue is not in the user's issue list
                if (!issueIds.contains(issueId)) {
                    val bookmarkItem = view!!.findViewById<View>(R.id.bookmark_item) as LinearLayout
                    val thumbNailImage = view.findViewById<View>(R.id.bookmark_thumbnail) as ImageView
                    val verticalName = view.findViewById<View>(R.id.vertical_name) as TextView
                    val removeButton = view.findViewById<View>(R.id.remove_bookmark_button) as ImageView
                    // The row and its children are hidden and returned before any binding, so
                    // their fields keep whatever the inflated or recycled view held.
                    bookmarkItem.visibility = View.GONE
                    thumbNailImage.visibility = View.GONE
                    verticalName.visibility = View.GONE
                    removeButton.visibility = View.GONE
                    view.visibility = View.GONE
                    return view
                }
            }
            val thumbNailImage = view!!.findViewById<View>(R.id.bookmark_thumbnail) as ImageView
            // Only a value of 1 in the available column tries a local thumbnail; any other value
            // shows the cloud placeholder.
            if (cursor.getInt(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_ISSUE_AVAILABLE)) == 1) {
                var path: String?
                when (type.toInt()) {
                    1 -> {
                        val libraryItemInfo = LibraryItemInfo()
                        // For type 1, LibraryItemInfo resolves the issue's thumbnail path, and a
                        // null result falls through to the placeholder below.
                        libraryItemInfo.fillFromPath("$issueId${File.separator}")
                        path = if (libraryItemInfo.thumbNailPath != null) libraryItemInfo.thumbNailPath else null
                    }
                    else -> {
                        // Example on Android, where the separator is a slash: issue id A and
                        // vertical id 7 give A/verticals/7/thumbnails/7_stwt_00.jpg.
                        path = (issueId + File.separator
                                + "verticals" + File.separator
                                + verticalId + File.separator
                                + "thumbnails" + File.separator
                                + verticalId
                                + PORTRAIT_SUFFIX)
                    }
                }
                // PDF issues override either path, so issue A with vertical 7 becomes A/7, with no
                // thumbnails folder or suffix.
                if (issueType == "pdf") {
                    path = (issueId + "/"
                            + verticalId)
                }
                if (path != null) ImageLoader.getInstance().displayImage("file:///$path", thumbNailImage) else {
                    thumbNailImage.setImageResource(R.drawable.favorites_in_cloud)
                    thumbNailImage.scaleType = ImageView.ScaleType.FIT_XY
                }
            } else {
                thumbNailImage.setImageResource(R.drawable.favorites_in_cloud)
                thumbNailImage.scaleType = ImageView.ScaleType.FIT_XY
            }
            val bookmarkName = cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_BOOKMARK_NAME))
            (view.findViewById<View>(R.id.vertical_name) as TextView).text = bookmarkName
            val verticalNum = cursor.getInt(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_VERTICAL_NUM))
            val removeButton = view.findViewById<View>(R.id.remove_bookmark_button) as ImageView
            // The listener captures this row's ids and vertical number, so setting it again on a
            // recycled view rebinds it to the new row.
            removeButton.setOnClickListener(View.OnClickListener { v: View? ->
                (mActivity as FavoriteCallbacks).onFavoriteRemoved(issueId, verticalId)
                // After the activity removes the favorite, a FavoriteEvent of type 2 carrying the
                // row's issue id, vertical id and position is posted to EventBus subscribers.
                val event = FavoriteEvent()
                event.mType = 2
                event.mIssueID = (issueId)
                event.mVerticalID = (verticalId)
                event.mVerticalPosition = (verticalNum)
                EventBus.getDefault().post(event)
                val verticalEvents = VerticalEvents()
                // The analytics id is looked up by event name, and the stored issue id is derived
                // from the issue path by IssueIdFromPath.
                verticalEvents.setAnalytics_event_id(
                    AlvaVexAnalyticsEvents().getEventId(
                        "Remove bookmark"
                    )
                )
                verticalEvents.setVertical_id(verticalId)
                verticalEvents.setIssue_id(IssueIdFromPath.getIssueID(issueId))
                // Writes the removal record to the local events database through the shared
                // PushEventInDB instance.
                PushEventInDB.getInstance().insertInDB(mActivity, verticalEvents)
            })
        } else {
            // Performs the same thumbnail, name and remove-button binding as the branch above,
            // without the issue-list filter, for builds without login or users with no stored
            // role.
            val thumbNailImage = view!!.findViewById<View>(R.id.bookmark_thumbnail) as ImageView
            if (cursor.getInt(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_ISSUE_AVAILABLE)) == 1) {
                var path: String?
                when (type.toInt()) {
                    1 -> {
                        val libraryItemInfo = LibraryItemInfo()
                        libraryItemInfo.fillFromPath("$issueId${File.separator}")
                        path = if (libraryItemInfo.thumbNailPath != null) libraryItemInfo.thumbNailPath else null
                    }
                    else -> {
                        path = (issueId + File.separator
                                + "verticals" + File.separator
                                + verticalId + File.separator
                                + "thumbnails" + File.separator
                                + verticalId
                                + PORTRAIT_SUFFIX)
                    }
                }
                if (issueType == "pdf") {
                    path = (issueId + "/"
                            + verticalId)
                }
                if (path != null) ImageLoader.getInstance().displayImage("file:///$path", thumbNailImage) else {
                    thumbNailImage.setImageResource(R.drawable.favorites_in_cloud)
                    thumbNailImage.scaleType = ImageView.ScaleType.FIT_XY
                }
            } else {
                thumbNailImage.setImageResource(R.drawable.favorites_in_cloud)
                thumbNailImage.scaleType = ImageView.ScaleType.FIT_XY
            }
            val bookmarkName = cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_BOOKMARK_NAME))
            (view.findViewById<View>(R.id.vertical_name) as TextView).text = bookmarkName
            val verticalNum = cursor.getInt(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_VERTICAL_NUM))
            val removeButton = view.findViewById<View>(R.id.remove_bookmark_button) as ImageView
            removeButton.setOnClickListener(View.OnClickListener { v: View? ->
                (mActivity as FavoriteCallbacks).onFavoriteRemoved(issueId, verticalId)
                val event = FavoriteEvent()
                event.mType = 2
                event.mIssueID = (issueId)
                event.mVerticalID = (verticalId)
                event.mVerticalPosition = (verticalNum)
                EventBus.getDefault().post(event)
                val verticalEvents = VerticalEvents()
                verticalEvents.setAnalytics_event_id(
                    AlvaVexAnalyticsEvents().getEventId(
                        "Remove bookmark"
                    )
                )
                verticalEvents.setVertical_id(verticalId)
                verticalEvents.setIssue_id(IssueIdFromPath.getIssueID(issueId))
                PushEventInDB.getInstance().insertInDB(mActivity, verticalEvents)
            })
        }
        return view
    }

    companion object {
        /**
         * Appended to the vertical id to form the thumbnail file name for paths that are neither
         * type 1 nor PDF.
         */
        private const val PORTRAIT_SUFFIX = "_stwt_00.jpg"
    }
}
