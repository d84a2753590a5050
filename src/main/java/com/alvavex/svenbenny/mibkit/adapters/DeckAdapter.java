/*
 * Builds each slide's page from scratch in instantiateItem and removes it in destroyItem, keeping
 * no page cache. The constructor computes two borders once from the issue size and orientation.
 * One comes from the real display metrics, the other from empty metrics. Each page picks one by
 * asking whether its pager is a TOC deck. Blocks are then placed through RenderUtils and rendered
 * by BlockRenderer with that border and the scale factor.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.renderers.BlockRenderer;
import com.alvavex.svenbenny.mibkit.utils.IssueBorder;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.views.DeckViewPager;

import java.util.List;

/**
 * The slides of a deck. Each page is a frame whose id is its position holding the slide's blocks
 * (rendered by BlockRenderer) and background colour, offset by the border around the issue page
 * like the tower (none in a table of contents).
 */
public class DeckAdapter extends PagerAdapter {
    private final List<Slide> mSlides;
    private final Context mContext;
    private final IssueSize mIssueSize;
    private final float mScaleFactor;
    private final IssueBorder mBorder;
    private final IssueBorder mNoBorder;

    public DeckAdapter(List<Slide> slides, Context context, IssueSize issueSize, float scaleFactor) {
        mSlides = slides;
        mContext = context;
        mIssueSize = issueSize;
        mScaleFactor = scaleFactor;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int orientation = context.getResources().getConfiguration().orientation;
        mBorder = new IssueBorder(metrics, orientation, issueSize.mIssueHeight, issueSize.mIssueWidth);
        // Empty metrics give a zero border: a TOC deck fills its frame.
        mNoBorder = new IssueBorder(new DisplayMetrics(), orientation, issueSize.mIssueHeight, issueSize.mIssueWidth);
    }

    /**
     * Out-of-range positions, for example -1 or getCount(), return null instead of throwing.
     */
    public Slide getSlide(int position) {
        return position >= 0 && position < mSlides.size() ? mSlides.get(position) : null;
    }

    @Override
    public int getCount() {
        return mSlides.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Slide slide = mSlides.get(position);
        // Any container other than a DeckViewPager gets the normal border.
        IssueBorder border = container instanceof DeckViewPager && DeckViewPager.isTOC((DeckViewPager) container) ? mNoBorder : mBorder;
        FrameLayout page = new FrameLayout(mContext);
        // The frame's id equals its position: the third slide's frame has id 2.
        page.setId(position);
        // A colour value of 0 adds no background view.
        if (slide.getBackgroundColor() != 0) {
            View background = new View(mContext);
            background.setBackgroundColor(slide.getBackgroundColor());
            // Width is always the issue width. Height is the slide's own when positive, else the
            // issue height: a slide height of 0 with an issue 1024 high gives 1024.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mIssueSize.mIssueWidth, slide.getHeight() > 0 ? slide.getHeight() : mIssueSize.mIssueHeight);
            lp.leftMargin = border.mBorderWidth;
            lp.topMargin = border.mBorderHeight;
            page.addView(background, lp);
        }
        for (Block block : slide.getBlockList()) {
            // Blocks are added after the background, so they draw above it.
            BlockRenderer.renderBlock(mContext, page, block, RenderUtils.getCalculatedLayoutParams(block, border), mScaleFactor, null, border);
        }
        container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is its frame view, so identity comparison matches a view to its object.
        return view == object;
    }
}
