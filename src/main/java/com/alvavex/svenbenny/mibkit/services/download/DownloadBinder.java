/*
 * Gives bound clients a Binder that forwards issue download calls to MIBDownloadService.
 * downloadIssue records the full URL under its part before the first '?'. Every later call that
 * takes a content URL translates it back through that map, so the service sees the URL the
 * download was started with. Entries are added but never removed, and the map is a
 * ConcurrentHashMap.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.os.Binder;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Binder of MIBDownloadService handed to the app's bound clients.
 * Issues are downloaded from their content URL plus "?session_token=...", while the app cancels
 * and queries them by the bare content URL: the binder maps the bare URL to the one in use.
 */
public class DownloadBinder extends Binder {
    private final MIBDownloadService mService;
    private final ConcurrentHashMap<String, String> mDownloadUrls = new ConcurrentHashMap<>();

    public DownloadBinder(MIBDownloadService service) {
        mService = service;
    }

    String downloadUrl(String contentUrl) {
        // Falls back to the given URL when no download was recorded for it, so a URL that never
        // had a query passes through unchanged.
        String url = mDownloadUrls.get(contentUrl);
        return url != null ? url : contentUrl;
    }

    public void downloadIssue(String url, String userAgent, String directory, MIBDownloadService.IssueDownloadListener listener, String contentType,
                              boolean previewEnabled, boolean productPreview, boolean productEntitled, int previewIndex, boolean readBackwards) {
        // Keeps the text before the first '?', so "a/b.zip?session_token=x" is stored under
        // "a/b.zip". Downloading the same issue again replaces the entry with the newest full URL.
        mDownloadUrls.put(url.split("\\?")[0], url);
        mService.downloadIssue(url, userAgent, directory, listener, contentType, previewEnabled, productPreview, productEntitled, previewIndex, readBackwards);
    }

    public void addIssueDownloadListener(String contentUrl, MIBDownloadService.IssueDownloadListener listener) {
        mService.addIssueDownloadListener(downloadUrl(contentUrl), listener);
    }

    public void addIssueDownloadListener(MIBDownloadService.IssueDownloadListener listener) {
        // Registers a listener for all downloads, with no URL translation.
        mService.addIssueDownloadListener(listener);
    }

    public boolean removeIssueDownloadListener(MIBDownloadService.IssueDownloadListener listener) {
        return mService.removeIssueDownloadListener(listener);
    }

    public void cancelIssueDownload(String contentUrl) {
        mService.cancelIssueDownload(downloadUrl(contentUrl));
    }

    public boolean isDownloadingIssue(String contentUrl) {
        return mService.isDownloadingIssue(downloadUrl(contentUrl));
    }

    public void clearTasks() {
        mService.clearTasks();
    }

    public void allowProgressiveDownload(boolean allow) {
        mService.allowProgressiveDownload(allow);
    }

    public DownloadNotifier getDownloadNotifier() {
        return mService.getDownloadNotifier();
    }

    public boolean setDownloadNotifier(Class<? extends DownloadNotifier> notifier) {
        return mService.setDownloadNotifier(notifier);
    }
}
