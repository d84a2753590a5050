/*
 * Has no constructor, so the sender sets url on an empty instance; until then url is null.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

/**
 * Asks the tabbed library to open the RSS feed at url.
 */
public class OpenRssFeed {
    public String url;
}
