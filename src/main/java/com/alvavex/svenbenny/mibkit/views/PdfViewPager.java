/*
 * Overrides canScroll, which ViewPager uses to decide whether a child should keep a horizontal
 * drag. A TouchImageView child is asked whether it can still scroll in the drag direction, so the
 * page turns only when the image can move no further.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of PDF pages (PDFViewAdapter). A zoomed page image keeps horizontal drags until it
 * reaches its edge; only then does the pager turn the page.
 */
public class PdfViewPager extends ViewPager {

    public PdfViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof TouchImageView) {
            // dx is positive for a rightward drag, which moves content toward its left edge, hence
            // -dx.
            return v.canScrollHorizontally(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
