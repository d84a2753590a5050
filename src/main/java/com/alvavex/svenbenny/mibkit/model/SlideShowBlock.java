package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.adapters.SlideShowAdapter;
import com.alvavex.svenbenny.mibkit.pagetransformers.FadeInPageTransformer;
import com.alvavex.svenbenny.mibkit.pagetransformers.FadePageTransformer;
import com.alvavex.svenbenny.mibkit.pagetransformers.InstantPageTransformer;
import com.alvavex.svenbenny.mibkit.utils.ViewIdGenerator;
import com.alvavex.svenbenny.mibkit.views.SlideShowPageIndicator;
import com.alvavex.svenbenny.mibkit.views.SlideShowViewPager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Representation of a SlideShow Block. A SlideShow consists of child Blocks which can be displayed by switching
 * pages. It can also be animated, so that changes the slides in an certain interval. Moreover it can display
 * an indicator so that the user can recognize which slide is actual the shown.
 */
public class SlideShowBlock extends AbstractBlockItem {

    /**
     * Represents the different transition types.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TransitionType {}

    /**
     * Defines no predefined transitions.
     */
    public static final int TRANSITION_NONE = 0;

    /**
     * Defines a sliding transition.
     */
    public static final int TRANSITION_SLIDE = 1;

    /**
     * Defines a fade transition.
     */
    public static final int TRANSITION_FADE = 2;

    /**
     * Defines a fade-in transition.
     */
    public static final int TRANSITION_FADEIN = 3;

    /**
     * An action that will switch to the first slide in the SlideShow.
     */
    public static final String SLIDESHOW_SLIDE_FIRST = "$slideshow-slide-first";

    /**
     * An action that will switch to the last slide in the SlideShow.
     */
    public static final String SLIDESHOW_SLIDE_LAST = "$slideshow-slide-last";

    /**
     * An action that will switch to the next slide in the SlideShow.
     */
    public static final String SLIDESHOW_SLIDE_NEXT = "$slideshow-slide-next";

    /**
     * An action that will switch to the previous slide in the SlideShow.
     */
    public static final String SLIDESHOW_SLIDE_PREVIOUS = "$slideshow-slide-previous";

    /**
     * Indicates if the page indicator is displayed.
     */
    private boolean mShowPageIndicator;

    /**
     * Indicates if the user can scroll through the slides. The user can turn the pages if the value is true, or
     * not, if it is set to false.
     */
    private boolean mUserScrollable;

    /**
     * Indicates if the slides will be shown in a constant interval.
     */
    private boolean mAutoPlay;

    /**
     * The time a certain Slide will be shown (in milliseconds). After this time the SlideShow will switch to the
     * next slide.
     */
    private int mAutoPlayInterval;

    /**
     * The transition type. This is used to indicate how the change from one to another page will be animated.
     */
    private int mTransitionType;

    /**
     * Indicates if the SlideShow should be infinitely looped.
     */
    private boolean mLooping;

    /**
     * The color of the page indicator.
     */
    private int mIndicatorColor = 0;

    /**
     * The color of the current page in the indicator.
     */
    private int mCurrentIndicatorColor = 0;

    /**
     * The list of Blocks, which will be shown as Slides in the SlideShow. These are used to render the SlideShow.
     */
    private ArrayList<Block> mBlocks = new ArrayList<>();

    /**
     * The pattern for the action to set the SlideShow to a certain slide.
     */
    private Pattern mSlideIndexPattern = Pattern.compile("^\\$slideshow-slide-(\\d+)$");

    /**
     * This is the common view adapter for the rendering the different block views.
     */
    private SlideShowAdapter mAdapter = null;

    /**
     * The ViewPager used to show the shown Slides.
     */
    private SlideShowViewPager mPager = null;

    /**
     * The indicator, which shows the count of Slides and the current Slide position.
     */
    private SlideShowPageIndicator mPageIndicator = null;

    /**
     * The root FrameLayout.
     */
    private FrameLayout mFrameLayout = null;

    /**
     * The View ID.
     */
    private int mViewId;

    /**
     * Indicates if the page transition in the ViewPager will be animated. In this case the current Slide will
     * be scrolled to the next Slide. If false, this will not be done and the next Slide will be requested instantly.
     */
    private boolean mUseSmoothScroll = true;

    /**
     * The time a transition between two pages will take, in ms.
     */
    private int mTransitionDuration = -1;

    /**
     * A Parcelable.Creator to create a SlideShow Block from a Parcel.
     */
    public static final Parcelable.Creator<SlideShowBlock> CREATOR = new Parcelable.Creator<SlideShowBlock>() {
        @Override
        public final SlideShowBlock createFromParcel(Parcel in) {
            return new SlideShowBlock(in);
        }

        @Override
        public final SlideShowBlock[] newArray(int size) {
            return new SlideShowBlock[size];
        }
    };

    /**
     * Constructor for the SlideShow Blocks.
     */
    public SlideShowBlock() {
        mViewId = -1;
    }

    /**
     * Returns the TransitionType corresponding to the String representation using the TRANSITION_* values.

     * @param input String representation of the TransitionType
     * @return The corresponding TransitionType or TRANSITION_NONE, if no TransitionType could be received
     *         from the String.
     *
     * @see TransitionType
     */
    @TransitionType
    public static int getTransitionTypeFromString(String input) {
        // Matching ignores case, so "Fade" and "FADE" both give TRANSITION_FADE. Null or any
        // unknown word falls through to TRANSITION_NONE.
        if (input != null) {
            if (input.equalsIgnoreCase("slide")) {
                return TRANSITION_SLIDE;
            }
            else if (input.equalsIgnoreCase("fade")) {
                return TRANSITION_FADE;
            }
            else if (input.equalsIgnoreCase("fadein")) {
                return TRANSITION_FADEIN;
            }
            else if (input.equalsIgnoreCase("none")) {
                return TRANSITION_NONE;
            }
        }

        return TRANSITION_NONE;
    }

    /**
     * Set the data using the data from a Parcel. For a detailed description, see the Android documentation.

     * @param in The Parcel.
     */
    private void readFromParcel(Parcel in) {
        // Read order must match writeToParcel exactly: uri, five flag bytes, three ints, then the
        // block list. The indicator colors and the view id are not parcelled. They come back as 0
        // and -1, so custom indicator colors are lost after a Parcel round trip.
        mUri = in.readParcelable(Uri.class.getClassLoader());
        // Flags are stored as bytes, 1 for true and 0 for false. Any positive byte reads as true.
        mShowPageIndicator = in.readByte() > 0;
        mUserScrollable = in.readByte() > 0;
        mAutoPlay = in.readByte() > 0;
        mLooping = in.readByte() > 0;
        mUseSmoothScroll = in.readByte() > 0;
        mAutoPlayInterval = in.readInt();
        mTransitionType = in.readInt();
        mTransitionDuration = in.readInt();
        mBlocks = in.readArrayList(Block.class.getClassLoader());
    }

    /**
     * Get current page position of the SlideShow ViewPager.
     *
     * @return The current page position
     */
    public int getCurrentSlide() {
        if (mPager != null) {
            return mPager.getCurrentItem();
        }

        // -1 means getView has not built the pager yet.
        return -1;
    }

    /**
     * Get the current view.

     * @param context The Context.
     *
     * @return The view.
     */
    @Override
    public View getView(Context context) {

        // An interval of 0 means "not set" and is replaced by the resource default. The default is
        // then stored in the field, so later parcelling and getAutoPlayInterval see it.
        if (mAutoPlayInterval == 0) {
            mAutoPlayInterval = context.getResources().getInteger(R.integer.default_slideShow_autoPlayInterval);
        }

        // Each call inflates a new layout and replaces the pager, adapter and indicator. Earlier
        // views stop receiving actions and start/stop calls.
        mFrameLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.slideshow, null);
        mPager = (SlideShowViewPager) mFrameLayout.findViewById(R.id.view_pager);
        int pageLimit = context.getResources().getInteger(R.integer.default_slideShow_offscreenPageLimit);
        // The off-screen limit is read into pageLimit first because the looping minimum count
        // below is derived from it.
        mPager.setOffscreenPageLimit(pageLimit);

        mAdapter = new SlideShowAdapter(context, this);
        mAdapter.addBlocks(mBlocks);
        mAdapter.setInfinite(mLooping);

        if(mLooping) { // enough pages for the off-screen limit on both sides plus the current one
            // For example, pageLimit 2 gives a minimum of 5 pages: 2 on each side plus the current
            // one.
            mAdapter.setMinCount(2 * pageLimit + 1);
        }

        // The adapter must hold its blocks and looping settings before it is attached, so the
        // pager's first layout sees the final count.
        mPager.setAdapter(mAdapter);

        if (mShowPageIndicator) {
            mPageIndicator = (SlideShowPageIndicator) mFrameLayout.findViewById(R.id.slideShowPageIndicator);

            // change colors of page indicator if they are set
            if (mIndicatorColor != Color.TRANSPARENT) {
                mPageIndicator.setPageColor(mIndicatorColor);
                mPageIndicator.setStrokeColor(mIndicatorColor);
            }
            if (mCurrentIndicatorColor != Color.TRANSPARENT) {
                mPageIndicator.setFillColor(mCurrentIndicatorColor);
            }

            // The indicator is linked to the pager only after the adapter is set, so it can read
            // the page count.
            mPageIndicator.setViewPager(mPager);
            mPager.setPageIndicator(mPageIndicator);
        }

        // This general default is kept for any transition type not matched below.
        int duration = context.getResources().getInteger(R.integer.default_slideShow_pageTransition_scrollDuration);

        if(mTransitionType == TRANSITION_NONE) {
            // Without a transition, smooth scrolling is turned off and the duration is forced to
            // 0, so pages switch instantly.
            mUseSmoothScroll = false;
            mPager.setPageTransformer(false, new InstantPageTransformer());
            duration = 0;
        }
        else if (mTransitionType == TRANSITION_SLIDE) {
            duration = context.getResources()
                              .getInteger(R.integer.default_slideShow_slidePageTransition_scrollDuration);
        }
        else if (mTransitionType == TRANSITION_FADE) {
            mPager.setPageTransformer(false, new FadePageTransformer());
            duration = context.getResources()
                              .getInteger(R.integer.default_slideShow_fadePageTransition_scrollDuration);
        }
        else if (mTransitionType == TRANSITION_FADEIN) {
            // The transformer is given the pager's current item at creation time. That is the
            // adapter's start position here, since no item has been selected yet.
            mPager.setPageTransformer(false, new FadeInPageTransformer(mPager.getCurrentItem()));
            duration = context.getResources()
                              .getInteger(R.integer.default_slideShow_slidePageTransition_scrollDuration);
        }

        // A configured duration only takes effect when it is at least the type's default; shorter
        // values are raised to it. The default -1 always gives way. The result is written back to
        // the field, so it is also parcelled.
        if (mTransitionDuration < duration) {
            mTransitionDuration = duration;
        }

        mPager.setAutoScrollDuration(mTransitionDuration);
        mPager.setUserCanScroll(mUserScrollable);
        mPager.setAutoPlayInterval(mAutoPlayInterval);
        mPager.setSmoothScroll(mUseSmoothScroll);

        return mFrameLayout;
    }

    /** The block's identity (its view id). */
    public Integer getId() {
        return getViewId();
    }

    /**
     * Get the view id.

     * @return The view id.
     */
    public int getViewId() {
        // -1 marks "not generated yet". The id is created on first use and then reused, but it is
        // not parcelled, so a restored block gets a new id.
        if (mViewId == -1) {
            mViewId = ViewIdGenerator.generateViewId();
        }

        return mViewId;
    }

    /**
     * Handles actions by comparing the received action with predefined SlideShow action
     * (see SLIDESHOW_SLIDE_* constants).
     *
     * @param actionUrl The action
     */
    @Override
    public void handleAction(String actionUrl) {
        // Actions arriving before getView has built the pager are ignored.
        if (!TextUtils.isEmpty(actionUrl) && (mPager != null)) {
            if (SLIDESHOW_SLIDE_FIRST.equals(actionUrl)) {
                mPager.setCurrentItem(0);
            } else if (SLIDESHOW_SLIDE_LAST.equals(actionUrl)) {
                // getRealCount is used rather than the pager's count, because in looping mode the
                // adapter may report more pages than there are blocks.
                mPager.setCurrentItem(mAdapter.getRealCount() - 1);
            } else if (SLIDESHOW_SLIDE_NEXT.equals(actionUrl)) {
                // Next and previous only move by one item from the current position. What happens
                // at either end is left to the pager and the adapter.
                mPager.setCurrentItem(mPager.getCurrentItem() + 1);
            } else if (SLIDESHOW_SLIDE_PREVIOUS.equals(actionUrl)) {
                mPager.setCurrentItem(mPager.getCurrentItem() - 1);
            } else {
                // This handles actions like "$slideshow-slide-3". The digits are compared as text
                // with each block's slide index, not used as a position. The first match is shown
                // without animation; no match leaves the page unchanged.
                Matcher matcher = mSlideIndexPattern.matcher(actionUrl);
                if (matcher.matches()) {
                    String slideIndex = matcher.group(1);
                    for (int i = 0; i < mAdapter.getRealCount(); i++) {
                        Block contentBlock = mAdapter.getBlock(i);
                        if (contentBlock != null && slideIndex.equals(contentBlock.getSlideIndex()) ) {
                            mPager.setCurrentItem(i, false);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the SlideShow. If Auto Play is activated the SlideShow Slides will be scrolled in the
     * defined interval.
     */
    public void start() {
        if (mPager != null) {
            // The auto-play flag is pushed to the pager on every start, so changing it with
            // setAutoPlay takes effect at the next start.
            mPager.setAutoPlay(mAutoPlay);
            mPager.startAutoPlay();
        }
    }

    /**
     * Stops the Slide Show. If Auto Play is activated the SlideShow Slides will not be scrolled any more.
     */
    public void stop() {
        if (mPager != null) {
            mPager.stopAutoPlay();
        }
    }

    /**
     * Write the data to a Parcel. For a detailed description, see the Android documentation.
     *
     * @param parcel The Parcel.
     * @param flags Parcel flags.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Write order must mirror readFromParcel. The Uri is written first, and the block list
        // last.
        parcel.writeParcelable(mUri, flags);
        parcel.writeByte((byte)(mShowPageIndicator ? 1 : 0));
        parcel.writeByte((byte)(mUserScrollable ? 1 : 0));
        parcel.writeByte((byte)(mAutoPlay ? 1 : 0));
        parcel.writeByte((byte)(mLooping ? 1 : 0));
        parcel.writeByte((byte)(mUseSmoothScroll ? 1 : 0));
        parcel.writeInt(mAutoPlayInterval);
        parcel.writeInt(mTransitionType);
        parcel.writeInt(mTransitionDuration);
        // Every element in mBlocks must be writable by a Parcel, or the write fails at runtime.
        parcel.writeList(mBlocks);
    }

    /**
     * Constructor to create a SlideShow Block out of a Parcel.
     *
     * @param in The Parcel.
     */
    private SlideShowBlock(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Add a block to the SlideShow.
     *
     * @param block the Block to add
     */
    public void addBlock(Block block) {
        mBlocks.add(block);
    }

    /**
     * Describes the special objects contained in the Parcel.

     * @return Always 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Get the AutoPlay Interval of the SlideShow Block. This is the delay between automatic
     * scrolling to the next Slide.
     *
     * If no interval is specified the default value in integer.xml will be used.
     *
     * @return the delay in milliseconds between automatic scrolling of the Slides.
     */
    public int getAutoPlayInterval() {
        return mAutoPlayInterval;
    }

    /**
     * Returns the List of Blocks the SlideShow consists of.
     *
     * @return List of Blocks
     */
    public List<Block> getBlocks() {
        // The live list is returned. Changes made after getView do not reach the adapter, which
        // was filled when the view was built.
        return mBlocks;
    }

    /**
     * Get current indicator color of the page indicator.
     *
     * @return THe color of the current page in the indicator
     */
    public int getCurrentIndicatorColor() {
        return mCurrentIndicatorColor;
    }

    /**
     * Get indicator color of the non-current pages of the page indicator.
     *
     * @return The color of the page indicator
     */
    public int getIndicatorColor() {
        return mIndicatorColor;
    }

    /**
     * Returns if the page indicator is shown.
     *
     * @return The indicator visibility
     */
    public boolean getShowPageIndicator() {
        return mShowPageIndicator;
    }

    /**
     * Returns the transition duration used for scrolling to a new page.
     *
     * @return The time a transition to change to a new page will take, in milliseconds.
     */
    public int getTransitionDuration() {
        return mTransitionDuration;
    }

    /**
     * Get the transition type for transition from one to another page.
     *
     * @return The TransitionType that is set.
     *
     * @see TransitionType
     */
    @TransitionType
    public int getTransitionType() {
        return mTransitionType;
    }

    /**
     * Returns if the user can scroll through the SlideShow Slides.
     *
     * @return If the user is allowed to change pages or not.
     */
    public boolean getUserScrollable() {
        return mUserScrollable;
    }

    /**
     * Get AutoPlay status of the SlideShow Block. If AutoPlay is activated the slides of the
     * SlideShow will be scrolled in the defined interval.
     *
     * @return If the slides will be scrolled in a constant interval.
     *
     * @see #getAutoPlayInterval()
     */
    public boolean isAutoPlay() {
        return mAutoPlay;
    }

    /**
     * Get looping status of the SlideShow Block. If set to true, the slides of the SlideShow
     * are scrolled in an infinite loop.
     *
     * @return If the Slides should be infinitely looped.
     */
    public boolean isLooping() {
        return mLooping;
    }

    /**
     * Setter for the AutoPlay status.
     *
     * @param value the new auto play status.
     */
    public void setAutoPlay(boolean value) {
        mAutoPlay = value;
    }

    /**
     * Setter for the AutoPlay Interval.
     *
     * @param value the new auto play interval
     */
    public void setAutoPlayInterval(int value) {
        mAutoPlayInterval = value;
    }

    /**
     * Set indicator color of the current page.
     *
     * @param color the color of the current page in the indicator
     */
    public void setCurrentIndicatorColor(int color) {
        mCurrentIndicatorColor = color;
    }

    /**
     * Set indicator color of the non-current pages of the page indicator.
     *
     * @param color the color of the page indicator
     */
    public void setIndicatorColor(int color) {
        mIndicatorColor = color;
    }

    /**
     * Setter for the looping status.
     *
     * @param value the new looping status
     */
    public void setLooping(boolean value) {
        mLooping = value;
    }

    /**
     * Setter for the page indicator visibility.
     *
     * @param value Defines if the indicator will be shown or not.
     */
    public void setShowPageIndicator(boolean value) {
        mShowPageIndicator = value;
    }

    /**
     * Sets the time a transition between two pages should take.
     * This duration value will only be used if it is not smaller than the default transition duration value.
     *
     * @param duration The transition time in milliseconds to be set
     */
    public void setTransitionDuration(int duration) {
        // The value is not checked here. getView raises it to the transition type's default if it
        // is smaller.
        mTransitionDuration = duration;
    }

    /**
     * Set transition type for changing between two pages.
     *
     * Possible transition types:
     * - TRANSITION_NONE
     * - TRANSITION_SLIDE
     * - TRANSITION_FADE
     * - TRANSITION_FADEIN
     *
     * @param type the TransitionType to be set.
     *
     * @see #TRANSITION_NONE
     * @see #TRANSITION_SLIDE
     * @see #TRANSITION_FADE
     * @see #TRANSITION_FADEIN
     */
    public void setTransitionType(@TransitionType int type) {
        mTransitionType = type;
    }

    /**
     * Setter for the user scroll capabilities.
     *
     * @param value if the user is allowed to scroll through the Slides.
     */
    public void setUserScrollable(boolean value) {
        mUserScrollable = value;
    }
}
