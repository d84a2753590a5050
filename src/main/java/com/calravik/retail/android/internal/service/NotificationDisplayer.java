/*
 * Posts a status-bar notification for a FilterableNotification. init creates the notification
 * channel on Android 8 and later. show builds a click intent aimed at PlotBackgroundService and
 * wraps it through the AlarmScheduler. It then builds the notification with the compat builder,
 * using the app's label, the configured icon and the accent colour, and posts it tagged with the
 * match id.
 */
package com.calravik.retail.android.internal.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.internal.service.platform.notification.NotificationCompat;
import com.calravik.retail.android.internal.util.ActionNames;

/**
 * Shows a notification in the status bar. Tapping it sends the clicked_notification intent to the
 * background service, which opens it.
 */
public final class NotificationDisplayer {
    /**
     * The one channel id used for every notification; init creates the channel and show attaches
     * it.
     */
    private static final String CHANNEL = "plot";
    private final Context context;
    private final NotificationManager notificationManager;
    private final AlarmScheduler pendingIntents;
    private final AppSettings settings;

    public NotificationDisplayer(Context context, NotificationManager notificationManager, AlarmScheduler pendingIntents, AppSettings settings) {
        this.context = context;
        this.notificationManager = notificationManager;
        this.pendingIntents = pendingIntents;
        this.settings = settings;
    }

    public void init() {
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel is named after the app's label, the same text show uses as the title.
            CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL, name, NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public void show(FilterableNotification notification, boolean alertOnce, boolean alertCount) {
        // ActionNames.get builds the action from the context and this name; the explicit component
        // sends the intent straight to PlotBackgroundService.
        Intent click = new Intent(ActionNames.get(context, "plot.internal.clicked_notification"), null, context, PlotBackgroundService.class);
        click.putExtra("notification", notification);
        // These two boolean extras record the handler type and are true only for an exact match of
        // landingPage or applink.
        click.putExtra("landingPage", "landingPage".equals(notification.getHandlerType()));
        click.putExtra("applink", "applink".equals(notification.getHandlerType()));
        // The request code is the hash code of the match id, so repeated shows for one match use
        // the same code, and FLAG_UPDATE_CURRENT refreshes the extras.
        PendingIntent contentIntent = pendingIntents.getService(notification.getMatchId().hashCode(), click, PendingIntent.FLAG_UPDATE_CURRENT);

        // The configured small icon wins, otherwise the app icon is used; an app icon of 0 falls
        // back to the platform info icon below.
        int icon = settings.getSmallIcon().getOrElse(context.getApplicationInfo().icon);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(notification.getMessage())
                .setTicker(notification.getMessage())
                .setStyle(new NotificationCompat.BigTextStyle().setBigText(notification.getMessage()))
                .setContentIntent(contentIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setColor(settings.getAccentColor().getOrElse(0))
                .autoCancel();
        if (alertCount) {
            // Shows a count of 1 on the notification when alertCount is set.
            builder.number = 1;
        }
        Notification built = builder.build();
        if (alertOnce) {
            // The flag is set on the built notification rather than through the builder.
            built.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            // Android 8 and later require a channel, so init runs again to make sure it exists
            // even if init was never called; recoverBuilder then rebuilds the notification with
            // the channel id.
            init();
            built = Notification.Builder.recoverBuilder(context, built).setChannelId(CHANNEL).build();
        }
        // The tag is the match id with id 0, so showing the same match again replaces its earlier
        // notification rather than adding another.
        notificationManager.notify(notification.getMatchId(), 0, built);
    }
}
