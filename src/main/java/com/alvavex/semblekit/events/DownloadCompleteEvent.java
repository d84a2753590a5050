/*
 * Immutable event pairing a page id with the directory holding that page's downloaded content.
 * Both fields are set once in the constructor, and toString quotes the page id for logging.
 */
package com.alvavex.semblekit.events;

import java.io.File;

public class DownloadCompleteEvent {

    public final String pageId;
    public final File contentDirectory;

    public DownloadCompleteEvent(String pageId, File contentDirectory) {
        this.pageId = pageId;
        this.contentDirectory = contentDirectory;
    }

    @Override
    public String toString() {
        return "DownloadCompleteEvent{" +
                "pageId='" + pageId + '\'' +
                ", contentDirectory=" + contentDirectory +
                "}";
    }
}
