/*
 * Holds one vertical's settings and content: ids, flags, sharing data, colours, device size, a
 * deck/tower pair plus an alternative pair, and two string-keyed maps of Block. It crosses Android
 * component boundaries as a Parcelable, so writeToParcel and readFromParcel must handle the
 * parcelled fields in one shared order, with a flag byte before each map so a null map comes back
 * as null. When dual layout is on, getActiveDeck and getActiveTower pick the alternative pair in
 * landscape. The visit methods walk the block items of whichever pair is active. setDevice derives
 * height and width from the device string.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.net.URL;
import java.util.HashMap;
import java.util.Set;

public class Vertical implements Parcelable {

    /**
     * Returns the deck to be displayed. Handles automatically alternative deck / tower for dual layout.
     */
    @Nullable
    public Deck getActiveDeck() {
        if (mIsDualLayout) {
            // Example: dual layout with mLayoutOrientation equal to ORIENTATION_LANDSCAPE returns
            // mAltDeck, and any other orientation value returns mDeck; the result is null if the
            // chosen deck was never set.
            return (mLayoutOrientation == Configuration.ORIENTATION_LANDSCAPE) ? mAltDeck : mDeck;
        } else {
            // Without dual layout the orientation is ignored, so mAltDeck is never returned.
            return mDeck;
        }
    }

    /**
     * Returns the tower to be displayed. Handles automatically alternative deck / tower for dual layout.
     */
    @Nullable
    public Tower getActiveTower() {
        if (mIsDualLayout) {
            // Same rule as getActiveDeck, so an active deck and tower always come from the same
            // pair for a given orientation.
            return (mLayoutOrientation == Configuration.ORIENTATION_LANDSCAPE) ? mAltTower : mTower;
        } else {
            return mTower;
        }
    }

    private String mVerticalId = null;
    private String mArticleId = null;
    private String mArticlePart = null;
    private boolean mIsTOC = false;
    private boolean mIncludeInIssuePreview = false;
    private boolean mSharingEnabled = false;
    private URL mSharingUrl = null;
    private String mCustomSharingUrl = null;
    private String mVerticalCustomSharingUrl = null;
    private boolean mTowerFollowsDeck = false;
    private boolean mDoubleTapEnabled = false;
    /**
     * Separate from mLayoutOrientation; the active deck and tower selection reads only
     * mLayoutOrientation.
     */
    private int mOrientation = 0;
    private int mBackgroundColor = 0;
    private int mKnockbackColor = 0;
    private float mKnockbackAlpha = 0;
    private boolean hasKnockback = false;
    private String mMibVersion;
    private String mPluginVersion;

    private boolean mOverlay;
    private boolean mBookmarkDisabled;
    private HashMap<String, Block> mClickReferenceHashMap;
    private HashMap<String, Block> mMediaReferenceHashMap;

    private String mDevice;
    /**
     * Compared against Configuration.ORIENTATION_LANDSCAPE to choose between the main and
     * alternative deck and tower.
     */
    private int mLayoutOrientation;
    /**
     * mHeight and mWidth are set only by setDevice or when unparcelling, and stay 0 until then.
     */
    private int mHeight;
    private int mWidth;
    private Tower mTower = null;
    private Deck mDeck = null;
    private boolean mIsDualLayout;
    private Tower mAltTower = null;
    private Deck mAltDeck = null;

    public Vertical() {
        // The click map starts null, so a new instance writes flag byte 0 for it when parcelled
        // until a map is set.
        setClickReferenceHashMap(null);
    }

    private Vertical(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Parcel values carry no names, so this read order must match writeToParcel exactly; reading
     * one field out of place shifts every value after it.
     */
    private void readFromParcel(Parcel in) {
        mVerticalId = in.readString();
        mArticleId = in.readString();
        mArticlePart = in.readString();
        // Each boolean takes one byte; only a positive byte reads as true, matching the 1 or 0
        // that writeToParcel writes.
        mIsTOC = in.readByte() > 0;
        mIncludeInIssuePreview = in.readByte() > 0;
        mSharingEnabled = in.readByte() > 0;
        mTowerFollowsDeck = in.readByte() > 0;
        mDoubleTapEnabled = in.readByte() > 0;
        mIsDualLayout = in.readByte() > 0;
        hasKnockback = in.readByte() > 0;
        // The URL goes through Java serialization and may be null, since writeSerializable accepts
        // null.
        mSharingUrl = (URL) in.readSerializable();
        mCustomSharingUrl = in.readString();
        mVerticalCustomSharingUrl = in.readString();
        mOrientation = in.readInt();
        mBackgroundColor = in.readInt();
        mKnockbackColor = in.readInt();
        mKnockbackAlpha = in.readFloat();
        mLayoutOrientation = in.readInt();
        mDevice = in.readString();
        mWidth = in.readInt();
        mHeight = in.readInt();
        // Passing each type's class loader lets Parcel find the right Creator; a null written by
        // writeParcelable reads back as null.
        mTower = (Tower) in.readParcelable(Tower.class.getClassLoader());
        mDeck = (Deck) in.readParcelable(Deck.class.getClassLoader());
        mAltTower = (Tower) in.readParcelable(Tower.class.getClassLoader());
        mAltDeck = (Deck) in.readParcelable(Deck.class.getClassLoader());

        // The flag byte says whether a Bundle follows; when it is 0 nothing is read and the field
        // stays null.
        boolean containsHashMap = in.readByte() > 0;
        if (containsHashMap) {
            mClickReferenceHashMap = new HashMap<>();
            // The Bundle gets Block's class loader so getParcelable can rebuild each Block value;
            // every key is copied into a fresh HashMap.
            Bundle clickRefs = in.readBundle(Block.class.getClassLoader());
            for (String key : clickRefs.keySet()) {
                mClickReferenceHashMap.put(key, (Block) clickRefs.getParcelable(key));
            }
        }
        // Same flag-then-Bundle layout, reused for the media map, which must come after the click
        // map as in writeToParcel.
        containsHashMap = in.readByte() > 0;
        if (containsHashMap) {
            mMediaReferenceHashMap = new HashMap<>();
            Bundle mediaRefs = in.readBundle(Block.class.getClassLoader());
            for (String key : mediaRefs.keySet()) {
                mMediaReferenceHashMap.put(key, (Block) mediaRefs.getParcelable(key));
            }

        }
    }

    /**
     * Writes fields in the order readFromParcel expects; any field added here must be read at the
     * same position there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mVerticalId);
        dest.writeString(mArticleId);
        dest.writeString(mArticlePart);
        dest.writeByte((byte) (mIsTOC ? 1 : 0));
        dest.writeByte((byte) (mIncludeInIssuePreview ? 1 : 0));
        dest.writeByte((byte) (mSharingEnabled ? 1 : 0));
        dest.writeByte((byte) (mTowerFollowsDeck ? 1 : 0));
        dest.writeByte((byte) (mDoubleTapEnabled ? 1 : 0));
        dest.writeByte((byte) (mIsDualLayout ? 1 : 0));
        dest.writeByte((byte) (hasKnockback ? 1 : 0));
        // URL does not implement Parcelable, so it is written as a Serializable.
        dest.writeSerializable(mSharingUrl);
        dest.writeString(mCustomSharingUrl);
        dest.writeString(mVerticalCustomSharingUrl);
        dest.writeInt(mOrientation);
        dest.writeInt(mBackgroundColor);
        dest.writeInt(mKnockbackColor);
        dest.writeFloat(mKnockbackAlpha);
        dest.writeInt(mLayoutOrientation);
        dest.writeString(mDevice);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        // flags is passed through so nested deck and tower objects apply the same write flags.
        dest.writeParcelable(mTower, flags);

        dest.writeParcelable(mDeck, flags);
        dest.writeParcelable(mAltTower, flags);
        dest.writeParcelable(mAltDeck, flags);
        Set<String> keys;
        Bundle b = null;
        // A map cannot be written as null directly here, so a 0 or 1 byte records its presence
        // ahead of the optional Bundle.
        boolean containsHashMap = mClickReferenceHashMap != null;
        dest.writeByte((byte) (containsHashMap ? 1 : 0));
        if (containsHashMap) {
            keys = mClickReferenceHashMap.keySet();
            // Each entry is copied into a Bundle under the same key; readFromParcel rebuilds a new
            // HashMap from it, so identity of the map is not preserved.
            b = new Bundle(mClickReferenceHashMap.size());
            for (String key : keys) {
                b.putParcelable(key, mClickReferenceHashMap.get(key));
            }
            dest.writeBundle(b);
        }

        containsHashMap = mMediaReferenceHashMap != null;
        // Media map uses the identical presence byte and Bundle encoding as the click map.
        dest.writeByte((byte) (containsHashMap ? 1 : 0));
        if (containsHashMap) {
            keys = mMediaReferenceHashMap.keySet();
            b = new Bundle(mMediaReferenceHashMap.size());
            for (String key : keys) {
                b.putParcelable(key, mMediaReferenceHashMap.get(key));
            }
            dest.writeBundle(b);
        }
    }

    @Override
    public int describeContents() {
        // 0 declares no special objects such as file descriptors in the parcelled data.
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR; it calls the private Parcel constructor, which
     * delegates to readFromParcel.
     */
    public static final Creator<Vertical> CREATOR = new Creator<Vertical>() {
        @Override
        public Vertical createFromParcel(Parcel in) {
            return new Vertical(in);
        }

        @Override
        public Vertical[] newArray(int size) {
            return new Vertical[size];
        }
    };

    public String getVerticalId() {
        return mVerticalId;
    }

    public void setVerticalId(String mVerticalId) {
        this.mVerticalId = mVerticalId;
    }

    public String getArticleId() {
        return mArticleId;
    }

    public void setArticleId(String mArticleId) {
        this.mArticleId = mArticleId;
    }

    public String getArticlePart() {
        return mArticlePart;
    }

    public void setArticlePart(String mArticlePart) {
        this.mArticlePart = mArticlePart;
    }

    public boolean isTOC() {
        return mIsTOC;
    }

    public void setTOC(boolean mIsTOC) {
        this.mIsTOC = mIsTOC;
    }

    public boolean isIncludedInIssuePreview() {
        return mIncludeInIssuePreview;
    }

    public void setIncludedInIssuePreview(boolean mIncludeInIssuePreview) {
        this.mIncludeInIssuePreview = mIncludeInIssuePreview;
    }

    public boolean isSharingEnabled() {
        return mSharingEnabled;
    }

    public void setSharingEnabled(boolean mSharingEnabled) {
        this.mSharingEnabled = mSharingEnabled;
    }

    public URL getSharingURL() {
        return mSharingUrl;
    }

    public void setSharingURL(URL mSharingUrl) {
        this.mSharingUrl = mSharingUrl;
    }

    public boolean towerFollowsDeck() {
        return this.mTowerFollowsDeck;
    }

    public void setTowerFollowsDeck(boolean towerFollowsDeck) {
        this.mTowerFollowsDeck = towerFollowsDeck;
    }

    public boolean isDoubleTapEnabled() {
        return this.mDoubleTapEnabled;
    }

    public void setDoubleTapEnabled(boolean doubleTapEnabled) {
        this.mDoubleTapEnabled = doubleTapEnabled;
    }

    public boolean isDualLayout() {
        return this.mIsDualLayout;
    }

    public void setDualLayout(boolean dualLayout) {
        this.mIsDualLayout = dualLayout;
    }

    public int getOrientation() {
        return this.mOrientation;
    }

    public void setOrientation(int orientation) {
        this.mOrientation = orientation;
    }

    public void setBackgroundColor(int color) {
        this.mBackgroundColor = color;
    }

    public int getBackgroundColor() {
        return this.mBackgroundColor;
    }

    public String getMibVersion() {
        return mMibVersion;
    }

    public void setMibVersion(String mibVersion) {
        this.mMibVersion = mibVersion;
    }

    public String getDevice() {
        return this.mDevice;
    }

    public void setDevice(String device) {

        this.mDevice = device;
        // Only a non-null, non-empty string is parsed; example "a_2048x1536_b" splits into "a",
        // "2048x1536", "b", and part 1 gives height 2048 and width 1536.
        if (device != null && device.length() > 0) {
            // The second '_'-separated part holds the size as "<height>x<width>"
            TextUtils.SimpleStringSplitter ssDevice = new TextUtils.SimpleStringSplitter('_');
            int position = 0;
            ssDevice.setString(this.mDevice);
            // position counts parts so that only the second part is parsed; with only one part the
            // existing height and width are kept.
            for (String devicePart : ssDevice) {
                if (position == 1) {
                    // The size part must contain 'x' with numbers on both sides, otherwise
                    // indexing size[1] or Integer.valueOf throws.
                    String[] size = devicePart.split("x");
                    mHeight = Integer.valueOf(size[0]);
                    mWidth = Integer.valueOf(size[1]);
                }
                position++;
            }
        } else {
            // A null or empty device falls back to 1024 high by 768 wide.
            mHeight = 1024;
            mWidth = 768;
        }
    }

    public int getWidth() {
        return this.mWidth;
    }

    public int getHeight() {
        return this.mHeight;
    }

    public boolean hasKnockback() {
        return hasKnockback;
    }

    public void setHasKnockBack(boolean hasKnockBack) {
        this.hasKnockback = hasKnockBack;
    }

    public int getKnockbackColor() {
        return mKnockbackColor;
    }

    public void setKnockbackColor(int knockbackColor) {
        this.mKnockbackColor = knockbackColor;
    }

    public float getKnockbackAlpha() {
        return mKnockbackAlpha;
    }

    public void setKnockbackAlpha(float knockbackAlpha) {
        this.mKnockbackAlpha = knockbackAlpha;
    }

    public void setTower(Tower tower) {
        this.mTower = tower;
    }

    public void setDeck(Deck deck) {
        this.mDeck = deck;
    }

    @Nullable
    public Tower getTower() {
        return mTower;
    }

    @Nullable
    public Deck getDeck() {
        return mDeck;
    }

    public int getLayoutOrientation() {
        return mLayoutOrientation;
    }

    public void setLayoutOrientation(int mLayoutOrientation) {
        this.mLayoutOrientation = mLayoutOrientation;
    }

    public Tower getAltTower() {
        return mAltTower;
    }

    public void setAltTower(Tower mAltTower) {
        this.mAltTower = mAltTower;
    }

    public Deck getAltDeck() {
        return mAltDeck;
    }

    public void setAltDeck(Deck mAltDeck) {
        this.mAltDeck = mAltDeck;
    }

    public String getCustomSharingURL() {
        return mCustomSharingUrl;
    }

    public void setCustomSharingURL(String mCustomSharingUrl) {
        this.mCustomSharingUrl = mCustomSharingUrl;
    }

    public String getVerticalCustomSharingURL() {
        return mVerticalCustomSharingUrl;
    }

    public void setVerticalCustomSharingURL(String mVerticalCustomSharingUrl) {
        this.mVerticalCustomSharingUrl = mVerticalCustomSharingUrl;
    }

    public void setPluginVersion(String pluginVersion) {
        this.mPluginVersion = pluginVersion;
    }

    public String getPluginVersion() {
        return this.mPluginVersion;
    }

    public boolean isOverlay() {
        return mOverlay;
    }

    public void setOverlay(boolean overlay) {
        this.mOverlay = overlay;
    }

    public boolean isBookmarkDisabled() {
        return mBookmarkDisabled;
    }

    public void setBookmarkDisabled(boolean bookmarkDisabled) {
        this.mBookmarkDisabled = bookmarkDisabled;
    }

    /**
     * Returns the field itself, so changes made by the caller affect what is later parcelled.
     */
    public HashMap<String, Block> getClickReferenceHashMap() {
        return mClickReferenceHashMap;
    }

    public void setClickReferenceHashMap(HashMap<String, Block> clickReferenceHashMap) {
        this.mClickReferenceHashMap = clickReferenceHashMap;
    }

    public HashMap<String, Block> getMediaReferenceHashMap() {
        return mMediaReferenceHashMap;
    }

    public void setMediaReferenceHashMap(HashMap<String, Block> mediaReferenceHashMap) {
        this.mMediaReferenceHashMap = mediaReferenceHashMap;
    }

    /**
     * Visitor interface for visiting block items.
     * See {@link Vertical#visitAllBlocks}.
     */
    public interface BlockVisitor {
        void visit(AbstractBlockItem blockItem);
    }

    /**
     * Visit all deck and tower block items by the passed {@link BlockVisitor}.
     */
    public void visitAllBlocks(BlockVisitor visitor) {
        // Deck items are visited before tower items, each from the currently active pair.
        visitDeckBlocks(visitor);
        visitTowerBlocks(visitor);
    }

    /**
     * Visit all deck block items by the passed {@link BlockVisitor}.
     */
    public void visitDeckBlocks(BlockVisitor visitor) {
        // Uses the active deck, so in dual layout the current mLayoutOrientation decides which
        // deck is walked.
        Deck deck = getActiveDeck();
        if (deck == null) {
            return;
        }

        if (deck.getSlideList().isEmpty()) {
            return;
        }

        // Visits in list order: each slide, then each block on it, then each block item, calling
        // the visitor once per item.
        for (Slide slide : deck.getSlideList()) {
            for (Block block : slide.getBlockList()) {
                for (AbstractBlockItem blockItem : block.getBlockItemList()) {
                    visitor.visit(blockItem);
                }
            }
        }
    }


    /**
     * Visit all tower block items by the passed {@link BlockVisitor}.
     */
    public void visitTowerBlocks(BlockVisitor visitor) {
        // Uses the active tower, chosen by the same orientation rule as the deck.
        Tower tower = getActiveTower();
        if (tower == null) {
            return;
        }

        if (tower.getBlockList().isEmpty()) {
            return;
        }

        // A tower has blocks directly with no slide level, so the walk is blocks, then items.
        for (Block block : tower.getBlockList()) {
            for (AbstractBlockItem blockItem : block.getBlockItemList()) {
                visitor.visit(blockItem);
            }
        }
    }
}
