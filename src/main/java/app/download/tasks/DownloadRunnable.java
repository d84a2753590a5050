/*
 * Holds the shared state of one issue download and the loop that fetches a list of archive entries
 * through Pinch. A subclass sets totalSize and calls download one or more times. It receives
 * throttled reports through onProgress, and progress keeps adding up across those calls.
 */
package app.download.tasks;

import android.os.SystemClock;

import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;

import guru.benson.pinch.ExtendedZipEntry;
import guru.benson.pinch.Pinch;

import java.io.IOException;
import java.util.List;

/**
 * Base of the service's queued downloads: fetches entries of a remote issue archive and reports
 * progress at most every MIBDownloadService.UPDATE_RATE ms.
 */
public abstract class DownloadRunnable implements Runnable {
    public final MIBDownloadService service;
    public final String issueUrl;
    public final String userAgent;
    public final String downloadDirectory;
    public final String cacheDirectory;
    public final boolean previewEnabled;
    public final boolean productPreviewEnabled;
    public final boolean productEntitled;
    public final int productPreviewIndex;
    /**
     * Volatile, so a read from another thread sees the latest byte count. totalSize stays -1 until
     * a subclass sets it.
     */
    public volatile long progress = 0;
    public volatile long totalSize = -1;
    private long mLastUpdate;

    protected DownloadRunnable(MIBDownloadService service, String issueUrl, String userAgent, String downloadDirectory, String cacheDirectory,
                               boolean previewEnabled, boolean productPreviewEnabled, boolean productEntitled, int productPreviewIndex) {
        this.service = service;
        this.issueUrl = issueUrl;
        this.userAgent = userAgent;
        this.downloadDirectory = downloadDirectory;
        this.cacheDirectory = cacheDirectory;
        this.previewEnabled = previewEnabled;
        this.productPreviewEnabled = productPreviewEnabled;
        this.productEntitled = productEntitled;
        this.productPreviewIndex = productPreviewIndex;
    }

    /** An unentitled interactive preview fetches only the first productPreviewIndex verticals. */
    protected boolean isPartialDownload() {
        // The same condition under which ArchiveEntryExtractor splits extraction into its two
        // preview passes.
        return previewEnabled && productPreviewEnabled && !productEntitled && productPreviewIndex > 0;
    }

    protected void download(Pinch pinch, List<ExtendedZipEntry> entries, String directory) throws IOException, InterruptedException {
        for (ExtendedZipEntry entry : entries) {
            pinch.downloadFile(entry, directory);
            // Progress moves by a whole entry's size once that entry is fetched, so nothing is
            // reported partway through a file.
            progress += entry.getSize();
            long now = SystemClock.uptimeMillis();
            // The equality pushes the last report past the throttle. For example, entries of 100
            // and 200 bytes against a totalSize of 300 reach 300 and report it even within
            // UPDATE_RATE.
            if (now - mLastUpdate >= MIBDownloadService.UPDATE_RATE || progress == totalSize) {
                mLastUpdate = now;
                onProgress(progress, totalSize);
            }
        }
    }

    /**
     * Sums the entry sizes, and an empty list gives 0.
     */
    protected static long size(List<ExtendedZipEntry> entries) {
        long size = 0;
        for (ExtendedZipEntry entry : entries) {
            size += entry.getSize();
        }
        return size;
    }

    protected abstract void onProgress(long bytesDownloaded, long totalBytes);
}
