/*
 * A vertical ScrollView that hosts the tower frame (the child with id towerFrame) and has a
 * TowerScrollAdapter add and remove block views inside a window around the scroll position, sized
 * by the offscreen page limit. Touch handling works in two layers: onInterceptTouchEvent decides
 * whether an inner zoomable or scrollable view keeps a drag, and a GestureDetector turns taps and
 * long presses into EventBus events. Once a scroll settles, SnapCheckTask runs snapCheck,
 * transitionCheck and blockVisibilityCheck in turn, which snap to a block, post a TransitionEvent,
 * and start or stop block items as blocks enter or leave the screen. Scroll position and adapter
 * state go through SavedState and are held until an adapter arrives if restore comes first. init
 * must run before snapCheck does any work.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.core.os.ParcelableCompat;
import androidx.core.os.ParcelableCompatCreatorCallbacks;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.adapters.TowerScrollAdapter;
import com.alvavex.svenbenny.mibkit.events.DoubleTapEvent;
import com.alvavex.svenbenny.mibkit.events.HotZoneEvent;
import com.alvavex.svenbenny.mibkit.events.ImageSequenceDelayStartEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.TransitionEvent;
import com.alvavex.svenbenny.mibkit.fragments.VerticalFragment;
import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.HtmlBlock;
import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.model.Tower;
import com.alvavex.svenbenny.mibkit.pdf.ZoomListView;
import com.alvavex.svenbenny.mibkit.renderers.BlockRenderer;
import com.alvavex.svenbenny.mibkit.utils.IssueBorder;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.AlvaVexSingletonManager;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler;

import de.greenrobot.event.EventBus;

import es.voghdev.pdfviewpager.library.PDFViewPager;

import java.util.ArrayList;
import java.util.HashSet;

import zoom.ZoomLayout;

public class TowerScrollView extends ScrollView {
    private static final String LOG_TAG = "TowerScrollView";
    private static final int DEFAULT_OFFSCREEN_PAGES = 1;
    /**
     * Only passed to the hot zone computation for single taps; set through setCompact, not by
     * init.
     */
    private boolean mCompact;
    private TowerScrollAdapter mAdapter;
    /**
     * Scroll position at the last updateView that found the tower frame; updateView diffs against
     * it to patch only the edges of the window.
     */
    private int mOldScrollY;
    /**
     * Scroll distance summed across onScrollChanged calls since the last update it triggered;
     * reset to 0 whenever that update runs.
     */
    private int mScrollDelta;
    /**
     * Number of view heights kept populated above the scroll position; below it one more height is
     * kept, to cover the visible screen.
     */
    private int mOffscreenPageLimit = DEFAULT_OFFSCREEN_PAGES;
    private boolean mIsScrolling;
    private DisplayMetrics mDm;
    private GestureDetector mGestureDetector;
    private boolean mIsTOC;
    /**
     * Scroll position last recorded by touch handling or SnapCheckTask; a scroll counts as settled
     * when a later poll finds the same value.
     */
    private int mInitialScroll;
    /**
     * Captured once in the constructor and used for the IssueBorder built in init; snapCheck reads
     * the current orientation instead.
     */
    private int mOrientation;
    private IssueSize mIssueSize;
    private String mIssueGuid;
    private IssueBorder mIssueBorder;
    private float mHotZoneMargin;
    private VerticalFragment mParentFragment;
    /**
     * Set by the first updateView; until then blockVisibilityCheck does nothing and returns false.
     */
    private boolean mHasPopulated;
    /**
     * Stays -1 until setVerticalPosition; copied into DoubleTapEvent and TransitionEvent and
     * handed to the singleton manager when an HTML block becomes visible.
     */
    private int mVerticalPosition;
    /**
     * Blocks that the last blockVisibilityCheck treated as on screen; each check diffs this list
     * against the scroll band to find the blocks that left and the ones that entered.
     */
    private ArrayList<Block> mVisibleBlocks = new ArrayList<Block>();
    /**
     * Milliseconds between the polls that SnapCheckTask uses to detect that scrolling has stopped.
     */
    private final int SNAPCHECK_DELAY = 100;
    /**
     * -1 means no pending scroll; any other value is applied once by the next onMeasure.
     */
    private int mPendingScroll = -1;
    /**
     * State restored before an adapter was set is parked in these three fields until setAdapter
     * consumes it; -1 marks nothing parked.
     */
    private int mRestoredPosition = -1;
    private Parcelable mRestoredAdapterState;
    private ClassLoader mRestoredClassLoader;
    /**
     * View found under the finger at ACTION_DOWN; on ACTION_MOVE its class decides whether this
     * view may take over the drag, and ACTION_UP clears it.
     */
    private View mLastInterceptedTouchView;
    /**
     * Y of the previous intercepted event, used when a move event carries no historical samples.
     */
    private float mLastInterceptY;
    private SlideShowViewPager mTouchedSlideShow = null;
    private boolean mTouchIsLockedOnSlideShow = false;

    public TowerScrollView(Context context) {
        this(context, null);
    }

    public TowerScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * A single shared Runnable, so posting it again from onTouchEvent reuses the same polling
     * state rather than creating a parallel poll.
     */
    private final SnapCheckTask snapCheckTask = new SnapCheckTask();

    /**
     * Polls the scroll position every SNAPCHECK_DELAY ms until two polls match. Example: on
     * ACTION_UP at y=500 a fling carries on, the first poll sees 800, stores it and reposts, the
     * next poll sees 800 again and the settle checks run.
     */
    public final class SnapCheckTask implements Runnable {
        public void run() {
            int y = getScrollY();
            if (y == mInitialScroll) {
                // Order matters: snapCheck may start a smooth scroll, while transitionCheck and
                // blockVisibilityCheck read the position at rest.
                snapCheck();
                transitionCheck();
                blockVisibilityCheck();
                mIsScrolling = false;
            } else {
                mInitialScroll = y;
                Handler h = getHandler();
                // With no handler (view detached) polling just stops and the settle checks are
                // skipped.
                if (h != null) {
                    h.postDelayed(this, SNAPCHECK_DELAY);
                }
            }
        }
    }

    /**
     * All constructors end here: display metrics and orientation are read once, and the vertical
     * position starts at -1 until assigned.
     */
    public TowerScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mGestureDetector = new GestureDetector(context, new GestureListener());
        setSmoothScrollingEnabled(true);
        mVerticalPosition = -1;
        mDm = context.getResources().getDisplayMetrics();
        mOrientation = context.getResources().getConfiguration().orientation;
    }

    /**
     * Receives the detector callbacks fed from onTouchEvent; returning true from a callback there
     * makes onTouchEvent consume the event before ScrollView sees it.
     */
    public final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        public GestureListener() {
        }

        /**
         * In a TOC, long presses post nothing.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            if (mIsTOC) {
                return;
            }
            LogUtils.d(LOG_TAG, "longPress!");
            EventBus.getDefault().post(new LongPressEvent());
        }

        /**
         * Returns false when the finger is on a zoomable or paging view so that view keeps its own
         * double tap; otherwise posts a DoubleTapEvent with this vertical's position and consumes
         * it.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mIsTOC) return false;
            // if the touchEvent comes from a zoomable view, double tap will be
            // ignored.
            ViewGroup v = (ViewGroup) findViewById(R.id.towerFrame);
            // If the frame is missing, the zoom checks are skipped and the double tap is posted
            // directly.
            if (v != null) {
                TouchImageView touchImageView = (TouchImageView) MIBUtils.checkTouchArea(v, e,
                        TouchImageView.class, 0);
                if (touchImageView != null)
                    return false;

                ZoomLayout zoomLayout = (ZoomLayout) MIBUtils.checkTouchArea(v, e,
                        ZoomLayout.class, 0);
                if (zoomLayout != null)
                    return false;

                ZoomListView zoomListView = (ZoomListView) MIBUtils.checkTouchArea(v, e,
                        ZoomListView.class, 0);
                if (zoomListView != null)
                    return false;

                PDFViewPager pdfViewPager = (PDFViewPager) MIBUtils.checkTouchArea(v, e,
                        PDFViewPager.class, 0);
                if (pdfViewPager != null)
                    return false;
            }

            // No zoomable view, go for double tap.
            DoubleTapEvent event = new DoubleTapEvent();
            event.mPosition = mVerticalPosition;
            EventBus.getDefault().post(event);

            return true;
        }

        /**
         * The checks run in a fixed order: a clickable area hit lets the area handle the click, a
         * TouchImageView hit is consumed, and other zoomable views pass the tap through. The TOC
         * test comes after these, so even in a TOC taps on a TouchImageView are still consumed.
         * Only then can a plain ImageView produce a HotZoneEvent.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            LogUtils.d(LOG_TAG, "singletap!");
            ViewGroup v = (ViewGroup) findViewById(R.id.towerFrame);

            // Check if we've clicked a clickable area and exit if we did, so
            // that we can
            // process the click on it.
            ClickableAreaBlock.ClickableAreaView cav = (ClickableAreaBlock.ClickableAreaView) MIBUtils.checkTouchArea(v, e,
                    ClickableAreaBlock.ClickableAreaView.class, 0);
            if (cav != null) {
                return false;
            }

            // Consume taps on a zoomable image.
            final TouchImageView vtiv = (TouchImageView) MIBUtils.checkTouchArea(v, e,
                    TouchImageView.class, 0);
            if (vtiv != null) {
                return true;
            }
            if ((ZoomLayout) MIBUtils.checkTouchArea(v, e, ZoomLayout.class, 0) != null) {
                return false;
            }
            if ((ZoomListView) MIBUtils.checkTouchArea(v, e, ZoomListView.class, 0) != null) {
                return false;
            }
            if ((PDFViewPager) MIBUtils.checkTouchArea(v, e, PDFViewPager.class, 0) != null) {
                return false;
            }

            if (mIsTOC) return false;

            ImageView iv = (ImageView) MIBUtils.checkTouchArea(v, e, ImageView.class, 0);
            if (iv != null) {
                // The zone comes from the touch position, the display metrics, the hot zone
                // margin, the issue border and the compact flag.
                int zone = MIBUtils.getHotZone(e, getContext().getResources().getDisplayMetrics(),
                        mHotZoneMargin, mIssueBorder, mCompact, "aLayer");
                // A tap on a transparent pixel of the image is not claimed, so no hot zone event
                // is posted.
                if (!MIBUtils.touchOnOpaque(iv, e))
                    return false;
                HotZoneEvent event = new HotZoneEvent();
                event.mZone = zone;
                EventBus.getDefault().post(event);
                return true;
            }

            return false;
        }
    }

    /**
     * Picks the transition to announce for the current position. The probe line is the scroll
     * position plus one screen height, and a transition block qualifies when its top plus half a
     * screen lies above that line; the last qualifying block in list order wins. Example: screen
     * 1000, scroll 2000 gives a probe of 3000; a block at top 2400 qualifies (2900), one at 2600
     * does not (3100). The event is posted whenever the tower has any transition block, even if
     * none qualifies.
     */
    private void transitionCheck() {
        // Uses the display height, not the view's own height.
        int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        int scrollY = getScrollY() + screenHeight / 1;
        TowerContentView towerFrame = (TowerContentView) findViewById(R.id.towerFrame);
        if (towerFrame == null) {
            return;
        }
        Tower towerModel = towerFrame.getTowerModel();
        boolean hasTransition = false;
        TransitionEvent event = new TransitionEvent();
        event.mPosition = mVerticalPosition;
        for (Block bm : towerModel.getBlockList()) {
            if (bm.hasTransition()) {
                hasTransition = true;
                int top = bm.getCalculatedTopMargin();
                if ((top + screenHeight / 2) < scrollY) {
                    // Can still grab so that we can fire a no-transition.
                    event.mTransition = bm.getTransition();
                }
            }
        }
        if (hasTransition) {
            EventBus.getDefault().post(event);
        }

    }

    /**
     * Must run before snapCheck has any effect, since it supplies the issue size and border. The
     * border is built from the display metrics, the orientation captured at construction and the
     * issue dimensions. setTOC must come first for the padding decision to see the TOC flag.
     */
    public void init(IssueSize issueSize,
                     boolean compact, String issueGuid, float hotZoneMargin) {
        mIssueSize = issueSize;
        mIssueGuid = issueGuid;
        mIssueBorder = new IssueBorder(mDm, mOrientation, issueSize.mIssueHeight, issueSize.mIssueWidth);
        mHotZoneMargin = hotZoneMargin;

        if (!mIsTOC && !compact) {
            // Reserve room for the issue border on the right.
            setPadding(0, 0, mIssueBorder.mBorderWidth, 0);
        }
    }


    /**
     * Returns true when the touch hits nothing interactive. A clickable area normally blocks, and
     * a match with a rendered block id returns false at once. A popup view that overlaps the area
     * and is INVISIBLE returns true, leaving the touch to whatever is on top. An opaque image
     * pixel or any WebView also blocks.
     */
    public boolean isTouchOnEmpty(MotionEvent event) {
        boolean allowed = true;
        ViewGroup v = (ViewGroup) findViewById(R.id.towerFrame);
        // Handle the custom views
        ClickableAreaBlock.ClickableAreaView clickableAreaView = (ClickableAreaBlock.ClickableAreaView) MIBUtils.checkTouchArea(v, event,
                ClickableAreaBlock.ClickableAreaView.class, 0);
        if (clickableAreaView != null) {
            allowed = false;
            HashSet<String> tempBlockIds = BlockRenderer.tempBlockIds;
            HashSet<String> tempPopupIds = BlockRenderer.tempPopupIds;

            for (String blockid : tempBlockIds) {
                // Block ids are strings; the same string-to-id conversion is used to look up the
                // matching view inside the frame.
                int aId = RenderUtils.getValidHashIdFromString(blockid);
                View blockVew = v.findViewById(aId);
                if (blockVew != null) {
                    if (blockVew.getId() == clickableAreaView.getId()) {
                        return false;
                    }
                }
            }

            for (String popid : tempPopupIds) {
                View popupWindow = BlockRenderer.tempPopMap.get(popid);
                // Only direct children of the frame are searched for the popup view, and popups
                // without an entry in tempPopMap are skipped.
                for (int i = 0; i < v.getChildCount(); i++) {
                    View iRL = v.getChildAt(i);
                    int postId = RenderUtils.getValidHashIdFromString(popid);
                    View ipV = iRL.findViewById(postId);
                    if (ipV != null) {
                        if (popupWindow != null) {
                            Rect ipRect = new Rect();
                            ipV.getGlobalVisibleRect(ipRect);

                            Rect cavRect = new Rect();
                            clickableAreaView.getGlobalVisibleRect(cavRect);
                            // intersect overwrites ipRect with the overlap, which is fine since it
                            // is not used afterwards.
                            if (ipRect.intersect(cavRect)) {
                                if (ipV.getVisibility() == View.INVISIBLE) {
                                    // We only want the top one to capture.
                                    return true;
                                }
                            }

                        }
                    }
                }
            }


        }

        ImageView iv = (ImageView) MIBUtils.checkTouchArea(v, event, ImageView.class, 0);
        if (iv != null)
            if (MIBUtils.touchOnOpaque(iv, event))
                allowed = false;

        WebView wv = (WebView) MIBUtils.checkTouchArea(v, event, WebView.class, 0);
        if (wv != null)
            allowed = false;

        return allowed;
    }

    /**
     * Rebuilds the view window after a reattach, using the same bounds as updateView. Example:
     * height 1000, scroll 3000, limit 1 gives 2000 to 5000. Removing first keeps views from being
     * added twice.
     */
    @Override
    public void onAttachedToWindow() {
        if (mAdapter != null) {
            TowerContentView towerFrame = (TowerContentView) findViewById(R.id.towerFrame);
            if (towerFrame != null) {
                int incr = getHeight();
                int v = getScrollY();
                int start = v - incr * mOffscreenPageLimit;
                int stop = v + incr * (mOffscreenPageLimit + 1);

                mAdapter.remove(start, stop, towerFrame, 0);
                mAdapter.addView(start, stop, towerFrame, 0);
            }
        }
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        if (mAdapter != null) {
            TowerContentView towerFrame = (TowerContentView) findViewById(R.id.towerFrame);
            if (towerFrame != null) {
                // Calls the adapter's remove with the range 0 to 0 before detaching;
                // onAttachedToWindow later removes and re-adds the window around the current
                // scroll.
                mAdapter.remove(0, 0, towerFrame, 0);
            }
        }
        super.onDetachedFromWindow();
    }

    /**
     * Decides who owns a touch. An image stacked above a WebView claims the gesture at once.
     * Otherwise the view hit on ACTION_DOWN decides on each move whether an inner zoomed or
     * scrollable view keeps the drag or ScrollView may take it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        ViewGroup v = (ViewGroup) findViewById(R.id.towerFrame);

        // intercept if incoming click is on web view that's on top
        WebView wv = (WebView) MIBUtils.checkTouchArea(v, event, WebView.class, 0);
        if (wv != null) {

            ImageView iv = (ImageView) MIBUtils.checkTouchArea(v, event, ImageView.class, 0);
            if (iv != null) {
                // indexOfChild only finds direct children of the frame; if either view is nested
                // deeper it returns -1 and nothing is intercepted here.
                int wvIndex = v.indexOfChild(wv);
                int ivIndex = v.indexOfChild(iv);

                if (ivIndex != -1 && wvIndex != -1) {
                    // A higher child index draws on top, so the image covers the WebView and this
                    // view takes the touch.
                    if (ivIndex > wvIndex) {
                        return true;
                    }
                }
            }
        }

        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // make sure that we get all touch events inside zoomlayout
                mLastInterceptedTouchView = MIBUtils.checkTouchArea(v, event, View.class, 0);
                mLastInterceptY = event.getY();
                break;

            case MotionEvent.ACTION_UP:
                mLastInterceptedTouchView = null;
                break;

            case MotionEvent.ACTION_MOVE:
                // diffY is measured against the last historical sample of this event, or against
                // the previous intercepted position when there is no history. It is negated because
                // a finger moving down scrolls content up.
                float previousY = mLastInterceptY;
                if (event.getHistorySize() > 0)
                    previousY = event.getHistoricalY(event.getHistorySize() - 1);
                float diffY = event.getY() - previousY;
                mLastInterceptY = event.getY();

                // When no view was hit, the gesture is handled like a clickable area.
                if (mLastInterceptedTouchView == null
                        || mLastInterceptedTouchView.getClass() == ClickableAreaBlock.ClickableAreaView.class) {
                    // Always intercept clickable area first.
                } else if (mLastInterceptedTouchView.getClass() == InlinePopupView.class) {
                    // Inside a popup, let a zoomed or scrollable image keep the gesture.
                    final TouchImageView vtiv = (TouchImageView) MIBUtils.checkTouchArea(v, event, TouchImageView.class, 0);
                    if (vtiv != null) {
                        if (vtiv.getState() == TouchImageView.State.ZOOM || vtiv.getState() == TouchImageView.State.ANIMATE_ZOOM ) {
                            return false;
                        }
                        // The sign is flipped to turn finger motion into a scroll direction.
                        // Example: the finger moves up 20 px, so diffY is -20 and the view is
                        // asked whether it can scroll by +20, further down its content; if it can,
                        // it keeps the drag.
                        if (vtiv.canScrollVertically((int) diffY * -1)) {
                            return false;
                        }
                    }
                } else if (mLastInterceptedTouchView.getClass() == TouchImageView.class
                        || mLastInterceptedTouchView.getClass() == ZoomLayout.class
                        || mLastInterceptedTouchView.getClass() == PDFViewPager.class) {
                    // check if ZoomLayout can scroll up or down
                    if (mLastInterceptedTouchView.canScrollVertically((int) diffY * -1))
                        return false;
                } else {
                    // Leave the gesture to any other view.
                    return false;
                }
                // Reaching here leaves the decision to ScrollView's normal drag detection.
                break;
        }

        return super.onInterceptTouchEvent(event);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Read before super because ScrollView's layout may move the scroll position, and that
        // change is what triggers a window update.
        final int scrollY = getScrollY();
        super.onLayout(changed, l, t, r, b);

        if (scrollY != getScrollY()) {
            updateView();

            // The scrolling changed as a result of laying out the frame.
            // We can't update the layout here -- we're already in the middle
            // of a layout pass. Start a new layout pass for the towerframe,
            // but despite that one, this one won't be called again.
            View v = (TowerContentView) findViewById(R.id.towerFrame);
            if (v != null) {
                // Re-running layout on the frame with its current bounds lets it place views that
                // updateView just added.
                v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Applied here because before the first measure the content height is unknown and the
        // scroll would be clamped.
        if (mPendingScroll != -1) {
            // Everything should be measured by now, clear out the pending
            // scroll if there is one
            scrollTo(0, mPendingScroll);
            mPendingScroll = -1;
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        // Without an adapter, the state is parked and setAdapter applies it later.
        if (mAdapter != null) {
            mAdapter.restoreState(ss.adapterState, ss.loader);
            scrollTo(0, ss.position);
        } else {
            mRestoredPosition = ss.position;
            mRestoredAdapterState = ss.adapterState;
            mRestoredClassLoader = ss.loader;
        }
        setVisibility(ss.visibility);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        // The class loader is not written to the parcel; the reading constructor takes it from the
        // creator or its own class.
        ss.position = getScrollY();
        if (mAdapter != null) {
            ss.adapterState = mAdapter.saveState();
        }
        ss.visibility = getVisibility();
        return ss;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Deltas pile up so that many small scrolls still trigger a window update once their sum
        // is large enough.
        mScrollDelta += (t - oldt);

        final int ad = Math.abs(mScrollDelta);

        // The threshold is half of height times limit. Example: height 1000, limit 1 gives 500, so
        // scrolls of 300 and 300 sum to 600 and update the window.
        if (ad > getHeight() * mOffscreenPageLimit / 2) {
            updateView();
            mScrollDelta = 0;
        } else if (ad > 0) {
            // At the top or bottom edge the window is updated right away, even for a small delta,
            // so edge blocks appear without waiting for the threshold.
            if (t <= 0 || getHeight() + t >= mAdapter.getTotalHeight()) {
                updateView();
                mScrollDelta = 0;
            }
        }

        if (mScrollListener != null) {
            mScrollListener.onScrollChanged(l, t, oldl, oldt);
        }

        // When the position matches the recorded settle point, transitions are checked again.
        if (mInitialScroll == getScrollY()) {
            transitionCheck();
        }

        // Any scroll clears the fragment's highlighted block.
        if (mParentFragment != null)
            mParentFragment.removeHighlightedBlock();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The window bounds depend on the height, so a size change forces a full rebuild and a
        // re-measure.
        updateView(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        int type = action & MotionEvent.ACTION_MASK;

        // Events consumed by the gesture listener (such as a confirmed double tap) never reach
        // ScrollView.
        if (mGestureDetector.onTouchEvent(ev)) {
            return true;
        }
        boolean scrolled = mInitialScroll != getScrollY();
        int newion = mInitialScroll - getScrollY();
        int dY = Math.abs(newion);
        if (type == MotionEvent.ACTION_MOVE) {
            // Transitions are checked during a drag only after it moves more than 100 px from the
            // last recorded point. Example: recorded 0, now 150, so 150 becomes the new point and
            // mIsScrolling is set.
            if (scrolled && dY > 100) {
                mInitialScroll = getScrollY();
                transitionCheck();
                mIsScrolling = true;
            }
        } else if (type == MotionEvent.ACTION_UP) {
            // We have stopped scrolling.
            if (scrolled) {
                mInitialScroll = getScrollY();
                // Settle checks are left to SnapCheckTask because a fling may still be moving the
                // content after the finger lifts.
                getHandler().postDelayed(snapCheckTask, SNAPCHECK_DELAY);
            }
            mIsScrolling = false;
        } else {
            mIsScrolling = false;
        }

        return super.onTouchEvent(ev);
    }

    /**
     * Returns right after the base scroll while no adapter is set. Otherwise, if the requested y
     * was not reached (content not yet tall enough) but is within maxScroll, a one-shot layout
     * listener retries; each retry that still falls short registers another. Example: tower 5000
     * and display 1000 give maxScroll 4000, so a request of 3000 made while content is 2000 high
     * is retried after layout.
     */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        if (mAdapter == null) {
            return;
        }

        int maxScroll = mAdapter.getTowerHeight() - getContext().getResources().getDisplayMetrics().heightPixels;

        // If the scroll did not take effect yet, retry it after the next layout.
        if (y != getScrollY() && y <= maxScroll) {
            final int aniToY = y;
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    scrollTo(0, aniToY);
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
        transitionCheck();
    }

    public void setAdapter(TowerScrollAdapter adapter) {
        // Setting the same adapter again is a no-op, so its views are not removed and re-added.
        if (mAdapter == adapter) {
            return;
        }
        if (mAdapter != null) {
            TowerContentView v = (TowerContentView) findViewById(R.id.towerFrame);
            if (v != null) {
                // The old adapter drops views over the whole frame height before the new one takes
                // over.
                mAdapter.remove(0, v.getHeight(), v, 0);
            }
        }

        mAdapter = adapter;
        if (mAdapter != null) {
            // Parked restore state is applied first, so the initial window is built around the
            // restored scroll position.
            if (mRestoredPosition >= 0) {
                mAdapter.restoreState(mRestoredAdapterState, mRestoredClassLoader);
                scrollTo(0, mRestoredPosition);
                mRestoredPosition = -1;
                mRestoredAdapterState = null;
                mRestoredClassLoader = null;
            }

            int incr = getHeight();
            int v = getScrollY();
            int start = v - incr;
            // This uses DEFAULT_OFFSCREEN_PAGES, not the current limit. Before layout the height
            // is 0 and start equals stop; onSizeChanged later rebuilds with the real height.
            int stop = v + incr * (DEFAULT_OFFSCREEN_PAGES + 1);

            TowerContentView f = (TowerContentView) findViewById(R.id.towerFrame);
            if (f != null) {
                mAdapter.addView(start, stop, f, 0);
            }
        }
    }

    public void setOffscreenPageLimit(int limit) {
        // Limits below the default are raised to it, so at least one page is always kept on each
        // side.
        if (limit < DEFAULT_OFFSCREEN_PAGES) {
            limit = DEFAULT_OFFSCREEN_PAGES;
        }

        if (limit != mOffscreenPageLimit) {
            mOffscreenPageLimit = limit;
            updateView(true);
        }
    }

    public boolean isScrolling() {
        return mIsScrolling;
    }

    public void updateView() {
        updateView(false);
    }

    /**
     * Keeps views in the window from the scroll position minus height times limit to the scroll
     * position plus height times (limit plus one); fillStart and fillStop are the previous window.
     * A small move only patches the edges, and the offset goes to the adapter as the last
     * argument.
     */
    public void updateView(boolean forceUpdate) {
        final int height = getHeight();
        final int currentScroll = getScrollY();
        final int scrollOffset = currentScroll - mOldScrollY;

        final int pd = Math.abs(scrollOffset);

        final int winStart = currentScroll - height * mOffscreenPageLimit;
        final int winStop = currentScroll + height * (mOffscreenPageLimit + 1);
        final int fillStart = winStart - scrollOffset;
        final int fillStop = winStop - scrollOffset;

        LogUtils.d(LOG_TAG, "Updating view old[" + fillStart + ", " + fillStop + "] new[" + winStart + ", " + winStop + "] forceUpdate?" + forceUpdate);
        TowerContentView towerFrame = (TowerContentView) findViewById(R.id.towerFrame);

        if (towerFrame != null) {
            // A forced call, an unchanged position or a jump larger than height times limit
            // rebuilds the whole window instead of patching its edges.
            if (forceUpdate || scrollOffset == 0 || pd > height * mOffscreenPageLimit) {
                mAdapter.remove(winStart, winStop, towerFrame, 0);
                mAdapter.addView(winStart, winStop, towerFrame, 0);
            } else if (scrollOffset > 0) {
                // Example: height 1000, limit 1, old scroll 2000, new 2300: new window 1300 to
                // 4300, old 1000 to 4000, so 1000 to 1300 is removed and 4000 to 4300 added.
                mAdapter.remove(fillStart, winStart, towerFrame, scrollOffset);
                mAdapter.addView(fillStop, winStop, towerFrame, scrollOffset);
            } else if (scrollOffset < 0) {
                // Example: old scroll 2000, new 1700: new window 700 to 3700, old 1000 to 4000, so
                // 3700 to 4000 is removed and 700 to 1000 added.
                mAdapter.remove(winStop, fillStop, towerFrame, scrollOffset);
                mAdapter.addView(winStart, fillStart, towerFrame, scrollOffset);
            }
            mOldScrollY = currentScroll;
        }

        // Marked populated even when no frame was found, which enables blockVisibilityCheck.
        mHasPopulated = true;
        if (forceUpdate) {
            // anesRec and motiNes take the parent's width and height, or stay 0 when the parent is
            // not a View; both are passed as UNSPECIFIED specs.
            int anesRec = 0;
            int motiNes = 0;
            ViewParent parent = getParent();
            if (parent != null && parent instanceof View) {
                View p = (View) parent;
                anesRec = p.getWidth();
                motiNes = p.getHeight();
            }

            measure(MeasureSpec.makeMeasureSpec(anesRec, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(motiNes, MeasureSpec.UNSPECIFIED));

            blockVisibilityCheck();
        }
    }

    public void blockVisibilityCheck() {
        blockVisibilityCheck(false);
    }

    /**
     * Updates the set of visible blocks, stopping items that left the screen and starting items that entered it.
     *
     * @param forceImageResize When true, media items of type 2 are not started automatically.
     * @return Whether a media item of type 2 was started.
     */
    public boolean blockVisibilityCheck(boolean forceImageResize) {
        // Works in two phases: blocks in mVisibleBlocks that left the band get their items stopped
        // or notified, then blocks newly inside the band get their items started. When the
        // fragment is not selected only the first phase runs, and it drops every block.
        LogUtils.d(LOG_TAG, "blockVisibilityCheck(" + forceImageResize + ") VerticalPos: " + mVerticalPosition + " hasPopulated?" + mHasPopulated);
        boolean isImage = false;
        if (mHasPopulated) {

            TowerContentView towerFrame = (TowerContentView) findViewById(R.id.towerFrame);
            if (towerFrame == null) {
                return false;
            }

            Tower towerModel = towerFrame.getTowerModel();
            int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
            // Allow 100 px of slack above the current scroll position.
            int scrollY = getScrollY() - 100;
            // The band's lower edge is one full screen below the scroll position.
            int scrollYLow = getScrollY() + screenHeight;
            ArrayList<Block> constraintList = new ArrayList<Block>();

            boolean isSelected = true;
            if (mParentFragment != null)
                isSelected = mParentFragment.isSelected();
            // The band for keeping a block is wider than the band for entering: the block's own
            // height is added on both sides. Example: scroll 2000, screen 1000 gives 1900 to 3000
            // for entering, while a 400 px block stays until its top is below 1500 or above 3400.
            for (Block bm : mVisibleBlocks) {
                int sTop = bm.getCalculatedTopMargin();
                // Blocks that are off screen, or all blocks when not selected, are no longer visible.
                if (!isSelected ||
                        !(sTop >= (scrollY - bm.getHeight()) && sTop <= (scrollYLow + bm.getHeight()))) {
                    constraintList.add(bm);
                }
            }
            mVisibleBlocks.removeAll(constraintList);
            // Leaving blocks: media clips of type 0 are paused through the fragment's audio
            // player, HTML items are told they are out of view, clickable areas with the Hidden
            // trigger fire, and autoplay slideshows stop.
            for (Block block : constraintList) {
                for (AbstractBlockItem item : block.getBlockItemList()) {
                    if (MediaBlock.class.isInstance(item)) {
                        MediaBlock clip = (MediaBlock) item;
                        if (mParentFragment != null) {
                            if (clip.getMediaType() == 0) {
                                VerticalActionHandler.handleMediaAction(getContext(), this, mParentFragment.getAudioPlayer(), clip, "pause",
                                        mParentFragment.getVerticalId(), mIssueGuid);
                            }
                        }
                    } else if (HtmlBlock.class.isInstance(item)) {
                        HtmlBlock html = (HtmlBlock) item;
                        html.notifyInView(false);
                    } else if (ClickableAreaBlock.class.isInstance(item)) {
                        ClickableAreaBlock block2 = (ClickableAreaBlock) item;
                        if (mParentFragment != null) {
                            // See if this ca block no longer visible and is set for "hidden" trigger.
                            if (block2.getTrigger() == ClickableAreaBlock.ClickableAreaTrigger.Hidden) {
                                block2.trigger(mParentFragment.getActivity());
                            }
                        }
                    } else if (SlideShowBlock.class.isInstance(item)) {
                        SlideShowBlock block2 = (SlideShowBlock) item;
                        if (block2.isAutoPlay()) {
                            block2.stop();
                        }
                    }
                }
            }

            // Don't add anything new to visibility if we're not selected.
            // Yes we might have removed some stuff, but we're not selected
            // so we can bail.
            if (!isSelected) {
                return false;
            }

            // Entering requires the top to be strictly inside the band, and blocks already visible
            // are removed from the list so their items are not started twice.
            constraintList = new ArrayList<Block>();
            for (Block bm : towerModel.getBlockList()) {
                int sTop = bm.getCalculatedTopMargin();
                if (sTop > scrollY && sTop < scrollYLow) {
                    // Block is visible
                    constraintList.add(bm);
                }
            }
            constraintList.removeAll(mVisibleBlocks);
            for (Block block : constraintList) {
                // Don't start a sound or other popup element that isn't currently showing, that would seem weird.
                if (block.getPopupInfo() != null) {
                    if (!block.getPopupInfo().isInitiallyVisible())
                        continue;
                }
                for (AbstractBlockItem item : block.getBlockItemList()) {
                    if (MediaBlock.class.isInstance(item)) {
                        MediaBlock clip = (MediaBlock) item;
                        if (mParentFragment != null) {
                            // See if this is an autoplay clip.
                            if (clip.getAutoStart() != 0) {
                                // Type 4 clips play on a new sound effect player from the fragment
                                // and skip the once-only checks.
                                if (clip.getMediaType() == 4) {
                                    VerticalActionHandler.handleMediaAction(getContext(), this,
                                            mParentFragment.createSoundEffectPlayer(), clip, "play",
                                            mParentFragment.getVerticalId(), mIssueGuid);
                                    continue;
                                }
                                if (clip.getMediaType() == 2) {
                                    // The skip covers only this item; the block is still marked
                                    // visible, so the clip is not started by a later check while
                                    // the block stays in view.
                                    if (forceImageResize) {
                                        continue;
                                    }
                                    // Set before the once-only checks, so the result can be true
                                    // even if a once-only rule then skips playing the clip.
                                    isImage = true;
                                }

                                if (clip.getAutoStart() == 4) {
                                    // Only play this once for this issue.
                                    if (mParentFragment.getHasPlayedOnceIssueList().contains(clip.getId())) {
                                        continue;
                                    } else {
                                        // The id is recorded before playing, so a later check
                                        // skips this clip even if playback fails.
                                        mParentFragment.addItemHasPlayedOnceIssueList(clip.getId());
                                    }
                                }
                                if (clip.getAutoStart() == 3) {
                                    // Only play this once for this vertical.
                                    if (mParentFragment.getHasPlayedOnceVerticalList().contains(clip.getId())) {
                                        continue;
                                    } else {
                                        mParentFragment.addItemHasPlayedOnceVerticalList(clip.getId());
                                    }
                                }

                                VerticalActionHandler.handleMediaAction(getContext(), this, mParentFragment.getAudioPlayer(), clip, "play",
                                        mParentFragment.getVerticalId(), mIssueGuid);
                            }
                        }
                    } else if (HtmlBlock.class.isInstance(item)) {
                        HtmlBlock html = (HtmlBlock) item;
                        html.notifyInView(true);
                        // Records this vertical's position in the shared singleton whenever an
                        // HTML block comes into view.
                        AlvaVexSingletonManager.getInstance().setPosition(mVerticalPosition);
                    } else if (ClickableAreaBlock.class.isInstance(item)) {
                        ClickableAreaBlock block2 = (ClickableAreaBlock) item;
                        if (mParentFragment != null) {
                            // See if this ca block became visible and is set for "visible" trigger.
                            if (block2.getTrigger() == ClickableAreaBlock.ClickableAreaTrigger.Visible) {
                                block2.trigger(mParentFragment.getActivity());
                            }
                        }
                    } else if (SlideShowBlock.class.isInstance(item)) {
                        SlideShowBlock sb = (SlideShowBlock) item;
                        if (sb.isAutoPlay()) {
                            sb.start();
                        }
                    } else if (ImageSequenceBlock.class.isInstance(item)) {
                        ImageSequenceBlock is = (ImageSequenceBlock) item;
                        // Image sequences are not started here; the event leaves their start to
                        // whoever receives it.
                        EventBus.getDefault().post(new ImageSequenceDelayStartEvent(is));
                    }
                }
            }
            mVisibleBlocks.addAll(constraintList);
        }
        return isImage;
    }

    /**
     * Snaps to the first block in list order whose top lies between 100 px above the scroll
     * position and half a screen below it and that has a snap type. The target is that block's top
     * minus an offset chosen by snap type, and landscape can adjust it further for the issue
     * border.
     */
    public void snapCheck() {

        if (getContext() == null || mIssueSize == null) {
            return;
        }
        int orientation = getContext().getResources().getConfiguration().orientation;
        int issueHeight = mIssueSize.mIssueHeight;
        int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        TowerContentView towerFrame = (TowerContentView) findViewById(R.id.towerFrame);
        Tower towerModel = towerFrame.getTowerModel();
        // Allow 100 px of slack above the current scroll position.
        int scrollY = getScrollY() - 100;
        int scrollYLow = getScrollY() + screenHeight / 2;
        Block closeBlock = null;
        for (Block bm : towerModel.getBlockList()) {
            int top = bm.getCalculatedTopMargin();
            if (top > scrollY && top < scrollYLow) {
                if (bm.hasSnapType()) {
                    closeBlock = bm;
                    break;
                }
            }
        }

        if (closeBlock == null) {
            return;
        }
        int snapType = closeBlock.getSnapType();
        int offset = 0;
        switch (snapType) {
            case 1:
                if (orientation == Configuration.ORIENTATION_PORTRAIT || mIsTOC) {
                    // no border offset
                } else {
                    offset = (issueHeight - screenHeight) / 2;
                }
                break;
            case 2:
                // Uses the smaller display dimension, so the offset is the same in either
                // orientation.
                int contentHeight = Math.min(screenHeight, screenWidth);
                offset = (issueHeight - contentHeight) / 2;
                break;
            default:
                offset = 0;
                break;
        }
        // The list is not empty here, because closeBlock was found in it.
        Block firstBlock = towerModel.getBlockList().get(0);
        // In landscape, when the first block uses snap type 1, account for the issue border.
        if (orientation == Configuration.ORIENTATION_PORTRAIT || firstBlock == null || firstBlock.getSnapType() != 1) {
            offset += 0;
        } else {
            // In landscape, when the first block uses snap type 1, the border height is
            // subtracted, so the target moves down by that amount.
            offset -= mIssueBorder.mBorderHeight;
        }

        smoothScrollTo(0, closeBlock.getCalculatedTopMargin() - offset);
    }

    /**
     * Carries scroll position, adapter state and visibility across recreation; the class loader
     * field is filled on reading, not written.
     */
    public static class SavedState extends BaseSavedState {
        public int position;
        public Parcelable adapterState;
        public ClassLoader loader;
        public int visibility;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Fields are written in the order the parcel constructor reads them: position, adapter
            // state, visibility.
            super.writeToParcel(out, flags);
            out.writeInt(position);
            out.writeParcelable(adapterState, flags);
            out.writeInt(visibility);
        }

        @Override
        public String toString() {
            return "TowerScrollView.SavedState{"
                    + Integer.toHexString(System.identityHashCode(this))
                    + " position=" + position + "}";
        }

        /**
         * Built through ParcelableCompat so that createFromParcel receives a ClassLoader for
         * reading the nested adapter state.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                        return new SavedState(in, loader);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                });

        public SavedState(Parcel in, ClassLoader loader) {
            super(in);
            // With no loader supplied, this class's own loader is used to read the adapter state.
            if (loader == null) {
                loader = getClass().getClassLoader();
            }
            position = in.readInt();
            adapterState = in.readParcelable(loader);
            visibility = in.readInt();
            this.loader = loader;
        }
    }

    /**
     * Receives every scroll change after the view window has been updated for it.
     */
    public interface TowerScrollListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    private TowerScrollListener mScrollListener = null;

    public void setTowerScrollListener(TowerScrollListener listener) {
        mScrollListener = listener;
    }

    public void setCompact(boolean compact) {
        mCompact = compact;
    }

    /**
     * Needed for media playback, once-only lists, highlight removal and clickable area triggers;
     * without it those steps are skipped, and every block is treated as selected.
     */
    public void setParentFragment(VerticalFragment vertical) {
        mParentFragment = vertical;
    }

    /**
     * Set before init so the padding decision sees it; a TOC disables long press, double tap and
     * hot zone taps and drops the landscape offset for snap type 1.
     */
    public void setTOC(boolean val) {
        mIsTOC = val;
    }

    public void setVerticalPosition(int pos) {
        mVerticalPosition = pos;
    }

    /**
     * Applied and cleared by the next onMeasure.
     */
    public void setPendingScroll(int aPendingScroll) {
        mPendingScroll = aPendingScroll;
    }

}
