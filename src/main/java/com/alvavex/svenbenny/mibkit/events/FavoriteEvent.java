/*
 * Plain holder; the ids stay null, the position -1 and mType 0 (removed) until set.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * A bookmark was added (mType 1) or removed (0).
 */
public class FavoriteEvent {
    public String mIssueID = null;
    public String mVerticalID = null;
    public int mVerticalPosition = -1;
    public int mType = 0;
}
