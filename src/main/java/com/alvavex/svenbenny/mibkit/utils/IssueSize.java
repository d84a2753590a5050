/*
 * Stores an issue's height and width as two ints and lets them be passed between Android
 * components as a Parcel. The public constructor builds one directly, while CREATOR rebuilds one
 * from a Parcel through the private constructor.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class IssueSize implements Parcelable {
    public int mIssueHeight = 0;
    public int mIssueWidth = 0;

    private IssueSize(Parcel value) {
        this.readFromParcel(value);
    }

    /**
     * Reads height then width, the same order writeToParcel writes them; reading them in another
     * order would swap the two values.
     */
    private void readFromParcel(Parcel in) {
        this.mIssueHeight = in.readInt();
        this.mIssueWidth = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mIssueHeight);
        dest.writeInt(this.mIssueWidth);
    }

    @Override
    public int describeContents() {
        // Zero means the Parcel holds no file descriptors.
        return 0;
    }

    public static final Creator<IssueSize> CREATOR =
            new Creator<IssueSize>() {
                @Override
                public IssueSize createFromParcel(Parcel source) {
                    return new IssueSize(source);
                }

                @Override
                public IssueSize[] newArray(int size) {
                    return new IssueSize[size];
                }
            };

    public IssueSize(int height, int width) {
        this.mIssueHeight = height;
        this.mIssueWidth = width;
    }
}
