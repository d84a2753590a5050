package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.alvavex.svenbenny.mibkit.R;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * RectPageIndicator
 * CirclePageIndicator extended to render rects based on percent values given by setRectHeights()
 */
public class RectPageIndicator extends View implements PageIndicator {
    private float mSelectedOutlineThickness;
    private float mUnselectedOutlineThickness;

    /**
     * Time in milliseconds between two frames of the fade animation.
     */
    private static final int sFadeFrameTime = 30;
    private int mFadeDelay;
    private int mFadeLength;
    private int mFadeBy;

    private ViewPager mViewPager;

    /**
     * Returns the fill color of the currently-selected shape
     */
    public int getSelectedColor() {
        return mPaintSelected.getColor();
    }

    /**
     * Returns the fill color of the unselected shapes
     */
    public int getUnselectedColor() {
        return mPaintUnselected.getColor();
    }

    /**
     * Returns the stroke color of the currently-selected shape
     */
    public int getSelectedOutlineColor() {
        return mPaintSelectedOutline.getColor();
    }

    public boolean getAutoScale() { return mAutoScale; }

    public void setAutoScale(boolean autoScaleState) {
        mAutoScale = autoScaleState;
    }
    /**
     * True if the currently active page stays static (displaying at center point) while the indicator scrolls behind.
     */
    private boolean mStaticIndicator;

    /**
     * True if the indicator scales down to fit the screen if the indicator width exceeds the screen width.
     */
    private boolean mAutoScale;

    public boolean getStaticCurrentPageIndicator() {
        return mStaticIndicator;
    }

    public void setStaticCurrentPageIndicator(boolean staticIndicatorState) {
        mStaticIndicator = staticIndicatorState;
    }

    private final Paint mPaintUnselected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintUnselectedOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintSelectedOutline = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ShapeDrawable mDrawable;
    private ShapeDrawable mUnselectedOutlineDrawable;
    private ShapeDrawable mSelectedOutlineDrawable;



    private int mCurrentPage;

    private int mDefaultAlphaUnselected;
    private int mDefaultAlphaSelected;

    private int mDefaultAlphaUnselectedOutline;
    private int mDefaultAlphaSelectedOutline;

    private ArrayList<Float> mRectHeights;
    private int mRectWidth;
    private int mGapWidth;
    private int mMaxRectHeight;
    private int mMinRectHeight;

    /**
     * Determines if the indicator is centered horizontally inside the view.
     */
    private boolean mCentered;

    /**
     * A custom OnPageChangeListener added via setOnPageChangeListener(), if given.
     */
    private ViewPager.OnPageChangeListener mListener;

    private final Runnable mFadeRunnable = new Runnable() {
        @Override
        public final void run() {
            // This check stops a run that was already posted if fading has been switched off
            // meanwhile.
            if(!mFades) return;

            // All four paints lose the same step and are clamped at 0. A paint that starts with a
            // lower alpha reaches 0 first, while the others keep going.
            int newSelectedAlpha = Math.max(mPaintSelected.getAlpha() - mFadeBy, 0);
            int newUnselectedAlpha = Math.max(mPaintUnselected.getAlpha() - mFadeBy, 0);

            int newSelectedOutlineAlpha = Math.max(mPaintSelectedOutline.getAlpha() - mFadeBy, 0);
            int newUnselectedOutlineAlpha = Math.max(mPaintUnselectedOutline.getAlpha() - mFadeBy, 0);

            mPaintSelected.setAlpha(newSelectedAlpha);
            mPaintUnselected.setAlpha(newUnselectedAlpha);

            mPaintSelectedOutline.setAlpha(newSelectedOutlineAlpha);
            mPaintUnselectedOutline.setAlpha(newUnselectedOutlineAlpha);

            invalidate();
            // The runnable posts itself again until every paint is fully transparent. Fully
            // transparent paints end the loop without another post.
            if (newSelectedAlpha > 0 || newUnselectedAlpha > 0 || newSelectedOutlineAlpha > 0 || newUnselectedOutlineAlpha > 0) {
                postDelayed(this, sFadeFrameTime);
            }
        }
    };

    public RectPageIndicator(Context context) {
        this(context, null);
    }

    /**
     * Method which determines the height of the view
     * @param measureSpec MeasureSpec created by the parent
     *
     * @return The height of the view
     */
    private int measureHeight(int measureSpec) {
        float result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Measure the height
            result = mMaxRectHeight + Math.max(mSelectedOutlineThickness, mUnselectedOutlineThickness) * 2 + getPaddingTop() + getPaddingBottom();
            // Respect AT_MOST value if that was what is called for by measureSpec
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        // The float result is rounded up, so an outline of fractional pixels is not cut off.
        return (int) Math.ceil(result);
    }

    /**
     * Method which determines the width of the view
     * @param measureSpec MeasureSpec created by the parent
     *
     * @return The width of the view
     */
    private int measureWidth(int measureSpec) {
        float result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // Without a pager there is no count, so the spec size is used whatever the mode.
        if(specMode == MeasureSpec.EXACTLY || mViewPager == null ){
            //We were told how big to be
            result = specSize;
        } else {
            //Calculate the width according the views count
            final int count = mViewPager.getAdapter().getCount();
            // The expected width counts an outline on both sides of each rect. The selected
            // outline is counted once, and the unselected outline count - 1 times.
            result = (getPaddingLeft() + getPaddingRight()
                    + (count * mRectWidth)
                    + (count - 1) * mGapWidth + mUnselectedOutlineThickness * 2 * (count-1) + mSelectedOutlineThickness * 2);
            //Respect AT_MOST value if that was what is called for by measureSpec
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return (int) Math.ceil(result);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int count = 0;

        if(mViewPager != null) {
            count = mViewPager.getAdapter().getCount();
        } else if(isInEditMode()) {
            // In the layout editor there is no pager. Seven rects are drawn, matching the seven
            // sample heights set in the constructor.
            count = 7;
        } else {
            return;
        }

        if (count == 0) {
            return;
        }

        // The page index can be past the end after the adapter shrinks. The index is clamped to
        // the last page, and the frame is skipped. setCurrentItem invalidates, so the next pass
        // draws with a valid page.
        if (mCurrentPage >= count) {
            setCurrentItem(count - 1);
            return;
        }

        int width = getWidth();

        //Set width and height according to width of the view
        int finalRectWidth = mRectWidth;
        int finalGapWidth = mGapWidth;

        //Scale the graph
        float scaleFactor = 1;
        // This width counts one gap per rect, one more gap than fullGraphWidth below. Scaling
        // therefore starts slightly before the rects actually overflow.
        int widthNeeded = (mRectWidth+mGapWidth) * count;
        if (mAutoScale && widthNeeded > width) {
            // For example, width 300 and needed 400 give a factor of 0.75. The factor scales rect
            // and gap widths and the outline thickness, but not the heights.
            scaleFactor = (float)width/widthNeeded;
            finalRectWidth *= scaleFactor;
            finalGapWidth *= scaleFactor;
        }

        int rectFullWidth = finalRectWidth + finalGapWidth;
        int fullGraphWidth = (count * rectFullWidth) - finalGapWidth;

        int paddingTop = getPaddingTop();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        if(mCentered) {
            if(mStaticIndicator) {
                // With a static indicator, the current rect is placed at the horizontal centre.
                // Other rects are offset from it by their distance in pages.
                paddingLeft += ((width - paddingLeft - paddingRight) / 2) - finalRectWidth / 2;
            } else {
                paddingLeft += ((width - paddingLeft - paddingRight) / 2) - (fullGraphWidth / 2);
            }
        }

        // The top is centred for the tallest possible rect, mMaxRectHeight. Every rect shares this
        // top and grows downward by its own height.
        int top = paddingTop + ((getHeight() - paddingTop - paddingBottom) / 2) - (mMaxRectHeight) / 2;

        //Draw default paint
        Paint paintDefault = mDrawable.getPaint();
        paintDefault.set(mPaintUnselected);
        if(mUnselectedOutlineThickness > 0) {
            mUnselectedOutlineDrawable.getPaint().set(mPaintUnselectedOutline);
        }

        int rectHeightCount = mRectHeights != null ? mRectHeights.size() : 0;

        //Tracks whether the fill paint still holds the selected color from the previous rect
        boolean isCurrentPage = false;
        for (int iLoop = 0 ; iLoop < count ; iLoop++) {
            int left = paddingLeft + (iLoop * rectFullWidth);
            if (mStaticIndicator) {
                left = paddingLeft + ((iLoop - mCurrentPage) * rectFullWidth);
            }
            int right = left + finalRectWidth;

            int rectHeight;
            if(iLoop < rectHeightCount) {
                // This value is a bottom coordinate, not a height: top plus the stored pixel
                // height. Pages without an entry use mMinRectHeight.
                rectHeight = top + mRectHeights.get(iLoop).intValue();
            } else {
                rectHeight = top + mMinRectHeight;
            }

            // Rects that are even partly outside the view width are skipped whole, not clipped.
            // This matters mostly in static mode, where neighbours can have negative offsets.
            if (left < 0 || right > width) {
                continue;
            }

            // mDrawable's paint is switched only when entering or leaving the current page. This
            // avoids copying a Paint for every rect. It depends on the unselected paint being set
            // before the loop.
            if (iLoop == mCurrentPage) {
                paintDefault.set(mPaintSelected);
                isCurrentPage = true;
            } else if(isCurrentPage) {
                paintDefault.set(mPaintUnselected);
                isCurrentPage = false;
            }

            mDrawable.setBounds(left, top, right, rectHeight);
            mDrawable.draw(canvas);

            //Draw the outlines
            if (iLoop == mCurrentPage && mSelectedOutlineThickness > 0.0f) {
                // The cast truncates the scaled thickness, so a thickness under 1 px after scaling
                // draws no visible outline.
                int currentSelectedThickness = (int) (mSelectedOutlineThickness * scaleFactor);

                mSelectedOutlineDrawable.getPaint().set(mPaintSelectedOutline);
                // The outline drawable is larger than the fill by the thickness on every side. Its
                // inner RoundRectShape hole is the fill's area, so only a ring is painted.
                mSelectedOutlineDrawable.setBounds(left - currentSelectedThickness, top - currentSelectedThickness, right + currentSelectedThickness, rectHeight + currentSelectedThickness);
                mSelectedOutlineDrawable.draw(canvas);
            } else if (mUnselectedOutlineThickness > 0.0f) {
                int currentUnselectedThickness = (int) (mUnselectedOutlineThickness * scaleFactor);
                mUnselectedOutlineDrawable.setBounds(left - currentUnselectedThickness, top - currentUnselectedThickness, right + currentUnselectedThickness, rectHeight + currentUnselectedThickness);
                mUnselectedOutlineDrawable.draw(canvas);
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if(mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mFades) {
            // A nonzero pixel offset means the pager is moving. Any pending fade is cancelled and
            // full alpha is restored. An offset of 0 means it is at rest, so the fade is scheduled
            // after the delay.
            if (positionOffsetPixels != 0) {
                removeCallbacks(mFadeRunnable);
                mPaintSelected.setAlpha(mDefaultAlphaSelected);
                mPaintUnselected.setAlpha(mDefaultAlphaUnselected);

                mPaintSelectedOutline.setAlpha(mDefaultAlphaSelectedOutline);
                mPaintUnselectedOutline.setAlpha(mDefaultAlphaUnselectedOutline);
                invalidate();
            } else {
                postDelayed(mFadeRunnable, mFadeDelay);
            }
        }

        if(mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
        // This runs one fade step at once on a page change. It also posts the next frame whenever
        // some paint is still visible.
        mFadeRunnable.run();

        if(mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState)state;
        super.onRestoreInstanceState(savedState.getSuperState());
        mCurrentPage = savedState.currentPage;

        // requestLayout makes the view measure and draw again, so the restored page index is
        // shown.
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        // Only the current page is kept across a save and restore. Colors and sizes come again
        // from attributes.
        savedState.currentPage = mCurrentPage;
        return savedState;
    }

    /**
     * Returns if the indicator is centered horizontally inside the view.
     *
     * @return True if centered
     */
    public boolean isCentered() {
        return mCentered;
    }

    /**
     * If set, the indicator is centered horizontally inside the view.
     *
     * @param isCentered Set True to center the indicator
     */
    public void setCentered(boolean isCentered) {
        mCentered = isCentered;
        invalidate();
    }

    @Override
    public void setCurrentItem(int item) {
        if(mViewPager == null) {
            // A pager is needed because the item is forwarded to it before the local index is
            // updated.
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    /**
     * Sets how long the animation should take
     * to fade out the indicators when at rest
     * @param length Duration of the fade in milliseconds
     */
    public void setFadeLength(int length) {
        mFadeLength = length;
        // Alpha is lowered by this step once per 30 ms frame. For example, a 600 ms length gives
        // 600 / 30 = 20 frames and 255 / 20 = 12 per frame. Integer division floors both results,
        // so the fade can last a little longer than the length set.
        mFadeBy = 255 / Math.max(mFadeLength / sFadeFrameTime, 1);
    }

    public int getFadeLength() {
        return mFadeLength;
    }

    public void setFadeDelay(int fadeDelay) {
        mFadeDelay = fadeDelay;
    }

    public int getFadeDelay() {
        return mFadeDelay;
    }

    /**
     * If set, causes the indicator to fade when at rest
     * (i.e. not being scrolled). Fading starts after the
     * delay time, and fades as it animates for FadeLength ms.
     */
    public void setFades(boolean fades) {
        // Only a change of state acts. Turning fading on starts the animation at once. Turning it
        // off cancels it and restores the stored default alphas.
        if (fades != mFades) {
            mFades = fades;
            if (fades) {
                post(mFadeRunnable);
            } else {
                removeCallbacks(mFadeRunnable);
                mPaintSelected.setAlpha(mDefaultAlphaSelected);
                mPaintUnselected.setAlpha(mDefaultAlphaUnselected);
                mPaintSelectedOutline.setAlpha(mDefaultAlphaSelectedOutline);
                mPaintUnselectedOutline.setAlpha(mDefaultAlphaUnselectedOutline);
                invalidate();
            }
        }
    }

    /**
     * Returns whether the indicators fade when at rest
     * (i.e. not being scrolled).
     */
    public boolean getFades() {
        return mFades;
    }

    private boolean mFades;

    /**
     * Sets the width between each item
     */
    public void setGapWidth(int gapWidth){
        mGapWidth = gapWidth;
        invalidate();
    }

    /**
     * Return the width between each item
     */
    public int getGapWidth(){
        return mGapWidth;
    }

    /**
     * Sets the width of each item
     */
    public void setRectWidth(int rectWidth){
        mRectWidth = rectWidth;
        invalidate();
    }

    /**
     * Gets the width of each item
     */
    public int getRectWidth(){
        return mRectWidth;
    }

    /**
     * Sets the maximum height of a rect that corresponds to 100%
     */
    public void setMaxRectHeight(int maxRectHeight){
        mMaxRectHeight = maxRectHeight;
        invalidate();
    }

    /**
     * Sets the minimum height of a rect, this is always drawn in the shortest column
     */
    public void setMinRectHeight(int minRectHeight){
        mMinRectHeight = minRectHeight;
        invalidate();
    }

    /**
     * Set the rect heights from input rectHeights as percent
     */
    public void setRectHeights(ArrayList<Float> rectHeights){
        //We assume here that 100% has a correspondent entry in rectHeights(=maxValue)
        float maxValue = 0;
        // The input list is copied and then rewritten in place as pixel heights. The caller's list
        // is left unchanged.
        mRectHeights = new ArrayList<>(rectHeights);
        for (Float value : mRectHeights) {
            if (value > maxValue) {
                maxValue = value;
            }
        }
        //Store rectHeights as absolute pixel values - use maxValue as base to calculate relative percent
        int size = mRectHeights.size();
        float calculatedValue;
        for(int iLoop = 0 ; iLoop < size ; iLoop++) {
            // Values are scaled against the largest entry, so the largest becomes mMaxRectHeight.
            // For example, with entries 10, 20, 15 and a max of 100 px, the result is 50, 100, 75
            // px.
            calculatedValue =  (mRectHeights.get(iLoop))/maxValue*mMaxRectHeight;
            //Ensure that the minimum rect height is preserved for every column.
            if(calculatedValue < mMinRectHeight) {
                calculatedValue = mMinRectHeight;
            }
            mRectHeights.set(iLoop,calculatedValue);
        }
        invalidate();
    }

    /**
     * Sets the fill color for the currently-selected shape.
     */
    public void setSelectedColor(int selectedColor) {
        mPaintSelected.setColor(selectedColor);
        invalidate();
    }

    /**
     * Sets the fill color for all unselected shapes.
     */
    public void setUnselectedColor(int unselectedColor) {
        mPaintUnselected.setColor(unselectedColor);
        invalidate();
    }

    /**
     * Sets the stroke color for the currently-selected shape.
     */
    public void setSelectedOutlineColor(int selectedColor) {
        // No invalidate here. The new color shows on the next redraw from another cause.
        mPaintSelectedOutline.setColor(selectedColor);
    }

    /**
     * Sets the stroke color for all unselected shapes.
     */
    public void setUnselectedOutlineColor(int unselectedColor) {
        mPaintUnselectedOutline.setColor(unselectedColor);
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        // Binding the same pager again is a no-op, so its listener and current page are not reset.
        if (mViewPager == viewPager) {
            return;
        }
        if (mViewPager != null) {
            //Clear us from the old pager.
            mViewPager.setOnPageChangeListener(null);
        }
        // An adapter is needed because the measure and draw passes read getAdapter().getCount()
        // without a null check.
        if (viewPager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }

        mViewPager = viewPager;
        mViewPager.setOnPageChangeListener(this);
        mCurrentPage = mViewPager.getCurrentItem();
        invalidate();
        // The first fade is posted one message later, so it starts after the initial binding and
        // redraw are queued.
        post(new Runnable() {
            @Override
            public final void run() {
                if (mFades) {
                    post(mFadeRunnable);
                }
            }
        });
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        // setCurrentItem also moves the pager, so the pager and indicator agree on the start page.
        setCurrentItem(initialPosition);
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    /**
     * This is the saved view state carrying the current page index. It is written after the
     * superclass state and read back in the same order.
     */
    public static class SavedState extends BaseSavedState {
        public int currentPage;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(currentPage);
        }

        public SavedState(Parcel in) {
            super(in);
            currentPage = in.readInt();
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    public RectPageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RectPageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources res = getResources();

        //Load defaults from resources
        final float defaultCornerRadius = res.getDimension(R.dimen.default_rectPageIndicator_cornerRadius);
        final boolean defaultFades = res.getBoolean(R.bool.default_rectPageIndicator_fades);
        final int defaultFadeLength = res.getInteger(R.integer.default_rectPageIndicator_fadeLength);
        final int defaultFadeDelay = res.getInteger(R.integer.default_rectPageIndicator_fadeDelay);
        final float defaultRectWidth = res.getDimension(R.dimen.default_rectPageIndicator_rectWidth);
        final float defaultGapWidth = res.getDimension(R.dimen.default_rectPageIndicator_gapWidth);
        final boolean defaultCentered = res.getBoolean(R.bool.default_rectPageIndicator_centered);
        final boolean defaultStaticIndicator = res.getBoolean(R.bool.default_rectPageIndicator_staticCurrentPageIndicator);
        final boolean defaultAutoScale = res.getBoolean(R.bool.default_rectPageIndicator_autoScale);
        final int defaultUnselectedColor = res.getColor(R.color.default_rectPageIndicator_unselectedColor);
        final int defaultSelectedColor = res.getColor(R.color.default_rectPageIndicator_selectedColor);

        final int defaultUnselectedOutlineColor = res.getColor(R.color.default_rectPageIndicator_unselectedOutlineColor);

        final int defaultSelectedOutlineColor = res.getColor(R.color.default_rectPageIndicator_selectedOutlineColor);

        final float defaultMaxRectHeight = res.getDimension(R.dimen.default_rectPageIndicator_maxRectHeight);
        final float defaultMinRectHeight = res.getDimension(R.dimen.default_rectPageIndicator_minRectHeight);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.RectPageIndicator, defStyle, 0);

        final float cnRadius = typedArray.getDimension(R.styleable.RectPageIndicator_cornerRadius, defaultCornerRadius);
        // RoundRectShape takes eight radii: an x and y pair for each of the four corners. All
        // eight are equal here.
        final float corners[] = { cnRadius, cnRadius, cnRadius, cnRadius, cnRadius, cnRadius, cnRadius, cnRadius };

        //Create drawables
        mDrawable = new ShapeDrawable(new RoundRectShape(corners, null, null));
        mSelectedOutlineThickness = typedArray.getDimension(R.styleable.RectPageIndicator_selectedOutlineThickness, 0.0f);
        mSelectedOutlineDrawable = new ShapeDrawable(new RoundRectShape(corners,
                new RectF(mSelectedOutlineThickness,mSelectedOutlineThickness,mSelectedOutlineThickness,mSelectedOutlineThickness),
                corners));
        mUnselectedOutlineThickness = typedArray.getDimension(R.styleable.RectPageIndicator_unselectedOutlineThickness, 0.0f);
        mUnselectedOutlineDrawable = new ShapeDrawable(new RoundRectShape(corners,
                new RectF(mUnselectedOutlineThickness,mUnselectedOutlineThickness,mUnselectedOutlineThickness,mUnselectedOutlineThickness),
                corners));

        final boolean fades = typedArray.getBoolean(R.styleable.RectPageIndicator_fades, defaultFades);
        // setFades runs before the fade length and delay are set, but it only posts the runnable.
        // The post runs later, after the constructor finishes.
        setFades(fades);
        int fadeDelay = typedArray.getInteger(R.styleable.RectPageIndicator_fadeDelay, defaultFadeDelay);
        setFadeLength(typedArray.getInteger(R.styleable.RectPageIndicator_fadeLength, defaultFadeLength));
        setFadeDelay(fadeDelay);

        final float rectWidth = typedArray.getDimension(R.styleable.RectPageIndicator_rectWidth, defaultRectWidth);
        final float gapWidth = typedArray.getDimension(R.styleable.RectPageIndicator_gapWidth, defaultGapWidth);

        mCentered = typedArray.getBoolean(R.styleable.RectPageIndicator_centered, defaultCentered);
        mStaticIndicator = typedArray.getBoolean(R.styleable.RectPageIndicator_staticCurrentPageIndicator, defaultStaticIndicator);
        mAutoScale = typedArray.getBoolean(R.styleable.RectPageIndicator_autoScale, defaultAutoScale);

        mPaintUnselected.setColor(typedArray.getColor(R.styleable.RectPageIndicator_unselectedColor, defaultUnselectedColor));
        mPaintSelected.setColor(typedArray.getColor(R.styleable.RectPageIndicator_selectedColor, defaultSelectedColor));

        // The alphas of the configured colors are saved as the fully visible state. Later fades
        // and resets use these values.
        mDefaultAlphaUnselected = mPaintUnselected.getAlpha();
        mDefaultAlphaSelected = mPaintSelected.getAlpha();

        mPaintUnselectedOutline.setColor(typedArray.getColor(R.styleable.RectPageIndicator_unselectedOutlineColor, defaultUnselectedOutlineColor));
        mPaintSelectedOutline.setColor(typedArray.getColor(R.styleable.RectPageIndicator_selectedOutlineColor, defaultSelectedOutlineColor));

        mDefaultAlphaUnselectedOutline = mPaintUnselectedOutline.getAlpha();
        mDefaultAlphaSelectedOutline = mPaintSelectedOutline.getAlpha();

        mSelectedOutlineDrawable.getPaint().set(mPaintUnselectedOutline);
        mUnselectedOutlineDrawable.getPaint().set(mPaintSelectedOutline);

        final float maxRectHeight = typedArray.getDimension(R.styleable.RectPageIndicator_maxRectHeight, defaultMaxRectHeight);
        final float minRectHeight = typedArray.getDimension(R.styleable.RectPageIndicator_minRectHeight, defaultMinRectHeight);

        mRectHeights = null;
        // The layout editor gets sample data and a middle current page, so the preview shows a
        // graph.
        if(isInEditMode()) {
            //If we are in the designer view, mimic a data set
            Float tmp[] = new Float[]{10f,20f,15f,12f,10f,20f,19f};
            setRectHeights(new ArrayList<Float>(Arrays.asList(tmp)));
            mCurrentPage = mRectHeights.size()/2;
        }

        //Dimension values we got from styleable are already in px
        mRectWidth = (int) rectWidth;
        mGapWidth = (int) gapWidth;
        mMaxRectHeight = (int) maxRectHeight;
        mMinRectHeight = (int) minRectHeight;

        //Finalize
        typedArray.recycle();
    }
}
