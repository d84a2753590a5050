package com.alvavex.svenbenny.applib.events;

/**
 * Asks the activity to show the demo issue.
 */
public class LoadDemoMIBEvent {
}
