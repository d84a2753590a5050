package com.alvavex.svenbenny.mibkit.events;

/**
 * Posted when one vertical of an issue read from a URL has been downloaded, so the reader can
 * replace its loading page.
 */
public class VerticalDownloadedEvent {
}
