/*
 * Keeps one Matrix as the image transform. fitImage resets it to a fitted, centred scale-1 state
 * whenever the drawable or the size changes. scaleBy multiplies it around a focus point within
 * 1..3, and drag moves translate it; both are followed by keepInBounds, which re-clamps the edges.
 * Pinches, double taps and drags all arrive through onTouchEvent, which feeds both gesture
 * detectors before its own switch. mState keeps a drag from running during a pinch or a double-tap
 * animation.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that zooms with a pinch or a double tap and pans the zoomed image with a drag.
 * At scale 1 the image is fitted and centred in the view.
 */
public class TouchImageView extends AppCompatImageView {

    public enum State { NONE, DRAG, ZOOM, ANIMATE_ZOOM }

    private static final float MAX_SCALE = 3f;
    private final Matrix mMatrix = new Matrix();
    /**
     * Scratch array for reading the matrix's nine values.
     */
    private final float[] mValues = new float[9];
    private State mState = State.NONE;
    /**
     * Zoom relative to the fitted image, held within 1 to MAX_SCALE.
     */
    private float mScale = 1f;
    private float mLastX, mLastY;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // A pinch turns off dragging until the fingers lift.
                mState = State.ZOOM;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaleBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }

            @Override
            public boolean onDoubleTap(final MotionEvent e) {
                // The detectors run before onTouchEvent's switch, so on the second tap's down the
                // state is still NONE unless a pinch or an animation is in progress.
                if (mState != State.NONE) {
                    return false;
                }
                // From scale 1 this zooms to 3; from any other scale it goes back to 1. Each
                // animation frame steps by a factor of 1.15, clamped on the last step: from 1 that
                // is about eight frames (1.15, 1.32, ... then 3), each scaled around the tap
                // point.
                final float target = mScale == 1f ? MAX_SCALE : 1f;
                mState = State.ANIMATE_ZOOM;
                post(new Runnable() {
                    @Override
                    public void run() {
                        float next = target > mScale ? Math.min(target, mScale * 1.15f) : Math.max(target, mScale / 1.15f);
                        scaleBy(next / mScale, e.getX(), e.getY());
                        if (next != target) {
                            postOnAnimation(this);
                        } else {
                            // Reaching the target ends the animation and lets drags and double
                            // taps start again.
                            mState = State.NONE;
                        }
                    }
                });
                return true;
            }
        });
    }

    public State getState() {
        return mState;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Fits and centres the image at scale 1. */
    private void fitImage() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        // Example: a 1080x1920 view and a 2000x1000 image give fit = min(0.54, 1.92) = 0.54, so
        // the image is 1080x540 and is shifted down by (1920 - 540) / 2 = 690.
        float fit = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        mMatrix.setScale(fit, fit);
        mMatrix.postTranslate((getWidth() - fit * d.getIntrinsicWidth()) / 2f, (getHeight() - fit * d.getIntrinsicHeight()) / 2f);
        mScale = 1f;
        setImageMatrix(mMatrix);
    }

    private void scaleBy(float factor, float focusX, float focusY) {
        // The factor is recomputed from the clamped scale so the matrix scales only as far as the
        // limit. At 2.8 with factor 1.2 the scale stops at 3, and the matrix scales by 3 / 2.8.
        float newScale = Math.max(1f, Math.min(MAX_SCALE, mScale * factor));
        factor = newScale / mScale;
        mScale = newScale;
        mMatrix.postScale(factor, factor, focusX, focusY);
        keepInBounds();
    }

    /** Keeps the image edges outside the view once it is larger, and centred while it is smaller. */
    private void keepInBounds() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        mMatrix.getValues(mValues);
        // The on-screen image size, taken from the matrix's current scale.
        float w = d.getIntrinsicWidth() * mValues[Matrix.MSCALE_X];
        float h = d.getIntrinsicHeight() * mValues[Matrix.MSCALE_Y];
        float dx = bound(mValues[Matrix.MTRANS_X], w, getWidth());
        float dy = bound(mValues[Matrix.MTRANS_Y], h, getHeight());
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }

    /**
     * Returns the shift for one axis. A smaller image is centred; a larger one may not show a gap
     * at either edge. Example: view 1000 and image 1500 at trans -700 leave the far edge at 800,
     * so this returns 200 and the edge lands at 1000.
     */
    private static float bound(float trans, float content, float view) {
        if (content <= view) {
            return (view - content) / 2f - trans;
        }
        if (trans > 0) {
            return -trans;
        }
        return trans + content < view ? view - trans - content : 0;
    }

    private boolean canPan(int direction, int axisTrans, int axisScale, float content, float view) {
        mMatrix.getValues(mValues);
        float size = content * mValues[axisScale];
        float trans = mValues[axisTrans];
        // The 1 px tolerances absorb float rounding, so an image that just fits or has just
        // reached an edge does not count as pannable. direction < 0 asks whether content is hidden
        // past the left or top edge.
        if (size <= view + 1) {
            return false;
        }
        return direction < 0 ? trans < -1 : trans + size > view + 1;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        Drawable d = getDrawable();
        return d != null && canPan(direction, Matrix.MTRANS_X, Matrix.MSCALE_X, d.getIntrinsicWidth(), getWidth());
    }

    @Override
    public boolean canScrollVertically(int direction) {
        Drawable d = getDrawable();
        return d != null && canPan(direction, Matrix.MTRANS_Y, Matrix.MSCALE_Y, d.getIntrinsicHeight(), getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                if (mState == State.NONE) {
                    mState = State.DRAG;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Drags pan only a zoomed image.
                if (mState == State.DRAG && mScale > 1f) {
                    float moveX = event.getX() - mLastX;
                    // Checked before the move is applied. While the image can still pan in the
                    // finger's direction, the parent is told not to intercept; once that edge is
                    // reached, the parent may take the gesture, for example to change page.
                    boolean pannable = moveX == 0 || canScrollHorizontally(moveX > 0 ? -1 : 1);
                    mMatrix.postTranslate(moveX, event.getY() - mLastY);
                    keepInBounds();
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(pannable);
                    }
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                // A lift during the double-tap animation leaves ANIMATE_ZOOM in place for the
                // animation to clear.
                if (mState != State.ANIMATE_ZOOM) {
                    mState = State.NONE;
                }
                break;
        }
        // Always consumes the event, so the view keeps receiving the whole gesture.
        return true;
    }
}
