/*
 * Pairs the bytes downloaded with the total bytes. Both fields are final, so an instance never
 * changes after it is created.
 */
package com.alvavex.svenbenny.mibkit.services.download;

/**
 * Bytes done and total of a download; -1 for both when nothing is downloading.
 */
public class DownloadProgress {
    public final long progress;
    public final long total;

    public DownloadProgress(long progress, long total) {
        this.progress = progress;
        this.total = total;
    }
}
