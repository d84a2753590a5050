/*
 * Plain holder; mPosition stays -1 until set, while a null mTransition is itself a request.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * A tower block asks the deck of the vertical at mPosition to move (null: back to slide 0).
 */
public class TransitionEvent {
    public int mPosition = -1;
    public com.alvavex.svenbenny.mibkit.model.Transition mTransition = null;
}
