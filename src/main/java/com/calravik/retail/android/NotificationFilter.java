/*
 * Service base that receives pending notifications in a start intent and lets the subclass choose
 * which to show. It then binds to PlotBackgroundService and hands over the chosen list together
 * with the full list. The service stays started until the binding connects, and only then does it
 * unbind and stop for that start id.
 */
package com.calravik.retail.android;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of an app's notification filter service (declared in its manifest). It gets the
 * notifications about to be shown and returns those to show; the others stay pending.
 */
public abstract class NotificationFilter extends Service {
    public abstract List<FilterableNotification> filterNotifications(List<FilterableNotification> notifications);

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent or an unknown action stops the service at once, without filtering.
        if (intent == null || !"com.calravik.retail.android.plot.FilterNotifications".equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        intent.setExtrasClassLoader(FilterableNotification.class.getClassLoader());
        // Final so that the connection callback can use it.
        final ArrayList<FilterableNotification> all = intent.getParcelableArrayListExtra("notifications");
        final List<FilterableNotification> filtered = filterNotifications(all);
        Intent bind = new Intent("com.calravik.retail.android.plot.ShowNotifications").setClass(this, PlotBackgroundService.class);
        // Binding is asynchronous, so the callback runs later on the main thread, after
        // onStartCommand has returned.
        bindService(bind, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                IShowNotificationsService.Stub.asInterface(service).showNotifications(filtered, all);
                unbindService(this);
                // stopSelf with this start id does nothing if a later start has arrived since,
                // which keeps the service alive for that later start.
                stopSelf(startId);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
