/*
 * Immutable analytics event naming a resumed page by its ID and title.
 */
package com.alvavex.semblekit.analytics.events;

public class ResumedPageEvent extends AnalyticsEvent {

    public final String pageId;
    public final String pageTitle;

    public ResumedPageEvent(String pageId, String pageTitle) {
        this.pageId = pageId;
        this.pageTitle = pageTitle;
    }

    /**
     * Renders both fields quoted. Null values appear as the word null.
     */
    @Override
    public String toString() {
        return "ResumedPageEvent{" +
                "pageId='" + pageId + '\'' +
                ", pageTitle='" + pageTitle + '\'' +
                '}';
    }
}
