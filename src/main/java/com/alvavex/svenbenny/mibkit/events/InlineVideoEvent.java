/*
 * Plain holder; mPause stays false until the sender sets it.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * Pause the inline videos.
 */
public class InlineVideoEvent {
    public boolean mPause = false;
}
