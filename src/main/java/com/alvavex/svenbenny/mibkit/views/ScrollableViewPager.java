/*
 * On every ACTION_DOWN the pager tells its parent not to intercept the rest of the gesture, and
 * then leaves the decision about the swipe to ViewPager.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A horizontal ViewPager that can be swiped inside a vertically scrolling parent: once a touch
 * starts on it, the parent may not take the gesture away.
 */
public class ScrollableViewPager extends ViewPager {

    public ScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // This must be set at the down event; afterwards a vertical scroll parent could already
        // have claimed the gesture.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onInterceptTouchEvent(ev);
    }
}
