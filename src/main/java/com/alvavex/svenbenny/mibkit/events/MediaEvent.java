/*
 * Plain holder naming the media block and its action; both stay null until set.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * Play/pause/stop a media block of the current vertical.
 */
public class MediaEvent {
    public String mMediaId = null;
    public String mAction = null;
}
