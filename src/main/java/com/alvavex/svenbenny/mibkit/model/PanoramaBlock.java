/*
 * Holds the settings for one cube panorama block and turns them into a view. The settings are six
 * face image paths, the field-of-view range, yaw and pitch limits, the start orientation, and the
 * gyro and tap options. getView either builds a live inline panorama through a PLManager kept in
 * mPLManager, or inflates a placeholder whose tap opens PanoramaActivity with this block bundled.
 * The lifecycle methods forward to that manager only after an inline view exists. The Parcelable
 * methods copy every setting except the manager, in one fixed order.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.activities.PanoramaActivity;
import com.panoramagl.PLCubicPanorama;
import com.panoramagl.PLImage;
import com.panoramagl.PLManager;
import com.panoramagl.utils.PLUtils;

import java.util.ArrayList;
import java.util.List;

public class PanoramaBlock extends AbstractBlockItem {
	/**
	 * Values for mPanormaType; getView treats any value other than MEDIA_TYPE_INLINE as the
	 * tap-to-open placeholder, not just MEDIA_TYPE_FULLSCREEN.
	 */
	public static final int									MEDIA_TYPE_INLINE				= 0;
	public static final int									MEDIA_TYPE_FULLSCREEN			= 1;
	/**
	 * Degree bounds for the percentage setters, where 0% maps to MIN_FOV and 100% to MAX_FOV; they
	 * also give the FOV fields their starting values.
	 */
	public static final float								MAX_FOV							= 90.0f;
	public static final float								MIN_FOV							= 30.0f;

	public static final Parcelable.Creator<PanoramaBlock>	CREATOR							= new Parcelable.Creator<PanoramaBlock>() {
		public PanoramaBlock createFromParcel(Parcel in) {
			return new PanoramaBlock(in);
		}

		public PanoramaBlock[] newArray(int size) {
			return new PanoramaBlock[size];
		}
	};

	private int								mNumOfAssets					= 6;
	private float							mInitialFov						= MAX_FOV;
	private float							mMinimumFov						= MIN_FOV;
	private float							mMaximumFov						= MAX_FOV;
	private int 							mRotateX 						= 0;
	private int 							mRotateY 						= 0;
	
	/**
	 * Limits in degrees. The fields start at 0, and only the setters turn 0 into -180 or 180; a
	 * parcel restores whatever value was written.
	 */
	private int								mDownLimit						= 0;
	private int								mUpLimit						= 0;
	private int								mLeftLimit						= 0;
	private int								mRightLimit						= 0;
	
	private int								mPanormaType					= MEDIA_TYPE_INLINE;
	private boolean							mTapToActivateInline;
	private boolean							mUseGyro;

	/**
	 * Face image paths, in the order that getView's face mapping expects.
	 */
	private ArrayList<String>				mImagePaths						= new ArrayList<String>();

	/**
	 * Set only when getView builds an inline panorama. While it is null, the touch listener takes
	 * the launch branch and the lifecycle methods do nothing.
	 */
	public PLManager						mPLManager						= null;

	public PanoramaBlock() {
	}

	public void addImagePath(String imagePath) {
		mImagePaths.add(imagePath);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getDownLimit() {
		return mDownLimit;
	}

	/**
	 * Returns the internal list itself, so a caller's changes alter this block.
	 */
	public List<String> getImagePaths() {
		return mImagePaths;
	}

	public float getInitialFov() {
		return mInitialFov;
	}

	public int getLeftLimit() {
		return mLeftLimit;
	}

	public float getMaximumFov() {
		return mMaximumFov;
	}

	public float getMinimumFov() {
		return mMinimumFov;
	}

	public int getNumOfAssets() {
		return mNumOfAssets;
	}

	public int getPanormaType() {
		return mPanormaType;
	}

	public int getRightLimit() {
		return mRightLimit;
	}
	
	public int getRotateX() {
		return this.mRotateX;
	}
	
	public int getRotateY() {
		return this.mRotateY;
	}

	public int getUpLimit() {
		return mUpLimit;
	}

	/**
	 * For the inline type the context must be an Activity, because it is cast for PLManager. Each
	 * inline call creates a new manager and replaces the previous one in mPLManager.
	 */
	public View getView(final Context context) {

		View content;
		if (mPanormaType == MEDIA_TYPE_INLINE) {
			// The manager gets its content view and onCreate before a panorama is attached and its
			// view is fetched.
			mPLManager = new PLManager((Activity) context);
			mPLManager.setContentView(R.layout.panorama);
			mPLManager.onCreate();
			
			final PLCubicPanorama panorama = new PLCubicPanorama();

			// List indexes 0,2,3,1,4,5 go to cube faces 0 to 5. Any exception is printed and the
			// camera setup below still runs; with fewer than six paths, the first index past the
			// end throws, and the faces set before it stay.
			if (mImagePaths.size() > 0 && mImagePaths.size() < 7) {
					try {

						panorama.setImage(new PLImage(PLUtils.getBitmap(context.getApplicationContext(), mImagePaths.get(0)), false), 0);
						panorama.setImage(new PLImage(PLUtils.getBitmap(context.getApplicationContext(), mImagePaths.get(2)), false), 1);
						panorama.setImage(new PLImage(PLUtils.getBitmap(context.getApplicationContext(), mImagePaths.get(3)), false), 2);
						panorama.setImage(new PLImage(PLUtils.getBitmap(context.getApplicationContext(), mImagePaths.get(1)), false), 3);
						panorama.setImage(new PLImage(PLUtils.getBitmap(context.getApplicationContext(), mImagePaths.get(4)), false), 4);
						panorama.setImage(new PLImage(PLUtils.getBitmap(context.getApplicationContext(), mImagePaths.get(5)), false), 5);

					} catch (Exception e) {
						e.printStackTrace();
					}
			}

			// FOV values are passed as stored; nothing here checks that min <= initial <= max.
			panorama.getCamera().setFov(mInitialFov);
			panorama.getCamera().setFovMax(mMaximumFov);
			panorama.getCamera().setFovMin(mMinimumFov);
			
			// Right and left bound yaw, and down and up bound pitch; with all setters given 0,
			// both ranges are -180 to 180.
			panorama.getCamera().setYawMax((float) mRightLimit * 1.0f);
			panorama.getCamera().setYawMin((float) mLeftLimit * 1.0f);
			panorama.getCamera().setPitchMin((float) mDownLimit * 1.0f);
			panorama.getCamera().setPitchMax((float) mUpLimit * 1.0f);

			// Both the initial and the current look-at take mRotateY as the first argument and
			// mRotateX as the second.
			panorama.getCamera().setInitialLookAt(mRotateY, mRotateX);
			panorama.getCamera().lookAt(mRotateY, mRotateX);
			mPLManager.setPanorama(panorama);

			// Gyro rotation starts on creation whenever gyro is on; with gyro alone, touch is
			// ignored and the sensors drive the camera.
			if (mUseGyro) {
				mPLManager.startSensorialRotation();
			}

			content = mPLManager.getView();
		} else {
			// Non-inline blocks get the same layout with no panorama, inflated without a parent,
			// and serve only as a tap target.
			final FrameLayout landingView = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.panorama, null);
			content = landingView;
		}

		// Captured because inside the anonymous listener, this refers to the listener.
		final PanoramaBlock panBlock = this;
		content.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (mPLManager != null) {
					// Keeps ancestors such as scrolling containers from taking over the gesture
					// while the panorama is shown.
					view.getParent().requestDisallowInterceptTouchEvent(true);
					// Without gyro, every event goes to the manager's own touch handling, and its
					// result is returned.
					if (!mUseGyro) {
						return mPLManager.onTouchEvent(event);
					} else if (mTapToActivateInline) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							if (!mPLManager.isValidForSensorialRotation()) {
								mPLManager.startSensorialRotation();
							} else {
								mPLManager.stopSensorialRotation();
							}
						}
					} else {
						// With gyro and no tap mode, touch is left unconsumed and the sensors
						// alone move the camera.
						return false;
					}
					return true;
				} else {
					// Placeholder branch: returning true for non-UP events keeps the gesture
					// coming so the UP arrives. On UP this block is bundled and PanoramaActivity
					// is started; a start failure is logged and the UP returns false.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						Intent panoramaIntent = new Intent(context, PanoramaActivity.class);
						panoramaIntent.putExtras(PanoramaActivity.createBundle(panBlock));
						try {
							context.startActivity(panoramaIntent);
						} catch (Exception e) {
							Log.e("a", "onTouch: ", e);
						}
					} else {
						return true;
					}
				}

				return false;
			}
		});

		return content;
	}

	public boolean isTapToActivateInline() {
		return mTapToActivateInline;
	}

	public boolean isUseGyro() {
		return mUseGyro;
	}

	/**
	 * These forwarders do nothing until an inline view has created the manager.
	 */
	public void onDestroy() {
		if (mPLManager != null) {
			mPLManager.onDestroy();
		}

	}

	public void onPause() {
		if (mPLManager != null) {
			mPLManager.onPause();
		}

	}

	public void onResume() {
		if (mPLManager != null) {
			mPLManager.onResume();
		}

	}

	/**
	 * Must read in exactly the order writeToParcel writes; booleans travel as bytes, and any
	 * positive byte means true.
	 */
	private void readFromParcel(Parcel in) {
		mUri = in.readParcelable(Uri.class.getClassLoader());
		mNumOfAssets = in.readInt();
		mInitialFov = in.readFloat();
		mMinimumFov = in.readFloat();
		mMaximumFov = in.readFloat();
		mRotateX  = in.readInt();
		mRotateY  = in.readInt();
		mDownLimit = in.readInt();
		mUpLimit = in.readInt();
		mLeftLimit = in.readInt();
		mRightLimit = in.readInt();
		mPanormaType = in.readInt();
		mImagePaths = in.readArrayList(String.class.getClassLoader());
		mTapToActivateInline = in.readByte() > 0;
		mUseGyro = in.readByte() > 0;
	}

	/**
	 * A 0 is stored as -180, for example 0 becomes -180 while -45 stays -45; so 0 itself can never
	 * be set here.
	 */
	public void setDownLimit(int mDownLimit) {
		//IF VALUE 0 SET TO -180;
		if(mDownLimit == 0)
			this.mDownLimit = -180;
		else
			this.mDownLimit = mDownLimit;
	}

	public void setInitialFov(final float pInitialFov) {
		this.mInitialFov = pInitialFov;
	}

	/**
	 * Maps a percentage onto MIN_FOV..MAX_FOV: 50 gives 50*0.01*60+30 = 60 degrees. Values outside
	 * 0..100 land outside the range, for example 150 gives 120.
	 */
	public void setInitialFovPercentage(final float pInitialFovPercentage) {
		this.mInitialFov = (float) ((pInitialFovPercentage * 0.01f * (MAX_FOV - MIN_FOV)) + MIN_FOV);
	}

	public void setLeftLimit(int mLeftLimit) {
		//IF VALUE 0 SET TO -180
		if(mLeftLimit == 0)
			this.mLeftLimit = -180;
		else
			this.mLeftLimit = mLeftLimit;
	}
	
	public void setRightLimit(int mRightLimit) {
		//IF VALUE 0 SET TO 180
		if(mRightLimit == 0)
			this.mRightLimit = 180;
		else
			this.mRightLimit = mRightLimit;
	}

	public void setMaximumFov(float pMaximumFov) {
		this.mMaximumFov = pMaximumFov;
	}

	/**
	 * Same formula as the initial FOV: 100 gives 90 and 0 gives 30.
	 */
	public void setMaximumFovPercentage(float pMaximumFovPercentage) {
		this.mMaximumFov = (float) ((pMaximumFovPercentage * 0.01f * (MAX_FOV - MIN_FOV)) + MIN_FOV);
	}

	/**
	 * Takes an int, so a fractional minimum cannot be set through this setter.
	 */
	public void setMinimumFov(int pMinimumFov) {
		this.mMinimumFov = pMinimumFov;
	}

	/**
	 * Integer percentage on the same scale: 25 gives 25*0.01*60+30 = 45 degrees.
	 */
	public void setMinimumFovPercentage(int pMinimumFovPercentage) {
		this.mMinimumFov = (float) ((pMinimumFovPercentage * 0.01f * (MAX_FOV - MIN_FOV)) + MIN_FOV);
	}

	public void setNumOfAssets(int pNumOfAssets) {
		this.mNumOfAssets = pNumOfAssets;
	}

	public void setPanormaType(int pPanormaType) {
		this.mPanormaType = pPanormaType;
	}
	
	public void setRotateX(int pX) {
		this.mRotateX = pX;
	}
	
	public void setRotateY(int pY) {
		this.mRotateY = pY;
	}

	public void setTapToActivateInline(boolean pTapToActivateInline) {
		this.mTapToActivateInline = pTapToActivateInline;
	}

	/**
	 * A 0 is stored as 180, which makes the default pitch range reach 180.
	 */
	public void setUpLimit(int mUpLimit) {
		//IF VALUE 0 SET TO 180
		if(mUpLimit == 0)
			this.mUpLimit = 180;
		else
			this.mUpLimit = mUpLimit;
	}

	public void setUseGyro(boolean pUseGyro) {
		this.mUseGyro = pUseGyro;
	}

	/**
	 * The order must match readFromParcel. mPLManager is not written, so a block rebuilt from a
	 * parcel has no manager until getView runs.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mUri, flags);
		dest.writeInt(mNumOfAssets);
		dest.writeFloat(mInitialFov);
		dest.writeFloat(mMinimumFov);
		dest.writeFloat(mMaximumFov);
		dest.writeInt(mRotateX);
		dest.writeInt(mRotateY);
		dest.writeInt(mDownLimit);
		dest.writeInt(mUpLimit);
		dest.writeInt(mLeftLimit);
		dest.writeInt(mRightLimit);
		dest.writeInt(mPanormaType);
		dest.writeList(mImagePaths);
		dest.writeByte((byte) (mTapToActivateInline ? 1 : 0));
		dest.writeByte((byte) (mUseGyro ? 1 : 0));
	}

	private PanoramaBlock(Parcel in) {
		readFromParcel(in);
	}

}
