/*
 * The constructor sets it once: the action code, the fragment to add or remove, and the issue URL
 * and vertical name that pick the download it listens to.
 */
package com.alvavex.svenbenny.mibkit.events;

import androidx.fragment.app.Fragment;

/**
 * Adds (mAction 0) or removes (mAction 1) a loading fragment as listener of one vertical
 * download.
 */
public class VerticalDownloadListenerEvent {
    public int mAction;
    public Fragment mFragment;
    public String mIssueUrl;
    public String mVertical;

    public VerticalDownloadListenerEvent(int action, Fragment fragment, String issueUrl, String vertical) {
        mAction = action;
        mFragment = fragment;
        mIssueUrl = issueUrl;
        mVertical = vertical;
    }
}
