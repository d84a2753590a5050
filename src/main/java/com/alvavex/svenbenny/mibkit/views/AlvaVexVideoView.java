package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;

import com.alvavex.svenbenny.mibkit.events.MediaVideoEvent;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

/**
 * A View for decoding and playing videos. This is functionally "equivalent" to
 * {@link android.widget.VideoView} but does not have as many attached
 * gotchas.
 */
public class AlvaVexVideoView extends FrameLayout implements
		TextureView.SurfaceTextureListener, MediaController.MediaPlayerControl,
		SurfaceTexture.OnFrameAvailableListener {

	/**
	 * A state saver class for this view and it's subviews.
	 * 
	 */
	public static class SavedState extends BaseSavedState {
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(final Parcel parcel) {
				return new SavedState(parcel);
			}

			@Override
			public SavedState[] newArray(final int size) {
				return new SavedState[size];
			}
		};

		public Parcelable mediaPlayerState;
		public int visibility;
		public int endFramePosition;
		public boolean showEndFrame;

		/**
		 * Create a new SavedState from the given parcel.
		 * 
		 * @param source
		 */
		public SavedState(final Parcel source) {
			super(source);
			mediaPlayerState = source.readParcelable(AlvaVexVideoView.class.getClassLoader());
			visibility = source.readInt();
			endFramePosition = source.readInt();
			showEndFrame = (source.readByte() != 0);
		}

		/**
		 * Create a new SavedState from the given parcelable.
		 * 
		 * @param superState
		 */
		public SavedState(final Parcelable superState) {
			super(superState);

		}

		/**
		 * Writes this class to a {@link android.os.Parcel}
		 */
		@Override
		public void writeToParcel(final Parcel out, final int flags) {
			super.writeToParcel(out, flags);

			out.writeParcelable(mediaPlayerState, flags);
			out.writeInt(visibility);
			out.writeInt(endFramePosition);

			// The boolean is written as a byte.
			out.writeByte((byte) (showEndFrame ? 1 : 0));
		}

		@Override
		public String toString() {
			final StringBuilder mBuilder = new StringBuilder();

			mBuilder.append("AlvaVexVideoView.SavedState{");
			mBuilder.append(Integer.toHexString(System
					.identityHashCode(this)));
			mBuilder.append("media_player: ");
			mBuilder.append(String.valueOf(mediaPlayerState));
			mBuilder.append(", visibility: ");
			mBuilder.append(visibility);
			mBuilder.append("}");

			return (mBuilder.toString());
		}
	}

	/**
	 * An AsyncTask to handle running some compute heavy tasks in the background
	 * when creating the end frame of the video.
	 * 
	 * @see LayoutParams
	 * 
	 */
	public final class EndFrameTask extends AsyncTask<Void, Void, Void> {

		public WeakReference<Context> mContextRef;
		public WeakReference<Bitmap> mBitmapRef;

		/**
		 * Create a new task for calculating the end frame, and set the weak
		 * references for it.
		 * 
		 * @param context
		 *            The {@link Context} for the {@link AlvaVexVideoView}
		 *            that's playing our video.
		 * @param bitMap
		 *            The bitmap that we will draw on to create the end frame
		 *            from.
		 */
		public EndFrameTask(final Context context, final Bitmap bitMap) {
			mContextRef = new WeakReference<Context>(context);
			mBitmapRef = new WeakReference<Bitmap>(bitMap);

		}

		/**
		 * Perform the work involved in drawing our end frame and layout.
		 */
		@Override
		public Void doInBackground(final Void... args) {
			final Context context = mContextRef.get();
			final Bitmap endFrame = mBitmapRef.get();

			// Either weak reference may have been cleared while the task waited. In that case no
			// end frame is drawn.
			if ((context != null) && (endFrame != null)) {
				if ((mEndFrame != null) && (mSource != null)) {

					final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					retriever.setDataSource(getContext(), mSource);

					final int width = Integer.parseInt(retriever
							.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
					final int height = Integer.parseInt(retriever
							.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

					final Canvas canvas = new Canvas(endFrame);

					// getFrameAtTime takes microseconds, while mEndFramePosition holds
					// milliseconds from getCurrentPosition(). For example, 12500 ms becomes
					// 12500000 us.
					final Bitmap frame = retriever.getFrameAtTime(
							mEndFramePosition * 1000,
							MediaMetadataRetriever.OPTION_CLOSEST);

					final FrameLayout.LayoutParams params = calculateVideoLayout(
							getWidth(), getHeight(), width, height);

					// mEndFrame is checked again because start() or a completion can remove it
					// while the metadata is being read. The frame is null when the retriever finds
					// none at that time.
					if ((mEndFrame != null) && (frame != null)) {
						// The end frame may be removed meanwhile, so an NPE
						// is caught here.
						try {
							final FrameLayout.LayoutParams endFrameParams = (FrameLayout.LayoutParams) mEndFrame
									.getLayoutParams();

							endFrameParams.width = params.width;
							endFrameParams.height = params.height;

							// Draw first, then apply the layout on the UI
							// thread, then invalidate the view with the new
							// bitmap.
							canvas.drawBitmap(frame, 0, 0, null);
							// Layout params must be applied on the UI thread, so the change is
							// posted to the view.
							mEndFrame.post(new Runnable() {

								@Override
								public void run() {
									if (mEndFrame != null) {
										mEndFrame.setLayoutParams(endFrameParams);
									}
								}
							});
							// postInvalidate may be called from this background thread, so the
							// bitmap drawn above gets shown.
							mEndFrame.postInvalidate();
						} catch (final NullPointerException exception) {

						}

					}

				}
			}

			return (null);
		}
	}

	private final static String LOG_TAG = "AlvaVexVideoView";

	private MediaController mMediaController;
	private ImageView mEndFrame;
	private int mEndFramePosition;
	private Uri mSource;
	private boolean isLooping = false;

	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnErrorListener mOnErrorListener;
	private MediaPlayer.OnInfoListener mOnInfoListener;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;

	private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(final MediaPlayer mediaPlayer) {

			if (mOnPreparedListener != null) {
				// Listeners get the wrapped player from mMediaPlayer, not the callback argument.
				mOnPreparedListener.onPrepared(mMediaPlayer.getMediaPlayer());
			}
			if (mMediaController != null) {
				mMediaController.setEnabled(true);
			}
		}
	};

	private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(final MediaPlayer mediaPlayer) {

			if (mMediaController != null) {
				mMediaController.hide();
			}
			if (mOnCompletionListener != null) {

				mOnCompletionListener.onCompletion(mMediaPlayer
						.getMediaPlayer());
			}
			if (mTextureView != null) {
				if (mEndFrame != null) {
					// The old end frame is dropped first, so at most one end frame overlay exists
					// at a time.
					removeView(mEndFrame);
					mEndFrame = null;
				}

				mEndFrame = new ImageView(getContext());
				final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mTextureView
						.getLayoutParams();

				// Snapshot of the last decoded frame, shown in place of the video after playback
				// ends.
				mEndFrame.setImageBitmap(mTextureView.getBitmap());
				// Position in milliseconds. It is saved so a restored view can rebuild the same
				// frame with EndFrameTask.
				mEndFramePosition = mMediaPlayer.getCurrentPosition();

				// Reuses the texture view's params, so the end frame covers the same centered area
				// as the video.
				addView(mEndFrame, params);

			}

		}
	};

	private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(final MediaPlayer mediaPlayer, final int whatError,
				final int extra) {
			if (mMediaController != null) {
				mMediaController.hide();
			}

			/* If an error handler has been supplied, use it and finish. */
			if (mOnErrorListener != null) {
				// When the client listener returns true, it has handled the error. The player is
				// then neither destroyed nor reported.
				if (mOnErrorListener.onError(mMediaPlayer.getMediaPlayer(), whatError, extra)) {
					return true;
				}
			}

			if (mMediaPlayer != null) {
				mMediaPlayer.destroy();
			}

			/*
			 * Otherwise, pop up an error toast so the user knows that
			 * something bad has happened. Only try and show it if we're
			 * attached to a window. When we're going away and no longer have
			 * a window, don't bother showing the user an error.
			 */
			if ((getWindowToken() != null) && (getContext() != null)) {
				final int messageId;

				// 200 is MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK.
				if (whatError == 200) {
					messageId = android.R.string.VideoView_error_text_invalid_progressive_playback;
				} else {
					messageId = android.R.string.VideoView_error_text_unknown;
				}

				Toast.makeText(getContext().getApplicationContext(),
						messageId, Toast.LENGTH_LONG).show();
				// After an unhandled error, the client also gets a completion callback, but only
				// when a window is attached.
				if (mOnCompletionListener != null) {
					if (mMediaPlayer != null) {
						mOnCompletionListener.onCompletion(mMediaPlayer
								.getMediaPlayer());
					}
				}
			}

			// Returning true keeps MediaPlayer from calling the completion listener on its own.
			return true;
		}
	};

	private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(final MediaPlayer mediaPlayer,
				final int percent) {
			mCurrentBufferPercentage = percent;
		}
	};

	private TextureView mTextureView;

	private int mCurrentBufferPercentage;

	private AlvavexMediaPlayer mMediaPlayer;

	private Parcelable mMediaPlayerState;

	private boolean mAutoStart = false;

	private AlvavexMediaPlayer.OnMediaStateChangedListener mMediaStateChanged = new AlvavexMediaPlayer.OnMediaStateChangedListener() {

		@Override
		public void onPause(final AlvavexMediaPlayer mediaPlayer) {

			if (mMediaController != null) {
				// A timeout of 0 keeps the controller shown until hide() is called.
				mMediaController.show(0);
			}
		}

		@Override
		public void onStart(final AlvavexMediaPlayer mediaPlayer) {
			if (mMediaController != null) {

				mMediaController.show();
			}
		}

		@Override
		public void onStop(final AlvavexMediaPlayer mediaPlayer) {
			if (mMediaController != null) {
				mMediaController.hide();
			}
		}

	};

	private MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(final MediaPlayer mediaPlayer,
				final int videoWidth, final int videoHeight) {
			if (mTextureView == null) {
				return;
			}

			final FrameLayout.LayoutParams params = calculateVideoLayout(
					mTextureView.getWidth(), mTextureView.getHeight(),
					videoWidth, videoHeight);

			final FrameLayout.LayoutParams textureLayout = (FrameLayout.LayoutParams) mTextureView
					.getLayoutParams();

			textureLayout.width = params.width;
			textureLayout.height = params.height;

			mTextureView.setLayoutParams(textureLayout);

			return;
		}
	};

	/**
	 * Creates a new <code>AlvaVexVideoView</code>.
	 * 
	 * @param context
	 */
	public AlvaVexVideoView(final Context context) {
		this(context, null, 0);
	}

	/**
	 * Creates a new <code>AlvaVexVideoView</code>.
	 * 
	 * @param context
	 * @param attrs
	 */
	public AlvaVexVideoView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Creates a new <code>AlvaVexVideoView</code>.
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyles
	 */
	public AlvaVexVideoView(final Context context, final AttributeSet attrs,
			final int defStyles) {
		super(context, attrs, defStyles);
		init();
	}

	private void attachMediaController() {
		if (mMediaPlayer != null) {
			if (mMediaController != null) {
				mMediaController.setMediaPlayer(this);

				// The parent is used as anchor when there is one, so the controller is placed over
				// the surrounding layout.
				final View anchorView = (View.class.isInstance(getParent()) ? (View) getParent()
						: this);

				mMediaController.setAnchorView(anchorView);
				// The controller stays disabled until the player is initialized. mPreparedListener
				// enables it later.
				mMediaController.setEnabled(mMediaPlayer.isInitialized());
			}
		}
	}

	private void toggleMediaControlsVisiblity() {
		if (mMediaController.isShowing()) {
			mMediaController.hide();
		} else {
			mMediaController.show();
		}
	}

	/**
	 * Calculate the layout params for the <code>TextureView</code> that is
	 * playing the video. This returns a set of <code>LayoutParams</code> that
	 * provide for aspect ratio preservation. Given the video width and height,
	 * and the view width and height, this method compares how much each view
	 * dimension is scaled against the video, and shrinks the dimension with
	 * the greater scale to keep the video's aspect ratio.
	 * 
	 * @param viewWidth
	 *            The width of the <code>TextureView</code>
	 * @param viewHeight
	 *            The height of the <code>TextureView</code>
	 * @param videoWidth
	 *            The width of the video content (decoded size, not physical
	 *            size)
	 * @param videoHeight
	 *            The height of the video content (decoded size, not physical
	 *            size)
	 * @return the centered layout params for the video
	 */
	public FrameLayout.LayoutParams calculateVideoLayout(
			final int viewWidth, final int viewHeight, final int videoWidth,
			final int videoHeight) {
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				viewWidth, viewHeight, Gravity.CENTER);

		// Aspect ratio of the decoded video. A zero videoHeight gives Infinity or NaN here and not
		// an exception.
		final float videoRatio = videoWidth / (float) videoHeight;

		// The view is relatively wider than the video, so the width is
		// reduced; otherwise the height is.
		if ((viewWidth / (float) videoWidth) > (viewHeight / (float) videoHeight)) {
			// The view is relatively wider than the video, so the height stays and the width is
			// cut. For example, a 1000x500 view with a 640x480 video gives 1000/640 = 1.56 against
			// 500/480 = 1.04, so the width becomes (int)(500 * 1.333) = 666 and the height stays
			// 500.
			params.width = (int) (viewHeight * videoRatio);
		} else {
			// The view is relatively taller, or the scales are equal, so the width stays and the
			// height is cut. For example, a 500x1000 view with a 640x480 video gives 0.78 against
			// 2.08, so the height becomes (int)(500 / 1.333) = 375.
			params.height = (int) (viewWidth / videoRatio);
		}

		return params;
	}

	/**
	 * Creates a new {@link AlvavexMediaPlayer} that is required for video
	 * decoding. This should only be called if an instance of the media player
	 * does not exist or one has been destroyed.
	 */
	public void createMediaPlayer() {
		createMediaPlayer(AlvavexMediaPlayer.NO_ID);
	}

	@Override
	public boolean canPause() {
		if ((mMediaPlayer != null) && mMediaPlayer.canPause()) {
			return (true);
		}

		return (false);
	}

	@Override
	public boolean canSeekBackward() {
		if ((mMediaPlayer != null) && mMediaPlayer.canSeekBackward()) {
			return (true);
		}

		return (false);
	}

	@Override
	public boolean canSeekForward() {
		if ((mMediaPlayer != null) && mMediaPlayer.canSeekForward()) {
			return (true);
		}

		return (false);
	}

	@Override
	public int getAudioSessionId() {
		// Each getter here returns -1 when no player exists.
		return (mMediaPlayer != null ? mMediaPlayer.getAudioSessionId()
				: -1);
	}

	@Override
	public int getBufferPercentage() {
		return (mMediaPlayer != null ? mMediaPlayer.getBufferPercentage()
				: -1);
	}

	@Override
	public int getCurrentPosition() {
		return (mMediaPlayer != null ? mMediaPlayer.getCurrentPosition()
				: -1);
	}

	@Override
	public int getDuration() {
		return (mMediaPlayer != null ? mMediaPlayer.getDuration()
				: -1);
	}

	/**
	 * Initializes this class.
	 */
	public void init() {
		// greenrobot EventBus delivers MediaVideoEvent to onEventMainThread by method name.
		// register() needs that method to exist.
		EventBus.getDefault().register(this);
		createMediaPlayer();

		// Both branches add the same TextureView. Only on versions above KitKat is it made
		// non-opaque.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			addView(mTextureView = new TextureView(getContext()));
			mTextureView.setOpaque(false);
			mTextureView.setSurfaceTextureListener(this);
		} else {
			addView(mTextureView = new TextureView(getContext()));
			mTextureView.setSurfaceTextureListener(this);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		if (mMediaPlayer == null) {
			createMediaPlayer();
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		EventBus.getDefault().unregister(this);
		if (mMediaPlayer != null) {
			mMediaPlayer.destroy();
			mMediaPlayer = null;
		}
	}

	public void onEventMainThread(final MediaVideoEvent event) {
		// A value of 1 starts playback and any other value pauses it. Each call is skipped when
		// the player is already in that state.
		if (event.getVideoEnable() == 1) {
			if (!isPlaying()) {
				start();
			}
		} else {
			if (isPlaying()) {
				pause();
			}
		}
	}

	@Override
	public void onFrameAvailable(final SurfaceTexture surface) {

		LogUtils.d(LOG_TAG, "onFrameAvailable() uri:" + mSource);

		if (mTextureView == null) {

			LogUtils.w(LOG_TAG, "Got frame available without a texture view.");
			// Clear us as the listener.
			surface.setOnFrameAvailableListener(null);
			return;
		}

		// The first frame is available, show the texture view now.
		mTextureView.setAlpha(1.0f);

		// Clear us as the listener
		surface.setOnFrameAvailableListener(null);

		// Re-show the texture view to get it to show the new frame.
		if (mTextureView.getVisibility() == View.VISIBLE) {
			// Hiding and showing the view again forces it to draw the new frame.
			mTextureView.setVisibility(View.GONE);
			mTextureView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// handled is always true. It is returned for every media key consumed here.
		final boolean handled = true;

		// We do not control these directly.
		final boolean controlled = !((keyCode == KeyEvent.KEYCODE_BACK)
				|| (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
				|| (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				|| (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)
				|| (keyCode == KeyEvent.KEYCODE_MENU)
				|| (keyCode == KeyEvent.KEYCODE_CALL) || (keyCode == KeyEvent.KEYCODE_ENDCALL));

		// If we have a media player and it's already initialized and it's
		// not one of the keycodes above.
		if ((mMediaPlayer != null) && mMediaPlayer.isInitialized()
				&& controlled && (mMediaController != null)) {

			if ((keyCode == KeyEvent.KEYCODE_HEADSETHOOK)
					|| (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
				if (mMediaPlayer.isPlaying()) {
					pause();
					mMediaController.show();
				} else {
					start();
					mMediaController.hide();
				}

				return (handled);
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {

				if (!mMediaPlayer.isPlaying()) {
					start();
					mMediaController.hide();

				}

				return (handled);
			} else if ((keyCode == KeyEvent.KEYCODE_MEDIA_STOP)
					|| (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE)) {
				if (mMediaPlayer.isPlaying()) {
					pause();
					mMediaController.show();
				}
				return (handled);
			} else {

				// Any other key toggles the controller and still falls through to super.onKeyDown.
				toggleMediaControlsVisiblity();

			}
		}

		return (super.onKeyDown(keyCode, event));
	}

	@Override
	public void onRestoreInstanceState(final Parcelable state) {
		// State that this class did not save is passed to FrameLayout unchanged.
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		final SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());

		// Kept until the surface exists. onSurfaceTextureAvailable applies it once and then clears
		// it.
		mMediaPlayerState = ss.mediaPlayerState;
		mEndFramePosition = ss.endFramePosition;

		if (ss.showEndFrame) {
			if (mEndFrame == null) {
				// A placeholder ImageView is created when the end frame was showing at save time.
				addView(mEndFrame = new ImageView(getContext()));
			}

			final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(getContext(), mSource);

			final int width = Integer.parseInt(retriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
			final int height = Integer.parseInt(retriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

			// Blank bitmap sized to the video. EndFrameTask draws the saved frame into it in the
			// background.
			final Bitmap endFrame = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);

			mEndFrame.setImageBitmap(endFrame);

			new EndFrameTask(getContext(), endFrame).execute();

		}
	}

	@Override
	public Parcelable onSaveInstanceState() {

		final Parcelable superState = super.onSaveInstanceState();
		final SavedState ss = new SavedState(superState);

		ss.visibility = getVisibility();
		// The end frame state and the player state are never both saved. With an end frame
		// present, the player state is left null.
		if (mEndFrame != null) {
			ss.showEndFrame = (mEndFrame.getVisibility() == View.VISIBLE);
			ss.endFramePosition = mEndFramePosition;
		} else if (mMediaPlayer != null) {
			ss.mediaPlayerState = mMediaPlayer.saveState();

		}

		return (ss);
	}

	@Override
	public void onSurfaceTextureAvailable(final SurfaceTexture surface,
			final int width, final int height) {

		LogUtils.d(LOG_TAG, "onSurfaceTextureAvailable() uri:" + mSource);
		boolean playing = false;
		// This view listens for the first frame so onFrameAvailable can reveal the texture view.
		surface.setOnFrameAvailableListener(this);

		final Surface textureSurface = new Surface(surface);

		// A player is created if none exists, so setSurface always has a target.
		if (mMediaPlayer == null) {
			createMediaPlayer();
		}

		mMediaPlayer.setSurface(textureSurface);

		if (mMediaPlayerState != null) {
			// The saved player state is read as a Bundle that may carry a "playing" flag.
			final Bundle bundle = (Bundle) mMediaPlayerState;
			playing = bundle.getBoolean("playing", false);
			mMediaPlayer.restoreState(mMediaPlayerState);
			// Cleared so the saved state is restored only once.
			mMediaPlayerState = null;
		}

		// Auto-start runs only when start() asked for it and the restored state did not report
		// playing. The request is consumed here.
		if ((mAutoStart == true) && (playing == false)) {

			mAutoStart = false;

			if (mMediaPlayer.isInitialized()) {
				mMediaPlayer.start();
			} else {
				// An uninitialized player is set up with the stored source and looping flag.
				mMediaPlayer.initialize(mSource, isLooping, true);
			}
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {

		LogUtils.d(LOG_TAG, "onSurfaceTextureDestroyed() uri:" + mSource);
		if (mMediaPlayer != null) {
			// The player is detached from the surface before it goes away.
			mMediaPlayer.setSurface(null);
		}

		if (mMediaController != null) {
			mMediaController.hide();
		}

		// Allow the SurfaceTexture to be released.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(final SurfaceTexture surface,
			final int width, final int height) {
		// Size changes will be handled by the video size changed method.
	}

	@Override
	public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// If we have a media player and it's already initialized
		if ((mMediaPlayer != null) && mMediaPlayer.isInitialized()
				&& (mMediaController != null)) {
			toggleMediaControlsVisiblity();
		}

		return (super.onTouchEvent(event));
	}

	@Override
	public boolean onTrackballEvent(final MotionEvent event) {
		// If we have a media player and it's already initialized
		if ((mMediaPlayer != null) && mMediaPlayer.isInitialized()
				&& (mMediaController != null)) {
			toggleMediaControlsVisiblity();
		}

		return (super.onTrackballEvent(event));
	}

	@Override
	public void pause() {
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
		}
	}

	@Override
	public void seekTo(final int pos) {
		if (mMediaPlayer != null) {
			mMediaPlayer.seekTo(pos);

		}
	}

	/**
	 * If <code>true</code> the video will continuously loop.
	 * 
	 * @param isLooping
	 *            If <code>true</code> the video will continuously loop.
	 */
	public void setLooping(final boolean isLooping) {
		// Kept so that a later initialize() call uses the same looping flag.
		this.isLooping = isLooping;

		if (mMediaPlayer != null) {
			mMediaPlayer.setLooping(isLooping);
		}
	}

	public void setMediaController(final MediaController controller) {
		if (mMediaController != null) {
			mMediaController.hide();
		}

		mMediaController = controller;

		attachMediaController();
	}

	/**
	 * Register a callback to be invoked when the end of the media file has been
	 * reached during playback.
	 */
	public void setOnCompletionListener(
			final MediaPlayer.OnCompletionListener onCompletionListener) {
		mOnCompletionListener = onCompletionListener;
	}

	/**
	 * Register a callback to be invoked when an error occurs during playback or
	 * setup. If no listener is specified, or if the listener returned false,
	 * VideoView will inform the user of any errors.
	 */
	public void setOnErrorListener(
			final MediaPlayer.OnErrorListener onErrorListener) {
		mOnErrorListener = onErrorListener;
	}

	/**
	 * @param onInfoListener
	 *            The <code>MediaPlayer.OnInfoListener</code> to set on the media
	 *            player.
	 */
	public void setOnInfoListener(
			final MediaPlayer.OnInfoListener onInfoListener) {
		mOnInfoListener = onInfoListener;
		if (mMediaPlayer != null) {
			mMediaPlayer.setOnInfoListener(onInfoListener);
		}
	}

	/**
	 * Register a callback to be invoked when the media file is loaded and ready
	 * to go.
	 */
	public void setOnPreparedListener(
			final MediaPlayer.OnPreparedListener onPreparedListener) {
		mOnPreparedListener = onPreparedListener;
	}

	/**
	 * Sets the source for the media player.
	 * 
	 * @param source
	 *            The {@link android.net.Uri} for the media source.
	 */
	public void setSource(final Uri source) {
		mSource = source;
	}

	@Override
	public void start() {
		LogUtils.d(LOG_TAG, "start() uri:" + mSource);
		if (mMediaPlayer != null) {
			if (mEndFrame != null) {
				// The end frame overlay is removed so the restarted video is visible.
				removeView(mEndFrame);
				mEndFrame = null;
			}

			// Without a surface, playback is deferred to onSurfaceTextureAvailable through
			// mAutoStart.
			if (mTextureView.isAvailable()) {

				LogUtils.d(LOG_TAG, "surface texture is already available");
				final Surface surface = new Surface(
						mTextureView.getSurfaceTexture());
				mMediaPlayer.setSurface(surface);

				if (mMediaPlayer.isInitialized()) {
					mMediaPlayer.start();
				} else {
					mMediaPlayer.initialize(mSource, isLooping, true);
				}
			} else {
				// we need to wait until we have a valid surface.
				mAutoStart = true;

			}
		}

	}

	/**
	 * Restarts the video playback from the beginning.
	 */
	public void stopPlayback() {
		if (mMediaPlayer != null) {
			// Seeks to 0 and plays again. The player is not stopped or released.
			mMediaPlayer.seekTo(0);
			mMediaPlayer.start();
		}

	}

	/**
	 * Creates a new {@link AlvavexMediaPlayer} that is required for video
	 * decoding. This should only be called if an instance of the media player
	 * does not exist or one has been destroyed.
	 * 
	 * @param sessionId
	 *            The {@link AlvaVexVideoView}'s audio session id. This can be
	 *            an instance of a previous media player's audio session id if
	 *            you wish to have audio continuity or
	 *            <code>AlvavexMediaPlayer.NO_ID</code> if you wish to start a
	 *            new session
	 */
	public void createMediaPlayer(final int sessionId) {

		LogUtils.d(LOG_TAG, "Creating new media player");
		mMediaPlayer = new AlvavexMediaPlayer(getContext(), sessionId);
		mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
		mMediaPlayer.setOnCompletionListener(mCompletionListener);
		mMediaPlayer.setOnErrorListener(mErrorListener);
		// The info listener set at creation time is passed on. setOnInfoListener also updates the
		// current player.
		mMediaPlayer.setOnInfoListener(mOnInfoListener);
		mMediaPlayer.setOnMediaStateChangedListener(mMediaStateChanged);
		mMediaPlayer.setOnPreparedListener(mPreparedListener);
		mMediaPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);

	}

	@Override
	public boolean isPlaying() {
		if ((mMediaPlayer != null) && mMediaPlayer.isPlaying()) {
			return (true);
		}

		return (false);
	}

}
