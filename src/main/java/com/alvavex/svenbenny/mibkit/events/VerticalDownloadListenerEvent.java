package com.alvavex.svenbenny.mibkit.events;

import com.alvavex.svenbenny.mibkit.fragments.VerticalLoadingFragment;

/**
 * Adds (mAction 0) or removes (mAction 1) a loading fragment as listener of one vertical
 * download.
 */
public class VerticalDownloadListenerEvent {
    public int mAction;
    public VerticalLoadingFragment mFragment;
    public String mIssueUrl;
    public String mVertical;

    public VerticalDownloadListenerEvent(int action, VerticalLoadingFragment fragment, String issueUrl, String vertical) {
        mAction = action;
        mFragment = fragment;
        mIssueUrl = issueUrl;
        mVertical = vertical;
    }
}
