/*
 * mPath is kept whole; its three segments are not split here.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * A search hit to jump to: "<verticalId>/<p2>/<p1>".
 */
public class SearchJumpEvent {
    public String mPath = null;
}
