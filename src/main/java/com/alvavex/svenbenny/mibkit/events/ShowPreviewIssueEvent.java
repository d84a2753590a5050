/*
 * Plain holder; showPreview stays 0 and fragment null until the sender sets them.
 */
package com.alvavex.svenbenny.mibkit.events;

import androidx.fragment.app.Fragment;

/**
 * Show the preview (purchase) screen of the stored issue inside fragment.
 */
public class ShowPreviewIssueEvent {
    public int showPreview = 0;
    public Fragment fragment = null;
}
