/*
 * Carries a request to open a tagged page as an immutable message. transition is a code of the
 * kind PageTransition.getTransitionStyle takes.
 */
package com.alvavex.semblekit;

/**
 * Asks the grid host to open the first page carrying the given tag.
 */
public class InternalLinkEvent {
    public final String pageTag;
    public final int transition;

    public InternalLinkEvent(String pageTag, int transition) {
        this.pageTag = pageTag;
        this.transition = transition;
    }
}
