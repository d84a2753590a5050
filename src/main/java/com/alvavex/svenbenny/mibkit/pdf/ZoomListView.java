package com.alvavex.svenbenny.mibkit.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ListView;

/**
 * A list of PDF pages that zooms with a pinch (1x to 3x). While zoomed a drag pans sideways and
 * the list scrolls as usual up and down, from the top of the first page to the bottom of the last.
 */
public class ZoomListView extends ListView {

    private static final float MAX_SCALE = 3f;
    private float mScale = 1f;
    private float mTransX;
    private float mLastX;
    private final ScaleGestureDetector mScaleDetector;

    public ZoomListView(Context context) {
        this(context, null);
    }

    public ZoomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
                mTransX = detector.getFocusX() - (detector.getFocusX() - mTransX) * scale / mScale;
                mScale = scale;
                clampX();
                return true;
            }
        });
    }

    private void clampX() {
        mTransX = Math.min(0, Math.max(getWidth() * (1 - mScale), mTransX));
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(mTransX, 0);
        // Scaled about a point that moves down as the list scrolls, so at its end the bottom of
        // the last page is in view.
        int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        float pivotY = range > 0 ? getHeight() * Math.min(1f, (float) computeVerticalScrollOffset() / range) : 0;
        canvas.scale(mScale, mScale, 0, pivotY);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mScaleDetector.onTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !mScaleDetector.isInProgress() && mScale > 1f) {
            mTransX += ev.getX() - mLastX;
            clampX();
        }
        mLastX = ev.getX();
        if (mScaleDetector.isInProgress()) {
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
