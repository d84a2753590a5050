/*
 * Adds four things to ViewPager: a self-rescheduling runnable that advances one page per interval,
 * a scroller swapped in by reflection so page changes take a fixed duration, a switch that blocks
 * touch paging, and a page listener that maps each selected position onto the attached indicator.
 * Auto-play runs only after setAutoPlay(true) and then startAutoPlay. Touches, detaching and
 * stopAutoPlay cancel the pending step, while the end of a touch and reattaching post it again
 * with a full interval.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alvavex.svenbenny.mibkit.adapters.SlideShowAdapter;

import java.lang.reflect.Field;

/**
 * The pager of a slideshow block. It can turn its pages by itself every auto-play interval
 * (wrapping from the last page to the first), scrolls page changes over a set duration, can be
 * locked against swiping, and keeps its page indicator on the current slide.
 */
public class SlideShowViewPager extends ViewPager {

    private boolean mAutoPlay;
    private boolean mAutoPlaying;
    private int mAutoPlayInterval;
    private boolean mUserCanScroll = true;
    private boolean mSmoothScroll = true;
    private SlideShowPageIndicator mPageIndicator;
    private final FixedDurationScroller mScroller;

    /**
     * Advances one page, wrapping past the last adapter page to 0. It always reschedules itself,
     * so with no adapter or a single page it keeps reposting for as long as auto-play is on.
     */
    private final Runnable mAutoPlayRunnable = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                int next = getCurrentItem() + 1;
                setCurrentItem(next >= adapter.getCount() ? 0 : next, mSmoothScroll);
            }
            scheduleAutoPlay();
        }
    };

    /** A scroller whose page animations last the set duration. */
    private static class FixedDurationScroller extends Scroller {
        /**
         * -1 keeps the duration ViewPager asks for; 0 or more replaces it for every scroll.
         */
        int mDuration = -1;

        FixedDurationScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, mDuration >= 0 ? mDuration : duration);
        }
    }

    public SlideShowViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new FixedDurationScroller(context);
        // Replaces ViewPager's private mScroller field so its page animations run through
        // FixedDurationScroller. If the field cannot be found or set, the stack trace is printed
        // and ViewPager keeps its own scroller.
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, mScroller);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (mPageIndicator != null) {
                    // The modulo turns a looping adapter's position into a slide index, and max(1,
                    // ...) avoids division by zero when there are no slides. Example: with 4
                    // slides, position 9 gives indicator page 1.
                    mPageIndicator.setCurrentPage(position % Math.max(1, getRealCount()));
                }
            }
        });
    }

    /** The number of slides, without the pages a looping adapter repeats. */
    public int getRealCount() {
        PagerAdapter adapter = getAdapter();
        if (adapter instanceof SlideShowAdapter) {
            return ((SlideShowAdapter) adapter).getRealCount();
        }
        return adapter == null ? 0 : adapter.getCount();
    }

    public void setPageIndicator(SlideShowPageIndicator pageIndicator) {
        mPageIndicator = pageIndicator;
        // Syncs the indicator with the current page at once, because the listener only reports
        // later selections.
        mPageIndicator.setCurrentPage(getCurrentItem() % Math.max(1, getRealCount()));
    }

    public void setAutoScrollDuration(int duration) {
        mScroller.mDuration = duration;
    }

    public void setUserCanScroll(boolean userCanScroll) {
        mUserCanScroll = userCanScroll;
    }

    public void setAutoPlayInterval(int autoPlayInterval) {
        mAutoPlayInterval = autoPlayInterval;
    }

    public void setSmoothScroll(boolean smoothScroll) {
        mSmoothScroll = smoothScroll;
    }

    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    public void startAutoPlay() {
        // Does nothing unless setAutoPlay(true) was called first.
        if (mAutoPlay) {
            mAutoPlaying = true;
            scheduleAutoPlay();
        }
    }

    public void stopAutoPlay() {
        mAutoPlaying = false;
        removeCallbacks(mAutoPlayRunnable);
    }

    private void scheduleAutoPlay() {
        // Removing first keeps at most one step pending, so repeated calls restart the interval
        // instead of stacking steps.
        removeCallbacks(mAutoPlayRunnable);
        if (mAutoPlaying) {
            postDelayed(mAutoPlayRunnable, mAutoPlayInterval);
        }
    }

    @Override
    public void setCurrentItem(int item) {
        // Page changes made through this one-argument call follow the smooth-scroll setting.
        super.setCurrentItem(item, mSmoothScroll);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked, children keep every touch and the pager never begins a swipe.
        return mUserCanScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mUserCanScroll) {
            return false;
        }
        // A swipe restarts the auto-play interval.
        int action = ev.getActionMasked();
        // Any other action holds off auto-play for as long as the finger is down.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            scheduleAutoPlay();
        } else {
            removeCallbacks(mAutoPlayRunnable);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mAutoPlayRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // mAutoPlaying survives detaching, so a pager that was auto-playing resumes after it is
        // reattached; otherwise this only clears pending steps.
        scheduleAutoPlay();
    }
}
