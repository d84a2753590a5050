/*
 * Hosts a PlaylistView in a retained dialog fragment without a title. The player may be set before
 * or after the view exists. setPlayer stores the player and forwards it to a live view, and
 * onCreateView passes the stored player to each newly inflated view.
 */
package com.alvavex.svenbenny.applib.views

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer

class PlaylistDialog : DialogFragment() {

    private var player: PlaylistPlayer? = null
    private var playlistView: PlaylistView? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.run {
            attributes?.windowAnimations =
                R.style.PlaylistAnimationStyle
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_playlist, container, false) as ViewGroup
        playlistView = view.findViewById(R.id.playlistView)
        playlistView!!.setPlayer(player)
        Log.d("PD","player count: ${player?.count()}")
        return view
    }

    override fun onDestroyView() {
        // For a retained fragment, clearing the dismiss message stops the dialog's teardown here
        // from posting a dismiss.
        if (dialog != null && retainInstance)
            dialog?.setDismissMessage(null)
        super.onDestroyView()
    }

    fun setPlayer(player: PlaylistPlayer?) {
        this.player = player
        // playlistView is null until onCreateView has run; onCreateView then passes the stored
        // player on.
        playlistView?.setPlayer(this.player)
        Log.d("PD","player count: ${this.player?.count()} view==null: ${playlistView==null}")
    }

    companion object {
        fun newInstance():PlaylistDialog {
            val d = PlaylistDialog()
            d.setStyle(STYLE_NO_TITLE,0)
            // Keeps the fragment, and the player it holds, across configuration changes.
            d.retainInstance = true
            return d
        }
    }
}
