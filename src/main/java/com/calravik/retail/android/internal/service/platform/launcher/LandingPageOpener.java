/*
 * Opens a URI in LandingPageActivity by building an explicit intent that carries the URI as its
 * data and passing it to the ActivityLauncher.
 */
package com.calravik.retail.android.internal.service.platform.launcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.LandingPageActivity;
import com.calravik.retail.android.internal.service.platform.UriActionHandler;

public class LandingPageOpener implements UriActionHandler {
    private final ActivityLauncher launcher;
    private final Context context;

    public LandingPageOpener(ActivityLauncher launcher, Context context) {
        this.launcher = launcher;
        this.context = context;
    }

    @Override
    public final void open(Uri url) {
        // The action is null and the component is LandingPageActivity, so the intent targets that
        // activity directly and url is its data.
        Intent intent = new Intent(null, url, context, LandingPageActivity.class);
        launcher.launch(intent);
    }
}
