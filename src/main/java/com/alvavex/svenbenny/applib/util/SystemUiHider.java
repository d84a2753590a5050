/*
 * Drives an activity's fullscreen state through system UI visibility flags on one anchor view plus
 * the window's FLAG_FULLSCREEN, and tracks whether the bars show in mVisible. hide and show set
 * mVisible themselves. setup must be called so the listener can keep mVisible in step when the
 * system brings the bars back on its own.
 */
package com.alvavex.svenbenny.applib.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Shows and hides the system bars (status bar, and the navigation bar when FLAG_HIDE_NAVIGATION
 * is given) of an activity, by the anchor view's system UI visibility.
 */
public class SystemUiHider {
    public static final int FLAG_HIDE_NAVIGATION = 0x2;

    private final Activity mActivity;
    private final View mAnchorView;
    private final int mFlags;
    /**
     * Starts true: the bars are taken as shown until hide or the listener says otherwise.
     */
    private boolean mVisible = true;

    private SystemUiHider(Activity activity, View anchorView, int flags) {
        mActivity = activity;
        mAnchorView = anchorView;
        mFlags = flags;
    }

    public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
        return new SystemUiHider(activity, anchorView, flags);
    }

    /** Follows changes the system makes itself (a swipe that brings the bars back). */
    public void setup() {
        mAnchorView.setOnSystemUiVisibilityChangeListener(visibility ->
                mVisible = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0);
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void hide() {
        // LAYOUT_STABLE and LAYOUT_FULLSCREEN lay the content out as if the bars were absent, so
        // hiding them does not resize it.
        int flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // The navigation bar is hidden only when the constructor flags include
        // FLAG_HIDE_NAVIGATION; with flags 0 only the status bar goes.
        if ((mFlags & FLAG_HIDE_NAVIGATION) != 0) {
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        mAnchorView.setSystemUiVisibility(flags);
        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mVisible = false;
    }

    public void show() {
        // LAYOUT_STABLE stays set so the layout insets do not jump when the bars return.
        mAnchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mVisible = true;
    }
}
