/*
 * Plain event holding one public loadUrl flag, set at construction and mutable afterwards.
 */
package com.alvavex.svenbenny.applib.events;

/**
 * Asks the login dialog to load the login URL when loadUrl is set.
 */
public class LoadUrlAlvaVexLoginDialogEvent {
    public boolean loadUrl;

    public LoadUrlAlvaVexLoginDialogEvent(boolean loadUrl) {
        this.loadUrl = loadUrl;
    }
}
