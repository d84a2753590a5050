/*
 * Builds a horizontal row of previous, play/pause and next buttons, current time, seek bar and end
 * time, all in code. forceUpdate reads the AlvavexMediaPlayer set through setMediaPlayer and,
 * while it plays, schedules mProgressUpdater to refresh again after one second. User drags map the
 * bar's 0 to 1000 range onto the player's duration. Previous and next do nothing until
 * setPrevNextListeners is called.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer;

import java.util.Locale;

/**
 * Controls of an audio player laid out in place (previous, play/pause, next, seek bar and
 * times). While the player plays, the bar follows its position; forceUpdate refreshes at once.
 */
public class AlvavexMediaControllerView extends LinearLayout {
    private final ImageButton mPrev;
    private final ImageButton mPause;
    private final ImageButton mNext;
    private final SeekBar mSeekBar;
    private final TextView mCurrentTime;
    private final TextView mEndTime;
    private AlvavexMediaPlayer mPlayer;
    /**
     * Posted on the view's own handler, so it runs on the UI thread and stops with
     * removeCallbacks.
     */
    private final Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            forceUpdate();
            if (mPlayer != null && mPlayer.isInitialized() && mPlayer.isPlaying()) {
                postDelayed(this, 1000);
            }
        }
    };

    public AlvavexMediaControllerView(Context context) {
        this(context, null);
    }

    public AlvavexMediaControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mPrev = button(android.R.drawable.ic_media_previous);
        mPause = button(android.R.drawable.ic_media_play);
        mPause.setOnClickListener(v -> doPauseResume());
        mNext = button(android.R.drawable.ic_media_next);
        mCurrentTime = new TextView(context);
        mSeekBar = new SeekBar(context);
        // A range of 0 to 1000 makes progress a per-mille of the duration, whatever the track
        // length.
        mSeekBar.setMax(1000);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mPlayer != null && mPlayer.isInitialized()) {
                    // The long cast keeps the product from overflowing int. For example, a
                    // duration of 240000 ms at progress 250 seeks to 60000 ms; a 3000000 ms track
                    // times 1000 would not fit in an int.
                    mPlayer.seekTo((int) ((long) mPlayer.getDuration() * progress / 1000L));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Resynchronizes the times and restarts the updater after the user lets go of the
                // bar.
                forceUpdate();
            }
        });
        mEndTime = new TextView(context);
        addView(mPrev);
        addView(mPause);
        addView(mNext);
        addView(mCurrentTime);
        // Zero width with weight 1 gives the bar all the width the buttons and times leave free.
        addView(mSeekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(mEndTime);
    }

    private ImageButton button(int icon) {
        ImageButton b = new ImageButton(getContext());
        b.setImageResource(icon);
        return b;
    }

    public void setMediaPlayer(AlvavexMediaPlayer player) {
        mPlayer = player;
        forceUpdate();
    }

    /** @param next run by the next button, @param prev by the previous button */
    public void setPrevNextListeners(View.OnClickListener next, View.OnClickListener prev) {
        mNext.setOnClickListener(next);
        mPrev.setOnClickListener(prev);
    }

    /** Replaces the default play/pause action (doPauseResume). */
    public void setPlayPauseButtonListener(View.OnClickListener listener) {
        mPause.setOnClickListener(listener);
    }

    /**
     * Without an initialized player this does nothing. Otherwise it toggles, then refreshes so the
     * icon and the updater match the new state.
     */
    public void doPauseResume() {
        if (mPlayer == null || !mPlayer.isInitialized()) {
            return;
        }
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
        forceUpdate();
    }

    /** Redraws button, bar and times from the player, and keeps following it while it plays. */
    public void forceUpdate() {
        // Clearing the pending update first stops repeated calls from stacking posts made here.
        removeCallbacks(mProgressUpdater);
        boolean ready = mPlayer != null && mPlayer.isInitialized();
        boolean playing = ready && mPlayer.isPlaying();
        mPause.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        int position = ready ? mPlayer.getCurrentPosition() : 0;
        int duration = ready ? mPlayer.getDuration() : 0;
        mSeekBar.setEnabled(ready);
        // For example, position 90000 with duration 360000 gives 250. A duration of 0, or no ready
        // player, shows 0 with the bar disabled and avoids a division by zero.
        mSeekBar.setProgress(duration > 0 ? (int) (1000L * position / duration) : 0);
        mCurrentTime.setText(time(position));
        mEndTime.setText(time(duration));
        if (playing) {
            postDelayed(mProgressUpdater, 1000);
        }
    }

    private static String time(int ms) {
        // Negative values count as 0 and minutes do not wrap at an hour: 3725000 ms gives "62:05".
        // Locale.US keeps ASCII digits.
        int s = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the refresh loop once the view leaves the window.
        removeCallbacks(mProgressUpdater);
        super.onDetachedFromWindow();
    }
}
