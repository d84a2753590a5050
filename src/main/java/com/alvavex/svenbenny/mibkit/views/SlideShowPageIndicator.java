/*
 * Draws one circle per slide of the attached SlideShowViewPager. It reads the slide count from
 * that pager on every draw and takes the highlighted index from setCurrentPage, which the pager
 * calls whenever a page is selected. Each setter stores its value and invalidates, so the next
 * onDraw uses it. Until a pager is attached, nothing is drawn.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.alvavex.svenbenny.mibkit.R;

/**
 * A row of circles under a slideshow, one per slide: outlined in the stroke colour, filled in
 * the page colour, the current slide filled in the fill colour.
 */
public class SlideShowPageIndicator extends View {

    /**
     * Three paints: the page colour fills the other slides, a 1 px outline is drawn round every
     * slide, and the fill colour marks the current slide. Their colours start from resources and
     * the setters replace them.
     */
    private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private SlideShowViewPager mViewPager;
    private int mCurrentPage;

    public SlideShowPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = getResources().getDimension(R.dimen.slideshow_page_indicator_radius);
        mPagePaint.setColor(getResources().getColor(R.color.slideshow_page_indicator_page));
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(1);
        mStrokePaint.setColor(getResources().getColor(R.color.slideshow_page_indicator_stroke));
        mFillPaint.setColor(getResources().getColor(R.color.slideshow_page_indicator_fill));
    }

    public void setViewPager(SlideShowViewPager viewPager) {
        mViewPager = viewPager;
        invalidate();
    }

    public void setPageColor(int color) {
        mPagePaint.setColor(color);
        invalidate();
    }

    public void setStrokeColor(int color) {
        mStrokePaint.setColor(color);
        invalidate();
    }

    public void setFillColor(int color) {
        mFillPaint.setColor(color);
        invalidate();
    }

    public void setCurrentPage(int page) {
        mCurrentPage = page;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height fits one circle: the diameter, 2 px more for the 1 px outline, and the
        // vertical padding. The width takes whatever the parent's spec gives, with 0 as the
        // fallback.
        int height = (int) Math.ceil(2 * mRadius + 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = mViewPager == null ? 0 : mViewPager.getRealCount();
        if (count == 0) {
            return;
        }
        // Centres are three radii apart, which leaves one radius of space between circles, and the
        // row is centred horizontally. Example: width 300, radius 5 and 4 slides give a gap of 15,
        // left (300 - 45) / 2 = 127.5, and centres 127.5, 142.5, 157.5 and 172.5.
        float gap = mRadius * 3;
        float left = (getWidth() - gap * (count - 1)) / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            float cx = left + gap * i;
            // The fill is drawn first and the outline over it. If the current page is outside
            // 0..count-1, no circle gets the fill colour.
            canvas.drawCircle(cx, cy, mRadius, i == mCurrentPage ? mFillPaint : mPagePaint);
            canvas.drawCircle(cx, cy, mRadius, mStrokePaint);
        }
    }
}
