/*
 * Adds nothing to the platform SlidingDrawer: the constructor only passes the context and XML
 * attributes through, so layouts can inflate it under this package.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The reader's sliding drawer: a handle and a content panel (android:handle, android:content)
 * that slides open and closed (isOpened, animateOpen, animateClose).
 */
public class SlidingDrawer extends android.widget.SlidingDrawer {

    public SlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
