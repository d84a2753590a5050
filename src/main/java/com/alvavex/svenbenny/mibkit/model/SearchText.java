/*
 * Holds one search hit as four strings and lets it pass between Android components as a
 * Parcelable. The parcel is always written and read in the same order: id, name, text, page.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One search hit: its jump path ("verticalId/p2/p1"), the vertical's name, the text around the
 * hit (HTML, the hit in bold) and the page label ("page/pages").
 */
public class SearchText implements Parcelable {
    private final String mId;
    private final String mName;
    private final String mText;
    private final String mPage;

    public SearchText(String id, String name, String text, String page) {
        mId = id;
        mName = name;
        mText = text;
        mPage = page;
    }

    /**
     * Reads the four strings in the order writeToParcel wrote them. Changing one order without the
     * other would silently swap fields.
     */
    private SearchText(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString());
    }

    public String getId() { return mId; }

    public String getName() { return mName; }

    public String getText() { return mText; }

    public String getPage() { return mPage; }

    @Override
    public int describeContents() {
        // No file descriptors or other special objects are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeString(mText);
        dest.writeString(mPage);
    }

    /**
     * Parcelable needs this: it rebuilds a hit from a parcel and makes typed arrays for batches of
     * hits.
     */
    public static final Parcelable.Creator<SearchText> CREATOR = new Parcelable.Creator<SearchText>() {
        public SearchText createFromParcel(Parcel in) {
            return new SearchText(in);
        }

        public SearchText[] newArray(int size) {
            return new SearchText[size];
        }
    };
}
