/*
 * Wraps one android.media.MediaPlayer with a lifecycle that tolerates calls made before the media
 * is ready. initialize always tears down the previous player, builds a new one, wires its
 * callbacks and prepares it: synchronously for local URIs, asynchronously for http or https.
 * onPrepared marks the wrapper usable and applies whatever was requested meanwhile (pending seek,
 * surface, auto-start); until then start, pause, stop and seekTo only record intent. When the
 * media is a video and background play is enabled in ConfigPrefs, start and auto-start hand this
 * instance to VideoViewServiceHandler, and pause and destroy send it actions too. State can be
 * saved and restored either in a shared id-prefixed instance bundle or in a standalone Bundle.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Surface;

import com.alvavex.svenbenny.mibkit.notificationVideoView.VideoViewServiceHandler;

import java.io.IOException;

public class AlvavexMediaPlayer {
    private static String LOG_TAG = "AlvavexMediaPlayer";

    /**
     * Callbacks fired by start, by auto-start in onPrepared, by pause and by stop; only one
     * listener is held at a time.
     */
    public interface OnMediaStateChangedListener {
        void onStart(AlvavexMediaPlayer mediaPlayer);
        void onPause(AlvavexMediaPlayer mediaPlayer);
        void onStop(AlvavexMediaPlayer mediaPlayer);
    }

    // data
    public static int NO_ID = -1;
    /**
     * Part of every instance-state key, so several players can share one bundle; id 3 writes
     * "AlvavexMediaPlayer3_uri".
     */
    private int mId;
    public Uri mUri;
    /**
     * Seek position in milliseconds waiting for preparation; onPrepared applies it only when
     * greater than zero and then resets it to 0.
     */
    private int mSeekTo;
    private int mBufferPercentage;
    /**
     * Zero until the first initialize captures the new player's session id; later initialize calls
     * reuse it, so the session id stays the same across re-initialization.
     */
    private int mAudioSession;
    private boolean mLooping;
    /**
     * Set by start before preparation, cleared by pause or stop before preparation and after
     * onPrepared has auto-started.
     */
    private boolean mAutoStart;
    /**
     * When true, each start seeks to 0 first, so playback begins from the start instead of
     * resuming.
     */
    private boolean mRestartOnToggle;
    /**
     * True only between onPrepared and destroy; the getters check it so they never query a player
     * that is not prepared.
     */
    private boolean mInitialized;

    public final Context mContext;
    /**
     * Kept so that a surface given before or during preparation is attached again in onPrepared.
     */
    private Surface mSurface;

    // listeners
    private OnMediaStateChangedListener mOnMediaStateChangedListener;
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    /**
     * Null before the first initialize and after every destroy.
     */
    public MediaPlayer mPlayer;

    public AlvavexMediaPlayer(Context c, int id) {
        mId = id;
        mInitialized = false;
        mUri = null;
        mLooping = false;
        mAutoStart = false;
        mSeekTo = 0;
        // The application context lets the player outlive the caller's context; mRestartOnToggle
        // and mAudioSession keep their defaults of false and 0.
        mContext = c.getApplicationContext();
    }

    /**
     * Copies the five keys of one id from source to destination only when a URI is stored; absent
     * booleans and ints are copied as false and 0.
     */
    public static void copyInstanceState(Bundle source, Bundle destination, int id) {
        String uri = source.getString("AlvavexMediaPlayer" + id + "_uri", null);
        if (uri != null) {
            destination.putString("AlvavexMediaPlayer" + id + "_uri", uri);
            destination.putBoolean("AlvavexMediaPlayer" + id + "_isPlaying",
                    source.getBoolean("AlvavexMediaPlayer" + id + "_isPlaying"));
            destination.putBoolean("AlvavexMediaPlayer" + id + "_isLooping",
                    source.getBoolean("AlvavexMediaPlayer" + id + "_isLooping"));
            destination.putBoolean("AlvavexMediaPlayer" + id + "_isRestartOnToggle",
                    source.getBoolean("AlvavexMediaPlayer" + id + "_isRestartOnToggle"));
            destination.putInt("AlvavexMediaPlayer" + id + "_currentPosition",
                    source.getInt("AlvavexMediaPlayer" + id + "_currentPosition"));
        }
    }

    /*
    Methods that are used to perform activities on media player
     */
    public void destroy() {
        LogUtils.d(LOG_TAG, "destroy " + mId + " uri: " + mUri);
        // The player is stopped only while playing, then reset and released; a released
        // MediaPlayer cannot be reused, so the field is nulled and initialize builds a new one.
        if (mPlayer != null) {
            if(mPlayer.isPlaying()){
                mPlayer.stop();
            }
            mPlayer.reset();
            mPlayer.release();
            // mUri is cleared only at the end, so the video check below still sees the URI being
            // torn down.
            mPlayer = null;
            //If Background play is enabled, stop service
            if(VideoViewServiceHandler.checkIfVideo(mContext, mUri)
                    && ConfigPrefs.getInstance(mContext.getApplicationContext()).isPlayBackgroundVideoEnabled()) {
                VideoViewServiceHandler.getMediaPlayerList().clear();
                VideoViewServiceHandler.handle(mContext, "stop_foreground_action");

            }
        }
        // These resets run even with no player; mSeekTo, mAudioSession, mRestartOnToggle, the
        // surface and all listeners are kept.
        mInitialized = false;
        mUri = null;
        mLooping = false;
        mAutoStart = false;
        mBufferPercentage = 0;

    }

    /**
     * Returns 0 until prepared; getDuration below follows the same rule.
     */
    public int getCurrentPosition() {
        if (mInitialized) {
            return mPlayer.getCurrentPosition();
        }
        return 0;
    }

    public int getDuration() {
        if (mInitialized) {
            return mPlayer.getDuration();
        }
        return 0;
    }

    /**
     * Null rather than an empty array when not prepared.
     */
    public MediaPlayer.TrackInfo[] getTrackInfo() {
        if (mInitialized) {
            return mPlayer.getTrackInfo();
        }
        return null;
    }

    /**
     * Checks only that a player exists, so the size can be read during an asynchronous prepare; 0
     * without a player.
     */
    public int getVideoHeight() {
        if (mPlayer != null) {
            return mPlayer.getVideoHeight();
        }
        return 0;
    }

    public int getVideoWidth() {
        if (mPlayer != null) {
            return mPlayer.getVideoWidth();
        }
        return 0;
    }

    /**
     * Defaults: no looping, auto-start, no restart on toggle, no seek.
     */
    public boolean initialize(Uri uri) {
        return this.initialize(uri, false, true, false, 0);
    }

    public boolean initialize(Uri uri, boolean isLooping, boolean autoStart) {
        return this.initialize(uri, isLooping, autoStart, false);
    }

    public boolean initialize(Uri uri, boolean isLooping, boolean autoStart, boolean restartOnToggle) {
        return this.initialize(uri, isLooping, autoStart, restartOnToggle, 0);
    }

    /**
     * Returns true once preparation has finished or, for web URIs, has started. It returns false
     * when setDataSource or prepare throws IOException, after reporting MEDIA_ERROR_UNKNOWN with
     * extra 1 to the error listener and destroying. uri must not be null.
     */
    public boolean initialize(Uri uri, boolean isLooping, boolean autoStart, boolean restartOnToggle, int seekTo) {
        LogUtils.d(LOG_TAG, "initialize " + mId + " uri: " + uri.toString() + " looping?" + isLooping + " autoStart?" + autoStart);
        // Must come first: destroy clears mUri, mLooping and mAutoStart, so they are assigned only
        // afterwards.
        destroy();
        mUri = uri;
        mLooping = isLooping;
        mRestartOnToggle = restartOnToggle;
        mAutoStart = autoStart;
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                mBufferPercentage = percent;
                if (mOnBufferingUpdateListener != null) {
                    mOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
                }
            }
        });
        // A caller's error listener decides the result alone; without one the player is destroyed
        // and true is returned, so MediaPlayer does not go on to call the completion listener.
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogUtils.w(LOG_TAG, "AlvavexMediaPlayer onError what: " + what + " extra: " + extra + " uri: " + mUri);
                if (mOnErrorListener != null) {
                    return mOnErrorListener.onError(mp, what, extra);
                }
                destroy();
                return true;
            }
        });

        // Forwards the wrapped mPlayer rather than mp and always reports the info as handled.
        mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (mOnInfoListener != null) {
                    mOnInfoListener.onInfo(mPlayer, what, extra);
                }
                return true;
            }
        });
        mPlayer.setLooping(mLooping);
        // The caller's listener runs first, then onCompletion destroys the player, so after
        // completion the wrapper must be initialized again to play.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(mp);
                }
                AlvavexMediaPlayer.this.onCompletion();
            }
        });
        mPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                if (mOnVideoSizeChangedListener != null) {
                    mOnVideoSizeChangedListener.onVideoSizeChanged(mp, width, height);
                }

            }
        });
        // On the first call mAudioSession is 0, so the new player's own session is stored; every
        // later player is given that same session.
        if (mAudioSession != 0) {
            mPlayer.setAudioSessionId(mAudioSession);
        } else {
            mAudioSession = mPlayer.getAudioSessionId();
        }

        try {
            mPlayer.setDataSource(mContext, mUri);
        } catch (IOException e) {
            e.printStackTrace();
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 1);
            }
            destroy();
            return false;
        }
        // A non-positive seekTo leaves any pending seek already stored in mSeekTo unchanged.
        if (seekTo > 0) {
            mSeekTo = seekTo;
        }
        String scheme = mUri.getScheme();
        boolean isWeb = scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
        if (isWeb) {
            mPlayer.prepareAsync();
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    AlvavexMediaPlayer.this.onPrepared(mp);
                }
            });
        } else {
            try {
                mPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                if (mOnErrorListener != null) {
                    mOnErrorListener.onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 1);
                }
                destroy();
                return false;
            }
            // No prepared listener is set on this path, so onPrepared is called directly once
            // prepare returns.
            AlvavexMediaPlayer.this.onPrepared(mPlayer);
        }
        return true;
    }

    public boolean isLooping() {
        if (mInitialized) {
            return mPlayer.isLooping();
        }
        return false;
    }

    /**
     * False before preparation even if start has already been requested.
     */
    public boolean isPlaying() {
        if (mInitialized) {
            return mPlayer.isPlaying();
        }
        return false;
    }


    /**
     * Releases the player when playback ends.
     */
    public void onCompletion() {
        LogUtils.d(LOG_TAG, "onCompletion " + mUri);
        destroy();
    }

    /**
     * Order matters: the wrapper is marked usable, the pending seek and surface are applied,
     * auto-start runs, and the caller's prepared listener is called last so it sees the final
     * state.
     */
    public void onPrepared(MediaPlayer mp) {
        LogUtils.d(LOG_TAG, "onPrepared " + mUri);
        mInitialized = true;
        if (mSeekTo > 0) {
            mp.seekTo(mSeekTo);
            mSeekTo = 0;
        }
        if (mSurface != null) {
            mPlayer.setSurface(mSurface);
        }
        // Same path as start, but without the seek to 0 for restart on toggle.
        if (mAutoStart) {
            //If BackgroundPlay Enabled, start foreground service
            if(VideoViewServiceHandler.checkIfVideo(mContext, mUri)
                    && ConfigPrefs.getInstance(mContext.getApplicationContext()).isPlayBackgroundVideoEnabled()) {
                VideoViewServiceHandler.setIsVideoPlaying(true);
                VideoViewServiceHandler.setPlayer(this);
                VideoViewServiceHandler.setMediaPlayerList(this);
                VideoViewServiceHandler.handleVideoAction();
                VideoViewServiceHandler.handle(mContext, "start_foreground_action");
            }
            mp.start();
            if (mOnMediaStateChangedListener != null) {
                mOnMediaStateChangedListener.onStart(this);
            }
            mAutoStart = false;
        }
        if (mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared(mp);
        }
    }

    /**
     * Before preparation this only cancels a pending auto-start.
     */
    public void pause() {
        LogUtils.d(LOG_TAG, "pause " + mId);
        if (mInitialized) {
            mPlayer.pause();
            if(VideoViewServiceHandler.checkIfVideo(mContext, mUri)
                    && ConfigPrefs.getInstance(mContext.getApplicationContext()).isPlayBackgroundVideoEnabled()) {
                VideoViewServiceHandler.handle(mContext, "play_pause_action");
            }
            if (mOnMediaStateChangedListener != null) {
                mOnMediaStateChangedListener.onPause(this);
            }
        } else {
            mAutoStart = false;
        }
    }

    /**
     * Reads the keys written by saveInstanceState: the stored playing flag becomes autoStart and
     * the stored position becomes the pending seek. Without a stored URI nothing changes.
     */
    public void restoreInstanceState(Bundle savedInstanceState) {
        String uri = savedInstanceState.getString("AlvavexMediaPlayer" + mId + "_uri", null);
        if (uri != null) {
            LogUtils.d(LOG_TAG, "restoreInstanceState " + mId);
            boolean isPlaying = savedInstanceState.getBoolean("AlvavexMediaPlayer" + mId + "_isPlaying", false);
            boolean isLooping = savedInstanceState.getBoolean("AlvavexMediaPlayer" + mId + "_isLooping", false);
            boolean isRestartOnToggle = savedInstanceState.getBoolean("AlvavexMediaPlayer" + mId + "_isRestartOnToggle", false);
            int position = savedInstanceState.getInt("AlvavexMediaPlayer" + mId + "_currentPosition", 0);
            this.initialize(Uri.parse(uri), isLooping, isPlaying, isRestartOnToggle, position);
        }
    }

    // restore state from a bundle produced by saveState()
    public void restoreState(Parcelable savedInstanceState) {
        // The argument must be a Bundle, such as one from saveState; anything else throws
        // ClassCastException.
        Bundle bundle = (Bundle) savedInstanceState;
        String uri = bundle.getString("uri");
        boolean isPlaying = bundle.getBoolean("playing", false);
        boolean isLooping = bundle.getBoolean("looping", false);
        int position = bundle.getInt("position", 0);
        boolean restartOnToggle = bundle.getBoolean("restartOnToggle", false);
        LogUtils.d(LOG_TAG, "restoreState() " + bundle.toString());
        // A missing id becomes NO_ID, which also changes the key prefix used by saveInstanceState
        // afterwards.
        mId = bundle.getInt("id", NO_ID);
        mLooping = isLooping;
        // initialize reassigns mLooping and mUri after its destroy; mSeekTo survives destroy, so
        // position is applied either way.
        mSeekTo = position;
        if (uri != null) {
            mUri = Uri.parse(uri);
            this.initialize(Uri.parse(uri), isLooping, isPlaying, restartOnToggle, position);
        } else {
            mUri = null;
        }
    }

    // save state into an instance state bundle, keyed by this player's id
    public void saveInstanceState(Bundle destinationState) {
        // Nothing is written until the player is prepared, so a player that is still preparing
        // leaves no state behind. Keys are prefixed with "AlvavexMediaPlayer" and the id, so
        // several players can share one bundle.
        if (mInitialized) {
            LogUtils.d(LOG_TAG, "saveInstanceState " + mId);
            // mUri is non-null here because destroy clears it together with mInitialized.
            destinationState.putString(("AlvavexMediaPlayer" + mId + "_uri"), mUri.toString());
            destinationState.putBoolean(("AlvavexMediaPlayer" + mId + "_isPlaying"), isPlaying());
            destinationState.putBoolean(("AlvavexMediaPlayer" + mId + "_isLooping"), isLooping());
            destinationState.putBoolean(("AlvavexMediaPlayer" + mId + "_isRestartOnToggle"), mRestartOnToggle);
            destinationState.putInt(("AlvavexMediaPlayer" + mId + "_currentPosition"), getCurrentPosition());
        }
    }

    // return a parcelable bundle with the state of this class
    public Parcelable saveState() {
        Bundle bundle = new Bundle();
        bundle.putString("uri", (mUri != null) ? mUri.toString() : null);
        bundle.putBoolean("playing", isPlaying());
        bundle.putBoolean("looping", isLooping());
        bundle.putInt("position", getCurrentPosition());
        bundle.putInt("id", mId);
        bundle.putBoolean("restartOnToggle", isRestartOnToggle());
        return bundle;
    }

    /**
     * Stored so that a call before preparation is applied by onPrepared.
     */
    public void seekTo(int msec) {
        mSeekTo = msec;
        if (mInitialized) {
            mPlayer.seekTo(msec);
        }
    }

    /**
     * Applied to an existing player even before it is prepared, and kept in mLooping.
     */
    public void setLooping(boolean b) {
        mLooping = b;
        if (mPlayer != null) {
            mPlayer.setLooping(b);
        }
    }

    /**
     * Also kept for onPrepared, which attaches it to the prepared player.
     */
    public void setSurface(Surface s) {
        mSurface = s;
        if (mPlayer != null) {
            mPlayer.setSurface(s);
        }
    }

    /**
     * Before preparation this only requests auto-start, which onPrepared carries out.
     */
    public void start() {
        LogUtils.d(LOG_TAG, "start " + mId);
        if (mInitialized) {
            if (mRestartOnToggle) {
                mPlayer.seekTo(0);
            }

            //Initialize foreground service
            if(VideoViewServiceHandler.checkIfVideo(mContext, mUri)
                    && ConfigPrefs.getInstance(mContext.getApplicationContext()).isPlayBackgroundVideoEnabled()) {
                VideoViewServiceHandler.setIsVideoPlaying(true);
                VideoViewServiceHandler.setPlayer(this);
                VideoViewServiceHandler.setMediaPlayerList(this);
                VideoViewServiceHandler.handleVideoAction();
                VideoViewServiceHandler.handle(mContext, "start_foreground_action");
            }

            mPlayer.start();
            if (mOnMediaStateChangedListener != null) {
                mOnMediaStateChangedListener.onStart(this);
            }
        } else {
            mAutoStart = true;
        }
    }

    /**
     * The player is released after stop, so playing again needs a new initialize; onStop is called
     * before the release.
     */
    public void stop() {
        LogUtils.d(LOG_TAG, "stop " + mId);
        if (mInitialized) {
            mPlayer.stop();
            if (mOnMediaStateChangedListener != null) {
                mOnMediaStateChangedListener.onStop(this);
            }
            destroy();
        } else {
            mAutoStart = false;
        }
    }

    /*
     Listeners
      */
    public void setOnMediaStateChangedListener(OnMediaStateChangedListener listener) {
        mOnMediaStateChangedListener = listener;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener) {
        mOnBufferingUpdateListener = onBufferingUpdateListener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        mOnCompletionListener = onCompletionListener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
        mOnErrorListener = onErrorListener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener onInfoListener) {
        mOnInfoListener = onInfoListener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
        mOnPreparedListener = onPreparedListener;
    }

    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener) {
        mOnVideoSizeChangedListener = onVideoSizeChangedListener;
    }

    /*
    Getters and Setters
     */
    public boolean canPause() {
        if (mInitialized) {
            return true;
        }
        return false;
    }

    public boolean canSeekBackward() {
        if (mInitialized) {
            return true;
        }
        return false;
    }

    public boolean canSeekForward() {
        if (mInitialized) {
            return true;
        }
        return false;
    }

    /**
     * 0 until the first initialize.
     */
    public int getAudioSessionId() {
        return mAudioSession;
    }

    public int getBufferPercentage() {
        return mBufferPercentage;
    }

    public int getId() {
        return mId;
    }

    /**
     * Null before initialize and after destroy.
     */
    public MediaPlayer getMediaPlayer() {
        return mPlayer;
    }

    public Uri getUri() {
        return mUri;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public boolean isRestartOnToggle() {
        return mRestartOnToggle;
    }

    /**
     * Changes the key prefix, so the same id must be set before restoreInstanceState reads what
     * saveInstanceState wrote.
     */
    public void setId(int id) {
        mId = id;
    }
}
