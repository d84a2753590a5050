/*
 * Receives notification actions one at a time, in ActionCompat form.
 */
package com.calravik.retail.android.internal.service.platform.notification;

public interface ActionBuilder {
    void addAction(ActionCompat.Action action);
}
