/*
 * Groups the abstract Action type. Its subclasses supply everything a platform notification action
 * is built from, including text inputs as RemoteInputCompat.
 */
package com.calravik.retail.android.internal.service.platform.notification;

import android.app.PendingIntent;
import android.os.Bundle;

/** Notification actions in a form independent of the platform level. */
public final class ActionCompat {
    /**
     * Subclasses supply every field; none of them has a default.
     */
    public abstract static class Action {
        /** Makes actions; implementations supply the fields of an action. */
        public interface Creator {
        }

        public abstract int getIcon();

        public abstract CharSequence getTitle();

        public abstract PendingIntent getActionIntent();

        public abstract Bundle getExtras();

        public abstract RemoteInputCompat[] getRemoteInputArray();
    }
}
