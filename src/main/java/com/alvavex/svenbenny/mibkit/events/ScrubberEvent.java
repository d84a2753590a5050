/*
 * mAction holds the raw word and stays null until the sender sets it.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * Show ("on") or hide ("off") the scrubber.
 */
public class ScrubberEvent {
    public String mAction = null;
}
