package plot;

import android.content.Context;

import com.google.android.gms.gcm.GcmPubSub;
import com.calravik.retail.android.internal.service.r_2;
import com.calravik.retail.android.internal.matching.p_2;
import com.calravik.retail.android.internal.matching.q_2;
import com.calravik.retail.android.internal.matching.u_2;
import com.calravik.retail.android.internal.d.k;
import com.calravik.retail.android.internal.d.o_2;

/**
 * Always builds its AppComponent with the database, so the database-backed fields are set before
 * any getter runs.
 */
public final class ComponentWrapper extends ComponentProvider {

    public AppComponent components;

    public ComponentWrapper(Context appContext) {
        this.components = new AppComponent(appContext, true);
    }

    @Override
    public final p_2 getGeoService() {
        return this.components.getGeoService();
    }

    @Override
    public final u_2 getAnalyticsCollector() {
        AppComponent component = this.components;
        if (component.analyticsCollector == null) {
            // The collector is cached on the AppComponent. Creating it also builds core through
            // getCore, with everything core needs.
            component.analyticsCollector = new com.calravik.retail.android.internal.c.h_2(component.getExecutor(), component.settings, component.getStorage(), component.getAlarmScheduler(), component.getCore(), component.context);
        }

        return component.analyticsCollector;
    }

    @Override
    public final q_2 getDataService() {
        return this.components.getDataService();
    }

    @Override
    public final k<com.calravik.retail.android.internal.a.c.b> getEventSource() {
        AppComponent component = this.components;
        if (component.pubSubChannel == null) {
            try {
                // This branch never runs. It only lets the catch clause name a checked exception.
                if (false) {
                    throw (ClassNotFoundException) null;
                }
                // Touches GcmPubSub before the channel is created
                int pubSubField = GcmPubSub.a;
                // If building the channel fails with ClassNotFoundException, the field stays null
                // and the next call tries again.
                component.pubSubChannel = new com.calravik.retail.android.internal.a.c.a_2(component.context, component.settings);
            } catch (ClassNotFoundException e) {}
        }

        com.calravik.retail.android.internal.a.c.a_2 channel = component.pubSubChannel;
        // Without a channel, the result comes from i_2.c() instead of a wrapped channel.
        return channel != null ? new o_2<>(channel) : com.calravik.retail.android.internal.d.i_2.c();
    }

    @Override
    public final r_2 getStorage() {
        return this.components.getStorage();
    }
}
