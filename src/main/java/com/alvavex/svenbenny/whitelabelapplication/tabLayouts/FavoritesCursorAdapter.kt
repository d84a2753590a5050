/*
 * Binds the rows of a favorites cursor to bookmark cards in a RecyclerView, each showing a
 * thumbnail, a title and a remove button. onAttachedToRecyclerView captures the context, and
 * onCreateViewHolder builds the login preferences and image options; onBindViewHolder reads both.
 * Binding picks a thumbnail source: a local file path, or the cover URL of the matching product in
 * IssueManager's filtered list. When OAuth is enabled and the user has an issue list, rows for
 * other issues are hidden. Removal goes to the host context as FavoriteCallbacks, is posted on
 * EventBus and is stored as an analytics record.
 */
package com.alvavex.svenbenny.whitelabelapplication.tabLayouts

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.alvavex.svenbenny.applib.LibraryItemInfo
import com.alvavex.svenbenny.applib.favorites.FavoritesDatabaseHelper
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents
import com.alvavex.svenbenny.mibkit.events.FavoriteEvent
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.IssueIdFromPath
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.R
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer

import de.greenrobot.event.EventBus

import java.io.File

/**
 * mPositionsToDelete holds cursor positions that are drawn with the selected background. The
 * adapter keeps the caller's list reference, so the caller's changes show up on the next bind of
 * that row.
 */
class FavoritesCursorAdapter
(var mPositionsToDelete: ArrayList<Int>) : BaseCursorAdapter<FavoritesCursorAdapter.FavoritesViewHolder>(null) {
    // Stays null until onAttachedToRecyclerView runs. A bind before then throws at the !! on the
    // OAuth check and at the background colour lookup.
    var context: Context? = null
    // Rebuilt on every onCreateViewHolder call, and the last build wins. It is read by every
    // displayImage call in onBindViewHolder.
    var displayImageOptions: DisplayImageOptions? = null
    // Created in onCreateViewHolder. While it is null, the role check below yields null and the
    // row is shown without filtering.
    private var mLoginPreferences: LoginPreferences? = null
    // Holds only the most recently inflated item view, overwritten on each onCreateViewHolder
    // call.
    var view: View? = null
    companion object {
        /**
         * Ends the portrait thumbnail file name. For example, issueid "a/b" and verticalid "v1"
         * give "a/b/verticals/v1/thumbnails/v1_stwt_00.jpg" when File.separator is '/'.
         */
        private val PORTRAIT_SUFFIX = "_stwt_00.jpg"
    }

    // Takes the context from the RecyclerView so that binding can read resources, colours and the
    // FavoriteCallbacks host.
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        context = recyclerView.context
    }

    // Filtering applies only when the app_enable_oauth flag is true, a role is set and the issue
    // id list is non-empty. Every other combination falls through to the same thumbnail logic,
    // which is repeated in four branches, so a change to it must be made in each.
    override fun onBindViewHolder(holder: FavoritesViewHolder, cursor: Cursor) {
        val type = cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_TYPE))
        val issueid = cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_ISSUE_ID))
        val verticalid = cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_VERTICAL_ID))
        val issueType = cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_ISSUE_TYPE))
        // Set when the bookmark belongs to an issue the signed-in user has no access to
        var isHidden = false
        // When the flag is false, the row is always shown and goes straight to the thumbnail logic
        // at the bottom.
        if (context?.resources?.getBoolean(R.bool.app_enable_oauth)!!) {
            // A null role, including one from unset preferences, means no issue filtering for this
            // row.
            if (mLoginPreferences?.oauthUserRole != null) {
                val issueIds = mLoginPreferences?.issueIds
                // A null or empty list is treated as no restriction, not as no access.
                if (issueIds != null && issueIds.isNotEmpty()) {
                    // The match is an exact string compare against the whole COLUMN_ISSUE_ID
                    // value.
                    if (issueIds.contains(issueid)) {
                        // 1 means the issue can be read from a local path; any other value goes to
                        // the remote cover URL.
                        if (cursor.getInt(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_ISSUE_AVAILABLE)) == 1) {
                            var path: String?
                            if (Integer.valueOf(type) == 1) {
                                val libraryItem = LibraryItemInfo()
                                libraryItem.fillFromPath(issueid)
                                path = libraryItem.thumbNailPath
                            } else {
                                path = "" + issueid + File.separator + "verticals" + File.separator + verticalid + File.separator + "thumbnails" + File.separator + verticalid + PORTRAIT_SUFFIX
                            }
                            // For PDF issues this replaces whichever path was computed above with
                            // issueid/verticalid, so the path is never null here.
                            if (issueType == "pdf")
                                path = "" + issueid + '/' + verticalid
                            // Null only when type is 1 and LibraryItemInfo gives no thumbNailPath.
                            if (path == null) {
                                // Keeps the text after the last '/', so "x/y/123" gives "123".
                                // With no '/' present, lastIndexOf returns -1, the start index
                                // becomes 0 and the whole string is kept.
                                val idOfIssue = issueid.substring(issueid.lastIndexOf('/') + 1)
                                // The !! throws if the product list or its filteredData is null.
                                // Only the first product whose id string equals idOfIssue is
                                // shown; if none matches, no image is requested.
                                for (model in IssueManager.getInstance()?.productList?.filteredData!!) {
                                    if (model.id.toString() == idOfIssue) {
                                        ImageLoader.getInstance().displayImage(model.coverUrl, holder.imageView, displayImageOptions)
                                        break
                                    }
                                }
                            } else ImageLoader.getInstance().displayImage("file:///$path", holder.imageView, displayImageOptions)
                        } else {
                            // For unavailable issues, only the remote cover URL is used.
                            val idOfIssue = issueid.substring(issueid.lastIndexOf('/') + 1)
                            for (model in IssueManager.getInstance()?.productList?.filteredData!!) {
                                if (model.id.toString() == idOfIssue) {
                                    ImageLoader.getInstance().displayImage(model.coverUrl, holder.imageView, displayImageOptions)
                                    break
                                }
                            }
                        }
                    } else {
                        // A recycled holder keeps these GONE states until a later bind of a shown
                        // row sets them back to VISIBLE.
                        holder.childView.visibility = View.GONE
                        holder.imageView.visibility = View.GONE
                        holder.textView.visibility = View.GONE
                        holder.removeButton.visibility = View.GONE
                        // This hides the item view of this holder.
                        holder.itemView.visibility = View.GONE
                        // Marks the row so that the block below neither resets visibility nor sets
                        // a new remove listener for it.
                        isHidden = true
                    }
                } else {
                    // Same thumbnail logic as above, used when the signed-in user has no issue
                    // list to filter by.
                    if (cursor.getInt(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_ISSUE_AVAILABLE)) == 1) {
                        var path: String?
                        if (Integer.valueOf(type) == 1) {
                            val libraryItem = LibraryItemInfo()
                            libraryItem.fillFromPath(issueid)
                            path = libraryItem.thumbNailPath
                        } else {
                            path = "" + issueid + File.separator + "verticals" + File.separator + verticalid + File.separator + "thumbnails" + File.separator + verticalid + PORTRAIT_SUFFIX
                        }
                        if (issueType == "pdf")
                            path = "" + issueid + '/' + verticalid
                        if (path == null) {
                            val idOfIssue = issueid.substring(issueid.lastIndexOf('/') + 1)
                            for (model in IssueManager.getInstance()?.productList?.filteredData!!) {
                                if (model.id.toString() == idOfIssue) {
                                    ImageLoader.getInstance().displayImage(model.coverUrl, holder.imageView, displayImageOptions)
                                    break
                                }
                            }
                        } else ImageLoader.getInstance().displayImage("file:///$path", holder.imageView, displayImageOptions)
                    } else {
                        val idOfIssue = issueid.substring(issueid.lastIndexOf('/') + 1)
                        for (model in IssueManager.getInstance()?.productList?.filteredData!!) {
                            if (model.id.toString() == idOfIssue) {
                                ImageLoader.getInstance().displayImage(model.coverUrl, holder.imageView, displayImageOptions)
                                break
                            }
                        }
                    }
                }

            } else {
                // Same thumbnail logic, used when no OAuth role is stored.
                if (cursor.getInt(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_ISSUE_AVAILABLE)) == 1) {
                    var path: String?
                    if (Integer.valueOf(type) == 1) {
                        val libraryItem = LibraryItemInfo()
                        libraryItem.fillFromPath(issueid)
                        path = libraryItem.thumbNailPath
                    } else {
                        path = "" + issueid + File.separator + "verticals" + File.separator + verticalid + File.separator + "thumbnails" + File.separator + verticalid + PORTRAIT_SUFFIX
                    }
                    if (issueType == "pdf")
                        path = "" + issueid + '/' + verticalid
                    if (path == null) {
                        val idOfIssue = issueid.substring(issueid.lastIndexOf('/') + 1)
                        for (model in IssueManager.getInstance()?.productList?.filteredData!!) {
                            if (model.id.toString() == idOfIssue) {
                                ImageLoader.getInstance().displayImage(model.coverUrl, holder.imageView, displayImageOptions)
                                break
                            }
                        }
                    } else ImageLoader.getInstance().displayImage("file:///$path", holder.imageView, displayImageOptions)
                } else {
                    val idOfIssue = issueid.substring(issueid.lastIndexOf('/') + 1)
                    for (model in IssueManager.getInstance()?.productList?.filteredData!!) {
                        if (model.id.toString() == idOfIssue) {
                            ImageLoader.getInstance().displayImage(model.coverUrl, holder.imageView, displayImageOptions)
                            break
                        }
                    }
                }
            }
        } else {
            // Same thumbnail logic, used when OAuth is disabled in resources.
            if (cursor.getInt(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_ISSUE_AVAILABLE)) == 1) {
                var path: String?
                if (Integer.valueOf(type) == 1) {
                    val libraryItem = LibraryItemInfo()
                    libraryItem.fillFromPath(issueid)
                    path = libraryItem.thumbNailPath
                } else {
                    path = "" + issueid + File.separator + "verticals" + File.separator + verticalid + File.separator + "thumbnails" + File.separator + verticalid + PORTRAIT_SUFFIX
                }
                if (issueType == "pdf")
                    path = "" + issueid + '/' + verticalid
                if (path == null) {
                    val idOfIssue = issueid.substring(issueid.lastIndexOf('/') + 1)
                    for (model in IssueManager.getInstance()?.productList?.filteredData!!) {
                        if (model.id.toString() == idOfIssue) {
                            ImageLoader.getInstance().displayImage(model.coverUrl, holder.imageView, displayImageOptions)
                            break
                        }
                    }
                } else ImageLoader.getInstance().displayImage("file:///$path", holder.imageView, displayImageOptions)
            } else {
                val idOfIssue = issueid.substring(issueid.lastIndexOf('/') + 1)
                for (model in IssueManager.getInstance()?.productList?.filteredData!!) {
                    if (model.id.toString() == idOfIssue) {
                        ImageLoader.getInstance().displayImage(model.coverUrl, holder.imageView, displayImageOptions)
                        break
                    }
                }
            }
        }

        // Every view is set back to VISIBLE because a recycled holder may have been hidden by an
        // earlier bind.
        if (!isHidden) {
            holder.itemView.visibility = View.VISIBLE
            holder.childView.visibility = View.VISIBLE
            holder.imageView.visibility = View.VISIBLE
            holder.textView.visibility = View.VISIBLE
            holder.removeButton.visibility = View.VISIBLE
            val name = cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_BOOKMARK_NAME))
            holder.textView.text = name

            // The lambda captures issueid, verticalid and this position at bind time. A click
            // therefore reports this row's values even after the cursor has moved to another row.
            val vertical_position = cursor.getInt(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_VERTICAL_NUM))
            // Replaces any earlier listener on this holder. The cast throws ClassCastException if
            // the RecyclerView's context does not implement FavoriteCallbacks.
            holder.removeButton.setOnClickListener {
                (context as FavoriteCallbacks).onFavoriteRemoved(issueid, verticalid)

                // Notify subscribers about the removed bookmark
                val favoriteEvent = FavoriteEvent()
                favoriteEvent.mType = 2
                favoriteEvent.mIssueID = issueid
                favoriteEvent.mVerticalID = verticalid
                favoriteEvent.mVerticalPosition = vertical_position
                EventBus.getDefault().post(favoriteEvent)

                //Analytics Event
                val mEventObj = VerticalEvents()
                // The event id is looked up by the name "Remove bookmark".
                mEventObj.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("Remove bookmark")
                mEventObj.vertical_id = verticalid
                // Stores the id from IssueIdFromPath applied to the issueid column value, not the
                // raw value.
                mEventObj.issue_id = IssueIdFromPath.getIssueID(issueid)
                PushEventInDB.getInstance().insertInDB(context, mEventObj)
            }
        }

        // Runs for hidden rows too. The test uses the row's cursor position, so positions in the
        // list must be cursor positions.
        if (mPositionsToDelete.contains(cursor.position)) {
            // The !! throws if the adapter has not been attached to a RecyclerView yet.
            holder.childView.setBackgroundColor(ContextCompat.getColor(context!!, R.color.list_item_selected_state))
        } else {
            holder.childView.setBackgroundColor(ContextCompat.getColor(context!!, R.color.brand_background_color))
        }
    }

    // Runs once per new holder, so the preferences and image options are rebuilt each time and
    // shared by all holders.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoritesViewHolder {
        mLoginPreferences = LoginPreferences(parent.context)
        val opt_builder = DisplayImageOptions.Builder()
        // Shown when loading a thumbnail or cover fails.
        opt_builder.showImageOnFail(R.drawable.favorites_in_cloud)
        opt_builder.bitmapConfig(Bitmap.Config.ARGB_8888)
        // Cached on disk so that remote covers are not fetched again.
        opt_builder.cacheOnDisk(true)

        // getDimension returns pixels as a float, and toInt truncates it, so 12.7 becomes a corner
        // radius of 12.
        val pixels = parent.context.resources.getDimension(R.dimen.favorites_issue_image_round)
        opt_builder.displayer(RoundedBitmapDisplayer(pixels.toInt()))
        displayImageOptions = opt_builder.build()
        view = LayoutInflater.from(parent.context).inflate(R.layout.favorites_bookmark_items, parent, false)
        return FavoritesViewHolder(view!!)
    }

    // Only delegates to the base class and adds no behaviour.
    override fun swapCursor(newCursor: Cursor?) {
        super.swapCursor(newCursor)
    }


    // Looks up the four child views once per inflated layout. If one of these ids is missing from
    // the inflated layout, findViewById returns null, and assigning it to the non-null property
    // throws when the holder is built.
    class FavoritesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.child_item_title)
        val imageView: ImageView = itemView.findViewById(R.id.img_child_item)
        val removeButton: ImageView = itemView.findViewById(R.id.child_item_remove_button)
        val childView: RelativeLayout = itemView.findViewById(R.id.child_item)
    }
}
