/*
 * Stacks the adapter's pages at multiples of the page height and scrolls the whole group
 * vertically, so the scroll Y alone decides what is seen. populate keeps the pages within the
 * offscreen limit of the current item instantiated, onLayout places each page by its position, and
 * pageScrolled reports the scroll to the listener and the transformer. Touches flow through
 * onInterceptTouchEvent and onTouchEvent into startDrag, performDrag and settle. settle hands a
 * target to setCurrentItemInternal and to the Scroller animation that computeScroll drives, and
 * fake drags feed the same path. Before the first layout, page changes only populate, and the
 * layout then scrolls to mCurItem.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.core.view.ViewCompat;
import androidx.customview.view.AbsSavedState;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * A ViewPager that pages vertically: pages are stacked top to bottom, one pager height each, and
 * are swiped up and down. It takes the same PagerAdapter, listener and page transformer types as
 * ViewPager.
 */
public class VerticalViewPager extends ViewGroup {

    /**
     * Upper bound, in milliseconds, on a settle animation.
     */
    private static final int MAX_SETTLE_DURATION = 600;
    /**
     * Minimum drag in dp for a fling; mFlingDistance holds it in pixels.
     */
    private static final int MIN_DISTANCE_FOR_FLING = 25;
    /**
     * Quintic ease-out: t = 0 gives 0 and t = 1 gives 1, with the speed dropping sharply near the
     * end; t = 0.5 already gives 0.97.
     */
    private static final Interpolator sInterpolator = new Interpolator() {
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1.0f;
        }
    };

    /**
     * Links an adapter object to the page position it shows; onLayout finds a child's position
     * through it.
     */
    private static class ItemInfo {
        Object object;
        int position;
    }

    /**
     * Holds only instantiated pages, in no particular order; after populate there are at most 2 *
     * mOffscreenPageLimit + 1 entries.
     */
    private final ArrayList<ItemInfo> mItems = new ArrayList<>();
    private PagerAdapter mAdapter;
    private int mCurItem;
    /**
     * A position from saved state that arrived before any adapter, or -1 when none is waiting.
     * setAdapter applies it together with the adapter state and class loader below.
     */
    private int mRestoredCurItem = -1;
    private Parcelable mRestoredAdapterState;
    private ClassLoader mRestoredClassLoader;
    private Scroller mScroller;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    private ViewPager.PageTransformer mPageTransformer;
    private int mOffscreenPageLimit = 1;
    /**
     * True until the first layout after construction or attaching. While it is true the page
     * height is not used, and scrolling is left to onLayout.
     */
    private boolean mFirstLayout = true;
    private boolean mIsBeingDragged;
    /**
     * Set when the gesture was judged horizontal or a child scrolls it, so later events of that
     * gesture are not intercepted.
     */
    private boolean mIsUnableToDrag;
    private boolean mFakeDragging;
    private long mFakeDragBeginTime;
    private float mLastMotionX, mLastMotionY, mInitialMotionX, mInitialMotionY;
    private int mActivePointerId = -1;
    private VelocityTracker mVelocityTracker;
    /**
     * Holds the paging touch slop, the platform's minimum fling velocity raised fourfold, the
     * maximum fling velocity, and the fling distance in pixels.
     */
    private final int mTouchSlop, mMinimumVelocity, mMaximumVelocity, mFlingDistance;
    /**
     * Mirrors ViewPager's idle, dragging and settling states; setScrollState reports each change.
     */
    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;
    /**
     * Any change or invalidation of the adapter's data reconciles the instantiated pages.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }

        @Override
        public void onInvalidated() {
            dataSetChanged();
        }
    };

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mScroller = new Scroller(context, sInterpolator);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledPagingTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        // Example: at density 2, 25 dp becomes 50 px.
        mFlingDistance = (int) (MIN_DISTANCE_FOR_FLING * context.getResources().getDisplayMetrics().density);
    }

    public void setAdapter(PagerAdapter adapter) {
        // Tears down the old adapter's pages within one start/finish update, then resets to page 0
        // at the top.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
            mAdapter.startUpdate(this);
            for (ItemInfo ii : mItems) {
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
            mAdapter.finishUpdate(this);
            mItems.clear();
            removeAllViews();
            mCurItem = 0;
            scrollTo(0, 0);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
            // A position restored before any adapter existed is applied now, together with the
            // adapter's own saved state, and then forgotten.
            if (mRestoredCurItem >= 0) {
                mAdapter.restoreState(mRestoredAdapterState, mRestoredClassLoader);
                setCurrentItemInternal(mRestoredCurItem, false, true, 0);
                mRestoredCurItem = -1;
                mRestoredAdapterState = null;
                mRestoredClassLoader = null;
            } else {
                populate(mCurItem);
            }
        }
        requestLayout();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    /**
     * The transformer gets the position of each page relative to the one at the top of the
     * pager (0 shown, -1 one page above, 1 one page below). Removing it shows pages untransformed.
     */
    public void setPageTransformer(boolean reverseDrawingOrder, ViewPager.PageTransformer transformer) {
        // Clearing the transformer undoes the alpha and translations a transformer may have set on
        // the current children.
        mPageTransformer = transformer;
        if (transformer == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.setAlpha(1f);
                child.setTranslationX(0f);
                child.setTranslationY(0f);
            }
        }
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    public void setCurrentItem(int item) {
        // Animates only once the pager has been laid out; before that it jumps.
        setCurrentItemInternal(item, !mFirstLayout, false, 0);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        setCurrentItemInternal(item, smoothScroll, false, 0);
    }

    private int pageHeight() {
        // Height of one page; page n starts at scroll Y n times this.
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * always forces the change even when the item is already current, which snaps back after a
     * drag or applies restored state. velocity comes from a fling and shapes the animation's
     * duration.
     */
    private void setCurrentItemInternal(int item, boolean smoothScroll, boolean always, int velocity) {
        if (mAdapter == null || mAdapter.getCount() <= 0) {
            return;
        }
        // Skipped only while pages exist, so the first call after an adapter change still
        // populates.
        if (!always && mCurItem == item && !mItems.isEmpty()) {
            return;
        }
        // Out-of-range items are clamped: with 5 pages, 7 becomes 4 and -2 becomes 0.
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        boolean dispatchSelected = mCurItem != item;
        mCurItem = item;
        // Without a layout the page height is unknown, so only the pages are made; onLayout then
        // scrolls to mCurItem.
        if (mFirstLayout) {
            populate(item);
            if (dispatchSelected && mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageSelected(item);
            }
            requestLayout();
            return;
        }
        populate(item);
        // Example: page height 1000 and item 3 give scroll Y 3000.
        int destY = pageHeight() * item;
        if (smoothScroll) {
            smoothScrollTo(destY, velocity);
        } else {
            // A running animation is first ended at its target, so it cannot move the pages after
            // the jump.
            completeScroll(false);
            scrollTo(0, destY);
            pageScrolled(destY);
        }
        if (dispatchSelected && mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(item);
        }
    }

    private void smoothScrollTo(int y, int velocity) {
        int sy = getScrollY();
        int dy = y - sy;
        // Already in place: this finishes any animation, refreshes the pages and goes idle without
        // starting the Scroller.
        if (dy == 0) {
            completeScroll(false);
            populate(mCurItem);
            setScrollState(ViewPager.SCROLL_STATE_IDLE);
            return;
        }
        setScrollState(ViewPager.SCROLL_STATE_SETTLING);
        int height = Math.max(1, pageHeight());
        int duration;
        velocity = Math.abs(velocity);
        // With a fling velocity, the duration scales with distance over speed; without one it is
        // 100 ms plus 100 ms per page of distance. Examples: 600 px at 3000 px/s gives 4 * 200 =
        // 800, capped to 600 ms; 1200 px with a 1000 px page and no velocity gives 220 ms.
        if (velocity > 0) {
            duration = 4 * Math.round(1000 * Math.abs((float) dy / velocity));
        } else {
            duration = (int) (((float) Math.abs(dy) / height + 1) * 100);
        }
        mScroller.startScroll(0, sy, 0, dy, Math.min(duration, MAX_SETTLE_DURATION));
        ViewCompat.postInvalidateOnAnimation(this);
    }

    private void setScrollState(int state) {
        // Only real changes reach the listener.
        if (mScrollState == state) {
            return;
        }
        mScrollState = state;
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrollStateChanged(state);
        }
    }

    /**
     * A linear scan; after populate the list stays within the offscreen window.
     */
    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : mItems) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    /**
     * Matches a child view to its page through the adapter's isViewFromObject, returning null for
     * views the adapter does not own.
     */
    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : mItems) {
            if (mAdapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    /**
     * Keeps the pages within the offscreen limit of the given page instantiated and destroys the
     * others; the current item is the adapter's primary item.
     */
    void populate(int newCurrentItem) {
        if (mAdapter == null) {
            return;
        }
        int count = mAdapter.getCount();
        // Example: limit 1 with 5 pages keeps 0..1 for item 0 and 3..4 for item 4. With no pages,
        // end is -1, so every page is destroyed and none is made.
        int start = Math.max(0, newCurrentItem - mOffscreenPageLimit);
        int end = Math.min(count - 1, newCurrentItem + mOffscreenPageLimit);
        mAdapter.startUpdate(this);
        // Iterates backwards so that removing entries does not skip any.
        for (int i = mItems.size() - 1; i >= 0; i--) {
            ItemInfo ii = mItems.get(i);
            if (ii.position < start || ii.position > end) {
                mItems.remove(i);
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
        }
        for (int pos = start; pos <= end; pos++) {
            if (infoForPosition(pos) == null) {
                ItemInfo ii = new ItemInfo();
                ii.position = pos;
                ii.object = mAdapter.instantiateItem(this, pos);
                mItems.add(ii);
            }
        }
        // Uses mCurItem rather than newCurrentItem, so the primary item is the current page, not
        // the page a drag has reached.
        ItemInfo cur = infoForPosition(mCurItem);
        if (cur != null) {
            mAdapter.setPrimaryItem(this, mCurItem, cur.object);
        }
        mAdapter.finishUpdate(this);
        // New or removed children need a layout to be placed.
        requestLayout();
    }

    private void dataSetChanged() {
        int newCurItem = mCurItem;
        // POSITION_NONE pages are destroyed, and moved pages take their new position. If the
        // current page moved, the pager follows it: current page 2 reported at 4 makes 4 current.
        for (int i = mItems.size() - 1; i >= 0; i--) {
            ItemInfo ii = mItems.get(i);
            int newPos = mAdapter.getItemPosition(ii.object);
            if (newPos == PagerAdapter.POSITION_NONE) {
                mItems.remove(i);
                mAdapter.startUpdate(this);
                mAdapter.destroyItem(this, ii.position, ii.object);
                mAdapter.finishUpdate(this);
            } else if (newPos != PagerAdapter.POSITION_UNCHANGED) {
                if (ii.position == mCurItem) {
                    newCurItem = newPos;
                }
                ii.position = newPos;
            }
        }
        int count = mAdapter.getCount();
        // Clamped for a shrunken adapter: current 6 with 4 pages becomes 3. With 0 pages it
        // becomes 0 and nothing is populated.
        int cur = Math.max(0, Math.min(newCurItem, count - 1));
        boolean dispatchSelected = cur != mCurItem;
        mCurItem = cur;
        if (count > 0) {
            populate(cur);
        }
        if (!mFirstLayout) {
            // Jumps without animation so the current page stays in view after positions shift.
            scrollTo(0, cur * pageHeight());
        }
        if (dispatchSelected && count > 0 && mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(cur);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The pager takes the size its parent offers, or 0 when unspecified. Every page is
        // measured exactly to the inside of the padding, so each fills one page.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int childWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int childHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        int ws = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
        int hs = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(ws, hs);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new height moves every page boundary, so the scroll is reset to the current page at
        // the new height, without animation.
        if (h != oldh) {
            completeScroll(false);
            scrollTo(0, mCurItem * (h - getPaddingTop() - getPaddingBottom()));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = pageHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children with no page entry are skipped.
            ItemInfo ii = mAdapter != null ? infoForChild(child) : null;
            if (child.getVisibility() == GONE || ii == null) {
                continue;
            }
            // Pages are stacked by position, not by child order: with page height 1000 and top
            // padding 20, page 2 starts at 2020.
            int top = getPaddingTop() + height * ii.position;
            child.layout(getPaddingLeft(), top, getPaddingLeft() + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
        // The first layout is the first time the page height is known, so the scroll that
        // setCurrentItemInternal deferred happens here.
        if (mFirstLayout) {
            scrollTo(0, mCurItem * height);
            pageScrolled(getScrollY());
        }
        mFirstLayout = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reattaching defers scrolling to the next layout again.
        mFirstLayout = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops a running settle so it does not continue after detaching.
        mScroller.abortAnimation();
        super.onDetachedFromWindow();
    }

    private void pageScrolled(int scrollY) {
        int height = pageHeight();
        if (height <= 0) {
            return;
        }
        // Example: page height 1000 and scroll 1250 report position 1, offset 0.25 and 250 px.
        int position = scrollY / height;
        int offsetPixels = scrollY - position * height;
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrolled(position, (float) offsetPixels / height, offsetPixels);
        }
        if (mPageTransformer != null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Gives each page's offset from the pager's top, measured in pages. With the same
                // scroll of 1250, page 2 at top 2000 gets 0.75 and page 1 gets -0.25.
                mPageTransformer.transformPage(child, (float) (child.getTop() - getPaddingTop() - scrollY) / height);
            }
        }
    }

    @Override
    public void computeScroll() {
        // While the Scroller runs, each frame scrolls to its position and asks for another frame;
        // once it is done, completeScroll ends the settle.
        if (!mScroller.isFinished() && mScroller.computeScrollOffset()) {
            int y = mScroller.getCurrY();
            if (getScrollY() != y) {
                scrollTo(0, y);
                pageScrolled(y);
            }
            ViewCompat.postInvalidateOnAnimation(this);
            return;
        }
        completeScroll(true);
    }

    private void completeScroll(boolean postEvents) {
        // Acts only while settling. The Scroller's abortAnimation moves it to its final Y, so the
        // pages jump to the end of the animation; the pages are then refreshed for the reached
        // item.
        if (mScrollState == ViewPager.SCROLL_STATE_SETTLING) {
            mScroller.abortAnimation();
            int y = mScroller.getCurrY();
            if (getScrollY() != y) {
                scrollTo(0, y);
                pageScrolled(y);
            }
            populate(mCurItem);
            setScrollState(ViewPager.SCROLL_STATE_IDLE);
        }
    }

    /**
     * Looks for a child under the point, topmost first, that can scroll in the drag's direction.
     * It descends into nested groups, translating the point into each child's coordinates. checkV
     * is false for the pager itself, so only descendants count. A finger moving down (dy > 0) asks
     * whether content can scroll up, that is canScrollVertically(-1).
     */
    private boolean canScroll(View v, boolean checkV, int dy, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            int scrollX = v.getScrollX();
            int scrollY = v.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight()
                        && y + scrollY >= child.getTop() && y + scrollY < child.getBottom()
                        && canScroll(child, true, dy, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }
        return checkV && v.canScrollVertically(-dy);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // A gesture that ends here resets the drag state and never starts a drag.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            resetTouch();
            return false;
        }
        // Once the gesture has been decided, later moves are taken or left without checking again.
        if (action != MotionEvent.ACTION_DOWN) {
            if (mIsBeingDragged) {
                return true;
            }
            if (mIsUnableToDrag) {
                return false;
            }
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(mActivePointerId);
                if (index < 0) {
                    break;
                }
                float x = ev.getX(index), y = ev.getY(index);
                float dy = y - mLastMotionY;
                float yDiff = Math.abs(dy), xDiff = Math.abs(x - mInitialMotionX);
                // A child that can scroll this way keeps the rest of the gesture.
                if (dy != 0 && canScroll(this, false, (int) dy, (int) x, (int) y)) {
                    mLastMotionX = x;
                    mLastMotionY = y;
                    mIsUnableToDrag = true;
                    return false;
                }
                // A drag starts only when vertical travel passes the slop and is more than twice
                // the horizontal travel. Horizontal travel that passes the slop first gives the
                // gesture up.
                if (yDiff > mTouchSlop && yDiff * 0.5f > xDiff) {
                    startDrag();
                    // Starting the drag at the slop boundary instead of the down point keeps the
                    // pages from jumping by the slop distance.
                    mLastMotionY = dy > 0 ? mInitialMotionY + mTouchSlop : mInitialMotionY - mTouchSlop;
                } else if (xDiff > mTouchSlop) {
                    mIsUnableToDrag = true;
                }
                if (mIsBeingDragged) {
                    performDrag(y);
                }
                break;
            }
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = mInitialMotionX = ev.getX();
                mLastMotionY = mInitialMotionY = ev.getY();
                mActivePointerId = ev.getPointerId(0);
                mIsUnableToDrag = false;
                mScroller.computeScrollOffset();
                // A touch during a settle with more than the slop still to go catches the pages
                // where they are and starts dragging at once; a nearly finished settle is
                // completed instead.
                if (mScrollState == ViewPager.SCROLL_STATE_SETTLING
                        && Math.abs(mScroller.getFinalY() - mScroller.getCurrY()) > mTouchSlop) {
                    mScroller.abortAnimation();
                    populate(mCurItem);
                    startDrag();
                } else {
                    completeScroll(false);
                    mIsBeingDragged = false;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
        }
        // Velocity is tracked from the down onward, so a fling's velocity covers the whole
        // gesture.
        trackVelocity(ev);
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Real touches are ignored during a fake drag.
        if (mFakeDragging) {
            return true;
        }
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return false;
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops any animation, leaving the pages where they are, and refreshes the pages
                // around the current item.
                mScroller.abortAnimation();
                populate(mCurItem);
                mLastMotionX = mInitialMotionX = ev.getX();
                mLastMotionY = mInitialMotionY = ev.getY();
                mActivePointerId = ev.getPointerId(0);
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(mActivePointerId);
                if (index < 0) {
                    resetTouch();
                    break;
                }
                float y = ev.getY(index);
                if (!mIsBeingDragged) {
                    float yDiff = Math.abs(y - mLastMotionY);
                    float xDiff = Math.abs(ev.getX(index) - mLastMotionX);
                    // Unlike the intercept check, here vertical travel only needs to exceed
                    // horizontal travel.
                    if (yDiff > mTouchSlop && yDiff > xDiff) {
                        startDrag();
                        mLastMotionY = y - mInitialMotionY > 0 ? mInitialMotionY + mTouchSlop : mInitialMotionY - mTouchSlop;
                    }
                }
                if (mIsBeingDragged) {
                    performDrag(y);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    // Velocity in pixels per second, positive when the finger moves down.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    int velocity = (int) mVelocityTracker.getYVelocity(mActivePointerId);
                    int index = ev.findPointerIndex(mActivePointerId);
                    int totalDelta = index < 0 ? 0 : (int) (ev.getY(index) - mInitialMotionY);
                    settle(velocity, totalDelta);
                }
                resetTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    // A cancelled drag returns to the current page.
                    setCurrentItemInternal(mCurItem, true, true, 0);
                }
                resetTouch();
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                int index = ev.getActionIndex();
                // The new finger takes over, and mLastMotionY moves to it so the drag does not
                // jump.
                mLastMotionY = ev.getY(index);
                mActivePointerId = ev.getPointerId(index);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                // Re-reads the active finger's position after a possible handover.
                int index = ev.findPointerIndex(mActivePointerId);
                if (index >= 0) {
                    mLastMotionY = ev.getY(index);
                }
                break;
        }
        return true;
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        int pointerIndex = ev.getActionIndex();
        if (ev.getPointerId(pointerIndex) == mActivePointerId) {
            // A lifted active pointer is replaced by index 1 if it was index 0, and by index 0
            // otherwise. The velocity history is cleared so the old finger's motion does not
            // count.
            int newIndex = pointerIndex == 0 ? 1 : 0;
            mLastMotionY = ev.getY(newIndex);
            mActivePointerId = ev.getPointerId(newIndex);
            if (mVelocityTracker != null) {
                mVelocityTracker.clear();
            }
        }
    }

    /**
     * Keeps ancestors from taking the gesture while the pager drags.
     */
    private void startDrag() {
        mIsBeingDragged = true;
        setScrollState(ViewPager.SCROLL_STATE_DRAGGING);
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void resetTouch() {
        mIsBeingDragged = false;
        mIsUnableToDrag = false;
        mActivePointerId = -1;
        if (mVelocityTracker != null) {
            // Recycled at the end of every gesture; trackVelocity obtains a new one.
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private void performDrag(float y) {
        // A finger moving up gives a positive delta, which scrolls toward later pages.
        float deltaY = mLastMotionY - y;
        mLastMotionY = y;
        scrollByClamped(deltaY);
    }

    private void scrollByClamped(float deltaY) {
        if (mAdapter == null) {
            return;
        }
        int height = Math.max(1, pageHeight());
        int count = mAdapter.getCount();
        // Clamped between the first and last page: 3 pages of 1000 px allow 0 to 2000. With no
        // pages the upper bound is negative, so the scroll stays at 0.
        int scrollY = (int) Math.max(0, Math.min(height * (count - 1), getScrollY() + deltaY));
        int page = scrollY / height;
        // Pages come into view as the drag passes them.
        if (infoForPosition(page) == null || (page + 1 < count && infoForPosition(page + 1) == null)) {
            populate(page);
        }
        scrollTo(0, scrollY);
        pageScrolled(scrollY);
    }

    /**
     * Picks the page to settle on from where the drag stopped: a fling past the minimum distance
     * and velocity turns the page, otherwise the page more than 60% in view wins.
     */
    private void settle(int velocity, int totalDelta) {
        int height = Math.max(1, pageHeight());
        // Example: page height 1000 and scroll 2450 give page 2 with offset 0.45.
        int currentPage = getScrollY() / height;
        float pageOffset = (float) (getScrollY() - currentPage * height) / height;
        int target;
        if (Math.abs(totalDelta) > mFlingDistance && Math.abs(velocity) > mMinimumVelocity) {
            // A downward fling (positive velocity) settles on the upper of the two visible pages,
            // and an upward one on the lower; from 2450 that is page 2 or page 3.
            target = velocity > 0 ? currentPage : currentPage + 1;
        } else {
            // When dragging toward a later page, 0.45 + 0.4 truncates to 0 and stays on page 2, so
            // the lower page needs an offset of 0.6. When dragging back from page 3, 0.45 + 0.6
            // truncates to 1 and gives page 3 until the offset drops below 0.4.
            float truncator = currentPage >= mCurItem ? 0.4f : 0.6f;
            target = currentPage + (int) (pageOffset + truncator);
        }
        // always is true, so a drag that ends on the same page still animates back into place.
        setCurrentItemInternal(target, true, true, velocity);
    }

    public boolean beginFakeDrag() {
        // Refused while a real drag is going on.
        if (mIsBeingDragged) {
            return false;
        }
        mFakeDragging = true;
        setScrollState(ViewPager.SCROLL_STATE_DRAGGING);
        // Fake motion starts at Y 0, and a synthetic down event seeds the velocity tracker.
        mInitialMotionY = mLastMotionY = 0;
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else {
            mVelocityTracker.clear();
        }
        long time = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0, 0, 0);
        mVelocityTracker.addMovement(ev);
        ev.recycle();
        mFakeDragBeginTime = time;
        return true;
    }

    public void endFakeDrag() {
        if (!mFakeDragging) {
            throw new IllegalStateException("No fake drag in progress. Call beginFakeDrag first.");
        }
        // The velocity comes from the synthetic moves that fakeDragBy recorded. resetTouch must
        // run after settle, because it recycles the tracker.
        mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
        int velocity = (int) mVelocityTracker.getYVelocity();
        settle(velocity, (int) (mLastMotionY - mInitialMotionY));
        mFakeDragging = false;
        resetTouch();
    }

    /**
     * Moves the pages by yOffset pixels as if a finger dragged them (positive moves content down).
     */
    public void fakeDragBy(float yOffset) {
        if (!mFakeDragging) {
            throw new IllegalStateException("No fake drag in progress. Call beginFakeDrag first.");
        }
        // Scrolling by the negated offset moves content down for a positive offset. The synthetic
        // move at the accumulated Y lets endFakeDrag compute both a velocity and a total distance.
        mLastMotionY += yOffset;
        scrollByClamped(-yOffset);
        MotionEvent ev = MotionEvent.obtain(mFakeDragBeginTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 0, mLastMotionY, 0);
        mVelocityTracker.addMovement(ev);
        ev.recycle();
    }

    public boolean isFakeDragging() {
        return mFakeDragging;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        SavedState ss = new SavedState(super.onSaveInstanceState());
        ss.position = mCurItem;
        if (mAdapter != null) {
            ss.adapterState = mAdapter.saveState();
        }
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // With no adapter set yet, the position and adapter state wait for setAdapter.
        if (mAdapter != null) {
            mAdapter.restoreState(ss.adapterState, ss.loader);
            setCurrentItemInternal(ss.position, false, true, 0);
        } else {
            mRestoredCurItem = ss.position;
            mRestoredAdapterState = ss.adapterState;
            mRestoredClassLoader = ss.loader;
        }
    }

    /**
     * The current page and the adapter's state.
     */
    public static class SavedState extends AbsSavedState {
        public int position;
        Parcelable adapterState;
        ClassLoader loader;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * With no loader given, this class's own loader reads the adapter state.
         */
        public SavedState(Parcel in, ClassLoader loader) {
            super(in, loader);
            if (loader == null) {
                loader = getClass().getClassLoader();
            }
            position = in.readInt();
            adapterState = in.readParcelable(loader);
            this.loader = loader;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Written in the same order the constructor reads: position, then adapter state.
            super.writeToParcel(out, flags);
            out.writeInt(position);
            out.writeParcelable(adapterState, flags);
        }

        /**
         * ClassLoaderCreator lets the framework pass in the loader that unpacks the adapter state.
         */
        public static final Creator<SavedState> CREATOR = new ClassLoaderCreator<SavedState>() {
            public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new SavedState(in, loader);
            }

            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in, null);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
