/*
 * The bookmark store that the reader queries and updates through the host activity. Adding takes
 * the issue and vertical ids with display and reading details; removal and the lookups need only
 * the ids.
 */
package com.alvavex.svenbenny.mibkit.interfaces;

/**
 * Implemented by the host activity: stores and looks up bookmarks of verticals / pages.
 */
public interface FavoriteCallbacks {
    void onFavoriteAdded(String issueID, String verticalID, String favoriteName, int verticalNum, int type,
                         String issueContentType, boolean isLocal, boolean readMibBackwards, String role);

    void onFavoriteRemoved(String issueID, String verticalID);

    boolean isVerticalFavorite(String issueID, String verticalID);

    boolean isIssueFavorite(String issueID);
}
