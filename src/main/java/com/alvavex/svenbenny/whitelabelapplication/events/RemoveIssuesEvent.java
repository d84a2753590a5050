/*
 * Has no constructor, so mRemoveIssuesButton starts at 0 until the sender sets it.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

/**
 * Posted after a downloaded issue was removed; 1 asks the screens to hide the archive button when no download is left.
 */
public class RemoveIssuesEvent {
    public int mRemoveIssuesButton = 0;
}
