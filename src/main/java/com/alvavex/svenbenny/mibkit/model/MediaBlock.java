/*
 * Describes one media item: its source Uri, type, autoplay mode, end-of-play behaviour, position
 * and size, plus issue and vertical ids used for analytics. For inline media it also supplies the
 * video view that plays it. Values are filled in through the setters or restored from a Parcel in
 * the same order writeToParcel writes them, and equals and hashCode use that same field set.
 * getView creates one AlvaVexVideoView on its first inline call and keeps it in mVideoView, so
 * later calls return that same view with a fresh touch listener; other media types get null.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;

import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;

/**
 * This Class encapsulates all the Properties a MediaBlock holds
 */
public class MediaBlock extends AbstractBlockItem {

    public static final Parcelable.Creator<MediaBlock> CREATOR = new Parcelable.Creator<MediaBlock>() {
        @Override
        public MediaBlock createFromParcel(Parcel source) {
            return new MediaBlock(source);
        }

        @Override
        public MediaBlock[] newArray(int size) {
            return new MediaBlock[size];
        }
    };

    /**
     * Media types; getMediaTypeFromString maps names and digit strings onto these, and only
     * MEDIA_TYPE_INLINE gets a view from getView.
     */
    public static final int MEDIA_TYPE_INLINE = 0;
    public static final int MEDIA_TYPE_POPUP = 1;
    public static final int MEDIA_TYPE_FULLSCREEN = 2;
    public static final int MEDIA_TYPE_AUDIO = 3;
    public static final int MEDIA_TYPE_SOUNDEFFECT = 4;

    /**
     * Autoplay modes; there is no constant for 2, which setAutoStart turns into 1, the value of
     * AUTOPLAY_INVIEW.
     */
    public static final int AUTOPLAY_NONE = 0;
    public static final int AUTOPLAY_INVIEW = 1;
    public static final int AUTOPLAY_ONCE_VERTICAL = 3;
    public static final int AUTOPLAY_ONCE_ISSUE= 4;

    private String mId;
    private int mMediaType;
    private int mAutoStart;
    private boolean mHideMediaAtEnd;
    private boolean mRepeatMediaAtEnd;
    private boolean mAddToPlayList;
    private boolean mRestartOnToggle;
    private int mX;
    private int mY;
    private int mHeight;
    private int mWidth;
    private String mIssueGuid;
    private String mVerticalId;

    /**
     * Holds the view made by the first inline getView call; it is not parcelled and not part of
     * equals or hashCode, so a block restored from a Parcel starts without one.
     */
    private AlvaVexVideoView mVideoView = null;

    /**
     * mMediaType is left at the int default 0, which is MEDIA_TYPE_INLINE, and mX, mY, mWidth,
     * mHeight and mRestartOnToggle start at 0 or false.
     */
    public MediaBlock() {
        mId = null;
        mAutoStart = 0;
        mHideMediaAtEnd = false;
        mRepeatMediaAtEnd = false;
        mAddToPlayList = false;
        mIssueGuid = null;
        mVerticalId = null;
    }

    /**
     * Matches case-insensitively against the type names and against the digits "0" to "4". For
     * example, "Popup" and "1" both give MEDIA_TYPE_POPUP, while null, "5" or "video" give -1.
     */
    public static int getMediaTypeFromString(String mediaType) {
        if (mediaType != null) {
            if (mediaType.equalsIgnoreCase("inline")) {
                return MEDIA_TYPE_INLINE;
            } else if (mediaType.equalsIgnoreCase("popup")) {
                return MEDIA_TYPE_POPUP;
            } else if (mediaType.equalsIgnoreCase("fullscreen")) {
                return MEDIA_TYPE_FULLSCREEN;
            } else if (mediaType.equalsIgnoreCase("audio")) {
                return MEDIA_TYPE_AUDIO;
            } else if (mediaType.equalsIgnoreCase("soundeffect")) {
                return MEDIA_TYPE_SOUNDEFFECT;
            } else if(mediaType.equalsIgnoreCase("0")) {
                return MEDIA_TYPE_INLINE;
            } else if(mediaType.equalsIgnoreCase("1")) {
                return MEDIA_TYPE_POPUP;
            } else if(mediaType.equalsIgnoreCase("2")) {
                return MEDIA_TYPE_FULLSCREEN;
            } else if(mediaType.equalsIgnoreCase("3")) {
                return MEDIA_TYPE_AUDIO;
            } else if(mediaType.equalsIgnoreCase("4")) {
                return MEDIA_TYPE_SOUNDEFFECT;
            }
        }
        return -1;
    }

    private MediaBlock(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the same order writeToParcel writes; moving a field on one side and not the other
     * shifts every later value. Bytes above zero become true.
     */
    private void readFromParcel(Parcel in) {
        mUri = in.readParcelable(Uri.class.getClassLoader());
        mId = in.readString();
        mMediaType = in.readInt();
        mAutoStart = in.readInt();
        mHideMediaAtEnd = in.readByte() > 0;
        mRepeatMediaAtEnd = in.readByte() > 0;
        mAddToPlayList = in.readByte() > 0;
        mRestartOnToggle = in.readByte() > 0;
        mX = in.readInt();
        mY = in.readInt();
        mHeight = in.readInt();
        mWidth = in.readInt();
        mIssueGuid = in.readString();
        mVerticalId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mUri, flags);
        dest.writeString(mId);
        dest.writeInt(mMediaType);
        dest.writeInt(mAutoStart);
        dest.writeByte((byte) (mHideMediaAtEnd ? 1 : 0));
        dest.writeByte((byte) (mRepeatMediaAtEnd ? 1 : 0));
        dest.writeByte((byte) (mAddToPlayList ? 1 : 0));
        dest.writeByte((byte) (mRestartOnToggle ? 1 : 0));
        dest.writeInt(mX);
        dest.writeInt(mY);
        dest.writeInt(mHeight);
        dest.writeInt(mWidth);
        dest.writeString(mIssueGuid);
        dest.writeString(mVerticalId);
    }

    /**
     * Compares every parcelled field, with null-safe checks for the Uri and the three strings. The
     * cached view is ignored, so two blocks with the same data are equal even if only one has
     * built its view.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MediaBlock that = (MediaBlock) o;

        if (mUri != null ? !mUri.equals(that.mUri) : that.mUri != null) return false;
        if (mId != null ? !mId.equals(that.mId) : that.mId != null)
            return false;
        if (mMediaType != that.mMediaType)
            return false;
        if (mAutoStart != that.mAutoStart)
            return false;
        if (mHideMediaAtEnd != that.mHideMediaAtEnd)
            return false;
        if (mRepeatMediaAtEnd != that.mRepeatMediaAtEnd)
            return false;
        if (mAddToPlayList != that.mAddToPlayList)
            return false;
        if (mRestartOnToggle != that.mRestartOnToggle)
            return false;
        if (mX != that.mX)
            return false;
        if (mY != that.mY)
            return false;
        if (mHeight != that.mHeight)
            return false;
        if (mWidth != that.mWidth)
            return false;
        if (mIssueGuid != null ? !mIssueGuid.equals(that.mIssueGuid) : that.mIssueGuid != null) return false;
        if (mVerticalId != null ? !mVerticalId.equals(that.mVerticalId) : that.mVerticalId != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, multiplying by 31 at each step, with 0
        // for null references and 1 or 0 for flags, so equal blocks hash alike.
        int result = mUri != null ? mUri.hashCode() : 0;
        result = 31 * result + (mId != null ? mId.hashCode() : 0);
        result = 31 * result + mMediaType;
        result = 31 * result + mAutoStart;
        result = 31 * result + (mHideMediaAtEnd ? 1 : 0);
        result = 31 * result + (mRepeatMediaAtEnd ? 1 : 0);
        result = 31 * result + (mAddToPlayList ? 1 : 0);
        result = 31 * result + (mRestartOnToggle ? 1 : 0);
        result = 31 * result + mX;
        result = 31 * result + mY;
        result = 31 * result + mHeight;
        result = 31 * result + mWidth;
        result = 31 * result + (mIssueGuid != null ? mIssueGuid.hashCode() : 0);
        result = 31 * result + (mVerticalId != null ? mVerticalId.hashCode() : 0);
        return result;
    }

    @Override
    public View getView(Context context) {

        View view = null;

        if (getMediaType() == MediaBlock.MEDIA_TYPE_INLINE) {

            // Source and looping are set only while creating the view; changing mUri or
            // mRepeatMediaAtEnd after the first getView call does not reach the existing view.
            if (mVideoView == null) {
                mVideoView = new AlvaVexVideoView(context);
                mVideoView.setSource(mUri);
                mVideoView.setLooping(mRepeatMediaAtEnd);

                mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Read when playback completes, not when the listener is made, so the
                        // flag's current value applies.
                        if (mHideMediaAtEnd) {
                            mVideoView.setVisibility(View.GONE);
                        }
                        // Analytics are sent only when both the issue guid and the vertical id
                        // are set and neither is the string "0".
                        if (mIssueGuid != null && mVerticalId != null
                                && !mIssueGuid.equals("0") && !mVerticalId.equals("0")){
                            VerticalActionHandler.sendVideoAnalytics(getIssueGuid(), getVerticalId(), getId(), 2);
                        }
                    }
                });
            }

            // Set on every call, replacing the previous listener. While the view is visible it
            // consumes every event, so the ACTION_UP that toggles between pause and start reaches
            // it. When the view is hidden, for example after mHideMediaAtEnd, it returns false and
            // lets the touch pass on.
            mVideoView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (mVideoView == v) {

                        if (mVideoView.getVisibility() == View.VISIBLE) {

                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                if (((AlvaVexVideoView) v).isPlaying()) {
                                    mVideoView.pause();
                                } else {
                                    mVideoView.start();
                                }
                            }
                            return true;
                        }
                    }
                    return false;
                }
            });

            mVideoView.setEnabled(true);
            mVideoView.setClickable(false);

            view = mVideoView;
        }

        // An id set earlier on the cached view is kept; otherwise the view gets getViewId, derived
        // from mId. When the type is not inline, view is still null and null is returned.
        if (view != null && view.getId() == View.NO_ID) {
            view.setId(getViewId());
        }

        return view;
    }

    // ======== GETTERS ========

    public int getAutoStart() {
        return mAutoStart;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getId() {
        return mId;
    }

    public String getIssueGuid() {
        return mIssueGuid;
    }

    public int getMediaType() {
        return mMediaType;
    }

    public String getVerticalId() {
        return mVerticalId;
    }

    /**
     * getView assigns this to the video view when that view has no id yet.
     */
    public int getViewId() {
        return RenderUtils.getValidHashIdFromString(mId);
    }

    public int getWidth() {
        return mWidth;
    }

    public int getX() {
        return mX;
    }

    /**
     * Any value other than 2 is stored unchanged, with no check against the AUTOPLAY constants.
     */
    public void setAutoStart(int autoStart) {
        this.mAutoStart = autoStart;

        // auto-start mode 2 is handled the same as mode 1
        if (autoStart == 2) {
            this.mAutoStart = 1;
        }
    }

    public int getY() {
        return mY;
    }

    public boolean isAddToPlayList() {
        return mAddToPlayList;
    }

    public boolean isHideMediaAtEnd() {
        return mHideMediaAtEnd;
    }

    public boolean isRepeatMediaAtEnd() {
        return mRepeatMediaAtEnd;
    }

    public boolean isRestartOnToggle() {
        return mRestartOnToggle;
    }

    // ======== SETTERS ========

    public void setAddToPlayList(boolean addToPlayList) {
        this.mAddToPlayList = addToPlayList;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    /**
     * Takes effect even after the view exists, because the completion listener reads the field
     * when playback ends.
     */
    public void setHideMediaAtEnd(boolean hideMediaAtEnd) {
        this.mHideMediaAtEnd = hideMediaAtEnd;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public void setIssueGuid(String issueGuid) {
        this.mIssueGuid = issueGuid;
    }

    /**
     * Accepts any int, including -1 from getMediaTypeFromString; getView builds a view only for 0.
     */
    public void setMediaType(int mediaType) {
        this.mMediaType = mediaType;
    }

    /**
     * Only affects the view if set before the first inline getView call.
     */
    public void setRepeatMediaAtEnd(boolean repeatMediaAtEnd) {
        this.mRepeatMediaAtEnd = repeatMediaAtEnd;
    }

    public void setRestartOnToggle(boolean restartOnToggle) {
        this.mRestartOnToggle = restartOnToggle;
    }

    /**
     * Read together with mIssueGuid at completion time to decide whether analytics are sent.
     */
    public void setVerticalId(String verticalId) {
        this.mVerticalId = verticalId;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    public void setX(int x) {
        this.mX = x;
    }

    public void setY(int y) {
        this.mY = y;
    }
}
