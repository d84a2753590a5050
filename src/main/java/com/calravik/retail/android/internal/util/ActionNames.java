/*
 * Puts the package name in front of a name to make an app-specific intent action; the four name
 * methods all give the same result.
 */
package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.content.Intent;

/** Intent actions of the SDK, made unique per app by the package name. */
public final class ActionNames {
    public static String get(Context context, String name) {
        // For the package com.example.app and the name Refresh, the result is
        // com.example.app.Refresh.
        return context.getPackageName() + "." + name;
    }

    public static String getActionName(Context context, String name) {
        return get(context, name);
    }

    public static String getAction(Context context, String name) {
        return get(context, name);
    }

    public static String resolve(Context context, String name) {
        return get(context, name);
    }

    /** Receivers of this app that take over opening a notification. */
    public static int countOpenNotificationReceivers(Context context) {
        // setPackage limits the query to this app's own receivers, and the count is 0 when none of
        // them declare the action.
        Intent intent = new Intent(get(context, "plot.OpenNotification")).setPackage(context.getPackageName());
        return context.getPackageManager().queryBroadcastReceivers(intent, 0).size();
    }
}
