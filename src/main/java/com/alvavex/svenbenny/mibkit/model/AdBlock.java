/*
 * Holds the three ad attributes as strings set through setters and carried across a Parcel, while
 * getView only returns a new empty FrameLayout. writeToParcel and CREATOR must keep the same
 * order, type then key then parameters, or the fields come back swapped. The Uri of the base class
 * is not part of what is written.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A block's &lt;ad type ad-key parameters/&gt;: the slot an ad network fills. No ad network is
 * bundled for blocks, so the slot stays an empty frame.
 */
public class AdBlock extends AbstractBlockItem {
    private String mType;
    private String mAdKey;
    private String mParameters;

    public static final Parcelable.Creator<AdBlock> CREATOR = new Parcelable.Creator<AdBlock>() {
        @Override
        public AdBlock createFromParcel(Parcel in) {
            // Built with the default constructor, then filled in the order writeToParcel wrote the
            // strings.
            AdBlock ab = new AdBlock();
            ab.mType = in.readString();
            ab.mAdKey = in.readString();
            ab.mParameters = in.readString();
            return ab;
        }

        @Override
        public AdBlock[] newArray(int size) {
            return new AdBlock[size];
        }
    };

    @Override
    public View getView(Context context) {
        return new FrameLayout(context);
    }

    public void setType(String type) { mType = type; }
    public void setAdKey(String adKey) { mAdKey = adKey; }
    public void setParameters(String parameters) { mParameters = parameters; }

    /**
     * No file descriptors are written, hence 0.
     */
    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mType);
        dest.writeString(mAdKey);
        dest.writeString(mParameters);
    }
}
