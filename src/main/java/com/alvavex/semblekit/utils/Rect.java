/*
 * Holds a block's frame as an immutable value.
 */
package com.alvavex.semblekit.utils;

/**
 * Frame of a block on its page, in page units.
 */
public class Rect {
    /**
     * The fields are final and set only by the constructor, so a Rect can be shared freely.
     */
    public final float x;
    public final float y;
    public final float width;
    public final float height;

    public Rect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
