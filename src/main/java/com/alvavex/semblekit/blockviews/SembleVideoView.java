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

/**
 * Plays a VideoBlock through a MediaPlayer drawn on a child SurfaceView, and acts as the player
 * control target for VideoController. mCurrentState is the player's actual state; mTargetState is
 * the last requested one.
 */
public class SembleVideoView extends BlockView implements VideoController.VideoPlayerControl
{
    /**
     * The listeners and the rest of the class use the raw literals (-1 to 5) instead of these
     * names, so changing a value here means changing every literal too.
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
    private int mAudioSession;
    private boolean mCanPause;
    private boolean mCanSeekBack;
    private boolean mCanSeekForward;
    private int mCurrentBufferPercentage;
    private int mCurrentState;
    private Map<String, String> mHeaders;
    private VideoController mMediaController;
    private MediaPlayer mMediaPlayer;
    private int mSeekWhenPrepared;
    private SurfaceHolder mSurfaceHolder;
    private SurfaceView mSurfaceView;
    private int mTargetState;
    private Uri mUri;
    private int mVideoHeight;
    private int mVideoWidth;
    public String video_url;

    /**
     * Zero width or height means the size is not known yet, so the surface is left alone. The null
     * catch covers a size change that arrives after surfaceDestroyed has cleared mSurfaceHolder.
     */
    private MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener()
    {
        public void onVideoSizeChanged(MediaPlayer paramAnonymousMediaPlayer, int paramAnonymousInt1, int paramAnonymousInt2)
        {
            try
            {
                SembleVideoView.this.mVideoWidth = paramAnonymousMediaPlayer.getVideoWidth();
                SembleVideoView.this.mVideoHeight = paramAnonymousMediaPlayer.getVideoHeight();
                if ((SembleVideoView.this.mVideoWidth != 0) && (SembleVideoView.this.mVideoHeight != 0))
                {
                    SembleVideoView.this.mSurfaceHolder.setFixedSize(SembleVideoView.this.mVideoWidth, SembleVideoView.this.mVideoHeight);
                    SembleVideoView.this.resizeSurfaceView();
                }
                return;
            }
            catch (NullPointerException localNullPointerException) { localNullPointerException.printStackTrace();
            }
        }
    };
    private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener()
    {
        public void onPrepared(MediaPlayer paramAnonymousMediaPlayer)
        {
            // 2 is STATE_PREPARED. Pause and seek are always allowed once prepared.
            SembleVideoView.this.mCurrentState = 2;
            SembleVideoView.this.mCanPause = (SembleVideoView.this.mCanSeekBack = SembleVideoView.this.mCanSeekForward = true);
            if (SembleVideoView.this.mMediaController != null)
                SembleVideoView.this.mMediaController.setEnabled(true);
            SembleVideoView.this.mVideoWidth = paramAnonymousMediaPlayer.getVideoWidth();
            SembleVideoView.this.mVideoHeight = paramAnonymousMediaPlayer.getVideoHeight();
            // The seek is applied before the controller decision. seekTo clears mSeekWhenPrepared
            // now that the player is in a playback state.
            int i = SembleVideoView.this.mSeekWhenPrepared;
            if (i != 0)
                SembleVideoView.this.seekTo(i);
            if ((SembleVideoView.this.mVideoWidth != 0) && (SembleVideoView.this.mVideoHeight != 0))
            {
                // 3 is STATE_PLAYING. onPrepared only shows controls; it never calls start itself.
                if (SembleVideoView.this.mTargetState == 3)
                {
                    if (SembleVideoView.this.mMediaController != null)
                        SembleVideoView.this.mMediaController.show();
                }
                else
                    if ((!SembleVideoView.this.isPlaying()) && ((i != 0) || (SembleVideoView.this.getCurrentPosition() > 0)) && (SembleVideoView.this.mMediaController != null))
                        SembleVideoView.this.mMediaController.show(0);
            }
            else
            {
                int targetState = SembleVideoView.this.mTargetState;
            }
        }
    };
    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener()
    {
        public void onCompletion(MediaPlayer paramAnonymousMediaPlayer)
        {
            // Both states become 5 (completed), so no pending request outlives the end of the
            // video.
            SembleVideoView.this.mCurrentState = 5;
            SembleVideoView.this.mTargetState = 5;
            if (SembleVideoView.this.mMediaController != null)
                SembleVideoView.this.mMediaController.hide();
        }
    };
    private MediaPlayer.OnInfoListener mInfoListener = new InfoListener();
    /**
     * Returning true consumes the error, so MediaPlayer does not go on to call the completion
     * listener. The message is only logged and never shown.
     */
    private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener()
    {
        public boolean onError(MediaPlayer paramAnonymousMediaPlayer, int paramAnonymousInt1, int paramAnonymousInt2)
        {
            Log.d("SembleVideoView", "Error: " + paramAnonymousInt1 + "," + paramAnonymousInt2);
            SembleVideoView.this.mCurrentState = -1;
            SembleVideoView.this.mTargetState = -1;
            if (SembleVideoView.this.mMediaController != null)
                SembleVideoView.this.mMediaController.hide();
            Resources localResources = SembleVideoView.this.getContext().getResources();
            int i;
            // What code 200 selects the progressive-playback message; every other code gets the
            // generic one.
            if (paramAnonymousInt1 == 200)
                i = android.R.string.VideoView_error_text_invalid_progressive_playback;
            else
                i = android.R.string.VideoView_error_text_unknown;
            Log.d("SembleVideoView", "onError: " + localResources.getString(i));
            return true;
        }
    };
    private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener()
    {
        public void onBufferingUpdate(MediaPlayer paramAnonymousMediaPlayer, int paramAnonymousInt)
        {
            SembleVideoView.this.mCurrentBufferPercentage = paramAnonymousInt;
        }
    };
    private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback()
    {
        // A pending seek is re-applied only if play was requested and the new surface size equals
        // the video size.
        public void surfaceChanged(SurfaceHolder paramAnonymousSurfaceHolder, int paramAnonymousInt1, int paramAnonymousInt2, int paramAnonymousInt3)
        {
            int i;
            if (SembleVideoView.this.mTargetState == 3)
                i = 1;
            else
                i = 0;
            int j;
            if ((SembleVideoView.this.mVideoWidth == paramAnonymousInt2) && (SembleVideoView.this.mVideoHeight == paramAnonymousInt3))
                j = 1;
            else
                j = 0;
            if ((SembleVideoView.this.mMediaPlayer != null) && (i != 0) && (j != 0) && (SembleVideoView.this.mSeekWhenPrepared != 0))
                SembleVideoView.this.seekTo(SembleVideoView.this.mSeekWhenPrepared);
        }

        // The first surface opens the player. A later surface is only reattached, and not in
        // fullscreen.
        public void surfaceCreated(SurfaceHolder paramAnonymousSurfaceHolder)
        {
            SembleVideoView.this.mSurfaceHolder = paramAnonymousSurfaceHolder;
            if (SembleVideoView.this.mMediaPlayer == null)
                SembleVideoView.this.openVideo();
            else if (!SembleVideoView.this.isFullScreen())
                SembleVideoView.this.mMediaPlayer.setDisplay(SembleVideoView.this.mSurfaceHolder);
        }

        public void surfaceDestroyed(SurfaceHolder paramAnonymousSurfaceHolder)
        {
            // The holder is cleared so openVideo cannot use a dead surface. The player is paused,
            // not released, and survives for the next surfaceCreated.
            SembleVideoView.this.mSurfaceHolder = null;
            if (SembleVideoView.this.mMediaController != null)
                SembleVideoView.this.mMediaController.hide();
            if (SembleVideoView.this.isPlaying())
                SembleVideoView.this.pause();
        }
    };

    @SuppressLint({"StaticFieldLeak"})
    public SembleVideoView(Context paramContext, VideoBlock paramVideoBlock)
    {
        super(paramContext, paramVideoBlock);
        this.mCurrentState = 0;
        this.mTargetState = 0;
        this.mSurfaceView = null;
        this.mSurfaceHolder = null;
        this.mMediaPlayer = null;
        if (paramVideoBlock.getVideoURL() != null)
        {
            // The type number is prefixed to the URL: type 0 with "a.mp4" gives "0a.mp4". This
            // becomes the surface tag that toggleFullScreen passes on.
            this.video_url = (paramVideoBlock.getVideoType() + paramVideoBlock.getVideoURL());
            // Type 0 plays the URL directly. Any other type is resolved asynchronously by
            // YouTubeExtractor. Only the entry keyed 22 is used; if it is absent, nothing plays.
            if (paramVideoBlock.getVideoType() == 0)
                setVideoPath(paramVideoBlock.getVideoURL());
            else
                new YouTubeExtractor(paramContext)
                {
                    public void onExtractionComplete(SparseArray<YtFile> paramAnonymousSparseArray, VideoMeta paramAnonymousVideoMeta)
                    {
                        if (paramAnonymousSparseArray != null)
                        {
                            YtFile localYtFile = paramAnonymousSparseArray.get(22);
                            if (localYtFile != null)
                                SembleVideoView.this.setVideoURI(Uri.parse(localYtFile.getUrl()));
                        }
                    }
                }
                .extract(paramVideoBlock.getVideoURL(), true, true);
            // When this runs, setVideoPath has already called openVideo, which returned early
            // because there is no surface yet. The player opens in surfaceCreated. If the block
            // has no URL, no surface or controller is created and mMediaController stays null.
            initVideoView();
        }
    }

    private void attachMediaController()
    {
        // Both a player and a controller are needed. The controller stays disabled until
        // onPrepared enables it.
        if ((this.mMediaPlayer != null) && (this.mMediaController != null))
        {
            this.mMediaController.setMediaPlayer(this);
            this.mMediaController.setAnchorView(this);
            this.mMediaController.setEnabled(isInPlaybackState());
        }
    }

    // Fits the video's aspect ratio inside the given bounds.
    private FrameLayout.LayoutParams calculateVideoLayout(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
    {
        // Arguments are bounds width and height, then video width and height; the video height
        // must be nonzero. Bounds 1000x500 with video 1920x1080: f is 1.78, and 0.52 > 0.46, so
        // the width becomes 888 and the height stays 500.
        FrameLayout.LayoutParams localLayoutParams1 = new FrameLayout.LayoutParams(paramInt1, paramInt2);
        float f = (float)paramInt3 / (float)paramInt4;
        if ((float)paramInt1 / (float)paramInt3 > (float)paramInt2 / (float)paramInt4)
            localLayoutParams1.width = ((int)((float)paramInt2 * f));
        else
            localLayoutParams1.height = ((int)((float)paramInt1 / f));
        FrameLayout.LayoutParams localLayoutParams2 = localLayoutParams1;
        return localLayoutParams2;
    }

    private void initVideoView()
    {
        this.mSurfaceView = new SurfaceView(getContext());
        // Fills the parent and is centred; resizeSurfaceView narrows it later.
        FrameLayout.LayoutParams localLayoutParams = new FrameLayout.LayoutParams(-1, -1);
        localLayoutParams.gravity = 17;
        this.mSurfaceView.setLayoutParams(localLayoutParams);
        addView(this.mSurfaceView);
        this.mSurfaceView.setTag(this.video_url);
        this.mSurfaceView.getHolder().addCallback(this.mSurfaceHolderCallback);
        this.isFullscreen = false;
        this.mMediaController = new VideoController(getContext());
        this.mVideoWidth = 0;
        this.mVideoHeight = 0;
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Focus is requested so onKeyDown receives media keys.
        requestFocus();
        this.mCurrentState = 0;
        this.mTargetState = 0;
    }

    private void openVideo()
    {
        if ((this.mUri != null) && (this.mSurfaceHolder != null))
        {
            // false keeps mTargetState, so a play or pause requested earlier survives the reopen.
            release(false);
            ((AudioManager)getContext().getSystemService("audio")).requestAudioFocus(null, 3, 1);
            try
            {
                this.mMediaPlayer = new MediaPlayer();
                // The first player's audio session id is kept and reused by every later player.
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
                this.mMediaPlayer.setDataSource(getContext().getApplicationContext(), this.mUri, this.mHeaders);
                this.mMediaPlayer.setDisplay(this.mSurfaceHolder);
                this.mMediaPlayer.setAudioStreamType(3);
                this.mMediaPlayer.setScreenOnWhilePlaying(true);
                // The state stays at 1 (preparing) until onPrepared. attachMediaController
                // therefore leaves the controller disabled.
                this.mMediaPlayer.prepareAsync();
                this.mCurrentState = 1;
                attachMediaController();
            }
            catch (FileNotFoundException localFileNotFoundException)
            {
                Log.w("SembleVideoView", "Unable to open content: " + this.mUri, localFileNotFoundException);
                this.mCurrentState = -1;
                this.mTargetState = -1;
                this.mErrorListener.onError(this.mMediaPlayer, 1, 0);
            }
            catch (IOException localIOException)
            {
                Log.w("SembleVideoView", "Unable to open content: " + this.mUri, localIOException);
                this.mCurrentState = -1;
                this.mTargetState = -1;
                this.mErrorListener.onError(this.mMediaPlayer, 1, 0);
            }
            catch (IllegalArgumentException localIllegalArgumentException)
            {
                Log.w("SembleVideoView", "Unable to open content: " + this.mUri, localIllegalArgumentException);
                this.mCurrentState = -1;
                this.mTargetState = -1;
                this.mErrorListener.onError(this.mMediaPlayer, 1, 0);
            }
        }
    }

    private void release(boolean paramBoolean)
    {
        // The player is reset before release. Audio focus is abandoned only when a player existed.
        if (this.mMediaPlayer != null)
        {
            this.mMediaPlayer.reset();
            this.mMediaPlayer.release();
            this.mMediaPlayer = null;
            this.mCurrentState = 0;
            if (paramBoolean)
                this.mTargetState = 0;
            ((AudioManager)getContext().getSystemService("audio")).abandonAudioFocus(null);
        }
    }

    private void resizeSurfaceView()
    {
        // Nothing happens until the video size is known, which also keeps calculateVideoLayout
        // from dividing by zero.
        if ((this.mVideoHeight != 0) && (this.mVideoWidth != 0))
        {
            FrameLayout.LayoutParams localLayoutParams1 = calculateVideoLayout(getWidth(), getHeight(), this.mVideoWidth, this.mVideoHeight);
            FrameLayout.LayoutParams localLayoutParams2 = (FrameLayout.LayoutParams)this.mSurfaceView.getLayoutParams();
            localLayoutParams2.gravity = 17;
            localLayoutParams2.width = localLayoutParams1.width;
            localLayoutParams2.height = localLayoutParams1.height;
            this.mSurfaceView.setLayoutParams(localLayoutParams2);
        }
    }

    private void setVideoPath(String paramString)
    {
        setVideoURI(Uri.parse(paramString));
    }

    private void setVideoURI(Uri paramUri)
    {
        setVideoURI(paramUri, null);
    }

    private void setVideoURI(Uri paramUri, Map<String, String> paramMap)
    {
        this.mUri = paramUri;
        this.mHeaders = paramMap;
        // Every new source gets a pending seek of 1 ms. onPrepared therefore always seeks, and
        // because that value is nonzero it shows the controls with no timeout when playback was
        // not requested.
        this.mSeekWhenPrepared = 1;
        // Does nothing until a surface exists; surfaceCreated opens it later.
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

    public void dispatchDisplayHint(int paramInt)
    {
        super.dispatchDisplayHint(paramInt);
    }

    /**
     * Without a player this reports 0, not the last buffered value.
     */
    public int getBufferPercentage()
    {
        int i;
        if (this.mMediaPlayer != null)
            i = this.mCurrentBufferPercentage;
        else
            i = 0;
        return i;
    }

    public int getCurrentPosition()
    {
        int i;
        if (isInPlaybackState())
            i = this.mMediaPlayer.getCurrentPosition();
        else
            i = 0;
        return i;
    }

    /**
     * -1 means the duration is unknown until prepared.
     */
    public int getDuration()
    {
        int i;
        if (isInPlaybackState())
            i = this.mMediaPlayer.getDuration();
        else
            i = -1;
        return i;
    }

    public boolean isFullScreen()
    {
        return this.isFullscreen;
    }

    private boolean isInPlaybackState()
    {
        boolean bool = true;
        // Only the prepared, playing, paused and completed states count; a null player, error,
        // idle or preparing all return false.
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

    public void onInitializeAccessibilityEvent(AccessibilityEvent paramAccessibilityEvent)
    {
        super.onInitializeAccessibilityEvent(paramAccessibilityEvent);
        paramAccessibilityEvent.setClassName(SembleVideoView.class.getName());
    }

    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo paramAccessibilityNodeInfo)
    {
        super.onInitializeAccessibilityNodeInfo(paramAccessibilityNodeInfo);
        paramAccessibilityNodeInfo.setClassName(SembleVideoView.class.getName());
    }

    public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent)
    {
        int i;
        // i is 0 for the listed keys. They skip controller handling and go straight to super.
        if ((paramInt != 4) && (paramInt != 24) && (paramInt != 25) && (paramInt != 164) && (paramInt != 82) && (paramInt != 5) && (paramInt != 6))
            i = 1;
        else
            i = 0;
        if ((isInPlaybackState()) && (i != 0) && (this.mMediaController != null))
        {
            if ((paramInt == 79) || (paramInt == 85))
            {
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
            if (paramInt == 126)
            {
                if (!this.mMediaPlayer.isPlaying())
                {
                    start();
                    this.mMediaController.hide();
                }
                return true;
            }
            if ((paramInt == 86) || (paramInt == 127))
            {
                if (this.mMediaPlayer.isPlaying())
                {
                    pause();
                    this.mMediaController.show();
                }
                return true;
            }
            // Any other key toggles the controls and is still passed on to super.
            toggleMediaControlsVisiblity();
        }
        return super.onKeyDown(paramInt, paramKeyEvent);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // A later surfaceCreated reopens the player if the view is attached again.
        release(true);
    }

    public void onLayout(boolean paramBoolean, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
    {
        super.onLayout(paramBoolean, paramInt1, paramInt2, paramInt3, paramInt4);
        // Resizes only when this view's bounds changed.
        if (paramBoolean)
            resizeSurfaceView();
    }

    public boolean onTouchEvent(MotionEvent paramMotionEvent)
    {
        if ((isInPlaybackState()) && (this.mMediaController != null))
            toggleMediaControlsVisiblity();
        return false;
    }

    public boolean onTrackballEvent(MotionEvent paramMotionEvent)
    {
        if ((isInPlaybackState()) && (this.mMediaController != null))
            toggleMediaControlsVisiblity();
        return false;
    }

    public void pause()
    {
        if ((isInPlaybackState()) && (this.mMediaPlayer.isPlaying()))
        {
            this.mMediaPlayer.pause();
            this.mCurrentState = 4;
        }
        // The target is recorded even when nothing is playing yet.
        this.mTargetState = 4;
    }

    public void seekTo(int paramInt)
    {
        if (isInPlaybackState())
        {
            // A seek made before preparation is stored and applied in onPrepared.
            this.mMediaPlayer.seekTo(paramInt);
            this.mSeekWhenPrepared = 0;
        }
        else
        {
            this.mSeekWhenPrepared = paramInt;
        }
    }

    public void start()
    {
        if (isInPlaybackState())
        {
            if (!this.mMediaPlayer.isPlaying())
            {
                // Volume is reset to full on every start from a paused or stopped player.
                this.mMediaPlayer.setVolume(1.0F, 1.0F);
                this.mMediaPlayer.start();
            }
            this.mCurrentState = 3;
        }
        this.mTargetState = 3;
    }

    /**
     * Requires a player, because the position is read from it directly. This view's player is
     * paused, not released, while FullscreenActivity receives the tag and position.
     */
    public void toggleFullScreen()
    {
        if (isPlaying())
            pause();
        if (!this.mMediaController.isShowing())
            this.mMediaController.show();
        Intent localIntent = new Intent();
        int i = this.mMediaPlayer.getCurrentPosition();
        localIntent.putExtra("MYVIDEO_URL", this.mSurfaceView.getTag().toString());
        localIntent.putExtra("current_position", i);
        localIntent.setClass(getContext(), FullscreenActivity.class);
        getContext().startActivity(localIntent);
    }
}
