/*
 * Adds only the attribute-set constructor to SlidingDrawer, so it can be inflated from layout XML.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The drawer at the bottom of the reader that holds the scrubber (R.id.scrubber).
 */
public class ScrubberDrawer extends SlidingDrawer {

    public ScrubberDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
