/*
 * Turns compat action descriptions into platform Notification.Action objects and provides
 * CompatBuilder, which fills a platform Notification.Builder from a legacy Notification plus
 * explicit arguments. addAction builds each action from its icon, title and intent, converts its
 * RemoteInputCompat entries, attaches its extras and adds it to the given builder. CompatBuilder
 * keeps its own extras Bundle, which holds the people list, and writes it onto the platform
 * builder only inside build().
 */
package com.calravik.retail.android.internal.service.platform.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.ArrayList;

public final class NotificationActions {
    public static void addAction(Notification.Builder builder,
            ActionCompat.Action action) {
        Notification.Action.Builder actionBuilder;
        actionBuilder =
                new Notification.Action.Builder(action.getIcon(),
                        action.getTitle(), action.getActionIntent());

        // Remote inputs are converted only when the action has an array of them.
        if (action.getRemoteInputArray() != null) {
            RemoteInputCompat[] compatInputs = action.getRemoteInputArray();
            RemoteInput[] remoteInputs;
            if (compatInputs == null) {
                remoteInputs = null;
            } else {
                remoteInputs = new RemoteInput[compatInputs.length];
                for (int i = 0; i < compatInputs.length; i++) {
                    RemoteInputCompat compatInput = compatInputs[i];
                    // Each compat input becomes one platform RemoteInput at the same index. The
                    // result key names the entry under which the user's reply is returned.
                    remoteInputs[i] = new RemoteInput.Builder(compatInput.getResultKey())
                            .setLabel(compatInput.getLabel())
                            .setChoices(compatInput.getChoices())
                            .setAllowFreeFormInput(compatInput.getAllowFreeFormInput())
                            .addExtras(compatInput.getExtras())
                            .build();
                }
            }
            for (RemoteInput remoteInput : remoteInputs) {
                actionBuilder.addRemoteInput(remoteInput);
            }
        }

        // Extras are added only when the action has a Bundle.
        if (action.getExtras() != null) {
            actionBuilder.addExtras(action.getExtras());
        }
        builder.addAction(actionBuilder.build());
    }

    public static class CompatBuilder implements ActionBuilder,
            NotificationBuilderCompat {
        /**
         * Created once in the constructor. Both addAction and build act on this same instance.
         */
        private Notification.Builder builder;
        private Bundle extras;

        public CompatBuilder(Context context, Notification n, CharSequence contentTitle,
                             CharSequence contentText, CharSequence contentInfo, RemoteViews tickerView,
                             int number, PendingIntent contentIntent, PendingIntent fullScreenIntent,
                             Bitmap largeIcon, int progressMax, int progress,
                             boolean progressIndeterminate, boolean showWhen, boolean useChronometer,
                             int priority, CharSequence subText, boolean localOnly,
                             ArrayList<String> people, Bundle extras, String group,
                             boolean groupSummary, String sortKey) {
            // Bits in n.flags become boolean setters. For example, when FLAG_AUTO_CANCEL is set in
            // n.flags, setAutoCancel(true) is called. FLAG_HIGH_PRIORITY likewise decides whether
            // the full-screen intent is marked high priority.
            builder = new Notification.Builder(context)
                    .setWhen(n.when)
                    .setShowWhen(showWhen)
                    .setSmallIcon(n.icon, n.iconLevel)
                    .setContent(n.contentView)
                    .setTicker(n.tickerText, tickerView)
                    .setSound(n.sound, n.audioStreamType)
                    .setVibrate(n.vibrate)
                    .setLights(n.ledARGB, n.ledOnMS, n.ledOffMS)
                    .setOngoing((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                    .setOnlyAlertOnce((n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                    .setAutoCancel((n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                    .setDefaults(n.defaults)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setSubText(subText)
                    .setContentInfo(contentInfo)
                    .setContentIntent(contentIntent)
                    .setDeleteIntent(n.deleteIntent)
                    .setFullScreenIntent(fullScreenIntent, (n.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                    .setLargeIcon(largeIcon)
                    .setNumber(number)
                    .setUsesChronometer(useChronometer)
                    .setPriority(priority)
                    .setProgress(progressMax, progress, progressIndeterminate)
                    .setLocalOnly(localOnly)
                    .setGroup(group)
                    .setGroupSummary(groupSummary)
                    .setSortKey(sortKey);
            // The caller's extras are copied into a new Bundle, so the people entry added below is
            // not written into the caller's Bundle.
            this.extras = new Bundle();
            if (extras != null) {
                this.extras.putAll(extras);
            }
            if (people != null && !people.isEmpty()) {
                // People are stored only when the list is non-empty, as a String array under
                // "android.people".
                this.extras.putStringArray("android.people", people.toArray(new String[people.size()]));
            }
        }

        @Override
        public final Notification.Builder getBuilder() {
            return builder;
        }

        @Override
        public final void addAction(ActionCompat.Action action) {
            NotificationActions.addAction(builder,
                    action);
        }

        @Override
        public final Notification build() {
            // The collected extras are written onto the builder only here, just before the
            // platform build, so they must be complete by the time build is called.
            builder.setExtras(extras);
            return builder.build();
        }
    }
}
