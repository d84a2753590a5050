/*
 * Immutable analytics event naming a paused page by its ID and title.
 */
package com.alvavex.semblekit.analytics.events;

public class PausedPageEvent extends AnalyticsEvent {

    public final String pageId;
    public final String pageTitle;

    public PausedPageEvent(String pageId, String pageTitle) {
        this.pageId = pageId;
        this.pageTitle = pageTitle;
    }

    /**
     * Renders both fields quoted. Null values appear as the word null.
     */
    @Override
    public String toString() {
        return "PausedPageEvent{" +
                "pageId='" + pageId + '\'' +
                ", pageTitle='" + pageTitle + '\'' +
                '}';
    }
}
