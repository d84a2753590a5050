/*
 * Declares the getters through which callers reach the shared components; building, caching and
 * construction order are left to the subclass.
 */
package injection;

import com.calravik.retail.android.internal.matching.MatchingHandler;
import com.calravik.retail.android.internal.matching.NotificationService;
import com.calravik.retail.android.internal.matching.WatchdogScheduler;
import com.calravik.retail.android.internal.service.AlarmScheduler;
import com.calravik.retail.android.internal.service.gcm.TokenListener;
import com.calravik.retail.android.internal.util.Optional;

/**
 * Supplies the shared components. ComponentWrapper implements each getter by delegating to one
 * AppComponent.
 */
public abstract class ComponentProvider {

    /**
     * ComponentWrapper answers this with the AppComponent's storage (an AlarmScheduler), not its
     * AlarmScheduler2.
     */
    public abstract AlarmScheduler getAlarmScheduler();

    public abstract MatchingHandler getNotificationHandler();

    public abstract NotificationService getNotificationManager();

    /**
     * In ComponentWrapper, the first call also builds the location client, its provider,
     * notification manager and handler.
     */
    public abstract WatchdogScheduler getLocationService();

    /**
     * Absent when the token refresher could not be built; ComponentWrapper retries on later calls.
     */
    public abstract Optional<TokenListener> getPushTokenManager();
}
