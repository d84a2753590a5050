/*
 * Plain holder; enable stays false until the sender sets it.
 */
package com.alvavex.svenbenny.mibkit.model;

/**
 * Posted after the user logged out; enable asks the activity to rebuild its UI.
 */
public class LogOutEvent {
    public boolean enable = false;
}
