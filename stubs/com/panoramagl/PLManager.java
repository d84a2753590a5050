// Stand-in for the PanoramaGL renderer (com.panoramagl, not served by any registry). There is no OpenGL
// renderer here: the view shows the panorama's front face as a flat image, under the content
// layout given to setContentView. Touches are taken but move nothing; sensorial rotation is only
// a switch.
package com.panoramagl;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class PLManager {
    private final Activity mActivity;
    private int mContentLayout;
    private FrameLayout mView;
    private ImageView mFaceView;
    private boolean mSensorialRotation;

    public PLManager(Activity activity) {
        mActivity = activity;
    }

    public void setContentView(int layoutResID) {
        mContentLayout = layoutResID;
    }

    public void onCreate() {
        mView = new FrameLayout(mActivity);
        mFaceView = new ImageView(mActivity);
        mFaceView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mView.addView(mFaceView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        if (mContentLayout != 0) {
            LayoutInflater.from(mActivity).inflate(mContentLayout, mView, true);
        }
    }

    public View getView() {
        return mView;
    }

    public void setPanorama(PLCubicPanorama panorama) {
        PLImage front = panorama.faces[0];
        mFaceView.setImageBitmap(front == null ? null : front.bitmap);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public boolean isValidForSensorialRotation() {
        return mSensorialRotation;
    }

    public boolean startSensorialRotation() {
        mSensorialRotation = true;
        return true;
    }

    public boolean stopSensorialRotation() {
        mSensorialRotation = false;
        return true;
    }

    public void onResume() {
    }

    public void onPause() {
        stopSensorialRotation();
    }

    public void onDestroy() {
        stopSensorialRotation();
    }
}
