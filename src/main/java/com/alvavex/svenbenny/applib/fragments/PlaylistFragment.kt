/*
 * Hosts a PlaylistView full screen and hands it the player it should drive. The player is kept in
 * a field as well as passed to the view. A player set before onCreateView reaches the view when
 * the view is inflated, and one set later reaches it at once. onDestroyView drops the view
 * reference so that later calls only update the field.
 */
package com.alvavex.svenbenny.applib.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.views.PlaylistView
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer

/**
 * Full-screen form of the playlist (PlaylistDialog is the windowed one): a PlaylistView driving
 * the given PlaylistPlayer. The player may be supplied before or after the view exists.
 */
class PlaylistFragment : Fragment() {
    /**
     * Kept so that a view created after setPlayer still receives the player.
     */
    private var player: PlaylistPlayer? = null
    private var playlistView: PlaylistView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_playlist, container, false)
        playlistView = view.findViewById(R.id.playlistView)
        // The view is found just above; a null player is passed through as is.
        playlistView!!.setPlayer(player)
        return view
    }

    override fun onDestroyView() {
        // After this, setPlayer only stores the player until a new view is made.
        playlistView = null
        super.onDestroyView()
    }

    /**
     * Safe to call at any point in the lifecycle: with no view alive, the call only updates the
     * field.
     */
    fun setPlayer(player: PlaylistPlayer?) {
        this.player = player
        playlistView?.setPlayer(player)
    }

    companion object {
        fun newInstance(): PlaylistFragment {
            val fragment = PlaylistFragment()
            // Retained like PlaylistDialog, so the player survives configuration changes.
            fragment.retainInstance = true
            return fragment
        }
    }
}
