package com.alvavex.svenbenny.mibkit.utils;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class PlaylistItem implements Parcelable {
	/**
	 * URI to media.
	 */
	public Uri mUri = null;

	/**
	 * Media metadata.
	 */
	public MediaMetaData mMetaData = null;

	/**
	 * Looping flag.
	 */
	public boolean mLoop = false;

	/**
	 * Default implementation required for parceling.
	 */
	public static final Parcelable.Creator<PlaylistItem> CREATOR = new Parcelable.Creator<PlaylistItem>() {
		public PlaylistItem createFromParcel(Parcel in) {
			return new PlaylistItem(in);
		}

		public PlaylistItem[] newArray(int size) {
			return new PlaylistItem[size];
		}
	};

	/**
	 * Compares PlaylistItems for equality
	 * @return True if all params are the same
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		// Check that both objects' class are equal.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		PlaylistItem that = (PlaylistItem) o;

		// mLoop is compared first because it is the cheapest check. Metadata and Uri are both
		// compared null-safely.
		if (this.mLoop != that.mLoop) {
			return false;
		}
		if (this.mMetaData != null ? !this.mMetaData.equals(that.mMetaData) : that.mMetaData != null) {
			return false;
		}
		if (this.mUri != null ? !this.mUri.equals(that.mUri) : that.mUri != null) {
			return false;
		}
		return true;
	}

	/**
	 * Returns an hash code based on all of the object's attributes.
	 * @return The object's hash code.
	 */
	@Override
	public int hashCode() {
		int result = mUri != null ? mUri.hashCode() : 0;
		result = 31 * result + (mLoop ? 1 : 0);
		result = 31 * result + (mMetaData != null ? mMetaData.hashCode() : 0);
		return result;
	}

	/**
	 * Default constructor.
	 */
	public PlaylistItem() {

	}

	/**
	 * Implementation required for parceling.
	 * @return Always returns 0.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Implementation required for parceling.
	 * @param out Parcel to write the member variables to.
	 * @param flags Parceling flags.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// writeValue records a type tag before the Uri, so a null mUri round-trips. The three
		// values must be read back in this same order: Uri, loop byte, metadata.
		out.writeValue(mUri);
		// The boolean is stored as one byte, 1 or 0. readFromParcel treats any positive byte as
		// true.
		out.writeByte((byte)(mLoop ? 1 : 0));
		out.writeParcelable(mMetaData, flags);
	}

	/**
	 * Implementation required for parceling.
	 * @param in Parcel in which the state of the object is saved and
	 *           from which it can be restored.
	 */
	private PlaylistItem(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Restores the member variables of the object from a parcel.
	 * @param in Parcel in which the state of the object is saved and
	 *           from which it can be restored.
	 */
	private void readFromParcel(Parcel in) {
		// The Uri class loader is needed to rebuild the Uri value. The cast assumes a Uri or null
		// was written.
		mUri = (Uri)in.readValue(Uri.class.getClassLoader());
		mLoop = in.readByte() > 0;
		// The MediaMetaData class loader lets the nested Parcelable be found through its CREATOR.
		// A null written by writeParcelable reads back as null.
		mMetaData = in.readParcelable(MediaMetaData.class.getClassLoader());
	}
}
