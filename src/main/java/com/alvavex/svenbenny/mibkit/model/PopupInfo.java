/*
 * Describes how a popup is shown: its type, transition, centering, close box, initial visibility,
 * radio group and path. The static parsers turn text values into the two enums, returning null for
 * null or unrecognised text. The Parcelable methods copy every field, writing each enum through
 * MIBUtils and reading it back as a presence byte plus the constant name.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvavex.svenbenny.mibkit.utils.MIBUtils;

public class PopupInfo implements Parcelable{

	public enum PopupTransitionType {
		 DEFAULT, NONE, ZOOM, FLIP
	}

	public enum PopupType {
		STANDARD, MODAL
	}
	public static final Parcelable.Creator<PopupInfo> CREATOR = new Parcelable.Creator<PopupInfo>() {
		public PopupInfo createFromParcel(Parcel in) {
			return new PopupInfo(in);
		}

		public PopupInfo[] newArray(int size) {
			return new PopupInfo[size];
		}
	};

    /**
     * The flags default to false, and a null enum field means the value was never set or parsed.
     */
    private boolean mCentered = false;
    private boolean mCloseBoxEnabled = false;
    private boolean mInitiallyVisible = false;

    private String mRadioGroup = null;

    private String mPath;

    private PopupType mPopupType = null;

    private PopupTransitionType mPopupTransitionType = null;


    /**
     * Case-insensitive name match, so "Zoom" gives ZOOM; null or any other text gives null.
     */
    public static PopupTransitionType getPopupTransitionTypeFromString(String pValue) {
        PopupTransitionType ptt = null;
        if (pValue != null) {
            if (pValue.equalsIgnoreCase("default"))
                ptt = PopupTransitionType.DEFAULT;
            else if (pValue.equalsIgnoreCase("none"))
                ptt = PopupTransitionType.NONE;
            else if (pValue.equalsIgnoreCase("zoom"))
                ptt = PopupTransitionType.ZOOM;
            else if (pValue.equalsIgnoreCase("flip"))
                ptt = PopupTransitionType.FLIP;
        }
        return ptt;
    }

    /**
     * "0" gives STANDARD and "1" gives MODAL; any other text, or null, gives null.
     */
    public static PopupType getPopupTypeFromString(String pValue) {
        PopupType pt = null;
        if (pValue != null) {
            if (pValue.equalsIgnoreCase("0"))
                pt = PopupType.STANDARD;
            else if (pValue.equalsIgnoreCase("1"))
                pt = PopupType.MODAL;
        }
        return pt;
    }

    // Added for Parcelable method
    private void readFromParcel(Parcel in) {
        // Each enum is a flag byte, followed only when positive by the constant name passed to
        // valueOf, which throws on an unknown name; the read order must match writeToParcel.
        this.mPopupType = in.readByte() > 0 ? PopupType.valueOf(in.readString()) : null;
        this.mPopupTransitionType = in.readByte() > 0 ? PopupTransitionType.valueOf(in.readString()) : null;
        this.mCentered = (in.readByte() > 0) ? true : false;
        this.mCloseBoxEnabled = (in.readByte() > 0) ? true : false;
        this.mInitiallyVisible = (in.readByte() > 0) ? true : false;
        this.mRadioGroup = in.readString();
        this.mPath = in.readString();
    }

    public PopupInfo() {

    }

	@Override public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each enum must be written in the flag-byte-then-name layout that readFromParcel expects,
		// and the order of all fields must match it.
		MIBUtils.checkAndWriteEnum(mPopupType, dest);
		MIBUtils.checkAndWriteEnum(mPopupTransitionType, dest);
		dest.writeByte((byte) (this.mCentered ? 1 : 0));
		dest.writeByte((byte) (this.mCloseBoxEnabled ? 1 : 0));
		dest.writeByte((byte) (this.mInitiallyVisible ? 1 : 0));
		dest.writeString(this.mRadioGroup);
		dest.writeString(this.mPath);
	}

	/**
	 * Used by CREATOR to rebuild an instance from a parcel.
	 */
	private PopupInfo(Parcel in) {
		readFromParcel(in);
	}

	public String getPath() {
		return mPath;
	}

	public PopupTransitionType getPopupTransitionType() {
		return mPopupTransitionType;
	}

	public PopupType getPopupType() {
		return mPopupType;
	}

	public String getRadioGroup() {
		return mRadioGroup;
	}

	public boolean isCentered() {
		return mCentered;
	}

	public boolean isCloseBoxEnabled() {
		return mCloseBoxEnabled;
	}

	public boolean isInitiallyVisible() {
		return mInitiallyVisible;
	}

	public void setCentered(boolean pValue) {
		this.mCentered = pValue;
	}

	public void setCloseBoxEnabled(boolean pValue) {
		this.mCloseBoxEnabled = pValue;
	}

	public void setInitiallyVisible(boolean pValue) {
		this.mInitiallyVisible = pValue;
	}

	public void setPath(String pValue) {
		this.mPath = pValue;
	}

	public void setPopupTransitionType(PopupTransitionType pValue) {
		this.mPopupTransitionType = pValue;
	}

	public void setPopupType(PopupType pValue) {
		this.mPopupType = pValue;
	}

	public void setRadioGroup(String pValue) {
		this.mRadioGroup = pValue;
	}

}
