/*
 * Computes the horizontal and vertical border left around an issue page of the given size on the
 * screen. The page's long side runs along the screen height in portrait and along the screen width
 * in landscape. The sizes are used as given; no scaling happens here.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * The scaled issue page centred on the screen and the empty border left around it. In landscape
 * the page is shown turned, its height running across the screen.
 */
public class IssueBorder {
    public int mIssueHeight;
    public int mIssueWidth;
    public int mBorderWidth;
    public int mBorderHeight;

    public IssueBorder(DisplayMetrics metrics, int orientation, int issueHeight, int issueWidth) {
        mIssueHeight = issueHeight;
        mIssueWidth = issueWidth;
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        int shownWidth = landscape ? Math.max(issueWidth, issueHeight) : Math.min(issueWidth, issueHeight);
        int shownHeight = landscape ? Math.min(issueWidth, issueHeight) : Math.max(issueWidth, issueHeight);
        // For example, a 1080x1920 portrait screen with a 1000x1800 page gives borders of 40 and
        // 60. A page larger than the screen gives 0 instead of a negative border.
        mBorderWidth = Math.max(0, (metrics.widthPixels - shownWidth) / 2);
        mBorderHeight = Math.max(0, (metrics.heightPixels - shownHeight) / 2);
    }
}
