/*
 * Decides on each ACTION_DOWN whether the gesture also goes to the deck. For the rest of that
 * gesture it copies every event into the deck's coordinates and hands it to DeckViewPager, while
 * the normal dispatch still delivers the original to the tower.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.R;

/**
 * The frame of one vertical: the deck (R.id.deckViewPager) under the tower (R.id.TowerView). The
 * tower takes every touch; a gesture that starts on empty tower space over deck content is also
 * handed to the deck, so the deck's areas, popups and media under the tower still react.
 */
public class VerticalView extends FrameLayout {

    private boolean mForwardToDeck;

    public VerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        TowerScrollView tower = (TowerScrollView) findViewById(R.id.TowerView);
        DeckViewPager deck = (DeckViewPager) findViewById(R.id.deckViewPager);
        // The check runs only on the down, so the whole gesture follows one choice even if
        // visibility changes midway.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mForwardToDeck = tower != null && deck != null && tower.getVisibility() == VISIBLE
                    && tower.getChildCount() > 0 && deck.getVisibility() == VISIBLE && deck.getCount() > 0
                    && tower.isTouchOnEmpty(ev) && !deck.isTouchOnEmpty(ev, 0);
        }
        if (mForwardToDeck) {
            MotionEvent deckEvent = MotionEvent.obtain(ev);
            // Converts from this frame's coordinates into the deck's by adding this view's scroll
            // and subtracting the deck's position; the copy is recycled once the deck has it.
            deckEvent.offsetLocation(getScrollX() - deck.getLeft(), getScrollY() - deck.getTop());
            deck.dispatchTouchEventFromVertical(deckEvent);
            deckEvent.recycle();
        }
        return super.dispatchTouchEvent(ev);
    }
}
