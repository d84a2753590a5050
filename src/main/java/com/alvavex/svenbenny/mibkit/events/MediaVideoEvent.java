/*
 * Immutable: the constructor fixes the value, so a receiver compares getVideoEnable with 1.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * Starts (1) or pauses (any other value) the inline videos.
 */
public class MediaVideoEvent {
    private final int mVideoEnable;

    public MediaVideoEvent(int videoEnable) {
        mVideoEnable = videoEnable;
    }

    public int getVideoEnable() { return mVideoEnable; }
}
