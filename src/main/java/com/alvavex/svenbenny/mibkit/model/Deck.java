/*
 * Wraps an ordered list of Slide objects so a whole deck can pass between Android components as a
 * Parcelable, written and read back as one parcel list.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Deck implements Parcelable {
    private ArrayList<Slide> mSlideList;

    public Deck() {
        mSlideList = new ArrayList<>();
    }

    /**
     * Slide's class loader lets each element be rebuilt as its concrete type; the loaded list
     * replaces the one from construction.
     */
    private void readFromParcel(Parcel in) {
        mSlideList = in.readArrayList(Slide.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the stored list itself, so edits change the deck.
     */
    public ArrayList<Slide> getSlideList() {
        return mSlideList;
    }

    public void setSlideList(ArrayList<Slide> slideList) {
        mSlideList = slideList;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(mSlideList);
    }

    public static final Parcelable.Creator<Deck> CREATOR = new Parcelable.Creator<Deck>() {
        public Deck createFromParcel(Parcel in) {
            return new Deck(in);
        }

        public Deck[] newArray(int size) {
            return new Deck[size];
        }
    };

    private Deck(Parcel in) {
        readFromParcel(in);
    }
}
