/*
 * Static helpers for laying out blocks: one-time image loader setup, the scale that fits the issue
 * page on the screen, a block's frame offset by the IssueBorder, and view ids derived from string
 * ids.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.model.Block;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Helpers of the block renderer: the issue-to-screen scale, block layout params and view ids
 * derived from block ids.
 */
public class RenderUtils {

    /** Makes sure the image loader used for block images is set up. */
    public static void initRenderer(Context context) {
        // Initialisation runs only once, and it uses the application context so no activity is
        // held.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
    }

    /** The scale that fits the issue page (turned with the screen) inside the screen. */
    public static float calcScaleFactor(DisplayMetrics metrics, IssueSize issueSize) {
        int screenLong = Math.max(metrics.widthPixels, metrics.heightPixels);
        int screenShort = Math.min(metrics.widthPixels, metrics.heightPixels);
        int issueLong = Math.max(issueSize.mIssueHeight, issueSize.mIssueWidth);
        int issueShort = Math.min(issueSize.mIssueHeight, issueSize.mIssueWidth);
        // A zero or negative page side would give an infinite or negative scale, so 1 is returned
        // instead.
        if (issueLong <= 0 || issueShort <= 0) return 1f;
        // Long sides are compared with long sides and short with short, so screen rotation does
        // not change the result. For example, a 1080x1920 screen and a 768x1024 page give
        // min(1.875, 1.40625) = 1.40625.
        return Math.min((float) screenLong / issueLong, (float) screenShort / issueShort);
    }

    /** The block's frame inside the page, offset by the border around the page. */
    public static FrameLayout.LayoutParams getCalculatedLayoutParams(Block block, IssueBorder border) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(block.getWidth(), block.getHeight());
        lp.leftMargin = border.mBorderWidth + block.getMarginLeft();
        lp.topMargin = border.mBorderHeight + block.getMarginTop();
        return lp;
    }

    /** A positive view id stable for the given block / popup id. */
    public static int getValidHashIdFromString(String id) {
        // The mask keeps the low 24 bits, so the id is never negative; a hash of -1 gives
        // 16777215. A null id hashes to 0.
        int hash = (id == null ? 0 : id.hashCode()) & 0x00ffffff;
        // 0 is replaced by 1, so the result is always positive.
        return hash == 0 ? 1 : hash;
    }
}
