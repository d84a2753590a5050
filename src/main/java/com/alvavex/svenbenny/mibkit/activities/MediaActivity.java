/*
 * Builds its layout in code: a VideoView centred in a frame with a MediaController attached,
 * playing a local file whose path comes from the extra set by createBundle. The playback position
 * is saved in onSaveInstanceState and restored with seekTo on recreation. The activity finishes
 * when the video ends.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays a video issue (its data file) full screen with the standard controls; the position
 * survives a rotation.
 */
public class MediaActivity extends Activity {
    private static final String MEDIA_PATH = "media_path";
    private static final String POSITION = "position";
    private VideoView mVideoView;

    /**
     * The bundle must go into the launching intent's extras, since onCreate reads MEDIA_PATH from
     * them.
     */
    public static Bundle createBundle(String mediaPath) {
        Bundle bundle = new Bundle();
        bundle.putString(MEDIA_PATH, mediaPath);
        return bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        mVideoView = new VideoView(this);
        root.addView(mVideoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, android.view.Gravity.CENTER));
        setContentView(root);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(mVideoView);
        mVideoView.setMediaController(controller);
        mVideoView.setOnCompletionListener(mp -> finish());
        String path = getIntent().getStringExtra(MEDIA_PATH);
        // Without a path no video is set, so start has nothing to play.
        if (path != null) {
            mVideoView.setVideoURI(Uri.fromFile(new java.io.File(path)));
        }
        // Seeks before start, so playback resumes at the saved millisecond position.
        if (savedInstanceState != null) {
            mVideoView.seekTo(savedInstanceState.getInt(POSITION));
        }
        mVideoView.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(POSITION, mVideoView.getCurrentPosition());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing here keeps playback from running on while the activity is not in front.
        mVideoView.pause();
    }
}
