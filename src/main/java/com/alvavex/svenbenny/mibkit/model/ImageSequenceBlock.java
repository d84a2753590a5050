/*
 * Holds the settings for a sequence of image paths played at a frame rate, including the loop,
 * swipe, tap and autoplay flags, and turns them into an ImageSequenceView. Values are set one by
 * one through the setters, or restored from a Parcel in exactly the order writeToParcel writes
 * them. getView builds a new view each time from a copy of the path list. The copy is reversed
 * first when mReverseImageOrder is set, so the stored list keeps the order in which paths were
 * added.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.alvavex.svenbenny.mibkit.views.ImageSequenceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This Class encapsulates all the Properties an ImageSequenceBlock can hold
 */
public class ImageSequenceBlock extends AbstractBlockItem {

    /**
     * Rebuilds a block through the private Parcel constructor; newArray gives an array of nulls of
     * the requested size.
     */
    public static final Parcelable.Creator<ImageSequenceBlock> CREATOR = new Parcelable.Creator<ImageSequenceBlock>() {
        @Override
        public ImageSequenceBlock createFromParcel(Parcel source) {
            return new ImageSequenceBlock(source);
        }

        @Override
        public ImageSequenceBlock[] newArray(int size) {
            return new ImageSequenceBlock[size];
        }
    };
    private boolean mSwipeEnabled;
    private int mNumOfAssets;
    private boolean mTapEnabled;
    private boolean mSwipeStopAtFirstLastImage;
    private boolean mAutoplay;
    private int mAutoplayDelay;
    private boolean mAutoplayStopAtLast;
    private int mFps;
    /**
     * Keeps the order of paths as added through addImagePath; getImagePaths hands out this same
     * list, so a caller that changes it changes the block.
     */
    private ArrayList<String> mImagePaths;
    private int mLoopCount;
    private boolean mReverseImageOrder;
    private boolean mLoopEnabled;

    /**
     * Defaults are everything off or zero with no paths, except looping, which starts enabled.
     */
    public ImageSequenceBlock() {
        mNumOfAssets = 0;
        mTapEnabled = false;
        mSwipeEnabled = false;
        mSwipeStopAtFirstLastImage = false;
        mAutoplay = false;
        mAutoplayDelay = 0;
        mAutoplayStopAtLast = false;
        mFps = 0;
        mLoopCount = 0;
        mReverseImageOrder = false;
        mImagePaths = new ArrayList<String>();
        mLoopEnabled = true;
    }

    /**
     * No defaults are set here because readFromParcel assigns every field, mUri included.
     */
    private ImageSequenceBlock(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must read exactly the sequence writeToParcel writes: Uri, count, four flags, delay, flag,
     * fps, loop count, flag, path list, flag. Reading one item out of place shifts all later
     * values. Booleans come back as true for any byte above zero.
     */
    private void readFromParcel(Parcel in) {
        mUri = in.readParcelable(Uri.class.getClassLoader());
        mNumOfAssets = in.readInt();
        mTapEnabled = in.readByte() > 0;
        mSwipeEnabled = in.readByte() > 0;
        mSwipeStopAtFirstLastImage = in.readByte() > 0;
        mAutoplay = in.readByte() > 0;
        mAutoplayDelay = in.readInt();
        mAutoplayStopAtLast = in.readByte() > 0;
        mFps = in.readInt();
        mLoopCount = in.readInt();
        mReverseImageOrder = in.readByte() > 0;
        mImagePaths = in.readArrayList(String.class.getClassLoader());
        mLoopEnabled = in.readByte() > 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mUri, flags);
        dest.writeInt(mNumOfAssets);
        dest.writeByte((byte) (mTapEnabled ? 1 : 0));
        dest.writeByte((byte) (mSwipeEnabled ? 1 : 0));
        dest.writeByte((byte) (mSwipeStopAtFirstLastImage ? 1 : 0));
        dest.writeByte((byte) (mAutoplay ? 1 : 0));
        dest.writeInt(mAutoplayDelay);
        dest.writeByte((byte) (mAutoplayStopAtLast ? 1 : 0));
        dest.writeInt(mFps);
        dest.writeInt(mLoopCount);
        dest.writeByte((byte) (mReverseImageOrder ? 1 : 0));
        dest.writeList(mImagePaths);
        dest.writeByte((byte) (mLoopEnabled ? 1 : 0));
    }

    @Override
    public View getView(Context context) {

        // Copies the list first so reversing only affects this view: with paths [a, b, c] and
        // reverse set, the view gets [c, b, a] while mImagePaths stays [a, b, c].
        final ArrayList<String> imagePaths = new ArrayList<String>(mImagePaths);
        if (mReverseImageOrder) {
            Collections.reverse(imagePaths);
        }

        // The view receives the paths, fps, stop-at-last, swipe-stop, swipe, loop-count, tap and
        // loop settings, in this argument order.
        return new ImageSequenceView(imagePaths.toArray(new String[imagePaths.size()]),getFps(), context, isAutoplayStopAtLast(), isSwipeStopAtFirstLastImage(), isSwipeEnabled(), getLoopCount(), isTapEnabled(), isLoopEnabled());
    }

    // ======== GETTERS ========

    public int getAutoplayDelay() {
        return this.mAutoplayDelay;
    }

    public int getFps() {
        return this.mFps;
    }

    public int getLoopCount() {
        return this.mLoopCount;
    }

    public List<String> getImagePaths() {
        return this.mImagePaths;
    }

    public int getNumOfAssets() {
        return this.mNumOfAssets;
    }

    public boolean isAutoplay() {
        return this.mAutoplay;
    }

    public boolean isAutoplayStopAtLast() {
        return this.mAutoplayStopAtLast;
    }
    public boolean isLoopEnabled() {
        return this.mLoopEnabled;
    }

    public boolean isReverseImageOrder() {
        return this.mReverseImageOrder;
    }

    public boolean isSwipeEnabled() {
        return this.mSwipeEnabled;
    }

    public boolean isSwipeStopAtFirstLastImage() {
        return this.mSwipeStopAtFirstLastImage;
    }

    public boolean isTapEnabled() {
        return this.mTapEnabled;
    }

    // ======== SETTERS ========

    public void addImagePath(String imagePath) {
        // Appends to the end; duplicates and null are stored as given, and this is the order
        // getView uses unless reversing is on.
        this.mImagePaths.add(imagePath);
    }

    public void setAutoplay(boolean autoplay) {
        this.mAutoplay = autoplay;
    }

    public void setAutoplayDelay(int delay) {
        this.mAutoplayDelay = delay;
    }

    public void setAutoplayStopAtLast(boolean autoplayStopAtLast) {
        this.mAutoplayStopAtLast = autoplayStopAtLast;
    }

    public void setFps(int fps) {
        this.mFps = fps;
    }

    public void setLoopCount(int loopCount) {
        this.mLoopCount = loopCount;
    }

    /**
     * Stored on its own; nothing here ties it to the number of entries in mImagePaths.
     */
    public void setNumOfAssets(int numOfAssets) {
        this.mNumOfAssets = numOfAssets;
    }

    public void setLoopEnabled(boolean isLoopEnabled) {
        this.mLoopEnabled = isLoopEnabled;
    }

    /**
     * Takes effect on the next getView call; the stored path list itself is never reordered.
     */
    public void setReverseImageOrder(boolean reverseImageOrder) {
        this.mReverseImageOrder = reverseImageOrder;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.mSwipeEnabled = swipeEnabled;
    }

    public void setSwipeStopAtFirstLastImage(boolean swipeStopAtFirstLastImage) {
        this.mSwipeStopAtFirstLastImage = swipeStopAtFirstLastImage;
    }

    public void setTapEnabled(boolean tapEnabled) {
        this.mTapEnabled = tapEnabled;
    }



}
