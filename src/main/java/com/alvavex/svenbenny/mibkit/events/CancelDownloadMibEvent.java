/*
 * A mutable request: mCancelTask starts at 0, so nothing is asked until it is set to 1, and the
 * key stays null until set.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * Asks the running issue downloads to cancel the OkHttp download registered under mIssueUrlKey
 * (the issue URL without its query); mCancelTask 1 means cancel.
 */
public class CancelDownloadMibEvent {
    public int mCancelTask = 0;
    public String mIssueUrlKey = null;

    public int getCancelTask() {
        return mCancelTask;
    }

    public String getIssueUrlKey() {
        return mIssueUrlKey;
    }
}
