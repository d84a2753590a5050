/*
 * Plain holder; mTriggerId stays null until the sender sets it.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * Fire the trigger clickable areas with this id in the current vertical.
 */
public class TriggerEvent {
    public String mTriggerId = null;
}
