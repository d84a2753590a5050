/*
 * Immutable analytics event recording a finished page download by page ID and title.
 */
package com.alvavex.semblekit.analytics.events;

public class PageDownloadCompleteEvent extends AnalyticsEvent {

    public final String pageId;
    public final String pageTitle;

    public PageDownloadCompleteEvent(String pageId, String pageTitle) {
        this.pageId = pageId;
        this.pageTitle = pageTitle;
    }

    /**
     * Quotes both fields for logging. A null prints as the word null.
     */
    @Override
    public String toString() {
        return "PageDownloadCompleteEvent{" +
                "pageId='" + pageId + '\'' +
                ", pageTitle='" + pageTitle + '\'' +
                '}';
    }
}
