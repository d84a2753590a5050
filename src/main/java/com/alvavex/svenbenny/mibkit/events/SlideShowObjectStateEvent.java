/*
 * Plain holder; show stays false until the sender sets it.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * Start the auto-play slideshows of the first vertical shown.
 */
public class SlideShowObjectStateEvent {
    public boolean show = false;
}
