/*
 * Carries everything one vertical download needs, set by the constructor in its parameter order:
 * the issue URL and user agent for the request, the local .mib path, the vertical name, the
 * listening fragment, a priority, and the product preview and entitlement flags with the
 * vertical's index in the product.
 */
package com.alvavex.svenbenny.mibkit.events;

import androidx.fragment.app.Fragment;

/**
 * Asks the download service for one vertical of an issue read from a URL; the loading fragment
 * showing it listens to the download.
 */
public class DownloadVerticalEvent {
    public String mIssueUrl;
    public String mUserAgent;
    public String mMIBPath;
    public String mVertical;
    public Fragment mFragment;
    public int mPriority;
    public boolean mPreviewEnabled;
    public boolean mProductPreview;
    public boolean mProductEntitled;
    public int mProductVerticalIndex;

    public DownloadVerticalEvent(String issueUrl, String userAgent, String mibPath, String vertical, Fragment fragment, int priority,
                                 boolean previewEnabled, boolean productPreview, boolean productEntitled, int productVerticalIndex) {
        mIssueUrl = issueUrl;
        mUserAgent = userAgent;
        mMIBPath = mibPath;
        mVertical = vertical;
        mFragment = fragment;
        mPriority = priority;
        mPreviewEnabled = previewEnabled;
        mProductPreview = productPreview;
        mProductEntitled = productEntitled;
        mProductVerticalIndex = productVerticalIndex;
    }
}
