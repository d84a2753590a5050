/*
 * Plain holder; mIssueGUID stays null until the sender sets it.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * An issue became the visible one.
 */
public class IssueSelectedEvent {
    public String mIssueGUID = null;
}
