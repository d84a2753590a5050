/*
 * Plain event whose only state is the public hide flag, set at construction and still mutable
 * afterwards.
 */
package com.alvavex.svenbenny.applib.events;

/**
 * Asks the activity to drop the favorites and downloaded entries from the drawer (full-page issue layout).
 */
public class HideLeftDrawerItemsFullPageIssueLayout {
    public boolean hide;

    public HideLeftDrawerItemsFullPageIssueLayout(boolean hide) {
        this.hide = hide;
    }
}
