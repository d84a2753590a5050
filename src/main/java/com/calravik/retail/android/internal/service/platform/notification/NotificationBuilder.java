/*
 * Wraps a platform Notification.Builder that is filled in one pass from a legacy Notification plus
 * explicit arguments, including category, color, visibility and public version, which
 * CompatBuilder does not take. Extras are set at construction and each person is added with
 * addPerson. Actions go through NotificationActions.addAction, and build delegates to the platform
 * builder.
 */
package com.calravik.retail.android.internal.service.platform.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class NotificationBuilder implements ActionBuilder,
        NotificationBuilderCompat {
    private android.app.Notification.Builder builder;

    public NotificationBuilder(Context context, Notification n, CharSequence contentTitle,
                        CharSequence contentText, CharSequence contentInfo, RemoteViews tickerView, int number,
                        PendingIntent contentIntent, PendingIntent fullScreenIntent, Bitmap largeIcon,
                        int progressMax, int progress, boolean progressIndeterminate, boolean showWhen,
                        boolean useChronometer, int priority, CharSequence subText, boolean localOnly,
                        String category, ArrayList<String> people, Bundle extras, int color, int visibility,
                        Notification publicVersion, String group, boolean groupSummary, String sortKey) {
        // Flag bits are decoded as in CompatBuilder. Unlike CompatBuilder, the caller's extras
        // Bundle is set on the builder here at construction rather than copied and applied in
        // build().
        builder =
                new Notification.Builder(context)
                        .setWhen(n.when)
                        .setShowWhen(showWhen)
                        .setSmallIcon(n.icon, n.iconLevel)
                        .setContent(n.contentView)
                        .setTicker(n.tickerText, tickerView)
                        .setSound(n.sound, n.audioStreamType)
                        .setVibrate(n.vibrate)
                        .setLights(n.ledARGB, n.ledOnMS, n.ledOffMS)
                        .setOngoing((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                        .setOnlyAlertOnce(
                                (n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                        .setAutoCancel((n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                        .setDefaults(n.defaults)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setSubText(subText)
                        .setContentInfo(contentInfo)
                        .setContentIntent(contentIntent)
                        .setDeleteIntent(n.deleteIntent)
                        .setFullScreenIntent(fullScreenIntent,
                                (n.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                        .setLargeIcon(largeIcon)
                        .setNumber(number)
                        .setUsesChronometer(useChronometer)
                        .setPriority(priority)
                        .setProgress(progressMax, progress, progressIndeterminate)
                        .setLocalOnly(localOnly)
                        .setExtras(extras)
                        .setGroup(group)
                        .setGroupSummary(groupSummary)
                        .setSortKey(sortKey)
                        .setCategory(category)
                        .setColor(color)
                        .setVisibility(visibility)
                        .setPublicVersion(publicVersion);

        // people is iterated without a null check. The compat Builder's constructor sets people to
        // an empty list, so the loop sees an empty list unless that public field has been
        // replaced.
        for (String person : people) {
            builder.addPerson(person);
        }
    }

    @Override
    public final android.app.Notification.Builder getBuilder() {
        return builder;
    }

    @Override
    public final void addAction(ActionCompat.Action action) {
        NotificationActions.addAction(builder, action);
    }

    @Override
    public final Notification build() {
        return builder.build();
    }
}
