package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Representation of a Tower.
 *
 */
public class Tower implements Parcelable {

    /**
     * The list of Blocks the Tower consists of. These are used to render the Tower.
     */
    private ArrayList<Block> mBlockList = new ArrayList<>();

    /**
     * A Parcelable.Creator to create a Tower from a Parcel.
     */
    public static final Parcelable.Creator<Tower> CREATOR = new Parcelable.Creator<Tower>() {
        @Override
        public final Tower createFromParcel(Parcel source) {
            return new Tower(source);
        }

        @Override
        public final Tower[] newArray(int size) {
            return new Tower[size];
        }
    };

    public Tower() {

    }

    /**
     * Set the data using the data from a Parcel. For a detailed description, see the Android documentation.
     *
     * @param source The Parcel.
     */
    private void readFromParcel(Parcel source) {
        // The Block class loader lets the Parcelable elements be rebuilt. A null list that was
        // written reads back as null.
        mBlockList = source.readArrayList(Block.class.getClassLoader());
    }

    /**
     * Constructor to create a Tower using a Parcel.
     *
     * @param source The Parcel.
     */
    private Tower(Parcel source) {
        // All state comes from the Parcel; the empty-list initializer is replaced by the list that
        // is read.
        readFromParcel(source);
    }

    /**
     * Describes the special objects contained in the Parcel.
     *
     * @return Always 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the list of Blocks the Tower consists of.
     *
     * @return List of Blocks.
     */
    public ArrayList<Block> getBlockList() {
        // The live list is returned, not a copy. Caller changes affect the Tower and its next
        // parcelling.
        return mBlockList;
    }

    /**
     * Setter for the Block list.
     *
     * @param blockList The new Block list.
     */
    public void setBlockList(ArrayList<Block> blockList) {
        mBlockList = blockList;
    }

    /**
     * Write the data to a Parcel. For a detailed description, see the Android documentation.
     *
     * @param parcel The Parcel.
     * @param flags Parcel flags.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The block list is the only field, so the Parcel layout is exactly one list. This must
        // stay in step with readFromParcel.
        parcel.writeList(mBlockList);
    }

}
