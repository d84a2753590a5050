/*
 * Shows one video block inline by driving an Android MediaPlayer that draws onto a SurfaceView
 * added as a child of this view. The constructor picks the source: type 0 uses the block URL as
 * is, and any other type waits for a YouTubeExtractor callback that supplies the stream URI later.
 * openVideo needs both a URI and a surface holder, so setVideoURI and surfaceCreated each try it
 * and the player is built by whichever comes last. Playback tracks a current state and a target
 * state: start, pause and seekTo record what was asked and touch the player only once it is
 * prepared, and the MediaPlayer listeners move the current state forward. The VideoController
 * drives playback through the VideoPlayerControl methods, and toggleFullScreen hands the URL tag
 * and position to FullscreenActivity.
 */
package com.alvavex.semblekit.blockviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;

import com.alvavex.semblekit.activities.FullscreenActivity;
import com.alvavex.semblekit.model.blocks.VideoBlock;
import com.alvavex.semblekit.utils.YoutubeVideo.VideoController;
import com.alvavex.semblekit.utils.ytvideo.VideoMeta;
import com.alvavex.semblekit.utils.ytvideo.YouTubeExtractor;
import com.alvavex.semblekit.utils.ytvideo.YtFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

public class SembleVideoView extends BlockView implements VideoController.VideoPlayerControl
{
    /**
     * The listeners and methods below assign and compare these values as bare literals (2
     * prepared, 3 playing, -1 error and so on), so renumbering a constant here does not change
     * their behavior.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PREPARING = 1;
    private static final String TAG = "SembleVideoView";
    private boolean isFullscreen;
    /**
     * 0 means no session yet; the first openVideo stores the new player's session id, and every
     * later player reuses that id.
     */
    private int mAudioSession;
    private boolean mCanPause;
    private boolean mCanSeekBack;
    private boolean mCanSeekForward;
    private int mCurrentBufferPercentage;
    /**
     * mCurrentState is where the player actually is, and mTargetState (below) is what callers last
     * asked for, so a start() made while preparing is still recorded.
     */
    private int mCurrentState;
    private Map<String, String> mHeaders;
    private VideoController mMediaController;
    private MediaPlayer mMediaPlayer;
    /**
     * Position in milliseconds to seek to once the player is prepared; 0 means none is pending.
     */
    private int mSeekWhenPrepared;
    private SurfaceHolder mSurfaceHolder;
    private SurfaceView mSurfaceView;
    private int mTargetState;
    private Uri mUri;
    private int mVideoHeight;
    private int mVideoWidth;
    /**
     * The video type joined to the URL, e.g. type 1 and URL "abc" give "1abc"; it becomes the
     * surface view's tag, which toggleFullScreen sends on.
     */
    public String video_url;

    /**
     * Reads the size from the player rather than the arguments, and resizes only when both sides
     * are nonzero. A null mSurfaceHolder, as after surfaceDestroyed, makes setFixedSize throw
     * NullPointerException, which is caught and printed.
     */
    private MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener()
    {
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
        {
            try
            {
                SembleVideoView.this.mVideoWidth = mp.getVideoWidth();
                SembleVideoView.this.mVideoHeight = mp.getVideoHeight();
                if ((SembleVideoView.this.mVideoWidth != 0) && (SembleVideoView.this.mVideoHeight != 0))
                {
                    SembleVideoView.this.mSurfaceHolder.setFixedSize(SembleVideoView.this.mVideoWidth, SembleVideoView.this.mVideoHeight);
                    SembleVideoView.this.resizeSurfaceView();
                }
                return;
            }
            catch (NullPointerException e) { e.printStackTrace();
            }
        }
    };
    /**
     * Runs once prepareAsync finishes: it enters state 2, turns on pause and both seek
     * capabilities, and enables the controller. It does not call start itself; it only applies a
     * pending seek and decides whether to show the controls.
     */
    private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener()
    {
        public void onPrepared(MediaPlayer mp)
        {
            SembleVideoView.this.mCurrentState = 2;
            SembleVideoView.this.mCanPause = (SembleVideoView.this.mCanSeekBack = SembleVideoView.this.mCanSeekForward = true);
            if (SembleVideoView.this.mMediaController != null)
                SembleVideoView.this.mMediaController.setEnabled(true);
            SembleVideoView.this.mVideoWidth = mp.getVideoWidth();
            SembleVideoView.this.mVideoHeight = mp.getVideoHeight();
            int seekToPosition = SembleVideoView.this.mSeekWhenPrepared;
            // Because state 2 now counts as a playback state, this seekTo really seeks and clears
            // mSeekWhenPrepared. setVideoURI always leaves 1 here, so a fresh source seeks to 1
            // ms, and a nonzero seekToPosition then lets the paused branch below show the
            // controls.
            if (seekToPosition != 0)
                SembleVideoView.this.seekTo(seekToPosition);
            if ((SembleVideoView.this.mVideoWidth != 0) && (SembleVideoView.this.mVideoHeight != 0))
            {
                // Target 3 shows the controls with the controller's default show(); otherwise they
                // are shown with show(0), but only if the video is not playing and has a pending
                // seek or a position past 0.
                if (SembleVideoView.this.mTargetState == 3)
                {
                    if (SembleVideoView.this.mMediaController != null)
                        SembleVideoView.this.mMediaController.show();
                }
                else
                    if ((!SembleVideoView.this.isPlaying()) && ((seekToPosition != 0) || (SembleVideoView.this.getCurrentPosition() > 0)) && (SembleVideoView.this.mMediaController != null))
                        SembleVideoView.this.mMediaController.show(0);
            }
            else
            {
                int targetState = SembleVideoView.this.mTargetState;
            }
        }
    };
    /**
     * Completion sets both states to 5, which isInPlaybackState still accepts, so a later start()
     * can play again from the player's current position.
     */
    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener()
    {
        public void onCompletion(MediaPlayer mp)
        {
            SembleVideoView.this.mCurrentState = 5;
            SembleVideoView.this.mTargetState = 5;
            if (SembleVideoView.this.mMediaController != null)
                SembleVideoView.this.mMediaController.hide();
        }
    };
    private MediaPlayer.OnInfoListener mInfoListener = new InfoListener();
    /**
     * Both states become -1, so start, pause and seekTo stop touching the player until a new
     * openVideo. Returning true tells MediaPlayer the error was handled, so the completion
     * listener is not called for it.
     */
    private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener()
    {
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            Log.d("SembleVideoView", "Error: " + what + "," + extra);
            SembleVideoView.this.mCurrentState = -1;
            SembleVideoView.this.mTargetState = -1;
            if (SembleVideoView.this.mMediaController != null)
                SembleVideoView.this.mMediaController.hide();
            Resources resources = SembleVideoView.this.getContext().getResources();
            int messageId;
            // The resource chosen here is only resolved for the log line; nothing is shown to the
            // user.
            if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK)
                messageId = android.R.string.VideoView_error_text_invalid_progressive_playback;
            else
                messageId = android.R.string.VideoView_error_text_unknown;
            Log.d("SembleVideoView", "onError: " + resources.getString(messageId));
            return true;
        }
    };
    private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener()
    {
        public void onBufferingUpdate(MediaPlayer mp, int percent)
        {
            SembleVideoView.this.mCurrentBufferPercentage = percent;
        }
    };
    /**
     * surfaceChanged seeks to a pending position only when a player exists, the target is playing
     * and the new surface size equals the video size exactly; outside a playback state seekTo just
     * stores the value again.
     */
    private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback()
    {
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            int isValidState;
            if (SembleVideoView.this.mTargetState == 3)
                isValidState = 1;
            else
                isValidState = 0;
            int hasValidSize;
            if ((SembleVideoView.this.mVideoWidth == width) && (SembleVideoView.this.mVideoHeight == height))
                hasValidSize = 1;
            else
                hasValidSize = 0;
            if ((SembleVideoView.this.mMediaPlayer != null) && (isValidState != 0) && (hasValidSize != 0) && (SembleVideoView.this.mSeekWhenPrepared != 0))
                SembleVideoView.this.seekTo(SembleVideoView.this.mSeekWhenPrepared);
        }

        // Keeps the holder for openVideo. With no player yet this is where opening happens
        // (provided a URI is set); an existing player is pointed at the new surface unless
        // fullscreen mode is flagged.
        public void surfaceCreated(SurfaceHolder holder)
        {
            SembleVideoView.this.mSurfaceHolder = holder;
            if (SembleVideoView.this.mMediaPlayer == null)
                SembleVideoView.this.openVideo();
            else if (!SembleVideoView.this.isFullScreen())
                SembleVideoView.this.mMediaPlayer.setDisplay(SembleVideoView.this.mSurfaceHolder);
        }

        // The holder is cleared so openVideo will not use a dead surface. The player is paused,
        // which sets the target to 4, but it is kept, not released.
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            SembleVideoView.this.mSurfaceHolder = null;
            if (SembleVideoView.this.mMediaController != null)
                SembleVideoView.this.mMediaController.hide();
            if (SembleVideoView.this.isPlaying())
                SembleVideoView.this.pause();
        }
    };

    @SuppressLint({"StaticFieldLeak"})
    public SembleVideoView(Context context, VideoBlock videoBlock)
    {
        super(context, videoBlock);
        this.mCurrentState = 0;
        this.mTargetState = 0;
        this.mSurfaceView = null;
        this.mSurfaceHolder = null;
        this.mMediaPlayer = null;
        if (videoBlock.getVideoURL() != null)
        {
            this.video_url = (videoBlock.getVideoType() + videoBlock.getVideoURL());
            // For type 0 setVideoPath already calls openVideo, but mSurfaceHolder is still null
            // because initVideoView has not run yet, so only the URI and the seek of 1 ms are
            // stored and surfaceCreated opens the player later.
            if (videoBlock.getVideoType() == 0)
                setVideoPath(videoBlock.getVideoURL());
            else
                new YouTubeExtractor(context)
                {
                    public void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta)
                    {
                        if (ytFiles != null)
                        {
                            YtFile ytFile = ytFiles.get(22);
                            if (ytFile != null)
                                SembleVideoView.this.setVideoURI(Uri.parse(ytFile.getUrl()));
                        }
                    }
                }
                .extract(videoBlock.getVideoURL(), true, true);
            // Runs after the source is set; it resets size and both states to 0 but leaves mUri,
            // mHeaders and mSeekWhenPrepared as set above.
            initVideoView();
        }
    }

    /**
     * Called from openVideo right after prepareAsync, when the state is 1, so the controller
     * starts out disabled until onPrepared enables it.
     */
    private void attachMediaController()
    {
        if ((this.mMediaPlayer != null) && (this.mMediaController != null))
        {
            this.mMediaController.setMediaPlayer(this);
            this.mMediaController.setAnchorView(this);
            this.mMediaController.setEnabled(isInPlaybackState());
        }
    }

    // Fits the video's aspect ratio inside the given bounds.
    private FrameLayout.LayoutParams calculateVideoLayout(int viewWidth, int viewHeight, int videoWidth, int videoHeight)
    {
        // Starts from the full view size and shrinks one side. View 1080x1080 with video
        // 1920x1080: f is about 1.78, 1080/1920 = 0.56 is not above 1080/1080 = 1, so height
        // becomes 1080/1.78 = 607. View 1080x600: 0.5625 is above 0.556, so width becomes 600*1.78
        // = 1066.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(viewWidth, viewHeight);
        float f = (float)videoWidth / (float)videoHeight;
        if ((float)viewWidth / (float)videoWidth > (float)viewHeight / (float)videoHeight)
            layoutParams.width = ((int)((float)viewHeight * f));
        else
            layoutParams.height = ((int)((float)viewWidth / f));
        return layoutParams;
    }

    private void initVideoView()
    {
        // The surface fills the parent, centered, until resizeSurfaceView narrows it to the
        // video's aspect ratio.
        this.mSurfaceView = new SurfaceView(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        this.mSurfaceView.setLayoutParams(layoutParams);
        addView(this.mSurfaceView);
        this.mSurfaceView.setTag(this.video_url);
        this.mSurfaceView.getHolder().addCallback(this.mSurfaceHolderCallback);
        this.isFullscreen = false;
        this.mMediaController = new VideoController(getContext());
        this.mVideoWidth = 0;
        this.mVideoHeight = 0;
        // Focus is taken so that onKeyDown receives hardware and media keys.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        this.mCurrentState = 0;
        this.mTargetState = 0;
    }

    /**
     * Does nothing until both a URI and a surface holder exist. It discards any old player but
     * keeps the target state, builds a new one, wires every listener before setDataSource, and
     * reaches state 1 only after prepareAsync is issued.
     */
    private void openVideo()
    {
        if ((this.mUri != null) && (this.mSurfaceHolder != null))
        {
            release(false);
            ((AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            try
            {
                this.mMediaPlayer = new MediaPlayer();
                if (this.mAudioSession != 0)
                    this.mMediaPlayer.setAudioSessionId(this.mAudioSession);
                else
                    this.mAudioSession = this.mMediaPlayer.getAudioSessionId();
                this.mMediaPlayer.setOnPreparedListener(this.mPreparedListener);
                this.mMediaPlayer.setOnVideoSizeChangedListener(this.mSizeChangedListener);
                this.mMediaPlayer.setOnCompletionListener(this.mCompletionListener);
                this.mMediaPlayer.setOnErrorListener(this.mErrorListener);
                this.mMediaPlayer.setOnInfoListener(this.mInfoListener);
                this.mMediaPlayer.setOnBufferingUpdateListener(this.mBufferingUpdateListener);
                this.mCurrentBufferPercentage = 0;
                // mHeaders is null when the URI came through the one-argument setVideoURI.
                this.mMediaPlayer.setDataSource(getContext().getApplicationContext(), this.mUri, this.mHeaders);
                this.mMediaPlayer.setDisplay(this.mSurfaceHolder);
                this.mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                this.mMediaPlayer.setScreenOnWhilePlaying(true);
                this.mMediaPlayer.prepareAsync();
                this.mCurrentState = 1;
                attachMediaController();
            }
            catch (FileNotFoundException ex)
            {
                Log.w("SembleVideoView", "Unable to open content: " + this.mUri, ex);
                this.mCurrentState = -1;
                this.mTargetState = -1;
                this.mErrorListener.onError(this.mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            catch (IOException ex)
            {
                Log.w("SembleVideoView", "Unable to open content: " + this.mUri, ex);
                this.mCurrentState = -1;
                this.mTargetState = -1;
                this.mErrorListener.onError(this.mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            catch (IllegalArgumentException ex)
            {
                Log.w("SembleVideoView", "Unable to open content: " + this.mUri, ex);
                this.mCurrentState = -1;
                this.mTargetState = -1;
                this.mErrorListener.onError(this.mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    /**
     * openVideo passes false so a requested start survives the reopen, and detaching passes true.
     * With no player this does nothing, including not abandoning audio focus.
     */
    private void release(boolean clearTargetState)
    {
        if (this.mMediaPlayer != null)
        {
            this.mMediaPlayer.reset();
            this.mMediaPlayer.release();
            this.mMediaPlayer = null;
            this.mCurrentState = 0;
            if (clearTargetState)
                this.mTargetState = 0;
            ((AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(null);
        }
    }

    /**
     * Uses this view's current size, so before layout getWidth() and getHeight() are 0 and the
     * result is 0x0; onLayout calls this again when the bounds change.
     */
    private void resizeSurfaceView()
    {
        if ((this.mVideoHeight != 0) && (this.mVideoWidth != 0))
        {
            FrameLayout.LayoutParams videoLayout = calculateVideoLayout(getWidth(), getHeight(), this.mVideoWidth, this.mVideoHeight);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)this.mSurfaceView.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.width = videoLayout.width;
            layoutParams.height = videoLayout.height;
            this.mSurfaceView.setLayoutParams(layoutParams);
        }
    }

    private void setVideoPath(String path)
    {
        setVideoURI(Uri.parse(path));
    }

    private void setVideoURI(Uri uri)
    {
        setVideoURI(uri, null);
    }

    /**
     * Every new source sets a pending seek of 1 ms, applied in onPrepared. openVideo builds the
     * player at once only if a surface already exists; otherwise surfaceCreated does it.
     */
    private void setVideoURI(Uri uri, Map<String, String> headers)
    {
        this.mUri = uri;
        this.mHeaders = headers;
        this.mSeekWhenPrepared = 1;
        openVideo();
        requestLayout();
        invalidate();
    }

    private void toggleMediaControlsVisiblity()
    {
        if (this.mMediaController.isShowing())
            this.mMediaController.hide();
        else
            this.mMediaController.show();
    }

    /**
     * These three capabilities are false until the first onPrepared sets them true, and nothing
     * shown here sets them back.
     */
    public boolean canPause()
    {
        return this.mCanPause;
    }

    public boolean canSeekBackward()
    {
        return this.mCanSeekBack;
    }

    public boolean canSeekForward()
    {
        return this.mCanSeekForward;
    }

    public void dispatchDisplayHint(int hint)
    {
        super.dispatchDisplayHint(hint);
    }

    /**
     * Reports the last buffering percent while a player exists, and 0 otherwise.
     */
    public int getBufferPercentage()
    {
        int percentage;
        if (this.mMediaPlayer != null)
            percentage = this.mCurrentBufferPercentage;
        else
            percentage = 0;
        return percentage;
    }

    /**
     * Returns 0 in idle, preparing or error, where asking the player is avoided.
     */
    public int getCurrentPosition()
    {
        int position;
        if (isInPlaybackState())
            position = this.mMediaPlayer.getCurrentPosition();
        else
            position = 0;
        return position;
    }

    /**
     * Returns -1 when not prepared, so a caller can tell an unknown duration from a real one.
     */
    public int getDuration()
    {
        int duration;
        if (isInPlaybackState())
            duration = this.mMediaPlayer.getDuration();
        else
            duration = -1;
        return duration;
    }

    public boolean isFullScreen()
    {
        return this.isFullscreen;
    }

    /**
     * True only for states 2 to 5 (prepared, playing, paused, completed) with a player present;
     * error, idle and preparing give false.
     */
    private boolean isInPlaybackState()
    {
        boolean bool = true;
        if ((this.mMediaPlayer == null) || (this.mCurrentState == -1) || (this.mCurrentState == 0) || (this.mCurrentState == 1))
            bool = false;
        return bool;
    }

    public boolean isPlaying()
    {
        boolean bool;
        if ((isInPlaybackState()) && (this.mMediaPlayer.isPlaying()))
            bool = true;
        else
            bool = false;
        return bool;
    }

    public void onInitializeAccessibilityEvent(AccessibilityEvent event)
    {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(SembleVideoView.class.getName());
    }

    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info)
    {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(SembleVideoView.class.getName());
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        int isKeyCodeSupported;
        // isKeyCodeSupported is 0 for the listed keys. They skip controller handling and go
        // straight to super.
        if ((keyCode != KeyEvent.KEYCODE_BACK) && (keyCode != KeyEvent.KEYCODE_VOLUME_UP) && (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) && (keyCode != KeyEvent.KEYCODE_VOLUME_MUTE) && (keyCode != KeyEvent.KEYCODE_MENU) && (keyCode != KeyEvent.KEYCODE_CALL) && (keyCode != KeyEvent.KEYCODE_ENDCALL))
            isKeyCodeSupported = 1;
        else
            isKeyCodeSupported = 0;
        // In a playback state the play, pause and stop keys are consumed here. Any other supported
        // key toggles the controls and still falls through to super.
        if ((isInPlaybackState()) && (isKeyCodeSupported != 0) && (this.mMediaController != null))
        {
            if ((keyCode == KeyEvent.KEYCODE_HEADSETHOOK) || (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
            {
                // Play/pause and headset hook switch playback: pausing shows the controls and
                // starting hides them.
                if (this.mMediaPlayer.isPlaying())
                {
                    pause();
                    this.mMediaController.show();
                    return true;
                }
                start();
                this.mMediaController.hide();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY)
            {
                if (!this.mMediaPlayer.isPlaying())
                {
                    start();
                    this.mMediaController.hide();
                }
                return true;
            }
            // Stop is handled like pause: the player is paused, not stopped, so it stays in a
            // playback state.
            if ((keyCode == KeyEvent.KEYCODE_MEDIA_STOP) || (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE))
            {
                if (this.mMediaPlayer.isPlaying())
                {
                    pause();
                    this.mMediaController.show();
                }
                return true;
            }
            toggleMediaControlsVisiblity();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // A later surfaceCreated reopens the player if the view is attached again.
        release(true);
    }

    /**
     * Resizes only when the bounds actually changed, which also covers the first layout after a
     * 0x0 size.
     */
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        if (changed)
            resizeSurfaceView();
    }

    /**
     * Returning false means the view does not consume the gesture, so Android stops sending it the
     * rest of that gesture and the controls toggle once per touch.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
        if ((isInPlaybackState()) && (this.mMediaController != null))
            toggleMediaControlsVisiblity();
        return false;
    }

    public boolean onTrackballEvent(MotionEvent event)
    {
        if ((isInPlaybackState()) && (this.mMediaController != null))
            toggleMediaControlsVisiblity();
        return false;
    }

    /**
     * The target is set to 4 even when nothing is playing, so a later onPrepared sees a paused
     * target and does not show the controls with the default show().
     */
    public void pause()
    {
        if ((isInPlaybackState()) && (this.mMediaPlayer.isPlaying()))
        {
            this.mMediaPlayer.pause();
            this.mCurrentState = 4;
        }
        this.mTargetState = 4;
    }

    /**
     * Before preparation the position is stored for onPrepared or surfaceChanged; after a real
     * seek the pending value is cleared so it is not applied twice.
     */
    public void seekTo(int msec)
    {
        if (isInPlaybackState())
        {
            this.mMediaPlayer.seekTo(msec);
            this.mSeekWhenPrepared = 0;
        }
        else
        {
            this.mSeekWhenPrepared = msec;
        }
    }

    /**
     * Volume is reset to full on each real start. The target becomes 3 even before preparation,
     * but onPrepared only shows the controls and does not start playback by itself.
     */
    public void start()
    {
        if (isInPlaybackState())
        {
            if (!this.mMediaPlayer.isPlaying())
            {
                this.mMediaPlayer.setVolume(1.0F, 1.0F);
                this.mMediaPlayer.start();
            }
            this.mCurrentState = 3;
        }
        this.mTargetState = 3;
    }

    /**
     * Pauses inline playback, shows the controls and opens FullscreenActivity with the URL tag and
     * current position as extras. It reads the position straight from mMediaPlayer, so a player
     * must already exist.
     */
    public void toggleFullScreen()
    {
        if (isPlaying())
            pause();
        if (!this.mMediaController.isShowing())
            this.mMediaController.show();
        Intent intent = new Intent();
        int currentPosition = this.mMediaPlayer.getCurrentPosition();
        intent.putExtra("MYVIDEO_URL", this.mSurfaceView.getTag().toString());
        intent.putExtra("current_position", currentPosition);
        intent.setClass(getContext(), FullscreenActivity.class);
        getContext().startActivity(intent);
    }
}
