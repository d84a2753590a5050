package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.renderers.BlockRenderer;
import com.alvavex.svenbenny.mibkit.utils.IssueBorder;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;

import java.util.List;

/**
 * The slides of a deck. Each page is a frame whose id is its position, holding the slide (issue
 * width, slide height, its background colour) centred, with its blocks rendered by BlockRenderer.
 */
public class DeckAdapter extends PagerAdapter {
    private final List<Slide> mSlides;
    private final Context mContext;
    private final IssueSize mIssueSize;
    private final float mScaleFactor;
    private final IssueBorder mBorder;

    public DeckAdapter(List<Slide> slides, Context context, IssueSize issueSize, float scaleFactor) {
        mSlides = slides;
        mContext = context;
        mIssueSize = issueSize;
        mScaleFactor = scaleFactor;
        // Blocks are placed inside the slide frame, so no border offset applies.
        mBorder = new IssueBorder(new DisplayMetrics(), Configuration.ORIENTATION_PORTRAIT, issueSize.mIssueHeight, issueSize.mIssueWidth);
        mBorder.mBorderWidth = 0;
        mBorder.mBorderHeight = 0;
    }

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
        FrameLayout page = new FrameLayout(mContext);
        page.setId(position);
        FrameLayout content = new FrameLayout(mContext);
        content.setBackgroundColor(slide.getBackgroundColor());
        int height = slide.getHeight() > 0 ? slide.getHeight() : mIssueSize.mIssueHeight;
        page.addView(content, new FrameLayout.LayoutParams(mIssueSize.mIssueWidth, height, Gravity.CENTER));
        for (Block block : slide.getBlockList()) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(block.getWidth(), block.getHeight());
            lp.leftMargin = block.getMarginLeft();
            lp.topMargin = block.getMarginTop();
            BlockRenderer.renderBlock(mContext, content, block, lp, mScaleFactor, null, mBorder);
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
        return view == object;
    }
}
