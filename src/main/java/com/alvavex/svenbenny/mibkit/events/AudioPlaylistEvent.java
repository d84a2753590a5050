/*
 * Plain fields, all unset by default; a receiver reads mAction, mUri and mLoop.
 */
package com.alvavex.svenbenny.mibkit.events;

import android.net.Uri;

/**
 * Controls the audio playlist: mAction play|pause|stop|..., on mUri (null: the current item).
 */
public class AudioPlaylistEvent {
    public Uri mUri = null;
    public String mAction = null;
    public boolean mLoop = false;
}
