/*
 * Plain holder; show stays false until the sender sets it.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * The search page was shown (true) or hidden.
 */
public class SearchPageEvent {
    public boolean show = false;
}
