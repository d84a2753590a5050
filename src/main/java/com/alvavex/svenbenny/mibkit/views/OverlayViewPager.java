/*
 * Decides, for each touch that reaches an overlay pager, whether the overlay's content keeps it or
 * it goes to the issue pager found two parents up. isTouchOnEmpty tests the touch against
 * clickable areas, the temporary blocks and popups held by BlockRenderer, images and web views.
 * onInterceptTouchEvent combines that result with the tower's and deck's own emptiness checks. A
 * static moveFinished flag, shared by every instance, tracks a gesture the overlay has kept, so
 * its later move events are not forwarded until an up event ends it.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.adapters.OverlayAdapter;
import com.alvavex.svenbenny.mibkit.fragments.VerticalFragment;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.renderers.BlockRenderer;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;

import java.util.HashSet;

public class OverlayViewPager extends ViewPager {
    private final static String LOG_TAG = "OverlayViewPager";
    /**
     * Static, so a gesture kept in one instance affects every OverlayViewPager; it stays false
     * from a kept down until the next up or other non-move event.
     */
    private static boolean moveFinished = true;
    /**
     * Set to 0 when the last checked touch hit empty space and 1 otherwise; it is handed to the
     * deck's emptiness check.
     */
    private int isTouchOnOVP = 0;

    public OverlayViewPager(Context context) {
        this(context, null);
    }

    /**
     * Returns true when the touch lands on nothing interactive. A clickable area whose id matches
     * a temporary block returns false at once, and one that overlaps an invisible popup returns
     * true. Any other clickable area counts as content, as do opaque image pixels and any web
     * view.
     */
    private boolean isTouchOnEmpty(MotionEvent event) {

        boolean isEmpty = true; // default as empty space
        ViewGroup overlay = (OverlayViewPager) findViewById(R.id.overlay);
        View clickableArea = (ClickableAreaBlock.ClickableAreaView) MIBUtils.checkTouchArea(overlay, event, ClickableAreaBlock.ClickableAreaView.class, 0);
        if (clickableArea != null) { // search keys first
            HashSet<String> tempBlockKeys = BlockRenderer.tempBlockIds;
            HashSet<String> tempPopupKeys = BlockRenderer.tempPopupIds;
            for (String s : tempBlockKeys) {
                View temp = BlockRenderer.tempBlockMap.get(s);
                if (temp != null) {
                    if (temp.getId() == clickableArea.getId()) {
                        return false;
                    }
                }
            }

            for (String s : tempPopupKeys) {
                View temp = BlockRenderer.tempPopMap.get(s);
                for (int i = 0; i < overlay.getChildCount(); i++) {
                    // Popup ids are hashed from their string keys, so each page child is searched
                    // with that same hashed id.
                    View pop = overlay.getChildAt(i).findViewById(RenderUtils.getValidHashIdFromString(s));
                    if (pop != null) {
                        if (temp != null) {
                            Rect rect = new Rect();
                            pop.getGlobalVisibleRect(rect);
                            Rect touchRect = new Rect();
                            clickableArea.getGlobalVisibleRect(touchRect);
                            // intersect overwrites rect with the overlap, which does no harm
                            // because rect is not used afterwards.
                            if (rect.intersect(touchRect)) {
                                if (pop.getVisibility() == View.INVISIBLE) {
                                    return true;
                                }
                            }
                        }
                    }
                }

            }
            isEmpty = false;

        }

        // Check any image, webview
        ImageView maybeImage = (ImageView) MIBUtils.checkTouchArea(overlay, event, ImageView.class, 0);

        if (maybeImage != null) {
            // A transparent pixel keeps whatever result the clickable-area check reached.
            isEmpty = MIBUtils.touchOnOpaque(maybeImage, event) ? false : isEmpty; // a touch on an opaque part of an image is not empty space
        }

        WebView maybeWebView = (WebView) MIBUtils.checkTouchArea(overlay, event, WebView.class, 0);

        isEmpty = maybeWebView != null ? false : isEmpty; // a touch on a webview is not empty space

        return isEmpty;
    }

    /**
     * Intercept touch event and determine wheter or not to delegate to leaf ViewGroup, or spawn upwards to parent viewpager.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (isTouchOnEmpty(event)) {
            isTouchOnOVP = 0;
        } else {
            isTouchOnOVP = 1;
        }

        TowerScrollView towerScrollView = (TowerScrollView) findViewById(R.id.TowerView);
        DeckViewPager deckViewPager = (DeckViewPager) findViewById(R.id.deckViewPager);
        VerticalFragment currFrag = ((OverlayAdapter) getAdapter()).getFragment(getCurrentItem());

        // Forwarding is considered only when a visible tower or deck has children; otherwise the
        // overlay never intercepts.
        if ((towerScrollView.getVisibility() == View.VISIBLE && towerScrollView.getChildCount() != 0) || (deckViewPager.getVisibility() == View.VISIBLE && deckViewPager.getChildCount() != 0)) {
            int pointerAction = event.getAction() & MotionEvent.ACTION_MASK;
            // While a gesture is kept, move events stay with the children and an up event closes
            // the gesture. Any other action clears the flag, and the event is then judged afresh
            // below.
            if (!moveFinished) { // if steal has been detected
                if (pointerAction == MotionEvent.ACTION_MOVE) {
                    LogUtils.d(LOG_TAG, "Steal " + event.getAction() + " finished " + moveFinished);
                    return false; // let intercept phase continue.
                } else {
                    if (pointerAction == MotionEvent.ACTION_UP) { // if ovp found end of steal, reset value
                        moveFinished = true;
                        LogUtils.d(LOG_TAG, "Steal " + event.getAction() + " finished " + moveFinished);
                        return false;
                    } else {
                        moveFinished = true; // Touched outside steal window, forcefully abort steal.
                        LogUtils.d(LOG_TAG, "Reset, finished " + moveFinished);
                    }
                }
            }
            boolean onEmpty; // if TS scroll is not taking action.
            if (currFrag.getTowerScrollView() == null) { // on tower, only check for tower above
                // Evaluates to true exactly when the tower reports that the touch is not on empty
                // space.
                onEmpty = towerScrollView.isTouchOnEmpty(event) ? false : !towerScrollView.isTouchOnEmpty((event));
            } else {
                onEmpty = !currFrag.getTowerScrollView().isTouchOnEmpty(event);
            }

            // A down event is forwarded only when every check agrees the touch is on empty space,
            // while any later event passes as long as no gesture is kept. For example, a down on a
            // clickable area fails here and sets moveFinished to false, so the following moves
            // return false at the steal check until an up event arrives.
            if (moveFinished && ((towerScrollView.isTouchOnEmpty(event) && deckViewPager.isTouchOnEmpty(event, isTouchOnOVP) && !onEmpty && isTouchOnEmpty(event)) || event.getAction() != MotionEvent.ACTION_DOWN)) { // check if ovp touched on empty space, and first ivp does same. Also, touch must be ovp, with no steal.
                LogUtils.d(LOG_TAG, "Send along " + event.getAction() + " finished " + moveFinished);
                // Relies on the issue pager being findable from this view's grandparent; passing
                // the event to its onTouchEvent lets it swipe pages.
                IssueViewPager ivp = (IssueViewPager) ((View) getParent().getParent()).findViewById(R.id.pager);
                ivp.onTouchEvent(event);
                return true;
            }
            moveFinished = false;
            LogUtils.d(LOG_TAG, "First down, Steal " + event.getAction() + " finished " + moveFinished);
            return false;
        } else { // if neither tower nor deck has children
            LogUtils.d(LOG_TAG, "overlay has neither tower or deck");
            return false;
        }
    }

    /**
     * Touch event within OverlayViewPager
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Never consumes the event, so it returns to the parent; only the touch flag is updated.
        if (isTouchOnEmpty(event)) {
            isTouchOnOVP = 0;
        } else {
            isTouchOnOVP = 1;
        }

        return false;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Accepting only an OverlayAdapter is what makes the cast in onInterceptTouchEvent hold.
        if (OverlayAdapter.class.isInstance(adapter)) {
            super.setAdapter(adapter);
        } else {
            throw new IllegalArgumentException("Adapter must be of type OverlayAdapter");
        }
    }

    public OverlayViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


}
