/*
 * Plain holder: the popup id and the action, both null until set.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * Open/close/toggle a popup block of the current vertical.
 */
public class PopupEvent {
    public String mPopup = null;
    public String mAction = null;
}
