/*
 * Immutable: the constructor sets the flag once, and showButton reads it.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * Shows (1) the archive button of the library.
 */
public class ShowArchiveEvent {
    private final int mShowButton;

    public ShowArchiveEvent(int showButton) {
        mShowButton = showButton;
    }

    public int showButton() { return mShowButton; }
}
