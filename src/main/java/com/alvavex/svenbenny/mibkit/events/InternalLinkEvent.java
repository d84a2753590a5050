/*
 * mDestination holds the whole string; the target and action are not split here.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * An internal link "<target>/<action>", e.g. "scrubber/on" or "share/open".
 */
public class InternalLinkEvent {
    public String mDestination = null;
}
