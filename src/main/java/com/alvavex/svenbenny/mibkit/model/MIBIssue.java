/*
 * Holds the metadata of one issue as a mutable model: descriptive strings, page and
 * table-of-contents sizes, the lists of verticals, vertical heights, overlays and playlist items,
 * and the navigation and hot zone settings. Callers fill it through the setters after the public
 * constructor, and setDevice also derives the page height and width from a device string. The
 * object moves between Android components as a Parcelable: writeToParcel emits the fields in a
 * fixed order, and CREATOR rebuilds an issue through the private Parcel constructor and
 * readFromParcel, which must read them back in exactly that order. equals and hashCode cover every
 * field.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.PlaylistItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every field feeds equals and hashCode, and nearly all have setters, so changing an issue while
 * it sits in a hash-based collection leaves it under a stale hash.
 */
public final class MIBIssue implements Parcelable{
	/**
	 * 
	 * Supported navigation types.
	 * 
	 * @see {@link MIBIssue#getNavigationTypeFromString}
	 */
	
	public enum NavigationType{
		/**
		 * The string forms that map to these constants are matched case-insensitively by
		 * getNavigationTypeFromString.
		 */
		Default, Manual, Links, LinksNoChrome, LinksScrubber
	};
	
	public static final String A_LAYER = "aLayer"; 
	public static final String B_LAYER = "bLayer";	
	public static final String OVERLAY = "overlay";		
	
	/**
	 * For use with navigation hot zones, indicates no hot zone enabled
	 */
	public static final int HOTZONE_NONE = 0x00;
	/**
	 * For use with navigation hot zones, indicates left hot zone enabled
	 */
	public static final int HOTZONE_LEFT = 0x01;
	/**
	 * For use with navigation hot zones, indicates top hot zone enabled 
	 */
	public static final int HOTZONE_TOP = 0x02;
	/**
	 * For use with navigation hot zones, indicates right hot zone enabled 
	 */
	public static final int HOTZONE_RIGHT = 0x04;
	
	private String mBrand;
	private String mDirectory;
	private String mIssueGUID;
	private String mIssueLongDescription;
	private String mIssueShortDescription;
	private String mVersion;
	private String mDevice;
	private String mTitle;
	private String mDescription;
	private String mSlug;
	private String mBaseAssetsUrl;
	private String mReleasedAt;
	private int mOrientation;
	private boolean mLongPressOnly;
	private boolean mIssueNavigationIndicatorsDisabled;
	private boolean mDeckViewSlideIndicatorsDisabled;
	private int mTocWidth;
	private int mTocHeight;
	/**
	 * Starts at 1024 by 768 until setDevice parses a device string, and setDevice restores these
	 * same numbers when the device string is null or empty.
	 */
	private int mIssueHeight = 1024;
	private int mIssueWidth = 768;
	/**
	 * The public constructor creates this and the other lists as empty, and their getters return
	 * the live lists, so changes a caller makes through a getter change this issue too.
	 */
	private ArrayList<VerticalListElement> mVerticals;
	private ArrayList<Float> mVerticalHeights;
	private ArrayList<VerticalListElement> mOverlays;
	private boolean mSearchEnable;
	/**
	 * Null means no navigation type is set, and the parcel format records that case with its own
	 * presence byte.
	 */
	private NavigationType mNavigationType;
	private boolean mJumpLinkAnimationDisabled = false;
	private String mMIBPath;
	private float mHotZoneMargin;
	private VerticalListElement mTOC;
	/**
	 * Exposed only as a read-only view by getPlaylistMedia, so addPlaylistMedia is the way to add
	 * items.
	 */
	private ArrayList<PlaylistItem> mPlaylistMedia;
	private boolean mCompactVerticals = false;
	private boolean mBookmarksEnabled = true;
	/**
	 * Bitmask built from the HOTZONE_* bits, for example LEFT|RIGHT gives 0x05. setHotZoneFlag
	 * only ORs bits in, and only a parcel read can replace the whole value.
	 */
	private int mHotZonesFlag;
	
	
	/**
	 * Creates an issue for the given MIB path.
	 */
	public MIBIssue(final String pMIBPath){
		// All four lists start empty rather than null, so adding to them and hasPlaylistMedia work
		// straight away. Strings start null and numbers start at 0, except the page height and
		// width.
		mMIBPath = pMIBPath;
		mVerticals = new ArrayList<VerticalListElement>();		
		mOverlays = new ArrayList<VerticalListElement>();
		mVerticalHeights = new ArrayList<Float>();
		mPlaylistMedia = new ArrayList<PlaylistItem>();
	}
	
	/**
	 * Converts the navigation-type string into a usable enum type. 
	 * 
	 * @param type one of "default" | "manual" | "links" | "links-no-chrome" | "links_scrubber"
	 * @return the matching type, or null if the string is null or unknown
	 * @see {@link NavigationType}
	 */
	public static NavigationType getNavigationTypeFromString(final String type){
		
		// Matching ignores case, so "LINKS" gives Links. The forms use a hyphen in
		// "links-no-chrome" but an underscore in "links_scrubber", so "links-scrubber" matches
		// nothing.
		if(type != null){
			if(type.equalsIgnoreCase("default")){
				return NavigationType.Default;
			}
			else if(type.equalsIgnoreCase("manual")){
				return NavigationType.Manual;
			}
			else if(type.equalsIgnoreCase("links")){
				return NavigationType.Links;
			}
			else if(type.equalsIgnoreCase("links-no-chrome")){
				return NavigationType.LinksNoChrome;
			}
			else if(type.equalsIgnoreCase("links_scrubber")){
				return NavigationType.LinksScrubber;
			}
		}
		
		// Null is returned both for a null input and for any unrecognised string, so callers must
		// check before using the result.
		return null;
	}
	
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Adding, removing or
	 * reordering a field on one side without the other shifts every later value.
	 */
	private void readFromParcel(final Parcel pIn){
		this.mBrand						= pIn.readString();
		this.mDirectory					= pIn.readString();
		this.mIssueGUID					= pIn.readString();
		this.mIssueLongDescription		= pIn.readString();
		this.mIssueShortDescription	= pIn.readString();
		this.mVersion					= pIn.readString();
		this.mDevice						= pIn.readString();
		this.mTitle						= pIn.readString();
		this.mDescription				= pIn.readString();
		this.mSlug							= pIn.readString();
		this.mBaseAssetsUrl			= pIn.readString();
		this.mReleasedAt				= pIn.readString();
		this.mOrientation				= pIn.readInt();
		this.mMIBPath					= pIn.readString();
		
		// Each boolean travels as a single byte written as 0x01 or 0x00, and any positive byte
		// reads back as true.
		this.mLongPressOnly  = pIn.readByte() > 0 ? true : false;
		this.mIssueNavigationIndicatorsDisabled = pIn.readByte() > 0 ? true : false;
		this.mDeckViewSlideIndicatorsDisabled = pIn.readByte() > 0 ? true : false;
		
		this.mTocWidth					= pIn.readInt();
		this.mTocHeight 					= pIn.readInt();
		this.mIssueHeight				= pIn.readInt();
		this.mIssueWidth					= pIn.readInt();
		
		// A class loader is supplied so the list's custom elements can be unmarshalled. The lists
		// read here replace the ones a constructor would create.
		this.mVerticals  				= pIn.readArrayList(VerticalListElement.class.getClassLoader());
		this.mVerticalHeights		= pIn.readArrayList(Float.class.getClassLoader());
		this.mOverlays 					= pIn.readArrayList(VerticalListElement.class.getClassLoader());
		
		// A presence byte comes before the constant's name. When that byte is 0, no name follows
		// and mNavigationType stays null. This must match the format that
		// MIBUtils.checkAndWriteEnum writes.
		if(pIn.readByte() > 0 ? true : false){
			this.mNavigationType		=  NavigationType.valueOf(pIn.readString());
		}
		
		this.mJumpLinkAnimationDisabled = pIn.readByte() > 0 ? true : false;
		
		this.mHotZoneMargin			= pIn.readFloat();
		// Read with readParcelable, so a TOC that was written as null comes back as null and
		// hasTOC stays false.
		this.mTOC 						= pIn.readParcelable(VerticalListElement.class.getClassLoader());
		this.mCompactVerticals 		= pIn.readByte() > 0 ? true : false;
		mBookmarksEnabled			= pIn.readByte() > 0 ? true : false;
		
		mPlaylistMedia 				= pIn.readArrayList(PlaylistItem.class.getClassLoader());
		
		mSearchEnable					= pIn.readByte() > 0 ? true : false;
		// The hot zone bitmask is the last value in the parcel, matching the final write in
		// writeToParcel.
		mHotZonesFlag 						= pIn.readInt();
		
	}
	
	@Override
	public boolean equals(Object other) {
		
		// Checks identity first, then requires exactly the same class, then compares the primitive
		// fields before the more costly strings and lists.
		if(this == other){
			return true;
		}
		
		if(other == null){
			return false;
		}
		
		if(MIBIssue.class != other.getClass()){
			return false;
		}
		
		MIBIssue aOther = (MIBIssue) other;
		
		if(this.mBookmarksEnabled != aOther.mBookmarksEnabled){
			return false;
		}
		if(this.mCompactVerticals != aOther.mCompactVerticals){
			return false;
		}
		// Float.compare treats NaN as equal to itself and tells 0.0f apart from -0.0f, which the
		// == operator does not do.
		if(Float.compare(aOther.mHotZoneMargin, this.mHotZoneMargin) != 0){
			return false;
		}
		if(this.mHotZonesFlag != aOther.mHotZonesFlag){
			return false;
		}
		if(this.mIssueHeight  != aOther.mIssueHeight){
			return false;
		}
		if(this.mIssueWidth!= aOther.mIssueWidth){
			return false;
		}
		if(this.mJumpLinkAnimationDisabled != aOther.mJumpLinkAnimationDisabled){
			return false;
		}
		if(this.mLongPressOnly != aOther.mLongPressOnly){
			return false;
		}
		if(this.mIssueNavigationIndicatorsDisabled != aOther.mIssueNavigationIndicatorsDisabled){
			return false;
		}
		if(this.mDeckViewSlideIndicatorsDisabled != aOther.mDeckViewSlideIndicatorsDisabled){
			return false;
		}
		if(this.mTocHeight != aOther.mTocHeight){
			return false;
		}
		if(this.mTocWidth != aOther.mTocWidth){
			return false;
		}
		
		
		// Each reference field follows the same null-safe pattern: two nulls are equal, and a null
		// against a non-null is unequal.
		if(this.mBaseAssetsUrl != null ? !this.mBaseAssetsUrl.equals(aOther.mBaseAssetsUrl): aOther.mBaseAssetsUrl != null){
			return false;
		}		
		if(this.mBrand != null ? !this.mBrand.equals(aOther.mBrand) : aOther.mBrand != null){
			return false;		
		}
		if(this.mDescription != null ? !this.mDescription.equals(aOther.mDescription) : aOther.mDescription != null){
			return false;		
		}
		if(this.mDevice != null ? !this.mDevice.equals(aOther.mDevice) : aOther.mDevice != null){
			return false;		
		}
		if(this.mDirectory != null ? !this.mDirectory.equals(aOther.mDirectory) : aOther.mDirectory != null){
			return false;		
		}
		if(this.mIssueGUID != null ? !this.mIssueGUID.equals(aOther.mIssueGUID) : aOther.mIssueGUID != null){
			return false;		
		}
		if(this.mIssueLongDescription != null ? !this.mIssueLongDescription.equals(aOther.mIssueLongDescription) : aOther.mIssueLongDescription != null){
			return false;		
		}
		if(this.mIssueShortDescription != null ? !this.mIssueShortDescription.equals(aOther.mIssueShortDescription) : aOther.mIssueShortDescription != null){
			return false;		
		}
		if(this.mMIBPath != null ? !this.mMIBPath.equals(aOther.mMIBPath) : aOther.mMIBPath != null){
			return false;		
		}
		// Enum constants are singletons, so comparing with != is enough and also handles null on
		// either side.
		if(this.mNavigationType != aOther.mNavigationType){
			return false;		
		}
		if(this.mOrientation != aOther.mOrientation){
			return false;		
		}
		// List equality checks the elements pairwise with their own equals, so the same items in a
		// different order are unequal.
		if(this.mOverlays != null ? !this.mOverlays.equals(aOther.mOverlays) : aOther.mOverlays != null){
			return false;		
		}
		if(this.mPlaylistMedia != null ? !this.mPlaylistMedia.equals(aOther.mPlaylistMedia) : aOther.mPlaylistMedia != null){
			return false;		
		}
		if(this.mReleasedAt != null ? !this.mReleasedAt.equals(aOther.mReleasedAt) : aOther.mReleasedAt != null){
			return false;		
		}
		if(this.mSlug != null ? !this.mSlug.equals(aOther.mSlug) : aOther.mSlug != null){
			return false;		
		}
		if(this.mTOC != null ? !this.mTOC.equals(aOther.mTOC) : aOther.mTOC != null){
			return false;		
		}
		if(this.mTitle != null ? !this.mTitle.equals(aOther.mTitle) : aOther.mTitle != null){
			return false;		
		}
		if(this.mVersion != null ? !this.mVersion.equals(aOther.mVersion) : aOther.mVersion != null){
			return false;		
		}
		if(this.mVerticalHeights != null ? !this.mVerticalHeights.equals(aOther.mVerticalHeights) : aOther.mVerticalHeights != null){
			return false;		
		}
		if(this.mVerticals != null ? !this.mVerticals.equals(aOther.mVerticals) : aOther.mVerticals != null){
			return false;		
		}
		if(this.mSearchEnable != aOther.mSearchEnable){
			return false;
		}
				
		return true;
	}
	
	/**
	 * Scans only mVerticals, not the overlays or the TOC, and returns the name of the first
	 * vertical whose link equals pLink. It returns null when no vertical matches.
	 */
	public String getVerticalNameFromLink(final String pLink){
		for(final VerticalListElement vertical : mVerticals){
			if(vertical.getLink().equals(pLink)){
				return vertical.getName();
			}
		}
		
		return null;
	}
	
	@Override
	public int hashCode() {
		// Starts from the hot zone bitmask and folds every field in with the usual multiply-by-31
		// step, using 0 for nulls. Because it covers the same fields as equals, equal issues
		// always hash alike.
		int resultHash = mHotZonesFlag;
		resultHash = 31 * resultHash + (mBrand != null ? mBrand.hashCode() : 0);
		resultHash = 31 * resultHash + (mDirectory != null ? mDirectory.hashCode() : 0);
		resultHash = 31 * resultHash + (mIssueGUID != null ? mIssueGUID.hashCode(): 0);
		resultHash = 31 * resultHash + (mIssueLongDescription != null ? mIssueLongDescription.hashCode() : 0);
		resultHash = 31 * resultHash + (mIssueShortDescription != null ? mIssueShortDescription.hashCode() : 0);
		resultHash = 31 * resultHash + (mVersion != null ? mVersion.hashCode() : 0);
		resultHash = 31 * resultHash + (mDevice != null ? mDevice.hashCode(): 0);
		resultHash = 31 * resultHash + (mTitle != null ? mTitle.hashCode(): 0);
		resultHash = 31 * resultHash + (mDescription != null ? mDescription.hashCode(): 0);
		resultHash = 31 * resultHash + (mSlug != null ? mSlug.hashCode(): 0);
		resultHash = 31 * resultHash + (mBaseAssetsUrl != null ? mBaseAssetsUrl.hashCode(): 0);
		resultHash = 31 * resultHash + (mReleasedAt != null ? mReleasedAt.hashCode(): 0);
		resultHash = 31 * resultHash + mOrientation;
		resultHash = 31 * resultHash + (mLongPressOnly ? 1 : 0);
		resultHash = 31 * resultHash + (mIssueNavigationIndicatorsDisabled ? 1 : 0);
		resultHash = 31 * resultHash + (mDeckViewSlideIndicatorsDisabled ? 1 : 0) ;
		resultHash = 31 * resultHash + mTocWidth;
		resultHash = 31 * resultHash + mTocHeight;
		resultHash = 31 * resultHash + mIssueHeight;
		resultHash = 31 * resultHash + mIssueWidth;
		resultHash = 31 * resultHash + (mVerticals != null ? mVerticals.hashCode() : 0);
		resultHash = 31 * resultHash + (mVerticalHeights != null ? mVerticalHeights.hashCode() : 0);
		resultHash = 31 * resultHash + (mOverlays != null ? mOverlays.hashCode() : 0);
		resultHash = 31 * resultHash + (mNavigationType != null ? mNavigationType.hashCode() : 0);
		resultHash = 31 * resultHash + (mJumpLinkAnimationDisabled ? 1 : 0);
		resultHash = 31 * resultHash + (mMIBPath != null ? mMIBPath.hashCode() : 0);
		// Both 0.0f and -0.0f contribute 0 here. Those two values are unequal under equals, but
		// unequal objects may still share a hash.
		resultHash = 31 * resultHash + (mHotZoneMargin != 0 ? Float.floatToIntBits(mHotZoneMargin) : 0);
		resultHash = 31 * resultHash + (mTOC != null ? mTOC.hashCode() : 0);
		resultHash = 31 * resultHash + (mCompactVerticals ? 1 : 0);
		resultHash = 31 * resultHash + (mBookmarksEnabled ? 1 : 0);
		resultHash = 31 * resultHash + (mPlaylistMedia != null ? mPlaylistMedia.hashCode() : 0);
		resultHash = 31 * resultHash + (mSearchEnable ? 1 : 0);		
		return resultHash;
	}
	
	/**
	 * 
	 * @param pDevice device descriptor; its second '_'-separated part holds the issue height and width as "HxW"
	 */
	public void setDevice(final String pDevice, final DisplayMetrics pDisplayMetrics){
		// The device string is kept as given even when parsing its dimensions fails part-way
		// through.
		this.mDevice = pDevice;
						
		if(mDevice != null && mDevice.length() > 0){
			
			LogUtils.d("Issue", "device: " + mDevice);
			
			// Example: "phone_1024x768" splits on '_' into "phone" and "1024x768". The second
			// token splits on 'x', giving a height of 1024 and a width of 768, in that order.
			TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('_');
            splitter.setString(mDevice);

            int i = 0;
            
            // i counts tokens, so only the token at index 1 is parsed. With fewer than two tokens,
            // the previous height and width are kept.
            for (String val : splitter) {
            	if(i == 1){
            		// If the token has no 'x', reading dimensions[1] throws
            		// ArrayIndexOutOfBoundsException. If either part is not a number,
            		// Integer.valueOf throws NumberFormatException.
            		final String[] dimensions = val.split("x");
            		this.mIssueHeight = Integer.valueOf(dimensions[0]);
            		this.mIssueWidth  = Integer.valueOf(dimensions[1]);
            	}
            	
            	i++;
            }
		}
		
		/**
		 * <p>Without a device type, fall back to the default issue dimensions.</p>
		 */
		else{
			// This also overwrites any dimensions parsed from an earlier call, so clearing the
			// device string returns the issue to 1024 by 768.
			this.mIssueHeight = 1024;
			this.mIssueWidth  = 768;
		}
		
	}

	
	@Override
	public String toString() {
		// Prints only part of the state. Navigation type, hot zone settings, TOC, playlist, MIB
		// path and vertical heights are not included.
		return "Issue [mBrand="
				+ mBrand + ", mDirectory=" + mDirectory + ", mIssueGUID="
				+ mIssueGUID + ", mIssueLongDescription="
				+ mIssueLongDescription + ", mIssueShortDescription="
				+ mIssueShortDescription + ", mVersion=" + mVersion
				+ ", mDevice=" + mDevice + ", mTitle=" + mTitle
				+ ", mDescription=" + mDescription
				+ ", mSlug=" + mSlug + ", mBaseAssetsUrl=" + mBaseAssetsUrl
				+ ", mReleasedAt=" + mReleasedAt
				+ ", mOrientation=" + mOrientation + ", mLongPressOnly="
				+ mLongPressOnly + ", mIssueNavigationIndicatorsDisabled="
				+ mIssueNavigationIndicatorsDisabled
				+ ", mDeckViewSlideIndicatorsDisabled="
				+ mDeckViewSlideIndicatorsDisabled + ", mTocWidth=" + mTocWidth
				+ ", mTocHeight=" + mTocHeight + ", mIssueHeight="
				+ mIssueHeight + ", mIssueWidth=" + mIssueWidth
				+ ", mOverlays=" + mOverlays
				+ ", mSearchEnable=" + mSearchEnable
				+ ", mVerticals=" + mVerticals + "]";
	}
	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written into the parcel.
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.mBrand);
		out.writeString(this.mDirectory);
		out.writeString(this.mIssueGUID);
		out.writeString(this.mIssueLongDescription);
		out.writeString(this.mIssueShortDescription);
		out.writeString(this.mVersion);
		out.writeString(this.mDevice);
		out.writeString(this.mTitle);
		out.writeString(this.mDescription);
		out.writeString(this.mSlug);
		out.writeString(this.mBaseAssetsUrl);
		out.writeString(this.mReleasedAt);
		out.writeInt(this.mOrientation);
		out.writeString(this.mMIBPath);
		out.writeByte((byte) (this.mLongPressOnly ? 0x01 : 0x00));
		out.writeByte((byte) (this.mIssueNavigationIndicatorsDisabled ? 0x01 : 0x00));
		out.writeByte((byte) (this.mDeckViewSlideIndicatorsDisabled ? 0x01 : 0x00));
		out.writeInt(this.mTocWidth);
		out.writeInt(this.mTocHeight);
		out.writeInt(this.mIssueHeight);
		out.writeInt(this.mIssueWidth);
		// writeList requires every element to be a type that Parcel can write, such as a
		// Parcelable or a Float. The matching reads use readArrayList.
		out.writeList(this.mVerticals);
		out.writeList(this.mVerticalHeights);
		out.writeList(this.mOverlays);
		// Delegated to a helper, and readFromParcel expects its output as a presence byte
		// followed, when the value is not null, by the constant's name.
		MIBUtils.checkAndWriteEnum(mNavigationType, out);
		out.writeByte((byte) (mJumpLinkAnimationDisabled ? 0x01: 0x00));
		out.writeFloat(mHotZoneMargin);
		// writeParcelable also handles a null TOC, which the matching readParcelable turns back
		// into null.
		out.writeParcelable(mTOC, flags);
		out.writeByte((byte) (mCompactVerticals ? 0x01: 0x00));
		out.writeByte((byte) (mBookmarksEnabled ? 0x01: 0x00));
		out.writeList(mPlaylistMedia);
		out.writeByte((byte) (mSearchEnable ? 0x01: 0x00));
		out.writeInt(mHotZonesFlag);
	}
	
	/**
	 * Android looks up this static field to rebuild issues. newArray lets it create typed arrays
	 * of issues.
	 */
	public static final Parcelable.Creator<MIBIssue> CREATOR
    		= new Parcelable.Creator<MIBIssue>() {
				
				@Override
				public MIBIssue[] newArray(int size) {
					return new MIBIssue[size];
				}
				
				@Override
				public MIBIssue createFromParcel(Parcel source) {
					return new MIBIssue(source);
				}
			};
			
			
	/**
	 * Skips the public constructor, so every list and field comes from the parcel rather than from
	 * fresh defaults.
	 */
	private MIBIssue(final Parcel pIn){
		readFromParcel(pIn);
	}	
	
	public void addPlaylistMedia(final PlaylistItem pMedia){
		mPlaylistMedia.add(pMedia);
	}
			
	public String getBaseAssetsUrl(){
		return mBaseAssetsUrl;
	}			
	
	public String getBrand() {
		return mBrand;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getDevice() {
		return mDevice;
	}

	public String getDirectory() {
		return mDirectory;
	}
	
	/**
	 * @return the navigation type of the issue, or null if none was set
	 */
	public NavigationType getNavigationType(){
		return mNavigationType;
	}
	
	/**
	 * Returns the flags that indicate the state of the hot zones.
	 * @return flags for the hot zone (stored as a bitmask).
	 */
	public int getHotZoneFlags(){
		return mHotZonesFlag;	
	}
	
	/**
	 * Returns the margin set for the navigation hot zones
	 * @return the hot zone margin
	 */
	public float getHotZoneMargin(){
		return mHotZoneMargin;
	}
		
	public String getIssueGUID() {
		return mIssueGUID;
	}

	public int getIssueHeight() {
		return mIssueHeight;
	}

	public String getIssueLongDescription() {
		return mIssueLongDescription;
	}

	public String getIssueShortDescription() {
		return mIssueShortDescription;
	}

	public int getIssueWidth() {
		return mIssueWidth;
	}
	
	public boolean getLongPressOnly(){
		return mLongPressOnly;
	}
	
	public String getMIBPath() {
		return mMIBPath;
	}
	
	/**
	 * Retrieves the overlay elements of the issue
	 *
	 */
	public ArrayList<VerticalListElement> getOverlay() {		
		return mOverlays;
	}
	
	public List<PlaylistItem> getPlaylistMedia(){
		// The view cannot be modified, but it stays backed by the internal list, so items added
		// later through addPlaylistMedia appear in it.
		return Collections.unmodifiableList(mPlaylistMedia);
	}	

	public String getReleasedAt() {
		return mReleasedAt;
	}
	
	public String getSlug(){
		return mSlug;
	}
	
	/**
	 * Returns the descriptor for a table of contents page
	 * @return Vertical item for a potential TOC page
	 */
	public VerticalListElement getTOC(){
		return mTOC;
	}
	
	public String getTitle() {
		return mTitle;
	}

	public int getTocHeight() {
		return mTocHeight;
	}

	public int getTocWidth() {
		return mTocWidth;
	}

	public String getVersion() {
		return mVersion;
	}

	public ArrayList<Float> getVerticalHeightList() {
		// Returns the live list, not a copy.
		return mVerticalHeights;
	}
	
	public ArrayList<VerticalListElement> getVerticalList(){

		// Returns the live list, so changes made here also affect getVerticalNameFromLink and
		// equals.
		return mVerticals;
	}

	public boolean hasPlaylistMedia(){
		return !mPlaylistMedia.isEmpty();
	}
	
	/**
	 * Returns whether or not the MIBIssue has a table of contents (TOC) item.
	 * @return true if a table of contents is set, false otherwise. 
	 */
	public boolean hasTOC(){
		return mTOC != null;
	}	
	
	public boolean isBookmarksEnabled() {
		return mBookmarksEnabled;
	}

	public boolean isDeckViewSlideIndicatorsDisabled() {
		return mDeckViewSlideIndicatorsDisabled;
	}
	
	/**
	 * Indicates whether the hot zone indicated by @param flag is enabled in the
	 * issue.
	 * @param flag the hot zone to check against.
	 * @return true if the flag is set (representing the hot zone), false otherwise
	 */
	public boolean isHotZoneFlagSet(final int flag){		
		// Returns true if any bit of flag is set in the mask. With a mask of 0x02, passing
		// TOP|LEFT (0x03) gives true, and HOTZONE_NONE always gives false.
		return (flag & mHotZonesFlag) != 0;
	}

	public boolean isIssueNavigationIndicatorsDisabled() {
		return mIssueNavigationIndicatorsDisabled;
	}

	public boolean isJumpLinkAnimationDisabled(){
		return mJumpLinkAnimationDisabled;
	}
	
	public boolean isSearchEnable() {
		return mSearchEnable;
	}

	public boolean isVerticalsCompact() {
		return mCompactVerticals;
	}
	
	public void setBaseAssetsUrl(String baseAssetsUrl) {
		this.mBaseAssetsUrl = baseAssetsUrl;
	}

	public void setBookmarksEnabled(boolean bookmarksEnabled) {
		this.mBookmarksEnabled = bookmarksEnabled;
	}
	
	public void setBrand(String brand) {
		this.mBrand = brand;
	}

	public void setCompactVerticals(boolean compactVerticals) {
		this.mCompactVerticals = compactVerticals;
	}
	
	public void setDeckViewSlideIndicatorsDisabled(boolean deckViewSlideIndicatorsDisabled) {
		mDeckViewSlideIndicatorsDisabled = deckViewSlideIndicatorsDisabled;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}
	
	public void setDirectory(String directory) {
		this.mDirectory = directory;
	}

	/**
	 * Sets the flags necessary to add hot zones and returns the bitmask
	 * @param pFlag the flags to set
	 * @return the set bitmask
	 */
	public int setHotZoneFlag(final int pFlag){
		// Bits can only be added: after setting 0x01 and then 0x04, the result is 0x05. Passing
		// HOTZONE_NONE leaves the mask unchanged, and no shown method clears a bit.
		mHotZonesFlag |= pFlag;
		return mHotZonesFlag;
	}
	
	/**
	 * 
	 * Sets the margin used for the navigation hot zones
	 */
	public void setHotZoneMargin(final float pMargin){
		// Stored as given. Changing the margin also changes equals and hashCode.
		mHotZoneMargin = pMargin;
	}
	
	public void setIssueGUID(String GUID) {
		this.mIssueGUID = GUID;
	}

	public void setIssueLongDescription(String longDescription) {
		this.mIssueLongDescription = longDescription;
	}
	
	public void setIssueNavigationIndicatorsDisabled(boolean issueNavigationIndicatorsDisabled) {
		mIssueNavigationIndicatorsDisabled = issueNavigationIndicatorsDisabled;
	}

	public void setIssueShortDescription(String shortDescription) {
		this.mIssueShortDescription = shortDescription;
	}
	
	public void setJumpLinkAnimationDisabled(boolean jumpLinkAnimationDisabled){
		mJumpLinkAnimationDisabled = jumpLinkAnimationDisabled;
	}
	
	public void setLongPressOnly(boolean longPressOnly){
		this.mLongPressOnly = longPressOnly;
	}
	
	public void setMIBPath(final String pMIBPath){		
		mMIBPath = pMIBPath;
	}

	public void setNavigationType(NavigationType navigationType){
		// Null is accepted and means no navigation type, which the parcel format records with its
		// presence byte.
		this.mNavigationType = navigationType;
	}
	
	public int getOrientation() {
		return mOrientation;
	}

	public void setOrientation(final int pOrientation) {
		this.mOrientation = pOrientation;
	}

	public void setReleasedAt(String releasedAt) {
		this.mReleasedAt = releasedAt;
	}
	
	public void setSearchEnable(final boolean pSearch) {
		this.mSearchEnable = pSearch;
	}
	
	public void setSlug(final String slug){
		this.mSlug = slug;
	}
	
	public void setTOC(final VerticalListElement pTOC){
		// A null TOC makes hasTOC return false.
		mTOC = pTOC;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public void setTocHeight(int tocHeight) {
		this.mTocHeight = tocHeight;
	}

	public void setTocWidth(int tocWidth) {
		this.mTocWidth = tocWidth;
	}

	public void setVersion(final String pVersion) {
		this.mVersion = pVersion;
	}	

}
