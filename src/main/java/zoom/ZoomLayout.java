/*
 * Zooms and pans its children with one shared scale and offset. dispatchTouchEvent first feeds
 * each event to a ScaleGestureDetector, whose listener rescales about the pinch focus. It then
 * pans on one-finger moves while zoomed and passes children a copy mapped back through the inverse
 * transform. dispatchDraw applies the same transform, clamp pulls the offset back inside the
 * content after every change, and the canScroll methods tell parents how much offset room is left.
 */
package zoom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose content zooms with a pinch (1x to 4x) and pans with a drag while zoomed.
 * Touches reach the children at their zoomed position.
 */
public class ZoomLayout extends FrameLayout {

    private static final float MAX_SCALE = 4f;
    /**
     * Stays within 1 to MAX_SCALE, because onScale clamps every new value before storing it.
     */
    private float mScale = 1f;
    /**
     * Offset in pixels that clamp holds between size*(1-scale) and 0, so the scaled content leaves
     * no gap at either edge.
     */
    private float mTransX, mTransY;
    private float mLastX, mLastY;
    /**
     * Set by a second finger or a running scale gesture, and it blocks panning until the next
     * DOWN, UP or CANCEL.
     */
    private boolean mScaling;
    private final ScaleGestureDetector mScaleDetector;

    public ZoomLayout(Context context) {
        this(context, null);
    }

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
                // Example: going from scale 1 to 1.5 with focus x 200 and offset 0 gives offset
                // 200 - 200*1.5 = -100. Content x 200 is then drawn at -100 + 300 = 200.
                float factor = scale / mScale;
                // Zoom about the focus point: the content under it stays under it.
                mTransX = detector.getFocusX() - (detector.getFocusX() - mTransX) * factor;
                mTransY = detector.getFocusY() - (detector.getFocusY() - mTransY) * factor;
                mScale = scale;
                clamp();
                return true;
            }
        });
    }

    private void clamp() {
        // Example: width 1000 at scale 2 allows offsets from -1000 to 0.
        mTransX = Math.min(0, Math.max(getWidth() * (1 - mScale), mTransX));
        mTransY = Math.min(0, Math.max(getHeight() * (1 - mScale), mTransY));
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        // The translate comes before the scale, so a child point x is drawn at mTransX + x*mScale;
        // the touch mapping inverts exactly this.
        canvas.translate(mTransX, mTransY);
        canvas.scale(mScale, mScale);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mScaleDetector.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_POINTER_DOWN || mScaleDetector.isInProgress()) {
            mScaling = true;
        }
        if (action == MotionEvent.ACTION_MOVE && !mScaling && mScale > 1f) {
            mTransX += ev.getX() - mLastX;
            mTransY += ev.getY() - mLastY;
            clamp();
        }
        // Updated on every event, DOWN included, so the first move's delta is measured from where
        // the finger landed.
        mLastX = ev.getX();
        mLastY = ev.getY();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mScaling = false;
        }
        if (mScale > 1f && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Children get the touch mapped back to their unzoomed coordinates.
        MotionEvent mapped = MotionEvent.obtain(ev);
        // Example: offset -100, scale 1.5 and touch x 200 map to (200+100)/1.5 = 200.
        mapped.setLocation((ev.getX() - mTransX) / mScale, (ev.getY() - mTransY) / mScale);
        boolean handled = super.dispatchTouchEvent(mapped);
        mapped.recycle();
        // Claiming the event while zoomed or scaling keeps the rest of the gesture coming here
        // even when no child takes it.
        return handled || mScale > 1f || mScaling;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // At scale 1 both bounds are 0, so neither direction reports room and a parent keeps the
        // drag.
        return direction < 0 ? mTransY < 0 : mTransY > getHeight() * (1 - mScale);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return direction < 0 ? mTransX < 0 : mTransX > getWidth() * (1 - mScale);
    }
}
