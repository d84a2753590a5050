/*
 * The only constructor fills all three public fields together and checks none of them, so a null
 * title or path reaches the receiver unchanged.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

/**
 * Asks the activity to open the grid content in the folder path under the screen title; isAutoUpdate marks a single-issue update.
 */
public class OpenGridContent {
    public String title;
    public String path;
    public boolean isAutoUpdate;

    public OpenGridContent(String title, String path, boolean isAutoUpdate) {
        this.title = title;
        this.path = path;
        this.isAutoUpdate = isAutoUpdate;
    }
}
