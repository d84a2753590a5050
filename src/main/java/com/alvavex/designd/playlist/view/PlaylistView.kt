/*
 * Shows a PlaylistPlayer's tracks as a list with a media controller, and keeps the highlighted row
 * in step with playback. After inflation, onFinishInflate finds the list and the controller and
 * wires row taps and buttons to the player. setPlayer later swaps the player, moves the state
 * listener over and refills the adapter. Once registered as the player's listener, onStart,
 * onPause and onStop each push the current index into the adapter and refresh the controller. The
 * inner adapter reads the player's playing state to pick the play or pause icon for the
 * highlighted row.
 */
package com.alvavex.designd.playlist.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer
import com.alvavex.svenbenny.mibkit.utils.MediaMetaData
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import com.alvavex.svenbenny.mibkit.views.AlvavexMediaControllerView

class PlaylistView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    LinearLayout(context,attrs,defStyle), AlvavexMediaPlayer.OnMediaStateChangedListener  {

    companion object {
        private const val TAG = "PlaylistView"
    }

    /**
     * Only changed through setPlayer, which also moves the state listener; null means no playlist
     * and no highlight.
     */
    private var player: PlaylistPlayer? = null
    private var playlistListView: ListView? = null
    private var playlistAdapter: PlaylistAdapter? = null
    private var mediaController: AlvavexMediaControllerView? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        if (isInEditMode) return

        // setPlayer dereferences mediaController, which is looked up below, so setPlayer must only
        // be called after this method has run.
        playlistListView = findViewById(R.id.playlistList)
        val metas = ArrayList<MediaMetaData>()
        // Fills the list only if a player was already set; otherwise the list starts empty and
        // setPlayer adds the items. With a count of 0 the range 0..-1 is empty, so nothing is
        // added.
        player?.run {
            for (i in 0..(count()-1)) {
                val d = getMetadata(i)
                metas.add(d)
            }
        }
        playlistAdapter = PlaylistAdapter(context, R.layout.playlist_item, metas)

        playlistListView!!.adapter = playlistAdapter

        playlistListView!!.onItemClickListener = AdapterView.OnItemClickListener {
                _: AdapterView<*>, _: View, position: Int, _: Long ->
            player?.run {
                // Tapping the row that is already loaded toggles between pause and play; tapping
                // any other row starts that track.
                if (currentItemIndex == position) {
                    if (isPlaying)
                        pause()
                    else
                        start()
                } else
                    play(position)
            }
        }

        mediaController = findViewById(R.id.playlistMediaController)
        mediaController!!.run {
            setMediaPlayer(player)
            setPrevNextListeners ({
                player?.playNext()
            },
            {
                player?.playPrevious()
            })

            // Highlights the current track at once instead of waiting for the next state callback.
            player?.run { playlistAdapter?.setPlayingIndex(currentItemIndex) }
            setPlayPauseButtonListener ({
                player?.run {
                    // Before anything is loaded there is nothing to resume, so the button starts
                    // the next track instead.
                    if (isInitialized)
                        doPauseResume()
                    else
                        playNext()
                }
            })
            forceUpdate()
        }
    }

    /**
     * Re-highlights the current row, or clears the highlight with -1 when no player is set.
     * onPause and onStop do the same, so every state change redraws the row icon and the
     * controller.
     */
    override fun onStart(mmp: AlvavexMediaPlayer) {
        player?.let {
            playlistAdapter!!.setPlayingIndex(it.currentItemIndex)
        } ?: playlistAdapter!!.setPlayingIndex(-1)
        mediaController!!.forceUpdate()
    }

    override fun onPause(mmp: AlvavexMediaPlayer) {
        player?.let {
            playlistAdapter!!.setPlayingIndex(it.currentItemIndex)
        } ?: playlistAdapter!!.setPlayingIndex(-1)
        mediaController!!.forceUpdate()
    }

    override fun onStop(mmp: AlvavexMediaPlayer) {
        player?.let {
            playlistAdapter!!.setPlayingIndex(it.currentItemIndex)
        } ?: playlistAdapter!!.setPlayingIndex(-1)
        mediaController!!.forceUpdate()
    }

    fun setPlayer(player: PlaylistPlayer?) {
        // Detaches from the old player first so that it no longer calls back into this view.
        this.player?.run {
            setOnMediaStateChangedListener(null)
        }
        this.player = player
        this.player?.run {
            setOnMediaStateChangedListener(this@PlaylistView)
        }

        // Skipped while the adapter is still null before inflation. clear() runs even for a null
        // player, which leaves an empty list with no highlight.
        playlistAdapter?.run {
            clear()
            player?.let {
                val metas = ArrayList<MediaMetaData>()
                for (i in 0..(it.count()-1)) {
                    metas.add(it.getMetadata(i))
                }
                addAll(metas)
                setPlayingIndex(it.currentItemIndex)
            }
        }
        mediaController!!.setMediaPlayer(this.player)
    }

    /**
     * Declared inner so that getView can read the view's current player when choosing the play or
     * pause icon.
     */
    inner class PlaylistAdapter(
        context: Context,
        resource: Int,
        val items: ArrayList<MediaMetaData>
    ) :
        ArrayAdapter<MediaMetaData>(context, resource, items) {
        /**
         * Index of the highlighted row; -1 matches no position, so no row is highlighted.
         */
        private var selectedPosition:Int = -1

        fun setPlayingIndex(index:Int) {
            selectedPosition = index
            // Redraws the visible rows, so the old highlight is removed and the new one is drawn.
            notifyDataSetChanged()
        }

        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            // Reuses a recycled row when one is given. Every field below is set on each call, so
            // nothing stale is left over from the row's last position.
            val view = view?: LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false)!!
            val res = resources
            val metaData = items[position]
            val topLine = view.findViewById<TextView>(R.id.playlistItemTextTopLine)
            topLine.text = metaData.mTitle?: res.getString(R.string.playlist_unknown_title)
            val bottomLine = view.findViewById<TextView>(R.id.playlistItemTextBottomLine)
            // Builds "artist separator album" and substitutes the unknown strings for whichever
            // part is null; for example, a null artist with album X gives the unknown-artist
            // string, the separator, then X.
            bottomLine.text = metaData.mArtist?.let {
                val s = "$it ${res.getString(R.string.playlist_artist_album_separator)} "
                metaData.mAlbum?.let {
                    "$s$it"
                } ?: "$s${res.getString(R.string.playlist_unknown_album)}"
            } ?: metaData.mAlbum?.let {
                "${res.getString(R.string.playlist_unknown_artist)} " +
                        "${res.getString(R.string.playlist_artist_album_separator)} $it"
            } ?: "${res.getString(R.string.playlist_unknown_artist)} " +
                    "${res.getString(R.string.playlist_artist_album_separator)} " +
                    res.getString(R.string.playlist_unknown_album)
            // mDuration is read as milliseconds; text that does not parse as an int shows as
            // 00:00.
            val dur = try {
                Integer.valueOf(metaData.mDuration)
            } catch (e: NumberFormatException) { 0 }
            // For example, 3725000 gives 3725 s: hours 1, minutes 62 % 60 = 2, seconds 5, shown as
            // 1:02:05. 245000 gives 04:05.
            val minutes = dur / 1000 / 60 % 60
            val hours = dur / 1000 / 3600
            val seconds = (dur / 1000) % 60
            val time = if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds) else
                "%02d:%02d".format(minutes, seconds)
            val totalTime = view.findViewById<TextView>(R.id.playlistItemTotalTime).apply {
                text = time
            }
            val playingIndicator = view.findViewById<ImageView>(R.id.playlistItemPlayingIndicator)
            // Normal text color, replaced by the selected color only on the highlighted row.
            var textResource = res.getColor(R.color.playlist_text)
            if (selectedPosition==position) {
                if (player?.isPlaying == true) {
                    playingIndicator.visibility = View.VISIBLE
                    playingIndicator.setImageDrawable(
                        VectorDrawableCompat.create(resources, R.drawable.ic_pause_black_24dp, null))
                } else {
                    playingIndicator.visibility = View.VISIBLE
                    playingIndicator.setImageDrawable(
                        VectorDrawableCompat.create(resources, R.drawable.ic_play_arrow_black_24dp, null))
                }
                view.setBackgroundColor(res.getColor(R.color.playlist_item_selected))
                view.layoutParams.height = res.getDimension(R.dimen.playlistItem_height_selected).toInt()
                topLine.isSelected = true
                textResource = res.getColor(R.color.playlist_text_selected)
                bottomLine.isSelected = true
            } else {
                // Resets everything the selected branch changes, because this row may be a
                // recycled, previously highlighted one.
                playingIndicator.visibility = View.INVISIBLE
                view.setBackgroundColor(Color.TRANSPARENT)
                view.layoutParams.height = res.getDimension(R.dimen.playlistItem_height_unselected).toInt()
                topLine.isSelected = false
                bottomLine.isSelected = false
            }
            topLine.setTextColor(textResource)
            bottomLine.setTextColor(textResource)
            totalTime.setTextColor(textResource)
            return view
        }
    }


}
