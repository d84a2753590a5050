/*
 * The constructor fills the five public fields in argument order: title, path, fileName, position,
 * isAutoUpdate. Nothing is validated, so a negative position or a null fileName reaches the
 * receiver unchanged.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

/**
 * Asks the activity to open the PDF content in the folder path, named fileName, at page position; isAutoUpdate marks a single-issue update.
 */
public class OpenPdfContent {
    public String title;
    public String path;
    public String fileName;
    public int position;
    public boolean isAutoUpdate;

    public OpenPdfContent(String title, String path, String fileName, int position, boolean isAutoUpdate) {
        this.title = title;
        this.path = path;
        this.fileName = fileName;
        this.position = position;
        this.isAutoUpdate = isAutoUpdate;
    }
}
