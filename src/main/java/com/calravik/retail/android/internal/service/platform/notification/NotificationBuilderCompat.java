/*
 * Gives styles the platform builder to change, then builds the final Notification from it.
 */
package com.calravik.retail.android.internal.service.platform.notification;

import android.app.Notification;

/** Wraps the platform builder that styles are applied to. */
public interface NotificationBuilderCompat {
    Notification.Builder getBuilder();

    Notification build();
}
