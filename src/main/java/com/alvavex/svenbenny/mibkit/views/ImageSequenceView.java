/*
 * Shows one decoded image file at a time, and while mPlaying is set mNextFrame advances a frame
 * every 1000/fps ms on the view's handler. play, pause, taps through the GestureDetector, drags in
 * onTouchEvent and the delayed auto-start from ImageSequenceDelayStartEvent all change the same
 * mFrame and mPlaying. The view registers with EventBus on attach; on detach it unregisters and
 * cancels any pending start and playback.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.alvavex.svenbenny.mibkit.events.ImageSequenceDelayStartEvent;
import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Plays the images of an image sequence block as an animation at fps frames per second. A tap
 * plays or pauses it (tapEnabled); a horizontal swipe steps through the frames (swipeEnabled),
 * stopping at the first and last image or wrapping round. Played through, it starts again
 * loopCount times (0: without end) while looping is enabled, or else stops on the last image.
 * When its block comes into view (ImageSequenceDelayStartEvent) and auto-plays, it starts after
 * the block's auto-play delay (ms).
 */
public class ImageSequenceView extends AppCompatImageView {

    private final String[] mImagePaths;
    private final int mFrameDelay;
    private final boolean mAutoplayStopAtLast;
    private final boolean mSwipeStopAtFirstLast;
    private final boolean mSwipeEnabled;
    private final int mLoopCount;
    private final boolean mTapEnabled;
    private final boolean mLoopEnabled;
    private final GestureDetector mGestureDetector;
    /**
     * Stays -1 until a frame is shown, and stays -1 when there are no images.
     */
    private int mFrame = -1;
    /**
     * Restarts counted since the last play().
     */
    private int mLoopsPlayed;
    private boolean mPlaying;
    private float mSwipeX;

    /**
     * Each run shows the next frame and posts itself again. At the last frame it restarts from 0
     * if looping is allowed, otherwise it stops on the last image. With loopCount 2, loopsPlayed
     * goes 0, 1, 2, so the sequence plays three times. A count of 0 or less never increments and
     * loops without end.
     */
    private final Runnable mNextFrame = new Runnable() {
        @Override
        public void run() {
            if (!mPlaying) {
                return;
            }
            if (mFrame + 1 < mImagePaths.length) {
                showFrame(mFrame + 1);
            } else if (!mAutoplayStopAtLast && mLoopEnabled && (mLoopCount <= 0 || mLoopsPlayed++ < mLoopCount)) {
                showFrame(0);
            } else {
                mPlaying = false;
                return;
            }
            postDelayed(this, mFrameDelay);
        }
    };

    public ImageSequenceView(String[] imagePaths, int fps, Context context, boolean autoplayStopAtLast,
                             boolean swipeStopAtFirstLastImage, boolean swipeEnabled, int loopCount,
                             boolean tapEnabled, boolean loopEnabled) {
        super(context);
        mImagePaths = imagePaths;
        // fps is taken as at least 1 and divided as integers: fps 12 gives 83 ms.
        mFrameDelay = 1000 / Math.max(1, fps);
        mAutoplayStopAtLast = autoplayStopAtLast;
        mSwipeStopAtFirstLast = swipeStopAtFirstLastImage;
        mSwipeEnabled = swipeEnabled;
        mLoopCount = loopCount;
        mTapEnabled = tapEnabled;
        mLoopEnabled = loopEnabled;
        setScaleType(ScaleType.FIT_XY);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (!mTapEnabled) {
                    return false;
                }
                if (mPlaying) {
                    pause();
                } else {
                    play();
                }
                return true;
            }
        });
        if (mImagePaths.length > 0) {
            showFrame(0);
        }
    }

    private void showFrame(int frame) {
        mFrame = frame;
        // Decodes on the calling thread for every frame. A file that fails to decode gives a null
        // bitmap, so no image is shown.
        setImageBitmap(BitmapFactory.decodeFile(Uri.parse(mImagePaths[frame]).getPath()));
    }

    /** Plays from the current image; from the first when the last one is showing. */
    public void play() {
        // Fewer than two images have nothing to animate. An ongoing play is left alone, so the
        // next-frame runnable is never posted twice from here.
        if (mImagePaths.length < 2 || mPlaying) {
            return;
        }
        if (mFrame >= mImagePaths.length - 1) {
            showFrame(0);
        }
        mLoopsPlayed = 0;
        mPlaying = true;
        postDelayed(mNextFrame, mFrameDelay);
    }

    public void pause() {
        mPlaying = false;
        removeCallbacks(mNextFrame);
    }

    /**
     * Wrapping play in a field lets a pending delayed start be found and removed by
     * removeCallbacks.
     */
    private final Runnable mPlay = new Runnable() {
        @Override
        public void run() {
            play();
        }
    };

    public void onEventMainThread(ImageSequenceDelayStartEvent event) {
        ImageSequenceBlock block = event.mImageSequenceBlock;
        if (block == null || !block.isAutoplay()) {
            return;
        }
        // The block's view shows its images in display order (reversed when the block says so).
        List<String> paths = new ArrayList<>(block.getImagePaths());
        if (block.isReverseImageOrder()) {
            Collections.reverse(paths);
        }
        // The event carries a block, not a view, so the view matches it by the ordered list of
        // paths. Every view showing the same images in the same order starts.
        if (paths.equals(Arrays.asList(mImagePaths))) {
            // A repeated event restarts the delay instead of queueing a second start.
            removeCallbacks(mPlay);
            postDelayed(mPlay, block.getAutoplayDelay());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The check is needed because greenrobot EventBus throws when the same subscriber
        // registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        removeCallbacks(mPlay);
        pause();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        if (mSwipeEnabled && mImagePaths.length > 1) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mSwipeX = event.getX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // One image per step of the view width spread over all the images.
                    float step = Math.max(1f, (float) getWidth() / mImagePaths.length);
                    int frames = (int) ((event.getX() - mSwipeX) / step);
                    if (frames != 0) {
                        pause();
                        int next = mFrame - frames;
                        // Stepping back 3 from frame 1 with 10 images stops at 0 when clamped and
                        // lands on 8 when wrapped; the double modulo keeps negative values in
                        // range.
                        if (mSwipeStopAtFirstLast) {
                            next = Math.max(0, Math.min(mImagePaths.length - 1, next));
                        } else {
                            next = ((next % mImagePaths.length) + mImagePaths.length) % mImagePaths.length;
                        }
                        if (next != mFrame) {
                            showFrame(next);
                        }
                        mSwipeX += frames * step;
                        if (getParent() != null) {
                            // Once frames move, the parent may not take the gesture, so a
                            // scrolling container cannot take over the swipe.
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    break;
            }
        }
        // Claims the whole gesture when taps or swipes are enabled; otherwise the touch goes back
        // to the parent.
        return mTapEnabled || mSwipeEnabled;
    }
}
