/*
 * Extends Block with the two video fields. Gson fills them when BlockDeserializer sees type
 * "video".
 */
package com.alvavex.semblekit.model.blocks;

/**
 * A video block: videoType 0 plays videoURL directly, any other type takes it as a YouTube link.
 */
public class VideoBlock extends Block {
    private String videoURL;
    private int videoType;

    public String getVideoURL() {
        return videoURL;
    }

    public int getVideoType() {
        return videoType;
    }
}
