package com.alvavex.svenbenny.applib.events;

/**
 * A MIB issue finished loading in the reader; the menu is rebuilt for it.
 */
public class MIBIssueAvailableEvent {
}
