/*
 * Contract for the service that holds the loaded notifications and geotriggers, uploads events,
 * reacts to location updates and applies server quick syncs. Asynchronous calls report back
 * through Callback.onComplete.
 */
package com.calravik.retail.android.internal.matching;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.model.UserLocation;
import com.calravik.retail.android.internal.model.sync.NotificationSync;

import java.util.ArrayList;

/** Keeps the loaded notifications in step with the server and uploads the events. */
public interface NotificationService {
    interface Callback {
        /**
         * completed tells the caller whether the work finished.
         */
        void onComplete(boolean completed);
    }

    ArrayList<FilterableNotification> getNotifications();

    ArrayList<Geotrigger> getGeotriggers();

    void sendOverdueEvents(Callback listener);

    void sendEvents(Callback listener);

    void onLocationUpdate(UserLocation location, Callback listener);

    boolean applyQuickSync(NotificationSync data);

    String getState();

    void clearNotifications();

    void reset();

    /**
     * The defaults forward unchanged: show to onLocationUpdate, notifyNoLocation to
     * sendOverdueEvents, removeLoadedNotifications to clearNotifications, getStatus to getState
     * and apply to applyQuickSync.
     */
    default void show(UserLocation location, Callback listener) { onLocationUpdate(location, listener); }
    default void notifyNoLocation(Callback listener) { sendOverdueEvents(listener); }
    /** Uploads the queued events, then tells the listener (before the engine is reset or stopped). */
    default void reset(Callback listener) { sendEvents(listener); }
    /**
     * reload takes no callback and calls the no-argument reset, unlike reset(Callback), which only
     * sends events.
     */
    default void reload() { reset(); }
    default void removeLoadedNotifications() { clearNotifications(); }
    default String getStatus() { return getState(); }
    default boolean apply(NotificationSync data) { return applyQuickSync(data); }
}
