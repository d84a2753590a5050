/*
 * Reads a PanoramaBlock parcelled by createBundle, builds a cubic panorama from its image paths
 * and camera limits, and hands it to a PLManager. The manager's lifecycle calls mirror the
 * activity's own. Touches reach the manager only when gyroscope rotation was not started.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.model.PanoramaBlock;
import com.panoramagl.PLCubicPanorama;
import com.panoramagl.PLImage;
import com.panoramagl.PLManager;
import com.panoramagl.utils.PLUtils;

import java.util.List;

/**
 * Full-screen view of a panorama block whose type is fullscreen (PanoramaBlock opens it from its
 * landing view). The panorama is set up as the block sets up an inline one; touches turn it, or
 * the gyroscope does when the block asks for it.
 */
public class PanoramaActivity extends Activity {
    private static final String EXTRA_PANORAMA_BLOCK = "panorama_block";
    /** Face slot of each image path, the order PanoramaBlock uses. */
    private static final int[] FACE_PATHS = {0, 2, 3, 1, 4, 5};

    private PLManager mPLManager;
    private boolean mUseGyro;

    public static Bundle createBundle(PanoramaBlock block) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_PANORAMA_BLOCK, block);
        return bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The block must be in the intent; a launch without createBundle's extras leaves it null,
        // and the next use throws.
        PanoramaBlock block = getIntent().getParcelableExtra(EXTRA_PANORAMA_BLOCK);
        mPLManager = new PLManager(this);
        // The manager's layout is set and created first; its view becomes the activity content
        // only after the panorama is attached.
        mPLManager.setContentView(R.layout.panorama);
        mPLManager.onCreate();

        PLCubicPanorama panorama = new PLCubicPanorama();
        List<String> paths = block.getImagePaths();
        // Stops at the first face whose image index is past the list. With 4 paths, faces 0 to 3
        // take images 0, 2, 3 and 1; face 4 wants image 4, which is missing, so the loop ends
        // there.
        for (int face = 0; face < FACE_PATHS.length && FACE_PATHS[face] < paths.size(); face++) {
            panorama.setImage(new PLImage(PLUtils.getBitmap(getApplicationContext(), paths.get(FACE_PATHS[face])), false), face);
        }
        // The field of view bounds and the yaw and pitch limits come straight from the block; both
        // look-at calls pass rotateY before rotateX.
        panorama.getCamera().setFov(block.getInitialFov());
        panorama.getCamera().setFovMax(block.getMaximumFov());
        panorama.getCamera().setFovMin(block.getMinimumFov());
        panorama.getCamera().setYawMax(block.getRightLimit());
        panorama.getCamera().setYawMin(block.getLeftLimit());
        panorama.getCamera().setPitchMin(block.getDownLimit());
        panorama.getCamera().setPitchMax(block.getUpLimit());
        panorama.getCamera().setInitialLookAt(block.getRotateY(), block.getRotateX());
        panorama.getCamera().lookAt(block.getRotateY(), block.getRotateX());
        mPLManager.setPanorama(panorama);

        mUseGyro = block.isUseGyro();
        if (mUseGyro) {
            mPLManager.startSensorialRotation();
        }
        setContentView(mPLManager.getView());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With the gyroscope in charge, touches do not turn the panorama.
        return !mUseGyro && mPLManager.onTouchEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPLManager.onResume();
    }

    @Override
    protected void onPause() {
        // The manager is paused and destroyed before the activity's own step, and resumed after
        // it.
        mPLManager.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mPLManager.onDestroy();
        super.onDestroy();
    }
}
