/*
 * Plain event whose only state is the public loadUrl flag, set at construction.
 */
package com.alvavex.svenbenny.applib.events;

/**
 * Asks the login dialog to load the log-out URL when loadUrl is set.
 */
public class LoadLogOutUrlEvent {
    public boolean loadUrl;

    public LoadLogOutUrlEvent(boolean loadUrl) {
        this.loadUrl = loadUrl;
    }
}
