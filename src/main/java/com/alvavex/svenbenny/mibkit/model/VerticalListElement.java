package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data object for an entry of a vertical list.
 */
public class VerticalListElement implements Parcelable {

    private VerticalListElement(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Field order must match writeToParcel: link, name, id, overlay.
     */
    private void readFromParcel(Parcel in) {
        mLink = in.readString();
        mName = in.readString();
        mId = in.readString();
        mOverlay = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLink);
        dest.writeString(mName);
        dest.writeString(mId);
        dest.writeString(mOverlay);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VerticalListElement> CREATOR = new Creator<VerticalListElement>() {
        @Override
        public VerticalListElement createFromParcel(Parcel in) {
            return new VerticalListElement(in);
        }

        @Override
        public VerticalListElement[] newArray(int size) {
            return new VerticalListElement[size];
        }
    };

    private String mLink;
    private String mName;
    private String mId;
    private String mOverlay;

    /**
     * Creates an element without overlay information.
     *
     * @param link Link of the article
     * @param name Name of the article
     * @param id   Article identifier
     */
    public VerticalListElement(String link, String name, String id) {
        // The overlay stays null here, and null survives parceling and compares equal to another
        // null overlay.
        mLink = link;
        mName = name;
        mId = id;
    }

    /**
     * Creates an element including overlay information.
     *
     * @param link    Link of the article
     * @param name    Name of the article
     * @param id      Article identifier
     * @param overlay Overlay data of the element
     */
    public VerticalListElement(String link, String name, String id, String overlay) {
        mLink = link;
        mName = name;
        mId = id;
        mOverlay = overlay;
    }

    /**
     * Returns the article link.
     *
     * @return Article link
     */
    public String getLink() {
        return mLink;
    }

    /**
     * Returns the article name.
     *
     * @return Article name
     */
    public String getName() {
        return mName;
    }

    /**
     * Returns the article identifier.
     *
     * @return Article identifier
     */
    public String getId() {
        return mId;
    }

    /**
     * Returns the overlay data of the vertical list element.
     *
     * @return Overlay data
     */
    public String getOverlay() {
        return mOverlay;
    }

    /**
     * Two elements are equal only when all four fields match, with null counted equal to null.
     * Elements with the same id but a different overlay are therefore different.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        VerticalListElement that = (VerticalListElement) o;

        if (mId != null ? !mId.equals(that.mId) : that.mId != null) {
            return false;
        }
        if (mLink != null ? !mLink.equals(that.mLink) : that.mLink != null) {
            return false;
        }
        if (mName != null ? !mName.equals(that.mName) : that.mName != null) {
            return false;
        }
        if (mOverlay != null ? !mOverlay.equals(that.mOverlay) : that.mOverlay != null) {
            return false;
        }

        return true;
    }

    /**
     * Uses the same four fields as equals, so equal elements hash alike. A null field adds 0. Each
     * step multiplies by 31, and int overflow just wraps around.
     */
    @Override
    public int hashCode() {
        int result = mLink != null ? mLink.hashCode() : 0;
        result = 31 * result + (mName != null ? mName.hashCode() : 0);
        result = 31 * result + (mId != null ? mId.hashCode() : 0);
        result = 31 * result + (mOverlay != null ? mOverlay.hashCode() : 0);
        return result;
    }
}
