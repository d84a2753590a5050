package com.alvavex.svenbenny.applib.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView.OnItemClickListener
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer
import com.alvavex.svenbenny.mibkit.utils.MediaMetaData
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import com.alvavex.svenbenny.mibkit.views.AlvavexMediaControllerView

class PlaylistView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle), AlvavexMediaPlayer.OnMediaStateChangedListener {
    // View elements in this Layout
    private var mMediaController: AlvavexMediaControllerView? = null
    private var mPlaylistListView: ListView? = null

    // Adapter needed for the ListView
    private var mPlaylistAdapter: PlaylistAdapter? = null

    // Player to control
    private var mPlayer: PlaylistPlayer? = null

    inner class PlaylistAdapter : ArrayAdapter<MediaMetaData?> {
        /**
         * The same list is handed to the ArrayAdapter, so clear() and addAll() on the adapter also
         * change this list, which getView reads by position.
         */
        private val mItems: ArrayList<MediaMetaData>

        // Index of the item to be highlighted
        private var selectedIndex = 0

        constructor(context: Context, textViewResourceId: Int, mItems: ArrayList<MediaMetaData>) : super(context, textViewResourceId, mItems) {
            this.mItems = mItems
        }

        /**
         * Every change redraws the list so the highlight, height and colors follow the new index.
         */
        fun setSelectedIndex(index: Int) {
            LogUtils.d(LOG_TAG, "setSelectedIndex $index")
            selectedIndex = index
            notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                val vi = LayoutInflater.from(this.context)
                view = vi.inflate(R.layout.playlist_item, parent, false)
            }
            val resources = resources

            // Populate the elements in the view based on the item this view represents
            // from the items array
            val item = mItems[position]
            val textView = view!!.findViewById<View>(R.id.playlistItemTextTopLine) as TextView
            if (item.mTitle != null) {
                textView.text = item.mTitle
            } else {
                textView.text = resources.getString(R.string.playlist_unknown_title)
            }
            val textView2 = view.findViewById<View>(R.id.playlistItemTextBottomLine) as TextView
            val subTitle: String
            subTitle = if (item.mArtist != null) {
                if (item.mAlbum != null) {
                    (item.mArtist + " " + resources.getString(R.string.playlist_artist_album_separator) + " "
                            + item.mAlbum)
                } else {
                    (item.mArtist + " " + resources.getString(R.string.playlist_artist_album_separator) + " "
                            + resources.getString(R.string.playlist_unknown_album))
                }
            } else {
                if (item.mAlbum != null) {
                    (resources.getString(R.string.playlist_unknown_artist) + " "
                            + resources.getString(R.string.playlist_artist_album_separator) + " " + item.mAlbum)
                } else {
                    (resources.getString(R.string.playlist_unknown_artist) + " "
                            + resources.getString(R.string.playlist_artist_album_separator) + " "
                            + resources.getString(R.string.playlist_unknown_album))
                }
            }
            textView2.text = subTitle
            var duration = 0
            try {
                // A missing or non-numeric duration leaves the value at 0, so the row shows
                // "00:00" instead of failing.
                duration = Integer.valueOf(item.mDuration)
            } catch (ignored: NumberFormatException) {
            }
            // The duration is taken as milliseconds; integer division drops the remainder, so
            // 61999 becomes 61 seconds.
            duration /= 1000
            val seconds = duration % 60
            val minutes = duration / 60 % 60
            val hours = duration / 60 / 60
            val durationText: String
            // Hours appear only when present: 3725 seconds gives "1:02:05", while 125 seconds
            // gives "02:05".
            durationText = if (hours > 0) {
                String.format("%d:%02d:%02d", hours, minutes, seconds)
            } else {
                String.format("%02d:%02d", minutes, seconds)
            }
            val textView3 = view.findViewById<View>(R.id.playlistItemTotalTime) as TextView
            textView3.text = durationText
            val imageView = view.findViewById<View>(R.id.playlistItemPlayingIndicator) as ImageView
            // Starts with the normal color and is replaced only for the selected row, so recycled
            // rows never keep the selected color.
            var textColor = resources.getColor(R.color.playlist_text)

            // Change view height and background based on whether this item
            // is currently selected or not
            if (selectedIndex == position) {
                // If selected then background must be changed, increase the height of
                // the item to show more details about the media,
                // set textView selected to enable marquee
                if (mPlayer!!.isPlaying) {
                    imageView.visibility = VISIBLE
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.playlist_item_playing))
                } else {
                    imageView.visibility = INVISIBLE
                }

                // View must be get bigger when selected, background changed
                view.setBackgroundColor(resources.getColor(R.color.playlist_item_selected))
                // Height is set on every bind because rows are recycled; a row drawn selected and
                // reused for another item would otherwise keep the larger height.
                view.layoutParams.height = resources.getDimension(R.dimen.playlistItem_height_selected).toInt()
                // Selecting the TextView enables its marquee; unselected rows turn it off again
                // below.
                textView.isSelected = true
                textColor = resources.getColor(R.color.playlist_text_selected)
                textView2.isSelected = true
            } else {
                // If not selected, hide the play-indicator icon
                imageView.visibility = INVISIBLE

                // Clear background, set layout to be smaller and make textView
                // not selected to make marquee being unselected
                view.setBackgroundColor(Color.TRANSPARENT)
                // Resets the height a recycled row may have kept from being the selected one.
                view.layoutParams.height = resources.getDimension(R.dimen.playlistItem_height_unselected).toInt()
                textView.isSelected = false
                textView2.isSelected = false
            }

            // Set the text color of the three info lines (title, artist/album and duration text)
            // to the (maybe) special color for a selected item
            textView.setTextColor(textColor)
            textView2.setTextColor(textColor)
            textView3.setTextColor(textColor)
            return view
        }

    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Skip setup in the layout editor
        if (isInEditMode) {
            return
        }
        mPlaylistListView = findViewById<View>(R.id.playlistList) as ListView
        val metaDataArray = ArrayList<MediaMetaData>()
        // mPlayer is normally still null during inflation, so the list usually starts empty and is
        // filled later by setPlayer.
        if (mPlayer != null) {
            val count = mPlayer!!.count()
            for (i in 0 until count) {
                metaDataArray.add(mPlayer!!.getMetadata(i))
            }
        }
        mPlaylistAdapter = PlaylistAdapter(context, R.layout.playlist_item, metaDataArray)
        mPlaylistListView!!.adapter = mPlaylistAdapter
        mPlaylistListView!!.onItemClickListener = OnItemClickListener { parent, view, position, id ->
            if (mPlayer == null) return@OnItemClickListener
            // Tapping the current item toggles play and pause; any other row switches playback to
            // that item.
            if (mPlayer!!.currentItemIndex == position) {
                if (mPlayer!!.isPlaying) {
                    mPlayer!!.pause()
                } else {
                    mPlayer!!.start()
                }
            } else {
                mPlayer!!.play(position)
            }
        }
        mMediaController = findViewById<View>(R.id.playlistMediaController) as AlvavexMediaControllerView
        mMediaController!!.setMediaPlayer(mPlayer)
        // The first listener is taken as the next action and the second as the previous one, in
        // that order.
        mMediaController!!.setPrevNextListeners(View.OnClickListener {
            if (mPlayer != null) {
                mPlayer!!.playNext()
            }
        }, View.OnClickListener {
            if (mPlayer != null) {
                mPlayer!!.playPrevious()
            }
        })
        if (mPlayer != null) {
            mPlaylistAdapter!!.setSelectedIndex(mPlayer!!.currentItemIndex)
        }
        // Before the player is initialized there is nothing to resume, so the button starts
        // playback with playNext instead.
        mMediaController!!.setPlayPauseButtonListener(View.OnClickListener {
            if (mPlayer != null) {
                // doPauseResume is only safe once the player has prepared its media.
                if (mPlayer!!.isInitialized) {
                    mMediaController!!.doPauseResume()
                } else {
                    // Start the first item
                    mPlayer!!.playNext()
                }
            }
        })
        mMediaController!!.forceUpdate()
    }

    /**
     * The state callbacks assume setPlayer has run and inflation has finished; otherwise the !!
     * accesses throw.
     */
    override fun onPause(mmp: AlvavexMediaPlayer) {
        mPlaylistAdapter!!.setSelectedIndex(mPlayer!!.currentItemIndex)
        mMediaController!!.forceUpdate()
    }

    /**
     * Called by the player when the MediaPlayers are initialized (and before playback
     * starts). Marks the current item in the playlist view.
     */
    override fun onStart(mmp: AlvavexMediaPlayer) {
        LogUtils.d(LOG_TAG, "onStart")
        mPlaylistAdapter!!.setSelectedIndex(mPlayer!!.currentItemIndex)
        mMediaController!!.forceUpdate()
    }

    /**
     * Called by the player when the MediaPlayers are stopped.
     */
    override fun onStop(mmp: AlvavexMediaPlayer) {
        mPlaylistAdapter!!.setSelectedIndex(mPlayer!!.currentItemIndex)
        mMediaController!!.forceUpdate()
    }

    /**
     * Must detach this view from the old player first, so a replaced player can no longer call
     * back into this view.
     */
    fun setPlayer(player: PlaylistPlayer?) {
        // Uninstall old listener (if any)
        if (mPlayer != null) {
            mPlayer!!.setOnMediaStateChangedListener(null)
        }
        mPlayer = player
        if (mPlayer != null) {
            mPlayer!!.setOnMediaStateChangedListener(this)
        }

        // Refill the list and mark the current item
        if (mPlaylistAdapter != null) {
            // Clearing first keeps items from an earlier player from staying in the list.
            mPlaylistAdapter!!.clear()
            if (mPlayer != null) {
                val metaDataArray = ArrayList<MediaMetaData>()
                val count = mPlayer!!.count()
                for (i in 0 until count) {
                    metaDataArray.add(mPlayer!!.getMetadata(i))
                }
                mPlaylistAdapter!!.addAll(metaDataArray)
                // Sets the highlight after the items are added so the redraw marks the right row.
                mPlaylistAdapter!!.setSelectedIndex(mPlayer!!.currentItemIndex)
            }
        }

        // Update media controller
        if (mMediaController != null) {
            // Keeps the controller in step with the current player, including a null one.
            mMediaController!!.setMediaPlayer(mPlayer)
        }
    }

    companion object {
        /** Logging tag for debug output from this class.  */
        private val LOG_TAG = "PlaylistView"
    }
}
