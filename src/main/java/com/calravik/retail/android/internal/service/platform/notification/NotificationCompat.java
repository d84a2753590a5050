/*
 * Collects notification options in a mutable Builder and turns them into a platform Notification
 * through an Impl chosen once from the SDK level. Builder.build gets the shared Impl, which copies
 * every Builder field into a platform wrapper (NotificationBuilder on API 21 and above,
 * CompatBuilder below), adds each queued action, applies the Style and builds. A Style and its
 * Builder point to each other, and both setters check identity first so linking them does not
 * recurse. The text setters cut their input to 5120 characters.
 */
package com.calravik.retail.android.internal.service.platform.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class NotificationCompat {
    /**
     * Assigned once in the static initializer from the running SDK level and shared by every
     * Builder for the life of the process.
     */
    private static final Impl impl;

    static {
        int sdkInt = Build.VERSION.SDK_INT;
        // Only API 21 and above goes through NotificationBuilder, which applies category, color,
        // visibility and the public version. The API 20 and legacy paths build the same way and
        // drop those fields.
        if (sdkInt >= 21) {
            impl = new Api21Impl();
        } else if (sdkInt >= 20) {
            impl = new Api20Impl();
        } else {
            impl = new LegacyImpl();
        }
    }

    /**
     * Accepts a raw ArrayList and passes it to the typed helper. Every element must be a
     * NotificationActionCompat, or the loop throws ClassCastException.
     */
    public static void addActions(ActionBuilder builder, ArrayList actions) {
        addActionsImpl(builder, actions);
    }

    private static void addActionsImpl(ActionBuilder builder, ArrayList<NotificationActionCompat> actions) {
        for (NotificationActionCompat action : actions) {
            builder.addAction(action);
        }
    }

    public static Impl getImpl() {
        return impl;
    }

    public static void applyStyle(NotificationBuilderCompat builder, Style style) {
        applyStyleImpl(builder, style);
    }

    /**
     * A null style leaves the builder unchanged, and a Style subclass not matched below is
     * ignored. Each platform style is constructed with the platform builder, which attaches the
     * style to it, so the locals need not be kept.
     */
    private static void applyStyleImpl(NotificationBuilderCompat builder, Style style) {
        if (style == null) {
            return;
        }

        if (style instanceof BigTextStyle) {
            BigTextStyle bigTextStyle = (BigTextStyle) style;
            // The value is unused; only the field read remains.
            Object marker = NotificationStyleSupport.marker;
            Notification.BigTextStyle bt = new Notification.BigTextStyle(builder.getBuilder())
                    .setBigContentTitle(bigTextStyle.contentTitle)
                    .bigText(bigTextStyle.bigText);

            // The summary line is set only when showSummary is true, for example after
            // enableSummary.
            if (bigTextStyle.showSummary) {
                bt.setSummaryText(bigTextStyle.summaryText);
            }
        } else if (style instanceof InboxStyle) {
            InboxStyle inboxStyle = (InboxStyle) style;
            Object marker = NotificationStyleSupport.marker;
            Notification.InboxStyle it = new Notification.InboxStyle(builder.getBuilder())
                    .setBigContentTitle(inboxStyle.contentTitle);

            if (inboxStyle.showSummary) {
                it.setSummaryText(inboxStyle.summaryText);
            }

            // Lines are added in list order, so the first entry is shown first.
            for (CharSequence line : inboxStyle.lines) {
                it.addLine(line);
            }
        } else if (style instanceof BigPictureStyle) {
            BigPictureStyle bigPictureStyle = (BigPictureStyle) style;

            Object marker = NotificationStyleSupport.marker;
            Notification.BigPictureStyle bigPictureNotificationBuilder = new Notification.BigPictureStyle(builder.getBuilder())
                    .setBigContentTitle(bigPictureStyle.contentTitle)
                    .bigPicture(bigPictureStyle.bigPicture);

            // The large icon override is applied only when showLargeIcon is true. Otherwise
            // largeIcon is ignored.
            if (bigPictureStyle.showLargeIcon) {
                bigPictureNotificationBuilder.bigLargeIcon(bigPictureStyle.largeIcon);
            }

            if (bigPictureStyle.showSummary) {
                bigPictureNotificationBuilder.setSummaryText(bigPictureStyle.summaryText);
            }
        }
    }

    /**
     * Action data read by NotificationActions.addAction. getRemoteInputArray returns the stored
     * array, so when it is null no remote inputs are attached.
     */
    public static class NotificationActionCompat extends ActionCompat.Action {
        /**
         * An anonymous Creator subclass that overrides nothing.
         */
        public static final Creator CREATOR = new Creator() {};

        public int icon;
        public CharSequence title;
        public PendingIntent actionIntent;
        private Bundle extras;
        private RemoteInputImpl[] remoteInputs;

        private RemoteInputImpl[] getRemoteInputs() {
            return this.remoteInputs;
        }

        @Override
        public final int getIcon() {
            return this.icon;
        }

        @Override
        public final CharSequence getTitle() {
            return this.title;
        }

        @Override
        public final PendingIntent getActionIntent() {
            return this.actionIntent;
        }

        @Override
        public final Bundle getExtras() {
            return this.extras;
        }

        @Override
        public final RemoteInputCompat[] getRemoteInputArray() {
            return this.getRemoteInputs();
        }
    }

    public static class InboxStyle extends Style {
        // STATE
        public ArrayList<CharSequence> lines = new ArrayList<CharSequence>();
    }

    public static class BigTextStyle extends Style {
        // STATE
        public CharSequence bigText;

        /**
         * Turns on the summary line. applyStyleImpl then passes summaryText to setSummaryText.
         */
        public final BigTextStyle enableSummary() {
            summaryText = Builder.limitLength(null);
            showSummary = true;
            return this;
        }

        public final BigTextStyle setBigText(CharSequence cs) {
            // Long text is cut to 5120 characters, as in Builder.limitLength.
            bigText = Builder.limitLength(cs);
            return this;
        }
    }

    public static class BigPictureStyle extends Style {
        // STATE
        public Bitmap bigPicture;
        public Bitmap largeIcon;
        /**
         * Decides whether applyStyleImpl calls bigLargeIcon with largeIcon.
         */
        public boolean showLargeIcon;
    }

    public abstract static class Style {
        // STATE
        public Builder builder;
        public CharSequence contentTitle;
        public CharSequence summaryText;
        public boolean showSummary = false;

        /**
         * The identity check ends the mutual call. Builder.setStyle(s) sets its field and calls
         * s.setBuilder(b), which calls b.setStyle(s) again, and that second call sees its style
         * already equal to s and returns.
         */
        public final void setBuilder(Builder builder) {
            if (this.builder != builder) {
                this.builder = builder;
                if (this.builder != null) {
                    this.builder.setStyle(this);
                }
            }
        }
    }

    public static class Builder {
        public int number;
        /**
         * 0 by default and set to 1 by setPublicVisibility. Only the API 21 path passes it to the
         * platform builder.
         */
        public int visibility = 0;
        public int progressMax;
        public int color = 0;
        public int priority;
        public int progress;
        public Context context;
        public String category;
        public String group;
        public String sortKey;
        public Notification notification;
        public CharSequence contentTitle;
        public CharSequence contentText;
        public CharSequence subText;
        public CharSequence contentInfo;
        public Bitmap largeIcon;
        public PendingIntent contentIntent;
        public PendingIntent fullScreenIntent;
        public RemoteViews tickerView;
        public boolean showWhen = true;
        public boolean usesChronometer;
        public boolean localOnly = false;
        public boolean progressIndeterminate;
        public boolean groupSummary;
        public Style style;
        public Notification publicVersion;
        public ArrayList<String> people;
        public Bundle extras;
        public ArrayList<NotificationActionCompat> actions =
                new ArrayList<NotificationActionCompat>();

        @SuppressWarnings("deprecation")
        public Builder(Context context) {
            // The legacy Notification holds icon, when, flags, defaults, sound and ticker text,
            // which the Impl later copies onto the platform builder. Its time is set to now, and
            // its stream type to the default.
            this.notification = new Notification();
            this.context = context;
            this.notification.when = System.currentTimeMillis();
            this.notification.audioStreamType = Notification.STREAM_DEFAULT;
            this.priority = 0;
            // Always starts as an empty list, which NotificationBuilder depends on when it loops
            // over people.
            this.people = new ArrayList<String>();
        }

        /**
         * Truncates the text to at most 5120 characters.
         */
        public static CharSequence limitLength(CharSequence cs) {
            // null is returned as null. A 6000-character input returns its first 5120 characters,
            // and shorter input is returned unchanged.
            if (cs == null)
                return cs;
            return cs.length() > 5120 ? cs.subSequence(0, 5120) : cs;
        }

        private void setAutoCancelFlag() {
            // OR-ing keeps any flags already set on the legacy notification.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }

        private static StyleHelper newStyleHelper() {
            return new StyleHelper();
        }

        /**
         * Make this notification automatically dismissed when the user touches it.
         */
        public final Builder autoCancel() {
            setAutoCancelFlag();
            return this;
        }

        /**
         * Set the small icon to use in the notification layouts.
         *
         * @param icon A resource ID of the drawable to use.
         */
        public final Builder setSmallIcon(int icon) {
            notification.icon = icon;
            return this;
        }

        /**
         * Supply a {@link PendingIntent} to be sent when the notification is clicked.
         *
         * @param intent The {@link PendingIntent} to launch.
         */
        public final Builder setContentIntent(PendingIntent intent) {
            contentIntent = intent;
            return this;
        }

        /**
         * Add a rich notification style to be applied at build time.
         *
         * @param style Object responsible for modifying the notification style.
         */
        public final Builder setStyle(Style style) {
            // The identity check and the call to style.setBuilder keep the two-way link in step;
            // see Style.setBuilder.
            if (this.style != style) {
                this.style = style;
                if (this.style != null) {
                    this.style.setBuilder(this);
                }
            }
            return this;
        }

        /**
         * Set the first line of text in the platform notification template.
         */
        public final Builder setContentTitle(CharSequence title) {
            contentTitle = limitLength(title);
            return this;
        }

        /**
         * Marks this notification as publicly visible.
         */
        public final Builder setPublicVisibility() {
            this.visibility = 1;
            return this;
        }

        /**
         * Set the default notification options that will be used.
         * <p>
         * The value should be one or more of the following fields combined with
         * bitwise-or:
         * {@link Notification#DEFAULT_SOUND}, {@link Notification#DEFAULT_VIBRATE},
         * {@link Notification#DEFAULT_LIGHTS}.
         * <p>
         * For all default values, use {@link Notification#DEFAULT_ALL}.
         */
        public final Builder setDefaults(int defaults) {
            this.notification.defaults = defaults;
            // DEFAULT_LIGHTS also sets FLAG_SHOW_LIGHTS. A later call without DEFAULT_LIGHTS does
            // not clear that flag.
            if ((defaults & Notification.DEFAULT_LIGHTS) != 0) {
                this.notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            }
            return this;
        }

        /**
         * Set the text (second row) of the platform notification template.
         */
        public final Builder setContentText(CharSequence text) {
            contentText = limitLength(text);
            return this;
        }

        /**
         * Combine all of the options that have been set and return a new {@link Notification}
         * object representing the notification.
         */
        public final Notification build() {
            Impl impl = NotificationCompat.getImpl();
            StyleHelper styleHelper = newStyleHelper();

            // Each call creates a new platform wrapper from the field values as they are now, so
            // setters called afterwards affect only later builds.
            return impl.build(this);
        }

        /**
         * Sets the accent color.
         */
        public final Builder setColor(int argb) {
            // Applied only on the API 21 path.
            this.color = argb;
            return this;
        }

        /**
         * Set the text that is displayed in the status bar when the notification first
         * arrives.
         */
        public final Builder setTicker(CharSequence tickerText) {
            // Stored on the legacy notification. The platform setTicker receives it together with
            // tickerView.
            notification.tickerText = limitLength(tickerText);
            return this;
        }
    }

    public static final class Api21Impl extends Api20Impl {
        @Override
        public final Notification build(Builder b) {
            // The arguments must match the NotificationBuilder constructor's order. Many
            // neighbours share a type, such as the ints and booleans, so a swap would still
            // compile.
            NotificationBuilder builder = new NotificationBuilder(b.context,
                    b.notification, b.contentTitle, b.contentText, b.contentInfo, b.tickerView, b.number,
                    b.contentIntent, b.fullScreenIntent, b.largeIcon, b.progressMax, b.progress,
                    b.progressIndeterminate, b.showWhen, b.usesChronometer, b.priority,
                    b.subText, b.localOnly, b.category, b.people, b.extras, b.color,
                    b.visibility, b.publicVersion, b.group, b.groupSummary, b.sortKey);
            // Actions are added before the style is applied, and the notification is built last.
            addActions(builder, b.actions);
            applyStyle(builder, b.style);
            return StyleHelper.buildNotification(builder);
        }
    }

    public static class Api20Impl extends LegacyImpl {
        @Override
        public Notification build(Builder b) {
            // CompatBuilder does not take category, color, visibility or publicVersion, so those
            // Builder fields have no effect on this path.
            NotificationActions.CompatBuilder builder = new NotificationActions.CompatBuilder(b.context,
                    b.notification, b.contentTitle, b.contentText, b.contentInfo, b.tickerView, b.number,
                    b.contentIntent, b.fullScreenIntent, b.largeIcon, b.progressMax, b.progress,
                    b.progressIndeterminate, b.showWhen, b.usesChronometer, b.priority,
                    b.subText, b.localOnly, b.people, b.extras, b.group, b.groupSummary,
                    b.sortKey);
            addActions(builder, b.actions);
            applyStyle(builder, b.style);
            return StyleHelper.buildNotification(builder);
        }
    }

    public static class LegacyImpl extends BaseImpl {
        @Override
        public Notification build(Builder b) {
            NotificationActions.CompatBuilder builder = new NotificationActions.CompatBuilder(b.context,
                    b.notification, b.contentTitle, b.contentText, b.contentInfo, b.tickerView, b.number,
                    b.contentIntent, b.fullScreenIntent, b.largeIcon, b.progressMax, b.progress,
                    b.progressIndeterminate, b.showWhen, b.usesChronometer, b.priority,
                    b.subText, b.localOnly, b.people, b.extras, b.group, b.groupSummary,
                    b.sortKey);
            addActions(builder, b.actions);
            applyStyle(builder, b.style);
            return StyleHelper.buildNotification(builder);
        }
    }

    /**
     * An empty abstract layer between LegacyImpl and Impl.
     */
    public static abstract class BaseImpl extends ImplBase {
    }

    public static abstract class ImplBase implements Impl {
    }

    public static class StyleHelper {

        /**
         * Calls the wrapper's build, which on CompatBuilder first applies its collected extras.
         */
        public static Notification buildNotification(NotificationBuilderCompat builder) {
            return builder.build();
        }
    }

    /**
     * build turns the Builder's fields into a platform Notification. The one instance in use is
     * returned by getImpl.
     */
    public interface Impl {
        Notification build(Builder b);
    }
}
