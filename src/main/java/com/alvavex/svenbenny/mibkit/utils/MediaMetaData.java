package com.alvavex.svenbenny.mibkit.utils;

import android.media.MediaMetadataRetriever;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Helper class to parse the media metadata returned from a MediaMetaDataRetriever.
 *
 */
public class MediaMetaData implements Parcelable {
	/**
	 * The album to which mTitle belongs.
	 */
	public String mAlbum;
	/**
	 * The album artist.
	 */
	public String mAlbumArtist;
	/**
	 * The authors of the current mTitle.
	 */
	public String mAuthor;
	/**
	 * The artists to which this track belongs.
	 */
	public String mArtist;
	/**
	 * The bitrate field.
	 */
	public String mBitrate;
	/**
	 * The compilation flag.
	 */
	public String mCompilation;
	/**
	 * The composer of the current mTitle.
	 */
	public String mComposer;
	/**
	 * The date field.
	 */
	public String mDate;
	/**
	 * The disc number.
	 */
	public String mDiscNumber;
	/**
	 * The play duration.
	 */
	public String mDuration;
	/**
	 * The genre to which this track belongs.
	 */
	public String mGenre;
	/**
	 * The has_audio flag.
	 */
	public String mHasAudio;
	/**
	 * The has_video flag.
	 */
	public String mHasVideo;
	/**
	 * The video's height, in pixels.
	 */
	public String mHeight;
	/**
	 * The location field.
	 */
	public String mLocation;
	/**
	 * The mime type.
	 */
	public String mMimeType;
	/**
	 * The number of tracks.
	 */
	public String mNumTracks;
	/**
	 * The rotation.
	 */
	public String mRotation;
	/**
	 * The track title.
	 */
	public String mTitle;
	/**
	 * The track number on this disc.
	 */
	public String mTrackNumber;
	/**
	 * The video's width, in pixels.
	 */
	public String mWidth;
	/**
	 * The writer field.
	 */
	public String mWriter;
	/**
	 * The year to which this track belongs.
	 */
	public String mYear;

	/**
	 * Default implementation required for parceling.
	 */
	public static final Parcelable.Creator<MediaMetaData> CREATOR = new Parcelable.Creator<MediaMetaData>() {
		// Delegates to the private Parcel constructor, which reads fields in the writeToParcel
		// order.
		public MediaMetaData createFromParcel(Parcel in) {
			return new MediaMetaData(in);
		}

		public MediaMetaData[] newArray(int size) {
			return new MediaMetaData[size];
		}
	};

	/**
	 * Default Constructor.
	 */
	public MediaMetaData() {

	}

	/**
	 * Compare two MediaMetaData objects.
	 * @return True if all attributes of both objects are equal.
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

		MediaMetaData that = (MediaMetaData) o;

		// Each field is compared null-safely: two nulls count as equal, and a null against a
		// non-null value does not. All 23 fields take part, matching hashCode, so equal objects
		// always hash alike.
		if (null != this.mAlbum ? !this.mAlbum.equals(that.mAlbum) : that.mAlbum != null) {
			return false;
		}
		if (null != this.mAlbumArtist ? !this.mAlbumArtist.equals(that.mAlbumArtist) : that.mAlbumArtist != null) {
			return false;
		}
		if (null != this.mArtist ? !this.mArtist.equals(that.mArtist) : that.mArtist != null) {
			return false;
		}
		if (null != this.mAuthor ? !this.mAuthor.equals(that.mAuthor) : that.mAuthor != null) {
			return false;
		}
		if (null != this.mBitrate ? !this.mBitrate.equals(that.mBitrate) : that.mBitrate != null) {
			return false;
		}
		if (null != this.mCompilation ? !this.mCompilation.equals(that.mCompilation) : that.mCompilation != null) {
			return false;
		}
		if (null != this.mComposer ? !this.mComposer.equals(that.mComposer) : that.mComposer != null) {
			return false;
		}
		if (null != this.mDate ? !this.mDate.equals(that.mDate) : that.mDate != null) {
			return false;
		}
		if (null != this.mDiscNumber ? !this.mDiscNumber.equals(that.mDiscNumber) : that.mDiscNumber != null) {
			return false;
		}
		if (null != this.mDuration ? !this.mDuration.equals(that.mDuration) : that.mDuration != null) {
			return false;
		}
		if (null != this.mGenre ? !this.mGenre.equals(that.mGenre) : that.mGenre != null) {
			return false;
		}
		if (null != this.mHasAudio ? !this.mHasAudio.equals(that.mHasAudio) : that.mHasAudio != null) {
			return false;
		}
		if (null != this.mHasVideo ? !this.mHasVideo.equals(that.mHasVideo) : that.mHasVideo != null) {
			return false;
		}
		if (null != this.mHeight ? !this.mHeight.equals(that.mHeight) : that.mHeight != null) {
			return false;
		}
		if (null != this.mLocation ? !this.mLocation.equals(that.mLocation) : that.mLocation != null) {
			return false;
		}
		if (null != this.mMimeType ? !this.mMimeType.equals(that.mMimeType) : that.mMimeType != null) {
			return false;
		}
		if (null != this.mNumTracks ? !this.mNumTracks.equals(that.mNumTracks) : that.mNumTracks != null) {
			return false;
		}
		if (null != this.mRotation ? !this.mRotation.equals(that.mRotation) : that.mRotation != null) {
			return false;
		}
		if (null != this.mTitle ? !this.mTitle.equals(that.mTitle) : that.mTitle != null) {
			return false;
		}
		if (null != this.mTrackNumber ? !this.mTrackNumber.equals(that.mTrackNumber) : that.mTrackNumber != null) {
			return false;
		}
		if (null != this.mWidth ? !this.mWidth.equals(that.mWidth) : that.mWidth != null) {
			return false;
		}
		if (null != this.mWriter ? !this.mWriter.equals(that.mWriter) : that.mWriter != null) {
			return false;
		}
		if (null != this.mYear ? !this.mYear.equals(that.mYear) : that.mYear != null) {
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
		// All the fields used by equals are mixed in with the 31 multiplier, and a null field
		// contributes 0. The order differs from equals, but that is harmless because only the set
		// of fields must match. Any field added to equals must also be added here.
		int result = null != this.mTitle ? this.mTitle.hashCode() : 0;
		result = 31 * result + (null != this.mAlbum ? this.mAlbum.hashCode() : 0);
		result = 31 * result + (null != this.mAlbumArtist ? this.mAlbumArtist.hashCode() : 0);
		result = 31 * result + (null != this.mArtist ? this.mArtist.hashCode() : 0);
		result = 31 * result + (null != this.mAuthor ? this.mAuthor.hashCode() : 0);
		result = 31 * result + (null != this.mBitrate ? this.mBitrate.hashCode() : 0);
		result = 31 * result + (null != this.mTrackNumber ? this.mTrackNumber.hashCode() : 0);
		result = 31 * result + (null != this.mCompilation ? this.mCompilation.hashCode() : 0);
		result = 31 * result + (null != this.mComposer ? this.mComposer.hashCode() : 0);
		result = 31 * result + (null != this.mDate ? this.mDate.hashCode() : 0);
		result = 31 * result + (null != this.mDiscNumber ? this.mDiscNumber.hashCode() : 0);
		result = 31 * result + (null != this.mDuration ? this.mDuration.hashCode() : 0);
		result = 31 * result + (null != this.mGenre ? this.mGenre.hashCode() : 0);
		result = 31 * result + (null != this.mHasAudio ? this.mHasAudio.hashCode() : 0);
		result = 31 * result + (null != this.mHasVideo ? this.mHasVideo.hashCode() : 0);
		result = 31 * result + (null != this.mLocation ? this.mLocation.hashCode() : 0);
		result = 31 * result + (null != this.mMimeType ? this.mMimeType.hashCode() : 0);
		result = 31 * result + (null != this.mNumTracks ? this.mNumTracks.hashCode() : 0);
		result = 31 * result + (null != this.mHeight ? this.mHeight.hashCode() : 0);
		result = 31 * result + (null != this.mRotation ? this.mRotation.hashCode() : 0);
		result = 31 * result + (null != this.mWidth ? this.mWidth.hashCode() : 0);
		result = 31 * result + (null != this.mWriter ? this.mWriter.hashCode() : 0);
		result = 31 * result + (null != this.mYear ? this.mYear.hashCode() : 0);
		return result;
	}

	/**
	 * Uses the metadata from the MediaMetaDataRetriever to set the member
	 * variables.
	 * @param retriever Metadata that should be used to fill the member variables
	 *                  of this object.
	 */
	public void setData(MediaMetadataRetriever retriever) {
		// Every field is overwritten, so values from an earlier call never linger. extractMetadata
		// returns null for keys the source lacks, and those fields become null.
		this.mTrackNumber = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
		this.mAlbum = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		this.mArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		this.mAuthor = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR);
		this.mComposer = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
		this.mDate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
		this.mGenre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		this.mTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		this.mYear = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		this.mDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		this.mNumTracks = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS);
		this.mWriter = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_WRITER);
		this.mMimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
		this.mAlbumArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
		this.mDiscNumber = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER);
		this.mCompilation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPILATION);
		this.mHasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
		this.mHasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
		this.mWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
		this.mHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
		this.mBitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		// Raw keys 23 and 24 are passed as plain numbers rather than named constants. Whatever the
		// retriever returns for them, including null, is stored as is.
		this.mLocation = retriever.extractMetadata(23);
		this.mRotation = retriever.extractMetadata(24);
	}

	/**
	 * Implementation required for parceling.
	 * @return Always returns 0.
	 */
	@Override
	public int describeContents() {
		// There are no file descriptors among the contents, because every field is a String.
		return 0;
	}

	/**
	 * Implementation required for parceling.
	 * @param out Parcel to write the member variables to.
	 * @param flags Parceling flags.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Fields are written in a fixed order that readFromParcel must read back in exactly the
		// same order. Reordering, adding or removing a field on one side only shifts every later
		// string into the wrong field. This order is not the declaration order or the setData
		// order.
		out.writeString(mTitle);
		out.writeString(mAlbum);
		out.writeString(mAlbumArtist);
		out.writeString(mArtist);
		out.writeString(mAuthor);
		out.writeString(mBitrate);
		out.writeString(mTrackNumber);
		out.writeString(mCompilation);
		out.writeString(mComposer);
		out.writeString(mDate);
		out.writeString(mDiscNumber);
		out.writeString(mDuration);
		out.writeString(mGenre);
		out.writeString(mHasAudio);
		out.writeString(mHasVideo);
		out.writeString(mLocation);
		out.writeString(mMimeType);
		out.writeString(mNumTracks);
		out.writeString(mHeight);
		out.writeString(mRotation);
		out.writeString(mWidth);
		out.writeString(mWriter);
		out.writeString(mYear);
	}

	/**
	 * Implementation required for parceling.
	 * @param in Parcel in which the state of the object is saved and
	 *           from which it can be restored.
	 */
	private MediaMetaData(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Restores the member variables of the object from a parcel.
	 * @param in Parcel in which the state of the object is saved and
	 *           from which it can be restored.
	 */
	private void readFromParcel(Parcel in) {
		// Reads must mirror writeToParcel one for one, starting with mTitle and ending with mYear.
		// Each readString returns null where a null was written, so unset fields survive a round
		// trip as null.
		mTitle = in.readString();
		mAlbum = in.readString();
		mAlbumArtist = in.readString();
		mArtist = in.readString();
		mAuthor = in.readString();
		mBitrate = in.readString();
		mTrackNumber = in.readString();
		mCompilation = in.readString();
		mComposer = in.readString();
		mDate = in.readString();
		mDiscNumber = in.readString();
		mDuration = in.readString();
		mGenre = in.readString();
		mHasAudio = in.readString();
		mHasVideo = in.readString();
		mLocation = in.readString();
		mMimeType = in.readString();
		mNumTracks = in.readString();
		mHeight = in.readString();
		mRotation = in.readString();
		mWidth = in.readString();
		mWriter = in.readString();
		mYear = in.readString();
	}
}
