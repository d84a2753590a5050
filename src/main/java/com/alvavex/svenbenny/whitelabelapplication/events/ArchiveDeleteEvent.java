/*
 * Carries one flag, which the constructor sets and receivers read straight from the public field.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

/**
 * Posted by the archive screen after it deleted downloaded issues; the grids then rescan the downloads.
 */
public class ArchiveDeleteEvent {
    public boolean isDeleted;

    public ArchiveDeleteEvent(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }
}
