/*
 * Feeds a ViewPager with one page per content block; each page is a full-size FrameLayout in which
 * the block is rendered at its own width, height and slideshow offset. addBlocks appends blocks
 * and refreshes the pager. getCount reports the real count, or at least mMinCount when infinite is
 * set and there are blocks. getBlock wraps positions with modulo, so repeated pages reuse the same
 * blocks. setInfinite and setMinCount take effect at the next count query.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.renderers.BlockRenderer;
import com.alvavex.svenbenny.mibkit.utils.IssueBorder;

import java.util.ArrayList;
import java.util.List;

/**
 * The slides of a slideshow block, one content block per page placed at its slideshow offset.
 * When looping, the pages repeat the blocks so that at least the minimum count is reported.
 */
public class SlideShowAdapter extends PagerAdapter {
    private final Context mContext;
    private final List<Block> mBlocks = new ArrayList<Block>();
    /**
     * A border with zero sizes on default display metrics, shared by every rendered page.
     */
    private final IssueBorder mBorder;
    private boolean mInfinite;
    private int mMinCount;

    public SlideShowAdapter(Context context, SlideShowBlock slideShow) {
        mContext = context;
        mBorder = new IssueBorder(new DisplayMetrics(), 0, 0, 0);
    }

    public void addBlocks(List<Block> blocks) {
        mBlocks.addAll(blocks);
        notifyDataSetChanged();
    }

    public void setInfinite(boolean infinite) {
        mInfinite = infinite;
    }

    public void setMinCount(int minCount) {
        mMinCount = minCount;
    }

    public int getRealCount() {
        return mBlocks.size();
    }

    public Block getBlock(int position) {
        // Example: with 3 blocks, position 7 gives block 1; null only while no block has been
        // added.
        return mBlocks.isEmpty() ? null : mBlocks.get(position % mBlocks.size());
    }

    @Override
    public int getCount() {
        // Example: infinite with 3 blocks and a min count of 10 reports 10 pages; with 12 blocks
        // it reports 12; when not infinite it is always the real size.
        return mInfinite && !mBlocks.isEmpty() ? Math.max(mBlocks.size(), mMinCount) : mBlocks.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Block block = getBlock(position);
        FrameLayout page = new FrameLayout(mContext);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(block.getWidth(), block.getHeight());
        lp.leftMargin = block.getSlideShowOffsetX();
        lp.topMargin = block.getSlideShowOffsetY();
        BlockRenderer.renderBlock(mContext, page, block, lp, 1f, null, mBorder);
        // The page fills the pager while the block keeps its own size and margins inside it; the
        // page itself is the key object that isViewFromObject compares.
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
