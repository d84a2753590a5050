/*
 * Wraps the ImageSequenceBlock that came into view; the constructor sets it once, but the field is
 * public and can be replaced.
 */
package com.alvavex.svenbenny.mibkit.events;

import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;

/**
 * An image sequence came into view: its delayed auto-play may start.
 */
public class ImageSequenceDelayStartEvent {
    public ImageSequenceBlock mImageSequenceBlock;

    public ImageSequenceDelayStartEvent(ImageSequenceBlock imageSequenceBlock) {
        mImageSequenceBlock = imageSequenceBlock;
    }
}
