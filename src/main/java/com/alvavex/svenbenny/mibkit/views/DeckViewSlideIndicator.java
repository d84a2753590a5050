/*
 * Draws one circle per page of a DeckViewPager in a vertically centred column and fills the circle
 * at mCurrentPage. setDeckViewPager registers this view through the pager's
 * setOnPageChangeListener. Code that needs page changes sets its listener here with
 * setOnPageChangedListener and receives every event forwarded. Nothing is drawn before a pager is
 * set or while it has one page or none.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.alvavex.svenbenny.mibkit.R;

/**
 * A column of dots beside the deck, one per slide, the current slide filled. It listens to the
 * deck's page changes and passes them on to the listener set with setOnPageChangedListener.
 */
public class DeckViewSlideIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private DeckViewPager mDeckViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;

    public DeckViewSlideIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = getResources().getDimension(R.dimen.deck_slide_indicator_radius);
    }

    public void setDeckViewPager(DeckViewPager deckViewPager) {
        mDeckViewPager = deckViewPager;
        mDeckViewPager.setOnPageChangeListener(this);
        // Takes the pager's current page, since no selection event arrives for a page already
        // shown.
        mCurrentPage = deckViewPager.getCurrentItem();
        invalidate();
    }

    public void setOnPageChangedListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is the dot diameter plus 1 px on each side for the outline, plus padding; the
        // height is left to the parent's spec.
        int width = (int) Math.ceil(2 * mRadius + 2) + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = mDeckViewPager == null ? 0 : mDeckViewPager.getCount();
        if (count <= 1) {
            return;
        }
        // Centres are three radii apart, and top is the first centre, so the column sits in the
        // middle. For example, height 200, radius 4 and 5 pages give gap 12 and top 76, with
        // centres from 76 to 124.
        float gap = mRadius * 3;
        float cx = getPaddingLeft() + mRadius + 1;
        float top = (getHeight() - gap * (count - 1)) / 2f;
        for (int i = 0; i < count; i++) {
            mPaint.setStyle(i == mCurrentPage ? Paint.Style.FILL : Paint.Style.STROKE);
            mPaint.setColor(getResources().getColor(i == mCurrentPage ? R.color.deck_slide_indicator_current : R.color.deck_slide_indicator));
            canvas.drawCircle(cx, top + gap * i, mRadius, mPaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Stores the page and redraws before forwarding, so the dots change even when no listener
        // is set.
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
