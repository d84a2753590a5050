/*
 * Plain holder; the position stays -1 and the block id and action null until set.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * Scroll the vertical at mPosition to a block and run an action on it.
 */
public class ScrollToBlockEvent {
    public int mPosition = -1;
    public String mBlockID = null;
    public String mAction = null;
}
