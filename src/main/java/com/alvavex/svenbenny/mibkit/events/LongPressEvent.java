/*
 * The flag marks a long press on a PDF image and is false by default.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * A long press on the reader content.
 */
public class LongPressEvent {
    public boolean isPdfImageLongPress = false;
}
