/*
 * The constructor fills the title, URL and auto-update flag in public fields; the URL is stored as
 * given, and neither its scheme nor its target is checked.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

/**
 * Asks the activity to open HTML content at url (a file:// index.html) under the screen title; isAutoUpdate marks a single-issue update.
 */
public class OpenHtmlContentEvent {
    public String title;
    public String url;
    public boolean isAutoUpdate;

    public OpenHtmlContentEvent(String title, String url, boolean isAutoUpdate) {
        this.title = title;
        this.url = url;
        this.isAutoUpdate = isAutoUpdate;
    }
}
