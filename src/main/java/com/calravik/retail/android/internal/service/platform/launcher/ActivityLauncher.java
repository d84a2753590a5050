/*
 * Starts each intent from the stored context. FLAG_ACTIVITY_NEW_TASK is needed when that context
 * is not an activity.
 */
package com.calravik.retail.android.internal.service.platform.launcher;

import android.content.Context;
import android.content.Intent;

/** Starts activities from the background service, in a new task. */
public final class ActivityLauncher {
    private final Context context;

    public ActivityLauncher(Context context) {
        this.context = context;
    }

    public void launch(Intent intent) {
        // addFlags changes the caller's intent as well.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
