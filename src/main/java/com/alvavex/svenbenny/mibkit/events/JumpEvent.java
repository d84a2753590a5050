/*
 * Plain holder; the path stays null and the position -1 until set.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * A jump to "/<vertical>[/<block>[/<action>]]" or to a vertical position.
 */
public class JumpEvent {
    public String mPath = null;
    public int mVerticalPosition = -1;
}
