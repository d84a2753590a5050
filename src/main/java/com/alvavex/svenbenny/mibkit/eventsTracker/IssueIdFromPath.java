/*
 * Returns the text after the last slash, ignoring one trailing slash.
 */
package com.alvavex.svenbenny.mibkit.eventsTracker;

/**
 * The issue id of an issue folder ".../my_issues/<id>" is its last path segment.
 */
public class IssueIdFromPath {
    /**
     * Example: "/a/my_issues/42/" gives "42"; a path without slashes comes back whole; null gives
     * null.
     */
    public static String getIssueID(String path) {
        if (path == null) return null;
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('/') + 1);
    }
}
