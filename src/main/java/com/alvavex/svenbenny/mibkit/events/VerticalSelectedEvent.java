/*
 * Plain holder; isPdfContent tells whether that vertical shows PDF content.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * The vertical now shown by the issue pager.
 */
public class VerticalSelectedEvent {
    public int mPosition = -1;
    public String mIssueGUID = null;
    public boolean isPdfContent = false;
}
