/*
 * Plain holder; mPosition stays -1 until the sender sets it.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * A double tap on the vertical at mPosition.
 */
public class DoubleTapEvent {
    public int mPosition = -1;
}
