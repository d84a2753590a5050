/*
 * ViewPager whose swipe paging can be switched off. With paging off it neither intercepts nor
 * consumes touches, so its children still receive them and the page changes only when set from
 * code.
 */
package com.alvavex.svenbenny.whitelabelapplication.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The library's tab pager; swiping between tabs can be switched off (pages then change only
 * through the tabs).
 */
public class IssueViewPager extends ViewPager {
    /**
     * Paging is on until setPagingEnabled(false) is called.
     */
    private boolean mPagingEnabled = true;

    public IssueViewPager(Context context) {
        super(context);
    }

    public IssueViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false lets the touch reach the child views instead of starting a drag.
        return mPagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While paging is off, super is never called, so the pager tracks no drag at all.
        return mPagingEnabled && super.onTouchEvent(ev);
    }
}
