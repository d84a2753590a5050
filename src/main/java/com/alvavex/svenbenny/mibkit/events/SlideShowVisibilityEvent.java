/*
 * An immutable message fixed by the constructor: the slideshow block, the visible slide index and
 * the view that holds the slideshow. Each is read through its getter, so receivers can act on that
 * container view directly.
 */
package com.alvavex.svenbenny.mibkit.events;

import android.view.View;

import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;

/**
 * A slideshow became visible on slide visibleItem (-1: hidden) inside container.
 */
public class SlideShowVisibilityEvent {
    private final SlideShowBlock mSlideShowBlock;
    private final int mVisibleItem;
    private final View mContainer;

    public SlideShowVisibilityEvent(SlideShowBlock slideShowBlock, int visibleItem, View container) {
        mSlideShowBlock = slideShowBlock;
        mVisibleItem = visibleItem;
        mContainer = container;
    }

    public SlideShowBlock getSlideShowBlock() { return mSlideShowBlock; }
    public int getVisibleItem() { return mVisibleItem; }
    public View getContainer() { return mContainer; }
}
