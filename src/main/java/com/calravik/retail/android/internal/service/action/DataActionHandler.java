/*
 * Turns a notification's data string into a view intent and starts it through ActivityLauncher,
 * which adds the new-task flag.
 */
package com.calravik.retail.android.internal.service.action;

import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.internal.service.platform.launcher.ActivityLauncher;

/** Opens the app link a notification carries as its data. */
public final class DataActionHandler {
    private final ActivityLauncher launcher;

    public DataActionHandler(ActivityLauncher launcher) {
        this.launcher = launcher;
    }

    public void handle(String data) {
        // The string is parsed without checks, and whichever activity handles the resulting URI is
        // started.
        launcher.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
    }
}
