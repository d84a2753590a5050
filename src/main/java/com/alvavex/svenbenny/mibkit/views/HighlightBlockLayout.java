/*
 * Adds only the constructor used when inflating from layout XML; it has no drawing or behaviour
 * beyond FrameLayout.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The box laid over a tower block found by search; its background fades from the highlight
 * colour to transparent.
 */
public class HighlightBlockLayout extends FrameLayout {

    public HighlightBlockLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
