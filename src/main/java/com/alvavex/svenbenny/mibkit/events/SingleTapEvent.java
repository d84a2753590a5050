package com.alvavex.svenbenny.mibkit.events;

/**
 * A single tap on the reader content.
 */
public class SingleTapEvent {
}
