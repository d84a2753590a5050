/*
 * Lazily created, process-wide holder of one ClickableAreaBlock, which starts null; clearBlock
 * sets it back to null.
 */
package com.alvavex.svenbenny.mibkit.utils;

import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;

/**
 * The clickable area that was tapped last; cleared when the reader changes screen.
 */
public class ClickableAreaSingleton {
    private static ClickableAreaSingleton sInstance;
    private ClickableAreaBlock mBlock;

    public static synchronized ClickableAreaSingleton getInstance() {
        if (sInstance == null) sInstance = new ClickableAreaSingleton();
        return sInstance;
    }

    public void clearBlock() { mBlock = null; }
}
