/*
 * Flags combine, e.g. 3 is left and top; 0 is no zone.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * A tap in a hot zone: bit flags 1 left, 2 top, 4 right.
 */
public class HotZoneEvent {
    public int mZone = 0;
    public int mPosition = -1;
}
