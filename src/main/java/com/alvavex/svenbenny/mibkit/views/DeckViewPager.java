/*
 * A vertical pager of slides that adds animated page jumps, tap routing to slide content and
 * saving of its alpha. Every touch goes to a GestureDetector. Its listener ignores taps on
 * zoomable, PDF or image-touch views. Other single taps go to handleSingleTap, which tries
 * clickable areas, inline popups, image sequences and videos in turn before posting a
 * HotZoneEvent. Double taps and long presses post their own EventBus events unless TOC mode is on.
 * setCurrentItem with a Transition starts a Scroller and a fake drag, which computeScroll advances
 * each frame and snaps to the target page when done. mFirstLayout links setCurrentItem, onLayout
 * and onRestoreInstanceState, so an index requested before the first layout wins over a restored
 * one.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Scroller;

import androidx.core.os.ParcelableCompat;
import androidx.core.os.ParcelableCompatCreatorCallbacks;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alvavex.svenbenny.mibkit.adapters.DeckAdapter;
import com.alvavex.svenbenny.mibkit.events.DoubleTapEvent;
import com.alvavex.svenbenny.mibkit.events.HotZoneEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.Transition;
import com.alvavex.svenbenny.mibkit.pagetransformers.FadePageTransformer;
import com.alvavex.svenbenny.mibkit.pdf.ZoomListView;
import com.alvavex.svenbenny.mibkit.renderers.BlockRenderer;
import com.alvavex.svenbenny.mibkit.utils.IssueBorder;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;

import de.greenrobot.event.EventBus;

import es.voghdev.pdfviewpager.library.PDFViewPager;

import java.lang.reflect.Field;
import java.util.HashSet;

import zoom.ZoomLayout;

public class DeckViewPager extends VerticalViewPager {

    private final static String LOG_TAG = DeckViewPager.class.getSimpleName();
    private GestureDetector mGestureDetector;
    private DisplayMetrics mDisplayMetrics;
    private IssueBorder mIssueBorder;
    /**
     * Passed with the display metrics, issue border and compact flag to MIBUtils.getHotZone to
     * pick the zone a plain tap falls in.
     */
    private float mHotZoneMargin;
    private DeckAdapter mAdapter;
    /**
     * True from construction and again after every attach, until the next onLayout finishes; while
     * true, setCurrentItem records the requested index in mRestorePosition.
     */
    private boolean mFirstLayout = true;
    private boolean mCompact;
    private boolean mIsTOC = false;
    /**
     * Non-null only while a Transition animation is pending; computeScroll uses it in place of the
     * default scroll handling and sets it back to null when it finishes.
     */
    private Scroller mTransitionScroller;
    /**
     * The superclass's private scroller, read by reflection in init so a new transition can abort
     * its running animation; stays null if the reflection fails.
     */
    private Scroller mDefaultScroller;
    /**
     * Page index that computeScroll snaps to once the transition scroller finishes.
     */
    private int mTransitionTarget;
    /**
     * Kept alongside the superclass copy so computeScroll can detach and re-attach the listener,
     * and onLayout can report page 0.
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener;

    /**
     * Returns true when the raw screen point of the touch lies inside a popup that is currently
     * INVISIBLE on the current slide. For each popup id registered in BlockRenderer, it searches
     * every direct child of the slide for a view with that id. Ids missing from tempPopMap or not
     * found are skipped. The slide is found by an id equal to the current item index, so the
     * result is false when no such view exists or it is not VISIBLE.
     */
    public boolean checkIfPopUpInVisible(MotionEvent event) {
        ViewGroup slide_view = (ViewGroup) findViewById(getCurrentItem());
        for (String hashIdPopUp : BlockRenderer.tempPopupIds) {
            View tempPopUpVisibility = BlockRenderer.tempPopMap.get(hashIdPopUp);
            if (slide_view != null && slide_view.getVisibility() == View.VISIBLE) {
                for (int i = 0; i < slide_view.getChildCount(); i++) {
                    View popUp = slide_view.getChildAt(i).findViewById(RenderUtils.getValidHashIdFromString(hashIdPopUp));
                    if (popUp == null || tempPopUpVisibility == null)
                        continue;
                    Rect touchArea = new Rect();

                    popUp.getGlobalVisibleRect(touchArea);

                    if (touchArea.contains((int) event.getRawX(), (int) event.getRawY()) && popUp.getVisibility() == View.INVISIBLE) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Set from outside through setVerticalPosition and copied into each DoubleTapEvent; -1 until
     * set.
     */
    private int mVerticalPosition = -1;
    /**
     * -1 means no pending index; otherwise onRestoreInstanceState writes this index over the saved
     * position.
     */
    private int mRestorePosition = -1;

    /**
     * Null when no adapter has been set.
     */
    public Slide getCurrentSlide() {
        return mAdapter != null ? mAdapter.getSlide(getCurrentItem()) : null;
    }

    /**
     * True only while dispatchTouchEventFromVertical runs, so onTouchEvent still feeds the gesture
     * detector but skips paging.
     */
    private boolean mTouchIsDispatchedFromVertical = false;

    public DeckViewPager(Context context) {
        super(context);
        init();
    }

    public DeckViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        super.setOnPageChangeListener(listener);
        mOnPageChangeListener = listener;
    }

    @Override
    public void setCurrentItem(int item) {
        // Before the first layout, remember the index so a later state restore does not move the
        // pager back to the saved page.
        if (mFirstLayout) {
            mRestorePosition = item;
        }
        super.setCurrentItem(item);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // Same capture as the single-argument overload, so both entry points win over a restored
        // position.
        if (mFirstLayout) {
            mRestorePosition = item;
        }
        super.setCurrentItem(item, smoothScroll);
    }

    /**
     * Set the current item in the viewpager, providing a Transition
     * to animate the scroll position.
     *
     * @param item       The index of the item to set as the current item
     * @param transition The transition to animate the page using
     */
    public void setCurrentItem(int item, Transition transition) {
        // A request for the current page returns early only when nothing is animating; if a
        // transition is still running, a new one restarts toward the same item.
        if (item == getCurrentItem()) {
            if (mTransitionScroller == null || mTransitionScroller.isFinished()) {
                // Already on this item and no transition is running
                return;
            }
        }

        // Stop the previous transition and the built-in scroller first, so two animations never
        // move the scroll position at once.
        if (mTransitionScroller != null && !mTransitionScroller.isFinished()) {
            mTransitionScroller.forceFinished(true);
        }

        if (mDefaultScroller != null && !mDefaultScroller.isFinished()) {
            mDefaultScroller.abortAnimation();
        }

        Context context = getContext();

        if (context == null) {
            LogUtils.e(LOG_TAG, "Unable to preform transition, context is null");
            return;
        }

        FadePageTransformer transformer = null;
        if (transition != null) {
            // Easing code 0 is linear, 1 decelerate and 2 accelerate; any other value falls back
            // to accelerate-decelerate.
            switch (transition.getEasing()) {
                case 0:
                    mTransitionScroller = new Scroller(context, new LinearInterpolator());
                    break;
                case 1:
                    mTransitionScroller = new Scroller(context, new DecelerateInterpolator());
                    break;
                case 2:
                    mTransitionScroller = new Scroller(context, new AccelerateInterpolator());
                    break;
                default:
                    mTransitionScroller = new Scroller(context, new AccelerateDecelerateInterpolator());
                    break;
            }

            // Only effect code 1 installs a fade transformer; for any other code the pager keeps
            // its current transformer.
            switch (transition.getEffect()) {
                case 1:
                    transformer = new FadePageTransformer();
                    break;
            }
        } else {
            // With no transition given, the jump uses accelerate-decelerate easing and leaves the
            // transformer alone.
            mTransitionScroller = new Scroller(context, new AccelerateDecelerateInterpolator());
        }

        if (transformer != null) {
            setPageTransformer(false, transformer);
        }

        mTransitionTarget = item;

        int startX = getScrollX();
        int startY = getScrollY();

        // Distance from the current scroll to the target page, assuming every page is as tall as
        // the current slide. For example, with height 1000, item 3 and startY 1000, dy is 2000. An
        // adapter must be set, since getCurrentSlide returns null without one.
        int dy = getCurrentSlide().getHeight() * item - startY;

        // The scroller only produces positions over 350 ms; the pager itself moves through the
        // fake drag that computeScroll feeds each frame.
        mTransitionScroller.startScroll(startX, startY, startX, dy, 350);

        // A fake drag lets computeScroll move the pages with fakeDragBy and then settle them with
        // endFakeDrag.
        if (!isFakeDragging()) {
            beginFakeDrag();
        }
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Called by both constructors.
     */
    public void init() {

        // Declare a gesture detector to detect double taps and swipes
        // --------------------------------------------------
        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
        mDisplayMetrics = getContext().getResources().getDisplayMetrics();

        // Reads VerticalViewPager's private mScroller field. On failure the stack trace is printed
        // and mDefaultScroller stays null, which setCurrentItem(int, Transition) checks for.
        try {
            Field scroller = VerticalViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            mDefaultScroller = (Scroller) scroller.get(this);
        } catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
        }

        mRestorePosition = -1;

    }

    /**
     * Runs normal dispatch with the flag set, so onTouchEvent feeds the gesture detector but does
     * not page; the flag is cleared after dispatch returns.
     */
    public boolean dispatchTouchEventFromVertical(MotionEvent ev) {
        mTouchIsDispatchedFromVertical = true;
        boolean result = super.dispatchTouchEvent(ev);
        mTouchIsDispatchedFromVertical = false;
        return result;
    }

    /**
     * Gesture callbacks for mGestureDetector. Each tap callback returns false when the touch lands
     * on a TouchImageView, ZoomLayout, ZoomListView or PDFViewPager, leaving those views to handle
     * their own gestures.
     */
    public final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        // Determine if a certain HotZone was tapped and post an appropriate Event
        // --------------------------------------------------
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            LogUtils.d(getLogTag(), "singletap!");

            TouchImageView patchMotionEventFix = (TouchImageView) MIBUtils.checkTouchArea((DeckViewPager.this), e, TouchImageView.class, 0);
            if (patchMotionEventFix != null) {
                return false;
            }

            ZoomLayout zoomedSVG = (ZoomLayout) MIBUtils.checkTouchArea((DeckViewPager.this), e, ZoomLayout.class, 0);
            if (zoomedSVG != null) {
                return false;
            }

            ZoomListView patchFixForPDFZoom = (ZoomListView) MIBUtils.checkTouchArea((DeckViewPager.this), e, ZoomListView.class, 0);
            if (patchFixForPDFZoom != null) {
                return false;
            }

            PDFViewPager mPdfViewResources = (PDFViewPager) MIBUtils.checkTouchArea((DeckViewPager.this), e, PDFViewPager.class, 0);
            if (mPdfViewResources != null) {
                return false;
            }

            return DeckViewPager.this.handleSingleTap(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return Math.abs(distanceX) < Math.abs(distanceY);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            if (isTOC(DeckViewPager.this)) {

                return false;

            }

            TouchImageView patchMotionEventFix = (TouchImageView) MIBUtils.checkTouchArea((DeckViewPager.this), e, TouchImageView.class, 0);
            if (patchMotionEventFix != null) {
                return false;
            }

            ZoomLayout patchFixForSVGEftects = (ZoomLayout) MIBUtils.checkTouchArea((DeckViewPager.this), e, ZoomLayout.class, 0);
            if (patchFixForSVGEftects != null) {
                return false;
            }

            ZoomListView patchFixForPDFZoom = (ZoomListView) MIBUtils.checkTouchArea((DeckViewPager.this), e, ZoomListView.class, 0);
            if (patchFixForPDFZoom != null) {

                return false;

            }

            PDFViewPager reBlendedResources = (PDFViewPager) MIBUtils.checkTouchArea((DeckViewPager.this), e, PDFViewPager.class, 0);
            if (reBlendedResources != null) {

                return false;

            }

            LogUtils.d(getLogTag(), "DoubleTap!");
            final DoubleTapEvent event = new DoubleTapEvent();
            event.mPosition = (getVerticalPosition(DeckViewPager.this));
            EventBus.getDefault().post(event);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (isTOC(DeckViewPager.this)) {

                return;

            } else {

                LogUtils.d(getLogTag(), "longPress!");
                final LongPressEvent event = new LongPressEvent();
                EventBus.getDefault().post(event);

                super.onLongPress(e);

            }
        }
    }

    /**
     * Checks the current slide in priority order: clickable area, inline popup, image sequence,
     * video, and finally a hot-zone event. Clickable areas, popups and videos inside a
     * SlideShowViewPager are passed over; image sequences have no such check. Returns false only
     * when TOC mode is on and nothing matched; every other path returns true.
     */
    public boolean handleSingleTap(MotionEvent e) {

        ViewGroup slide_view = (ViewGroup) findViewById(getCurrentItem());

        ClickableAreaBlock.ClickableAreaView clickable_area = (ClickableAreaBlock.ClickableAreaView) MIBUtils.checkTouchArea(slide_view, e, ClickableAreaBlock.ClickableAreaView.class, 0);
        if (clickable_area != null && !isInsideSlideShow(clickable_area)) {

            // The area gets this pager's context before its click runs.
            clickable_area.setContext(getContext());
            clickable_area.callOnClick();

        } else {

            InlinePopupView inline_popup = (InlinePopupView) MIBUtils.checkTouchArea(slide_view, e, InlinePopupView.class, 0);
            if (inline_popup != null && !isInsideSlideShow(inline_popup)) {

                // The popup receives the tap event itself and handles it.
                inline_popup.dispatchTouchEvent(e);

            } else {

                ImageSequenceView image_sequence_view = (ImageSequenceView) MIBUtils.checkTouchArea(slide_view, e, ImageSequenceView.class, 0);
                if (image_sequence_view != null) {

                    image_sequence_view.dispatchTouchEvent(e);

                } else {

                    AlvaVexVideoView videoView = (AlvaVexVideoView) MIBUtils.checkTouchArea(slide_view, e, AlvaVexVideoView.class, 0);
                    if (videoView != null && !isInsideSlideShow(videoView)) {

                        videoView.callOnClick();

                    } else if (mIsTOC) {

                        return false;

                    } else {

                        final HotZoneEvent event = new HotZoneEvent();
                        int zone;
                        // The zone comes from the tap position and the current margin, issue
                        // border and compact settings.
                        zone = MIBUtils.getHotZone(e, mDisplayMetrics, mHotZoneMargin, mIssueBorder, mCompact, "bLayer");
                        event.mZone = zone;
                        EventBus.getDefault().post(event);

                    }
                }
            }
        }
        return true;
    }

    /**
     * True when the view's grandparent is a SlideShowViewPager. A view without a parent or
     * grandparent gives false, and only that one level is checked.
     */
    public boolean isInsideSlideShow(View view) {

        if (view.getParent() != null && view.getParent().getParent() != null) {
            if (SlideShowViewPager.class.isInstance(view.getParent().getParent())) {
                return true;
            }

        }
        return false;

    }

    /**
     * Decides whether a touch hits nothing interactive, with delta passed through to each
     * checkTouchArea call. If a clickable area is hit, the touch is not empty when that area is a
     * registered block. It is empty when the area overlaps an invisible popup, and not empty
     * otherwise. An opaque pixel of an image can then still make it not empty, and any WebView hit
     * always does.
     */
    public boolean isTouchOnEmpty(MotionEvent e, int delta) {

        ViewGroup slide_view = (ViewGroup) findViewById(getCurrentItem());
        ClickableAreaBlock.ClickableAreaView blocks = (ClickableAreaBlock.ClickableAreaView) MIBUtils.checkTouchArea(slide_view, e, ClickableAreaBlock.ClickableAreaView.class, delta);
        boolean isEmptyTouch = true;

        if (blocks != null) {

            HashSet<String> blockids = BlockRenderer.tempBlockIds;
            HashSet<String> popupids = BlockRenderer.tempPopupIds;

            for (String blockid : blockids) {
                View theClickedBlock = slide_view.findViewById(RenderUtils.getValidHashIdFromString(blockid));
                if (theClickedBlock != null && theClickedBlock.getId() == blocks.getId()) {
                    isEmptyTouch = false;
                    return isEmptyTouch;
                }
            }

            for (String hashId : popupids) {
                View popUp = BlockRenderer.tempPopMap.get(hashId);

                for (int i = 0; i < slide_view.getChildCount(); i++) {

                    View popUpGlobalV = slide_view.getChildAt(i).findViewById(RenderUtils.getValidHashIdFromString(hashId));

                    if (popUpGlobalV == null || popUp == null)
                        continue;

                    Rect popTouchArea = new Rect();
                    popUpGlobalV.getGlobalVisibleRect(popTouchArea);

                    Rect blockArea = new Rect();
                    blocks.getGlobalVisibleRect(blockArea);

                    // Rect.intersect also shrinks popTouchArea to the overlap; only its boolean
                    // result is used here.
                    if (popTouchArea.intersect(blockArea) && popUpGlobalV.getVisibility() == View.INVISIBLE) {

                        isEmptyTouch = true;
                        return isEmptyTouch;

                    }
                }
            }
            isEmptyTouch = false;

        }
        // Runs even after the clickable-area branch, so an opaque image under the touch can still
        // turn the result to false, though never to true.
        ImageView imageviews = (ImageView) MIBUtils.checkTouchArea(slide_view, e, ImageView.class, delta);
        if (imageviews != null && MIBUtils.touchOnOpaque(imageviews, e)) {
            isEmptyTouch = false;
        }

        WebView webviews = (WebView) MIBUtils.checkTouchArea(slide_view, e, WebView.class, delta);
        return webviews != null ? false : isEmptyTouch;

    }

    /**
     * True when the touch hits a slideshow, touch image, zoom layout, zoom list, PDF pager, image
     * sequence or WebView inside the current slide; these are the views that handle their own
     * gestures.
     */
    public boolean isTouchOnInteractiveBlock(MotionEvent ev) {

        ViewGroup slide_view = (ViewGroup) findViewById(getCurrentItem());

        SlideShowViewPager slide_show = (SlideShowViewPager) MIBUtils.checkTouchArea(slide_view, ev, SlideShowViewPager.class, 0);
        if (slide_show != null)
            return true;

        TouchImageView patchMotionEventFix = (TouchImageView) MIBUtils.checkTouchArea(slide_view, ev, TouchImageView.class, 0);
        if (patchMotionEventFix != null)
            return true;

        ZoomLayout zoomedSVG = (ZoomLayout) MIBUtils.checkTouchArea(slide_view, ev, ZoomLayout.class, 0);
        if (zoomedSVG != null)
            return true;

        ZoomListView zoomedPDF = (ZoomListView) MIBUtils.checkTouchArea(slide_view, ev, ZoomListView.class, 0);
        if (zoomedPDF != null)
            return true;

        PDFViewPager mPdfViewResources = (PDFViewPager) MIBUtils.checkTouchArea(slide_view, ev, PDFViewPager.class, 0);
        if (mPdfViewResources != null) {

            return true;

        }

        ImageSequenceView image_sequence_view_ = (ImageSequenceView)MIBUtils.checkTouchArea(slide_view, ev, ImageSequenceView.class, 0);
        if (image_sequence_view_ != null) {

            return true;

        }

        MIBUtils.checkTouchArea(slide_view, ev, ImageSequenceView.class, 0);
        if (image_sequence_view_ != null) {

            return true;

        }

        WebView hyperlinks = (WebView) MIBUtils.checkTouchArea(slide_view, ev, WebView.class, 0);
        return hyperlinks != null;

    }

    /**
     * Every event reaches the gesture detector first, whether or not paging follows. An
     * IllegalArgumentException from the superclass is swallowed and the event is reported as
     * consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mGestureDetector.onTouchEvent(ev);

        if (mTouchIsDispatchedFromVertical) {
            // Disable the usual swipe gesture handling from the VerticalViewPager
            return false;
        }

        try {

            return super.onTouchEvent(ev);

        } catch (IllegalArgumentException e) {

        }

        return true;

    }

    /**
     * When the touch is over both a WebView and an ImageView that are direct children of the
     * current slide, and the image has the higher child index, the pager intercepts the gesture
     * instead of letting it reach the WebView. indexOfChild gives -1 for views that are not direct
     * children, and then this rule is skipped.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        WebView webView = (WebView) MIBUtils.checkTouchArea(this, ev, WebView.class, 0);
        if (webView != null) {
            View patchMotionEventFix = (View) MIBUtils.checkTouchArea(this, ev, ImageView.class, 0);

            ViewGroup slide_view = (ViewGroup) this.findViewById(this.getCurrentItem());
            if (slide_view != null && patchMotionEventFix != null) {
                int patch_fix_for_jellybean_and_lower_v = slide_view.indexOfChild(patchMotionEventFix);
                int webViewIndex = slide_view.indexOfChild(webView);
                if (patch_fix_for_jellybean_and_lower_v != -1 && webViewIndex != -1) {
                    if (patch_fix_for_jellybean_and_lower_v > webViewIndex) {
                        return true;
                    }

                }
            }
        }

        // An IllegalArgumentException from the superclass makes the pager intercept.
        try {
            return super.onInterceptTouchEvent(ev);

        } catch (IllegalArgumentException e) {

            return true;
        }

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reset on every attach, so a reattached pager again captures setCurrentItem calls and
        // reports page 0 after its next layout.
        mFirstLayout = true;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The listener is told about page 0 once, after the first layout, when the pager starts
        // there.
        if (mFirstLayout && mOnPageChangeListener != null && getCurrentItem() == 0) {
            mOnPageChangeListener.onPageSelected(0);
        }

        mFirstLayout = false;

    }

    /**
     * If an index was requested before layout, it is written into the saved superclass state
     * before that state is restored; the saved alpha is applied afterwards.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {

        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        if (mRestorePosition != -1) {
            // The superstate is cast to VerticalViewPager.SavedState, the type that
            // onSaveInstanceState wraps.
            VerticalViewPager.SavedState vss = (VerticalViewPager.SavedState) ((SavedState) state).getSuperState();
            if (vss != null) {
                vss.position = mRestorePosition;
            }
        }

        super.onRestoreInstanceState(((SavedState) state).getSuperState());
        setAlpha(((DeckViewPager.SavedState) state).alpha);
    }

    /**
     * A custom superstate we can use that restores alpha if it was saved during configuration changes
     */
    public static class SavedState extends VerticalViewPager.SavedState {

        /**
         * The pager's alpha at save time, written after the superclass fields.
         */
        public float alpha;

        public SavedState(final Parcelable superState) {

            super(superState);

        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {

            super.writeToParcel(dest, flags);
            // Written last, after the superclass fields; the parcel constructor reads it back in
            // the same order.
            dest.writeFloat(alpha);

        }

        /**
         * Lets the platform rebuild this state from a parcel, passing the class loader through to
         * the parcel constructor.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {

            @Override
            public SavedState createFromParcel(final Parcel source, final ClassLoader loader) {

                return new SavedState(source, loader);

            }

            @Override
            public SavedState[] newArray(final int size) {

                return new SavedState[size];

            }

        });

        public SavedState(final Parcel in, final ClassLoader loader) {

            super(in, loader);
            alpha = in.readFloat();

        }

        @Override
        public String toString() {

            return "DeckViewPager.SavedState{" + Integer.toHexString(System.identityHashCode(this)) + " alpha=" + alpha + "}";

        }

    }

    @Override
    public Parcelable onSaveInstanceState() {

        // Wraps the superclass state and records the current alpha, so a faded pager keeps its
        // alpha when recreated.
        final Parcelable superState = super.onSaveInstanceState();
        final DeckViewPager.SavedState ss = new DeckViewPager.SavedState(superState);
        ss.alpha = getAlpha();
        return ss;

    }

    @Override
    public void computeScroll() {
        // While a transition scroller exists, it replaces the default scroll handling entirely.
        if (mTransitionScroller != null) {
            if (mTransitionScroller.computeScrollOffset()) {
                if (isFakeDragging()) {
                    // Feeds the gap between the current scroll and the scroller's position to the
                    // fake drag. For example, with scrollY 500 and scroller Y 600, fakeDragBy
                    // receives -100.
                    fakeDragBy(getScrollY() - mTransitionScroller.getCurrY());
                }
                ViewCompat.postInvalidateOnAnimation(this);
            }

            if (mTransitionScroller.isFinished()) {
                LogUtils.d(LOG_TAG, "transition is done");
                // Once the animation is finished: drop the scroller, end the fake drag, snap to
                // the target without animation and clear the page transformer.
                mTransitionScroller = null;
                // Wrapping this in a fake drag so we can have control over
                // snapping. This will ensure that when the animation completes
                // the page will be in sync
                if (isFakeDragging()) {
                    ViewPager.OnPageChangeListener listener = mOnPageChangeListener;

                    // Disable pager change listener
                    setOnPageChangeListener(null);

                    endFakeDrag();
                    setCurrentItem(mTransitionTarget, false);
                    // Removes any page transformer, including the fade one set for the transition.
                    setPageTransformer(false, null);

                    // Re-enable pager change listener
                    setOnPageChangeListener(listener);

                    if (listener != null) {
                        listener.onPageSelected(mTransitionTarget);
                    }
                }
            }
        } else {
            super.computeScroll();
        }
    }

    public void setIssueBorder(IssueBorder issueBorder) {
        mIssueBorder = issueBorder;
    }

    public void setVerticalPosition(int verticalPosition) {
        mVerticalPosition = verticalPosition;
    }

    public static boolean isTOC(DeckViewPager self) {
        return self.mIsTOC;
    }

    public static int getVerticalPosition(DeckViewPager self) {
        return self.mVerticalPosition;
    }

    public static String getLogTag() {
        return LOG_TAG;
    }

    public void setTOC(boolean isTOC) {
        mIsTOC = isTOC;
    }

    /**
     * True only while a transition scroller exists and has not finished.
     */
    public boolean isTransitioning() {
        return mTransitionScroller != null && !mTransitionScroller.isFinished();
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Only a DeckAdapter or null is accepted, so getSlide and getCount can rely on mAdapter.
        // Any other adapter throws before the pager changes.
        if (adapter == null || DeckAdapter.class.isInstance(adapter)) {
            super.setAdapter(adapter);
            mAdapter = (DeckAdapter) adapter;
        } else {
            throw new IllegalArgumentException("Adapter must be a DeckAdapter");
        }
    }

    public int getCount(){

        return mAdapter == null ? 0 : mAdapter.getCount();

    }

    /**
     * True once the first layout after the latest attach has completed.
     */
    public boolean hasLayout() {
        return !mFirstLayout;
    }

    public void setCompact(boolean compact) {
        mCompact = compact;
    }

    /**
     * Replaces the metrics read from resources in init; they are used when picking a hot zone.
     */
    public void setDisplayMetrics(DisplayMetrics displayMetrics) {
        mDisplayMetrics = displayMetrics;
    }

    public void setHotZoneMargin(float hotZoneMargin) {
        mHotZoneMargin = hotZoneMargin;
    }
}
