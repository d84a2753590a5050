/*
 * Immutable snapshot of download progress for one page, holding the amount done and the total as
 * longs. The constructor stores both as given, without checking their sign or how they relate.
 */
package com.alvavex.semblekit.events;

public class DownloadProgressEvent {

    public final long progress;
    public final long total;
    public final String pageId;

    public DownloadProgressEvent(long progress, long total, String pageId) {
        this.progress = progress;
        this.total = total;
        this.pageId = pageId;
    }

    @Override
    public String toString() {
        return "DownloadProgressEvent{" +
                "progress=" + progress +
                ", total=" + total +
                ", pageId='" + pageId + '\'' +
                '}';
    }
}
