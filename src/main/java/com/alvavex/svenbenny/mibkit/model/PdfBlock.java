/*
 * Holds the layout and control settings of one PDF block and copies them through a Parcel in one
 * fixed order. The settings are position, size, animation count, control type, page number and
 * shared-asset data. getView makes an AlvavexImageView, an ImageView that cancels its pending
 * ImageLoader task when detached. It also switches itself to a software layer when its bitmap is
 * larger than the hardware canvas can draw. The static renderer, page, descriptor and bitmap list
 * are shared by every instance rather than kept per block.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class PdfBlock extends AbstractBlockItem {

	
	
	/**
	 * Values for mType, as produced by getTypeFromString; -1 means unset.
	 */
	public static final int						TYPE_SINGLE_CONTROL_ELEMENT			= 0;
	public static final int						TYPE_DUAL_CONTROL_ELEMENT			= 1;
	public static final int						TYPE_SEQUENCE_CONTROL_ELEMENT		= 2;
	
	
	public static PdfRenderer mPdfRenderer; //the pdf renderer itself
	public static PdfRenderer.Page mCurrentPage; //the current pdf page
	public static ParcelFileDescriptor mFileDescriptor; //file descriptor for the uri containing the pdf data
	public static ArrayList<Bitmap> pdfList = new ArrayList<Bitmap>();
	
	public static final PdfBlock.Creator<PdfBlock>	CREATOR								= new Parcelable.Creator<PdfBlock>() {
		public PdfBlock createFromParcel(Parcel in) {
			return new PdfBlock(in);
		}

		public PdfBlock[] newArray(int size) {
			return new PdfBlock[size];
		}
	};

	private int								mX									= 0;
	private int								mY									= 0;
	private int								mHeight								= 0;
	private int								mWidth								= 0;

	private int								mAnimationCount						= 0;

	/**
	 * -1 until set, the same value getTypeFromString returns for null or unknown text.
	 */
	private int								mType								= -1;

	private int								mPageNumber							= 0;
	
	private String							mSharedAssetVerticalId				= null;

	private boolean							mSharedAsset						= false;

	public PdfBlock() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getAnimationCount() {
		return mAnimationCount;
	}

	public int getHeight() {
		return mHeight;
	}

	public int getPageNumber() {
		return mPageNumber;
	}

	public String getSharedAssetVerticalId() {
		return mSharedAssetVerticalId;
	}

	public int getType() {
		return mType;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getX() {
		return mX;
	}

	public int getY() {
		return mY;
	}

	public boolean isSharedAsset() {
		return mSharedAsset;
	}

	/**
	 * Must read in the same order writeToParcel writes; mSharedAsset travels as a byte, and any
	 * positive byte means true.
	 */
	private void readFromParcel(Parcel in) {
		mUri = in.readParcelable(Uri.class.getClassLoader());
		mX = in.readInt();
		mY = in.readInt();
		mHeight = in.readInt();
		mWidth = in.readInt();
		mAnimationCount = in.readInt();
		mType = in.readInt();
		mPageNumber = in.readInt();
		mSharedAssetVerticalId = in.readString();
		mSharedAsset = in.readByte() > 0;
	}

	public void setAnimationCount(int pAnimationCount) {
		this.mAnimationCount = pAnimationCount;
	}

	public void setHeight(int pHeight) {
		this.mHeight = pHeight;
	}

	public void setPageNumber(int pPageNumber) {
		this.mPageNumber = pPageNumber;
	}

	public void setSharedAsset(boolean pSharedAssigned) {
		this.mSharedAsset = pSharedAssigned;
	}

	public void setSharedAssetVerticalId(String pSharedAssetVerticalId) {
		this.mSharedAssetVerticalId = pSharedAssetVerticalId;
	}

	public void setType(int pActionType) {
		this.mType = pActionType;
	}

	public void setWidth(int pWidth) {
		this.mWidth = pWidth;
	}

	public void setX(int pX) {
		this.mX = pX;
	}

	public void setY(int pY) {
		this.mY = pY;
	}

	/**
	 * The order must match readFromParcel; the static PDF fields are never written, so they do not
	 * travel with the block.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mUri, flags);
		dest.writeInt(mX);
		dest.writeInt(mY);
		dest.writeInt(mHeight);
		dest.writeInt(mWidth);
		dest.writeInt(mAnimationCount);
		dest.writeInt(mType);
		dest.writeInt(mPageNumber);
		dest.writeString(mSharedAssetVerticalId);
		dest.writeByte((byte) (mSharedAsset ? 1 : 0));
	}

	private PdfBlock(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * Exact string match: "0", "1" and "2" map to the three TYPE constants, while null, "", " 1"
	 * or "3" all give -1.
	 */
	public static int getTypeFromString(String pValue) {
		int type = -1;
		if (pValue == null) {
			type = -1;
		} else if (pValue.equals("0")) {
			type = 0;
		} else if (pValue.equals("1")) {
			type = 1;
		} else if (pValue.equals("2")) {
			type = 2;
		}
		return type;
	}
	
	
	/** View-Factory for PdfBlock */
	@SuppressLint("NewApi")
	public ImageView getView(final Context context) {
		
		// The view starts with no drawable, so its size check in onDraw has nothing to measure
		// until an image is set.
		AlvavexImageView target = new AlvavexImageView(context);
		
		return target;
	}
	
	/**
	 * A non-static inner class, so each view keeps a reference to the PdfBlock that created it.
	 */
	public class AlvavexImageView extends ImageView {

		/**
		 * Becomes true once a bitmap's size is read; after that, onDraw skips the whole size check
		 * for this view, even if the drawable changes.
		 */
		private boolean mBitmapSizeSet = false;
		private int mSourceBitmapWidth;
		private int mSourceBitmapHeight;
		
		public AlvavexImageView(Context context) {
			super(context);
			
		}

		@Override
		public void onDetachedFromWindow() {
			// Cancels any ImageLoader load still aimed at this view and drops the drawable, so the
			// detached view no longer holds the bitmap.
			ImageLoader.getInstance().cancelDisplayTask(this);
			this.setImageDrawable(null);
			super.onDetachedFromWindow();
		}

		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		@Override
		public void onDraw(Canvas canvas) {

			// Only a hardware canvas has its maximum bitmap size compared; a software canvas draws
			// without the check.
			if (canvas.isHardwareAccelerated()) {
				if (!mBitmapSizeSet) {
					Drawable drawable = getDrawable();

					if (drawable != null && drawable instanceof BitmapDrawable) {
						Bitmap btmp = ((BitmapDrawable) drawable).getBitmap();
						if (btmp != null) {
							mSourceBitmapWidth = btmp.getWidth();
							mSourceBitmapHeight = btmp.getHeight();
							mBitmapSizeSet = true;
						}
					}

					// This also runs before any size is known, when both sizes are 0 and the test
					// fails. For example, a 5000 px tall bitmap on a canvas whose maximum height
					// is 4096 switches the view to a software layer.
					if (canvas.getMaximumBitmapHeight() < mSourceBitmapHeight || canvas.getMaximumBitmapWidth() < mSourceBitmapWidth) {
						this.setLayerType(LAYER_TYPE_SOFTWARE, null);
					}
				}
			}

			// Drawing itself is always left to ImageView once the layer choice is made.
			super.onDraw(canvas);
		}

	}

}
