/*
 * Serves as the base view of one block of a grid page, holding the block it renders.
 */
package com.alvavex.semblekit.blockviews;

import android.content.Context;
import android.widget.FrameLayout;

import com.alvavex.semblekit.model.blocks.Block;

/**
 * The view of one block of a grid page.
 */
public class BlockView extends FrameLayout {
    /**
     * Fixed at construction, so a view never switches to another block.
     */
    protected final Block mBlock;

    public BlockView(Context context, Block block) {
        super(context);
        mBlock = block;
    }

    public Block getBlock() {
        return mBlock;
    }
}
