/*
 * Callback interface that a NotificationFilter calls with the notifications to show. Its second
 * argument, named geotriggers, receives the full list the filter was given. asInterface only
 * casts, so it works only when the binder is a Stub in the same process.
 */
package com.calravik.retail.android;

import android.os.Binder;
import android.os.IBinder;

import java.util.List;

/**
 * What a NotificationFilter hands back to the background service, which it binds with the action
 * com.calravik.retail.android.plot.ShowNotifications (same process: the binder is the Stub).
 */
public interface IShowNotificationsService {
    void showNotifications(List<FilterableNotification> notifications, List<FilterableNotification> geotriggers);

    abstract class Stub extends Binder implements IShowNotificationsService {
        public static IShowNotificationsService asInterface(IBinder binder) {
            return (IShowNotificationsService) binder;
        }
    }
}
