/*
 * Holds the common part of a page block, filled by Gson through BlockDeserializer.
 */
package com.alvavex.semblekit.model.blocks;

import com.alvavex.semblekit.utils.Rect;

/**
 * A block of a page (page.json): its type and its frame on the page.
 */
public class Block {
    private String id;
    private String type;
    /**
     * Read by RectDeserializer, so both the array and the object form are accepted.
     */
    private Rect rect;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public Rect getRect() {
        return rect;
    }
}
