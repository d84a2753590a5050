/*
 * Draws a bar of player controls, built in code and laid into the anchor view on demand. Call
 * setMediaPlayer and setAnchorView before show(). show() attaches the bar at the bottom of the
 * anchor, starts a once-a-second progress refresh and arms a hide timer. hide() detaches it and
 * cancels both. All scheduling runs on one main-looper Handler, so the buttons, the seek bar and
 * the timers never race. Every control is a no-op until a player is set.
 */
package com.alvavex.semblekit.utils.YoutubeVideo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Play/pause, seek bar and full-screen controls laid over the bottom of the player view they are
 * anchored to; they hide themselves after a timeout.
 */
public class VideoController extends LinearLayout {
    /**
     * In milliseconds, as the timeout of show().
     */
    private static final int DEFAULT_TIMEOUT = 3000;

    /**
     * The player side the bar drives. Positions and duration share one unit. getBufferPercentage
     * is expected in 0..100, since it is scaled by 10 onto the seek bar.
     */
    public interface VideoPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        boolean isFullScreen();

        void toggleFullScreen();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ImageButton mPause;
    private final ImageButton mFullscreen;
    private final SeekBar mProgress;
    private VideoPlayerControl mPlayer;
    private ViewGroup mAnchor;
    private boolean mShowing;
    /**
     * Bound once, so removeCallbacks can find the same Runnable that postDelayed queued.
     */
    private final Runnable mHide = this::hide;
    private final Runnable mUpdate = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // Reposts itself only while the bar is showing, so hide() ends the loop.
            if (mShowing) {
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    public VideoController(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0x99000000);
        mPause = new ImageButton(context);
        // Toggles playback, then refreshes the icon and restarts the hide timer so the bar stays
        // up after the tap.
        mPause.setOnClickListener(v -> {
            if (mPlayer == null) return;
            if (mPlayer.isPlaying()) mPlayer.pause(); else mPlayer.start();
            updatePausePlay();
            show(DEFAULT_TIMEOUT);
        });
        mProgress = new SeekBar(context);
        // The bar works in thousandths of the duration, whatever unit the player uses.
        mProgress.setMax(1000);
        mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && mPlayer != null) {
                    // Done in long, because duration times progress can pass the int range:
                    // 3,000,000 × 1000 overflows. A duration of 200,000 at progress 250 seeks to
                    // 50,000.
                    mPlayer.seekTo((int) ((long) mPlayer.getDuration() * progress / 1000L));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // A timeout of 0 keeps the bar up while the user drags.
                show(0);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Re-arms the normal timeout once the drag ends.
                show(DEFAULT_TIMEOUT);
            }
        });
        mFullscreen = new ImageButton(context);
        mFullscreen.setImageResource(android.R.drawable.ic_menu_crop);
        mFullscreen.setOnClickListener(v -> {
            if (mPlayer != null) mPlayer.toggleFullScreen();
        });
        addView(mPause);
        addView(mProgress, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(mFullscreen);
    }

    public void setMediaPlayer(VideoPlayerControl player) {
        mPlayer = player;
        updatePausePlay();
    }

    public void setAnchorView(ViewGroup view) {
        mAnchor = view;
    }

    @Override
    public void setEnabled(boolean enabled) {
        mPause.setEnabled(enabled);
        // Seeking is enabled only when a player is set and can seek in at least one direction.
        mProgress.setEnabled(enabled && mPlayer != null && (mPlayer.canSeekBackward() || mPlayer.canSeekForward()));
        mFullscreen.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /** @param timeout milliseconds until the controls hide again; 0 keeps them up */
    public void show(int timeout) {
        // Attaches only once. Without an anchor, nothing is added and mShowing stays false, so the
        // progress update runs a single time. The bottom gravity takes effect when the anchor is a
        // FrameLayout.
        if (!mShowing && mAnchor != null) {
            mAnchor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            mShowing = true;
        }
        updatePausePlay();
        // Removing before posting keeps one refresh loop alive, however many times show is called.
        mHandler.removeCallbacks(mUpdate);
        mHandler.post(mUpdate);
        // Each call replaces the pending hide, so the bar hides a full timeout after the last
        // show.
        mHandler.removeCallbacks(mHide);
        if (timeout != 0) {
            mHandler.postDelayed(mHide, timeout);
        }
    }

    public void hide() {
        // Removes the view only if it was added, so calling hide twice is harmless.
        if (mShowing && mAnchor != null) {
            mAnchor.removeView(this);
        }
        mShowing = false;
        // Clears both pending runnables so neither a late refresh nor a late hide runs after
        // hiding.
        mHandler.removeCallbacks(mUpdate);
        mHandler.removeCallbacks(mHide);
    }

    private void updatePausePlay() {
        // With no player, the play icon is shown.
        boolean playing = mPlayer != null && mPlayer.isPlaying();
        mPause.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private void updateProgress() {
        if (mPlayer == null) return;
        int duration = mPlayer.getDuration();
        // A duration of 0 or less leaves the bar where it was, avoiding a division by zero.
        // Position 50,000 of 200,000 gives 250.
        if (duration > 0) {
            mProgress.setProgress((int) (1000L * mPlayer.getCurrentPosition() / duration));
        }
        // Scales a 0..100 buffer percentage onto the bar's 0..1000 range: 40% becomes 400.
        mProgress.setSecondaryProgress(mPlayer.getBufferPercentage() * 10);
    }
}
