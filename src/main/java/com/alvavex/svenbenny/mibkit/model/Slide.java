package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Representation of a Slide. A Slide is a group of Blocks that construct the content of a slide.
 * Moreover it contains a slide ID, the Slide's height and a background color.
 *
 */
public class Slide implements Parcelable {

    /**
     * The ID of the Slide.
     */
    private String mId;

    /**
     * The hight of the Slide, in pixels.
     */
    private int mHeight;

    /**
     * The background color of the Slide.
     */
    private int mBackgroundColor;

    /**
     * An ID used for synchronization.
     */
    private String mSyncSlideId;

    /**
     * The list of Blocks the Slide consists of. These are used to render the Slide.
     */
    private ArrayList<Block> mBlockList = new ArrayList<>();

    /**
     * A Parcelable.Creator to create a Slide from a Parcel.
     */
    public static final Parcelable.Creator<Slide> CREATOR = new Parcelable.Creator<Slide>() {
        @Override
        public final Slide createFromParcel(Parcel in) {
            return new Slide(in);
        }

        @Override
        public final Slide[] newArray(int size) {
            return new Slide[size];
        }
    };

    public Slide() {

    }

    /**
     * Set the data using the data from a Parcel. For a detailed description, see the Android documentation.

     * @param source The Parcel.
     */
    private void readFromParcel(Parcel source) {
        // Fields are read back in exactly the order writeToParcel writes them: id, height,
        // background color, block list, sync id. Adding or moving a field on one side only shifts
        // every later read and corrupts the Slide.
        mId = source.readString();
        mHeight = source.readInt();
        mBackgroundColor = source.readInt();
        // The Block class loader lets the list's Parcelable elements be rebuilt. A null list
        // written by writeList reads back as null, not an empty list.
        mBlockList = source.readArrayList(Block.class.getClassLoader());
        mSyncSlideId = source.readString();
    }

    /**
     * Write the data to a Parcel. For a detailed description, see the Android documentation.

     * @param parcel The Parcel.
     * @param flags Parcel flags.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order must mirror readFromParcel. The sync id is written last, after the block
        // list, so the reader has to take it last too.
        parcel.writeString(mId);
        parcel.writeInt(mHeight);
        parcel.writeInt(mBackgroundColor);
        // Each Block is written through writeList, so every element must be something a Parcel can
        // write. A Block that is not Parcelable makes the write fail at runtime.
        parcel.writeList(mBlockList);
        parcel.writeString(mSyncSlideId);
    }

    /**
     * Constructor to create a Slide using a Parcel.

     * @param in The Parcel.
     */
    private Slide(Parcel in) {
        // All state comes from the Parcel; the field initializer's empty list is replaced by
        // whatever readFromParcel reads.
        readFromParcel(in);
    }

    /**
     * Describes the special objects contained in the Parcel.

     * @return Always 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the background color of the Slide.

     * @return The background color.
     */
    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * Returns the list of Blocks the Slide consists of.

     * @return List of Blocks.
     */
    public ArrayList<Block> getBlockList() {
        // The live list is returned, not a copy. Changes made by the caller change this Slide's
        // blocks and what gets parcelled next.
        return mBlockList;
    }

    /**
     * Returns the hight of the Slide, in pixels.

     * @return The height.
     */
    public int getHeight() {
        return mHeight;
    }


    /**
     * Returns the Slide ID.

     * @return The Slide ID.
     */
    public String getId() {
        return mId;
    }

    /**
     * Returns the ID used for Slide synchronization.

     * @return The synchronization ID.
     */
    public String getSyncSlideId() {
        return mSyncSlideId;
    }

    /**
     * Setter for the background color.

     * @param backgroundColor The new background color.
     */
    public void setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
    }

    /**
     * Setter for the Block list.

     * @param blockList The new Block list.
     */
    public void setBlockList(ArrayList<Block> blockList) {
        // The list is stored by reference and may be null. A null list is written as null and read
        // back as null.
        mBlockList = blockList;
    }

    /**
     * Setter for the Slide's height.

     * @param height The new height.
     */
    public void setHeight(int height) {
        mHeight = height;
    }

    /**
     * Setter for the Slide ID.

     * @param id The new Slide ID.
     */
    public void setId(String id) {
        mId = id;
    }
    /**
     * Setter for the Slide sync ID.

     * @param id The new Slide sync ID
     */
    public void setSyncSlideId(String id) {
        mSyncSlideId = id;
    }

}
