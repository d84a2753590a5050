/*
 * Listens to a MediaPlayer's info callbacks only to log them.
 */
package com.alvavex.semblekit.blockviews;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * Logs the player's info messages (buffering, rendering start...) and leaves them unhandled.
 */
public class InfoListener implements MediaPlayer.OnInfoListener {
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Logs at debug level under the video view's tag, with the info code and its extra value.
        Log.d("SembleVideoView", "Info: " + what + "," + extra);
        // Returning false lets the player carry on with its default handling.
        return false;
    }
}
