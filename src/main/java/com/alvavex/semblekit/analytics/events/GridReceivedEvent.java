/*
 * Immutable analytics event carrying five string identifiers (editor, user, grid, account and
 * app), all set once in the constructor and never changed.
 */
package com.alvavex.semblekit.analytics.events;

public class GridReceivedEvent extends AnalyticsEvent {

    public final String editor;
    public final String userId;
    public final String gridId;
    public final String accountId;
    public final String appId;

    public GridReceivedEvent(String editor, String userId, String gridId, String accountId, String appId) {
        this.editor = editor;
        this.userId = userId;
        this.gridId = gridId;
        this.accountId = accountId;
        this.appId = appId;
    }

    /**
     * Builds a readable form with each field in single quotes. A null field prints as null without
     * quotes.
     */
    @Override
    public String toString() {
        return "GridReceivedEvent{" +
                "editor='" + editor + '\'' +
                ", userId='" + userId + '\'' +
                ", gridId='" + gridId + '\'' +
                ", accountId='" + accountId + '\'' +
                ", appId='" + appId + '\'' +
                '}';
    }
}
