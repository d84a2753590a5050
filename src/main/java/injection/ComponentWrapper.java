package injection;

import android.content.Context;

import com.google.android.gms.gcm.GcmPubSub;
import com.calravik.retail.android.internal.matching.BasicWatchdogService;
import com.calravik.retail.android.internal.matching.MatchingHandler;
import com.calravik.retail.android.internal.matching.NotificationService;
import com.calravik.retail.android.internal.matching.WatchdogScheduler;
import com.calravik.retail.android.internal.service.AlarmScheduler;
import com.calravik.retail.android.internal.service.gcm.GcmTokenRefresher;
import com.calravik.retail.android.internal.service.gcm.TokenListener;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

/**
 * Always builds its AppComponent with the database, so the database-backed fields are set before
 * any getter runs.
 */
public final class ComponentWrapper extends ComponentProvider {

    public AppComponent appComponent;

    public ComponentWrapper(Context appContext) {
        this.appComponent = new AppComponent(appContext, true);
    }

    @Override
    public final MatchingHandler getNotificationHandler() {
        return this.appComponent.getNotificationHandler();
    }

    @Override
    public final WatchdogScheduler getLocationService() {
        AppComponent component = this.appComponent;
        if (component.locationService == null) {
            // The watchdog is cached on the AppComponent. Creating it also builds the location
            // client through getLocationClient, with everything it needs.
            component.locationService = new BasicWatchdogService(component.getClock(), component.settings, component.getStorage(), component.getAlarmScheduler(), component.getLocationClient(), component.context);
        }

        return component.locationService;
    }

    @Override
    public final NotificationService getNotificationManager() {
        return this.appComponent.getNotificationManager();
    }

    @Override
    public final Optional<TokenListener> getPushTokenManager() {
        AppComponent component = this.appComponent;
        if (component.pushTokenManager == null) {
            try {
                // This branch never runs. It only lets the catch clause name a checked exception.
                if (false) {
                    throw (ClassNotFoundException) null;
                }
                // Touches GcmPubSub before the refresher is created
                int pubSubField = GcmPubSub.a;
                // If building the refresher fails with ClassNotFoundException, the field stays null
                // and the next call tries again.
                component.pushTokenManager = new GcmTokenRefresher(component.context, component.settings);
            } catch (ClassNotFoundException e) {}
        }

        GcmTokenRefresher refresher = component.pushTokenManager;
        // Without a refresher, the result is Absent instead of a wrapped refresher.
        return refresher != null ? new Present<TokenListener>(refresher) : Absent.<TokenListener>instance();
    }

    @Override
    public final AlarmScheduler getAlarmScheduler() {
        return this.appComponent.getStorage();
    }
}
