/*
 * Holds an image block's data: its URI plus position, size, animation count and control-element
 * type, all carried through a Parcel in a fixed order. getView returns an AlvavexImageView with no
 * image set. When detached, that view cancels any ImageLoader display task for itself and drops
 * its drawable. On hardware-accelerated canvases it measures the first bitmap it draws and
 * switches to software rendering if that bitmap exceeds the canvas's maximum bitmap size.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageBlock extends AbstractBlockItem
{

    /**
     * These are the values setType expects and getTypeFromString produces; -1 marks an unknown or
     * unset type.
     */
    public static final int TYPE_SINGLE_CONTROL_ELEMENT = 0;
    public static final int TYPE_DUAL_CONTROL_ELEMENT = 1;
    public static final int TYPE_SEQUENCE_CONTROL_ELEMENT = 2;

    private int mAnimationCount = 0;



    /**
     * These layout values are stored and parcelled, but getView does not use them.
     */
    private int mHeight = 0;
    private int mWidth = 0;
    private int mX = 0;
    private int mY = 0;
    private int mType = -1;


    public ImageBlock()
    {
        super();
    }


    /**
     * Only an exact string match counts: "1" gives TYPE_DUAL_CONTROL_ELEMENT, while null, "3", "
     * 1" or "01" all give -1.
     */
    public static int getTypeFromString (final String number)
    {
        if (number == null)
            return -1;
        else if (number.equals("0"))
            return TYPE_SINGLE_CONTROL_ELEMENT;
        else if (number.equals("1"))
            return TYPE_DUAL_CONTROL_ELEMENT;
        else if (number.equals("2"))
            return TYPE_SEQUENCE_CONTROL_ELEMENT;
        else
            return -1;
    }


    /**
     * Reads the needed Values from a parcel. Used to restore this object from a transportable parcel.
     *
     * @param in The parcel to read from
     */
    private void readFromParcel(Parcel in)
    {
        // The read order must match writeToParcel: URI, x, y, height, width, animation count,
        // type.
        mUri = in.readParcelable(Uri.class.getClassLoader());
        mX = in.readInt();
        mY = in.readInt();
        mHeight = in.readInt();
        mWidth = in.readInt();
        mAnimationCount = in.readInt();
        mType = in.readInt();
    }


    public static final Parcelable.Creator<ImageBlock> CREATOR = new Parcelable
            .Creator<ImageBlock>()
    {
        @Override
        public ImageBlock createFromParcel(Parcel in)
        {
            return new ImageBlock(in);
        }


        @Override
        public ImageBlock[] newArray(int size)
        {
            return new ImageBlock[size];
        }
    };


    /**
     * Writes this ImageBlock's data to a transportable parcel. As defined in the parcelable interface.
     *
     * @param dest  The Parcel to write to
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or PARCELABLE_WRITE_RETURN_VALUE.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Height is written before width, and readFromParcel follows the same order.
        dest.writeParcelable(mUri, flags);
        dest.writeInt(mX);
        dest.writeInt(mY);
        dest.writeInt(mHeight);
        dest.writeInt(mWidth);
        dest.writeInt(mAnimationCount);
        dest.writeInt(mType);
    }


    /**
     * Returns a view which displays an image loaded from the uri.
     *
     * @param context Context needed for creating the view
     * @return the view displaying the resource of the image resource type
     */
    @Override
    public ImageView getView(Context context)
    {
        ImageView imageView = new AlvavexImageView(context);
        return imageView;
    }

    public class AlvavexImageView extends ImageView {
        private int mSourceBitmapHeight;
        private int mSourceBitmapWidth;
        private boolean mBitmapSizeSet = false;

        public AlvavexImageView(Context context) {
            super(context);
        }

        @Override
        public void onDetachedFromWindow() {
            // This stops any pending ImageLoader load into this view and releases the drawable, so
            // a detached view keeps no bitmap.
            ImageLoader.getInstance().cancelDisplayTask(this);
            setImageDrawable(null);
            super.onDetachedFromWindow();
        }

        @Override
        public void onDraw (Canvas canvas) {
            // Enable software rendering here if the bitmap is too large to be rendered in a single
            // hardware layer.
            if (canvas.isHardwareAccelerated() && !mBitmapSizeSet) {
                // The bitmap is measured at most once per view. Until a BitmapDrawable with a
                // bitmap turns up, both sizes stay 0 and the comparison below is false. After that
                // the whole check is skipped, so a later image is never measured.
                Drawable drawable = getDrawable();
                if (drawable != null && drawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    if (bitmap != null) {
                        mSourceBitmapWidth = bitmap.getWidth();
                        mSourceBitmapHeight = bitmap.getHeight();
                        mBitmapSizeSet = true;
                    }
                }

                // For example, with a maximum of 4096 pixels a 2000x5000 bitmap exceeds the height
                // limit, and the view switches to a software layer that nothing here switches
                // back.
                if (canvas.getMaximumBitmapHeight() < mSourceBitmapHeight
                        || canvas.getMaximumBitmapWidth() < mSourceBitmapWidth) {
                    // The bitmap is too large to be rendered in a single hardware layer/texture.
                    // Switch to software rendering to bypass the size limitation.
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }

            super.onDraw(canvas);
        }

    }


    /**
     * Constructs an ImageBlock from a parcel.
     *
     * @param in The Parcel to construct from
     */
    private ImageBlock(Parcel in)
    {
        // Only CREATOR uses this constructor.
        readFromParcel(in);
    }


    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents()
    {
        return 0;
    }


    public int getAnimationCount()
    {
        return mAnimationCount;
    }


    public int getHeight()
    {
        return mHeight;
    }


    /**
     * Returns the type of this image view. Returns -1 by default. Otherwise one of
     * ImageBlock.TYPE_SINGLE_CONTROL_ELEMENT, ImageBlock.TYPE_DUAL_CONTROL_ELEMENT or
     * ImageBlock.TYPE_SEQUENCE_CONTROL_ELEMENT.
     *
     * @return Returns the type of the image view.
     */
    public int getType()
    {
        return mType;
    }


    public int getWidth()
    {
        return mWidth;
    }


    public int getX()
    {
        return mX;
    }


    public int getY()
    {
        return mY;
    }


    public void setAnimationCount(int animationCount)
    {
        mAnimationCount = animationCount;
    }


    public void setHeight(int height)
    {
        mHeight = height;
    }


    /**
     * Sets the control element type of this ImageBlock.
     *
     * @param controlElementType One of the ImageBlock.TYPE_* states, e.g.
     *                           ImageBlock.TYPE_SINGLE_CONTROL_ELEMENT, ImageBlock.TYPE_DUAL_CONTROL_ELEMENT or
     *                           ImageBlock.TYPE_SEQUENCE_CONTROL_ELEMENT
     */
    public void setType(int controlElementType)
    {
        mType = controlElementType;
    }


    public void setWidth(int width)
    {
        mWidth = width;
    }


    public void setX(int x)
    {
        mX = x;
    }


    public void setY(int y)
    {
        mY = y;
    }
}
