/*
 * Holds the layout description of one block: its kind, size, margins, pinning and snap settings,
 * optional popup info, zoom and content extents, slideshow offsets, an optional transition and its
 * item list. Static parsers turn attribute strings into the int constants declared here, falling
 * back to the zero-valued NONE or UNKNOWN constant for null or unrecognised text. The object moves
 * between Android components as a Parcelable, so writeToParcel and readFromParcel must handle the
 * same fields in the same order.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class Block implements Parcelable {

    //BlockType constant values
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_MEDIA = 2;
    public static final int TYPE_HTML = 3;
    public static final int TYPE_POPUP = 4;
    public static final int TYPE_SPACER = 5;
    public static final int TYPE_SLIDESHOW = 6;
    public static final int TYPE_IMAGESEQUENCE = 7;
    public static final int TYPE_AD = 8;

    /**
     * Source retention means these IntDef groups only guide lint checks at compile time; the
     * fields and setters below take plain int, so at runtime any int is accepted and stored
     * unchanged.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TYPE_UNKNOWN, TYPE_IMAGE, TYPE_MEDIA, TYPE_HTML, TYPE_POPUP, TYPE_SPACER, TYPE_SLIDESHOW, TYPE_IMAGESEQUENCE, TYPE_AD})
    public @interface BlockType {
    }

    //PinningEdge constant values
    public static final int PINNING_EDGE_NONE = 0;
    public static final int PINNING_EDGE_LEFT = 1;
    public static final int PINNING_EDGE_RIGHT = 2;
    public static final int PINNING_EDGE_TOP = 3;
    public static final int PINNING_EDGE_BOTTOM = 4;
    public static final int PINNING_EDGE_CENTER = 5;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({PINNING_EDGE_NONE, PINNING_EDGE_LEFT, PINNING_EDGE_RIGHT, PINNING_EDGE_TOP, PINNING_EDGE_BOTTOM, PINNING_EDGE_CENTER})
    public @interface PinningEdge {
    }

    //Pinning constant values
    public static final int PINNING_NONE = 0;
    public static final int PINNING_LEFT = 1;
    public static final int PINNING_OUTER_LEFT = 2;
    public static final int PINNING_RIGHT = 3;
    public static final int PINNING_OUTER_RIGHT = 4;
    public static final int PINNING_TOP = 5;
    public static final int PINNING_OUTER_TOP = 6;
    public static final int PINNING_BOTTOM = 7;
    public static final int PINNING_OUTER_BOTTOM = 8;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({PINNING_NONE, PINNING_LEFT, PINNING_OUTER_LEFT, PINNING_RIGHT, PINNING_OUTER_RIGHT, PINNING_TOP, PINNING_OUTER_TOP, PINNING_BOTTOM, PINNING_OUTER_BOTTOM})
    public @interface Pinning {
    }

    //Snap constant values
    public static final int SNAP_NONE = 0;
    public static final int SNAP_TOP = 1;
    public static final int SNAP_INNER_TOP = 2;
    public static final int SNAP_OUTER_TOP = 3;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SNAP_NONE, SNAP_TOP, SNAP_INNER_TOP, SNAP_OUTER_TOP})
    public @interface SnapType {
    }

    private String mId;
    private int mType;
    private int mHeight;
    private int mWidth;
    /**
     * Starts at -1 in the public constructor, while the other sizes and margins start at 0.
     */
    private int mHangOffset;
    private int mMarginRight;
    private int mMarginLeft;
    private int mMarginTop;
    private int mMarginBottom;
    private int mSnapType;
    private int mPinning;
    private int mVerticalPinning;
    private int mPinningEdge;
    private int mVerticalPinningEdge;
    private PopupInfo mPopupInfo;
    private int mBackgroundColor;

    /**
     * This group is not assigned in the public constructor, so a new Block holds Java defaults
     * here: 0f zoom, false pagination and zero content size, initial frame and calculated top
     * margin; isPanningBlock therefore reports false until sizes are set.
     */
    private float mMaxZoom;
    private boolean mIsPaginatedContent;
    private int mContentWidth;
    private int mContentHeight;
    private int mInitialX;
    private int mInitialY;
    private int mInitialWidth;
    private int mInitialHeight;
    private int mCalculatedTopMargin;

    private int mSlideShowOffsetX;  // defines an additional offset for content inside a Slideshow

    private int mSlideShowOffsetY;

    private boolean mHideScrollbar;
    /**
     * Null means no transition; hasTransition and the parcel presence byte both test this.
     */
    private Transition mTransition;

    /**
     * The public constructor starts this as an empty list; setBlockItemList stores whatever
     * reference it gets and the getter returns that same list, not a copy, so edits through either
     * side show up in the block.
     */
    private ArrayList<AbstractBlockItem> mBlockItemList;

    private String mSlideIndex = null;

    /**
     * Each field here gets the value Java would give it anyway, except mHangOffset, which becomes
     * -1, and mBlockItemList, which gets a fresh empty list.
     */
    public Block() {
        mId = null;
        mType = TYPE_UNKNOWN;
        mHeight = 0;
        mWidth = 0;
        mHangOffset = -1;
        mMarginLeft = 0;
        mMarginTop = 0;
        mMarginRight = 0;
        mMarginBottom = 0;
        mSnapType = SNAP_NONE;
        mPinning = PINNING_NONE;
        mVerticalPinning = PINNING_NONE;
        mPinningEdge = PINNING_EDGE_NONE;
        mVerticalPinningEdge = PINNING_EDGE_NONE;
        mPopupInfo = null;
        mBackgroundColor = 0;

        mSlideShowOffsetX = 0;
        mSlideShowOffsetY = 0;
        mTransition = null;

        mBlockItemList = new ArrayList<>();
    }

    /**
     * Maps a type name to a TYPE_ constant; null or unmatched text gives TYPE_UNKNOWN. The first
     * four names ignore case, so "IMAGE" and "image" both yield TYPE_IMAGE.
     */
    public static int getBlockTypeFromString(String typeString) {
        if (typeString != null) {
            if (typeString.equalsIgnoreCase("image")) {
                return TYPE_IMAGE;
            } else if (typeString.equalsIgnoreCase("media")) {
                return TYPE_MEDIA;
            } else if (typeString.equalsIgnoreCase("html")) {
                return TYPE_HTML;
            } else if (typeString.equalsIgnoreCase("popup")) {
                return TYPE_POPUP;
            } else if (typeString.equals("spacer")) {
                return TYPE_SPACER;
            } else if (typeString.equals("slideshow")) {
                return TYPE_SLIDESHOW;
            } else if (typeString.equals("imagesequence")) {
                return TYPE_IMAGESEQUENCE;
            } else if (typeString.equals("ad")) {
                return TYPE_AD;
            }
        }

        return TYPE_UNKNOWN;
    }

    /**
     * Case-insensitive lookup, so "Center" gives PINNING_EDGE_CENTER; null, empty or other text
     * yields PINNING_EDGE_NONE.
     */
    public static int getPinningEdgeFromString(String pinningEdge) {
        if (pinningEdge != null) {
            if (pinningEdge.equalsIgnoreCase("left")) {
                return PINNING_EDGE_LEFT;
            } else if (pinningEdge.equalsIgnoreCase("right")) {
                return PINNING_EDGE_RIGHT;
            } else if (pinningEdge.equalsIgnoreCase("top")) {
                return PINNING_EDGE_TOP;
            } else if (pinningEdge.equalsIgnoreCase("bottom")) {
                return PINNING_EDGE_BOTTOM;
            } else if (pinningEdge.equalsIgnoreCase("center")) {
                return PINNING_EDGE_CENTER;
            }
        }

        return PINNING_EDGE_NONE;
    }

    /**
     * Matches hyphenated names such as "outer-left" without regard to case; "outerleft" or
     * "outer_left" do not match and yield PINNING_NONE, as does null.
     */
    public static int getPinningFromString(String pinning) {
        if (pinning != null) {
            if (pinning.equalsIgnoreCase("left")) {
                return PINNING_LEFT;
            } else if (pinning.equalsIgnoreCase("outer-left")) {
                return PINNING_OUTER_LEFT;
            } else if (pinning.equalsIgnoreCase("right")) {
                return PINNING_RIGHT;
            } else if (pinning.equalsIgnoreCase("outer-right")) {
                return PINNING_OUTER_RIGHT;
            } else if (pinning.equalsIgnoreCase("top")) {
                return PINNING_TOP;
            } else if (pinning.equalsIgnoreCase("outer-top")) {
                return PINNING_OUTER_TOP;
            } else if (pinning.equalsIgnoreCase("bottom")) {
                return PINNING_BOTTOM;
            } else if (pinning.equalsIgnoreCase("outer-bottom")) {
                return PINNING_OUTER_BOTTOM;
            }
        }

        return PINNING_NONE;
    }

    /**
     * Only three names are recognised, case-insensitively; anything else, including null, gives
     * SNAP_NONE, which makes hasSnapType return false.
     */
    public static int getSnapTypeFromString(String snap) {
        if (snap != null) {
            if (snap.equalsIgnoreCase("top")) {
                return SNAP_TOP;
            } else if (snap.equalsIgnoreCase("inner-top")) {
                return SNAP_INNER_TOP;
            } else if (snap.equalsIgnoreCase("outer-top")) {
                return SNAP_OUTER_TOP;
            }
        }

        return SNAP_NONE;
    }

    /**
     * Reads fields in exactly the sequence writeToParcel wrote them; a parcel carries no field
     * names, so adding, removing or reordering a field on one side alone shifts every later read
     * and corrupts the block.
     */
    private void readFromParcel(Parcel in) {
        mId = in.readString();
        mType = in.readInt();
        mHeight = in.readInt();
        mWidth = in.readInt();
        mHangOffset = in.readInt();
        mMarginLeft = in.readInt();
        mMarginTop = in.readInt();
        mMarginRight = in.readInt();
        mMarginBottom = in.readInt();
        mSnapType = in.readInt();
        mPinning = in.readInt();
        mVerticalPinning = in.readInt();
        mPinningEdge = in.readInt();
        mVerticalPinningEdge = in.readInt();

        // The class loader lets Parcel instantiate the PopupInfo type; a null written by
        // writeParcelable comes back as null, leaving getPopupId returning null.
        mPopupInfo = in.readParcelable(PopupInfo.class.getClassLoader());
        mBackgroundColor = in.readInt();

        mMaxZoom = in.readFloat();
        // Booleans travel as one byte, 1 or 0, and any positive byte reads back as true.
        mIsPaginatedContent = in.readByte() > 0;
        mContentWidth = in.readInt();
        mContentHeight = in.readInt();
        mInitialX = in.readInt();
        mInitialY = in.readInt();
        mInitialWidth = in.readInt();
        mInitialHeight = in.readInt();
        mCalculatedTopMargin = in.readInt();

        mSlideShowOffsetX = in.readInt();
        mSlideShowOffsetY = in.readInt();

        mHideScrollbar = in.readByte() > 0;

        // A leading byte says whether a transition follows; only when it is positive are easing,
        // effect and target read, matching the three values writeToParcel emits. A zero byte
        // leaves mTransition null.
        if (in.readByte() > 0) {
            mTransition = new Transition();
            mTransition.setEasing(in.readInt());
            mTransition.setEffect(in.readInt());
            mTransition.setTarget(in.readString());
        }

        // The AbstractBlockItem class loader lets Parcel rebuild each item's concrete type; the
        // result replaces the list reference instead of filling the existing one.
        mBlockItemList = in.readArrayList(AbstractBlockItem.class.getClassLoader());
    }

    /**
     * Derives a key from the block id only when popup info exists; for id "b12" the result is
     * "pop:b12", and a null id yields "pop:null" through string concatenation.
     */
    public String getPopupId() {
        if (mPopupInfo == null) {
            return null;
        }
        return "pop:" + mId;
    }

    /**
     * Arguments come in left, top, right, bottom order, which differs from the order the fields
     * are declared in, so positional callers must follow this signature.
     */
    public void setMargins(int marginLeft, int marginTop, int marginRight, int marginBottom) {
        mMarginLeft = marginLeft;
        mMarginTop = marginTop;
        mMarginRight = marginRight;
        mMarginBottom = marginBottom;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeInt(mType);
        dest.writeInt(mHeight);
        dest.writeInt(mWidth);
        dest.writeInt(mHangOffset);
        dest.writeInt(mMarginLeft);
        dest.writeInt(mMarginTop);
        dest.writeInt(mMarginRight);
        dest.writeInt(mMarginBottom);
        dest.writeInt(mSnapType);
        dest.writeInt(mPinning);
        dest.writeInt(mVerticalPinning);
        dest.writeInt(mPinningEdge);
        dest.writeInt(mVerticalPinningEdge);

        // The flags given to this call are passed on so PopupInfo writes itself under the same
        // conditions.
        dest.writeParcelable(mPopupInfo, flags);
        dest.writeInt(mBackgroundColor);

        dest.writeFloat(mMaxZoom);
        dest.writeByte(mIsPaginatedContent ? (byte) 1 : (byte) 0);
        dest.writeInt(mContentWidth);
        dest.writeInt(mContentHeight);
        dest.writeInt(mInitialX);
        dest.writeInt(mInitialY);
        dest.writeInt(mInitialWidth);
        dest.writeInt(mInitialHeight);
        dest.writeInt(mCalculatedTopMargin);

        dest.writeInt(mSlideShowOffsetX);
        dest.writeInt(mSlideShowOffsetY);

        dest.writeByte(mHideScrollbar ? (byte) 1 : (byte) 0);

        // A presence byte precedes the optional transition because the three primitive writes
        // alone cannot express null; readFromParcel checks this byte before reading easing, effect
        // and target.
        if (mTransition != null) {
            dest.writeByte((byte) 1);
            dest.writeInt(mTransition.getEasing());
            dest.writeInt(mTransition.getEffect());
            dest.writeString(mTransition.getTarget());
        } else {
            dest.writeByte((byte) 0);
        }

        // Each element must be something Parcel.writeList can serialise, since every item goes
        // into the same parcel after the scalar fields.
        dest.writeList(mBlockItemList);
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public ArrayList<AbstractBlockItem> getBlockItemList() {
        return mBlockItemList;
    }

    public int getCalculatedTopMargin() {
        return mCalculatedTopMargin;
    }

    public int getContentHeight() {
        return mContentHeight;
    }

    public int getContentWidth() {
        return mContentWidth;
    }

    public int getHangOffset() {
        return mHangOffset;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getId() {
        return mId;
    }

    public int getInitialHeight() {
        return mInitialHeight;
    }

    public int getInitialWidth() {
        return mInitialWidth;
    }

    public int getInitialX() {
        return mInitialX;
    }

    public int getInitialY() {
        return mInitialY;
    }

    public int getMarginBottom() {
        return mMarginBottom;
    }

    public int getMarginLeft() {
        return mMarginLeft;
    }

    public int getMarginRight() {
        return mMarginRight;
    }

    public int getMarginTop() {
        return mMarginTop;
    }

    public float getMaxZoom() {
        return mMaxZoom;
    }

    public int getPinning() {
        return mPinning;
    }

    public int getPinningEdge() {
        return mPinningEdge;
    }

    public PopupInfo getPopupInfo() {
        return mPopupInfo;
    }

    public String getSlideIndex() {
        return mSlideIndex;
    }

    public int getSlideShowOffsetX() {
        return mSlideShowOffsetX;
    }

    public int getSlideShowOffsetY() {
        return mSlideShowOffsetY;
    }

    public int getSnapType() {
        return mSnapType;
    }

    public Transition getTransition() {
        return mTransition;
    }

    public int getType() {
        return mType;
    }

    public int getVerticalPinning() {
        return mVerticalPinning;
    }

    public int getVerticalPinningEdge() {
        return mVerticalPinningEdge;
    }

    public int getWidth() {
        return mWidth;
    }

    /**
     * Zero is SNAP_NONE, so this is true for any other stored value, including ints outside the
     * SnapType set.
     */
    public boolean hasSnapType() {
        return mSnapType != 0;
    }

    public boolean hasTransition() {
        return mTransition != null;
    }

    public boolean hideScrollbar() {
        return mHideScrollbar;
    }

    public boolean isPaginatedContent() {
        return mIsPaginatedContent;
    }

    /**
     * True when content is larger than the block's inner area in either direction. Example: width
     * 300 with left and right margins of 10 leaves 280, so content width 300 exceeds it and the
     * block pans; content width 280 does not, since equality never counts.
     */
    public boolean isPanningBlock() {
        return mContentWidth > (mWidth - (mMarginLeft + mMarginRight)) || mContentHeight > (mHeight - (mMarginTop + mMarginBottom));
    }

    public void setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
    }

    public void setBlockItemList(ArrayList<AbstractBlockItem> blockItemList) {
        mBlockItemList = blockItemList;
    }

    public void setCalculatedTopMargin(int calculatedTopMargin) {
        mCalculatedTopMargin = calculatedTopMargin;
    }

    public void setContentHeight(int contentHeight) {
        mContentHeight = contentHeight;
    }

    public void setContentWidth(int contentWidth) {
        mContentWidth = contentWidth;
    }

    public void setHangOffset(int hangOffset) {
        mHangOffset = hangOffset;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public void setHideScrollbar(boolean hideScrollbar) {
        mHideScrollbar = hideScrollbar;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setInitialHeight(int initialHeight) {
        mInitialHeight = initialHeight;
    }

    public void setInitialWidth(int initialWidth) {
        mInitialWidth = initialWidth;
    }

    public void setInitialX(int initialX) {
        mInitialX = initialX;
    }

    public void setInitialY(int initialY) {
        mInitialY = initialY;
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    public void setPagedContent(boolean pagedContent) {
        mIsPaginatedContent = pagedContent;
    }

    public void setPinning(int pinning) {
        mPinning = pinning;
    }

    public void setPinningEdge(int pinningEdge) {
        mPinningEdge = pinningEdge;
    }

    public void setPopupInfo(PopupInfo popupInfo) {
        mPopupInfo = popupInfo;
    }

    public void setSlideIndex(String slideIndex) {
        mSlideIndex = slideIndex;
    }

    public void setSlideShowOffsetX(int slideShowOffsetX) {
        mSlideShowOffsetX = slideShowOffsetX;
    }

    public void setSlideShowOffsetY(int slideShowOffsetY) {
        mSlideShowOffsetY = slideShowOffsetY;
    }

    public void setSnapType(int snapType) {
        mSnapType = snapType;
    }

    public void setTransition(Transition transition) {
        mTransition = transition;
    }

    public void setType(int type) {
        mType = type;
    }

    public void setVerticalPinning(int verticalPinning) {
        mVerticalPinning = verticalPinning;
    }

    public void setVerticalPinningEdge(int verticalPinningEdge) {
        mVerticalPinningEdge = verticalPinningEdge;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    /**
     * Parcel uses this to rebuild a Block, delegating to the private constructor that runs
     * readFromParcel.
     */
    public static final Parcelable.Creator<Block> CREATOR = new Parcelable.Creator<Block>() {
        public Block createFromParcel(Parcel in) {
            return new Block(in);
        }

        public Block[] newArray(int size) {
            return new Block[size];
        }
    };

    /**
     * Skips the public constructor, so mHangOffset and the item list take whatever the parcel
     * holds instead of -1 and a fresh empty list.
     */
    private Block(Parcel in) {
        readFromParcel(in);
    }
}
