/*
 * Plain holder; mDownloadedIssuesButton stays 0 until the sender sets it.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * Posted when an issue download has finished; mDownloadedIssuesButton 1 asks the downloaded-issues
 * views to refresh.
 */
public class DownloadedIssuesEvent {
    public int mDownloadedIssuesButton = 0;
}
