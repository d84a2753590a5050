package plot;

import com.calravik.retail.android.internal.service.r_2;
import com.calravik.retail.android.internal.matching.p_2;
import com.calravik.retail.android.internal.matching.q_2;
import com.calravik.retail.android.internal.matching.u_2;
import com.calravik.retail.android.internal.d.k;

/**
 * Supplies the shared components. ComponentWrapper implements each getter by delegating to one
 * AppComponent.
 */
public abstract class ComponentProvider {

    public abstract r_2 getStorage();

    public abstract p_2 getGeoService();

    public abstract q_2 getDataService();

    public abstract u_2 getAnalyticsCollector();

    public abstract k<com.calravik.retail.android.internal.a.c.b> getEventSource();
}
