/*
 * Starts this app's launcher activity in a new task with the notification attached under the extra
 * key notification. If the package has no launcher activity, it only logs a warning.
 */
package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.FilterableNotification;

/** The default action of a tapped notification: start the app, the notification as extra. */
public final class NotificationLauncher {
    public static void open(Context context, FilterableNotification notification) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // An app without a launcher activity gets null here, and the notification is then not
        // opened.
        if (intent == null) {
            Logger.warn(context, "Plot/NotificationLauncher", "No launcher activity to open notification %s", notification.getId());
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("notification", notification);
        context.startActivity(intent);
    }
}
